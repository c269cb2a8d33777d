/*
 * Lets an item offer the renderer an icon, an indent level, a tooltip and a color; each one
 * defaults to none or zero.
 */
package com.mirivia.swingEx.combo;

import java.awt.Color;

import javax.swing.Icon;

public interface DecoratedItem {
    default Icon getIcon() {
        return null;
    }

    default int getIndex() {
        return 0;
    }

    default String getTooltip() {
        return null;
    }

    default Color getColor() {
        return null;
    }
}

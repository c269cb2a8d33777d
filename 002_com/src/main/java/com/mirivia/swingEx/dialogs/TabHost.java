/*
 * Contract for adding tabs with title, icon and toolbar, plus an optional tab-change hook.
 */
package com.mirivia.swingEx.dialogs;

import javax.swing.Icon;
import javax.swing.JToolBar;

public interface TabHost<T extends Committable> {
    default void onTabChange(T tab, String title) {
    }

    void addTab2(String title, Icon icon, T tab, JToolBar tools);
}

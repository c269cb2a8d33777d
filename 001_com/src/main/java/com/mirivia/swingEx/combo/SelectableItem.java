/*
 * Wraps a value with display text, a tooltip and an icon, and can mark it unselectable. Equality
 * and hashing use only the wrapped value, and equals also accepts a bare value, so a combo box can
 * find the wrapper from its plain value. Ordering compares display text, ignoring case.
 */
package com.mirivia.swingEx.combo;

import java.awt.Color;

import javax.swing.Icon;

public class SelectableItem<T> implements DecoratedItem, Selectable, Comparable {
    private boolean selectable = true;
    /**
     * Public so that callers such as SearchComboBox.getValue read the wrapped value directly.
     */
    public T value;
    private String text, tooltip;
    private Icon icon;
    private int index;

    private void initFields(T value, String text, String tooltip, Icon icon, int index) {
        this.value = value;
        this.text = text;
        this.tooltip = tooltip;
        this.icon = icon;
        this.index = 0;
    }

    public SelectableItem(T value, String text, String tooltip, Icon icon) {
        initFields(value, text, tooltip, icon, 0);
    }

    public SelectableItem(T value, String text, String tooltip) {
        initFields(value, text, tooltip, null, 0);
    }

    /**
     * The text doubles as the tooltip.
     */
    public SelectableItem(T value, String text) {
        initFields(value, text, text, null, 0);
    }

    /**
     * With no text, toString falls back to the value's own text.
     */
    public SelectableItem(T value) {
        initFields(value, null, null, null, 0);
    }

    @Override
    public boolean equals(Object other) {
        if (value == null)
            return other == null || (other instanceof SelectableItem && ((SelectableItem<?>) other).value == null);
        if (other == null) return false;
        if (other instanceof SelectableItem) {
            return value.equals(((SelectableItem<?>) other).value);
        } else
            return value.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal values hash alike; a null value hashes to 91.
        return 91 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public final int getIndex() {return index;}

    @Override
    public final Icon getIcon() {return icon;}

    @Override
    public String toString() {return text != null ? text : value.toString();}

    @Override
    public final String getTooltip() {return tooltip;}

    @Override
    public final Color getColor() {return null;}

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public final boolean isSelectable() {return selectable;}

    @Override
    public int compareTo(Object other) {
        // Anything other than a SelectableItem makes the cast throw ClassCastException. E.g.
        // "apple" sorts before "Banana".
        SelectableItem<?> o = (SelectableItem<?>) other;
        return toString().compareToIgnoreCase(o.toString());
    }
}

/*
 * A JLabel cell renderer for lists and combo boxes that shows each value's text, plus the icon,
 * indent, tooltip and color of DecoratedItem values. Selectable values that report themselves
 * unselectable are drawn disabled. Indents are empty left borders of 16 pixels per level, cached
 * for levels 1 to 20 and optionally wrapped in a raised bevel. When built with a tip target, the
 * tooltip and color of the item in a combo box's own display cell (index below zero) are also
 * copied to that component.
 */
package com.mirivia.swingEx.combo;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public final class ItemRenderer<E> extends JLabel implements ListCellRenderer<E> {
    private static final Border RAISED_BEVEL = BorderFactory.createRaisedBevelBorder();
    /**
     * Shared indent borders: entry i indents by (i+1)*16 pixels, so level 3 uses entry 2 with 48
     * pixels.
     */
    private static final Border[] INDENT_BORDERS = new Border[20];

    static {
        Arrays.setAll(INDENT_BORDERS, i -> new EmptyBorder(0, (i + 1) * 16, 0, 0));
    }

    /**
     * Receives the tooltip and color of the displayed combo item; when null, the label sets the
     * tooltip on itself.
     */
    private JComponent tipTarget = null;
    private boolean raisedBevel = false;
    /**
     * When false, the display cell at index below zero shows no icon, while list rows still do.
     */
    private boolean showIcons = true;
    /**
     * When true, every row shows its item's tooltip, not only the selected row.
     */
    private boolean alwaysTooltip = false;

    public ItemRenderer() {
        this(SwingConstants.CENTER);
    }

    private ItemRenderer(int align) {
        this(false, align);
    }

    public ItemRenderer(boolean raisedBevel) {
        this(raisedBevel, SwingConstants.CENTER, SwingConstants.CENTER);
    }

    private ItemRenderer(boolean raisedBevel, int align) {
        this(false, false, align, align);
    }

    private ItemRenderer(boolean raisedBevel, int halign, int valign) {
        this(raisedBevel, false, SwingConstants.CENTER, SwingConstants.CENTER);
    }

    /**
     * Content sits at the bottom of the cell, with the text placed under the icon.
     */
    private ItemRenderer(boolean raisedBevel, boolean alwaysTooltip, int valign, int halign) {
        this.raisedBevel = raisedBevel;
        this.alwaysTooltip = alwaysTooltip;

        setOpaque(true);

        setVerticalAlignment(SwingConstants.BOTTOM);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(valign);
        setHorizontalAlignment(halign);
    }

    /**
     * SearchComboBox passes itself here as the tip target; label alignment stays at the JLabel
     * defaults.
     */
    public ItemRenderer(JComponent tipTarget, boolean showIcons) {
        this.tipTarget = tipTarget;
        this.showIcons = showIcons;

        setOpaque(true);
    }

    @Override
    public final Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
        // The same label draws every cell, so a null value must blank the text, icon and tooltip
        // left over from the previous call.
        if (value == null) {
            setText(null);
            setIcon(null);
            if (tipTarget != null)
                tipTarget.setToolTipText(null);
            else
                setToolTipText(null);
            return this;
        }
        setText(value.toString());

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        // Unselectable items are drawn disabled.
        if (value instanceof Selectable)
            setEnabled(((Selectable) value).isSelectable());

        if (value instanceof DecoratedItem) {
            DecoratedItem item = (DecoratedItem) value;
            setIcon(index < 0 && !showIcons ? null : item.getIcon());
            Border indentBorder = null;
            // the item in the combo box editor (index < 0) is not indented
            int ix = index < 0 ? 0 : item.getIndex();
            // E.g. level 3 reuses the cached 48-pixel border, while level 25 gets a new 400-pixel
            // one.
            if (ix > 0)
                indentBorder = ix <= 20 ? INDENT_BORDERS[ix - 1] : new EmptyBorder(0, ix * 16, 0, 0);
            // With a bevel, the indent sits inside it and level 0 gets the bevel alone; without a
            // bevel, level 0 clears the border.
            if (raisedBevel)
                if (indentBorder != null)
                    indentBorder = new CompoundBorder(RAISED_BEVEL, (ix <= 20 ? INDENT_BORDERS[ix - 1] : new EmptyBorder(0, ix * 16, 0, 0)));
                else
                    indentBorder = RAISED_BEVEL;
            setBorder(indentBorder);
            // Only the display cell pushes its tooltip to the target, and only when it is drawn as
            // selected.
            if (index < 0 && tipTarget != null) {
                if (isSelected)
                    tipTarget.setToolTipText(item.getTooltip());
            }
            if (isSelected || alwaysTooltip)
                setToolTipText(item.getTooltip());

            Color color;
            // A null color keeps the foreground chosen from the list above.
            if ((color = item.getColor()) != null) {
                setForeground(color);
                if (index < 0 && tipTarget != null)
                    tipTarget.setForeground(color);
            }
        } else
            if (isSelected)
                setToolTipText(value.toString());

        // The font is taken from the list on every call, so a change to the list's font shows up
        // in its cells.
        setFont(list.getFont());
        return this;
    }
}

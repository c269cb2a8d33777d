/*
 * Lays out a container's children top to bottom in runs of consecutive children of the same kind:
 * label and field pairs in a grid with columns pairs per row, full-width panels stacked one per
 * row, and buttons in one centered row of equal size. preferredLayoutSize and layoutContainer walk
 * the children the same way. Each collects a run in a list and sizes or places it when the kind
 * changes, so both must keep the same grouping rules. Children are read from the container on each
 * call, so no per-component state is kept.
 */
package com.mirivia.swingEx.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class AdaptiveLayout implements LayoutManager {

    /**
     * Horizontal gap between grid columns and between adjacent buttons. It is also added to the
     * label width, so labels end one gap before their fields.
     */
    private int     hgap = 10;
    /**
     * Vertical gap between rows inside a run and between runs.
     */
    private int     vgap = 5;
    /**
     * Number of label and field pairs per row. It must be at least 1, since layoutContainer
     * divides the width by it. It also sets the share of the width that a button row is centered
     * in.
     */
    private int     columns = 1;
    private boolean groupButtons = true;
    private boolean reserved = false;

    public AdaptiveLayout() {
        this(1, true);
    }

    public AdaptiveLayout(int columns, boolean groupButtons) {
        this.columns = columns;
        this.groupButtons = groupButtons;
    }

    public AdaptiveLayout(boolean reserved) {
        this(1, false);
    }

    // 0 = label/field pairs, 1 = full-width panels, 2 = row of equally sized buttons
    private int kindOf(Component c) {

        // A scroll pane around a JTextArea counts as a field, kind 0, so it pairs with the label
        // before it. Other scroll panes, including one with no view, fill the width like panels.
        if ((c instanceof JPanel) || (c instanceof JScrollPane && !(((JScrollPane) c).getViewport().getView() instanceof JTextArea)))
            return 1;

        // When grouping is off, buttons fall to kind 0 and are paired like labels and fields.
        if (groupButtons && c instanceof AbstractButton)
            return 2;

        return 0;
    }

    /**
     * Nothing to record, since sizing and layout both read the children straight from the
     * container.
     */
    public final void addLayoutComponent(String name, Component c) {
    }

    public final void removeLayoutComponent(Component c) {
    }

    public final Dimension preferredLayoutSize(Container c) {
        Component comp;
        ArrayList list = new ArrayList();
        int preferredWidth = 0;
        int preferredHeight = 0;
        int kind = -1;

        // The loop runs one step past the last child. That step has kind -1, which differs from
        // every real kind, so it flushes the last run. An empty container never flushes and
        // returns just its insets.
        for (int index = 0; index <= c.getComponentCount(); index++) {

            int kcomp = -1;
            comp = null;

            if (index < c.getComponentCount()) {
                comp = c.getComponent(index);
                kcomp = kindOf(comp);
            }
            // The first child sets the current kind, so no empty run is flushed before it.
            if (index == 0)
                kind = kcomp;

            if (kind != kcomp) {

                Dimension pref = null;
                int maxWidth = 0, height = 0;

                switch (kind) {
                case 0:
                    // The run alternates label, field, so labels sit at even indices and share one
                    // label width. Each pair is a cell, and columns cells make a row as tall as
                    // its tallest field. Example: columns 2, hgap 10, vgap 5, widest label 50,
                    // widest field 100, three fields 20 high. The label width is 60, the rows
                    // bring the height to 25 then 50, and the size is 330 by 45. A trailing label
                    // with no field is skipped.
                    int rowHeight = 0, column = 0, labelWidth = maxPreferredWidth(list);
                    int pair = 1;
                    for (; pair < list.size(); pair += 2) {
                        Dimension fieldPref = (Dimension) ((Component) list.get(pair)).getPreferredSize();
                        maxWidth = Math.max(maxWidth, fieldPref.width);
                        rowHeight = Math.max(rowHeight, fieldPref.height);
                        column++;
                        if (column >= columns) {
                            column = 0;
                            height += rowHeight + vgap;
                            rowHeight = 0;
                        }
                    }
                    // Counts a partly filled last row.
                    if (column != 0)
                        height += rowHeight + vgap;
                    // Drops the vgap added after the final row.
                    pref = new Dimension((labelWidth + maxWidth) * columns + hgap * (columns - 1), height - vgap);
                    break;

                case 1:
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Component child = (Component) iterator.next();
                        Dimension childPref = (Dimension) child.getPreferredSize();
                        maxWidth = Math.max(maxWidth, childPref.width);
                        height += childPref.height + vgap;
                    }

                    // Panels stack with one vgap between them, and the width is that of the widest
                    // panel.
                    pref = new Dimension(maxWidth, height - vgap);
                    break;

                case 2:
                    Dimension buttonSize = (Dimension) maxPreferredSize(list);
                    // Every button takes the widest width and tallest height in the run, with hgap
                    // between buttons: three buttons 80 wide give 90 times 3 minus 10, which is
                    // 260.
                    pref = new Dimension((buttonSize.width + hgap) * list.size() - hgap, buttonSize.height);
                    break;
                }
                // Runs stack vertically, so widths take the maximum while heights add. Each run is
                // followed by one vgap, the last run included.
                preferredWidth = Math.max(preferredWidth, pref.width);
                preferredHeight = preferredHeight + pref.height + vgap;
                // The list is reset and the current child starts the next run. It is added just
                // below, after the flush.
                list.clear();
                kind = kcomp;
            }
            if (comp != null)
                list.add(comp);
        }

        Insets insets = c.getInsets();
        return new Dimension(preferredWidth + insets.left + insets.right, preferredHeight + insets.top + insets.bottom);
    }

    public final Dimension minimumLayoutSize(Container c) {
        // Minimum equals preferred, so the container never reports that it can shrink below its
        // preferred size.
        return preferredLayoutSize(c);
    }

    public final void layoutContainer(Container c) {
        Component comp;
        ArrayList list = new ArrayList();
        int kind = -1;
        Insets insets = c.getInsets();
        // Width available inside the insets. Every run is placed against this width, not its
        // preferred width.
        int width = c.getWidth() - insets.left - insets.right;
        int left = insets.left;
        int top = insets.top;
        for (int index = 0; index <= c.getComponentCount(); index++) {

            int kcomp = -1;
            comp = null;

            if (index < c.getComponentCount()) {
                comp = c.getComponent(index);
                kcomp = kindOf(comp);
            }
            if (index == 0)
                kind = kcomp;

            if (kind != kcomp) {

                switch (kind) {
                case 0:
                    int column = 0, rowHeight = 0, labelWidth = maxPreferredWidth(list);
                    // Each cell gets an equal share of the width left after the gaps between
                    // columns. The label takes labelWidth, which already includes one hgap, and
                    // the field gets the rest. Example: width 330, columns 2, hgap 10 gives cells
                    // of 160, and with labelWidth 60 each field is 100 wide.
                    int cellWidth = (width - hgap * (columns - 1)) / columns;
                    list.size();
                    for (int pair = 1; pair < list.size(); pair += 2) {
                        Component componentLeft = (Component) list.get(pair - 1);
                        Component componentRight = (Component) list.get(pair);
                        Dimension rightPref = (Dimension) componentRight.getPreferredSize();
                        // Label and field share the row's top and take the field's preferred
                        // height. top only moves down once a row is full.
                        componentLeft.setBounds(left + (cellWidth + hgap) * column, top + 0 * rowHeight, labelWidth, rightPref.height);
                        componentRight.setBounds(left + labelWidth + (cellWidth + hgap) * column, top + 0 * rowHeight, cellWidth - labelWidth, rightPref.height);
                        rowHeight = Math.max(rowHeight, rightPref.height);
                        column++;
                        if (column >= columns) {
                            column = 0;
                            top += rowHeight + vgap;
                            rowHeight = 0;
                        }
                    }

                    if (column != 0)
                        top += rowHeight + vgap;
                    break;

                case 1:
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Component child = (Component) iterator.next();
                        Dimension childPref = (Dimension) child.getPreferredSize();
                        // Each panel spans the full inner width at its own preferred height.
                        child.setBounds(left, top, width, childPref.height);
                        top += childPref.height + vgap;
                    }

                    break;

                case 2:
                    Dimension buttonSize = (Dimension) maxPreferredSize(list);
                    int rowWidth = buttonSize.width * list.size() + hgap * (list.size() - 1);
                    // Centers the row inside one column's share of the width, clamped to the left
                    // edge when it doesn't fit. With width 330 and one column, a row 260 wide
                    // starts 35 in. With two columns it starts at left.
                    int x = left + Math.max(0, (width / columns - rowWidth) / 2);
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Component button = (Component) iterator.next();
                        button.setBounds(x, top, buttonSize.width, buttonSize.height);
                        x += buttonSize.width + hgap;
                    }

                    // Moves top below the single button row.
                    top += buttonSize.height + vgap;
                    break;
                }
                list.clear();
                kind = kcomp;
            }
            if (comp != null)
                list.add(comp);
        }

    }

    /**
     * Widest of the components at even indices, which are the labels in a label and field run,
     * plus hgap. An empty list gives just hgap.
     */
    private int maxPreferredWidth(ArrayList list) {
        int i = 0;
        for (int j = 0; j < list.size(); j += 2) {
            Component component = (Component) list.get(j);
            Dimension dimension = (Dimension) component.getPreferredSize();
            i = Math.max(i, dimension.width);
        }

        return i + hgap;
    }

    /**
     * Widest width and tallest height over all components, taken independently, so they may come
     * from different components. An empty list gives 0 by 0.
     */
    private static Dimension maxPreferredSize(ArrayList list) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < list.size(); k++) {
            Component component = (Component) list.get(k);
            Dimension dimension = (Dimension) component.getPreferredSize();
            i = Math.max(i, dimension.width);
            j = Math.max(j, dimension.height);
        }

        return new Dimension(i, j);
    }
}

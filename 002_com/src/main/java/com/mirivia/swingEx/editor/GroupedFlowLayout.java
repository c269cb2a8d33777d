/*
 * Lays out a container's children from top to bottom in runs of consecutive components of the same
 * kind. classify sorts each child into label/component pairs, full-width rows (panels, and scroll
 * panes that do not show a text area) or, when alignButtons is set, button rows.
 * preferredLayoutSize and layoutContainer walk the children in the same way, collecting a run
 * until the kind changes and then sizing or placing it, so the two methods must stay in step.
 * Pairs are arranged in columns, either row by row or, with compactRows, column by column at one
 * shared row height.
 */
package com.mirivia.swingEx.editor;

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

public final class GroupedFlowLayout implements LayoutManager {
    /**
     * Space between columns and between buttons; it is also added after the widest label.
     */
    private int hGap = 10;
    /**
     * Vertical space between rows and after each group.
     */
    private int vGap = 5;
    /**
     * Label/component pairs per row; it also divides the width when buttons are centred.
     */
    private int columns = 1;
    private boolean alignButtons = true;
    private boolean compactRows = false;

    public GroupedFlowLayout() {
        this(1, true);
    }

    // the arguments are ignored: two columns, compact rows and smaller gaps are used
    public GroupedFlowLayout(int columns, boolean alignButtons, boolean compactRows, int hgap,
            int vgap) {
        this(2, false, true);

        hGap = 8;
        vGap = 2;
    }

    /**
     * @param columns number of label/component pairs to put in each row
     * @param alignButtons buttons are automatically aligned horizontally
     */
    public GroupedFlowLayout(int columns, boolean alignButtons) {
        this.columns = columns;
        this.alignButtons = alignButtons;
    }

    /**
     * @param columns number of label/component pairs to put in each row
     * @param alignButtons buttons are automatically aligned horizontally
     * @param compactRows fill the columns top to bottom using one common row height
     */
    public GroupedFlowLayout(int columns, boolean alignButtons, boolean compactRows) {
        this.columns = columns;
        this.alignButtons = alignButtons;
        this.compactRows = compactRows;
    }

    public GroupedFlowLayout(int hGap, int vGap) {
        this.hGap = hGap;
        this.vGap = vGap;
    }

    // Used to classify what group the component is in.
    private int classify(Component c) {
        // Returns 1 for components that get their own full-width row, 2 for buttons when
        // alignButtons is set, and 0 for the pairs group; a scroll pane around a JTextArea counts
        // as a pair member.
        if (c instanceof JPanel
                || (c instanceof JScrollPane
                && !(((JScrollPane) c).getViewport().getView() instanceof JTextArea)))
            return 1;
        else if (alignButtons && c instanceof AbstractButton)
            return 2;
        else
            return 0;
    }

    // ---------------- LayoutManager implementation ------------------
    @Override
    public final void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public final void removeLayoutComponent(Component comp) {
    }

    @Override
    public final Dimension preferredLayoutSize(Container parent) {
        ArrayList<Component> group = new ArrayList<Component>();
        Component comp;
        int width = 0;
        int height = 0;
        // Kind of the group being collected. The loop below runs one step past the last child,
        // where the type is -1, so a non-empty final group differs and is flushed; with no
        // children nothing is flushed and only the insets are returned.
        int componentType = -1;

        // At each component we check to see if a group is done.
        for (int nx = 0; nx <= parent.getComponentCount(); nx++) {
            comp = null;

            int nextType = -1;

            if (nx < parent.getComponentCount()) {
                comp = parent.getComponent(nx);
                nextType = classify(comp);
            }

            // The first child sets the kind of the first group, so no empty group is flushed.
            if (nx == 0)
                componentType = nextType;

            if (componentType != nextType) {
                // Size the collected group, and reset for the next group.
                Dimension gsize = null;

                int w = 0;

                int colHeight = 0;

                switch (componentType) {
                // One component per row
                case 1:
                    Component t = null;
                    Dimension td = null;

                    for (Iterator<Component> i = group.iterator(); i.hasNext();) {
                        t = i.next();
                        td = t.getPreferredSize();
                        w = Math.max(w, td.width);
                        // Each row adds its height plus vGap; the trailing vGap is taken off
                        // below.
                        colHeight += td.height + vGap;
                    }

                    gsize = new Dimension(w, colHeight - vGap);
                    break;

                // Groups of labels and components
                case 0:
                    Dimension maxD;
                    int prefHeight = 0;
                    int maxWidth = 0;
                    int rows = 0;

                    // Labels sit at even indexes and their components at odd ones; only the
                    // components set row heights and the component width.
                    int lwidth = widestWidth(group);

                    for (int i = 1; i < group.size(); i += 2) {
                        t = group.get(i);
                        td = t.getPreferredSize();
                        maxWidth = Math.max(maxWidth, td.width);
                        prefHeight = Math.max(prefHeight, td.height);
                        rows++;

                        // A row closes after columns pairs and adds its tallest component plus
                        // vGap. With columns 2, vGap 5 and component heights 20, 24, 22, the first
                        // row adds 29, the partial second row adds 27 after the loop, and the
                        // group is 56 - 5 = 51 high.
                        if (rows >= columns) {
                            rows = 0;
                            colHeight += prefHeight + vGap;
                            prefHeight = 0;
                        }
                    }

                    if (rows != 0) {
                        colHeight += prefHeight + vGap;
                    }

                    // Each column is the label width plus the widest component, with hGap between
                    // columns.
                    gsize = new Dimension((lwidth + maxWidth) * columns + hGap * (columns - 1),
                            colHeight - vGap);
                    break;

                // Button rows
                case 2:
                    maxD = maxSize(group);
                    // Every button takes the largest preferred size: three buttons 80 wide with
                    // hGap 10 need 3*90-10 = 260.
                    int totalWidth = (maxD.width + hGap) * group.size() - hGap;
                    gsize = new Dimension(totalWidth, maxD.height);
                    break;
                }

                // On to next group...
                w = gsize.width;
                width = Math.max(width, w);
                // Every group, the last included, adds vGap below itself.
                height += gsize.height + vGap;
                group.clear();
                componentType = nextType;
            }

            // Add the collected data to the group.
            if (comp != null) {
                group.add(comp);
            }
        }

        // Take into account insets
        Insets inset = parent.getInsets();
        return new Dimension(width + inset.left + inset.right, height + inset.top + inset.bottom);
    }

    @Override
    public final Dimension minimumLayoutSize(Container parent) {
        // The minimum is the preferred size, so the layout never reports a smaller size.
        return preferredLayoutSize(parent);
    }

    @Override
    public final void layoutContainer(Container parent) {
        Component comp;
        ArrayList<Component> group = new ArrayList<>();
        int componentType = -1;

        Insets inset = parent.getInsets();
        // Usable width inside the insets; y moves down through the groups while x stays at the
        // left inset.
        int width = parent.getWidth() - inset.left - inset.right;
        int x = inset.left;
        int y = inset.top;

        // At each component we check to see if a group is done.
        for (int nx = 0; nx <= parent.getComponentCount(); nx++) {
            comp = null;

            // -1 marks the step past the last child and flushes the final group.
            int nextType = -1;
            if (nx < parent.getComponentCount()) {
                comp = parent.getComponent(nx);
                nextType = classify(comp);
            }

            if (nx == 0)
                componentType = nextType;

            if (componentType != nextType) {
                switch (componentType) {
                case 0:
                    Component t = null, l = null;
                    Dimension td = null;
                    int lwidth = widestWidth(group);
                    int rows = 0;
                    int i0 = 0;
                    int rowHeight = 0;
                    // Each column gets an equal share of the width after the gaps; the label cell
                    // is lwidth wide and the component takes the rest of the column.
                    int colWidth = (width - hGap * (columns - 1)) / columns;
                    // Rows per column in compact mode: 5 pairs (10 components) in 2 columns give
                    // ceil(2.5) = 3.
                    int colRows = (int) Math.ceil((group.size() / 2.) / (double) columns);

                    // In compact mode every row uses the tallest component's height, found before
                    // placing.
                    if (compactRows) {
                        for (int i = 1; i < group.size(); i += 2) {
                            t = group.get(i);
                            rowHeight = Math.max(rowHeight, t.getPreferredSize().height);
                        }
                    }

                    // A trailing component with no partner counts toward widestWidth but is never
                    // given bounds.
                    for (int i = 1; i < group.size(); i += 2) {
                        l = group.get(i - 1);
                        t = group.get(i);
                        td = t.getPreferredSize();

                        // Components keep their preferred height; in non-compact mode rows stays
                        // 0, and y itself moves down row by row.
                        l.setBounds(x + (colWidth + hGap) * i0, y + rows * rowHeight, lwidth,
                                td.height);
                        t.setBounds(x + lwidth + (colWidth + hGap) * i0, y + rows * rowHeight,
                                colWidth - lwidth, td.height);

                        // Compact mode fills a column top to bottom with no vGap between rows and
                        // moves on after colRows pairs; otherwise pairs fill a row left to right,
                        // and y drops by the tallest component plus vGap after columns pairs.
                        if (compactRows) {
                            rows++;
                            if (rows >= colRows) {
                                i0++;
                                rows = 0;
                            }
                        } else {
                            rowHeight = Math.max(rowHeight, td.height);
                            i0++;
                            if (i0 >= columns) {
                                i0 = 0;
                                y += rowHeight + vGap;
                                rowHeight = 0;
                            }
                        }
                    }

                    // Moves y past the group: the whole compact column height, or an unfinished
                    // last row.
                    if (compactRows) {
                        y += rowHeight * colRows + vGap;
                    } else if (i0 != 0)
                        y += rowHeight + vGap;
                    break;

                case 1:
                    Component t1 = null;
                    Dimension td1 = null;

                    for (Iterator<Component> i = group.iterator(); i.hasNext();) {
                        t1 = i.next();
                        td1 = t1.getPreferredSize();
                        // Full-width rows at preferred height, with vGap between them.
                        t1.setBounds(x, y, width, td1.height);
                        y += td1.height + vGap;
                    }
                    break;

                case 2:
                    Dimension maxD = maxSize(group);
                    int totalWidth = (maxD.width + hGap) * group.size() - hGap;
                    // Buttons are centred in one column's share of the width, with the offset
                    // clamped at 0: a width of 600 with 2 columns gives a 300 slot, so 260 of
                    // buttons start 20 in.
                    int offset = Math.max(0, (((int) width / columns) - totalWidth) / 2);
                    int xx = x + offset;

                    for (Iterator<Component> i = group.iterator(); i.hasNext();) {
                        t = i.next();
                        t.setBounds(xx, y, maxD.width, maxD.height);
                        xx += maxD.width + hGap;
                    }

                    y += maxD.height + vGap;
                    break;
                }

                // On to next group...
                group.clear();
                componentType = nextType;
            }

            // Add the collected data to the group.
            if (comp != null) {
                group.add(comp);
            }
        }
    }

    private int widestWidth(ArrayList<Component> list) {
        int w = 0;
        for (int i = 0; i < list.size(); i += 2) {
            Component t = list.get(i);
            Dimension d = t.getPreferredSize();
            w = Math.max(w, d.width);
        }
        // hGap is included in the label width, which leaves space between each label and its
        // component.
        return w += hGap;
    }

    /**
     * Largest width and largest height over the list, taken independently of each other.
     */
    private static Dimension maxSize(ArrayList<Component> list) {
        Dimension size = new Dimension(0, 0);
        for (int i = 0; i < list.size(); i++) {
            Component t = list.get(i);
            Dimension d = t.getPreferredSize();
            size.width = Math.max(size.width, d.width);
            size.height = Math.max(size.height, d.height);
        }
        return size;
    }
}

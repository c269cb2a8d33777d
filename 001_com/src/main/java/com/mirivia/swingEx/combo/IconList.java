/*
 * A single horizontal strip of items drawn by ItemRenderer, held in a scroll pane without
 * scrollbars and shown as the content of a NavigationBar. The bar's navigation callbacks scroll
 * the visible window by one cell or, when flag bit 2 is set, by a page the size of the visible
 * span; with flag bit 8 set they do not scroll. A selection listener asks subclasses through
 * isSelectionAllowed whether each settled change may stand. It calls onSelectionAccepted if so,
 * and otherwise restores the previous selection.
 */
package com.mirivia.swingEx.combo;

import com.mirivia.swingEx.NavigationBar;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;

public class IconList<E> extends NavigationBar {
    private JList<E> list;
    private JScrollPane scrollPane;
    private boolean selectOnNav = false;
    /**
     * Set while the listener reverts a rejected selection, so the event fired by the revert is
     * swallowed instead of being checked again.
     */
    private boolean ignoreChange = false;

    public enum Move {first, last, prev, next;}

    /**
     * Hook run after a selection change passes isSelectionAllowed; it does nothing by default.
     */
    protected void onSelectionAccepted() {
    }

    /**
     * Subclasses return false to make the listener undo the latest selection change.
     */
    protected boolean isSelectionAllowed() {
        return true;
    }

    public IconList(ListModel<E> model, boolean selectOnNav, boolean raisedBevel) {
        this.selectOnNav = selectOnNav;
        list = new JList<>();
        if (model != null)
            list.setModel(model);
        list.setCellRenderer(new ItemRenderer<E>(raisedBevel));
        // One visible row with horizontal wrap lays the items out left to right in a single strip.
        list.setVisibleRowCount(1);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);

        list.addListSelectionListener((ListSelectionEvent e) -> {
            // Adjusting events are skipped, so each selection change is judged only once, when it
            // settles.
            if (e.getValueIsAdjusting())
                return;

            // skip the event caused by reverting a rejected selection
            if (ignoreChange) {
                ignoreChange = false;
                return;
            }

            if (isSelectionAllowed())
                onSelectionAccepted();
            else {
                ignoreChange = true;
                int i = list.getSelectedIndex();
                // The event spans the old and new index, so whichever end is not the current
                // selection is the previous one. E.g. moving from 2 to 5 gives first 2, last 5 and
                // selection 5, so target is 2. When both ends equal the selection there was no
                // earlier one, and the selection is cleared.
                int target = i == e.getFirstIndex() ? e.getLastIndex() : e.getFirstIndex();
                if (target == i)
                    list.clearSelection();
                else
                    list.setSelectedIndex(target);
            }
        });
        // No scrollbars are shown; the navigation methods scroll with ensureIndexIsVisible
        // instead.
        scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        init(false);
    }

    @Override
    protected final JComponent createContentComponent() {
        return scrollPane;
    }

    @Override
    protected final void navigateNext(int flags) {
        if ((flags & 8) != 0) {
            if (selectOnNav) {
                int sel;
                if ((sel = list.getSelectedIndex()) >= 0 &&
                        sel < list.getModel().getSize() - 1) {
                    Move next = Move.next;
                }
            }

        } else if (list.getLastVisibleIndex() < list.getModel().getSize() - 1) {
            int ix;
            if ((flags & 2) != 0) {
                int range;
                // A page is the gap between the first and last visible index; with one visible
                // cell or none there is nothing to page by. E.g. visible 4..7 gives range 3, so
                // index 10 is brought into view, clamped to the last item.
                if ((range = list.getLastVisibleIndex() - list.getFirstVisibleIndex()) <= 0)
                    return;
                if ((ix = list.getLastVisibleIndex() + range) >= list.getModel().getSize())
                    ix = list.getModel().getSize() - 1;

            } else
                ix = list.getLastVisibleIndex() + 1;
            list.ensureIndexIsVisible(ix);
        }
    }

    @Override
    protected final void navigatePrevious(int flags) {
        if ((flags & 8) != 0) {
            if (selectOnNav) {
                int sel;
                if ((sel = list.getSelectedIndex()) > 0) {
                    Move prev = Move.prev;
                }
            }
        } else if (list.getFirstVisibleIndex() > 0) {
            int ix;
            if ((flags & 2) != 0) {
                int range;
                if ((range = list.getLastVisibleIndex() - list.getFirstVisibleIndex()) <= 0)
                    return;
                // The same page step going backwards, clamped at index 0: with 4..7 visible, index
                // 1 is brought into view.
                if ((ix = list.getFirstVisibleIndex() - range) < 0)
                    ix = 0;
            } else
                ix = list.getFirstVisibleIndex() - 1;
            list.ensureIndexIsVisible(ix);
        }
    }

    @Override
    protected final void navigateFirst(int flags) {
        // Without bit 8 the list scrolls so that its first item is visible.
        if ((flags & 8) != 0) {
            if (selectOnNav) {
                int sel;
                if ((sel = list.getSelectedIndex()) >= 0) {
                    Move first = Move.first;
                }
            }
        } else
            list.ensureIndexIsVisible(0);
    }

    @Override
    protected final void navigateLast(int flags) {
        // Without bit 8 the list scrolls so that its last item is visible.
        if ((flags & 8) != 0) {
            if (selectOnNav) {
                int sel;
                if ((sel = list.getSelectedIndex()) >= 0) {
                    Move last = Move.last;
                }
            }
        } else
            list.ensureIndexIsVisible(list.getModel().getSize() - 1);
    }

    public final JList<E> getList() {return list;}
}

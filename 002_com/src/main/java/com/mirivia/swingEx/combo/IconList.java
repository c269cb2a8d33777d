/*
 * Shows items in a one-row, horizontally wrapping JList inside a scroll pane with no scrollbars.
 * The NavigationBar callbacks scroll it by one item or by one visible page, or jump to either end.
 * Selection changes reach onSelection only while isSelectable returns true. Otherwise the listener
 * puts back the previous selection. Control bit 8 ends each navigation call without scrolling, and
 * bit 2 chooses paging.
 */
package com.mirivia.swingEx.combo;

import com.mirivia.swingEx.NavigationBar;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class IconList<E> extends NavigationBar {

	public static enum Move { first, last, prev, next };

	/**
	 * Set just before a selection is put back by code, so the listener skips the one event that
	 * change produces.
	 */
	private boolean ignoreSelection = false;

	private JList<E> list;
	private JScrollPane scrollPane;
	private boolean moveMode = false;

	public IconList(boolean moveMode) {
		this.moveMode = moveMode;
		list = new JList<E>();
		list.setCellRenderer(new ItemCellRenderer<E>(false));
		list.setVisibleRowCount(1);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.addListSelectionListener(event -> {
			if (event.getValueIsAdjusting())
				return;
			if (ignoreSelection) {
				ignoreSelection = false;
				return;
			}
			if (isSelectable()) {
				onSelection();
			} else {
				ignoreSelection = true;
				int i = list.getSelectedIndex();
				// The event's first and last indices span the old and new selection, so the other
				// end is the previous one. For a move from 2 to 5, the selected index is 5 and the
				// target is 2. If both ends are equal, there is no previous selection and the list
				// is cleared.
				int target = i == event.getFirstIndex() ? event.getLastIndex() : event.getFirstIndex();
				if (target == i)
					list.clearSelection();
				else
					list.setSelectedIndex(target);
			}
		});
		scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		init(false);
	}

	@Override
	protected final JComponent createMainComponent() {
		return scrollPane;
	}

	protected boolean isSelectable() {
		return true;
	}

	protected void onSelection() {}

	@Override
	protected final void next(int control) {
		if ((control & 8) != 0) {
			if (moveMode) {
				int i;
				if ((i = list.getSelectedIndex()) >= 0 && i < list.getModel().getSize() - 1) {
					Move next = Move.next;
				}
			}
			return;
		}
		// Scrolls only while items remain beyond the last visible one.
		if (list.getLastVisibleIndex() < list.getModel().getSize() - 1) {
			int index;
			if ((control & 2) != 0) {
				// Paging steps by the visible span. If items 3 to 7 are visible, the step is 4 and
				// the target is 11, clamped to the last index.
				int visible = list.getLastVisibleIndex() - list.getFirstVisibleIndex();
				if (visible <= 0)
					return;
				if ((index = list.getLastVisibleIndex() + visible) >= list.getModel().getSize())
					index = list.getModel().getSize() - 1;
			}
			else {
				index = list.getLastVisibleIndex() + 1;
			}
			list.ensureIndexIsVisible(index);
		}
	}

	@Override
	protected final void previous(int control) {
		if ((control & 8) != 0) {
			if (moveMode) {
				int i;
				if ((i = list.getSelectedIndex()) > 0) {
					Move prev = Move.prev;
				}
			}
			return;
		}
		// Scrolls only when items lie before the first visible one. Paging back from 5 to 9 gives
		// 1, and a result below 0 is clamped to 0.
		if (list.getFirstVisibleIndex() > 0) {
			int index;
			if ((control & 2) != 0) {
				int visible = list.getLastVisibleIndex() - list.getFirstVisibleIndex();
				if (visible <= 0)
					return;
				if ((index = list.getFirstVisibleIndex() - visible) < 0)
					index = 0;
			}
			else {
				index = list.getFirstVisibleIndex() - 1;
			}
			list.ensureIndexIsVisible(index);
		}
	}

	@Override
	protected final void first(int control) {
		if ((control & 8) != 0) {
			if (moveMode) {
				int i;
				if ((i = list.getSelectedIndex()) >= 0) {
					Move first = Move.first;
				}
			}
			return;
		}
		list.ensureIndexIsVisible(0);
	}

	@Override
	protected final void last(int control) {
		if ((control & 8) != 0) {
			if (moveMode) {
				int i;
				if ((i = list.getSelectedIndex()) >= 0) {
					Move last = Move.last;
				}
			}
			return;
		}
		list.ensureIndexIsVisible(list.getModel().getSize() - 1);
	}

	public final JList<E> getList() {
		return list;
	}
}

/*
 * Panel for a scroll pane that keeps its preferred size in both directions, so scroll bars appear
 * when it is larger than the viewport. It steps along a 200-pixel grid, and page scrolls overlap
 * by 200 pixels.
 */
package com.mirivia.swingEx;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel that scrolls in steps of 200 pixels.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

	public ScrollablePanel() {
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return this.getPreferredSize();
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	// Moves to the previous or next multiple of 200 pixels
	@Override
	public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		// With y = 450, scrolling up gives 50 (to 400) and scrolling down gives 150 (to 600); on a
		// boundary such as 400, either direction gives a full 200.
		int position = (orientation == SwingConstants.HORIZONTAL) ? visibleRect.x : visibleRect.y;
		if (direction < 0) {
			return ((position = position - ((position / 200) * 200)) == 0) ? 200 : position;
		} else {
			return ((position / 200) + 1) * 200 - position;
		}
	}

	@Override
	public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		// A page is the visible extent less 200; e.g. a view 600 pixels high scrolls by 400 and
		// keeps 200 pixels of the old view.
		return ((orientation == SwingConstants.HORIZONTAL) ? visibleRect.width : visibleRect.height) - 200;
	}
}

/*
 * Toggle button with a bevel border that looks raised when unselected and lowered when selected;
 * both borders report 5-pixel insets. setTooltips installs the border and registers the button as
 * its own item listener, after which each selection change switches between two stored tool tips.
 */
package com.mirivia.swingEx.buttons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class TooltipToggleButton extends JToggleButton implements ItemListener {
	private static final Insets borderInsets = new Insets(5, 5, 5, 5);

	private static final Border raisedBorder = new BevelBorder(BevelBorder.RAISED) {
		@Override
		public final Insets getBorderInsets(final Component component) {
			return borderInsets;
		}
	};

	private static final Border loweredBorder = new BevelBorder(BevelBorder.LOWERED) {
		@Override
		public final Insets getBorderInsets(final Component component) {
			return borderInsets;
		}
	};

	/**
	 * Sets up the border and the tool tips of this button. The selected tool tip
	 * is only used when it is not null.
	 *
	 * @param unselected tool tip of the unselected button
	 * @param selected tool tip of the selected button
	 */
	public final void setTooltips(final String unselected, final String selected) {
		this.setBorder(raisedBorder);
		this.setRequestFocusEnabled(false);
		this.addItemListener(this);

		// Both tips are stored only when a selected tip is given; otherwise itemStateChanged does
		// nothing and the unselected tip, if any, stays for both states.
		if (selected != null) {
			this.selectedTip = selected;
			this.unselectedTip = unselected;
		}

		if (unselected != null) {
			this.setToolTipText(unselected);
		}
	}
	public TooltipToggleButton() {
	}
	private TooltipToggleButton(final Icon icon, final Icon selectedIcon, final String unselected, final String selected) {
		super(icon);
		// The icon constructors end here with no tips, so they get the border and the listener but
		// no tool tip.
		this.setTooltips(unselected, null);
	}

	private TooltipToggleButton(final Icon icon, final String text) {
		this(icon, null, null, null);
	}

	public TooltipToggleButton(final Icon icon) {
		this(icon, null);
	}

	/**
	 * The bevel is chosen from the selection state, not from the installed border, so it follows
	 * selection even on a button that never called setTooltips.
	 */
	@Override
	protected void paintBorder(final Graphics graphics) {
		(this.isSelected() ? loweredBorder : raisedBorder).paintBorder(this, graphics, 0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	public void itemStateChanged(final ItemEvent event) {
		if (this.selectedTip != null) {
			this.setToolTipText(this.isSelected() ? this.selectedTip : this.unselectedTip);
		}
	}

	private String unselectedTip;
	private String selectedTip;
}

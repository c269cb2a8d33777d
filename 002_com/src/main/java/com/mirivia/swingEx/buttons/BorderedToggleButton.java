/*
 * Toggle button that draws a raised bevel when off and a lowered bevel when on, both with fixed
 * 5-pixel insets, and switches its tooltip with the state. init installs the raised border that
 * supplies the insets, turns off focus on click and registers the button as its own item listener.
 * Without init, the tooltip never switches.
 */
package com.mirivia.swingEx.buttons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class BorderedToggleButton extends JToggleButton implements ItemListener {
	/**
	 * Shared by both borders, so the button size does not change when it toggles.
	 */
	private static final Insets margins = new Insets(5, 5, 5, 5);
	private static final Border raisedBorder = new BevelBorder(BevelBorder.RAISED) {
		@Override
		public final Insets getBorderInsets(Component component) {
			return margins;
		}
	};
	private static final Border loweredBorder = new BevelBorder(BevelBorder.LOWERED) {
		@Override
		public final Insets getBorderInsets(Component component) {
			return margins;
		}
	};

	private String offTooltip;
	private String onTooltip;

	public final void init(String tooltip, String selectedTooltip) {
		setBorder(raisedBorder);
		setRequestFocusEnabled(false);
		addItemListener(this);
		this.offTooltip = tooltip;
		this.onTooltip = selectedTooltip;
		if (tooltip != null) {
			setToolTipText(tooltip);
		}

	}

	@Override
	protected void paintBorder(Graphics graphics) {
		Border border;
		(border = this.isSelected() ? loweredBorder : raisedBorder).paintBorder(this, graphics, 0, 0, this.getWidth(), this.getHeight());

	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Without a selected tooltip, the tooltip set by init stays the same in both states.
		if (this.onTooltip != null) {
			this.setToolTipText(this.isSelected() ? this.onTooltip : this.offTooltip);
		}

	}
}

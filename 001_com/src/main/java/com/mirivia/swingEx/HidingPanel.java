/*
 * Wraps a content component with a 28-pixel button that collapses and expands it. The button
 * action flips visible, swaps the button icon and revalidates this panel and then the parent
 * container so it picks up the new preferred size. It then notifies action listeners with the
 * command "hidingChanged". doLayout and getPreferredSize both read visible and horizontal:
 * expanded, the content keeps its preferred width with the button beside it; collapsed, only the
 * button remains.
 */
package com.mirivia.swingEx;

import com.mirivia.utils.ResourceHandler;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

public final class HidingPanel extends JComponent {
	private Container parent;
	private JButton hideButton;
	private JComponent content;
	
	private boolean visible = true;
	private boolean horizontal;
	/**
	 * Icons indexed 0 to 3 in the order of the UIManager keys in updateUI; the expanded horizontal
	 * state shows index 1 and the collapsed one index 0.
	 */
	private final Icon[] icons = new Icon[4];
	private final EventListenerList listeners = new EventListenerList();
	
	// optional title label shown above the content
	private JLabel titleLabel = null;
	
	public HidingPanel(Container parent, JComponent content) {
		this(parent, content, true, null);
	}
	
	private HidingPanel(Container parent, JComponent content, boolean orientation, String title) {
		this.content = content;
		this.parent = parent;
		this.horizontal = true;
		
		// instantiate the button
		this.hideButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				HidingPanel.this.visible = !HidingPanel.this.visible;
				// Visible horizontal picks 1, visible vertical 3, hidden horizontal 0, hidden
				// vertical 2, the same choice updateUI makes.
				HidingPanel.this.hideButton.setIcon(HidingPanel.this.icons[HidingPanel.this.visible ? 
					(HidingPanel.this.horizontal ? 1 : 3) :
					(HidingPanel.this.horizontal ? 0 : 2)]);
				// change the parent layout to reflect the action
				HidingPanel.this.invalidate();
				HidingPanel.this.validate();
				// The panel's own layout is redone first, then the parent's, so the parent lays
				// out with the new preferred size.
				HidingPanel.this.parent.invalidate();
				HidingPanel.this.parent.validate();
				
				HidingPanel.this.fireActionPerformed();
			}
		});
		this.hideButton.setName("hideButton");
		this.add(this.hideButton);
		
		this.add(this.content);
		this.updateUI();
	}
	
	protected final void fireActionPerformed() {
		Object[] listeners = this.listeners.getListenerList();
		// 1. Process the listeners last to first, notifying those that are interested in this event
		// 2. Note that the listener list contains listener classes and then listener instances sequentially
		ActionEvent event = null;
		// Listeners added later are notified first; one ActionEvent is built lazily and shared by
		// all of them.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (event == null) event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "hidingChanged");
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}
	
	@Override
	public final void updateUI() {
		this.icons[0] = UIManager.getIcon("HidingPanel.hideBtn.imageHideH");
		if (this.icons[0] == null) this.icons[0] = new ImageIcon(ResourceHandler.Img.IMG_FWD.getUrl());
		this.icons[1] = UIManager.getIcon("HidingPanel.hideBtn.imageShowH");
		if (this.icons[1] == null) this.icons[1] = new ImageIcon(ResourceHandler.Img.IMG_BACK.getUrl());
		this.icons[2] = UIManager.getIcon("HidingPanel.hideBtn.imageHideV");
		if (this.icons[2] == null) this.icons[2] = new ImageIcon(ResourceHandler.Img.IMG_DOWN.getUrl());
		this.icons[3] = UIManager.getIcon("HidingPanel.hideBtn.imageShowV");
		if (this.icons[3] == null) this.icons[3] = new ImageIcon(ResourceHandler.Img.IMG_UP.getUrl());
		
		// Re-applied here so a look-and-feel change refreshes the icon for the current state; the
		// border is dropped so only the icon shows.
		this.hideButton.setIcon(this.icons[this.visible ? (this.horizontal ? 1 : 3) : (this.horizontal ? 0 : 2)]);
		this.hideButton.setBorder(null);
	}
	
	@Override
	public final void setEnabled(boolean enabled) {
		// Returns early when nothing changes; only the hide button follows the enabled state, the
		// content does not.
		if (this.isEnabled() == enabled) return;
		super.setEnabled(enabled);
		
		this.hideButton.setEnabled(enabled);
	}
	
	@Override
	public final void doLayout() {
		// The cross-axis size starts from the panel's own height, or width when vertical; the
		// main-axis size starts at zero and stays there while collapsed.
		int panelWidth = this.horizontal ? 0 : this.getWidth();
		int panelHeight = this.horizontal ? this.getHeight() : 0;
		
		Insets insets = this.getInsets();
		
		if (this.titleLabel != null) this.titleLabel.setVisible(this.visible);
		
		if (this.visible) {
			if (this.horizontal) {
				panelWidth = this.content.getPreferredSize().width;
			} else {
				panelHeight = this.content.getPreferredSize().height;
			}
			
			this.content.setVisible(true);
			if (this.titleLabel != null) {
				this.titleLabel.setBounds(insets.left, insets.top, panelWidth, 16);
				this.content.setBounds(insets.left, insets.top + 16, panelWidth, panelHeight - 16);
			} else {
				this.content.setBounds(insets.left, insets.top, panelWidth, panelHeight);
			}
		} else {
			this.content.setVisible(false);
		}
		
		if (this.horizontal) {
			// Placed right after the content: with content 200 wide the button starts at
			// insets.left + 200, and collapsed it starts at insets.left.
			this.hideButton.setBounds(insets.left + panelWidth, insets.top, 28, panelHeight);
		} else {
			this.hideButton.setBounds(insets.left, insets.top + panelHeight, panelWidth, 28);
		}
	}
	
	@Override
	public final Dimension getMinimumSize() {
		return this.getPreferredSize();
	}
	
	@Override
	public final Dimension getPreferredSize() {
		// start from the preferred size of the content
		Dimension dim = this.content.getPreferredSize();
		// make room for the hide button
		if (this.horizontal) {
			// For content preferring 200 by 300, expanded gives 228 by 300 and collapsed 28 by
			// 300, before insets are added.
			if (this.visible) {
				dim.width += 28;
			} else {
				dim.width = 28;
			}
		} else {
			if (this.visible) {
				dim.height += 28;
			} else {
				dim.height = 28;
			}
		}
		
		Insets insets = this.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		
		return dim;
	}
}

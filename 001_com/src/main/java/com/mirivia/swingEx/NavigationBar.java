/*
 * Lays out a subclass-supplied content component between first and previous buttons on the left
 * and next and last buttons on the right. A subclass calls init once; it builds the four buttons,
 * adds the content component and loads icons. Each button forwards the event's modifier mask to
 * the matching abstract navigate method. createContentComponent is called again by setEnabled,
 * doLayout and getPreferredSize, and fireActionPerformed and fireStateChanged let subclasses
 * notify the listeners registered here.
 */
package com.mirivia.swingEx;

import com.mirivia.utils.ResourceHandler;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

abstract public class NavigationBar extends JComponent {
	private JButton prevButton;
	private JButton nextButton;
	private JButton firstButton;
	private JButton lastButton;
	private boolean compact;
	/**
	 * Width of each button in pixels: 20 when compact, 28 otherwise; set only by init.
	 */
	private int buttonSize;
	
	/**
	 * Must run before the bar is laid out, sized, enabled or given a new look and feel, since
	 * those methods use the buttons and buttonSize set up here.
	 */
	protected final void init(boolean compact) {
		this.compact = compact;
		this.buttonSize = this.compact ? 20 : 28;
		
		// instantiate the navigation buttons
		this.prevButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				navigatePrevious(event.getModifiers());
			}
		});
		this.prevButton.setName("prevButton");
		this.nextButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				navigateNext(event.getModifiers());
			}
		});
		this.nextButton.setName("nextButton");
		this.firstButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				navigateFirst(event.getModifiers());
			}
		});
		this.firstButton.setName("firstButton");
		this.lastButton  = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				navigateLast(event.getModifiers());
			}
		});
		this.lastButton .setName("lastButton");
		
		// add the navigable content component
		JComponent contentComponent = createContentComponent();
		// Every later createContentComponent call must return this same instance, because doLayout
		// and setEnabled act on whatever comes back while only this one is added.
		contentComponent.setBorder(null);
		this.add(contentComponent);
		// add the navigation buttons
		this.add(this.prevButton);
		this.add(this.nextButton);
		this.add(this.firstButton);
		this.add(this.lastButton);
		
		// Icons can only be set once the buttons exist, so updateUI runs last.
		this.updateUI();
	}
	
	/**
	 * Built on first use and reused for every later state change, since a ChangeEvent carries only
	 * its source.
	 */
	private ChangeEvent changeEvent = null;
	private final EventListenerList listeners = new EventListenerList();
	
	protected final void fireActionPerformed(String command) {
		Object[] listeners = this.listeners.getListenerList();
		// 1. Process the listeners last to first, notifying those that are interested in this event
		// 2. Note that the listener list contains listener classes and then listener instances sequentially
		ActionEvent event = null;
		// Listeners added later are notified first; one event with the given command is shared by
		// all ActionListener entries.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (event == null) event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}
	
	public final void addActionListener(ActionListener listener) {
		this.listeners.add(ActionListener.class, listener);
	}
	
	public final void addChangeListener(ChangeListener listener) {
		this.listeners.add(ChangeListener.class, listener);
	}
	
	protected final void fireStateChanged() {
		Object[] listeners = this.listeners.getListenerList();
		// 1. Process the listeners last to first, notifying those that are interested in this event
		// 2. Note that the listener list contains listener classes and then listener instances sequentially
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
	
	protected abstract JComponent createContentComponent();
	
	protected abstract void navigateNext(int modifiers);
	protected abstract void navigatePrevious(int modifiers);
	protected abstract void navigateFirst(int modifiers);
	protected abstract void navigateLast(int modifiers);
	
	@Override
	public void updateUI() {
		Icon icon;
		
		// The key suffix S or L picks the small or large icon; when the look and feel has none, a
		// bundled resource image of the matching size is used.
		icon = UIManager.getIcon("AbstractIncCtrl.prevBtn.image" + (this.compact ? "S" : "L"));
		if (icon == null) icon = new ImageIcon(this.compact ? ResourceHandler.Img.IMG_SB_S.getUrl() : ResourceHandler.Img.IMG_SB.getUrl());
		this.prevButton.setIcon(icon);
		
		icon = UIManager.getIcon("AbstractIncCtrl.nextBtn.image" + (this.compact ? "S" : "L"));
		if (icon == null) icon = new ImageIcon(this.compact ? ResourceHandler.Img.IMG_SF_S.getUrl() : ResourceHandler.Img.IMG_SF.getUrl());
		this.nextButton.setIcon(icon);
		
		icon = UIManager.getIcon("AbstractIncCtrl.firstBtn.image" + (this.compact ? "S" : "L"));
		if (icon == null) icon = new ImageIcon(this.compact ? ResourceHandler.Img.IMG_RW_S.getUrl() : ResourceHandler.Img.IMG_RW.getUrl());
		this.firstButton.setIcon(icon);
		
		icon = UIManager.getIcon("AbstractIncCtrl.lastBtn.image" + (this.compact ? "S" : "L"));
		if (icon == null) icon = new ImageIcon(this.compact ? ResourceHandler.Img.IMG_FF_S.getUrl() : ResourceHandler.Img.IMG_FF.getUrl());
		this.lastButton.setIcon(icon);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Returns early when the state does not change, then passes it to the content component
		// and all four buttons.
		if (this.isEnabled() == enabled) return;
		super.setEnabled(enabled);
		
		this.createContentComponent().setEnabled(enabled);
		this.prevButton.setEnabled(enabled);
		this.nextButton.setEnabled(enabled);
		this.firstButton.setEnabled(enabled);
		this.lastButton.setEnabled(enabled);
	}
	
	@Override
	public void doLayout() {
		JComponent contentComponent = this.createContentComponent();
		int width = this.getWidth();
		int height = this.getHeight();
		Insets insets = this.getInsets();
		int y = insets.bottom;
		// Left to right come first, previous, content, next and last, each button buttonSize wide
		// and full height; with width 200 and size 28 the content runs from 56 for 88 pixels and
		// next starts at 144.
		this.firstButton.setBounds(insets.left, y, this.buttonSize, height);
		this.prevButton.setBounds(insets.left + this.buttonSize, y, this.buttonSize, height);
		contentComponent.setBounds(insets.left + 2 * this.buttonSize, y, width - 4 * this.buttonSize, height);
		this.nextButton.setBounds(width - 2 * this.buttonSize + insets.left, y, this.buttonSize, height);
		this.lastButton.setBounds(width - this.buttonSize + insets.left, y, this.buttonSize, height);
	}
	
	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred so the buttons and content are never squeezed.
		return this.getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		// start from the preferred size of the content component
		Dimension dim = this.createContentComponent().getPreferredSize();
		
		// add room for the four buttons
		dim.width += 4 * this.buttonSize;
		
		// Height is the content's preferred height plus insets; a compact bar whose content
		// prefers 100 pixels of width asks for 180 before insets.
		Insets insets = this.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		
		return dim;
	}
}

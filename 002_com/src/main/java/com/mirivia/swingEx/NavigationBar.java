/*
 * An abstract record-navigation bar built from first, previous, next and last buttons around a
 * main component supplied by a subclass, with an optional extra component stacked above them. A
 * subclass must call init once; it creates the buttons that updateUI, setEnabled and doLayout
 * dereference, so those fail until it has run. Each button forwards its event's modifier mask to
 * the matching abstract method. Action and change listeners share one EventListenerList, and
 * subclasses decide when to fire them. createMainComponent and createExtraComponent are called
 * again on every layout, size query and enable change, so they must keep returning the same
 * instances that init added.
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

public abstract class NavigationBar extends JComponent {
	private JButton prevButton;
	private JButton nextButton;
	private JButton firstButton;
	private JButton lastButton;
	private boolean small;
	private int buttonSize;
	/**
	 * Created lazily on the first change notification and then reused, since its only content is
	 * the source.
	 */
	private ChangeEvent changeEvent = null;
	private final EventListenerList listeners = new EventListenerList();

	/**
	 * bSmall picks the button width and which icon set updateUI loads.
	 */
	protected final void init(boolean bSmall) {
		small = bSmall;
		// Each navigation button is a fixed 20 or 28 pixels wide; doLayout and getPreferredSize
		// both depend on this width.
		buttonSize = small ? 20 : 28;
		prevButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				previous(e.getModifiers());
			}
		});
		prevButton.setName("prevButton");
		nextButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				next(e.getModifiers());
			}
		});
		nextButton.setName("nextButton");
		firstButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				first(e.getModifiers());
			}
		});
		firstButton.setName("firstButton");
		lastButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				last(e.getModifiers());
			}
		});
		lastButton.setName("lastButton");
		JComponent mainComponent = createMainComponent();
		// The border is removed so the main component sits flush between the buttons.
		mainComponent.setBorder(null);
		add(mainComponent);
		JComponent extraComponent = createExtraComponent();
		if (extraComponent != null)
			add(extraComponent);
		add(prevButton);
		add(nextButton);
		add(firstButton);
		add(lastButton);
		// Runs only after all buttons exist, because updateUI sets an icon on each of them.
		updateUI();
	}

	/**
	 * Walks the listener array from the end in (class, listener) pairs. One event carrying command
	 * is created on the first match and shared by every action listener, so nothing is allocated
	 * when there are none.
	 */
	protected final void fireActionPerformed(final String command) {
		ActionEvent event = null;
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i]==ActionListener.class) {
				if (event==null)
					event = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,command);
				((ActionListener)listeners[i+1]).actionPerformed(event);
			}
		}
	}
	
	public final void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}
	
	public final void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}
	
	/**
	 * Uses the same backward pair walk as fireActionPerformed but reuses the cached changeEvent.
	 */
	protected final void fireStateChanged() {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
	
	/**
	 * Returning a component places it above the button row at its preferred height.
	 */
	protected JComponent createExtraComponent() {
		return null;
	}

	protected abstract JComponent createMainComponent();

	protected abstract void next(int modifiers);

	protected abstract void previous(int modifiers);
	
	protected abstract void first(int modifiers);
	
	protected abstract void last(int modifiers);
	
	@Override
	public void updateUI() {
		// The key suffix is S for the small variant and L for the large one. When the look and
		// feel has no such icon, the bundled image is used instead.
		Icon icon = UIManager.getIcon("AbstractIncCtrl.prevBtn.image" + (small ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(small ? ResourceHandler.Img.IMG_SB_S.getUrl() : ResourceHandler.Img.IMG_SB.getUrl());
		prevButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.nextBtn.image" + (small ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(small ? ResourceHandler.Img.IMG_SF_S.getUrl() : ResourceHandler.Img.IMG_SF.getUrl());
		nextButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.firstBtn.image" + (small ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(small ? ResourceHandler.Img.IMG_RW_S.getUrl() : ResourceHandler.Img.IMG_RW.getUrl());
		firstButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.lastBtn.image" + (small ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(small ? ResourceHandler.Img.IMG_FF_S.getUrl() : ResourceHandler.Img.IMG_FF.getUrl());
		lastButton.setIcon(icon);		
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Returning early skips pushing an unchanged state down to the children.
		if (isEnabled()==enabled)
			return;
		super.setEnabled(enabled);
		// This only reaches the displayed component if createMainComponent returns the instance
		// that init added.
		createMainComponent().setEnabled(enabled);
		prevButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		firstButton.setEnabled(enabled);
		lastButton.setEnabled(enabled);		
	}

	@Override
	public void doLayout() {
		JComponent addComponent = createExtraComponent();
		JComponent mainComponent = createMainComponent();
		int w = getWidth();
		int h = getHeight();
		Insets insets = getInsets();
		int yPos = insets.bottom;
		// The extra component spans the full width at its preferred height, and the buttons are
		// pushed down by that height.
		if (addComponent != null) {
			int addHeight = addComponent.getPreferredSize().height;
			addComponent.setBounds(insets.left, insets.bottom, w, addHeight);
			h -= addHeight;
			yPos += addHeight;
		}
		// Example with w = 200, buttonSize = 20 and zero insets: first covers 0–20, previous
		// 20–40, main 40–160 (width 120), next 160–180 and last 180–200.
		firstButton.setBounds(insets.left, yPos, buttonSize, h);
		prevButton.setBounds(buttonSize + insets.left, yPos, buttonSize, h);
		mainComponent.setBounds(2 * buttonSize + insets.left, yPos, w - 4 * buttonSize, h);
		nextButton.setBounds(w - 2 * buttonSize + insets.left, yPos, buttonSize, h);
		lastButton.setBounds(w - buttonSize + insets.left, yPos, buttonSize, h);
	}
	
	@Override
	public Dimension getMinimumSize() {
		// The minimum equals the preferred size, so layouts that respect minimums never squeeze
		// the bar.
		return getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		JComponent mainComponent = createMainComponent();
		Dimension dim = mainComponent.getPreferredSize();
		// Example: a main component 60 pixels wide with small buttons gives 60 + 4·20 = 140,
		// before the horizontal insets are added.
		dim.width += 4 * buttonSize;
		Insets insets = getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		JComponent addComponent = createExtraComponent();
		if (addComponent != null)
			dim.height += addComponent.getPreferredSize().height;
		return dim;
	}	
}

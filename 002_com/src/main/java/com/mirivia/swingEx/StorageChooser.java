/*
 * A compact editor for a StorageItem: a text field with a "..." button beside it. setup must be
 * called first; it assigns the factory, the chooser, the text field and the button that every
 * other method uses. The value changes in two ways driven by the user, choosing in the factory's
 * dialog or typing a path and pressing Enter, and each fires an action event with command
 * "selectionChanged". setValue changes the value from code and notifies change listeners instead,
 * so the two listener kinds tell user edits apart from programmatic ones.
 */
package com.mirivia.swingEx;

import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public final class StorageChooser extends JComponent {
	private ChangeEvent changeEvent = null;
	private final EventListenerList listeners = new EventListenerList();
	private com.mirivia.storage.StorageChooser chooser;
	private JButton chooseButton;
	private JTextField textField;
	private StorageItem value;
	private StorageFactory factory;

	public final void setup(StorageFactory sFactory, int bWidth, int bHeight) {
		factory = sFactory;
		chooseButton = new JButton(new AbstractAction("...") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// The dialog opens preselected on the current value, which may be null.
				chooser.setSelectedItem(value);
				// Only a return of 0 is taken as acceptance; any other result leaves the value and
				// the text untouched.
				if (chooser.showOpenDialog(getParent())==0) {
					value = chooser.getSelectedItem();
					// A null selection shows empty text rather than a description.
					textField.setText(value==null ? "" : value.description());
					fireActionPerformed();
				}
			}
		});
		chooseButton.setName("choiceButton");
		textField = new JTextField();
		add(textField);
		add(chooseButton);
		// Binding the Enter press in the field's focused input map takes precedence over the
		// field's inherited Enter handling while it has focus.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		InputMap inputMap = textField.getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(keyStroke, "COMMIT_EDIT");
		ActionMap actionMap = textField.getActionMap();
		actionMap.put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				String path = textField.getText();
				// Empty text clears the value to null. Otherwise the typed path is resolved
				// through the factory, and the text is left as typed, not replaced by a
				// description.
				value = (path==null || path.isEmpty() ? null : factory.itemAt(path));
				fireActionPerformed();
			}
		});
		// Created only after factory is set, because the chooser comes from it.
		chooser = factory.createChooser();
		chooser.setSelectionMode(1);
		updateUI();
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
		chooseButton.setEnabled(enabled);
	}

	@Override
	public final void updateUI() {
		super.updateUI();
	}

	@Override
	public final void doLayout() {
		int w = getWidth();
		int h = getHeight();
		int dx = chooseButton.getPreferredSize().width;
		Insets insets = getInsets();
		// The button keeps its preferred width at the right edge and the field takes the rest.
		// Example with w = 200 and a 30-pixel button: the field covers 0–170 and the button
		// 170–200.
		textField.setBounds(insets.left, insets.bottom, w-dx, h);
		chooseButton.setBounds(w-dx+insets.left, insets.bottom, dx, h);
	}

	@Override
	public final Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public final Dimension getPreferredSize() {
		Dimension dim = textField.getPreferredSize();
		// The preferred width is five button widths, e.g. 150 for a 30-pixel button, plus insets;
		// the height follows the text field.
		dim.width = 5 * chooseButton.getPreferredSize().width;
		Insets insets = getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		return dim;
	}

	/**
	 * Fires change listeners only, never action listeners, and reuses one lazily created
	 * ChangeEvent.
	 */
	public final void setValue(StorageItem si) {
		this.value = si;
		textField.setText(value==null ? "" : value.description());
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
	
	public final StorageItem getValue() {
		return value;
	}

	public final void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}

	public final void removeActionListener(ActionListener l) {
		listeners.remove(ActionListener.class, l);
	}

	public final void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public final void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	/**
	 * Shares one lazily created event among all action listeners, walking the (class, listener)
	 * pairs from the end.
	 */
	private void fireActionPerformed() {
		ActionEvent event = null;
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i]==ActionListener.class) {
				if (event==null)
					event = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"selectionChanged");
				((ActionListener)listeners[i+1]).actionPerformed(event);
			}
		}
	}

}

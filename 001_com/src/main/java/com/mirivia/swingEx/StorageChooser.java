package com.mirivia.swingEx;

import com.mirivia.storage.ChooserDialog;
import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageFile;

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
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * File name field plus a "..." button. The selection comes from the dialog, from typing a name and
 * pressing Enter, or from setSelection. set or initialize must run first, since it creates the
 * children.
 */
public class StorageChooser extends JComponent {
	private ChangeEvent changeEvent = null;
	private final EventListenerList listeners = new EventListenerList();
	
	private ChooserDialog chooser;
	private JButton chooseButton;
	private JTextField textField;
	
	private StorageFile selection;
	private StorageFactory storageFactory;
	
	public final void set() {
		// File storage with no flags.
		this.initialize(FileStorageFactory.getInstance(), 0, 0);
	}
	
	public final void initialize(StorageFactory storageFactory, int flags, int additionalFlags) {
		this.storageFactory = storageFactory;
		
		// instantiate the choose button
		this.chooseButton = new JButton(new AbstractAction("...") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				// The dialog opens on the current selection.
				StorageChooser.this.chooser.setSelectedFile(StorageChooser.this.selection);
				// take over the chosen file if the dialog was approved
				if(StorageChooser.this.chooser.showOpenDialog(StorageChooser.this.getParent()) == JFileChooser.APPROVE_OPTION) {
					StorageChooser.this.selection = StorageChooser.this.chooser.getSelectedFile();
					
					// A null selection shows an empty field.
					StorageChooser.this.textField.setText(StorageChooser.this.selection == null ? "" : StorageChooser.this.selection.description());
					
					StorageChooser.this.fireActionPerformed();
				}
			}
		});
		this.chooseButton.setName("choiceButton");
		this.textField = new JTextField();
		this.add(this.textField);
		this.add(this.chooseButton);
		
		// install the 'commit' keystroke for the file name field
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		InputMap inputMap = this.textField.getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(keyStroke, "COMMIT_EDIT");
		ActionMap actionMap = this.textField.getActionMap();
		actionMap.put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				// the name has been edited - look the file up by that name
				String name = StorageChooser.this.textField.getText();
				// an empty name clears the selection
				StorageChooser.this.selection = ((name == null) || (name.isEmpty())) ? null : StorageChooser.this.storageFactory.getFile(name);
				// notify the listeners of the new selection
				StorageChooser.this.fireActionPerformed();
			}
		});
		
		// The dialog comes from the storage factory, and flags are applied to it.
		this.chooser = this.storageFactory.getIndex();
		this.chooser.setFlags(flags);
		this.updateUI();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		this.textField.setEnabled(enabled);
		this.chooseButton.setEnabled(enabled);
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
	}
	
	@Override
	public void doLayout() {
		int width = this.getWidth();
		int height = this.getHeight();
		// The button keeps its preferred width and the field takes the rest.
		int buttonWidth = this.chooseButton.getPreferredSize().width;
		Insets insets = this.getInsets();
		this.textField.setBounds(insets.left, insets.bottom, width - buttonWidth, height);
		this.chooseButton.setBounds(width - buttonWidth + insets.left, insets.bottom, buttonWidth, height);
	}
	
	@Override
	public Dimension getMinimumSize() {
		return this.getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		// the height comes from the file name field
		Dimension dim = this.textField.getPreferredSize();
		// the width is five button widths
		dim.width = 5 * this.chooseButton.getPreferredSize().width;
		
		Insets insets = this.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		
		return dim;
	}
	
	/**
	 * Notifies ChangeListeners only, even when the value is unchanged. User choices notify
	 * ActionListeners instead.
	 */
	public final void setSelection(StorageFile selection) {
		this.selection = selection;
		this.textField.setText((this.selection == null) ? "" : this.selection.description());
		
		// fire a change event
		Object[] listeners = this.listeners.getListenerList();
		// 1. Process the listeners last to first, notifying those that are interested in this event
		// 2. Note that the listener list contains listener classes and then listener instances sequentially
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// Created once and reused, because the source is always this chooser.
				if (this.changeEvent == null) this.changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(this.changeEvent);
			}
		}
	}
	
	public final StorageFile getSelection() {
		return this.selection;
	}
	
	public final void addChangeListener(ChangeListener listener) {
		this.listeners.add(ChangeListener.class, listener);
	}
	
	public final void addActionListener(ActionListener listener) {
		this.listeners.add(ActionListener.class, listener);
	}
	
	/**
	 * Sent after the dialog is approved or a name is committed, with the command
	 * "selectionChanged".
	 */
	private void fireActionPerformed() {
		Object[] listeners = this.listeners.getListenerList();
		// 1. Process the listeners last to first, notifying those that are interested in this event
		// 2. Note that the listener list contains listener classes and then listener instances sequentially
		ActionEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (event == null) event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectionChanged");
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}
}

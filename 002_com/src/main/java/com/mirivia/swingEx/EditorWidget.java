package com.mirivia.swingEx;

import com.mirivia.storage.StorageItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Text field with a menu button that lists the entries of a storage folder;
 * choosing an entry puts its name in the field and notifies the action listeners.
 */
public class EditorWidget extends JPanel {
	/** Gives the icon shown for an entry of the menu */
	public interface IconProvider {
		Icon getIcon(Component component, StorageItem item);
	}

	/**
	 * Last value chosen or set, sent as the action command of fired events; typing in the field
	 * does not change it.
	 */
	String value = "";
	final JTextField textField = new JTextField(20);
	private StorageItem storage;
	private IconProvider iconProvider;

	public EditorWidget() {
		this(null);
	}

	public EditorWidget(StorageItem storage) {
		super(new BorderLayout());
		this.storage = storage;
		JButton menuButton = new JButton("...");
		menuButton.addActionListener(e -> showMenu(menuButton));
		add(textField, BorderLayout.CENTER);
		add(menuButton, BorderLayout.EAST);
	}

	/**
	 * The menu is rebuilt on each click, so it lists the folder's current children; with no
	 * storage it is empty.
	 */
	private void showMenu(Component invoker) {
		JPopupMenu menu = new JPopupMenu();
		if (storage != null) {
			for (StorageItem item : storage.listDirectChildren()) {
				JMenuItem mi = menu.add(new ChooseEntryAction(item.getName(), this));
				mi.setActionCommand(item.getName());
				if (iconProvider != null) mi.setIcon(iconProvider.getIcon(this, item));
			}
		}
		// Opens just below the button.
		menu.show(invoker, 0, invoker.getHeight());
	}

	public final StorageItem getStorage() { return storage; }

	public final void setStorage(StorageItem storage) { this.storage = storage; }

	public final void setIconProvider(IconProvider provider) { iconProvider = provider; }

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		textField.setToolTipText(text);
	}

	/** @return the text of the field */
	public final String getField() { return textField.getText(); }

	/** Sets the text of the field */
	public final void setPath(String path) {
		value = path;
		textField.setText(path);
	}

	/**
	 * Listeners are kept in the panel's own listener list and are called when an entry is chosen
	 * from the menu.
	 */
	public final void addActionListener(ActionListener l) { listenerList.add(ActionListener.class, l); }

	public final void removeActionListener(ActionListener l) { listenerList.remove(ActionListener.class, l); }

	final void fireActionPerformed() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, value);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}
}

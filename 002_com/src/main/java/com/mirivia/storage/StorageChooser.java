package com.mirivia.storage;

import java.awt.Component;
import java.awt.HeadlessException;

/**
 * Represents a dialog window from which the user can select a storage item.
 * 
 */
public interface StorageChooser {
	/**
	 * Replaces the choosable filters of the dialog with the given filter.
	 * @param filter the filter
	 * @param description the description
	 */
	void setFilter(StorageFilter filter, String description);

	/**
	 * Gets the selected item.
	 * @return the selected item or <code>null</code> if no item is selected
	 */
	StorageItem getSelectedItem();
	
	/**
	 * Sets the directory in which to search items
	 * @param dir the directory
	 */
	void setCurrentDirectory(StorageItem dir);
	
	/**
	 * Sets the root directory that shows in this dialog 
	 * @param dir the directory
	 */
	void setRoot(StorageItem dir);

	/**
	 * Sets the selected file represented by the passed <code>StorageItem</code> 
	 * @param item the item to select
	 */
	void setSelectedItem(StorageItem item);

	/**
	 * Sets the type for the selection mode
	 * @param selectionMode an int representing the selection mode
	 */
	void setSelectionMode(int selectionMode);

	/**
	 * Pops up an "Open File" chooser dialog.
	 * 
	 * @param parent the parent component or null
	 * @return the return state of the chooser on popdown
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless()
	 * returns true.
	 */
	int showOpenDialog(Component parent) throws HeadlessException;

	/**
	 * Pops up a "Save File" chooser dialog.
	 *
	 * @param parent the parent component or null
	 * @return the return state of the chooser on popdown
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless()
	 * returns true.
	 */
	int showSaveDialog(Component parent) throws HeadlessException;
}

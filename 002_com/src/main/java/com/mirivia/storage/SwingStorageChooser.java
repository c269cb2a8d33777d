package com.mirivia.storage;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Works only with FileStorageFactory and FileItem; the casts throw ClassCastException for other
 * storage kinds.
 */
public class SwingStorageChooser implements StorageChooser {
    private final JFileChooser dialog = new JFileChooser();
    private FileStorageFactory factory;

    final class ChooserFileFilter extends FileFilter {
        private String description;
        private StorageFilter filter;

        ChooserFileFilter(StorageFilter fltr, String s) {
            filter = fltr;
            description = s;
        }

        @Override
        public final boolean accept(File f) {
            // This delegates to StorageFilter.accept, which rewraps the File through the shared
            // FileStorageFactory.
            return filter.accept(f);
        }

        @Override
        public final String getDescription() {
            return description;
        }
    }

    public SwingStorageChooser(StorageFactory factory) {
        this.factory = (FileStorageFactory) factory;
    }

    @Override
    public final StorageItem getSelectedItem() {
        File selected;
        return (selected = dialog.getSelectedFile())==null ? null: new FileItem(selected.getPath(), factory);
    }

    /**
     * Replaces the choosable filters of the dialog with the given filter.
     * @param filter the filter
     * @param description the description
     */
    @Override
    public final void setFilter(StorageFilter filter, String description) {
        // Reset first, then drop the accept-all filter, so the given filter is the only choice and
        // is selected.
        dialog.resetChoosableFileFilters();
        FileFilter fileFilter = new ChooserFileFilter(filter, description);
        dialog.setAcceptAllFileFilterUsed(false);
        dialog.addChoosableFileFilter(fileFilter);
        dialog.setFileFilter(fileFilter);
    }

    /**
     * Sets the directory in which to search items
     * @param dir the directory
     */
    @Override
    public final void setCurrentDirectory(StorageItem dir) {
        dialog.setCurrentDirectory(((FileItem) dir).getFile());
    }

    /**
     * Sets the selected file represented by the passed <code>StorageItem</code>
     * @param item the item to select
     */
    @Override
    public final void setSelectedItem(StorageItem item) {
        // A null item clears the selection.
        dialog.setSelectedFile(item == null ? null : ((FileItem) item).getFile());
    }

    /**
     * Sets the selection mode, passed on to <code>JFileChooser.setFileSelectionMode</code>
     * @param selectionMode an int representing the selection mode
     */
    @Override
    public final void setSelectionMode(int selectionMode) {
        dialog.setFileSelectionMode(selectionMode);
    }

    /**
     * Pops up an "Open File" file chooser dialog.
     *
     * @param parent the parent component or null
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>JFileChooser.CANCEL_OPTION
     * <li>JFileChooser.APPROVE_OPTION
     * <li>JFileChooser.ERROR_OPTION if an error occurs or the
     *                                 dialog is dismissed
     * @exception HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    @Override
    public final int showOpenDialog(Component parent) throws HeadlessException {
        return dialog.showOpenDialog(parent);
    }

    /**
     * Pops up a "Save File" file chooser dialog. The given parent is not
     * used; the dialog is always shown without a parent component.
     *
     * @param parent the parent component or null
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>JFileChooser.CANCEL_OPTION
     * <li>JFileChooser.APPROVE_OPTION
     * <li>JFileChooser.ERROR_OPTION if an error occurs or the
     *                                 dialog is dismissed
     * @exception HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    @Override
    public final int showSaveDialog(Component parent) throws HeadlessException {
        return dialog.showSaveDialog(null);
    }

    @Override
    public final void setRoot(StorageItem root) {
        // updateUI makes the dialog pick up the new view's roots. setCurrentDirectory(null) then
        // moves to the view's default directory, which is the root.
        dialog.setFileSystemView(new SingleRootFileSystemView(((FileItem) root).getFile()));
        dialog.updateUI();
        dialog.setCurrentDirectory(null);
    }
}

/*
 * Wraps one Swing JFileChooser so it can act as the storage chooser for file-system items, turning
 * chosen java.io.File objects into FileStorageItem instances bound to this dialog's factory and
 * back. setCurrentItem swaps in a StorageFileSystemView so the chooser browses beneath one
 * directory.
 */
package com.mirivia.storage;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * This class creates an implementation of a file chooser.
 */
public class FileChooserDialog implements ChooserDialog
{
    /**
     * The open dialogue.
     */
    private final JFileChooser dialog = new JFileChooser();
    
    /**
     * The factory reference.
     */
    private FileStorageFactory factory;
    
    /**
     * Instantiates a file chooser for the given factory.
     * 
     * @param fileStorageFactory The factory.
     */
    public FileChooserDialog(StorageFactory fileStorageFactory)
    {
        // The factory must be a FileStorageFactory; any other StorageFactory fails here with a
        // ClassCastException.
        factory = (FileStorageFactory)fileStorageFactory;
    }

    @Override
    public final StorageFile getSelectedItem()
    {
        File selected = dialog.getSelectedFile();
        if (selected == null) { return null; }
        // The chosen file's path is rewrapped as a new item that shares this dialog's factory.
        return new FileStorageItem(selected.getPath(), factory);
    }

    @Override
    public final void setSelectedItem(StorageFile item) {
        dialog.setSelectedFile(item == null ?
            null : ((FileStorageItem)item).getFile());
    }

    @Override
    public final void setSelectionMode(int selectionMode)
    {
        dialog.setFileSelectionMode(selectionMode);
    }

    @Override
    public final int showOpenDialog(Component parent) throws HeadlessException
    {
        return dialog.showOpenDialog(parent);
    }

    @Override
    public final int showSaveDialog(Component parent) throws HeadlessException
    {
        return dialog.showSaveDialog(null);
    }

    @Override
    public final void setCurrentItem(StorageFile item)
    {
        // Installs a view whose default, home and only root directory are this item's file, which
        // must be a FileStorageItem.
        dialog.setFileSystemView(new StorageFileSystemView(
            ((FileStorageItem)item).getFile()));
        
        // Refreshes the chooser's UI so it picks up the new view.
        dialog.updateUI();
        // A null current directory makes JFileChooser fall back to the view's default directory,
        // which is the item's file.
        dialog.setCurrentDirectory(null);
    }
}

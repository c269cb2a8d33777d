/*
 * Confines a Swing file chooser to one directory by reporting it as the default, home and only
 * root directory; FileChooserDialog installs it for the current item.
 */
package com.mirivia.storage;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * This class implements a file system view
 * rooted at a single directory.
 */
public final class StorageFileSystemView extends FileSystemView {
    private final File defaultDirectory;
    private final File[] roots;

    public StorageFileSystemView(final File defaultDirectory) {
        this.defaultDirectory = defaultDirectory;
        roots = new File[]{defaultDirectory};
    }

    @Override
    public File createNewFolder(final File containingDir)
    {
        // The name is always "New Folder", and the same File is returned whether or not mkdir
        // succeeded.
        final File newFolder = new File(containingDir, "New Folder");
        newFolder.mkdir();

        return newFolder;
    }

    @Override
    public File getDefaultDirectory() {
        return defaultDirectory;
    }

    @Override
    public File getHomeDirectory() {
        return defaultDirectory;
    }

    @Override
    public File[] getRoots() {
        return roots;
    }
}

/*
 * Makes one given directory the only root and the home and default directory of a Swing file view,
 * as SwingStorageChooser.setRoot uses it.
 */
package com.mirivia.storage;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public final class SingleRootFileSystemView extends FileSystemView {
    private final File root;
    private final File[] roots;

	public SingleRootFileSystemView(File root) {
		this.root = root;
		roots = new File[] { root };
	}

	@Override
	public final File createNewFolder(File containingDir) {
		// The result of mkdir is ignored, so an existing "New Folder" is returned as is.
		File f = new File(containingDir, "New Folder");
		f.mkdir();
		return f;
	}

	@Override
	public final File getDefaultDirectory() {
		return root;
	}

	@Override
	public final File getHomeDirectory() {
		return root;
	}

	@Override
	public final File[] getRoots() {
		return roots;
	}
}

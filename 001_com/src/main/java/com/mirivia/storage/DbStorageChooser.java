/*
 * Swing chooser over the items of a DbStorageFactory. The open and save calls build the same
 * dialog, whose list holds the children of the current directory, kept by the StorageFilter and
 * the selection mode, above an editable path field. The setters only store the root, current
 * directory, filter, selection and mode, which the next dialog reads. A confirmed, non-empty path
 * is turned into an item by the factory and becomes the selected item.
 */
package com.mirivia.storage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * A dialog from which the user selects an item of a <code>DbStorageFactory</code>:
 * it lists the paths under the current directory.
 */
public final class DbStorageChooser implements StorageChooser {
    private final DbStorageFactory factory;
    private StorageFilter filter = null;
    private StorageItem root, current, selected = null;
    private int selectionMode = JFileChooser.FILES_ONLY;

    public DbStorageChooser(DbStorageFactory factory) {
        this.factory = factory;
        // Root and current directory both start at the factory's "/" item; setRoot later moves
        // both together.
        root = current = factory.itemAt("/");
    }

    @Override
    public final void setFilter(StorageFilter filter, String description) {
        this.filter = filter;
    }

    @Override
    public final StorageItem getSelectedItem() {
        return selected;
    }

    @Override
    public final void setCurrentDirectory(StorageItem dir) {
        // A null directory falls back to the root, so show always has a directory to list.
        current = dir == null ? root : dir;
    }

    @Override
    public final void setRoot(StorageItem dir) {
        root = current = dir;
    }

    @Override
    public final void setSelectedItem(StorageItem item) {
        selected = item;
    }

    @Override
    public final void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public final int showOpenDialog(Component parent) throws HeadlessException {
        return show(parent, res("Open"));
    }

    @Override
    public final int showSaveDialog(Component parent) throws HeadlessException {
        return show(parent, res("Save"));
    }

    private static String res(String key) {
        return StorageItem.res.getString(key);
    }

    private int show(Component parent, String title) {
        DefaultListModel<String> model = new DefaultListModel<>();
        for (StorageItem item : current.listChildren(filter, true, null)) {
            boolean dir = item.isDirectory();
            // FILES_AND_DIRECTORIES keeps every child. Otherwise an item is kept when its
            // directory flag equals the DIRECTORIES_ONLY test: FILES_ONLY keeps non-directories
            // and DIRECTORIES_ONLY keeps directories.
            if (selectionMode == JFileChooser.FILES_AND_DIRECTORIES || dir == (selectionMode == JFileChooser.DIRECTORIES_ONLY)) {
                model.addElement(item.description());
            }
        }
        JList<String> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With nothing selected, the field starts with the current directory followed by "/"; a
        // list click replaces the text with that item's description.
        JTextField path = new JTextField(selected == null ? current.description() + "/" : selected.description());
        list.addListSelectionListener(e -> {
            if (list.getSelectedValue() != null) {
                path.setText(list.getSelectedValue());
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(path, BorderLayout.SOUTH);
        // Cancel, closing the dialog or an empty path field returns CANCEL_OPTION and leaves the
        // previous selection untouched.
        if (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || path.getText().isEmpty()) {
            return JFileChooser.CANCEL_OPTION;
        }
        // The typed text need not match a listed entry, so a save dialog can name an item that
        // does not exist yet.
        selected = factory.itemAt(path.getText());
        return JFileChooser.APPROVE_OPTION;
    }
}

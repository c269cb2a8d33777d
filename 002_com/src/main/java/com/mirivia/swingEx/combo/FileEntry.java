package com.mirivia.swingEx.combo;

import com.mirivia.storage.StorageItem;
import com.mirivia.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Voce di lista che rappresenta un file oppure una directory.
 */
@SuppressWarnings("serial")
public final class FileEntry extends ListItem<String> implements FileLike {
  /**
   * One shared icon for every directory entry, created when the class is initialised.
   */
  private static final ImageIcon folderIcon = new ImageIcon(ResourceHandler.Img.IMG_FOLDER_S.getUrl());
  private boolean directory;

  private FileEntry(final String description,
                    final String value,
                    final String execStatus,
                    final Icon icon,
                    final boolean isDirectory,
                    int indentLevel) {
    super(description, value, execStatus, icon, indentLevel);
    this.directory = isDirectory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isFile() { if (!directory) { return true; } return false; }

  /**
   * Genera la lista dei file contenuti all'interno di una directory, includendo i file
   * direttamente contenuti e quelli all'interno delle sottodirectory. L'icona di ciascun
   * file viene ottenuta da una funzione fornita esternamente.
   * 
   * @param base directory da cui ottenere l'elenco.
   * @param iconFor funzione che restituisce l'icona in base al percorso relativo del file.
   * @return una lista di file.
   */
  public static List<FileEntry> listEntries(StorageItem base, Function<String, Icon> iconFor) {
    var entries = new ArrayList<FileEntry>();
    int baseDescAsLen;
    // The cut-off skips the base description plus one separator character. For example, base
    // "data" (length 4) gives 5, and a child "data/img/a.png" gets the relative path "img/a.png".
    collectEntries(entries, base, 0, baseDescAsLen = base.description().length() + 1, iconFor);
    return entries;
  }

  private static void collectEntries(List<FileEntry> fileList,
                                     StorageItem parentItem,
                                     int depth,
                                     int baseDescLen,
                                     Function<String, Icon> iconFor) {
    List<StorageItem> children;
    // Sorts the returned child list in place by description, so entries come out in a stable
    // order.
    Collections.sort((children = parentItem.listDirectChildren()), (a, b) -> a.description().compareTo(b.description()));

    // Directories come first, each followed at once by its whole subtree at depth + 1. Files of
    // this level come after all subdirectories, giving a depth-first listing with folders before
    // files.
    for (StorageItem item : children) {
      if (item.isDirectory()) {
        // A description no longer than the cut-off yields an empty relative path rather than a
        // substring error.
        String path = item.description().length() > baseDescLen ? item.description().substring(baseDescLen) : "";
        // The relative path is passed in the execStatus slot, and the item name becomes the value.
        FileEntry entry = new FileEntry(item.description(), item.getName(), path, folderIcon, true, depth);
        fileList.add(entry);
        collectEntries(fileList, item, depth + 1, baseDescLen, iconFor);
      }
    }

    for (StorageItem item : children) {
      if (!item.isDirectory()) {
        String path = item.description().length() > baseDescLen ? item.description().substring(baseDescLen) : "";
        // The file icon is chosen from the relative path, not the full description.
        FileEntry file = new FileEntry(item.description(), item.getName(), path, iconFor.apply(path), false, depth);
        fileList.add(file);
      }
    }
  }
}

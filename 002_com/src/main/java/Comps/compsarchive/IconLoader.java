/*
 * Loads GIF icons and images out of a storage item. setStorage must run first, because
 * openResource resolves each name against the static storage it sets: prefix of the name, a slash,
 * then suffix plus the extension.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.d.ImageLoader;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class IconLoader extends ImageLoader {
  /**
   * Shared by every caller and null until setStorage runs.
   */
  private static StorageItem storage;
  public static void setStorage(Component c, StorageItem s) {
    storage = s;
    try {
      launch(IconLoader.class, c);
    } catch (InstantiationException | IllegalAccessException e) {
    }
  }
  @Override
  protected final StorageItem openResource(String a, String b) {
    return storage.resolve(ArchiveIf.prefix(a) + "/" + ArchiveIf.suffix(a) + b);
  }
  public static ImageIcon loadIcon(Component c, String name, int size) {
    return sizedIcon(c, name, size, size, ".gif");
  }
  public static BufferedImage loadImage(String name, int size) {
    return renderScaledImage(name, size, size, ".gif");
  }
}

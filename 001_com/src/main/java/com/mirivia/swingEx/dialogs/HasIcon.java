package com.mirivia.swingEx.dialogs;

import javax.swing.ImageIcon;

/** Defines if a panel has a particular icon which represent it at best
 * when it is required to be represented as an icon */
public interface HasIcon {

  /** Returns the icon the implementation have identifying the object
   * @return the icon */
  ImageIcon getIcon();
}

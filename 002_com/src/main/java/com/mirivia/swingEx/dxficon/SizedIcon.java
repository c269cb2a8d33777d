package com.mirivia.swingEx.dxficon;

import javax.swing.ImageIcon;

/**
 * Custom icon that always has the defined size
 */
public class SizedIcon extends ImageIcon {
  private int width, height;

  /**
   * Width and height stay fixed at the given values, whatever image is set later through setImage.
   */
  public SizedIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}

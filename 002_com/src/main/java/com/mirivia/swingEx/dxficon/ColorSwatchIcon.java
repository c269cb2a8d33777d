/*
 * Square icon of side size painted in one colour: a lowered 3D outline, then a fill inset by one
 * pixel. The graphics state is saved and restored around the painting.
 */
package com.mirivia.swingEx.dxficon;

import com.mirivia.swingEx.GraphicsStateSaver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public final class ColorSwatchIcon implements Icon {
  private final int m_size;
  private final Color color;

  public ColorSwatchIcon(Color color, int size) {
    m_size = size;
    this.color = color;
  }

  @Override
  public final void paintIcon(Component c, Graphics g, int x, int y) {
    // The cast requires a Graphics2D context.
    try (var saver = new GraphicsStateSaver((Graphics2D) g)) {
      g.setColor(color);
      g.draw3DRect(x, y, m_size, m_size, false);
      g.fillRect(x + 1, y + 1, m_size - 2, m_size - 2);
    }
  }

  @Override
  public final int getIconWidth() {
    return m_size;
  }

  @Override
  public final int getIconHeight() {
    return m_size;
  }
}

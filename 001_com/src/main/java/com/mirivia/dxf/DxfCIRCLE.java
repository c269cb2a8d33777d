/*
 * Circle entity holding a center from codes 10 and 20 and a radius from code 40; other codes go to
 * DxfEntity.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Classe di rappresentazione per una entita' di tipo cerchio
 */
public class DxfCIRCLE extends DxfEntity {
  private final RealPoint center = new RealPoint();
  private double radius;

  @Override
  public boolean setDouble(short id, double val) {
    switch (id) {
      case 10:
      case 20:
        center.setComponent(id == 20, val);
        return true;

      case 40:
        radius = val;
        return true;

      default:
        return super.setDouble(id, val);
    }
  }

  @Override
  public void accept(DxfConverter convertit, DxfFile file, Object context) {
    // Dispatches to the circle overload; DxfARC overrides this so arcs reach their own overload.
    convertit.visit(this, context);
  }

  public final double getRadius() {
    return radius;
  }

  public final RealPoint getCenter() {
    return center;
  }

}

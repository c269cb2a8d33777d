/*
 * Arc entity: a DxfCIRCLE plus start and end angles, visited through the arc overload of
 * DxfConverter.
 */
package com.mirivia.dxf;

/**
 * Classe di rappresentazione per una entità di tipo arco
 */
public class DxfARC extends DxfCIRCLE {
  private double startAngle,
                 endAngle;

  @Override
  public final boolean setDouble(short cc, double value) {
    switch (cc) {
    case 50:
      // Codes 50 and 51 arrive in degrees and are stored in radians, so 90 becomes about 1.5708.
      startAngle = Math.toRadians(value);
      return true;

    case 51:
      endAngle = Math.toRadians(value);
      return true;

    default:
      return super.setDouble(cc, value);
    }
  }

  @Override
  public final void accept(DxfConverter visitor, DxfFile file, Object context) {
    visitor.visit(this, context);
  }

  public final double getStartAngle() {
    return startAngle;
  }

  public final double getEndAngle() {
    return endAngle;
  }
}

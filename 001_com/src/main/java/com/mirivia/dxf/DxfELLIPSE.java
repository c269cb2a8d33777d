/*
 * Ellipse entity holding the center (codes 10, 20), the major axis end point (11, 21), the axis
 * ratio (40) and the start and end parameters (41, 42). It is visited through the two-argument
 * overload.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfELLIPSE extends DxfEntity {
  private final RealPoint center = new RealPoint();
  private final RealPoint majorAxisEnd = new RealPoint();
  private double ratio;
  private double startParam;
  /**
   * When codes 41 and 42 are absent, the defaults give a full sweep from 0 to 2π. Unlike DxfARC
   * angles, these values are stored without conversion.
   */
  private double endParam = 2*Math.PI;

  @Override
  public final boolean setDouble(short cc, double value) {
    switch (cc) {
      case 10:
      case 20:
        center.setComponent(cc == 20, value);
        return true;

      // Code 31 is accepted and dropped.
      case 31:
        return true;

      case 11:
      case 21:
        majorAxisEnd.setComponent(cc == 21, value);
        return true;

      case 40:
        ratio = value;
        break;

      case 41:
        startParam = value;
        break;

      case 42:
        endParam = value;
        break;

      default:
        return super.setDouble(cc, value);
    }

    return false;
  }

  @Override
  public final void accept(DxfConverter visitor, DxfFile file, Object context) {
    visitor.visit(this, context);
  }

  /**
   * @return the center
   */
  public final RealPoint getCenter() {
    return center;
  }

  /**
   * @return the majorAxisEnd
   */
  public final RealPoint getMajorAxisEnd() {
    return majorAxisEnd;
  }

  /**
   * @return the ratio
   */
  public final double getRatio() {
    return ratio;
  }

  /**
   * @return the startParam
   */
  public final double getStartParam() {
    return startParam;
  }

  /**
   * @return the endParam
   */
  public final double getEndParam() {
    return endParam;
  }

}

/*
 * Dimension entity that keeps the definition point from codes 12 and 22, up to six more points
 * from the 10-16 and 20-26 pairs, and the block name from code 2. Each pair fills two components
 * of one point, and the 2x code sets the second. Many other dimension codes are accepted and
 * discarded so that they count as handled, and anything unlisted falls through to DxfEntity. Only
 * the definition point and block name are exposed, and visitors receive the entity through the
 * overload that takes the file.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Classe che identifica un'entità dimensione
 */
public class DxfDIMENSION extends DxfEntity {
  private final RealPoint definitionPoint = new RealPoint();
  /**
   * These points stay null until one of their codes is read, so a dimension allocates only the
   * points present in the input.
   */
  private RealPoint firstPoint = null;
  private RealPoint secondPoint = null;
  private String blockName = null;
  private RealPoint thirdPoint = null;
  private RealPoint fourthPoint = null;
  private RealPoint fifthPoint = null;
  private RealPoint sixthPoint = null;

  @Override
  public final boolean setDouble(short cc, double value) {
    switch (cc) {
      case 12:
      case 22:
        definitionPoint.setComponent(cc == 22, value);
        return true;

      case 10:
      case 20:
        if (firstPoint == null)
          firstPoint = new RealPoint();
        firstPoint.setComponent(cc == 20, value);
        return true;

      case 11:
      case 21:
        if (secondPoint == null)
          secondPoint = new RealPoint();
        secondPoint.setComponent(cc == 21, value);
        return true;

      case 13:
      case 23:
        if (thirdPoint == null)
          thirdPoint = new RealPoint();
        thirdPoint.setComponent(cc == 23, value);
        return true;

      case 14:
      case 24:
        if (fourthPoint == null)
          fourthPoint = new RealPoint();
        fourthPoint.setComponent(cc == 24, value);
        return true;

      case 15:
      case 25:
        if (fifthPoint == null)
          fifthPoint = new RealPoint();
        fifthPoint.setComponent(cc == 25, value);
        return true;

      case 16:
      case 26:
        if (sixthPoint == null)
          sixthPoint = new RealPoint();
        sixthPoint.setComponent(cc == 26, value);
        return true;

      case 40:
        return true;

      case 50:
        return true;

      case 51:
        return true;

      case 52:
        return true;

      case 53:
        return true;

      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
        return true;

      default:
        return super.setDouble(cc, value);
    }
  }

  @Override
  public final boolean setInt(short cc, int value) {
    switch (cc) {
      // Code 70 is accepted but its value is dropped.
      case 70:
          return true;

      default:
          return super.setInt(cc, value);
    }
  }

  @Override
  public final boolean setString(short cc, String value) {
    switch (cc) {
      case 1:
        return true;

      case 2:
        // Stored as read; a dimension without code 2 keeps a null block name.
        blockName = value;
        return true;

      case 3:
        return true;

      default:
          return super.setString(cc, value);
    }
  }

  @Override
  public final void accept(DxfConverter visitor, DxfFile file, Object context) {
    visitor.visit(this, file, context);
  }

  public final RealPoint getDefinitionPoint() {
    return definitionPoint;
  }

  public final String getBlockName() {
    return blockName;
  }
}

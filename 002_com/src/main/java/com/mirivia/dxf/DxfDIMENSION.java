/*
 * A dimension entity that keeps part of its geometry: the text midpoint (12/22), up to six
 * definition points, and the referenced block name (code 2). Codes 31 to 36, 40, 50 to 53, 70, 1
 * and 3 are accepted but discarded, so they never reach the base class. Only the text midpoint and
 * block name have getters. The converter receives the entity together with the file.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Dimensioni
 */
public class DxfDIMENSION extends DxfEntity {

    @Override
    public final boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            case 10:
            case 20:
                // Each definition point is created when its first coordinate arrives and stays
                // null if neither of its codes appears.
                if (point1 == null)
                    point1 = new RealPoint();
                // The flag is true for the second code of each pair (20, 21, 23 ... 26), which
                // selects the point's second component.
                point1.setComponent(code == 20, value);
                break;
            case 11:
            case 21:
                if (point2 == null)
                    point2 = new RealPoint();
                point2.setComponent(code == 21, value);
                break;
            case 12:
            case 22:
                // Unlike the definition points, the text midpoint always exists, so it keeps its
                // default components when codes 12/22 are missing.
                textMidpoint.setComponent(code == 22, value);
                break;
            case 13:
            case 23:
                if (point3 == null)
                    point3 = new RealPoint();
                point3.setComponent(code == 23, value);
                break;
            case 14:
            case 24:
                if (point4 == null)
                    point4 = new RealPoint();
                point4.setComponent(code == 24, value);
                break;
            case 15:
            case 25:
                if (point5 == null)
                    point5 = new RealPoint();
                point5.setComponent(code == 25, value);
                break;
            case 16:
            case 26:
                if (point6 == null)
                    point6 = new RealPoint();
                point6.setComponent(code == 26, value);
                break;
            // Codes 31 to 36 return true so they count as handled; their values are dropped.
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                break;
            // Codes 40 and 50 to 53 are also consumed and ignored.
            case 40:
                break;
            case 50:
                break;
            case 51:
                break;
            case 52:
                break;
            case 53:
                break;
            default:
                result = super.acceptDouble(code, value);
                break;
        }
        return result;
    }

    @Override
    public final boolean acceptInt(final short code, final int value) {
        boolean result = true;
        switch (code) {
            // Code 70 is consumed so it never reaches the base class, and its value is not kept.
            case 70:
                break;
            default:
                result = super.acceptInt(code, value);
                break;
        }
        return result;
    }

    @Override
    public final boolean acceptString(final short code, final String value) {
        boolean result = true;
        switch (code) {
            case 1:
                break;
            // Name of the block this dimension refers to; the last code-2 value wins.
            case 2:
                blockName = value;
                break;
            case 3:
                break;
            default:
                result = super.acceptString(code, value);
                break;
        }
        return result;
    }

    private final RealPoint textMidpoint = new RealPoint();
    /**
     * The remaining definition points stay null until acceptDouble reads one of their codes.
     */
    private RealPoint point1 = null;
    private RealPoint point2 = null;
    private String blockName = null;
    private RealPoint point3 = null;
    private RealPoint point4 = null;
    private RealPoint point5 = null;
    private RealPoint point6 = null;

    public final RealPoint getTextMidpoint() {
        return textMidpoint;
    }

    public final String getBlockName() {
        return blockName;
    }


    @Override
    public final void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, file, processIndex);
    }
}

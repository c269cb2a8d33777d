/*
 * An ellipse entity that reads its center (10/20), major-axis end point (11/21), axis ratio (40)
 * and start and end parameters (41/42), and drops code 31. Any other code is passed to DxfEntity.
 * The converter gets the entity without the file.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Ellisse: centro, estremo dell'asse maggiore, rapporto fra gli assi e
 * parametri iniziale e finale. Il parametro finale vale 2*PI se non viene letto.
 */
public class DxfELLIPSE extends DxfEntity {

    @Override
    public final boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            case 10:
            case 20:
                center.setComponent(code == 20, value);
                break;
            case 11:
            case 21:
                majorAxisEnd.setComponent(code == 21, value);
                break;
            case 31:
                break;
            case 40:
                axisRatio = value;
                // Codes 40, 41 and 42 store their values but return false, the same result as a
                // code nobody handles.
                result = false;
                break;
            case 41:
                startParam = value;
                result = false;
                break;
            case 42:
                endParam = value;
                result = false;
                break;
            default:
                result = super.acceptDouble(code, value);
                break;
        }
        return result;
    }

    private final RealPoint center = new RealPoint();
    private final RealPoint majorAxisEnd = new RealPoint();
    private double axisRatio;
    private double startParam;
    /**
     * Defaults to a full turn: with startParam at 0 and no code 42, the range runs from 0 to 2*PI.
     */
    private double endParam = StrictMath.PI * 2;

    /**
     * Centro dell'ellisse.
     */
    public final RealPoint getCenter() {
        return center;
    }

    /**
     * Estremo dell'asse maggiore.
     */
    public final RealPoint getMajorAxisEnd() {
        return majorAxisEnd;
    }

    /**
     * Rapporto assi.
     */
    public final double getAxisRatio() {
        return axisRatio;
    }

    public final double getStartParam() {
        return startParam;
    }

    public final double getEndParam() {
        return endParam;
    }

    @Override
    public final void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, processIndex);
    }

}

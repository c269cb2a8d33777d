package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Cerchio.
 */
public class DxfCIRCLE extends DxfEntity {
    /**
     * Legge il centro (codici <b>10</b> e <b>20</b>) e il raggio (codice <b>40</b>).
     */
    @Override
    public boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            case 10:
            case 20:
                // X and Y share one case. setComponent gets true only for code 20, so both codes
                // fill the same point.
                center.setComponent(code == 20, value);
                break;
            case 40:
                radius = value;
                break;
            default:
                // Other codes go to DxfEntity, which accepts Z (code 30) without storing it.
                result = super.acceptDouble(code, value);
                break;
        }
        return result;
    }

    private final RealPoint center = new RealPoint();
    private double radius;


    /**
     * Raggio del cerchio.
     */
    public final double getRadius() {
        return radius;
    }

    /**
     * Centro del cerchio.
     */
    public final RealPoint getCenter() {
        return center;
    }

    /**
     * Passa il cerchio al convertitore.
     */
    @Override
    public void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, processIndex);
    }

}

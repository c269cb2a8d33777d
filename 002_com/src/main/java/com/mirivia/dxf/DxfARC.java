package com.mirivia.dxf;

/**
 * Arco di cerchio: oltre a centro e raggio memorizza l'angolo iniziale e
 * quello finale, in radianti.
 */
public class DxfARC extends DxfCIRCLE {

    @Override
    public final boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            case 50:
                // DXF stores arc angles in degrees (codes 50 and 51). They are converted here, so
                // both getters return radians.
                startAngle = Math.toRadians(value);
                break;
            case 51:
                endAngle = Math.toRadians(value);
                break;
            default:
                // Center, radius and the remaining codes are handled by DxfCIRCLE.
                result = super.acceptDouble(code, value);
                break;
        }
        return result;
    }


    private double startAngle;
    private double endAngle;

    /**
     *	Angolo iniziale dell'arco, in radianti.
     */
    public final double getStartAngle() {
        return startAngle;
    }

    /**
     *	Angolo finale dell'arco, in radianti.
     */
    public final double getEndAngle() {
        return endAngle;
    }

    /**
     * Passa l'entità al convertitore.
     */
    @Override
    public final void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, processIndex);
    }

}

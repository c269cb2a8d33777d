/*
 * A DXF attribute entity: a text that also reads its flags (code 70) and vertical justification
 * (code 74). It consumes codes 73 and 2 without storing them and passes every other code to
 * DxfTEXT. Unlike a plain entity visit, its converter call also receives the file.
 */
package com.mirivia.dxf;

/**
 * Attributo; estende {@link DxfTEXT}.
 */
public class DxfATTRIB extends DxfTEXT {

    @Override
    public final boolean acceptInt(final short code, final int value) {
        boolean result = true;
        switch (code) {
            // Returning true marks code 73 as handled, but its value is dropped.
            case 73:
                break;
            case 70:
                // Only the lowest bit of these flags is read, by isVisible.
                flags = (short) value;
                break;
            case 74:
                verticalJustification = (short) value;
                break;
            default:
                result = super.acceptInt(code, value);
                break;
        }
        return result;
    }

    @Override
    public boolean acceptString(final short code, final String text) {
        boolean result = true;
        switch (code) {
            case 2:
                // Code 2 is consumed here, so it never reaches DxfTEXT.
                break;
            default:
                result = super.acceptString(code, text);
                break;
        }
        return result;
    }


    private short flags = 0;

    /**
     * Determina se il testo viene visualizzato.
     */
    public final boolean isVisible() {
        // Lowest bit set means hidden: flags 1 or 3 give false, and 0 or 2 give true.
        return ((flags & 1) == 0);
    }

    public final short getFlags() {
        return flags;
    }

    @Override
    public void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, file, processIndex);
    }

}

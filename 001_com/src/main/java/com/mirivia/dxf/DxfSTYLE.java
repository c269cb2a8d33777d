package com.mirivia.dxf;

/**
 * Entry of the STYLE table. Only the name and the primary font file are kept.
 */
public class DxfSTYLE extends DxfTable {

    String fontFile;

    /**
     * Constructs a "STANDARD" STYLE entry in the STYLE table with the
     * default font file.
     */

    public DxfSTYLE() {
        name = "STANDARD";
        fontFile = "TXT8";
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final boolean setInt(short code, int value) {
        switch (code) {
            // Returning true marks these codes as handled while their values are dropped.
            case 71: return true;  // text generation flags
        }
        return super.setInt(code, value);
    }

    @Override
    public final boolean setDouble(short code, double value) {
        switch (code) {
            case  40: return true;  // fixed text height
            case  41: return true;  // width factor of this style
            case  50: return true;  // oblique angle
        }
        return super.setDouble(code, value);
    }

    @Override
    public final boolean setString(short code, String value) {
        switch (code) {
            case 4:
                // big font name, ignored
                return true;
            case 3:
                // primary font file name, without extension
                fontFile = value.toUpperCase();
                int ndot = fontFile.lastIndexOf('.');
                if (ndot != -1) fontFile = fontFile.substring(0, ndot);
                return true;
        }
        return super.setString(code, value);
    }
}

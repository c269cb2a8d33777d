package com.mirivia.dxf;

/**
 * Common ancestor of all DXF symbol table entries, such as LAYER or STYLE.
 *
 */

public class DxfTable implements DxfInterface {
    /**
     * Stored upper case, so "standard" and "STANDARD" are kept as the same name.
     */
    String name;
    short flags;

    @Override
    public boolean setDouble(short code, double value) {
        // Returning false means the code was not handled here.
        return false;
    }

    @Override
    public boolean setString(short code, String value) {
        switch (code) {
            case 2: name = value.toUpperCase();  return true;
            case 100:  /* subclass marker, ignored */
                return true;
            default: return false;
        }
    }

    @Override
    public boolean setInt(short code, int value) {
        if (code == 70) {
            // Repeated 70 groups are OR-ed together rather than replaced; flags 1 and then 4 give
            // 5.
            flags |= value;
            return true;
        }
        return false;
    }

    @Override
    public boolean setShort(short code, short value) {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    /** Completes the entry once all its values are read; the same as {@link #isValid()} unless overridden */
    public boolean complete() {
        return isValid();
    }

    boolean isEnd() {
        return false;
    }

}

package com.mirivia.dxf;

/**
 * Fine di una sezione del file dxf;
 */
public class DxfENDSEC extends DxfEntity {
    @Override
    public final boolean isEnd() {
        // DxfEntitySet.add stops collecting at this entity and does not store it.
        return true;
    }
}

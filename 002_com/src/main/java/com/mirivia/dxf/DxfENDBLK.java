package com.mirivia.dxf;

/**
 * Fine di un blocco.
 */
public class DxfENDBLK extends DxfEntity {
    @Override
    public final boolean isEnd() {
        // isEnd is true only for end markers. DxfBLOCK stops collecting when it receives this one.
        return true;
    }
}

package com.mirivia.dxf;

/**
 * Fine di una tabella del file dxf.
 */
public class DxfENDTAB extends DxfTable {
    @Override
    public final boolean isEnd() {
        // Returns true so the end of a table can be recognized through isEnd.
        return true;
    }

}

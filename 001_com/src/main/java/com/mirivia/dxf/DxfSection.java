package com.mirivia.dxf;

/**
 * Handler for a section in a DXF file, such as HEADER, TABLES, BLOCKS
 * or ENTITIES.
 *
 */

public class DxfSection {

    /**
     * Skips groups up to and including the ENDSEC marker.
     */
    void readSection(DxfGroups dxf) throws DxfException {
        // Reads at least one group, and stops only at group code 0 with value ENDSEC. Comparing
        // from the literal copes with a null value.
        do dxf.readGroup(); while (dxf.groupCode != 0 || !"ENDSEC".equals(dxf.getStringValue()));
    }
}

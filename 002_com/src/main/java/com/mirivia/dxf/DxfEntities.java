/*
 * The entity section: read passes a DxfEntitySet to the group reader, and that set stops
 * collecting at DxfENDSEC.
 */
package com.mirivia.dxf;

/**
 * Entità presenti all'interno del file dxf.
 */
public class DxfEntities extends DxfSection implements DxfConvertable {

    @Override
    public final void read(final DxfGroups groups) throws DxfException {
        groups.readEntities(entities);
    }


    DxfEntitySet entities = new DxfEntitySet();
}

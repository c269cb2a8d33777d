package com.mirivia.dxf;

/**
 * Elenco dei blocchi di un file dxf.
 */
public class DxfBlocks extends DxfSection {
    /**
     * Elenco dei blocchi del file.
     */
    DxfEntitySet blocks = new DxfEntitySet();

    @Override
    public final void read(final DxfGroups groups) throws DxfException {
        // The block definitions read from this section end up in blocks.
        groups.readEntities(blocks);
    }

}

/*
 * A block definition read from DXF groups. The acceptX methods store the name (code 2) and base
 * point (10/20), consume codes 1, 3 and 70, and pass the rest up. Acting as its own entity
 * collector, add routes each following entity: attribute definitions go to a set created on first
 * use, and everything else goes to entities, including the closing DxfENDBLK. add returns false at
 * that DxfENDBLK to end the block. The reported color index is fixed at 0.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Definizione di un blocco. Le entità del blocco sono raccolte in
 * {@link #entities} fino al prossimo {@link DxfENDBLK}; le definizioni di
 * attributi {@link DxfATTDEF} sono raccolte a parte. Blocchi annidati non
 * sono ammessi.
 */
public class DxfBLOCK extends DxfEntity implements DxfEntityCollector {

    @Override
    public final boolean acceptString(final short code, final String value) {
        boolean result = true;
        switch (code) {
            case 1:
                break;
            case 2:
                blockName = value;
                break;
            case 3:
                break;
            default:
                result = super.acceptString(code, value);
                break;
        }
        return result;
    }

    @Override
    public final boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            case 10:
            case 20:
                // The flag is true only for code 20, so codes 10 and 20 fill the base point's two
                // components.
                basePoint.setComponent(code == 20, value);
                break;
            default:
                result = super.acceptDouble(code, value);
                break;
        }
        return result;
    }

    public DxfBLOCK() {
        // Replaces the base default of -1, although getColorIndex below returns 0 regardless.
        colorIndex = 0;
    }

    @Override
    public final boolean acceptInt(final short code, final int value) {
        boolean result = true;
        switch (code) {
            case 70:
                break;
            default:
                result = super.acceptInt(code, value);
                break;
        }
        return result;
    }

    @Override
    public final boolean matchesBlockName(final String name) {
        // A block whose name was never read matches nothing, not even a null name.
        return (blockName != null) && blockName.equals(name);
    }

    @Override
    public final boolean add(DxfEntity e) throws DxfException {
        // A second BLOCK before ENDBLK aborts reading with DxfException instead of being stored.
        if (e instanceof DxfBLOCK)
            throw new DxfException("err!Nested");
        if (e instanceof DxfATTDEF) {
            // The set is created at the first DxfATTDEF, so getAttribDefs stays null for blocks
            // without attributes.
            if (attribDefs == null)
                attribDefs = new DxfEntitySet();
            attribDefs.add(e);
        } else {
            // ENDBLK is stored as well, so a closed block's entities always end with it.
            entities.add(e);
            // false tells the caller this collector has received its last entity.
            if (e instanceof DxfENDBLK)
                return false;
        }
        return true;
    }

    @Override
    public final DxfEntityCollector getEntityCollector() {
        // Blocks collect the entities that follow them, so the collector is the block itself.
        return this;
    }

    private String blockName;
    private final RealPoint basePoint = new RealPoint();
    private final DxfEntitySet entities = new DxfEntitySet();
    /**
     * Ad alcuni blocchi vengono aggiunte definizioni di attributi (DxfATTDEF).
     */
    private DxfEntitySet attribDefs = null;

    public final String getBlockName() {
        return blockName;
    }

    /**
     * Punto base del blocco.
     */
    public final RealPoint getBasePoint() {
        return basePoint;
    }

    /**
     * Entità del blocco.
     */
    public final DxfEntitySet getEntities() {
        return entities;
    }

    /**
     * Definizioni di attributi del blocco, o {@code null} se non ce ne sono.
     */
    public final DxfEntitySet getAttribDefs() {
        return attribDefs;
    }

    @Override
    public final void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
        converter.convert(this, file, processIndex);
    }

    @Override
    public final short getColorIndex() {
        // Always 0, whatever value code 62 set through acceptShort.
        return 0;
    }


    @Override
    public String toString() {
        return "BLOCK " + blockName;
    }

}

/*
 * Base class for the DXF entities. Each acceptX method claims the group codes shared by entities
 * and returns false for the rest, so subclasses test their own codes first and defer here. It
 * records color (62), paper-space flag (67), line type (6) and layer name (8); the name is later
 * resolved to a DxfLAYER. isEnd and matchesBlockName supply defaults that terminators and blocks
 * override, and accept does nothing.
 */
package com.mirivia.dxf;

public class DxfEntity implements DxfConvertable, DxfInterface {

    @Override
    public boolean acceptDouble(final short code, final double value) {
        boolean result = true;
        switch (code) {
            // Codes 30 and 48 are consumed with their values dropped; any other double code
            // reports false.
            case 30:
                break;
            case 48:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public final boolean acceptShort(final short code, final short value) {
        boolean result = true;
        switch (code) {
            case 62:
                // acceptShort is final, so code 62 is handled here for every subclass; only the
                // getter can be overridden, as DxfBLOCK does.
                colorIndex = value;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean acceptInt(final short code, final int value) {
        boolean result = true;
        switch (code) {
            case 67:
                // Any nonzero value means paper space: 1 gives true and 0 gives false.
                paperSpace = value != 0;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean acceptString(final short code, final String value) {
        boolean result = true;
        switch (code) {
            // Codes 5 and 100 are consumed without being stored.
            case 5:
                break;
            case 6:
                lineType = value;
                break;
            case 8:
                layerName = value;
                break;
            case 100:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    final void setLayerName(final String layerName) {
        this.layerName = layerName;
    }

    /**
     * Risolve il layer dell'entità nel file; senza nome di layer usa il
     * layer "0".
     */
    public final boolean resolveLayer(final DxfFile file) {
        // A missing layer name becomes "0" and is written back, so later calls and the layer
        // lookup use the same name.
        if (layerName == null)
            layerName = "0";
        // findLayer is called with true as its second argument; this method returns true in every
        // case.
        layer = file.findLayer(layerName, true);
        return true;
    }

    /**
     * Terminator entities such as DxfENDBLK and DxfENDSEC override this to return true.
     */
    boolean isEnd() {
        return false;
    }

    /**
     * Only DxfBLOCK overrides this, so DxfEntitySet.findByName finds blocks only.
     */
    boolean matchesBlockName(final String name) {
        return false;
    }


    @Override
    public void accept(final DxfConverter converter, final DxfFile file, final Object processIndex) {
    }

    /**
     * Indice di colore (codice 62).
     */
    short colorIndex = -1;
    /**
     * Layer dell'entità, risolto da {@link #resolveLayer(DxfFile)}.
     */
    private DxfLAYER layer;

    private String layerName;

    /**
     * Indica se l'entità è nello spazio carta (codice 67).
     */
    private boolean paperSpace;

    /**
     * Nome del tipo di linea (codice 6).
     */
    private String lineType;

    /**
     * Indice di colore dell'entità.
     */
    public short getColorIndex() {
        return colorIndex;
    }


    /**
     * Returns null by default; DxfBLOCK returns itself, because it gathers the entities that
     * follow it.
     */
    public DxfEntityCollector getEntityCollector() {
        return null;
    }

    /**
     * Indica se l'entità è nello spazio carta.
     */
    public final boolean isPaperSpace() {
        return paperSpace;
    }

    public final DxfLAYER getLayer() {
        return layer;
    }


}

package com.mirivia.dxf;

/**
 * Classe generica per la memorizzazione di una entita' Dxf: Si suppone che l'entità sia composta da sottolivelli
 * 8: layer name, 62: color index, 6: linetype name, 5: entity handle
 */
@SuppressWarnings("unused")
public class DxfEntity implements DxfConvertable, DxfInterface {
  private String lineType;
  private String layerName;
  /**
   * -1 means no code 62 was read.
   */
  short colorIndex = -1;

  private boolean paperSpace;
  private DxfLAYER layer;

  @Override
  public boolean setDouble(short cc, double val) {
    switch (cc) {
      // Codes 30 and 48 are accepted and discarded. Any other unknown double code returns false.
      case 30:
      case 48:
        return true;

      default:
        return false;
    }
  }

  @Override
  public final boolean setShort(short cc, short val) {
    // Final, so code 62 is the only short code any entity accepts.
    if (cc == 62) {
      colorIndex = val;
      return true;
    }
    return false;
  }

  @Override
  public boolean setInt(short cc, int val) {
    if (cc == 67) {
      // Any nonzero code 67 value puts the entity in paper space.
      paperSpace = val != 0;
      return true;
    }
    return false;
  }

  @Override
  public boolean setString(short cc, String val) {
    switch (cc) {
      case 5:
      case 100: // Marker
        return true;

      case 6:
        lineType = val;
        return true;

      case 8:
      {
        layerName = val;
        return true;
      }

      default:
        return false;
    }
  }

  /**
   * @param layerName
   *     the layerName to set
   */
  final void setLayerName(String layerName) {
    this.layerName = layerName;
  }

  /**
   * Imposta il riferimento al layer
   * @param file File che deve avere precaricato tutta la lista
   */
  public final boolean assignLayer(DxfFile file) {
    // Entities without code 8 go on layer "0".
    if (layerName == null)
      layerName = "0";
    layer = file.getLayer(layerName, true);
    return true;
  }

  boolean isEnd() {
    return false;
  }

  boolean matchesName(String name) {
    return false;
  }

  /**
   * @return the layer
   */
  public final DxfLAYER getLayer() {
    return layer;
  }

  public short getColorIndex() {
    return colorIndex;
  }

  /**
   * @return the paperSpace
   */
  public final boolean isPaperSpace() {
    return paperSpace;
  }

  /**
   * Entity types that do not override this are skipped by converters.
   */
  public void accept(DxfConverter visitor, DxfFile file, Object context) {
    // Di default l'entità non viene convertita
  }

  /**
   * Null means the entity takes no child entities; DxfBLOCK overrides it.
   */
  public DxfEntityCollector getEntityCollector() {
    return null;
  }
}

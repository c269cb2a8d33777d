package com.mirivia.dxf;

/**
 * Classe che contiene la sottosezione delle entita'. Il modo in cui le entita' vengono gestite deriva dal loro
 * identificativo, ogni entita' è istanza di una classe differente.
 */
public class DxfEntities extends DxfSection implements DxfConvertable {
  DxfEntitySet entities = new DxfEntitySet();

  @Override
  public final void readSection(DxfGroups groups) throws DxfException {
    // All entities up to ENDSEC go into this set, and ENDSEC itself is not stored.
    groups.readEntities(entities);
  }
}

package com.mirivia.dxf;

/**
 * DxfBlocks classe concatenate di blocchi grafici, ognuna identificata e richiamabile tramite un nome, e' una
 * sezione del file DXF. Una sezione blocchi inizia a 0 Blocks e termina a 0 ENDSEC
 */
public class DxfBlocks extends DxfSection {
  DxfEntitySet entities = new DxfEntitySet();

  @Override
  public final void readSection(DxfGroups groups) throws DxfException {
    // The set stops taking entities at ENDSEC, which it does not store.
    groups.readEntities(entities);
  }
}

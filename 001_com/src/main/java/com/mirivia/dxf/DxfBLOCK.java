/*
 * Block definition that takes its name from code 2 and its base point from codes 10 and 20. Acting
 * as its own DxfEntityCollector, it then receives the entities that follow until DxfENDBLK.
 * Attribute definitions are kept apart from the drawing entities, and DxfEntitySet.findByName
 * finds a block through matchesName.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Classe di rappresentazione per la sezione delle definizione dei blocchi grafici
 */
public class DxfBLOCK extends DxfEntity implements DxfEntityCollector {
  private String blockName;
  private final RealPoint basePoint = new RealPoint();
  private final DxfEntitySet entities = new DxfEntitySet();

  private DxfEntitySet attdefs = null;

  public DxfBLOCK() {
    // The inherited colorIndex starts at -1 for other entities; a block resets it to 0, and
    // getColorIndex reports 0 regardless.
    colorIndex = 0;
  }

  /**
   * Legge i sottolivelli della sezione blocchi (2 = Nome Blocco)
   */
  @Override
  public final boolean setString(short level, String val) {
    switch (level) {
      case 1:
        return true;

      case 2:
        blockName = val;
        return true;

      case 3:
        return true;

      default:
        return super.setString(level, val);
    }
  }

  @Override
  public final boolean setDouble(short level, double val) {
    switch (level) {
      case 10: case 20:
        // The flag is true for code 20, so codes 10 and 20 fill the two components of the same
        // point.
        basePoint.setComponent(level == 20, val);
        return true;

      default:
        return super.setDouble(level, val);
    }
  }

  @Override
  public final boolean setInt(short level, int val) {
    if (level == 70)
      return true;

    return super.setInt(level, val);
  }

  @Override
  public final boolean matchesName(String name) {
    return blockName != null && blockName.equals(name);
  }

  /**
   * Aggiunge una entità al blocco corrente
   */
  @Override
  public final boolean add(DxfEntity entity) throws DxfException {
    // Blocks cannot nest; a BLOCK arriving here stops reading with the err!Nested message key.
    if (entity instanceof DxfBLOCK)
      throw new DxfException("err!Nested");

    if (entity instanceof DxfATTDEF) {
      // attdefs stays null until the first ATTDEF arrives, so getAttdefs returns null for blocks
      // without any.
      if (attdefs == null)
        attdefs = new DxfEntitySet();
      attdefs.add(entity);
    } else {
      entities.add(entity);
      // ENDBLK is kept in the entity list, and the false return reports that the block is closed.
      if (entity instanceof DxfENDBLK)
        return false;
    }

    return true;
  }

  /**
   * Mette a disposizione il metodo per aggiungere entità ad un blocco
   */
  @Override
  public final DxfEntityCollector getEntityCollector() {
    return this;
  }

  @Override
  public final void accept(DxfConverter visitor, DxfFile file, Object context) {
    visitor.visit(this, file, context);
  }

  public final String getBlockName() {
    return blockName;
  }

  public final RealPoint getBasePoint() {
    return basePoint;
  }

  public final DxfEntitySet getEntities() {
    return entities;
  }

  public final DxfEntitySet getAttdefs() {
    return attdefs;
  }

  @Override
  public final short getColorIndex() {
    return 0;
  }

  @Override
  public String toString() {
    StringBuilder decorated = new StringBuilder();
    decorated.append("BLOCK ");
    decorated.append(blockName);
    return decorated.toString();
  }
}

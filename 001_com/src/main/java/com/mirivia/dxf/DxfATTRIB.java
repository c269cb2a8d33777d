/*
 * Attribute entity layered on DxfTEXT. It writes code 74 into the inherited vertical alignment and
 * keeps code 70 as flags. It accepts codes 73 and 2 without storing them and passes other codes to
 * DxfTEXT.
 */
package com.mirivia.dxf;

/**
 * Classe DxfATTRIB gestisce il livello 2 (Nome attributo), 70 (flags a 1)
 */
public class DxfATTRIB extends DxfTEXT {
  private short flags = 0;

  @Override
  public final boolean setInt(short level, int value) {
    switch (level) {
      case 74:
        verticalAlignment = (short) value;
        return true;

      case 70: // Flags
        flags = (short) value;
        return true;

      case 73: // Lunghezza stringa
        return true;

      default:
        return super.setInt(level, value);
    }
  }

  @Override
  public boolean setString(short level, String value) {
    switch (level) {
      case 2:
        return true;

      default:
        return super.setString(level, value);
    }
  }

  public final boolean isVisible() {
    // Bit 1 set means hidden: flags 1 or 3 give false, flags 0 or 2 give true.
    return (flags & 1) == 0;
  }

  public final short getFlags() {
    return flags;
  }

  @Override
  public void accept(DxfConverter convertit, DxfFile file, Object context) {
    convertit.visit(this, file, context);
  }
}

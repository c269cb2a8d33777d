package com.mirivia.dxf;

/**
 * Classe di rappresentazione per una entita' di tipo attributo con definizione
 */
public class DxfATTDEF extends DxfATTRIB {
  @Override
  public final boolean setString(short level, String value) {
    switch (level) {
      // The prompt text is consumed but not stored.
      case 3: // Prompt
        return true;

      default:
        return super.setString(level, value);
    }
  }

  @Override
  public final void accept(DxfConverter convertit, DxfFile file, Object context) {
    convertit.visit(this, file, context);
  }
}

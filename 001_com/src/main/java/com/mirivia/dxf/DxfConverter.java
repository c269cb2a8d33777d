/*
 * Visitor over parsed DXF content, with one visit overload per entity class plus overloads for the
 * whole file and for DxfEntitySet. Each entity's accept calls the overload that matches its own
 * class. The BLOCK, DIMENSION, INSERT, TEXT, ATTDEF, ATTRIB and entity-set overloads also receive
 * the DxfFile.
 */
package com.mirivia.dxf;

public interface DxfConverter {
  public abstract void visit(DxfFile file);

  public abstract void visit(DxfARC entity, Object context);

  public abstract void visit(DxfBLOCK entity, DxfFile file, Object context);

  public abstract void visit(DxfCIRCLE entity, Object context);

  public abstract void visit(DxfDIMENSION entity, DxfFile file, Object context);

  public abstract void visit(DxfINSERT entity, DxfFile file, Object context);

  public abstract void visit(DxfLINE entity, Object context);

  public abstract void visit(DxfPOINT entity, Object context);

  public abstract void visit(DxfPOLYLINE entity, Object context);

  public abstract void visit(DxfTEXT entity, DxfFile file, Object context);

  public abstract void visit(DxfATTDEF entity, DxfFile file, Object context);

  public abstract void visit(DxfATTRIB entity, DxfFile file, Object context);

  public abstract void visit(DxfEntitySet entity, DxfFile file, Object context);

  public abstract void visit(DxfLWPOLYLINE entity, Object context);

  public abstract void visit(DxfELLIPSE entity, Object context);
}

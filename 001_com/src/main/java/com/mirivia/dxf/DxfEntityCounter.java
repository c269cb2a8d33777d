/*
 * Tallies entities per type, naming each type by the class-name text after the last ".Dxf"; for
 * example, com.mirivia.dxf.DxfLINE counts as LINE. Names are cached per class in classNames.
 */
package com.mirivia.dxf;

import java.util.HashMap;

/**
 * Classe che tiene traccia del numero di entità di ciascun tipo nel file DXF
 */
public final class DxfEntityCounter {
  private static final Class entityClass = new DxfEntity().getClass();
  private final HashMap<Class, String> classNames = new HashMap<Class, String>(23);

  private final HashMap<String, Integer> counts = new HashMap<String, Integer>(23);

  public final void countEntity(DxfEntity entity) {
    Class cl = entity.getClass();
    String name = classNames.get(cl);
    if (name == null) {
      // Plain DxfEntity instances, and classes without ".Dxf" in their name, are skipped and never
      // counted.
      String sbj = cl == entityClass ? null : cl.getName();
      int p;
      if (sbj == null || (p = sbj.lastIndexOf(".Dxf")) == -1)
        return;
      name = sbj.substring(p + 4);
      classNames.put(cl, name);
    }

    Integer cnt = counts.get(name);
    if (cnt == null)
      counts.put(name, new Integer(1));
    else
      counts.put(name, new Integer(cnt.intValue() + 1));
  }

}

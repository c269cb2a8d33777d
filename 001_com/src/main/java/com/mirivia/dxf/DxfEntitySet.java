/*
 * Ordered list of entities filled through add, with each stored entity also tallied by a
 * DxfEntityCounter.
 */
package com.mirivia.dxf;

import java.util.ArrayList;

public class DxfEntitySet implements DxfConvertable, DxfEntityCollector {
  ArrayList<DxfEntity> entities = new ArrayList<DxfEntity>();

  private DxfEntityCounter counter = new DxfEntityCounter();

  @Override
  public final boolean add(DxfEntity entity) {
    // ENDSEC is neither stored nor counted, and the false return marks the end of the section.
    if (entity instanceof DxfENDSEC)
      return false;

    entities.add(entity);
    counter.countEntity(entity);

    return true;
  }

  public final DxfEntity findByName(String name) {
    return entities.stream().filter(entity -> entity.matchesName(name)).findFirst().orElse(null);
  }

  public final DxfEntity getEntity(int index) {
    return entities.get(index);
  }

}

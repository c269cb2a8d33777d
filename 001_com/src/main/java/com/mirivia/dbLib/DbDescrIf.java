/*
 * Description accessors that a table row type adds on top of TableData.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.table.TableData;

public interface DbDescrIf extends TableData {
  public void setDescription(String value);

  public String getDescription();

  public String getDefaultDescription();
}

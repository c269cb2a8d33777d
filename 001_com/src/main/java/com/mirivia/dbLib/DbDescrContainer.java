/*
 * Base for records that carry a DbDescription, which maps languages to description strings.
 * setDescription and getDescription use the application's current language, while
 * setItalianDescription and getDefaultDescription use the "it" entry. The annotations show the
 * field as a text area in dialogs and bind it to the descr table column.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

/**
 * Contiene una descrizione dell'elemento in più lingue
 */
public abstract class DbDescrContainer implements DbDescrIf, Comparable {
  /**
   * Description strings
   */
  @Data(title = "Descrizione",
        methods = Data.MethodType.getSet,
        control = DataPanel.Ctrl.TextArea)
  @Column(name = "descr", process = Column.Process.descr)
  public DbDescription description = new DbDescription();

  // Imposta la descrizione in italiano
  public void setItalianDescription(String value) {
    description.put("it", value);
  }

  @Override
  public void setDescription(String value) {
    description.set(value);
  }

  @Override
  public String getDescription() {
    return description.toString();
  }

  @Override
  public String getDefaultDescription() {
    return description.getDefault();
  }

  @Override
  public int compareTo(Object another) {
    DbDescrContainer oa = (DbDescrContainer) another;
    int ks = description == null || description.toString() == null ? 1 : 0,
        kos = oa.description == null || oa.description.toString() == null ? 1 : 0,
        v;
    // Records compare case-insensitively on their current-language text. One without that text
    // sorts first (ks=1, kos=0 gives -1), and two without it compare equal.
    if (ks == 0 && kos == 0)
      v = description.toString().compareToIgnoreCase(oa.description.toString());
    else if (ks == 0 || kos == 0)
      if (ks == 0)
        v = 1;
      else
        v = -1;
    else
      v = 0;

    return v;
  }
}

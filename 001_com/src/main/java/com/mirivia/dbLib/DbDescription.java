package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;

import java.util.HashMap;

public class DbDescription extends HashMap<String, String> {
  static final long serialVersionUID = 1;

  private void serializeEntry(StringBuilder sb, String key) {
    sb.append(key);
    sb.append(get(key));
    sb.append((char) 0);
  }

  // Produce la rappresentazione seriale della descrizione,
  // con l'entry in italiano come prima entry
  public final String serialize() {
    StringBuilder sb = new StringBuilder();

    // L'entry in italiano va serializzata per prima...
    final String it = "it";
    if (get(it) != null)
      serializeEntry(sb, it);
    for (String key : keySet())
      if (!key.equals(it))
        serializeEntry(sb, key);

    return sb.toString();
  }

  // Crea una descrizione a partire dalla sua rappresentazione seriale
  public static DbDescription deserialize(String s) {
    DbDescription res = new DbDescription();
    res.clear();
    int ind = 0;
    for (int j = 1; j < s.length(); j++) {
      if (s.charAt(j) == 0) {
        String el = s.substring(ind, j);
        ind = j + 1;
        res.put(el.substring(0, 2), el.substring(2));
      }
    }

    return res;
  }

  @Override
  public String toString() {
    return get(AppFrame.getInstance().getLanguage());
  }

  public final void set(String value) {
    put(AppFrame.getInstance().getLanguage(), value);
  }

  public final String getDefault() {
    return get("it");
  }
}

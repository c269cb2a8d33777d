package com.mirivia.swingEx.dialogs;

/**
 * Interfaccia per indicizzazione componenti
 */
public interface Indexed {
  /** restituisce l'indice di un elemento
   *
   * @return indice componente
   */
  int getIndex();
}

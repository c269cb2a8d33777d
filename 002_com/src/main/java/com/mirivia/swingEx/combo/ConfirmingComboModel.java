package com.mirivia.swingEx.combo;

import com.mirivia.swingEx.dialogs.Committable;

import java.util.stream.Stream;

/**
 * The two-step commit is optional: with no confirmer, every value is selected directly.
 */
@SuppressWarnings("serial")
public final class ConfirmingComboModel<T> extends ItemListModel<T> {
  private Committable confirmer;

  public ConfirmingComboModel() { super(); }

  public ConfirmingComboModel(Stream<T> items) { super(items); }

  /**
   * Collega al modello il componente {@code Confirmer} che valuta l'accettazione di
   * un valore selezionato.
   * 
   * @param c Componente di conferma.
   */
  public final void setConfirmer(Committable c) { confirmer = c; }

  /**
   * Seleziona un valore nel modello solo se la conferma è stata ottenuta. Senza un
   * componente di conferma la selezione viene sempre effettuata. Durante la seconda
   * chiamata al componente di conferma il flag {@code confirmed} vale {@code true}.
   */
  @Override
  public final void setSelectedItem(Object newItem) {
    if (confirmer == null) { super.setSelectedItem(newItem); return; }
    // If commit(true) returns false, the selection stays as it was and commit(false) is never
    // called.
    if (confirmer.commit(true)) {
      super.setSelectedItem(newItem);
      // confirmed is true only while the second commit runs, so every later selection starts from
      // false.
      confirmed = true;
      confirmer.commit(false);
      confirmed = false;
    }
  }
  
  public boolean confirmed;
}

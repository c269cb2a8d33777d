package com.mirivia.swingEx.dialogs;

import com.mirivia.swingEx.apps.AppFrame;

import java.awt.LayoutManager;

/**
 * Pannello accoppiato al collegamento con un BEAN
 *
 */
public class EditPanel<T> extends DataPanel {
	public EditPanel(LayoutManager layout) {
		super(layout);
	}

	public EditPanel() {
		super();
	}

	/** trasferimento dei dati tra i controlli del pannello e l'oggetto
	 *
   *  @param fromPanel trasferisce contenuto campi a oggetto 'obj'
   *  @param obj istanza che riceve i dati dai controlli
	 */
	public void load(boolean fromPanel, T obj) throws ValidationException {
		transferFields(fromPanel, obj);
	}

  /** editing dell'oggetto antecedentemente caricato nel pannello
   *
   * @param prompt label identificativo
   * @param obj istanza che alimenta dati a controlli
   * @param copy non utilizzato
   * @return VERO se confermato e trasferito senza errori
   */
	public final boolean editWithPrompt(String prompt, T obj, boolean copy) {
    // Load errors are dropped so the prompt still opens with whatever values were set.
    try {
			load(false, obj);
    }
    catch (ValidationException ex) {
      // errori del caricamento iniziale ignorati
    }
		// This asks again until the fields transfer into obj without a ValidationException or the
		// user cancels. Each error is shown before the next prompt.
		while (AppFrame.getInstance().askOkCancel(this, prompt)) {
      try {
				load(true, obj);
				return true;
      }
      catch (ValidationException ex) {
        AppFrame.getInstance().showException(ex);
      }
    }
    return false;
  }
}

package winprice;

import com.mirivia.swingEx.dialogs.DialogException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Modifica l'item nella pagina */
@SuppressWarnings({ "serial" })
final class ModifyAction extends AbstractAction {

	/** Riferimento */
	private EstimationTabs owner;

	/** Crea la risorsa */
	ModifyAction(final EstimationTabs owner, final String text) {
		super(text);
		this.owner = owner;
	}

	/** Azione */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		// Nothing happens without a current page. Items are shown only for an editable page, and a
		// DialogException is reported instead of propagated.
		owner.getCurrent().ifPresent((final EstimationPage currentPage) -> {
			try {
				// modifica il preventivo
				if (currentPage.canEdit())
					owner.panel.showPageItems(currentPage);
			} catch (final DialogException exception) {
				// mostra la dialog di errore
				WinPrice.getInstance2().showException(exception);
			}
		});
	}
}

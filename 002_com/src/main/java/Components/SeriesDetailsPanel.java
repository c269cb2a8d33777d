package Components;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;

import java.awt.BorderLayout;

/**
 * Seconda pagina delle serie: angoli, classe acustica e tabelle della serie
 */
public final class SeriesDetailsPanel extends DataPage {
	private final SeriesView seriesView;

	public SeriesDetailsPanel(SeriesView seriesView) {
		super(new BorderLayout());
		this.seriesView = seriesView;
		setTitle(Components_2.resources.getString("Altri_dati"));
		add(seriesView.panels[0], BorderLayout.CENTER);
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		transferFields(out, seriesView, new String[] {});
	}
}

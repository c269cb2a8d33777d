package Components;

import Comps.compsarchive.RangeHCR;
import Comps.compsarchive.Ufs;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableModelSb;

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
		setTableModel("m_recordm_ufs", new TableModelSb<>(new ColumnSpec[] {
			new ColumnSpec(Components_2.resources.getString("Profili"), 160, 2), new ColumnSpec("Uf", 60, 4) }, Ufs.class));
		setTableModel("m_recordm_ranges", new TableModelSb<>(new ColumnSpec[] {
			new ColumnSpec("L1", 60, 4), new ColumnSpec("L2", 60, 4), new ColumnSpec("H1", 60, 4), new ColumnSpec("H2", 60, 4),
			new ColumnSpec(Components_2.resources.getString("Valore"), 60, 4) }, RangeHCR.class));
		SeriesHeaderPanel.setOptions(this);
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		transferFields(out, seriesView, new String[] {});
	}
}

/*
 * Second page of the series form: it shows seriesView.panels[0] and binds three editable tables,
 * one of Uf rows, one of value ranges with L1 to H2 bounds, and a list of profiles edited inside
 * each Uf row editor. onCommit refills the profiles combo from the series ID on each load, and new
 * profile rows take their value from that combo, so the choices follow the series shown. All field
 * data moves to and from seriesView.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.RangeHCR;
import Comps.compsarchive.Ufs;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.ResourceBundle;

/**
 * Seconda pagina delle serie: angoli, classe acustica e tabelle della serie
 */
public final class SeriesDetailsPanel extends DataPage {
	private final SeriesView seriesView;
	/** I profili della serie, fra cui si scelgono quelli di una Uf */
	private final SearchComboBox<ListItem<String>> profiles = new SearchComboBox<>();

	public SeriesDetailsPanel(SeriesView seriesView) {
		super(new BorderLayout());
		this.seriesView = seriesView;
		setTitle(Components_2.resources.getString("Altri_dati"));
		add(seriesView.panels[0], BorderLayout.CENTER);
		TableModelSb<Ufs> ufs = new TableModelSb<>(new ColumnSpec[] {
			new ColumnSpec(Components_2.resources.getString("Profili"), 160, 2), new ColumnSpec("Uf", 60, 4) }, Ufs.class);
		TableModelSb<RangeHCR> ranges = new TableModelSb<>(new ColumnSpec[] { new ColumnSpec(Components_2.resources.getString("Valore"), 60, 4),
			new ColumnSpec("L1", 60, 4), new ColumnSpec("L2", 60, 4), new ColumnSpec("H1", 60, 4), new ColumnSpec("H2", 60, 4) }, RangeHCR.class);
		// Profile list inside the Uf row editor; each row wraps one profile name.
		TableModelSb<TableData.Wrapper<String>> sections = new TableModelSb<TableData.Wrapper<String>>(new ColumnSpec[] {
			new ColumnSpec(Components_2.resources.getString("Profili"), 160, 2) }) {
			@Override
			public TableData.Wrapper<String> createRow() {
				// New rows start with a null profile until the editor sets one.
				return new TableData.Wrapper<>(null);
			}

			@Override
			public void showEditor(boolean preset, TableData.Wrapper<String> row) {
				// With preset true, the row takes the profile currently chosen in the combo.
				if (preset)
					row.set((String) profiles.getValue());
			}
		};
		// The three tables share one rule: no changes while no series is loaded or in read-only
		// mode.
		for (TableModelSb<?> model : new TableModelSb<?>[] { ufs, ranges, sections })
			model.setModifyPolicy(row -> seriesView.currentKey() == null || seriesView.isReadOnly()
				? EnumSet.noneOf(TableModelSb.Modify.class) : TableModelSb.insertDeleteEditModes);
		DataPanel.createControlsIn(Ufs.class, ResourceBundle.getBundle("Comps.Res"), ufs.getDataPanel());
		DataPanel.createControlsIn(RangeHCR.class, ResourceBundle.getBundle("Comps.Res"), ranges.getDataPanel());
		ufs.getDataPanel().setTableModel("sections", sections);
		sections.getDataPanel().add(profiles);
		setTableModel("m_recordm_ufs", ufs);
		setTableModel("m_recordm_ranges", ranges);
		SeriesHeaderPanel.setOptions(this);
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out)
			profiles.setModel(new ItemListModel<>(new KeySP(seriesView.getID()).streamOptions(Components_2.instance().compsArchive,
				EnumSet.noneOf(CompsArchive.Defaults.class), ArchiveIf.Use.Empty, profiles)));
		transferFields(out, seriesView, new String[] {});
	}
}

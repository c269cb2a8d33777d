/*
 * Shows the records of one series as a list and edits the selected one through a single CEMain
 * page. setupPanel builds a series combo above the list. listItems turns each series/type pairing
 * of the chosen series into one list entry per record. onCommit sets the code, record and
 * descriptions before commitCurrent. buildRows lays out a table with one row per record, plus
 * extra rows when a record has more than one series or type.
 */
package Components;

import Comps.compsarchive.CEInfo;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyCE;
import Comps.compsarchive.KeyCEST;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordCE;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.ListModel;

/**
 * This class creates the pieces list, with possibility to enter/modify/delete test data.
 */
public class CEView extends ItemEditorPanel {
	/**
	 * Holds the series chosen in the combo; setupPanel and listItems move its value in and out of
	 * the panel.
	 */
	public static class SeriesFilter {
		@Data(control=DataPanel.Ctrl.ComboBoxEx, title="Serie")
		String series;
	}

	enum Descr {
		Des_Provino, Prodotto;
		@Override public final String toString() { return Components_2.resources.getString(name()); }
	}
	
	private KeyCE currentKey = null;
	@Data(control=DataPanel.Ctrl.TextField, title="Cod_Provino", required=true)
	String m_code;
	@Data(control=DataPanel.Ctrl.TextField, enumType=Descr.class)
	String[] descr = new String[Descr.values().length];
	@Data(control=DataPanel.Ctrl.Indirect)
	RecordCE m_record;
	private final SeriesFilter seriesFilter = new SeriesFilter();
	
	@Override
	final DataPage[] createTabs() {
		return new DataPage[] { new CEMain(this) };
	}
	@Override
	public final boolean setupPanel(DataPanel dataPanel, Consumer<JComponent> handler) {
		DataPanel.createControlsIn(SeriesFilter.class, Components_2.resources, dataPanel);
		ItemListModel seriesList = new ItemListModel<>(
				(new KeyS()).buildSeriesItems(Components_2.instance().compsArchive, EnumSet.of(CompsArchive.Defaults.pr), false));
		dataPanel.setListModel("series", seriesList);
		dataPanel.addActionHandler("series", handler);
		try {
			dataPanel.transferFields(false, seriesFilter, new String[0]);
			// Index 1 is chosen when the list has more than one item, so index 0 is not the
			// starting filter; a ValidationException here is ignored.
			if (seriesList.getSize() > 1)
				((SearchComboBox) dataPanel.findTypedComponent("series")).setSelectedIndex(1);
		} catch (ValidationException ve) {}
		return true;
	}
	
	@Override
	final Stream<ListItem<KeyIconEx>> listItems(DataPanel panel, IconList icons)
			throws ValidationException {
		// The chosen series is read from the panel before the archive is scanned.
		panel.transferFields(true, seriesFilter, new String[0]);
		return Utils.streamOf(
				Components_2.instance().compsArchive.iterate(new KeyCEST(seriesFilter.series)))
			.map((p) -> {
				KeyCE code; 
				// Labels with no matching record give null; distinct then merges repeats, since a
				// record paired with several types appears once per type.
				if ((code = (KeyCE) (new KeyCE(p.label)).findIdentical(Components_2.instance().compsArchive)) == null) return null;
				return code.toKeyComboItem(Components_2.instance().compsArchive, icons);
			}).distinct();
	}
	@Override
	public final KeyIconEx currentKey() { return currentKey; }
	@Override
	public final void setKey(KeyIconEx code) {
		currentKey = (KeyCE) code;
	}
	@Override
	public final void loadData() {
		throw new IllegalArgumentException();
	}
	@Override 
	public final void deleteKey(KeyEx<CompsArchive.Idxs, CompsArchive.Sets> key) {
		// The record's pairings are removed before the base class deletes the key itself.
		Components_2.instance().compsArchive.removeCest(key.id());
		super.deleteKey(key);
	}
	@Override
	public final boolean validateInput() {
		// Sets a fresh key and record.
		currentKey = new KeyCE();
		m_record = new RecordCE();
		return true;
	}
	@Override
	public final void onCommit(boolean next) throws ValidationException {
		if (!next) {
			String code = this.getID();
			// When the form is in editing mode the code field starts empty; otherwise it takes the
			// current ID and the record is reloaded from the key.
			if (this.editing) m_code = new String();
			else {
				m_code = code;
				m_record = new RecordCE();
				if (this.currentKey != null) {
					String[] descrs = CEInfo.splitDescription(
							currentKey.update(Components_2.instance().compsArchive, this.m_record));
					descr = descrs;
				}
			}
		}
		commitCurrent(next);
	}

	@Override
	public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> source) {
		RecordCE tmp = new RecordCE();
		ArrayList<ArrayList<Object[]>> result = new ArrayList<ArrayList<Object[]>>();
		ArrayList<Object[]> column = new ArrayList<Object[]>();
		result.add(column);
		for (int i = 0; i < source.getSize(); ++i) {
			KeyCE ce = (KeyCE) source.getElementAt(i).value;
			ArrayList<String> series = new ArrayList<String>(), types = new ArrayList<String>();
			KeyCEST.collectIds(Components_2.instance().compsArchive, ce.id(), series, types);
			// tmp is reused for every record; update refills width and height and returns the
			// stored description.
			String label = ce.update(Components_2.instance().compsArchive, tmp);
			column.add(new Object[] { ce.id(), CEInfo.splitDescription(label)[0],
					tmp.m_width, tmp.m_height, series.get(0), types.get(0) });
			// Extra rows are blank except for the series and type columns, e.g. 3 series and 1
			// type give two extra rows with an empty type.
			int count = Math.max(series.size(), types.size());
			for (int j = 1; j < count; ++j) column.add(
					new Object[] { "", "", "", "", j < series.size()? series.get(j): "",
					 j < types.size()? types.get(j): "" });
		}
		return result;
	}
}

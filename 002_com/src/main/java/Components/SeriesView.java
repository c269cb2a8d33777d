/*
 * Edits the series entries of the comps archive: lists them, creates, saves and deletes them, and
 * builds table rows. The key, record and description fields are shared with the tab pages, such as
 * SeriesHeaderPanel, which move them through transferFields. For a new series, validateInput asks
 * for the system and series codes in SeriesSystemDialog, rejects a key already present and
 * prepares an empty record. onCommit(false) loads the record and keeps a copy in savedRecord;
 * onCommit(true) stores it and pushes values that differ from that copy into the sections and uses
 * of the series.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeySA;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;
import Comps.compsarchive.RecordUse;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.EditPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;

public class SeriesView extends ItemEditorPanel {
	/**
	 * Sections of the series form; a constant's ordinal selects its panel at panels[2 + ordinal]
	 * and its grid cell in SeriesHeaderPanel, so reordering constants moves the panels
	 */
	enum Group {
		generali(Components_2.resources.getString("Quote_generali")),
		spostamenti(Components_2.resources.getString("Spostamenti")),
		commerciali(Components_2.resources.getString("Dati_commerciali")), telaio(Components_2.resources.getString("Telaio")),
		sormonto(ArchiveIf.Sof.antaSormonto.getLabel()), complanare(ArchiveIf.Sof.antaComplanare.getLabel()),
		vento(Components_2.resources.getString("Porta_a_vento")),
		battente(Components_2.resources.getString("Porta_battente")),
		battentec(Components_2.resources.getString("Porta_battente1")),
		scorrevole(Components_2.resources.getString("Scorrevole")),
		saliscendi(Components_2.resources.getString("Saliscendi")),
		alzante(Components_2.resources.getString("Alzante"));

		private final String name;

		Group(String name) {
			this.name = name;
		}

		@Override
		public final String toString() {
			return name;
		}
	}

	/**
	 * Two leading panels, then one per Group; createControlsIn places the annotated controls into
	 * this array
	 */
	final JPanel[] panels = new JPanel[2 + Group.values().length];
	private final SeriesSystemDialog systemDialog = new SeriesSystemDialog();
	@Data(control = DataPanel.Ctrl.Indirect)
	KeyS m_id = null;
	@Data(control = DataPanel.Ctrl.Indirect)
	RecordSeries m_record;
	/**
	 * Copy of the record as loaded, compared on save to find the changed values
	 */
	private RecordSeries savedRecord;
	@Data(control = DataPanel.Ctrl.TextField, title = "Nome_Serie", span = 1)
	String m_descrR;

	public SeriesView() {
		// The dialog's controls are built once here, before validateInput prompts with it
		systemDialog.createControls(SeriesSystemDialog.class, Components_2.resources);
		panels[0] = new JPanel(new GroupedFlowLayout(3, true));
		panels[1] = new JPanel();
		for (Group g : Group.values()) {
			int i = g.ordinal();
			panels[2 + i] = new JPanel(new GroupedFlowLayout(5, 2));
			setTitledBorder(panels[2 + i], g.toString());
		}
		// Runs after every panel exists, so each control has a target panel
		createControlsIn(getClass(), Components_2.resources, panels);
	}

	@Override
	public final KeyIconEx currentKey() {
		return m_id;
	}

	@Override
	public final void setKey(KeyIconEx item) {
		m_id = (KeyS) item;
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out) {
			// When editing is false the record is reread from the archive, and update also returns
			// the description; when true, the record set by validateInput is kept
			if (!editing) {
				m_record = new RecordSeries();
				if (m_id != null)
					m_descrR = m_id.update(Components_2.instance().compsArchive, m_record);
			}
			if (m_id != null) {
				// The copy is taken after any reload, so it matches what the form shows
				savedRecord = new RecordSeries();
				m_record.accept(savedRecord);
			}
		}
		transferFields(out, this);
		if (out) {
			m_id.set(Components_2.instance().compsArchive, m_record, m_descrR, editing);
			ArrayList<RecordSeries.Values> changed = new ArrayList<>();
			ArrayList<String> labels = new ArrayList<>();
			for (RecordSeries.Values v : RecordSeries.Values.values()) {
				// Only values with index 2 or more are compared, each against the copy taken on
				// load
				if (v.getIndex() >= 2 && m_record.getValue(v) != savedRecord.getValue(v)) {
					changed.add(v);
					labels.add(v.toString());
				}
			}
			// Changed values are propagated to the sections and uses of this series
			if (!changed.isEmpty()) {
				// The changed labels are shown first, then every section entry of this series is
				// visited
				JPanel infoPanel = new JPanel(new BorderLayout());
				JTextArea info = new JTextArea(Components_2.resources.getString("Changing_Occur"));
				info.setEditable(false);
				info.setBackground(infoPanel.getBackground());
				infoPanel.add(info, BorderLayout.NORTH);
				infoPanel.add(new JScrollPane(new JList<String>(new SelectableListModel<>(labels))), BorderLayout.CENTER);
				JOptionPane.showMessageDialog(Components_2.instance(), infoPanel, null, JOptionPane.INFORMATION_MESSAGE);
				Iterator<KeySP> si = Components_2.instance().compsArchive.iterate(new KeySP(m_id.id()));
				while (si.hasNext()) {
					KeySP s = si.next();
					KeyP p = (KeyP) new KeyP(s.id()).findIdentical(Components_2.instance().compsArchive);
					// A section entry without a matching KeyP aborts the commit with a
					// ValidationException
					if (p == null)
						throw new ValidationException();
					RecordSection r = (RecordSection) p.getRecord(Components_2.instance().compsArchive);
					// Only barLen reaches the section, and only where its commercial value for the
					// current price still equals the old series value: with old 6500 and new 6000,
					// a section at 6500 becomes 6000 and one at 5800 is left as is
					changed.stream().filter(v -> {
						return v == RecordSeries.Values.barLen && r.getCommercialValue(Components_2.instance().currPrice,
								RecordSection.Commercials.barLen) == savedRecord.getValue(v);
					}).forEachOrdered(v -> {
						r.setCommercialValue(Components_2.instance().currPrice, RecordSection.Commercials.barLen,
								m_record.getValue(v));
					});
					// Each use under the section id is matched against the old record, with the
					// section's flags, whether its sash is complanare and the list of changed
					// values
					Iterator<KeyU> ui = Components_2.instance().compsArchive.iterate(new KeyU(s.id()));
					while (ui.hasNext()) {
						KeyU u = ui.next();
						RecordUse use = (RecordUse) u.getRecord(Components_2.instance().compsArchive);
						m_record.fillUseMatching(ArchiveIf.Use.Sash, use, savedRecord, p.flagSet,
								p.m_sashOnFrame == ArchiveIf.Sof.antaComplanare, changed);
					}
				}
			}
			// Refreshing the copy makes the next save compare against what was just stored
			m_record.accept(savedRecord);
		}
	}

	@Override
	final DataPage[] createTabs() {
		return new DataPage[] { new SeriesHeaderPanel(this), new SeriesDetailsPanel(this) };
	}

	@Override
	final Stream<ListItem<KeyIconEx>> listItems(DataPanel panel, IconList icons) {
		Iterator<KeyS> it = Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Series);
		RecordSeries record = new RecordSeries();
		// One record is reused for every entry; since map is lazy, update fills it just before
		// each combo item is built
		return Utils.streamOf(it).map(k -> {
			k.update(Components_2.instance().compsArchive, record);
			return k.toKeyComboItem(Components_2.instance().compsArchive, icons);
		});
	}

	@Override
	public final void deleteSelected() {
		// Nothing happens if the user cancels the confirmation
		if (!Components_2.instance()
				.askOkCancel(Components_2.resources.getString("Sei_sicuro_di_voler"), null))
			return;
		if (editing)
			return;
		// After removal the form is locked, the key cleared and the archive purged
		deleteKey(m_id);
		setEditable2(false);
		setKey(null);
		Components_2.instance().purge();
	}

	@Override
	final boolean needsReload() {
		return true;
	}

	@Override
	public final boolean validateInput() {
		if (!systemDialog.editWithPrompt(Components_2.resources.getString("Nuova"), systemDialog, false))
			return false;
		// The key id is the system code followed by the series code; for example ABC and 60 give
		// ABC60
		KeyS k = new KeyS(systemDialog.system + systemDialog.series);
		if (k.isIn(Components_2.instance().compsArchive)) {
			JOptionPane.showMessageDialog(Components_2.instance(),
					Components_2.resources.getString("La_serie_gi_presente"), null, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// State changes only once the key is known to be new; the record starts empty apart from
		// the system name
		m_descrR = new String();
		m_record = new RecordSeries();
		m_record.m_system = systemDialog.systemName;
		m_id = k;
		return true;
	}

	@Override
	public final void deleteKey(KeyEx<CompsArchive.Idxs, CompsArchive.Sets> k) {
		KeyS s = (KeyS) k;
		// Linked KeySA and KeySP entries for the series id are removed before the series key
		// itself is unlinked
		new KeySA(s.id()).removeAll(Components_2.instance().compsArchive);
		new KeySP(s.id()).removeAll(Components_2.instance().compsArchive);
		s.unlink(Components_2.instance().compsArchive);
	}

	@Override
	public final void loadData() {
		throw new IllegalArgumentException();
	}

	@Override
	public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> list) {
		// One record is reused for all rows; each entry adds one row to each of four tables, and
		// every row begins with the id's prefix and suffix and the series name
		RecordSeries r = new RecordSeries();
		ArrayList<ArrayList<Object[]>> data = new ArrayList<>();
		data.add(new ArrayList<>());
		data.add(new ArrayList<>());
		data.add(new ArrayList<>());
		data.add(new ArrayList<>());
		for (int i = 0; i < list.getSize(); ++i) {
			KeyS k = (KeyS) list.getElementAt(i).value;
			// update fills r for this key and returns the series name
			String name = k.update(Components_2.instance().compsArchive, r);
			data.get(0).add(new Object[] { ArchiveIf.prefix(k.id()), ArchiveIf.suffix(k.id()), name,
					r.getValue(RecordSeries.Values.barLen), r.getValue(RecordSeries.Values.alaVetro),
					r.getValue(RecordSeries.Values.intestatura), r.getValue(RecordSeries.Values.spostVetro),
					r.getValue(RecordSeries.Values.spostInferiore), r.getValue(RecordSeries.Values.spostMarmo),
					r.getValue(RecordSeries.Values.saldaturaPVC), r.getValue(RecordSeries.Values.spostTelaio),
					r.getValue(RecordSeries.Values.spostSuperioreTelaio)

			});
			data.get(1).add(new Object[] { ArchiveIf.prefix(k.id()), ArchiveIf.suffix(k.id()), name,
					r.getValue(RecordSeries.Values.alaBattutaSormonto),
					r.getValue(RecordSeries.Values.spostSormonto), r.getValue(RecordSeries.Values.spostCentraleSormonto),
					r.getValue(RecordSeries.Values.sormontoSormonto),
					r.getValue(RecordSeries.Values.alaBattutaComplanare),
					r.getValue(RecordSeries.Values.spostComplanare),
					r.getValue(RecordSeries.Values.spostCentraleComplanare),
					r.getValue(RecordSeries.Values.sormontoComplanare) });
			data.get(2).add(new Object[] { ArchiveIf.prefix(k.id()), ArchiveIf.suffix(k.id()), name,
					r.getValue(RecordSeries.Values.alaBattutaPortaBattenteSormonto),
					r.getValue(RecordSeries.Values.spostPortaBattenteSormonto),
					r.getValue(RecordSeries.Values.spostCentralePortaBattenteSormonto),
					r.getValue(RecordSeries.Values.sormontoPortaBattenteSormonto),
					r.getValue(RecordSeries.Values.alaBattutaPortaBattenteComplanare),
					r.getValue(RecordSeries.Values.spostPortaBattenteComplanare),
					r.getValue(RecordSeries.Values.spostCentralePortaBattenteComplanare),
					r.getValue(RecordSeries.Values.sormontoPortaBattenteComplanare),
					r.getValue(RecordSeries.Values.alaBattutaPortaVento),
					r.getValue(RecordSeries.Values.spostPortaVento),
					r.getValue(RecordSeries.Values.spostCentralePortaVento) });
			data.get(3).add(new Object[] { ArchiveIf.prefix(k.id()), ArchiveIf.suffix(k.id()), name,
					r.getValue(RecordSeries.Values.alaBattutaScorrevole),
					r.getValue(RecordSeries.Values.spostScorrevole),
					r.getValue(RecordSeries.Values.spostSuperioreScorrevole),
					r.getValue(RecordSeries.Values.spostInferioreScorrevole),
					r.getValue(RecordSeries.Values.sormontoScorrevole),

					r.getValue(RecordSeries.Values.alaBattutaSaliscendi),
					r.getValue(RecordSeries.Values.spostSuperioreSaliscendi),
					r.getValue(RecordSeries.Values.spostInferioreSaliscendi),
					r.getValue(RecordSeries.Values.sormontoSaliscendi),

					r.getValue(RecordSeries.Values.alaBattutaAlzascorri),
					r.getValue(RecordSeries.Values.spostAlzascorri),
					r.getValue(RecordSeries.Values.spostSuperioreAlzascorri),
					r.getValue(RecordSeries.Values.spostInferioreAlzascorri),
					r.getValue(RecordSeries.Values.sormontoAlzascorri) });
		}
		return data;
	}

	/**
	 * Prompts for a new series' system code, series code and system name, all required
	 */
	static class SeriesSystemDialog extends EditPanel {
		@Data(control = DataPanel.Ctrl.TextField, title = "Sistema", required = true, helpText = "#")
		private String system;
		@Data(control = DataPanel.Ctrl.TextField, title = "Serie", required = true, helpText = "#")
		private String series;
		@Data(control = DataPanel.Ctrl.TextField, title = "Nome_Sistema", required = true, helpText = "#")
		private String systemName;

		public SeriesSystemDialog() {
			super(new GroupedFlowLayout());
		}

		@Override
		public final void load(boolean out, Object obj) throws ValidationException {
			SeriesSystemDialog other = (SeriesSystemDialog) obj;
			// Values are copied first; when reading out, a system code shorter than three
			// characters, such as AB, is rejected
			super.load(out, other);
			if (out) {
				if (system.length() < 3)
					throw new ValidationException(Components_2.resources.getString("Inserire_un_nome_sistema_valido"));
				// Codes are stored upper-case, so abc and ABC build the same key
				system = system.toUpperCase();
				series = series.toUpperCase();
			}
		}
	}
}

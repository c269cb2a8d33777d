/*
 * Edits one profile record of the components archive in a Swing dialog: a kind checklist, a
 * drawing preview, a series table, a use table and the form's shared field panels. Kind toggles
 * and use-table edits call refreshConstraints, which recomputes which uses and options are enabled
 * and resets fields of options that are switched off in the current KeyP. onCommit moves data both
 * ways. With toPanel false it fills the controls from the key and redraws. With toPanel true it
 * validates and reads series values. It then syncs both tables and refreshes constraints. The
 * table models' onEditStart(true) writes use records and series links to the archive, and
 * onEditStart(false) reloads the rows from it.
 */
package Components;

import static Components.Components_2.instance;
import static Components.Components_2.resources;

import Comps.ArchiveIf;
import Comps.ArchiveIf.Kind;
import Comps.ArchiveIf.Pos;
import Comps.ArchiveIf.Shape;
import Comps.ArchiveIf.Sof;
import Comps.ArchiveIf.Style;
import Comps.ArchiveIf.Tubol;
import Comps.ArchiveIf.Use;
import Comps.ArchiveIf.Way;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.IconLoader;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;
import Comps.compsarchive.RecordUse;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfIcon;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.checklist.Selectable;
import com.mirivia.swingEx.checklist.SelectableItem;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GridBagHelper;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableData.Wrapper;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

final
public class ArchiveProfilePanel extends DataTableDialog {
	/**
	 * Both column arrays are static and hold a single column each, with the header text taken from
	 * the resource bundle.
	 */
	static private ColumnSpec[] m_useColumns = { new ColumnSpec(resources.getString("Impiego"), 80, 2) };
	static private ColumnSpec[] m_seriesColumns = { new ColumnSpec(resources.getString("Serie"), 80, 2) };

	/**
	 * One bit per Use ordinal, written by refreshConstraints; showEditor offers only uses whose
	 * bit is set and that are not yet listed.
	 */
	private final BitSet enabledUses = new BitSet();
	/**
	 * Computed by refreshConstraints and checked in onCommit(true), which rejects an empty
	 * position set when it is set.
	 */
	private boolean posRequired = false;
	private final KindList m_kindList;
	/**
	 * Sits in the use table's data panel; showEditor refills its model from the enabled uses and
	 * reads its value for a newly created row.
	 */
	private final SearchComboBox<ListItem<Use>> m_useCombo = new SearchComboBox<>();
	private final JLabel m_drawingLabel;

	private final UseTableModel m_useModel = new UseTableModel(m_useColumns);
	private final DataTable m_useTable = new DataTable(m_useModel);
	private final ProfileSeriesTableModel m_seriesModel = new ProfileSeriesTableModel(m_seriesColumns);
	private final DataTable m_seriesTable = new DataTable(m_seriesModel);

	public ArchiveProfilePanel(SectionPanel form) {
		super(new FlowLayout());
		setTitle(resources.getString("Profili"));
		this.form = form;

		final GridBagHelper constr = new GridBagHelper(this, new Insets(1, 1, 1, 1));

		constr.addSpanning(form.panels[0], 0, 0, 6, 1, GridBagConstraints.HORIZONTAL);

		// Items are built in Kind enum order, so a list index equals the Kind ordinal;
		// isSelected(k.ordinal()) and setItemSelected rely on this throughout the class.
		m_kindList = new KindList(Arrays.stream(Kind.values()).map(k -> new SelectableItem(k.toString())));
		m_kindList.setBackground(getBackground());
		// Two visible rows with vertical wrap lay the kinds out in columns of two.
		m_kindList.setVisibleRowCount(2);
		m_kindList.setLayoutOrientation(JList.VERTICAL_WRAP);
		m_kindList.setFocusable(false);
		constr.addSpanning(m_kindList, 1, 0, 6, 1, GridBagConstraints.HORIZONTAL);

		m_drawingLabel = new JLabel();
		m_drawingLabel.setSize(100, 100);
		m_drawingLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		constr.addSpanning(m_drawingLabel, 0, 6, 1, 2, GridBagConstraints.BOTH);
		constr.addSpanning(new JScrollPane(m_seriesTable), 2, 0, 3, 3, GridBagConstraints.BOTH);
		constr.addSpanning(new JScrollPane(m_useTable), 2, 3, 3, 3, GridBagConstraints.BOTH);
		constr.addSpanning(form.panels[1], 2, 6, 3, 3, GridBagConstraints.BOTH);

		constr.addSpanning(form.panels[2], 5, 0, 6, 1, GridBagConstraints.HORIZONTAL);

		// These two named fields are registered as editable on the form.
		form.editableComponents.add(findComponent("m_system"));
		form.editableComponents.add(findComponent("m_code"));
		
		// Each item is a PosItem, so its label follows the use table; item index equals Pos
		// ordinal, which refreshConstraints uses when enabling positions.
		setListModel("m_idm_pos", new SelectableListModel(Arrays.stream(Pos.values()).map(p -> new PosItem(p))));
		setListModel("m_idm_shape", new ItemListModel(ArchiveIf.shapeOptions()));
		setListModel("m_idm_tubol", new ItemListModel(ArchiveIf.tubolOptions()));
		setListModel("m_idm_style", new ItemListModel(ArchiveIf.styleOptions(true)));
		setListModel("m_idm_sashOnFrame", new ItemListModel(ArchiveIf.sofOptions(true)));
		setListModel("m_idm_way", new ItemListModel(ArchiveIf.wayOptions()));
		// Track counts 1 to 4 are offered as byte values.
		setListModel("m_idm_tracks", new ItemListModel(IntStream.rangeClosed(1, 4).mapToObj(i -> new ListItem<>((byte)i))));

		// Changing orientation or mirroring rebuilds the preview icon.
		addActionHandler("m_recordm_orientation", c -> updateDrawing());
		addActionHandler("m_recordm_bMirror", c -> updateDrawing());

		m_useModel.getDataPanel().add(new JLabel());
		m_useModel.getDataPanel().add(m_useCombo);
	}

	/**
	 * Rows are Wrapper<Use>. Insert, delete and edit are allowed only while a key is loaded and
	 * the form is writable. Every edit or removal re-runs refreshConstraints.
	 */
	final
	class UseTableModel extends TableModelSb {
		private ArchiveProfilePanel outer;
		
		public UseTableModel(ColumnSpec[] columnSpecs) {
			super(columnSpecs);
			outer = ArchiveProfilePanel.this;

			setModifyPolicy((row) -> outer.form.currentKey() == null || outer.form.isReadOnly() ?
					EnumSet.noneOf(Modify.class) : TableModelSb.insertDeleteEditModes);
		}

		@Override
		protected EnumSet<Op> editRowDialog(int index) {
			EnumSet<Op> ret = super.editRowDialog(index);
			outer.refreshConstraints();
			return ret;
		}

		@Override
		protected void removeRow(int index) {
			super.removeRow(index);
			outer.refreshConstraints();
		}

		@Override
		public void onEditStart(boolean startEdit) throws com.mirivia.swingEx.dialogs.ValidationException {
			// The flagSet must be copied from the checklist before fillUseValues below, which
			// reads it; the kind check and the series lookup also fail before anything is written
			// to the archive.
			if (startEdit) {
				if (getRowCount() == 0)
					throw new ValidationException(resources.getString("Il_profilo_non_ha"));

				KeyP current = (KeyP)outer.form.currentKey();
				// Every kind bit is overwritten, so kinds unticked in the list are cleared in the
				// key as well.
				Arrays.stream(Kind.values()).forEach(k -> current.flagSet.set(k.ordinal(), outer.m_kindList.isSelected(k.ordinal())));
				if (current.flagSet.isEmpty())
					throw new ValidationException(resources.getString("Selezionare_almeno"));

				final String pCode = outer.form.getID();
				final RecordSeries seriesProps = new RecordSeries();
				// Besides finding the series, this fills seriesProps, whose values seed each new
				// use record.
				final KeyS series = outer.loadSeriesKey(seriesProps).orElseThrow(() -> new ValidationException(resources.getString("No_Ass")));

				// store the uses present in the table and unlink the removed ones
				for(Use u : Use.mainRange()) {
					// findIdentical yields the stored KeyU for this profile and use, or null when
					// none exists.
					KeyU checkU = (KeyU) new KeyU(pCode, u).findIdentical(instance().compsArchive);
					if(outer.hasUse(u)) {
						if(checkU == null) {
							RecordUse checkRecordU = new RecordUse();
							// The pre-camera flag is set only for the Sash use and only when the
							// series carries that flag.
							checkRecordU.m_preCamera = u.equals(Use.Sash) && series.hasFlag(KeyS.Flags.preCamera);
							seriesProps.fillUseValues(u, checkRecordU, current.flagSet
									, current.m_sashOnFrame == Sof.antaComplanare);
							
							(new KeyU(pCode, u)).set(instance().compsArchive, checkRecordU, null, true);
						}
					} else if(checkU != null) {
						checkU.unlink(instance().compsArchive);
					}
				}
			} else {
				clearRows();
				String pCode = outer.form.getID();
				// Without a profile code the table stays empty after clearing.
				if (pCode == null || pCode.isEmpty())
					return;

				fillTable(this, new KeyU(pCode), u -> u.m_use);
			}
		}

		@Override
		public TableData createRow() throws ValidationException {
			// Frame is only a placeholder; showEditor replaces it with the combo's choice when
			// create is true.
			return new Wrapper<>(Use.Frame);
		}

		@Override
		public void showEditor(boolean create, TableData data) throws ValidationException {
			Wrapper<Use> row = (Wrapper<Use>) data;

			// With create false the combo is refilled with the main-range uses that are enabled
			// and not yet listed, sorted; with create true the chosen use is stored in the row.
			if (create)
				row.set((Use) outer.m_useCombo.getValue());
			else
				outer.m_useCombo.setModel(new ItemListModel<>(
					Use.mainRange().stream()
					.filter(u -> outer.enabledUses.get(u.ordinal()) && !outer.hasUse(u))
					.map(u -> new ListItem<>(u, u.toString())).sorted()));
		}

	}

	/**
	 * Rows are Wrapper<String> holding series ids, with the same modify policy as the use table.
	 */
	final
	class ProfileSeriesTableModel extends SeriesTableModel {
		private ArchiveProfilePanel outer;
		
		public ProfileSeriesTableModel(ColumnSpec[] columnSpecs) {
			super(columnSpecs);
			outer = ArchiveProfilePanel.this;

			setModifyPolicy((row) -> outer.form.currentKey() == null || outer.form.isReadOnly() ?
					EnumSet.noneOf(Modify.class) : TableModelSb.insertDeleteEditModes);
		}

		@Override
		public void onEditStart(boolean startEdit) throws com.mirivia.swingEx.dialogs.ValidationException {
			String pCode = outer.form.getID();
			// Saving needs at least one series row; every series in the archive is then checked. A
			// listed series without a link is registered through isRegistered. An unlisted series
			// that has a link is unlinked.
			if (startEdit) {
				if (getRowCount() == 0)
					throw new ValidationException(resources.getString("No_Ass"));

				// link the listed series to the profile and unlink the others
				for (Iterator<?> ss = instance().compsArchive.entriesOf(CompsArchive.Idxs.Series); ss.hasNext();) {
					KeyS check = (KeyS) ss.next();

					KeyPS link = (KeyPS) new KeyPS(pCode, check.id()).findIdentical(instance().compsArchive);
					// Membership relies on Wrapper equality on the series id.
					if (getRows().contains(new Wrapper<>(check.id()))){
						if(link == null)
							new KeyPS(pCode, check.id()).isRegistered(instance().compsArchive);
					} else if(link != null){
						link.unlink(instance().compsArchive);
					}
				}
			} else {
				clearRows();
				if (pCode == null || pCode.isEmpty())
					return;

				fillTable(this, new KeyPS(pCode), s -> s.label);
			}
		}
	}

	/**
	 * Membership test by Wrapper equality; used by constraints, the use editor, the commit message
	 * choice and PosItem labels.
	 */
	final boolean hasUse(Use u) {
		return m_useModel.getRows().contains(new Wrapper<>(u));
	}

	/**
	 * Throws when no key is loaded. For each main use it maps the selected kinds to kind indices,
	 * decides the use's enabled bit, drops unsupported rows and ORs feature flags of listed uses.
	 * It then enables or resets option fields and the position items from those flags.
	 */
	private void refreshConstraints() {
		if(form.currentKey() == null)
			throw new IllegalArgumentException();
		
		KeyP current = (KeyP)form.currentKey();
		final int useCount = m_useModel.getRowCount();
		boolean sof = false, track = false, pos = false, half2X_3X = false, shape = false, style = false, tubol = false, reinf = false, shapeWay = false, add = false;
		String reqSeries = null;
		// Feature flags are looked up against the first listed series, or null when there is none.
		if (m_seriesModel.getRowCount() > 0)
			reqSeries = ((Wrapper<String>) m_seriesModel.getRow(0)).get();

		for (Use u : Use.mainRange()) {
			int[] kinds = new int[Kind.count()];
			// -1 marks a kind that has no entry for this use
			Arrays.fill(kinds, -1);

			boolean kindSel = false;
			for (Kind k : Kind.values())
				if (m_kindList.isSelected(k.ordinal())) {
					kinds[k.ordinal()] = u.kindIndex(k);
					if (kinds[k.ordinal()] != -1)
						kindSel = true;
				}

			// A supported use is enabled only when the number of its variants present equals the
			// row count. Example: rows hold only Frame, so useCount is 1. A use whose variants
			// include Frame gets 1 == 1 and stays enabled; any other use gets 0 and is disabled.
			// With an empty table every supported use is enabled.
			if (kindSel)
				enabledUses.set((byte)u.ordinal(), useCount == Arrays.stream(u.variants()).filter(u1 -> hasUse(u1)).count());
			else {
				enabledUses.set((byte)u.ordinal(), false);

				int index;
				// m_useModel.removeRow is the overridden one, so it runs a nested
				// refreshConstraints with the row gone before this loop goes on.
				if ((index = m_useModel.getRows().indexOf(new Wrapper<>(u))) >= 0)
					m_useModel.removeRow(index);
			}

			// Each flag becomes true when any selected kind of any listed use has that bit in the
			// archive for reqSeries. half2X_3X instead tests bit 0x80 of the kind index itself.
			if (hasUse(u)) {
				// collect the feature bits of the selected kinds for this use
				for (Kind k : Kind.values())
					if (kinds[k.ordinal()] != -1) {
						sof = sof || instance().compsArchive.hasFlag(kinds[k.ordinal()], 32, reqSeries);
						track = track || instance().compsArchive.hasFlag(kinds[k.ordinal()], 256, reqSeries);
						pos = pos || instance().compsArchive.hasFlag(kinds[k.ordinal()], 128, reqSeries);
						half2X_3X = half2X_3X || (kinds[k.ordinal()] & 0x80) != 0;

						shape = shape || instance().compsArchive.hasFlag(kinds[k.ordinal()], 10, reqSeries);
						style = style || instance().compsArchive.hasFlag(kinds[k.ordinal()], 1, reqSeries);
						tubol = tubol || instance().compsArchive.hasFlag(kinds[k.ordinal()], 64, reqSeries);
						shapeWay = shapeWay || instance().compsArchive.hasFlag(kinds[k.ordinal()], 4, reqSeries);
					}

				if (u == Use.GlazingBead)
					reinf = true;
				if (u == Use.CentralAddP)
					add = true;
			}
		}

		// Each disabled option is reset to its default in the current key; tracks are disabled but
		// not reset.
		setEnabledByName("m_idm_tubol", tubol);
		if (!tubol)
			current.m_tubol = Tubol.normale;

		setEnabledByName("m_idm_style", style);
		// With style enabled, the item for Style.no follows whether CentralAddP is listed. Items
		// before user1 are always on. Items from user1 on are on only when GlazingBead is not
		// listed.
		if (style)
			for (Style s : Style.values())
				setItemSelected("m_idm_style", (byte) s.ordinal(), s == Style.no ? add : s.compareTo(Style.user1) < 0 || !reinf);
		else
			current.m_style = Style.normal;

		setEnabledByName("m_idm_sashOnFrame", sof);
		if (sof)
			setItemSelected("m_idm_sashOnFrame", (byte) Sof.antaNo.ordinal(), add);
		else
			current.m_sashOnFrame = Sof.antaSormonto;

		setEnabledByName("m_idm_way", shapeWay);
		if (!shapeWay)
			current.m_way = Way.anyWay;

		boolean cAddSOrEnglesina = hasUse(Use.CentralAddP) || hasUse(Use.Inglesina);

		setEnabledByName("m_idm_shape", shape);
		if (!shape)
			current.m_shape = Shape.T;

		setEnabledByName("m_idm_tracks", track);

		boolean posEnabled = pos;
		boolean halfSeries = cAddSOrEnglesina || (half2X_3X && hasUse(Use.Sash));
		boolean frameEnabled = hasUse(Use.Frame) && half2X_3X;

		// Example: Frame listed, half2X_3X true, no Track, CentralAddP, Inglesina or Sash. That
		// enables latAlt, laterale, inferiore and superiore. The tipo2I and tipo3I items are off
		// without the additional uses. The tipo2X, tipo3X and tipo4 items are off because
		// halfSeries is false. With pos false every item is off.
		for (Pos p : Pos.values()) {
			boolean enabled = posEnabled;
			if (posEnabled)
				switch (p) {
				// side positions are unavailable with additional profiles or tracks
				case latAlt:
					enabled = frameEnabled && !(cAddSOrEnglesina || hasUse(Use.Track));
					break;
				case laterale:
					enabled = !(cAddSOrEnglesina || hasUse(Use.Track));
					break;
				case inferiore:
				case superiore:
					enabled = !cAddSOrEnglesina;
					break;
				case tipo2I:
				case tipo3I:
					enabled = cAddSOrEnglesina;
					break;
				case tipo2X:
				case tipo3X:
					enabled = halfSeries && !hasUse(Use.Inglesina);
					break;
				case tipo4:
					enabled = halfSeries && !hasUse(Use.Inglesina);
					break;
				}

			setItemSelected("m_idm_pos", p.ordinal(), enabled);
		}

		if (posEnabled) {
			// With Frame listed a position is required only when the Enblock kind is selected;
			// otherwise it is always required while positions are enabled.
			posRequired = hasUse(Use.Frame) ? m_kindList.isSelected(Kind.Enblock.ordinal()) : true;
		} else {
			posRequired = false;
			// The stored positions are cleared so no stale bits remain once positions are
			// disabled.
			current.m_pos = new BitSet();
		}
	}

	/**
	 * Reads only the first series row. It throws IllegalArgumentException when that id is missing
	 * from the archive, and fills seriesProps from the stored series. It is empty when the table
	 * has no rows.
	 */
	private Optional<KeyS> loadSeriesKey(RecordSeries seriesProps) {
		Iterator<?> ss = m_seriesModel.getRows().iterator();
		if (ss.hasNext()) {
			Wrapper<String> sc = (Wrapper<String>)ss.next();
			KeyS series = (KeyS)new KeyS(sc.get()).findIdentical(instance().compsArchive);
			if(series == null)
				throw new IllegalArgumentException("errore nel db per il profilo: " + form.getID() + " e la serie: " + sc);

			series.update(instance().compsArchive, seriesProps);
			return Optional.of(series);
		}
		return Optional.empty();
	}

	@Override
	final
	public void onCommit(boolean toPanel) throws ValidationException {
		KeyP current = (KeyP)form.currentKey();
		SectionPanel sp = (SectionPanel)form;
		
		if (!toPanel) {
			m_kindList.setEnabled(form.currentKey() != null && !form.isReadOnly());
			for(Kind k : Kind.values())
				m_kindList.setItemSelected(k.ordinal(), current.flagSet.get(k.ordinal()));
			
			m_kindList.repaint();
			setEnabledByName("m_idm_accoppiato", current.m_accoppiato != KeyP.Composite.No);
			setListModel("m_system", new ItemListModel(new KeyS().buildSeriesItems(instance().compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class), true)));
		}

		// The field-name array is empty.
		transferFields(toPanel, sp, new String[] {
		});

		if (toPanel) {
			// The message differs when a CentralAddP use is listed.
			if (current.m_pos.isEmpty() && posRequired)
				throw new ValidationException(hasUse(Use.CentralAddP) ?
						resources.getString("Selezionare_almeno_un1") : resources.getString("Selezionare_almeno_un"));

			sp.validateCode();

			// While editing, the thermal flag and the commercial bar length are copied from the
			// linked series, which must exist.
			if (sp.editing) {
				RecordSeries series = new RecordSeries();
				KeyS s = loadSeriesKey(series).orElseThrow(() -> new ValidationException(resources.getString("No_Ass")));

				sp.m_record.m_termico = s.hasFlag(KeyS.Flags.termico);
				sp.m_record.setCommercialValue(instance().currPrice, RecordSection.Commercials.barLen, series.getValue(RecordSeries.Values.barLen));
			}
		} else {
			updateDrawing();
		}

		// The tables are synced before refreshConstraints so the constraints see the loaded rows.
		syncTable(m_useModel, toPanel);
		syncTable(m_seriesModel, toPanel);
		refreshConstraints();
	}

	/**
	 * Loads the DXF named by the profile ID as a block. It passes the selected orientation's angle
	 * and a point whose y is 1 when mirror is ticked and -1 otherwise, then shows it as a 90-pixel
	 * icon. Any exception clears the icon instead.
	 */
	private void updateDrawing() {
		final String path = form.getID();
		try {
			DxfFile dxf = new DxfFile();
			dxf.insertFileAsBlock(IconLoader.loadDxf(path), null
					, ((RecordSection.Orientation) ((JComboBox<?>) findTypedComponent("m_recordm_orientation")).getSelectedItem()).getAngle()
					, new RealPoint(1, ((JCheckBox) findTypedComponent("m_recordm_bMirror")).isSelected() ? 1 : -1)
					, new RealPoint(0.0, 0.0));

			final int s = 90;
			m_drawingLabel.setIcon(new DxfIcon(dxf, s));
		} catch (Exception t) {
			m_drawingLabel.setIcon(null);
		}
	}
	
	/**
	 * Checklist of kinds. Clicks are ignored without a loaded key. Selecting a kind first clears
	 * incompatible ones, then the toggle is applied and constraints are refreshed.
	 */
	final class KindList extends CheckList<SelectableItem> {
		private ArchiveProfilePanel outer;
		
		public KindList(Stream<SelectableItem> items) {
			super(items);
			outer = ArchiveProfilePanel.this;
		}

		@Override
		protected void activateItem(int index) {
			if (outer.form.currentKey() == null)
				return;

			Selectable si = (Selectable) getModel().getElementAt(index);
			if (si.isSelected()) {
				// deselecting the last kind needs a confirmation
				boolean oneSel = !Arrays.stream(Kind.values()).anyMatch(k -> {
					if (index != k.ordinal() && isSelected(k.ordinal()))
						return true;
					else
						return false;
				});
				if(oneSel & !instance().askOkCancel(resources.getString("Type_No"), instance().getAppName()))
					return;
			} else {
				// clear the kinds that cannot be combined with the selected one
				switch (Kind.values()[index]) {
				// WindDoor and Enblock exclude every other kind. Slide, UpAndDown and Lift combine
				// only with each other. Any other kind clears those five.
				case WindDoor:
				case Enblock:
					for (Kind k : Kind.values())
						if (index != k.ordinal())
							setItemSelected(k.ordinal(), false);
					break;
				case Slide:
				case UpAndDown:
				case Lift:
					for (Kind k : Kind.values())
						if (!(k == Kind.Slide || k == Kind.UpAndDown || k == Kind.Lift))
							setItemSelected(k.ordinal(), false);
					break;
				default:
					setItemSelected(Kind.Lift.ordinal(), false);
					setItemSelected(Kind.WindDoor.ordinal(), false);
					setItemSelected(Kind.Enblock.ordinal(), false);
					setItemSelected(Kind.Slide.ordinal(), false);
					setItemSelected(Kind.UpAndDown.ordinal(), false);
					break;
				}
			}
			super.activateItem(index);

			outer.refreshConstraints();
		}
	}
	
	/**
	 * Position item whose label is recomputed on each toString, using the Inglesina labels while
	 * that use is listed and the Empty labels otherwise.
	 */
	final
	class PosItem extends SelectableItem {
		private Pos pos;
		private ArchiveProfilePanel outer;
		
		public PosItem(Pos p) {
			super(Use.Empty.posLabel(p), p.getIcon2());
			outer = ArchiveProfilePanel.this;
			this.pos = p;
		}
		
		@Override
		public String toString() {
			return (outer.hasUse(Use.Inglesina) ? Use.Inglesina : Use.Empty).posLabel(pos);
		}
	}	
}

/*
 * Builds the editing page for section price variations, with kind and type combo boxes filled from
 * DiscountSection's arrays. In applyOnly mode a help key is installed on the form; otherwise the
 * m_apply and m_bAbs controls are hidden. On each onCommit(false) the series list is refreshed
 * from the archive before syncTable. The table model swaps rows with the editor's items list. It
 * rejects rows that carry no variation.
 */
package Comps.Discount;

import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public final class SectionDiscountEditor extends DiscountEditor<DiscountSection> {

	private final SectionTableModel model;
	private final DataTable table;
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	// dialog columns
	private static final ColumnSpec[] columns = {
			new ColumnSpec(res.getString("Nome"), 150, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Serie"), 100, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Data"), 100, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Variazione"), 100, javax.swing.SwingConstants.RIGHT),
			new ColumnSpec(res.getString("Var"), 100, javax.swing.SwingConstants.RIGHT),
			new ColumnSpec(res.getString("Impiego"), 120, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Tipo"), 120, javax.swing.SwingConstants.LEFT) };

	public SectionDiscountEditor(boolean applyOnly) {

		// Set before the model is built, so the SectionTableModel created next reads the final
		// value through outer.
		this.applyOnly = applyOnly;

		model = new SectionTableModel(columns);

		table = new DataTable(model);

		setTitle(res.getString("Variazioni_Prezzi_Profili"));

		add(new JScrollPane(table));

		DataPanel dp = model.getDataPanel();

		dp.createControls(DiscountSection.class, res);

		// The combo models are attached after createControls, which must have made the m_kind and
		// m_tipo controls first.
		dp.setListModel("m_kind", new DefaultComboBoxModel(DiscountSection.m_uses));
		dp.setListModel("m_tipo", new DefaultComboBoxModel(DiscountSection.m_typeS));

		if (applyOnly) {
			installHelpKey(dp, res.getString("apply"));
		} else {
			dp.hideControl("m_apply");
			dp.hideControl("m_bAbs");
		}

	}

	@Override
	public final void onCommit(boolean b) throws ValidationException {

		if (!b) {
			// The series list is reloaded so the form shows the archive's current series on each
			// opening.
			model.getDataPanel().setListModel("m_ss", new SelectableListModel(archive.seriesChoices()));
		}

		syncTable(model, b);
	}

	@Override
	final TableModelSb<DiscountSection> getTableModel() {
		return model;
	}

	/**
	 * Although declared after the constructor, this initializer runs before the constructor body,
	 * so the value assigned there is kept.
	 */
	private boolean applyOnly = false;

	final class SectionTableModel extends TableModelSb {

		private SectionDiscountEditor outer = SectionDiscountEditor.this;

		public SectionTableModel(ColumnSpec[] columns) {
			super(columns, DiscountSection.class);

			// Returns insertDeleteEditModes for any row index, allowing insert, delete and edit
			// everywhere.
			setModifyPolicy(i -> {
				return insertDeleteEditModes;
			});
		}

		@Override
		public final void onEditStart(boolean b) throws ValidationException {
			if (b) {
				Utils.copyInto(getRows(), outer.items);
			} else {
				Utils.copyInto(outer.items, getRows());
			}
		}

		@Override
		public final void showEditor(boolean b, TableData td)
				throws ValidationException {
			DiscountSection dd;
			super.showEditor(b, dd = (DiscountSection) td);

			if (b) {
				// In absolute mode the per-quantity variations are zeroed, so only m_var counts,
				// and a negative m_var fails with Val_range.
				if (dd.m_bAbs)
					Arrays.fill(dd.m_vars, 0);

				if (dd.m_bAbs && dd.m_var < 0)
					throw new ValidationException(res.getString("Val_range"));

				// Example: m_vars {0,0,0} and m_var 2.5 gives found true; in applyOnly mode with
				// m_apply 0 it is set back to false and the row is rejected.
				boolean found = Arrays.stream(dd.m_vars).anyMatch(d -> {
					if (d != 0)
						return true;
					else
						return false;
				});

				if (dd.m_var != 0)
					found = true;

				if (outer.applyOnly && found && dd.m_apply == 0)
					found = false;

				if (!found)
					throw new ValidationException(res.getString("Nessuna_variazione"));
			}
		}
	}

	@Override
	final ExtensionFilter createFilter() {
		// Only stored values whose name ends in ".vs" are offered for this editor.
		return new ExtensionFilter(".vs");
	}

}

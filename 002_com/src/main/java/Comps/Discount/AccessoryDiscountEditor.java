/*
 * Builds the editing page for accessory price variations: a DataTable over an AccessoryTableModel
 * whose row form is generated from the fields of DiscountAccessory. When onCommit gets false, the
 * form's system and group lists are refilled from the archive before syncTable runs. The model
 * moves rows between its own row list and the editor's items list when editing starts or ends. It
 * rejects a row whose variation vector holds only zeros.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyY;

import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;

public final class AccessoryDiscountEditor extends DiscountEditor<DiscountAccessory> {

	private final AccessoryTableModel model;
	private final DataTable table;
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	// dialog columns
	private static final ColumnSpec[] columns = {
			new ColumnSpec(res.getString("Nome"), 150, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Sistema"), 100, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Data"), 100, javax.swing.SwingConstants.LEFT),
			new ColumnSpec(res.getString("Variazione"), 100, javax.swing.SwingConstants.RIGHT) };

	public AccessoryDiscountEditor() {

		model = new AccessoryTableModel(columns);

		table = new DataTable(model);

		setTitle(res.getString("Variazioni_Prezzi_Accessori"));

		add(new JScrollPane(table));

		DataPanel dp = model.getDataPanel();

		dp.createControls(DiscountAccessory.class, res);

	}

	@Override
	public final void onCommit(boolean b) throws ValidationException {
		if (!b) {
			// Reloaded on each onCommit(false) so the form offers the archive's current systems
			// (default options only) and group choices, not the ones from an earlier opening.
			model.getDataPanel().setListModel("m_ss", new KeyY().loadSystemOptions(archive,
					EnumSet.of(CompsArchive.Defaults.def), null));
			model.getDataPanel().setListModel("m_groups", new SelectableListModel(archive.ccChoices()));
		}
		syncTable(model, b);
	}

	@Override
	final TableModelSb<DiscountAccessory> getTableModel() {
		return model;
	}

	final class AccessoryTableModel extends TableModelSb {

		private AccessoryDiscountEditor outer = AccessoryDiscountEditor.this;

		public AccessoryTableModel(ColumnSpec[] columns) {
			super(columns, DiscountAccessory.class);

			// The policy ignores the row index and returns insertDeleteEditModes, so every row can
			// be inserted, deleted and edited.
			setModifyPolicy(i -> {
				return insertDeleteEditModes;
			});
		}

		@Override
		public final void onEditStart(boolean b) throws ValidationException {
			// The two branches copy in opposite directions between the model rows and outer.items,
			// keeping the editor's list and the table in step.
			if (b) {
				Utils.copyInto(getRows(), outer.items);
			} else {
				Utils.copyInto(outer.items, getRows());
			}
		}

		@Override
		public final void showEditor(boolean b, TableData td)
				throws ValidationException {
			DiscountAccessory da;
			super.showEditor(b, da = (DiscountAccessory) td);
			// Checked only when b is true and after super.showEditor returns: m_vars {0,0,0}
			// throws, while {0,5,0} passes because one entry is nonzero.
			if (b)
				if (!Arrays.stream(da.m_vars).anyMatch(d -> {
					if (d != 0)
						return true;
					else
						return false;
				}))
					throw new ValidationException(res.getString("Nessuna_variazione"));
		}
	}

	@Override
	final ExtensionFilter createFilter() {
		// Only stored values whose name ends in ".va" are offered for this editor.
		return new ExtensionFilter(".va");
	}

}

/*
 * Shows a map from profile id ("" for all) to accessory choices as table rows and rebuilds such a
 * map from the rows. loadFrom copies the source into choices and fills the table through show.
 * Each user edit sets changed and runs the change handler. saveTo turns the rows into choices in a
 * target map. checkChanges(false) drops edits by redrawing choices.
 */
package Comps.Scheme;

import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Editor delle scelte di accessori di una macro per una serie:
 * per ogni profilo (vuoto = tutti) gli accessori con la loro quantità.
 */
public class AccChoiceEditor extends JComponent {

	static final long serialVersionUID = 1L;

	CompsArchive archive;
	String m_idSection;
	RealPoint m_size;
	/**
	 * Copy made at load; saveTo does not update it, so discarding edits redraws what was last
	 * loaded.
	 */
	final HashMap<String, List<AccChoice>> choices = new HashMap<>();
	int schemeIndex;
	String seriesName;
	Schemes.Scheme m_type;
	boolean m_flag;

	private final JLabel title = new JLabel();
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {
			AccChoices.res.getString("Profilo"), AccChoices.res.getString("Codice"), AccChoices.res.getString("Descrizione"), "Qt" }, 0) {
		static final long serialVersionUID = 1L;
		@Override
		public boolean isCellEditable(int row, int col) {
			// Nothing is editable without a series; the description column never is, since saveTo
			// ignores it.
			return seriesName != null && col != 2;
		}
	};
	private Runnable changeHandler;
	private boolean loading;
	private boolean changed;

	public AccChoiceEditor() {
		setLayout(new BorderLayout());
		add(title, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		model.addTableModelListener(e -> {
			// Rows written by show are skipped here, so only user edits count as changes.
			if (loading)
				return;
			changed = true;
			if (changeHandler != null)
				changeHandler.run();
		});
	}

	final void setChangeHandler(Runnable handler) {
		changeHandler = handler;
	}

	/**
	 * @param keep true per mantenere lo stato, false per dimenticare le modifiche e rileggere le scelte
	 * @return true se ci sono modifiche non salvate
	 */
	final boolean checkChanges(boolean keep) {
		if (!keep) {
			changed = false;
			show(choices);
		}
		return changed;
	}

	final void loadFrom(Map<String, List<AccChoice>> source) {
		choices.clear();
		if (source != null)
			source.forEach((k, l) -> {
				List<AccChoice> copy = new ArrayList<>();
				if (l != null)
					l.forEach(c -> copy.add(new AccChoice(c)));
				choices.put(k, copy);
			});
		// For example series "S1" with a type shows "S1 - " plus the type's text; with no series
		// the title is empty.
		title.setText(seriesName == null ? "" : seriesName + (m_type == null ? "" : " - " + m_type));
		show(choices);
	}

	final void saveTo(Map<String, List<AccChoice>> target, boolean replace) {
		if (target == null)
			return;
		if (replace)
			target.clear();
		for (int i = 0; i < model.getRowCount(); i++) {
			Object id = model.getValueAt(i, 1);
			// Rows with a blank code, such as the empty row that show appends, are not saved.
			if (id == null || id.toString().trim().isEmpty())
				continue;
			AccChoice c = new AccChoice();
			c.m_id = id.toString().trim();
			c.m_size = m_size == null ? new RealPoint() : new RealPoint(m_size);
			try {
				// Quantity text that is not a short, for example "abc" or "40000", is saved as 1.
				c.m_howmany = Short.parseShort(String.valueOf(model.getValueAt(i, 3)).trim());
			} catch (NumberFormatException e) {
				c.m_howmany = 1;
			}
			Object section = model.getValueAt(i, 0);
			// A null profile is stored under ""; rows with the same profile go into one list.
			target.computeIfAbsent(section == null ? "" : section.toString().trim(), k -> new ArrayList<>()).add(c);
		}
		changed = false;
	}

	private void show(Map<String, List<AccChoice>> source) {
		loading = true;
		model.setRowCount(0);
		source.forEach((section, list) -> list.forEach(c -> model.addRow(new Object[] {
				section, c.m_id, c.m_descr == null ? "" : c.m_descr, c.m_howmany })));
		if (seriesName != null)
			model.addRow(new Object[] { m_idSection == null ? "" : m_idSection, "", "", (short) 1 });
		loading = false;
	}
}

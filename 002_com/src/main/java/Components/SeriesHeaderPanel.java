/*
 * Header tab of a SeriesView: it shows the series id and system name as labels and lays out panels
 * owned by the SeriesView, panels[1] in the first row and each Group panel below it. Field values
 * move to and from the SeriesView on commit, and the choice lists are filled once, in the
 * constructor.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GridBagHelper;

import java.util.Arrays;

import javax.swing.JLabel;

public final class SeriesHeaderPanel extends DataPage {
	private final JLabel idLabel = new JLabel();
	private final JLabel systemNameLabel = new JLabel();
	private SeriesView seriesView;

	public SeriesHeaderPanel(SeriesView seriesView) {
		this.seriesView = seriesView;
		setTitle(Components_2.resources.getString("Serie"));
		GridBagHelper layout = new GridBagHelper(this);
		layout.add(new JLabel(Components_2.resources.getString("Serie")), 0, 0);
		layout.addHorizontal(idLabel, 0, 1);
		layout.addSpanning(seriesView.panels[1], 0, 2, 2, 1, 2);
		layout.add(new JLabel(Components_2.resources.getString("Nome_Sistema")), 0, 4);
		layout.addHorizontal(systemNameLabel, 0, 5);
		// Group panels are laid out three per row below the header
		for (SeriesView.Group g : SeriesView.Group.values()) {
			int i = g.ordinal();
			// Row is 1 + i / 3 and column 2 * (i % 3); for example sormonto, ordinal 4, lands at
			// row 2, column 2
			layout.addSpanning(seriesView.panels[2 + i], 1 + i / 3, 2 * (i % 3), 2, 1, 1);
		}
		setOptions(this);
	}

	/** Fills the series' choice lists in the page that holds them */
	static void setOptions(DataPage page) {
		// Each KeyS flag gets its own No/Yes list, on a control named by the flag's ordinal, such
		// as m_idm_flags_0
		for (KeyS.Flags f : KeyS.Flags.values())
			page.setListModel("m_idm_flags_" + f.ordinal(), new ItemListModel<>(Arrays.asList(
				Components_2.resources.getString("No"), Components_2.resources.getString("Yes"))));
		page.setListModel("m_idm_qAcc", new ItemListModel<>(ArchiveIf.quoteOptions(true)));
		page.setListModel("m_idm_cassType", new ItemListModel<>(Arrays.asList(KeyS.Cassonetto.values())));
		page.setListModel("m_recordm_gbCutAngle", new ItemListModel<>(Arrays.asList(KeyM.Angle.values())));
		page.setListModel("m_recordm_acousticClass", new ItemListModel<>(Arrays.asList("0", "1", "2", "3", "4")));
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out) {
			// Labels are set only on load, before the transfer, from the view's current key and
			// record
			idLabel.setText(seriesView.m_id.id());
			systemNameLabel.setText(seriesView.m_record.m_system);
		}
		transferFields(out, seriesView, new String[] {});
	}

}

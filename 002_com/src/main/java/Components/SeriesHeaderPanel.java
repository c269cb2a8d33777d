package Components;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GridBagHelper;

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
			layout.addSpanning(seriesView.panels[2 + i], 1 + i / 3, 2 * (i % 3), 2, 1, 1);
		}
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out) {
			idLabel.setText(seriesView.m_id.id());
			systemNameLabel.setText(seriesView.m_record.m_system);
		}
		transferFields(out, seriesView, new String[] {});
	}

}

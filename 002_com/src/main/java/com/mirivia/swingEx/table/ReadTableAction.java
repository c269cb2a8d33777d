package com.mirivia.swingEx.table;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.dialogs.ValidationException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Legge righe da un file di testo salvato dalla tabella e le aggiunge in fondo.
 */
final class ReadTableAction extends AbstractAction {
	private final TableModelSb model;

	ReadTableAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (model.fileChooser.showOpenDialog(model.table) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			for (String line : Files.readAllLines(model.fileChooser.getSelectedFile().toPath(), StandardCharsets.UTF_8)) {
				// Rows come from createRow, else from the no-argument constructor of clazz; with
				// neither, reading stops without sorting or refreshing.
				TableData data = model.createRow();
				if (data == null && model.clazz != null)
					data = (TableData) model.clazz.getDeclaredConstructor().newInstance();
				if (data == null)
					return;
				model.addRow(data);
				// Limit -1 keeps trailing empty cells, so columns keep their positions; cells
				// beyond the column count are dropped.
				final String[] cells = line.split("\t", -1);
				for (int c = 0; c < cells.length && c < model.getColumnCount(); c++)
					model.setValueAt(cells[c], model.getRowCount() - 1, c);
			}
		} catch (IOException | ReflectiveOperationException | ValidationException ex) {
			AppFrame.getInstance().error(ex.getMessage(), null);
		}
		model.sortRows();
		model.fireTableDataChanged();
	}
}

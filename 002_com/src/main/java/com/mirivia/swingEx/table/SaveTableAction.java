package com.mirivia.swingEx.table;

import com.mirivia.swingEx.apps.AppFrame;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Salva la tabella in un file di testo: una riga per riga, colonne separate da tabulazioni.
 */
final class SaveTableAction extends AbstractAction {
	private final TableModelSb model;

	SaveTableAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (model.fileChooser.showSaveDialog(model.table) != JFileChooser.APPROVE_OPTION)
			return;
		// Written in UTF-8, the encoding ReadTableAction reads with.
		try (PrintWriter out = new PrintWriter(model.fileChooser.getSelectedFile(), "UTF-8")) {
			for (int r = 0; r < model.getRowCount(); r++) {
				final int row = r;
				out.println(IntStream.range(0, model.getColumnCount())
						.mapToObj(c -> Objects.toString(model.cellText(row, c), ""))
						.collect(Collectors.joining("\t")));
			}
		} catch (IOException ex) {
			AppFrame.getInstance().error(ex.getMessage(), null);
		}
	}
}

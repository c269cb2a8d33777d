package com.mirivia.swingEx.table;

import com.mirivia.swingEx.AutoCompleteField;

/**
 * Campo di ricerca: completa il testo con la prima riga il cui valore, nella
 * colonna scelta nel combo di ricerca, inizia con il testo.
 */
final class SearchField extends AutoCompleteField {
	private final TableModelSb<?> model;

	SearchField(TableModelSb<?> model) {
		this.model = model;
	}

	@Override
	public int complete(final String text, final StringBuilder builder) {
		final int col = model.searchCombo.getSelectedIndex();
		// No column chosen in the combo means no match.
		if (col < 0)
			return -1;
		for (int r = 0; r < model.getRowCount(); r++) {
			final String cell = model.cellText(r, col);
			// Case-insensitive prefix match, first row wins: "ma" matches "Maniglia".
			if (cell != null && cell.regionMatches(true, 0, text, 0, text.length())) {
				if (builder != null)
					builder.append(cell);
				return r;
			}
		}
		return -1;
	}
}

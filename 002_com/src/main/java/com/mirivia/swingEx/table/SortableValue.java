package com.mirivia.swingEx.table;

import java.awt.Color;

/**
 * Valore di cella con stile del font e colore propri; la tabella lo ordina
 * secondo {@link #sortKey}.
 */
public class SortableValue<T> {
	public final T value;
	/** stile del font (Font.BOLD...), 0 per lo stile della tabella */
	public final int fontStyle;
	/** colore del testo, null per quello della tabella */
	public final Color foreground;
	/** chiave di ordinamento: il valore se confrontabile, se no il suo testo */
	public final Comparable<?> sortKey;

	public SortableValue(T value, int fontStyle, Color foreground) {
		this.value = value;
		this.fontStyle = fontStyle;
		this.foreground = foreground;
		this.sortKey = value instanceof Comparable ? (Comparable<?>) value : String.valueOf(value);
	}

	/** the text of the value: the table sorts by it (see TableModelSb) */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}

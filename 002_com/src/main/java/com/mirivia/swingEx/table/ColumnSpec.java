package com.mirivia.swingEx.table;

import javax.swing.JComponent;

/**
 * Specifica di una colonna di {@link TableModelSb}.
 */
public class ColumnSpec {
	/** titolo */
	String title;
	/** larghezza iniziale */
	int m_width;
	/** allineamento (SwingConstants) */
	int m_alignment;
	/** la colonna mostra un valore booleano con una casella di spunta */
	boolean checkBox;
	/** componente di edit (JComboBox, DatePicker, EditorWidget); null per un campo di testo */
	JComponent editorComponent;

	/**
	 * Colonna con casella di spunta
	 * @param title titolo
	 * @param width larghezza
	 */
	public ColumnSpec(String title, int width) {
		this.title = title;
		this.m_width = width;
		this.checkBox = true;
	}

	public ColumnSpec(String title, int width, int alignment) {
		this(title, width, alignment, null);
	}

	public ColumnSpec(String title, int width, int alignment, JComponent editor) {
		this.title = title;
		this.m_width = width;
		this.m_alignment = alignment;
		this.editorComponent = editor;
	}

	@Override
	public String toString() {
		return title;
	}
}

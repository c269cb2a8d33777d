package com.mirivia.swingEx.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Chooses a font: family, style and size. The value is the font description
 * read by {@link Font#decode(String)} ("family-STYLE-size").
 */
public class FontPicker extends JPanel {
	private static final String[] STYLES = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};
	private final JComboBox<String> family = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	private final JComboBox<String> style = new JComboBox<>(STYLES);
	private final JSpinner size = new JSpinner(new SpinnerNumberModel(10, 4, 96, 1));

	public FontPicker() {
		add(family);
		add(style);
		add(size);
	}

	/** @return the chosen font as "family-STYLE-size" */
	public final String getValue() {
		return family.getSelectedItem() + "-" + style.getSelectedItem() + "-" + size.getValue();
	}

	/** Shows the font described by {@code value} (format of {@link Font#decode(String)}); null or empty shows the default font */
	public final void setValue(String value) {
		Font f = Font.decode(value == null || value.isEmpty() ? null : value);
		family.setSelectedItem(f.getFamily());
		style.setSelectedIndex(f.getStyle());
		size.setValue(f.getSize());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		family.setEnabled(enabled);
		style.setEnabled(enabled);
		size.setEnabled(enabled);
	}
}

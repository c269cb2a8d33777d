/*
 * Text field that completes input inline: on each released character key it offers the typed
 * prefix to the subclass and, on a match, adds the rest of the completion as a selection that the
 * next keystroke replaces.
 */
package com.mirivia.swingEx;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public abstract class AutoCompleteField extends JTextField {
	public abstract int complete(final String text, final StringBuilder builder);
	
	public AutoCompleteField() {
		this.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(KeyEvent event) {
				super.keyReleased(event);
				// Deleting keys and non-character keys such as arrows are ignored, so erasing a
				// suggested tail does not bring it straight back.
				if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE || event.getKeyCode() == KeyEvent.VK_DELETE
						|| event.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
					return;
				}

				String text = AutoCompleteField.this.getText().substring(0, AutoCompleteField.this.getSelectionStart());

				if (text.isEmpty()) {
					return;
				}
				StringBuilder builder = new StringBuilder();
				int index;
				// A non-negative result counts as a match, and builder must then hold the whole
				// completion starting with text; e.g. text "ap" and builder "apple" give the field
				// "apple" with "ple" selected.
				if ((index = AutoCompleteField.this.complete(text, builder)) >= 0) {
					// Append the completed rest and select it so further typing replaces it
					AutoCompleteField.this.setText(text + builder.substring(text.length()));
					AutoCompleteField.this.setCaretPosition(AutoCompleteField.this.getText().length());
					AutoCompleteField.this.moveCaretPosition(text.length());
				}
			}
		});
	}
}

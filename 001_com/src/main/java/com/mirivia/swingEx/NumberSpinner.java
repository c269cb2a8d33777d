/*
 * Integer spinner on a NavigationBar: a formatted text field shows the current value beside a "/
 * maximum" label, inside a panel that serves as the main component. Values come in through
 * setValue, which drops anything outside minimum..maximum, and through Enter in the editor, which
 * commits the typed text, passes it to setValue and resets the editor to the accepted value. The
 * next, previous, first and last callbacks step by one or jump to a bound, also through setValue.
 */
package com.mirivia.swingEx;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public final class NumberSpinner extends NavigationBar {
	public NumberSpinner() {
		this(0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	// The arguments are not used; the spinner starts at 0 with an unbounded range.
	private NumberSpinner(final int startingPageNumber, final int indent, final int skipBlankPageNumber) {
        this.editor = new JFormattedTextField();
        this.editor.setName("numberField");
        this.editor.setBorder(null);
        this.editor.setColumns(3);
        this.panel.add(this.editor);
        this.panel.add(this.maxLabel);
        this.panel.add(this.suffixLabel);
        this.init(true);
        // Enter is bound, on key press, in the editor's focused input map to the commit action
        // below.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
        InputMap inputMap;
        (inputMap = this.editor.getInputMap(JComponent.WHEN_FOCUSED)).put(keyStroke, "COMMIT_EDIT");
        ActionMap actionMap;
        (actionMap = this.editor.getActionMap()).put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") { 
			@Override
			public final void actionPerformed(ActionEvent e) {
                // If the text does not parse, commitEdit throws and nothing is changed or fired.
                try {
                	NumberSpinner.this.editor.commitEdit();
                	NumberSpinner.this.setValue((Integer) NumberSpinner.this.editor.getValue());
                	// Resetting the editor to current undoes an out-of-range entry: with range
                	// 1..10 and current 5, typing 20 leaves current at 5 and shows 5 again, yet
                	// selectionChanged is still fired.
                	NumberSpinner.this.editor.setValue(NumberSpinner.this.current);
                	NumberSpinner.this.fireActionPerformed("selectionChanged");
            	} catch (ParseException ex) { }
			}
        });
		this.suffixLabel.setText("");
        // The field defaults make the range unbounded here, so 0 is accepted; the two calls below
        // match those defaults, so they fire nothing and leave maxLabel unchanged.
        this.setValue(0);
        this.setMinimum(Integer.MIN_VALUE);
        this.setMaximum(Integer.MAX_VALUE);
	}

	public final int getValue() {
		return this.current;
	}

	/**
	 * Sets the value; values outside the minimum and maximum are ignored.
	 */
	public final void setValue(final int value) {
        if (value >= this.minimum && value <= this.maximum) {
            this.current = value;
            this.editor.setValue(value);
            this.fireStateChanged();
        }
	}

	/**
	 * Changing a bound does not move current, so it can lie outside the new range until the next
	 * setValue.
	 */
	public final void setMinimum(final int minimum) {
        if (this.minimum != minimum) {
            this.minimum = minimum;
            this.fireStateChanged();
        }
	}

	public final void setMaximum(final int maximum) {
        if (maximum != this.maximum) {
            this.maximum = maximum;
            this.maxLabel.setText("/ " + Integer.toString(this.maximum));
            this.fireStateChanged();
        }
	}

	@Override
	protected final JComponent createMainComponent() {
		return this.panel;
	}

	@Override
	protected final void next(final int step) {
        // The guard also keeps Integer.MAX_VALUE + 1 from wrapping to Integer.MIN_VALUE, which the
        // default range would accept.
        if (this.current < this.maximum) {
            this.setValue(this.current + 1);
        }
	}

	@Override
	protected final void previous(final int step) {
        if (this.current > this.minimum) {
            this.setValue(this.current - 1);
        }
	}

	@Override
	protected final void first(final int step) {
		this.setValue(this.minimum);
	}

	@Override
	protected final void last(final int step) {
		this.setValue(this.maximum);
	}

	protected JFormattedTextField editor;
	private final JLabel maxLabel = new JLabel();
	private final JLabel suffixLabel = new JLabel();
	private final JPanel panel = new JPanel();
	private int current;
	private int minimum = Integer.MIN_VALUE;
	private int maximum = Integer.MAX_VALUE;
}

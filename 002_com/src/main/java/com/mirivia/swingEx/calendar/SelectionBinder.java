/*
 * Mirrors a per-item selection map onto a toggle button, treating any item without a recorded
 * state as selected.
 */
package com.mirivia.swingEx.calendar;

import com.mirivia.swingEx.buttons.BorderedToggleButton;
import com.mirivia.swingEx.dialogs.Committable;

import java.util.HashMap;

public final class SelectionBinder<T extends Committable> {

	private HashMap<T, Boolean> selections;
	private BorderedToggleButton checkBox = new BorderedToggleButton();

	public final void updateSelected(T t) {
		Boolean b = selections == null ? null : selections.get(t);
		// A null map or absent entry selects the button, so only a stored false clears it.
		checkBox.setSelected(b == null || b.booleanValue());
	}
}

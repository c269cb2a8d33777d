/*
 * A radio-button list in which choosing a selectable item deselects all the others, so at most one
 * item is selected after any activation.
 */
package com.mirivia.swingEx.checklist;

import java.util.stream.IntStream;

import javax.swing.ListModel;

public final class RadioList<T extends Selectable> extends SelectableList<T> {

    private RadioList(boolean flag) {
        super(SINGLE_RADIOBUTTON);
    }

    public RadioList() {
        this(false);
    }

    public final void select(int index) {
        activateItem(index);
        repaint();
	}
    
    public final int findSelectedIndex() {
    	ListModel<T> m = getModel();
    	// Returns the first selected index, or -1 when nothing is selected or the list is empty.
    	return IntStream.range(0, m.getSize()).filter(i -> m.getElementAt(i).isSelected()).findFirst().orElse(-1);
    }

    @Override
    protected final void activateItem(int index) {
        ListModel<T> m = getModel();
        Selectable t = m.getElementAt(index);
        if (!t.isSelectable()) {
            return;
        }
        // Picking index 2 of four items leaves false, false, true, false.
        for (int i = 0; i < m.getSize(); i++) {
            m.getElementAt(i).setSelected(i == index);
        }
        fireSelectionValueChanged(index, index, false);
    }

}

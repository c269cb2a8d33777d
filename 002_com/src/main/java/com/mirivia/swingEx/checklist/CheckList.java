/*
 * A check-box list of Selectable items in which any number of items can be ticked at once. A click
 * near a cell's left edge or the space key reaches activateItem through SelectableList, which
 * flips one item. The other methods set or export the ticks of all items together, as booleans, a
 * BitSet or an int mask. A right-click menu to tick or clear everything appears only after
 * installMouseListener is called.
 */
package com.mirivia.swingEx.checklist;

import com.mirivia.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;

public class CheckList<T extends Selectable> extends SelectableList<T> {
	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * One popup shared by every CheckList; each right-click empties and refills it, so its actions
	 * always point at the list that was clicked.
	 */
	private static JPopupMenu popupMenu = new JPopupMenu();

    public CheckList() {
       super(MULTIPLE_CHECKBOX);
    }

    public CheckList(Stream<T> items) {
        super(items, MULTIPLE_CHECKBOX);
    }

    /**
     * Items whose isSelectable is false keep their state; nothing is repainted here, so callers
     * repaint, as the context menu does.
     */
    public final void setAllSelected(boolean b) {
        ListModel<T> m = getModel();
        
        for (int i = 0; i < m.getSize(); i++) {
            T s = m.getElementAt(i);
            if ( s.isSelectable()) {
                s.setSelected(b);
            }
        }
    }

	public final void setItemSelected(int index, boolean selected) {
		T t = getModel().getElementAt(index);
		if (t.isSelectable()) {
			t.setSelected(selected);
		}
	}

	public final boolean isSelected(int index) {
		T t = getModel().getElementAt(index);
		return t.isSelected();
	}

	public final void installMouseListener() {
		addMouseListener(new ContextMenuListener());
	}
	
	/**
	 * mette sul BitSet (se write==true) o legge da (se write==false) 
	 * @param write se true svuota il parametro bs prima di scriverci
	 */
	public final void setSelectionBits(BitSet bs, boolean write) {
		ListModel<T> m = getModel();
		if (write) {
			bs.clear();
		}
        for (int i = 0; i < m.getSize(); i++) {
            T t = m.getElementAt(i);
            if (write) {
				if (t.isSelected()) {
					bs.set(i);
				}
            } else {
				t.setSelected(bs.get(i));
            }
        }
        // Reading changed the items, so the list is repainted; writing only fills bs.
        if (!write) {
			repaint();
        }
	}
	
	/**
	 * mette sul bitmask (se write==true) o legge da (se write==false) 
	 * @param write se true non considera il valore iniziale del parametro bm
	 */
	public final int selectionMask(int bm, boolean write) {
		ListModel<T> m = getModel();
		if (write) {
			bm = 0;
		}
        for (int i = 0; i < m.getSize(); i++) {
            T t = m.getElementAt(i);
            if (write) {
				if (t.isSelected()) {
					// Bit i stands for item i, so with items 0 and 2 ticked the result is 1|4 = 5;
					// Java takes the shift count modulo 32, so only the first 32 items get
					// distinct bits.
					bm |= 1 << i;
				}
            } else {
				t.setSelected(Utils.testBit(bm, i));
            }
        }
        if (!write) {
			repaint();
        }
		return bm;
	}

	@Override
	protected void activateItem(int index) {
		T t = getModel().getElementAt(index);
		if (!t.isSelectable()) {
			return;
		}
		// Toggles without repainting; SelectableList.activateSelected repaints after this returns.
		t.toggleSelected();
        fireSelectionValueChanged(index, index, false);
	}


	final class ContextMenuListener extends MouseAdapter {
		private CheckList owner;
		
		ContextMenuListener() {
			owner = CheckList.this;
		}
		
		public final void mouseReleased(MouseEvent e) {
	        if (e.getButton() == MouseEvent.BUTTON3) {
	        	popupMenu.removeAll();
	        	int i = 0;
				AbstractAction[] miA = {
					new AbstractAction(res.getString("Seleziona_tutto")) {public final void actionPerformed(ActionEvent e) {owner.setAllSelected(true);owner.repaint();}},
					new AbstractAction(res.getString("Deseleziona_tutto")) {public final void actionPerformed(ActionEvent e) {owner.setAllSelected(false);owner.repaint();}}
				};
				while (i<miA.length) {
					AbstractAction mi = miA[i];
					popupMenu.add(mi);
					i++;
				}
				popupMenu.show(owner, e.getX(), e.getY());
	        }
		}

	}

}

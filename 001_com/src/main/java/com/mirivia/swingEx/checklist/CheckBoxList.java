package com.mirivia.swingEx.checklist;

import com.mirivia.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;

/**
 * CheckBoxList.
 * <p>
 * This class implements a <code>JList</code> that uses CheckItems as elements and behaves
 * like a <code>JCheckBox</code>.
 * <p>
 * <b>CheckBoxList</b> acts on the <code>CheckItem</code>
 * <code>SELECTED</code> property, toggling it when the user selects an entry and it uses 
 * the <code>toString()</code> method to show its text.
 *
 */
public class CheckBoxList<T extends CheckItem> extends AbstractCheckList<T> {
  
  /**
   * One menu for all lists, emptied and refilled on every right-click so its actions act on the
   * list that was clicked.
   */
  private static final JPopupMenu popupMenu    = new JPopupMenu();
  static ResourceBundle messages   = ResourceBundle.getBundle("com.mirivia.utils.Res");

  // Constructor for CheckBoxList.
  // ==========================================================================
  // @param None
  public CheckBoxList() {
    super(CHECKBOXES);
  }// end of ctor
  
  // @param entries the list of "CheckItems" to be enabled in the list.
  public CheckBoxList(final List<T> entries) {
    super(entries, CHECKBOXES);
  }// end of ctor
  
  // Activate or de-activate all entries in this JList.
  // ==========================================================================
  // @param bool A boolean value to activate or disactivate all the elements in this JList.
  public final void setAllSelected(final boolean bool) {
    final ListModel model = this.getModel();
    for (int i= 0; i < model.getSize(); ++i) {
      final CheckItem item;
      item = (CheckItem)model.getElementAt(i);
      // Items that cannot be selected keep their state. No repaint is done here, so callers must
      // repaint.
      if (!item.isSelectable()) 
        continue;
      item.setSelected(bool);
    }// end of for()
  } // end of setAllSelected()
  
  
  // Attach a listener to show the context menu with some
  // utility actions over all or selected items in the list.
  // ==========================================================================
  // No params.
  public final void installPopupMenu() {
    this.addMouseListener(new ContextMenuListener());
  } // end of installPopupMenu()
  
  
  // Utility internal class to implement the actions to select/deselect
  // checkboxes. Use this listener to drive the popup menu.
  final class ContextMenuListener extends MouseAdapter {
	  
	private CheckBoxList owner = CheckBoxList.this; 
	  
    @Override 
    public final void mouseReleased(final MouseEvent event) { 
      // Only the right mouse button opens the menu.
      if ( event.getButton() == MouseEvent.BUTTON3) {
        AbstractAction[] actions;
        popupMenu.removeAll();
        actions = new AbstractAction[] {
      		  new AbstractAction(messages.getString("Seleziona_tutto")) {
      		    public final void actionPerformed(final ActionEvent ev) {
      		      owner.setAllSelected(true);
      		      owner.repaint();
      		    }
      		  },
      		  new AbstractAction(messages.getString("Deseleziona_tutto")){
      		    public final void actionPerformed(final ActionEvent ev) {
      		      owner.setAllSelected(false);
      		      owner.repaint();
      		    }
      		  }
      	  };
        for (int i= 0; i < actions.length; ++i) {
          final Action action = actions[i];
          popupMenu.add(action);
        }
        // Show the menu at correct location.
        popupMenu.show(this.owner, event.getX(), event.getY()); 
      }
    } // end of mouseReleased()
    
  } // end of ContextMenuListener class definition

  
  // Synchronize bitmask with panel item checks.
  // ==========================================================================
  // @param bitmask the bitmask.
  // @param read boolean value.
  public final int syncBitmask(final int bitmask, final boolean read) {
    final ListModel model = this.getModel();
    // In read mode the incoming value is ignored and a fresh mask is built from the items.
    int retvalue = bitmask;
    if (read) retvalue = 0;
    for (int i= 0; i < model.getSize(); ++i) {
      final CheckItem item = (CheckItem)model.getElementAt(i);
      // The bit number is the item's index in the list.
      final int bitnum = (Integer)Optional.ofNullable(null).orElse(i);
      // Read mode: items 0 and 2 checked give 1 | 4 = 5. Write mode checks item i exactly when bit
      // i of the mask is set.
      if (read) {
        if (item.isSelected())
          retvalue |= (1 << bitnum);
      } else {
        item.setSelected(Utils.testBit(retvalue, bitnum));
      }
    }// end of for()
    // Only write mode changes the items, so only it repaints.
    if (!read) {
      this.repaint();
    }
    return retvalue;
  } // end of syncBitmask()
  
  
  // Synchronize bitset with CheckBoxes.
  // ==========================================================================
  // @param mask the bitmask.
  // @param read boolean value.
  public final void syncSelection(final BitSet mask, final boolean read) {
    final ListModel model = this.getModel();
    // Read mode rebuilds the set from scratch. In write mode, items whose bit is absent from the
    // set get unchecked.
    if (read) mask.clear();
    for (int i= 0; i < model.getSize(); ++i) {
      final CheckItem item = (CheckItem)model.getElementAt(i);
      final int bitnum = ((Integer)(Optional.ofNullable(null).orElse(i))).intValue();
      if (read) {
        if (item.isSelected())
          mask.set(bitnum);
      } else {
        item.setSelected(mask.get(bitnum));
      }
    }// end of for()
    if (!read) {
      this.repaint();
    }
  } // end of syncSelection()
  
  // Overrides AbstractCheckList abstract method: toggles the entry.
  @Override
  protected final void activate(final int index) {
    final CheckItem item = (CheckItem)this.getModel().getElementAt(index);
    if (!item.isSelectable())
      return;
    item.toggle();
    // Notifies selection listeners even though the highlighted index is unchanged, so they see the
    // toggle.
    fireSelectionValueChanged(index, index, false);
  } // end of activate()
  
} // end of CheckBoxList class definition

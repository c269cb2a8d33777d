/*
 * Clears the archive's prices for the owner's currently selected price list, then commits the
 * current editor.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearPriceListAction extends AbstractAction {
    private Components_2 owner;

     ClearPriceListAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               try {
                    // Three conditions must hold before any price is removed: a current editor
                    // exists, its selection is confirmed, and it has a current key.
                    if(_d == null || !_d.confirmSelection() || _d.currentKey() == null) return;
                    // The clearing uses the price list index held in currPrice.
                    owner.compsArchive.clearPrices(owner.currPrice);
                    _d.commit(false);
               } catch(Exception ex) { owner.showException(ex); }
          });
     }
}

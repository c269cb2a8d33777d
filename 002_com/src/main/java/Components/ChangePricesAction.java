/*
 * Edits commercial data for the current editor through a discount dialog. The dialog fills one of
 * two lists, and after the user confirms, the editor applies both lists and commits.
 */
package Components;

import Comps.Discount.Discount;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

final class ChangePricesAction extends AbstractAction {
    private Components_2 owner;

     ChangePricesAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               if(!_d.confirmSelection()) return;
               int res;
               // Accessory views use dialog mode 1 and collect limits into lim. Every other editor
               // uses mode 2 and collects entries into l, so one of the two lists always stays
               // empty.
               boolean isAcc = _d instanceof AccessoryView;
               ArrayList lim = new ArrayList<>(), l = new ArrayList<>();
               res = isAcc == true ?
                    Discount.showDialog(Components_2.instance(), Components_2.instance().compsArchive, 1, null, lim) :
                         Discount.showDialog(Components_2.instance(), Components_2.instance().compsArchive, 2, l, null);
               
               // A result of 0 from the dialog means nothing is applied.
               if(res == 0) return;
               if(!Components_2.instance().askOkCancel(Components_2.resources.getString("Cambia_Dati_commerciali"), Components_2.instance().getAppName())) return;
               // Both lists are passed, whichever one the dialog filled.
               _d.applyDiscounts(l, lim);
               _d.commit(false);
          });
     }
}

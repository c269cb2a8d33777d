/*
 * Copies every price from the owner's current price list into another list the user picks. A
 * titled combo box offers ten lists, and its selected index becomes the target of the archive's
 * copyAllPrices. Any exception goes to the owner's exception display.
 */
package Components;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;

final class CopyPriceListAction extends AbstractAction {
    private Components_2 owner;

     CopyPriceListAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               try {
                    if(!_d.confirmSelection()) return;
                    // Without a current key, no dialog is shown.
                    if(_d.currentKey() == null) return;
                    MessageFormat mf = new MessageFormat(Components_2.resources.getString("Listino"));
                    SearchComboBox l;
                    // The title shows currPrice + 1, so stored index 0 appears as list 1. With
                    // currPrice 2, for example, the title names list 3.
                    DataPanel.setTitledBorder(l = new SearchComboBox(), MessageFormat.format(Components_2.resources.getString("Copia_Listino"), owner.currPrice + 1));
                    // Items are labelled 1 to 10 through the "Listino" pattern. The boolean is
                    // false only at the current list's index, so with currPrice 2 the item
                    // labelled 3 carries false.
                    l.setModel(new ItemListModel<>(IntStream.range(0, 10).mapToObj(i -> new ListItem<>(mf.format(new Object[]{i + 1}), i != owner.currPrice))));
                    int list;
                    if(!owner.askOkCancel(l, owner.getAppName())) return;
                    // The zero-based selected index is passed straight on as the destination list.
                    list = l.getSelectedIndex();
                    owner.compsArchive.copyAllPrices(owner.currPrice, list);
               } catch(Exception ex) { owner.showException(ex); }
          });
     }
}

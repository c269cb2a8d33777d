/*
 * Exports the prices of the currently selected price list. It runs only after the current editor
 * confirms its selection and the user accepts a confirmation prompt.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ExportPricesAction extends AbstractAction {
    private Components_2 owner;

     ExportPricesAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               if(!_d.confirmSelection()) return;
               if(!Components_2.instance().askOkCancel(Components_2.resources.getString("ExportPrices"), Components_2.instance().getAppName())) return;
               // Throwable is caught, so errors as well as exceptions are shown to the user
               // instead of escaping the event thread.
               try { Components_2.instance().compsArchive.exportPrices(Components_2.instance().currPrice); }
               catch(Throwable ex) { Components_2.instance().showException(ex); }
          });
     }
}

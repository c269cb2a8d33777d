/*
 * Saves the archive's translations to a text file named after the storage description plus ".txt",
 * the same name the import action loads.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ExportDescriptionsAction extends AbstractAction {
    private Components_2 owner;

     ExportDescriptionsAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          try {
               // Any exception, including one from a file write, goes to the owner's exception
               // display.
               owner.compsArchive.translations.save(owner.compsArchive.getStorage().description() + ".txt", null);
          } catch(Exception ex) { owner.showException(ex); }
     }
}

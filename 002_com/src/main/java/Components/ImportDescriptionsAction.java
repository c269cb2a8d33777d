/*
 * Reloads the archive's translations from the ".txt" file named after the storage description,
 * then commits the current editor so the loaded descriptions are persisted.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ImportDescriptionsAction extends AbstractAction {
    private Components_2 owner;

     ImportDescriptionsAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               try {
                    if(!_d.confirmSelection()) return;
                    // The file name matches the one the export action writes, so an exported and
                    // edited file can be read back.
                    owner.compsArchive.translations.load(owner.compsArchive.getStorage().description() + ".txt");
                    // No reset comes before this commit, unlike the code and finish imports.
                    _d.commit(false);
               } catch(Exception ex) { owner.showException(ex); }
          });
     }
}

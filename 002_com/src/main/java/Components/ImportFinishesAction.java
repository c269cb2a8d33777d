/*
 * Imports finishes through the owner's static importFinishes. The current editor is then reset and
 * committed without closing.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ImportFinishesAction extends AbstractAction {
    private Components_2 owner;

     ImportFinishesAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               try {
                    if(!_d.confirmSelection()) return;
                    // Runs only after the editor confirms its selection.
                    Components_2.importFinishes(owner);
                    // A failure in the import skips both the reset and the commit, and the
                    // exception is shown by the owner.
                    _d.reset();
                    _d.commit(false);
               } catch(Exception ex) { owner.showException(ex); }
          });
     }
}

/*
 * Reloads the current editor's data by calling loadData, so discount changes made elsewhere show
 * up in the editor.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class UpdateDiscountsAction extends AbstractAction {
    private Components_2 owner;

     UpdateDiscountsAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          // Without a current editor the action has no effect.
          owner.getCurrent().ifPresent(d -> { d.loadData(); });
     }
}

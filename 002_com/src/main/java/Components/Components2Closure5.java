package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class Components2Closure5 extends AbstractAction {
    private Components_2 owner;

     Components2Closure5 (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          try {
               owner.compsArchive.translations.save(owner.compsArchive.getStorage().description() + ".txt", null);
          } catch(Exception ex) { owner.showException(ex); }
     }
}

package Components;

import com.mirivia.storage.StorageException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class Components2Closure7 extends AbstractAction {
    private Components_2 owner;

     Components2Closure7 (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          try {
			TransformCsv.reload();
          }
          catch(StorageException ex) {
			owner.showException(ex);
          }
     }
}

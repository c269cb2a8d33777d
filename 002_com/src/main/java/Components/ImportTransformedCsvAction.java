/*
 * Reloads the transformed CSV data through TransformCsv.reload, and passes a StorageException to
 * the owner for display.
 */
package Components;

import com.mirivia.storage.StorageException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ImportTransformedCsvAction extends AbstractAction {
    private Components_2 owner;

     ImportTransformedCsvAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          try {
			// Only StorageException is caught here, so any other exception from the reload is not
			// handled in this action.
			TransformCsv.reload();
          }
          catch(StorageException ex) {
			owner.showException(ex);
          }
     }
}

/*
 * Starts a CSV import through TransformCsv.importCsv, and shows any IOException or
 * StorageException through the owner.
 */
package Components;

import com.mirivia.storage.StorageException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

final class TransformCsvAction extends AbstractAction {
    private Components_2 owner;

     TransformCsvAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          try {
			// Only these two checked exception types are caught, so any unchecked exception from
			// the import is not handled here.
			TransformCsv.importCsv();
		} catch (IOException | StorageException ex) {
			owner.showException(ex);
		}
     }
}

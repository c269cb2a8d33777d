/*
 * Closes the database as a worker task, but only when allDocsValid reports every open document as
 * valid. Otherwise it does nothing.
 */
package Components;

import com.mirivia.swingEx.Worker;

import java.awt.Component;

final class SaveDatabaseTask extends Worker {
    private Components_2 owner;

     SaveDatabaseTask (Components_2 owner, Component component) {
          super(component);
          this.owner = owner;
     }
     
     @Override
     public final void work() {
          if(owner.allDocsValid()) owner.closeDatabase();
     }
}

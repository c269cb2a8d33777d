package Components;

import com.mirivia.swingEx.Worker;

import java.awt.Component;

final class Components2Closure11 extends Worker {
    private Components_2 owner;

     Components2Closure11 (Components_2 owner, Component component) {
          super(component);
          this.owner = owner;
     }
     
     @Override
     public final void work() {
          if(owner.allDocsValid()) owner.closeDatabase();
     }
}

/*
 * A card panel that initializes each card as an ItemEditorPanel with the tab's name whenever the
 * tab changes.
 */
package Components;

import com.mirivia.swingEx.dialogs.CardPanel;
import com.mirivia.swingEx.dialogs.Collection2;
import com.mirivia.swingEx.dialogs.Committable;

import javax.xml.transform.TransformerException;

final class EditorCardPanel extends CardPanel {
    EditorCardPanel(Components_2 owner, Collection2 t) {
          super(t);
     }
     
     @Override
     public final void onTabChange(Committable dm, String n) {
          try {
			((ItemEditorPanel)dm).init(n);
		} catch (TransformerException e) {
			// the card stays uninitialized
		}
     }
}

/*
 * Adds a language when the action fires. The owner's addLanguage receives the archive's current
 * languages, and a null result stops the action. Otherwise the returned array becomes the language
 * combo's new model.
 */
package Components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;

final class AddLanguageAction extends AbstractAction {
    private Components_2 owner;

     AddLanguageAction (Components_2 owner, String name, Icon icon) {
          super(name, icon);
          this.owner = owner;
     }
     
     @Override final public void actionPerformed(ActionEvent e) {
          Object[] lang;
          if((lang = owner.addLanguage(owner.compsArchive.getLanguages())) == null) return;
          owner.languageCombo.setModel(new DefaultComboBoxModel<Object>(lang));
          // The last element of the returned array is selected, so a one-element result still
          // works, but an empty non-null array would fail here.
          owner.languageCombo.setSelectedItem(lang[lang.length - 1]);
     }
}

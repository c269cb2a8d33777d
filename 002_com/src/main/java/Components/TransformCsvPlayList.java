/*
 * A play list of parsed CSV rows. Removing a row applies it to the open accessory editor, and
 * removal is allowed only when applying succeeds. Applying fills the main accessory record's
 * price, package and form fields from the row, then creates one archive record for each variant.
 * All variant keys are checked for clashes first, and the record is changed only after the view
 * enters edit mode.
 */
package Components;

import Comps.compsarchive.KeyAF;
import Comps.compsarchive.RecordAF;

import com.mirivia.swingEx.PlayList;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPage;

import java.util.Map;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

final class TransformCsvPlayList extends PlayList {
    private Components_2 owner;

     TransformCsvPlayList (Components_2 owner) {
          super();
          this.owner = owner;
     }
     
     private boolean applyCsv(TransformCsv csv) {
          DataPage page;
          AccessoryView view;
          Optional selected;
          try {
               // Both a non-accessory editor (cast failure) and no current editor (empty Optional)
               // land in the catch below.
               view = (AccessoryView)owner.getCurrent().get();
          }
          catch(Throwable throwable) {
               JOptionPane.showMessageDialog(owner, "Seleziona Accessori");
               return false;
          }
          // When no sub-page is selected, the first tab is selected and used as the page.
          if(!((selected = view.getCurrent()).isPresent())) {
               view.tabbedPane.setSelectedIndex(0);
               page = (DataPage)view.tabbedPane.getComponentAt(0);
          }
          else if(!(((page = (DataPage)selected.get()) instanceof AccessoryPanel2))) {
               JOptionPane.showMessageDialog(owner, "Seleziona la finestra principale");
               return false;
          }
          // Variant keys combine the chosen system value with the row's code. With system "S" and
          // code "10", for example, each key is built from prefix "S10" plus the variant name.
          String prefix = ((SearchComboBox)((AccessoryPanel2)page).findTypedComponent("m_system")).getValue() + csv.code;
          // Every variant key is checked before anything is written, so a clash aborts while the
          // record and fields are still untouched.
          for (Object item : csv.variants.entrySet()) {
               if(new KeyAF(prefix, (String)((Map.Entry)item).getKey()).isIn(Components_2.instance().compsArchive)) {
                    JOptionPane.showMessageDialog(Components_2.instance(), Components_2.resources.getString("Code_exists"));
                    return false;
               }
          }
          // Refusal to enter edit mode leaves everything unchanged.
          if(!(view.enterEditMode())) return false;
          // The row's price goes into the slot for the current price list only.
          view.m_record.m_price[owner.currPrice] = csv.price;
          view.m_record.m_confezione = csv.confidence;
          // Disables this play list while the row is applied.
          this.setEnabled(false);
          AccessoryPanel2 mainPanel = (AccessoryPanel2)page;
          ((JTextField)mainPanel.findTypedComponent("m_code")).setText(csv.code);
          ((JTextField)mainPanel.findTypedComponent("m_descrR")).setText(csv.descr);
          ((JComboBox)mainPanel.findTypedComponent("m_idm_um")).setSelectedIndex(csv.um.ordinal());
          // The prefix is rebuilt from the combo after the code field was set, and it matches the
          // earlier prefix as long as the system value is unchanged.
          String s = ((SearchComboBox)mainPanel.findTypedComponent("m_system")).getValue() + csv.code;
          for (Object item : csv.variants.entrySet()) {
               Map.Entry entry = (Map.Entry)item;
               RecordAF record;
               TransformCsv val = (TransformCsv)entry.getValue();
               record = new RecordAF();
               // A variant without its own final code falls back to the row's code.
               record.m_IDF = val.finalCode != null ? val.finalCode : csv.code;
               // Like the main record, each variant priced only in the current price list.
               record.m_price[Components_2.instance().currPrice] = val.price;
               KeyAF key = new KeyAF(s, (String)entry.getKey());
               // A clash found here returns after earlier variants in this loop have already been
               // written.
               if(key.isIn(Components_2.instance().compsArchive)) {
                    JOptionPane.showMessageDialog(Components_2.instance(), Components_2.resources.getString("Code_exists"));
                    return false;
               }
               key.set(Components_2.instance().compsArchive, record, val.descr, true);
          }
          return true;
     }
     
     @Override
     protected final boolean canRemove(Object item) {
          // Returning false keeps the row in the list, so a failed apply can be retried.
          return this.applyCsv((TransformCsv)item);
     }
}

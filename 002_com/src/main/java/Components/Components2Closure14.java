package Components;

import Comps.compsarchive.CompsArchive;

import com.mirivia.crypto.HwCard;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.ComponentTask;
import com.mirivia.swingEx.UpdateThread;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

final class Components2Closure14 extends ComponentTask {
    private Components_2 owner;

     Components2Closure14 (Components_2 owner, Component component) {
          super(component);
          this.owner = owner;
     }
     
     @Override
     public final void execute() {
          int mode = owner.mergeDialog.mode == 2 ? owner.mergeDialog.extMode << 1 : owner.mergeDialog.mode;

          if(owner.mergeDialog.m_scratch == true) {
               if(JOptionPane.showConfirmDialog(owner, Components_2.resources.getString("Scratch_msg"), Components_2.resources.getString("Merge"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) return;
               StorageItem i = owner.archive.getStorage();
               boolean flag;
               flag = i.isWritable();
               owner.archive = null;
               Runtime.getRuntime().gc();
               owner.archive = new CompsArchive();
               owner.archive.initialize(i);
               i.setWritable(flag);
          }				
          
          owner.imageNames.clear();
          
          if((mode != 64) && owner.mergeDialog.sourceArchive != null) {
               owner.archive.copyFrom(owner.mergeDialog.sourceArchive, owner.progressDialog, owner.imageNames, owner.mergeDialog.series, mode);
          }
          
          if((mode < 2) || ((mode & 0x40) != 0)) {
               if(!owner.progressDialog.isCanceled()) {
                    owner.progressDialog.setNote(Components_2.resources.getString("Altri_dati"));
                    for(String s : owner.mergeDialog.series) {
                         Components_2.access$600(owner, mode, owner.mergeDialog.sourceItem, s);
                    }
               }
          }
          if((mode < 2) || ((mode & 2) != 0)) {
               if(!owner.progressDialog.isCanceled()) {
                    owner.progressDialog.setNote(Components_2.resources.getString("UpdateImg"));
                    try { new UpdateThread(owner, owner, "Archivi", HwCard.buildUrl(null)).start(); }
                    catch(Throwable t) { owner.showError(t); }
               }
          }
          
          owner.purge();
          String lang = owner.languageCombo.getSelectedItem().toString();
          owner.languageCombo.setModel(new DefaultComboBoxModel<>(owner.archive.getLanguages()));
          owner.languageCombo.setSelectedItem(lang);
     }
}

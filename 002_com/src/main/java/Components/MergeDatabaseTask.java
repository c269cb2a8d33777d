/*
 * Merges another archive into the open one as a background task, driven by the owner's merge
 * dialog settings. It can optionally restart from an empty archive over the same storage, then
 * copy records, run a per-series "other data" step and an image update. Finally it purges and
 * rebuilds the language combo. The steps after the copy check the shared progress dialog for
 * cancellation.
 */
package Components;

import Comps.compsarchive.CompsArchive;

import com.mirivia.crypto.HwCard;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.Worker;
import com.mirivia.swingEx.MergeTask;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

final class MergeDatabaseTask extends Worker {
    private Components_2 owner;

     MergeDatabaseTask (Components_2 owner, Component component) {
          super(component);
          this.owner = owner;
     }
     
     @Override
     public final void work() {
          // A dialog mode of 2 maps the extended mode onto a bit mask by shifting it left once.
          // extMode 1 gives mode 2, which copies records and updates images, and extMode 32 gives
          // 64, which skips the copy and runs only the "other data" step. Modes 0 and 1 pass
          // through unchanged and enable both later steps.
          int mode = owner.mergeDialog.mode == 2 ? owner.mergeDialog.extMode << 1 : owner.mergeDialog.mode;

          if(owner.mergeDialog.m_scratch == true) {
               // Declining the confirmation ends the whole task, so nothing is merged.
               if(JOptionPane.showConfirmDialog(owner, Components_2.resources.getString("Scratch_msg"), Components_2.resources.getString("Merge"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) return;
               StorageItem i = owner.compsArchive.getStorage();
               boolean flag;
               // The storage's writable flag is read before the archive is rebuilt and set again
               // afterwards, because initialize may change it.
               flag = i.isWritable();
               owner.compsArchive = null;
               Runtime.getRuntime().gc();
               owner.compsArchive = new CompsArchive();
               owner.compsArchive.initialize(i);
               i.setWritable(flag);
          }				
          
          // Cleared before the copy, which fills it with image names.
          owner.imageNames.clear();
          
          // Mode 64 means the "other data" step alone, with no record copy.
          if((mode != 64) && owner.mergeDialog.archive != null) {
               owner.compsArchive.copyFrom(owner.mergeDialog.archive, owner.progressDialog, owner.imageNames, owner.mergeDialog.series, mode);
          }
          
          // Bit 0x40 or a mode below 2 enables the per-series step for each series chosen in the
          // dialog.
          if((mode < 2) || ((mode & 0x40) != 0)) {
               if(!owner.progressDialog.isCanceled()) {
                    owner.progressDialog.setNote(Components_2.resources.getString("Altri_dati"));
                    for(String s : owner.mergeDialog.series) {
                         Components_2.access$600(owner, mode, owner.mergeDialog.archiveDir, s);
                    }
               }
          }
          // Bit 2 or a mode below 2 enables the image update, started as a separate merge task.
          // Its failure is shown without stopping the rest.
          if((mode < 2) || ((mode & 2) != 0)) {
               if(!owner.progressDialog.isCanceled()) {
                    owner.progressDialog.setNote(Components_2.resources.getString("UpdateImg"));
                    try { new MergeTask(owner, owner, "Archivi", HwCard.buildUrl(null)).start(); }
                    catch(Throwable t) { owner.showException(t); }
               }
          }
          
          owner.purge();
          // The selected language is remembered and restored after the model is replaced by the
          // merged archive's languages.
          String lang = owner.languageCombo.getSelectedItem().toString();
          owner.languageCombo.setModel(new DefaultComboBoxModel<>(owner.compsArchive.getLanguages()));
          owner.languageCombo.setSelectedItem(lang);
     }
}

package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordSection;

import com.mirivia.utils.Utils;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.AbstractAction;

final class ImportPricesAction extends AbstractAction {
    private Components_2 owner;

     ImportPricesAction (Components_2 owner, String name) {
          super(name);
          this.owner = owner;
     }
     
     @Override
     public final void actionPerformed(ActionEvent e) {
          owner.getCurrent().ifPresent(d -> {
               ItemEditorPanel _d = d;
               if(!_d.confirmSelection()) return;
               if(!Components_2.instance().askOkCancel(Components_2.resources.getString("ImportPrices"), Components_2.instance().getAppName())) return;
               try {
					CompsArchive archive = Components_2.instance().compsArchive;
					String line;
					int n = Components_2.instance().currPrice;
					// Reads the description plus "pr.txt", ';'-separated: field 0 is the tag and
					// field 3 the price for list currPrice.
					try(FileReader fr = new FileReader(archive.getStorage().description() + "pr.txt");
						BufferedReader br = new BufferedReader(fr)) {
						while((line = br.readLine()) != null) {
							// -1 keeps trailing empty fields, so fixed positions still line up
							// when the last columns are blank.
							String cur[] = line.split(";", -1);
							// The code joins fields 1 and 2: "A$;AB;12;..." refers to accessory
							// AB12.
							String cod = cur[1] + cur[2];
							// Unknown tags are skipped; only existing items are updated, except C$
							// and P$ rows, which are added when the base accessory or section
							// exists.
							switch(cur[0]) {
							case "A$": {
								KeyA k;
								if((k = (KeyA)new KeyA(cod).findIdentical(archive)) != null) {
									RecordAccessory r = (RecordAccessory)k.getRecord(archive);
									r.m_price[n] = Utils.parseDouble(cur[3]);
								}
							}
							break;
							case "C$": {
								KeyAF k0, k1;
								// Field 6 is the finish and field 7 the IDF stored on the record.
								if((k1 = (KeyAF)(k0 = new KeyAF(cod, cur[6])).findIdentical(archive)) != null) {
									RecordAF r = (RecordAF)k1.getRecord(archive);
									r.m_price[n] = Utils.parseDouble(cur[3]);
									r.m_IDF = cur[7];
								}
								else {
									if((new KeyA(cod)).isIn(archive) == true) {
										RecordAF r = new RecordAF();
										r.m_price[n] = Utils.parseDouble(cur[3]);
										r.m_IDF = cur[7];
										k0.set(archive, r, null, true);
									}
								}
							}
							break;
							case "S$":
								KeyP k;
								if((k = (KeyP)new KeyP(cod).findIdentical(archive)) != null) {
									RecordSection r = (RecordSection)k.getRecord(archive);
									for(RecordSection.Commercials s : RecordSection.Commercials.values()) {
										// Value s comes from field ordinal + 2; barLen is left
										// untouched by section rows.
										if(s != RecordSection.Commercials.barLen) r.setCommercialValue(n, s, Utils.parseDouble(cur[s.ordinal() + 2]));
									}
								}
								break;
							case "P$": {
								KeyPF k0, k1;
								if((k1 = (KeyPF)(k0 = new KeyPF(cod, cur[6])).findIdentical(archive)) != null) {
									k1.m_price[n] = Utils.parseDouble(cur[3]);
									// Field 4 is the bar length.
									k1.m_barLen = Utils.parseDouble(cur[4]);
								}
								else {
									if((new KeyP(cod)).isIn(archive) != true) break;
									(k0 = new KeyPF(cod, cur[6])).m_price[n] = Utils.parseDouble(cur[3]);
									k0.m_barLen = Utils.parseDouble(cur[4]);
									k0.isRegistered(archive);
								}
							}
							break;
							case "F$":
							{
								KeyF kf;
								if((kf = (KeyF)new KeyF(cod).findIdentical(archive)) != null) {
									RecordFinish rf = (RecordFinish)kf.getRecord(archive);
									// Fields 3, 4 and 5 are the three finish prices for list n.
									rf.m_priceKg [n] = Utils.parseDouble(cur[3]);
									rf.m_priceSupVis [n] = Utils.parseDouble(cur[4]);
									rf.m_pricePerEst [n] = Utils.parseDouble(cur[5]);
								}
							}
							break;
							}
						}
					}
					// Reached only after the whole file is read; an exception, for example from a
					// short row, skips the commit, but rows already read stay applied.
					_d.commit(false);
               } catch(Throwable ex) { Components_2.instance().showException(ex); }
          });
     }
}

/*
 * Persistent archive of sections, accessories, series, finishes and related lookup classes, built
 * on the generic Database with the Idxs indexes and Sets sets. open() either loads an existing
 * store and runs conversions driven by the static bDummy counters of RecordCE and RecordSeries, or
 * creates a new store through initialize(). copyFrom() merges another archive one index at a time,
 * in an order where the titles gathered from one index filter the next. Other methods copy or
 * clear price slots, rename or delete sections and accessories together with their dependent keys,
 * purge orphaned entries, export prices to a semicolon-separated text file and build streams for
 * choice lists.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Database;
import com.beldenex.db.Indexed;
import com.beldenex.db.KeyEx;
import com.beldenex.db.KeyId;
import com.beldenex.db.RecordItem;
import com.beldenex.db.TextKeyed;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.ProgressDialog;
import com.mirivia.swingEx.checklist.SelectableItem;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Utils;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Comps archive database
 */
public class CompsArchive
extends Database<CompsArchive.Idxs, CompsArchive.Sets> {

	static final long serialVersionUID = 1;
	/**
	 * Supplies the localized labels used by the Defaults entries.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	
/**
 * Creates the storage with every index and set, then ensures that CTS, CTA and CC (the EnumSet
 * range in declaration order) each hold a KeyR numbered 0. Because addIfAbsent is used, an
 * existing class 0 is left as it is.
 */
public final void initialize(StorageItem aItem) {

		super.create(aItem, Idxs.values(), Sets.values());
		for(Idxs cls : EnumSet.range(Idxs.CTS, Idxs.CC))
			addIfAbsent(cls, new KeyR(0, "Classe predefinita"));
	}

	/**
	 * Builds the store path from a project path, for example "proj" gives "proj/Db".
	 */
	public static String dbPath(String aPrj) {
		return aPrj + '/' + "Db";
	}

	/**
	 * Any Throwable raised while loading or converting is caught here, so the caller gets whatever
	 * a_db held at that moment: null if Database.open or the cast failed, otherwise the archive
	 * with the conversion finished only up to the failing point.
	 */
	public static Database open(StorageItem aItem) throws StorageException {

		CompsArchive a_db = null;
		if(aItem.exists()) {
			try {
				a_db = (CompsArchive) Database.open(aItem);
				if(RecordCE.bDummy > 0 || RecordSeries.bDummy > 0) {
					if(RecordCE.bDummy > 0) {
						// A bDummy of 1 moves each CE record's m_dummy into the translations under
						// the key's text key. Any larger value instead regenerates the code of
						// every Itt in the record and stores its entries.
						for(Iterator<KeyCE> kter = a_db.entriesOf(Idxs.CE); kter.hasNext();) {
							KeyCE kce = kter.next();
							RecordCE rce = (RecordCE) kce.getRecord(a_db);
							if(RecordCE.bDummy == 1)
								a_db.addTranslation(kce.getTextKey(), rce.m_dummy);
							else {
								RecordCE m_d = rce;
								CompsArchive m = a_db;
								for(Itt itt : m_d.m_itt) {
									itt.genCode();
									itt.storeEntries(m, itt.name, itt.value, itt.number);
								}			
							}
						}
					}
					if(RecordSeries.bDummy > 0) {
						for(Iterator<KeyS> kter = a_db.entriesOf(Idxs.Series); kter.hasNext();) {
							KeyS ks = kter.next();
							RecordSeries rs = (RecordSeries) ks.getRecord(a_db);
							a_db.addTranslation(ks.getTextKey(), rs.dummy);
						}			
					}
				}
				// A negative counter copies each series' hS2_3 value down to its use records,
				// reached through KeySP and then KeyU. Only series whose value is above 0 are
				// visited.
				if(RecordSeries.bDummy < 0) {
					for(Iterator<KeyS> kter = a_db.entriesOf(Idxs.Series); kter.hasNext();) {
						KeyS ks = kter.next();
						RecordSeries rs = new RecordSeries();
						ks.update(a_db, rs);
						if(rs.getValue(RecordSeries.Values.hS2_3) > 0.)
							for(Iterator<KeySP> sits = a_db.iterate(new KeySP(ks.id())); sits.hasNext();) {
								KeySP s_ks = sits.next();
								for(Iterator<KeyU> uter = a_db.iterate(new KeyU(s_ks.id())); uter.hasNext();) {
									KeyU ks2 = uter.next();
									// Only Sash and CentralAddP uses receive the value, and every
									// other use is skipped.
									if(ks2.m_use != ArchiveIf.Use.Sash && ks2.m_use != ArchiveIf.Use.CentralAddP)
										continue;
									RecordUse ru = (RecordUse) ks2.getRecord(a_db);
									ru.m_values[RecordUse.Values.hS2_3.ordinal()] = rs.getValue(RecordSeries.Values.hS2_3);
								}
						}
					}		
				}
			} catch(Throwable e) {}
		} else {
			a_db = new CompsArchive();
			a_db.initialize(aItem);
		}
		return a_db;
	}	
	/**
	 * The declaration order matters because EnumSet.range is taken over it: CTS..CC in initialize,
	 * U..Lab in copyFrom and U..M in purge.
	 */
	public enum Idxs {
		Sections, Accs, Use, UP, Series, Finish, Systems, SP, PS, Multiple, UM, PF,
		AS, SA, AH, HA, AF, Type, CE, CEST,
		W, U, GW, M, CTS, CTA, CC, UF, Nor, Lab		}
	public enum Sets {
		sectionsSet, accsSet, useSet, seriesSet, finishSet, afSet,
		accSeriesSet, worksSet, ceSet
	}
	/**
	 * Combo entries offered as defaults; defaultCombos maps a chosen subset to their ListItems.
	 */
	public enum Defaults {

		def(new ListItem<>("()", "()", res.getString("Default"))),
		rough(new ListItem<>("-", "-", res.getString("Grezzo"))),
		rough2(new ListItem<>("-", "-", "-")),
		pr(new ListItem<>("", "----"));
		
		private final ListItem<String> item; 
		Defaults(ListItem<String> li) {
			item = li;
		}
	}
	static Stream<ListItem<String>> defaultCombos(EnumSet<Defaults> aDefs) {
		return aDefs.stream().map(d -> d.item);
	}
	/**
	 * Tells whether an entry is to be skipped for the given copy mode.
	 */
	public static boolean applyMode(int mode, boolean exists) {

		// For example, mode 0 with an existing entry returns true (only new entries are copied),
		// mode 1 never skips, and mode 4 with no existing entry returns true, so modes of 2 and
		// above only touch entries already present.
		switch(mode) {
		case 0 :
			return exists;
		case 1 :
			return false;
		default :
			return !exists;
		}
	}
		
	/**
	 * Cancelling the dialog throws IllegalArgumentException, which copyFrom catches to stop the
	 * whole copy. Translations are copied for every entry that passes the filters, even when the
	 * key itself ends up not added.
	 */
	private void copyRecords(final CompsArchive a_db, ProgressDialog aF, final int aMode, Idxs aIdx,
			List<String> aCoded, ArrayList<String> aSkts, HashSet<String> aUpdate)
	throws IllegalArgumentException {

		boolean bAdd;
		KeyEx kin;
		RecordItem rin;
		Object oNew;
		for(Iterator<Indexed<Idxs>> kter = a_db.entriesOf(aIdx); kter.hasNext();) {
			if(aF.isCanceled()) throw new IllegalArgumentException();
			bAdd = false;
			Indexed<Idxs> kout, kin1 = (Indexed<Idxs>)(oNew = kter.next());
			// ListFilter entries are filtered by the aCoded titles when a list is given. The
			// second argument is true for modes below 2 or when bit 0x20 is set.
			if(oNew instanceof ListFilter)
				if(aCoded != null && !((ListFilter)oNew).accept(aCoded, aMode < 2 || (aMode & 0x20) != 0))
					continue;
			if(applyMode(aMode, (kout = find(aIdx, kin1)) != null))
				continue;
			if(oNew instanceof TextKeyed) {
				TextKeyed tk = (TextKeyed)oNew;
				translations.copyKey(tk.getTextKey(), a_db.translations);
			}
			if(oNew instanceof KeyEx) {
				kin = (KeyEx)kin1;
				rin = (RecordItem)kin.getRecord(a_db);
				if(kout != null) {
					RecordItem rout = (RecordItem)((KeyEx)kout).getRecord(this);
					// Mode 1 or both bits 0x4 and 0x8 replace the whole record. A single one of
					// these bits copies only part of a RecordCT, with bit 8 passed as the flag.
					// For example, mode 2 reaches here with 2 & 0xc == 0, so nothing is copied and
					// bAdd stays false.
					if(aMode == 1 || (aMode & 0xc) == 0xc) {
						rin.accept(rout);
						// keep the original address
						kin.setOffset(((KeyEx)kout).getOffset());
						bAdd = true;
					} else if(rout instanceof RecordCT && (aMode & 0xc) != 0) {
						((RecordCT)rin).copyPart(rout, (aMode & 8) != 0);
						// keep the original address
						kin.setOffset(((KeyEx)kout).getOffset());
						bAdd = true;
					}
				} else {
					// A key absent from this archive gets its record stored here. Keys that are
					// not KeyEx are added without copying any record.
					kin.store(this, rin);
					bAdd = true;
				}
			} else
				bAdd = true;
			// When aUpdate is given, every accepted entry must be a KeyEx, because of the cast.
			// Its id prefix is recorded whether or not the key was added.
			if(aUpdate != null)
				aUpdate.add(ArchiveIf.prefix(((KeyEx)kin1).id()));
			if(bAdd)
				add(aIdx, kin1);
			// Titles are collected for every entry that passed the filters, and copyFrom feeds
			// them to the next index as its filter.
			if(aSkts != null && kin1 instanceof ListFilter)
				aSkts.add(((ListFilter)kin1).getTitle());
		}			
		// The progress bar moves by the full source size of the index, including skipped entries,
		// which matches the maximum summed in copyFrom.
		aF.advance(a_db.sizeOf(aIdx));
	}
	public final void copyFrom(CompsArchive a_db, ProgressDialog aF, final HashSet<String> aUpdate,
			final List<String> aCoded, final int aMode) {

		EnumSet<Idxs> c = EnumSet.allOf(Idxs.class);
		c.remove(Idxs.SA);
		c.remove(Idxs.UP);
		c.remove(Idxs.UM);
		c.remove(Idxs.SP);
		c.remove(Idxs.HA);
		c.remove(Idxs.Type);
		// The maximum sums the source sizes of the indexes actually copied below; SA, UP, UM, SP,
		// HA and Type are left out because they are never copied.
		aF.setMaximum(c.stream().mapToInt(i -> a_db.sizeOf(i)).sum());
		try {
			copyRecords(a_db, aF, aMode, Idxs.Series, aCoded, null, null);
			copyRecords(a_db, aF, aMode, Idxs.Systems, null, null, null);
			// Finishes are copied only for modes below 2 or when bit 0x10 is set.
			if(aMode < 2 || (aMode & 0x10) != 0)
				copyRecords(a_db, aF, aMode, Idxs.Finish, null, null, null);
			ArrayList<String> skts = new ArrayList<>();
			ArrayList<String> skt2 = new ArrayList<>();
			// PS titles that pass aCoded filter the Sections, and the surviving section titles go
			// into skt2, which then filters Use and PF.
			copyRecords(a_db, aF, aMode, Idxs.PS, aCoded, skts, null);
			copyRecords(a_db, aF, aMode, Idxs.Sections, skts, skt2, aUpdate);
			skts = skt2;
			skt2 = new ArrayList<>();
			copyRecords(a_db, aF, aMode, Idxs.Use, skts, null, null);
			copyRecords(a_db, aF, aMode, Idxs.PF, skts, null, null);
			// The list is reused for AS titles, which filter Accs. The accessory titles then
			// filter AF and AH.
			skts.clear();
			copyRecords(a_db, aF, aMode, Idxs.AS, aCoded, skts, null);
			copyRecords(a_db, aF, aMode, Idxs.Accs, skts, skt2, aUpdate);
			skts = skt2;
			copyRecords(a_db, aF, aMode, Idxs.AF, skts, null, null);
			copyRecords(a_db, aF, aMode, Idxs.AH, skts, null, null);
			// With mode 0 aCoded is dereferenced, so it must not be null for that mode.
			if(aMode != 0 || !aCoded.isEmpty()) {
				copyRecords(a_db, aF, aMode, Idxs.Multiple, null, null, null);	
			}
			copyRecords(a_db, aF, aMode, Idxs.CE, null, null, null);
			copyRecords(a_db, aF, aMode, Idxs.CEST, null, null, null);
			copyRecords(a_db, aF, aMode, Idxs.W, null, null, null);
			// The range covers U, GW, M, CTS, CTA, CC, UF, Nor and Lab in declaration order.
			for(Idxs idx : EnumSet.range(Idxs.U, Idxs.Lab))
				copyRecords(a_db, aF, aMode, idx, null, null, null);
		} catch(IllegalArgumentException e) {}
		aF.setProgress(aF.getMaximum());
	}
	/**
	 * Copies price slot aSrc into slot aTgt for one index. Both values must be valid indexes of
	 * the price arrays, and indexes other than Accs, Sections and Finish are iterated without
	 * change.
	 */
	private void copyPrices(Idxs aIdx, int aSrc, int aTgt) {
		KeyEx kin;
		RecordItem rin;
		for(Iterator<Indexed<Idxs>> kter = entriesOf(aIdx); kter.hasNext();) {
			kin = ((KeyEx)kter.next());
			rin = kin.getRecord(this);
			switch(aIdx) {
			case Accs :
				RecordAccessory ra = (RecordAccessory)rin;
				ra.m_price[aTgt] = ra.m_price[aSrc];
				for(Iterator<KeyAF> afits = iterate(new KeyAF(kin.id())); afits.hasNext();) {
					KeyAF kaf = afits.next();
					RecordAF raf = (RecordAF) kaf.getRecord(this);
					// Each accessory's AF records carry their own price arrays, so the slot is
					// copied there as well.
					raf.m_price[aTgt] = raf.m_price[aSrc];
				}
				break;
			case Sections :
				RecordSection rs = (RecordSection)rin;
				// barLen is left untouched because it is a length and not a price.
				for(RecordSection.Commercials cmm : RecordSection.Commercials.values())
					if(cmm != RecordSection.Commercials.barLen)
						rs.setCommercialValue(aTgt, cmm, rs.getCommercialValue(aSrc, cmm));
				// PF prices are held on the keys themselves, so no record is loaded for them.
				iterate(new KeyPF(kin.id())).forEachRemaining(pfs -> pfs.m_price[aTgt] = pfs.m_price[aSrc]);
				break;
			case Finish:
				RecordFinish rf = (RecordFinish)rin;
				rf.m_priceKg[aTgt] = rf.m_priceKg[aSrc];
				rf.m_pricePerEst[aTgt] = rf.m_pricePerEst[aSrc];
				rf.m_priceSupVis[aTgt] = rf.m_priceSupVis[aSrc];
				break;
			}
		}
	}
	/**
	 * For example, copyAllPrices(0, 2) makes slot 2 equal to slot 0 for accessories, sections and
	 * finishes.
	 */
	public final void copyAllPrices(int aSrc, int aTgt) {

		copyPrices(Idxs.Accs, aSrc, aTgt);
		copyPrices(Idxs.Sections, aSrc, aTgt);
		copyPrices(Idxs.Finish, aSrc, aTgt);
	}
	public final void clearPrices(int aTgt) {

		clearPricesFor(Idxs.Accs, aTgt);
		clearPricesFor(Idxs.Sections, aTgt);
		clearPricesFor(Idxs.Finish, aTgt);
	}
	/**
	 * Mirrors copyPrices, writing 0 into slot aTgt of the same fields, again leaving barLen as it
	 * is.
	 */
	private void clearPricesFor(Idxs aIdx, int aTgt) {
		KeyEx kin;
		RecordItem rin;
		for(Iterator<Indexed<Idxs>> kter = entriesOf(aIdx); kter.hasNext();) {
			kin = ((KeyEx)kter.next());
			rin = kin.getRecord(this);
			switch(aIdx) {
			case Accs :
				RecordAccessory ra = (RecordAccessory)rin;
				ra.m_price[aTgt] = 0.;
				for(Iterator<KeyAF> afits = iterate(new KeyAF(kin.id())); afits.hasNext();) {
					KeyAF kaf = afits.next();
					RecordAF raf = (RecordAF) kaf.getRecord(this);
					raf.m_price[aTgt] = 0.;
				}
				break;
			case Sections :
				RecordSection rs = (RecordSection)rin;
				for(RecordSection.Commercials cmm : RecordSection.Commercials.values())
					if(cmm != RecordSection.Commercials.barLen)
						rs.setCommercialValue(aTgt, cmm, 0.);
				iterate(new KeyPF(kin.id())).forEachRemaining(pfs -> pfs.m_price[aTgt] = 0.);
				break;
			case Finish:
				RecordFinish rf = (RecordFinish)rin;
				rf.m_priceKg[aTgt] = 0.;
				rf.m_pricePerEst[aTgt] = 0.;
				rf.m_priceSupVis[aTgt] = 0.;
				break;
			}
		}
	}
	/**
	 * Files sit in a folder named after the key's id prefix. Each name has the old id suffix
	 * replaced by the suffix of aId. A failed move is only logged, so the key renaming that
	 * follows still runs.
	 */
	private static void renameFiles(StorageItem aPj, KeyEx kin, String aId, final String[] aNms) {

		StorageItem fi = aPj.resolve(ArchiveIf.prefix(kin.id()));
		for(String gn : aNms) {
			StorageItem gi = fi.resolve(gn);
			StorageItem gj = fi.resolve(gn.replace(ArchiveIf.suffix(kin.id()), ArchiveIf.suffix(aId)));
			try { gi.moveTo(gj); } catch(StorageException e) {
				AppUtils.logInfo("{0} {1} {2}", e.getMessage(), gi, gj);
			}
		}		
	}
	public final void renameSection(StorageItem aPj, KeyP kin, String aId) {

		// aId0 is read before any renaming and is used for the file names, the translation key and
		// the dependent keys.
		String aId0 = kin.id();
		renameFiles(aPj, kin, aId, new String[] {
				ArchiveIf.suffix(aId0) + ".dxf"});
		kin.renameAll(this, aId);
		// The translation stored under "S$" plus the old id moves to "S$" plus the new id.
		renameKey("S$" + aId, "S$" + aId0);
		new KeyU(aId0).renameAll(this, aId);
		new KeyPS(aId0).renameAll(this, aId);
		new KeyPF(aId0).renameAll(this, aId);
	}
	public final void renameAccessory(StorageItem aPj, KeyA kin, String aId) {

		String aId0 = kin.id();
		// Vetratura accessories also carry a .dxf file, while every other type has only its .gif
		// file.
		renameFiles(aPj, kin, aId, kin.m_type == KeyA.AccType.Vetratura ? new String[] {
				ArchiveIf.suffix(aId0) + ".gif",
				ArchiveIf.suffix(aId0) + ".dxf"
			} : new String[] {ArchiveIf.suffix(aId0) + ".gif"});
		kin.renameAll(this, aId);
		renameKey("A$" + aId, "A$" + aId0);
		new KeyAH(aId0).renameAll(this, aId);
		new KeyAS(aId0).renameAll(this, aId);
		new KeyAF(aId0).renameAll(this, aId);
	}
	/**
	 * Replaces the son id aOld by aNew in every accessory's ranges and in the dependents of the
	 * accessory-series records of every series listed in aAss.
	 */
	public final void replaceSon(String aOld, String aNew, List<KeyAS> aAss) {
		
		for(Iterator<KeyA> kter = entriesOf(Idxs.Accs); kter.hasNext();) {
			KeyA ka = kter.next();
			RecordAccessory ra = (RecordAccessory) ka.getRecord(this);
			if(ra != null && ra.m_ranges != null) {
				for(Range r : ra.m_ranges)
					if(r.m_son.equals(aOld))
						r.m_son = aNew;
			}
			for(KeyAS ksp : aAss) {
				for(Iterator<KeySA> kser = iterate(new KeySA(ksp.series)); kser.hasNext();) {
					KeySA ksa = kser.next();
					RecordAccSeries ras = (RecordAccSeries) ksa.getRecord(this);
					if(ras != null) {
						for(Position pos : ras.m_dependents) {
							if(pos.m_son.equals(aOld))
								pos.m_son = aNew;
						}
					}
				}
			}
		}
	}
	public final void removeCest(final String aId) {
		// The matching keys are collected into a list before any unlink, so the CEST index is not
		// changed while it is being iterated.
		List<KeyCEST> kes = Utils.<KeyCEST>streamOf(entriesOf(CompsArchive.Idxs.CEST))
			.filter(k -> k.label.equals(aId)).collect(Collectors.toList());
		for(KeyCEST kc : kes)
			kc.unlink(this);
	}
	public final void deleteAccessory(KeyA aKA) {
				
		// An Ausiliare accessory can appear as a dependent son of other accessories. It is first
		// dropped from the dependents of every accessory-series record of the series it is linked
		// to.
		if(aKA.m_type == KeyA.AccType.Ausiliare) {
			final String sKac = aKA.id();
			Utils.streamOf(iterate(new KeyAS(sKac)))
				.forEach(kas -> Utils.streamOf(iterate(new KeySA(kas.series)))
				.forEach(ska -> {
					RecordAccSeries ra = (RecordAccSeries) ska.getRecord(CompsArchive.this);
					if(ra != null)
						ra.m_dependents.removeIf(p -> p.m_son.equals(sKac));
				}));
		}
		// Dependent AH, AF and AS entries go before the key itself is unlinked.
		new KeyAH(aKA.id()).removeAll(this);
		new KeyAF(aKA.id()).removeAll(this);
		new KeyAS(aKA.id()).removeAll(this);
		aKA.unlink(this);
	}
	public final void deleteSection(KeyP aKP) {

		// remove the entries attached to the section
		new KeyPS(aKP.id()).removeAll(this);
		new KeyPF(aKP.id()).removeAll(this);
		new KeyU(aKP.id()).removeAll(this);
		aKP.unlink(this);
	}
	/**
	 * A class entry is kept when any entry of aT, loaded into the shared aRec, has the same index
	 * for aCls. Otherwise it is removed, and iteration restarts from the first entry because the
	 * iterator cannot go on after a removal.
	 */
	private void removeUnreferenced(Idxs aCls, final Idxs aT, RecordItem aRec) {
		boolean bAny;
		for(Iterator<KeyR> kter = entriesOf(aCls); kter.hasNext();) {
			KeyR kr = kter.next();
			if(!(bAny = Utils.<KeyEx<Idxs, Sets>>streamOf(entriesOf(aT)).anyMatch(p -> {
				p.update(this, aRec);
				if(kr.m_idx == ((RecordType)aRec).getIndex(aCls))
					return true;
				return false;
			})))
				remove2(aCls, kr);
			else if(bAny)
				continue;
			kter = entriesOf(aCls);
		}
	}

	/**
	 * Sections with no PS link and accessories with no AS link are deleted first, except Vetratura
	 * accessories. Later sweeps then remove AF, AH and PF entries whose owner is gone, and systems
	 * that match no accessory id. Each removal restarts its loop. Unused classes are removed last,
	 * before the base purge.
	 */
	@Override
	public final void purge() {
		
		for(Iterator<KeyP> kter = entriesOf(Idxs.Sections); kter.hasNext();) {
			KeyP kps = kter.next();
			if(new KeyPS(kps.id()).findFirst2(this) == null) {
				deleteSection(kps);
				kter = entriesOf(Idxs.Sections);
			}
		}
		for(Iterator<KeyA> taids = entriesOf(Idxs.Accs); taids.hasNext();) {
			KeyA ka0 = taids.next();
			if(ka0.m_type == KeyA.AccType.Vetratura || new KeyAS(ka0.id()).findFirst2(this) != null)
				continue;
			deleteAccessory(ka0);
			taids = entriesOf(Idxs.Accs);
		}
		for(Iterator<KeyAF> kter = entriesOf(Idxs.AF); kter.hasNext();) {
			KeyAF kaf = kter.next();
			if(!new KeyA(kaf.id()).isIn(this)) {
				new KeyAF(kaf.id()).removeAll(this);
				kter = entriesOf(Idxs.AF);
			}
		}
		for(Iterator<KeyAH> kter = entriesOf(Idxs.AH); kter.hasNext();) {
			KeyAH kah = kter.next();
			if(!new KeyA(kah.id()).isIn(this)) {
				kah.unlink(this);
				kter = entriesOf(Idxs.AH);
			}
		}
		for(Iterator<KeyPF> kter = entriesOf(Idxs.PF); kter.hasNext();) {
			KeyPF kpf = kter.next();
			if(!new KeyP(kpf.id()).isIn(this)) {
				kpf.unlink(this);
				kter = entriesOf(Idxs.PF);
			}
		}
		for(Iterator<KeyY> kter = entriesOf(Idxs.Systems); kter.hasNext();) {
			KeyY ky = kter.next();
			if(new KeyA(ky.id()).findWith(this, KeyA.idComparator) == null) {
				ky.unlink(this);
				kter = entriesOf(Idxs.Systems);
			}
		}
		RecordAccessory ra = new RecordAccessory();
		removeUnreferenced(Idxs.CC, Idxs.Accs, ra);
		removeUnreferenced(Idxs.CTA, Idxs.Accs, ra);
		RecordUse ru = new RecordUse();
		removeUnreferenced(Idxs.CTS, Idxs.Use, ru);
		RecordWorks rw = new RecordWorks();
		// The range U..M covers U, GW and M, each checked against the W entries.
		for(Idxs i : EnumSet.range(Idxs.U, Idxs.M))
			removeUnreferenced(i, Idxs.W, rw);
		super.purge();
	}
	private static void printRow(PrintStream aOut, KeyId k, double[] aData, String aSfx, String aFile) {

		// idt is the first two characters of the text key, so text keys must be at least two
		// characters long.
		String id = k.id(), idt = ((TextKeyed)k).getTextKey().substring(0, 2);

		aOut.print(idt + ";");
		// A finish row leaves the prefix field empty and writes its whole id. Other keys write the
		// id prefix and suffix as two fields, then exactly the first three values of aData, so
		// aData needs at least three elements.
		if(k instanceof KeyF)
			aOut.print(';' + id);
		else
			aOut.print(ArchiveIf.prefix(id) + ';' + ArchiveIf.suffix(id));
		for(int i = 0; i < 3; i++)
			aOut.print(';' + Utils.formatDouble(aData[i]));
		if(aSfx != null)
			aOut.print(';' + aSfx);
		if(aFile != null)
			aOut.print(';' + aFile);
		aOut.println();		
	}
	public final void exportPrices(int aP) throws FileNotFoundException {

		// The file is named after the storage description with "pr.txt" appended and is closed by
		// the try block. One record object per kind is reused for every row.
		try (PrintStream out = new PrintStream(getStorage().description() + "pr.txt")) {
				
			RecordSection rsec = new RecordSection();
			
			RecordAccessory ra = new RecordAccessory();
			RecordAF af = new RecordAF();
			RecordFinish rf = new RecordFinish();
			for(Iterator<KeyP> srs = entriesOf(Idxs.Sections); srs.hasNext();) {
				KeyP kr = srs.next();
				kr.update(this, rsec);
				printRow(out, kr, 
						new double[] {
								rsec.getCommercialValue(aP, RecordSection.Commercials.Kg),
								rsec.getCommercialValue(aP, RecordSection.Commercials.KgT),
								rsec.getCommercialValue(aP, RecordSection.Commercials.Ml),},
						null, null);
			}
			// PF rows carry the price, the bar length and a 0, followed by the key suffix.
			this.<KeyPF>entriesOf(Idxs.PF).forEachRemaining(p -> printRow(out, p, 
					new double[] {
							p.m_price[aP],
							p.m_barLen,
							0.,},
					p.suffix, null));	
			this.<KeyA>entriesOf(Idxs.Accs).forEachRemaining(a -> {
				a.update(this, ra);
				printRow(out, a, new double[] {ra.m_price[aP], 0., 0.,}, null, null);
			});			
			this.<KeyAF>entriesOf(Idxs.AF).forEachRemaining(af1 -> {
				af1.update(this, af);
				printRow(out, af1, new double[] {af.m_price[aP], 0., 0.,}, af1.suffix, af.m_IDF);
			});			
			this.<KeyF>entriesOf(Idxs.Finish).forEachRemaining(f -> {
				f.update(this, rf);
				// Finish columns are price per kg, then m_priceSupVis, then m_pricePerEst.
				printRow(out, f, new double[] {rf.m_priceKg[aP], rf.m_priceSupVis[aP], rf.m_pricePerEst[aP],}, null, null);
			});			
		}
	}
	public final boolean hasFlag(int aW, int aW1, String aId) {
		
		// Tests the bits of aW1 in aW. For example, aW = 0x200 with aW1 = 128 fails the test and
		// falls back to the series flag check below.
		boolean bHas = (aW & aW1) != 0;
		
		// Only for bit 128: the flag counts as set when series aId has diffSide and aW has bit
		// 0x200.
		if(!bHas && aW1 == 128) {
			KeyS.Flags f = KeyS.Flags.diffSide;
			KeyS s = (KeyS) new KeyS(aId).findIdentical(this);
			
			bHas = s != null && s.hasFlag(f);
			if(bHas)
				bHas = (aW & 0x200) != 0;
		}
		return bHas;
	}
	public final ArchiveIf.Use findUse(String aPrefixedId) {

		// Returns the first preset use, in presetUses order, that has a KeyU for this id, and
		// Frame when none has one.
		return Arrays.stream(ArchiveIf.presetUses)
			.filter(u -> new KeyU(aPrefixedId, u).isIn(this))
			.findFirst().orElse(ArchiveIf.Use.Frame);
	}
	public final List<Set<String>> useUpSets() {

		// Returns one set of UP ids per preset use, in the order of presetUses.
		return Arrays.stream(ArchiveIf.presetUses).map(u -> 
			Utils.streamOf(iterate(new KeyUP(u)))
				.map(kup -> kup.id()).collect(Collectors.toSet()))
				.collect(Collectors.toList());
	}
	static public Idxs selectIdx(boolean aIdx, boolean aAcc) {

		// With aAcc, aIdx selects CTA and otherwise CC. Without aAcc, aIdx selects CTS and
		// otherwise null.
		if(aAcc)
			return aIdx ? Idxs.CTA : Idxs.CC;
		return aIdx ? Idxs.CTS : null;
	}
	public final Stream<KeyA> accessoriesWithWork(String aWork) {
			
		// An accessory qualifies when any of its AS series records lists aWork among the works of
		// m_me. Each check loads into a new record.
		return Utils.<KeyA>streamOf(entriesOf(Idxs.Accs)).filter(k -> {
					return Utils.streamOf(iterate(new KeyAS(k.id())))
						.anyMatch(s -> {
							RecordAccSeries ras = new RecordAccSeries();
							s.update(this, ras);
							return ras.m_me.m_works.stream().anyMatch(wd -> wd.m_work.equals(aWork));
					});
				});
		}
	public final Stream<KeyAS> streamAccessorySeries(String aAcc) {
		List<KeyAS> series = findAll(new KeyAS(aAcc));
		return series.stream();
	}
	public final Stream<KeySA> dependentsOfSon(String aSon) {
				
		// Walks from the series linked to aSon to their SA entries. It keeps those whose
		// dependents name aSon as son.
		return Utils.streamOf(iterate(new KeyAS(aSon)))
			.flatMap(kas -> Utils.streamOf(iterate(new KeySA(kas.series))))
			.filter(ksa -> {
				RecordAccSeries ras = new RecordAccSeries();
				ksa.update(this, ras);
				return ras.m_dependents.stream().anyMatch(r -> r.m_son.equals(aSon));
			});
	}
	public final String getDescr(Idxs aIdx, int aI) {

		KeyR kr;
		// Returns an empty string when no entry with that number exists in the index.
		return (kr = (KeyR)find(aIdx, new KeyR(aI))) != null ? kr.m_descr : "";
	}
	public final Stream<SelectableItem> seriesChoices() {
		RecordSeries rs = new RecordSeries();
		
		// Each label is the series system, a space and the string returned by update. The choices
		// are sorted by label.
		return Utils.<KeyS>streamOf(entriesOf(Idxs.Series))
			.map(k -> {
				String u = k.update(this, rs);
				return new SelectableItem(k.id(), rs.m_system + ' ' + u);
			})
				.sorted((k1, k2) -> k1.toString().compareTo(k2.toString()));
	}
	public final Stream<IdxEntry> ccChoices() {

		return Utils.<KeyR>streamOf(entriesOf(Idxs.CC))
			.map(k -> new IdxEntry(k.m_descr, k.m_idx)).sorted();
	}
	/**
	 * Pairs a class description with its number. Entries order by their text, and comparing with
	 * anything other than an IdxEntry throws ClassCastException.
	 */
	public final class IdxEntry extends SelectableItem implements Comparable {
		private int m_idx;
		
		public IdxEntry(String aDescr, int aIdx) {
			super(aDescr);
			m_idx = aIdx;
		}
		public final int getIdx() {return m_idx;}
		@Override
		public final int compareTo(Object aO) {

			return toString().compareTo(((IdxEntry)aO).toString());
		}
	}
}

package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.KeyY;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;
import Comps.compsarchive.RecordUse;

import java.awt.Color;

/**
 * A small archive for the price, tool and merge tests: system DOM, its series DOMSER with profile DOMP01 (kind Normal, use
 * frame, finished bar F01) and auxiliary accessory DOMA01 (finish F01), finish F01, class 1 in the profile and accessory
 * class indexes.
 * Written by the program's own save (Admin, licence gate opened), then the program starts again on it.
 */
final class CompsSeed {
	/**
	 * Ids the price, tool and merge tests look up after the restart.
	 */
	static final String SERIES = "DOMSER", PROFILE = "DOMP01", ACCESSORY = "DOMA01", FINISH = "F01";

	static ComponentsFixture start() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		// an installed data root has its cfg folder, where the archive is saved
		java.nio.file.Files.createDirectories(f.dataRoot.resolve("cfg"));
		// Without unlock the archive is read-only in demo mode and the keys below are not stored.
		f.unlock();
		ComponentsFixture.edt(() -> {
			fill(f.archive());
			// Closing the database writes the archive to disk. Its result is only edt's return
			// value.
			return f.app.closeDatabase();
		});
		// The new start reads the archive from disk, so tests see what the save wrote, not the
		// objects built here.
		return f.restart();
	}

	static void fill(CompsArchive a) {
		// the system as "Nuovo sistema" gives it, and the series inserted under it with the system's name
		new KeyY("DOM", "Sistema prova").isRegistered(a);
		RecordSeries series = new RecordSeries();
		series.m_system = "Sistema prova";
		new KeyS(SERIES).set(a, series, "Serie prova", true);
		RecordSection rs = new RecordSection();
		rs.m_mat = KeyP.Material.normal;
		// the minimum scrap a new profile gets
		rs.m_minScrap = 200;
		// Index 0 gets a Kg value of 10 and an Ml value of 20.
		rs.setCommercialValue(0, RecordSection.Commercials.Kg, 10);
		rs.setCommercialValue(0, RecordSection.Commercials.Ml, 20);
		KeyP kp = new KeyP(PROFILE);
		// a new profile's settings, as the profiles view gives them
		kp.m_style = ArchiveIf.Style.normal;
		kp.m_sashOnFrame = ArchiveIf.Sof.antaSormonto;
		kp.m_shape = ArchiveIf.Shape.T;
		kp.m_tubol = ArchiveIf.Tubol.normale;
		kp.m_way = ArchiveIf.Way.anyWay;
		kp.m_accoppiato = KeyP.Composite.No;
		// The kind is stored as the bit at the kind's ordinal.
		kp.flagSet.set(ArchiveIf.Kind.Normal.ordinal());
		kp.set(a, rs, "Profilo prova", true);
		new KeyPS(PROFILE, SERIES).isRegistered(a);
		new KeyU(PROFILE, ArchiveIf.Use.Frame).set(a, new RecordUse(), null, true);
		new KeyPF(PROFILE, FINISH, 30, 6000).isRegistered(a);
		RecordAccessory ra = new RecordAccessory();
		// Price list 0 gets 10 for the accessory and 12 for its finish below.
		ra.m_price[0] = 10;
		KeyA ka = new KeyA(ACCESSORY);
		// an auxiliary accessory: an automatic one needs its macros
		ka.m_type = KeyA.AccType.Ausiliare;
		ka.set(a, ra, "Accessorio prova", true);
		new KeyAS(ACCESSORY, SERIES).set(a, new RecordAccSeries(), null, true);
		RecordAF raf = new RecordAF();
		raf.m_price[0] = 12;
		raf.m_IDF = "DOMA01R";
		new KeyAF(ACCESSORY, FINISH).set(a, raf, null, true);
		RecordFinish rf = new RecordFinish();
		rf.m_priceKg[0] = 5;
		new KeyF(FINISH, Color.red, (byte) 7).set(a, rf, "Finitura prova", true);
		// addIfAbsent leaves an index entry with the same key untouched.
		a.addIfAbsent(CompsArchive.Idxs.CTS, new KeyR(1, "Classe T1"));
		a.addIfAbsent(CompsArchive.Idxs.CC, new KeyR(1, "Classe C1"));
		a.addIfAbsent(CompsArchive.Idxs.CTA, new KeyR(1, "Classe T1"));
	}

	static RecordSection profile(CompsArchive a) {
		return (RecordSection) ((KeyP) new KeyP(PROFILE).findIdentical(a)).getRecord(a);
	}

	static RecordAccessory accessory(CompsArchive a) {
		return (RecordAccessory) ((KeyA) new KeyA(ACCESSORY).findIdentical(a)).getRecord(a);
	}

	private CompsSeed() {
	}
}

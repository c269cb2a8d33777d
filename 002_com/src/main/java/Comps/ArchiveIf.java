/*
 * Defines the fixed vocabularies of a profile archive as nested enums (document tabs, window
 * kinds, profile uses, handle, shape, way, overlap, style, tube size, quote and position), each
 * labelled from the Comps.Res bundle and most with an icon loaded from /Comps/img. Use links each
 * profile role to the Values it accepts, a series type and, through its uk codes and indexTable, a
 * feature bitmask per Kind; variants reads validUseTable by ordinal. The static *Options methods
 * turn enums into ListItem streams for combo boxes. An instance carries only an identifier string,
 * written and read by hand through Externalizable.
 */
package Comps;

import Comps.compsarchive.RecordSeries;
import Comps.compsarchive.RecordUse;
import Comps.compsarchive.RecordUse.Values;

import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.DataDialog;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ArchiveIf implements Externalizable {
	/**
	 * Kept fixed so that streams written with this value stay readable; changing it makes such
	 * streams fail to load.
	 */
	static final long serialVersionUID = 1L;
	/**
	 * Loaded once at class initialization; every label below is a key in this bundle, and a
	 * missing key throws MissingResourceException, which inside an enum constructor (Handle,
	 * Shape) makes that enum fail to initialize.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	public enum Missed {
		missedSection, missedAccessory, missedComp
	}

	/**
	 * The constant name serves both as bundle key and as image file name, so renaming a constant
	 * means renaming its key and its gif too.
	 */
	public enum DocType implements DataDialog.TabSpec {
		Profili, Accessori, Serie, Lavorazioni, CE, Finiture;

		/**
		 * Built once per constant at enum initialization, e.g. CE loads /Comps/img/CE.gif;
		 * getIconImage and getIcon return this same instance.
		 */
		private final ImageIcon icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + name() + ".gif"));
		
		public ImageIcon getIconImage() { return icon; }
		@Override
		public String toString() { return res.getString(name()); }

		@Override
		public Icon getIcon() {
			return icon;
		}
	}


	/**
	 * Ordinals matter: they index the ten-slot uk arrays of Use and the granted BitSet in
	 * Use.seriesType, so adding or reordering constants changes both lookups.
	 */
	public enum Kind {
		Normal('n'), Shutter('p'), InternalDoor('i'), SwingDoor('c'), WindDoor('v'), Pivoting('b'), Enblock('m'), Slide('s'), Lift('a'), UpAndDown('d');

		private final char letter;
		
		Kind(final char letter) {
			this.letter = letter;
		}		
		@Override
		public String toString() {
			// Label key comes from position, e.g. Slide (ordinal 7) reads "SectionK_7".
			return res.getString("SectionK_" + ordinal());
		}
		/**
		 * Returns 10, the same length as each Use uk array; kindIndex reads uk[door.ordinal()], so
		 * a Kind with no slot would throw ArrayIndexOutOfBoundsException.
		 */
		public static int count() { return values().length; }
	}
	
 	/**
 	 * Each profile role carries two flags, the list of Values it accepts, and ten uk codes, one
 	 * per Kind in ordinal order; a code is an index into indexTable, or 101 when that kind does
 	 * not apply.
 	 */
 	public enum Use {
		/**
		 * All ten codes are 101, so kindIndex returns -1 for every kind; with an empty valid list,
		 * supports accepts only Values declared after hS2_3.
		 */
		Empty(true, false, new Values[0], new byte[] {101, 101, 101, 101, 101, 101, 101, 101, 101, 101}), 
		/**
		 * Codes 0-9 fill every Kind slot, and each maps to 199 in indexTable, i.e. bits 128, 64,
		 * 4, 2 and 1 under the legend there.
		 */
		Frame(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL,
				Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo, Values.incTapparella,
				Values.spostSuperiore}, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}),
		Sash(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL,
				Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo, Values.spostCentrale,
				Values.spostInferiore, Values.spostSuperiore, Values.spostMarmo, Values.hS2_3}, new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}),
		/**
		 * Only the first five slots (Normal through WindDoor) have codes; Pivoting and later kinds
		 * hold 101, so kindIndex(Kind.Pivoting) returns -1.
		 */
		RiportoT(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL,
				Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo, Values.spostCentrale,
				Values.spostInferiore, Values.spostMarmo}, new byte[] {20, 21, 22, 23, 24, 101, 101, 101, 101, 101}),
		CentralAddP(true, true, new Values[] {Values.spost, Values.controsagoma, Values.alaVetro, Values.quotaTubolare, Values.alaBattuta,
				Values.giocoProfilo, Values.spostCentrale, Values.spostInferiore, Values.spostSuperiore, Values.spostMarmo, Values.hS2_3},
				new byte[] {25, 26, 27, 28, 29, 101, 101, 101, 101, 101}),
	    Mullion(true, true, new Values[] {Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {30, 31, 32, 33, 34, 101, 101, 101, 101, 101}),
	    Transom(true, true, new Values[] {Values.intestatura, Values.controsagoma, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {35, 36, 37, 38, 39, 101, 101, 101, 101, 101}),
	    GlazingBead(true, false, new Values[] {Values.controsagoma, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.saldaturaPVC, Values.alaBattuta, Values.giocoProfilo}, new byte[] {40, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    RiduttoreVetro(true, true, new Values[] {Values.controsagoma, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.saldaturaPVC, Values.alaBattuta, Values.giocoProfilo}, new byte[] {41, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Skirting(true, true, new Values[] {Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.quotaTubolare, Values.giocoProfilo, Values.spostInferiore}, new byte[] {42, 43, 44, 101, 101, 101, 101, 101, 101, 101}),
	    SubSkirting(true, false, new Values[] {Values.quotaTubolare, Values.giocoProfilo, Values.spostInferiore},
	    		new byte[] {45, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Threshold(true, true, new Values[] {Values.intestatura, Values.spostVetroH, Values.spostVetroL, Values.alaVetro, Values.quotaTubolare,
	    		Values.giocoProfilo}, new byte[] {46, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    AddSkirting(true, true, new Values[] {Values.controsagoma, Values.intestatura, Values.spostVetroH, Values.spostVetroL, Values.alaVetro,
	    		Values.saldaturaPVC, Values.quotaTubolare, Values.giocoProfilo}, new byte[] {47, 48, 49, 50, 51, 52, 101, 101, 101, 101}),
	    RabbetReversal(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.alaVetro, Values.saldaturaPVC,
	    		Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {53, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    RabbetReversalSwingDoor(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.alaVetro,
	    		Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {54, 55, 56, 57, 101, 101, 101, 101, 101, 101}),
	    RabbetReversalRSwingDoor(true, true, new Values[] {Values.spost, Values.controsagoma, Values.intestatura, Values.alaVetro,
	    		Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {58, 59, 60, 61, 101, 101, 101, 101, 101, 101}),
	    Battuta(true, true, new Values[] {Values.controsagoma, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta,
	    		Values.giocoProfilo, Values.spostCentrale}, new byte[] {62, 63, 64, 101, 101, 101, 101, 101, 101, 101}),
	    RaccordoTT(true, true, new Values[] {Values.spost, Values.controsagoma, Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare,
	    		Values.alaBattuta, Values.giocoProfilo}, new byte[] {65, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    RiportoTA(true, true, new Values[] {Values.spost, Values.controsagoma, Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare,
	    		Values.alaBattuta, Values.giocoProfilo}, new byte[] {66, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    ClosingRod(false, false, new Values[] {Values.giocoProfilo}, new byte[] {67, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    ShutterSlat(false, false, new Values[] {Values.quotaTubolare, Values.giocoProfilo}, new byte[] {68, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    SlatBead(true, false, new Values[] {Values.intestatura, Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta,
	    		Values.giocoProfilo}, new byte[] {69, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    ShutterCompensator(true, false, new Values[] {Values.giocoProfilo, Values.compensazioneDa, Values.compensazioneA}, new byte[] {70, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    ShutterPositioner(true, false, new Values[] {Values.giocoProfilo, Values.alaVetro}, new byte[] {71, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    CounterFrame(true, false, new Values[] {Values.spost, Values.controsagoma, Values.alaVetro, Values.saldaturaPVC, Values.quotaTubolare,
	    		Values.alaBattuta, Values.giocoProfilo, Values.spostSuperiore}, new byte[] {72, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    /**
	     * Eight codes, 73-80, cover Normal through Slide, while Lift and UpAndDown get 101; all
	     * eight map to 0 in indexTable, so kindIndex returns 0 (no feature bits) rather than -1.
	     */
	    CFM(true, false, new Values[] {Values.controsagoma, Values.saldaturaPVC, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {73, 74, 75, 76, 77, 78, 79, 80, 101, 101}),
	    Staves(false, false, new Values[] {Values.controsagoma, Values.alaVetro, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {81, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Davanzale(true, false, new Values[] {Values.spost, Values.quotaTubolare, Values.giocoProfilo, Values.compensazioneDa,
	    		Values.compensazioneA}, new byte[] {82, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    AntaScuro(true, false, new Values[] {Values.spost, Values.spostVetroH, Values.spostVetroL, Values.alaVetro, Values.saldaturaPVC,
	    		Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {83, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Drip(false, false, new Values[] {Values.alaBattuta, Values.giocoProfilo}, new byte[] {84, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    VaschettaCondensa(true, false, new Values[] {Values.spost, Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {85, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Track(true, false, new Values[] {Values.spost, Values.controsagoma, Values.alaVetro, Values.quotaTubolare, Values.alaBattuta,
	    		Values.giocoProfilo, Values.spostSuperiore}, new byte[] {86, 101, 101, 101, 101, 101, 101, 101, 101, 101}), 
	    CassSq(true, true, new Values[] {Values.controsagoma, Values.spostVetroH, Values.spostVetroL, Values.alaVetro, Values.saldaturaPVC,
	    		Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo}, new byte[] {87, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    CassBomb(true, true, new Values[] {Values.quotaTubolare, Values.giocoProfilo}, new byte[] {88, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    ProtectionBar(false, false, new Values[] {Values.quotaTubolare, Values.giocoProfilo},
	    		new byte[] {89, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    GuidaTapparella(true, false, new Values[] {Values.giocoProfilo, Values.incTapparella},
	    		new byte[] {90, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    CompensatoreMuro(false, false, new Values[] {Values.controsagoma, Values.intestatura, Values.alaVetro, Values.quotaTubolare,
	    		Values.alaBattuta, Values.giocoProfilo, Values.compensazioneDa, Values.compensazioneA},
	    		new byte[] {91, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Rullo(false, false, new Values[] {Values.giocoProfilo}, new byte[] {92, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    DistanziatoreGT(true, false, new Values[] {Values.giocoProfilo}, new byte[] {93, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    RaccordoAngolo(false, false, new Values[] {Values.quotaTubolare, Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {94, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Inglesina(false, false, new Values[] {Values.intestatura, Values.quotaTubolare, Values.giocoProfilo},
	    		new byte[] {95, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Blindatura(false, false, new Values[] {Values.quotaTubolare, Values.giocoProfilo},
	    		new byte[] {96, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Rinforzo(false, false, new Values[] {Values.alaBattuta, Values.giocoProfilo, Values.passoRinforzo},
	    		new byte[] {97, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Guarnizione(false, false, new Values[] {Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {98, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Poliammide(false, false, new Values[] {Values.alaBattuta, Values.giocoProfilo},
	    		new byte[] {99, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
	    Universal(false, false, new Values[] {Values.saldaturaPVC, Values.controsagoma, Values.alaVetro, Values.quotaTubolare,
	    		Values.alaBattuta, Values.giocoProfilo}, new byte[] {100, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
		/**
		 * Declaration order fixes the ordinals that index validUseTable rows, and mainRange
		 * assumes Empty is first and Universal last.
		 */
		;

		private final boolean crossSection;
		private final boolean node;
		/**
		 * Consulted by supports; Values not listed here are rejected unless declared after hS2_3.
		 */
		private final Values[] valid;
		/**
		 * Exactly ten entries, one per Kind ordinal; each is an indexTable position 0-100, or 101
		 * meaning that kind is not applicable.
		 */
		private final byte[] uk;
		
		/**
		 * Each constant passes its own array literals, stored by reference.
		 */
		Use(final boolean crossSection, final boolean node, final Values[] valid, final byte[] uk) {
			this.crossSection = crossSection;
			this.node = node;
			this.valid = valid;
			this.uk = uk;
		}
		
		
		
		/**
		 * Values declared after hS2_3 are accepted for every use regardless of the list; otherwise
		 * the value must appear in valid, e.g. Drip accepts giocoProfilo but not spost.
		 */
		public boolean supports(final Values v) {
			return (v.compareTo(RecordUse.Values.hS2_3) > 0) || Arrays.stream(valid).anyMatch(u -> u.equals(v));
		}
		
		// ricava il tipo di serie da inserire in base all'attuale uso
		public RecordSeries.Type seriesType(final BitSet granted, final boolean handle) {
			// Only CentralAddP, Sash and RiportoT depend on the granted kinds; granted is indexed
			// by Kind ordinal.
			switch (this) {
			case CentralAddP:
			case Sash:
			case RiportoT:
				// Bits are tested in a fixed priority: WindDoor, SwingDoor, Slide, UpAndDown,
				// Lift; with both SwingDoor and Slide set, SwingDoor wins and handle picks pbc or
				// pbn, and with none set handle picks ac or an.
				if (granted.get(Kind.WindDoor.ordinal()))
					return RecordSeries.Type.pv;
				else if (granted.get(Kind.SwingDoor.ordinal()))
					return handle ? RecordSeries.Type.pbc : RecordSeries.Type.pbn;
				else if (granted.get(Kind.Slide.ordinal()))
					return RecordSeries.Type.sc;
				else if (granted.get(Kind.UpAndDown.ordinal()))
					return RecordSeries.Type.ss;
				else if (granted.get(Kind.Lift.ordinal()))
					return RecordSeries.Type.as;
				else
					return handle ? RecordSeries.Type.ac : RecordSeries.Type.an;
			// Battuta and Frame get a fixed type whatever granted and handle hold.
			case Battuta:
				return RecordSeries.Type.bt;
			case Frame:
				return RecordSeries.Type.tl;
			default:
				// Every other use, Empty included, yields no.
				return RecordSeries.Type.no;
			}
		}

		// indice in tabella per il tipo di serramento (-1 se non previsto)
		public int kindIndex(final Kind door) {
			// Two-step lookup: the Kind ordinal selects a byte in uk, and that byte selects a
			// bitmask in indexTable.
			final byte r = uk[door.ordinal()];
			// E.g. Sash.kindIndex(Kind.Shutter): uk[1] is 11 and indexTable[11] is 231 =
			// 128+64+32+4+2+1; GlazingBead.kindIndex(Kind.Shutter) finds 101 and returns -1.
			return r == 101 ? -1 : indexTable[r];
		}

		public String posLabel(final Pos p) {
			final int id = p.ordinal();
			// Inglesina shifts the key by two, so Pos.laterale (ordinal 0) reads "SectionP_2" for
			// Inglesina and "SectionP_0" for every other use.
			return res.getString(this == Inglesina ? "SectionP_" + (id + 2) : "SectionP_" + id); 
		}
		
    	@Override
    	public String toString() {
    		// Empty shows as a blank entry; others use their ordinal, e.g. Frame reads
    		// "SectionD_1".
    		return this == Empty ? "" : ArchiveIf.res.getString("SectionD_" + ordinal());
    	}
    	
		/**
		 * Rows of validUseTable are matched to constants only by position, so a new Use needs a
		 * row inserted at the same position; Universal as the last constant would otherwise read a
		 * missing row and throw ArrayIndexOutOfBoundsException.
		 */
		public Use[] variants() { return validUseTable[ordinal()]; }

		/**
		 * Because Empty is declared first and Universal last, this range holds every use except
		 * Empty.
		 */
		public static EnumSet<Use> mainRange() { return EnumSet.range(Frame, Universal); }
	}
	
	/**
	 * A public, mutable array of three uses; any caller can replace its elements.
	 */
	public static Use[] presetUses = new Use[] {Use.Blindatura, Use.CounterFrame, Use.Rinforzo};

	
	/**
	 * Each label is looked up once at enum initialization; anyway shares the "Way_0" key with
	 * Way.anyWay, Shape.N and Style.no.
	 */
	public enum Handle {
		left("left"), right("right"), anyway("Way_0");
		
		private final String descr;
		Handle(final String id) {
			descr = res.getString(id);
		}
		@Override
		public String toString() { return descr; }
	}

	
	/**
	 * Only N passes a null gif and so gets a null icon; shapeOptions drops constants whose icon is
	 * null.
	 */
	public enum Shape {
		T("ShapeT", "T.gif"), Z("ShapeZ", "Z.gif"), L("ShapeL", "L.gif"), Tinf("ShapeTI", ""), Linf("ShapeLI", ""), N("Way_0", null);
		
		private final String label;
		private final ImageIcon icon;

		private Shape(final String id, final String gif) {
			this.label = res.getString(id);
			// A null gif name yields a null icon here, unlike Sof and Style, which fall back to
			// defaultIcon.
			this.icon = gif != null ? new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + gif)) : null;
		}
		
		@Override
		public String toString() { return label; }
	}

	/**
	 * Each constant loads its own image at enum initialization; the label key follows the ordinal,
	 * so anyWay reads "Way_0".
	 */
	public enum Way {
		anyWay("Qualsiasi.gif"), internalWay("Interno.gif"), externalWay("Esterno.gif");

		private final ImageIcon icon;
		
		Way(final String gifFile) {
			this.icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + gifFile));
		}
		
		@Override
		public String toString() { return res.getString("Way_" + ordinal()); }
	}

	/**
	 * antaNo has no image file and so takes the shared defaultIcon.
	 */
	public enum Sof {
		antaSormonto("Sormonto.gif"), antaComplanare("Complanare.gif"), antaDoppioSormonto("Doppio Sormonto.gif"), antaNo(null);
		
		private final ImageIcon icon;
		
		Sof(final String gifFile) {
			this.icon = gifFile == null ? defaultIcon : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + gifFile));
		}

		/**
		 * getLabel and toString read the same key, the constant name.
		 */
		public String getLabel() { return res.getString(name()); }
		@Override
		public String toString() { return res.getString(name()); }
	}

	/**
	 * Only user1 has a second image, which drives its alternate label; no has none and uses
	 * defaultIcon.
	 */
	public enum Style {
		normal("Normale.gif"), rounded("Arrotondato.gif"), shaped("Sagomato.gif"), user1("Utente1.gif", "Angolino.gif"), user2("Utente2.gif"), user3("Utente3.gif"), no(null);

		private final ImageIcon icon;
		private final ImageIcon altIcon;
		
		Style(final String iconFile) {
			this(iconFile, null);
		}
		Style(final String iconFile, final String altFile) {
			this.icon = iconFile == null ? defaultIcon : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + iconFile));
			// altIcon stays null for every constant built through the one-argument constructor.
			this.altIcon = altFile == null ? null : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + altFile));
		}

		/**
		 * no reuses the generic "Way_0" label; others use their ordinal, e.g. rounded reads
		 * "Style_1".
		 */
		public String getLabel() { return res.getString(this == no ? "Way_0" : "Style_" + ordinal()); }
		/**
		 * Falls back to getLabel when there is no alternate image, so only user1 (ordinal 3) reads
		 * "StyleA_3".
		 */
		public String getAltLabel() { return altIcon == null ? getLabel() : res.getString("StyleA_" + ordinal()); }
	}
	
	public enum LH {
		L, H;
		
		/**
		 * Declared final, so the constant name as bundle key cannot be overridden per constant.
		 */
		@Override
		public final String toString() { return res.getString(name()); }
	}
	
	public enum Tubol {
		normale(""), maggiorata(""), extra("");

		private final ImageIcon icon;
		Tubol(final String tubolFile) {
			this.icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + tubolFile));
		}
	}
	
	/**
	 * Labels come from ordinal keys, e.g. extra (ordinal 2) reads "Tubol_2"; the second ListItem
	 * argument is always empty here.
	 */
	public static Stream<ListItem<Tubol>> tubolOptions() {
		return Arrays.stream(Tubol.values()).map(
				t -> new ListItem<>(t, "", res.getString("Tubol_" + t.ordinal()), t.icon));
	}
	/**
	 * Keeps only shapes with an icon, which excludes N.
	 */
	public static Stream<ListItem<Shape>> shapeOptions() {
		return Arrays.stream(Shape.values()).filter(p -> p.icon != null).map(
				s -> new ListItem<>(s, "", s.toString(), s.icon));
	}
	/**
	 * With b true every style is kept; with b false only those whose icon is not null.
	 */
	public static Stream<ListItem<Style>> styleOptions(final boolean b) {
		return Arrays.stream(Style.values()).filter(s -> b || s.icon != null).map(
				s -> new ListItem<>(s, "", s.getLabel(), s.icon));
	}
	/**
	 * Every way is offered, labelled by its toString and shown with its own icon.
	 */
	public static Stream<ListItem<Way>> wayOptions() {
		return Arrays.stream(Way.values()).map(
				w -> new ListItem<>(w, "", w.toString(), w.icon));
	}

	/**
	 * Same filtering rule as styleOptions: b true keeps all constants, b false keeps those with an
	 * icon.
	 */
	public static Stream<ListItem<Sof>> sofOptions(final boolean b) {
		return Arrays.stream(Sof.values()).filter(s -> b || s.icon != null).map(
				s -> new ListItem<>(s, "", s.getLabel(), s.icon));
	}
	
	/**
	 * Unlike the other factories, the text goes in the second ListItem argument and the third is
	 * null; with b false QtNull, which has no icon, is dropped.
	 */
	public static Stream<ListItem<Quote>> quoteOptions(final boolean b) {
		return Arrays.stream(Quote.values()).filter(q -> b || q.icon != null).map(
				q -> new ListItem<>(q, q.toString(), null, q.icon));
	}


	// bit delle caratteristiche per uso e tipo di serramento, indicizzati dalla tabella uk di Use:
	// 1 stile, 2|8 forma, 4 verso, 32 anta su telaio, 64 tubolare, 128 posizione, 256 binari, 0x200 posizione per lato
	private static final int[] indexTable = new int[] {
		// 0-9:Frame
		199, 199, 199, 199, 199, 199, 199, 199, 199, 199,
		// 10-19:Sash
		231, 231, 231, 231, 231, 231, 231, 231, 231, 231,
		// 20-24:RiportoT, 25-29:CentralAddP
		103, 103, 103, 103, 103, 161, 161, 161, 161, 161,
		// 30-34:Mullion, 35-39:Transom
		71, 71, 71, 71, 71, 71, 71, 71, 71, 71,
		// 40:GlazingBead, 41-85
		5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		// 86:Track, 87-94
		384, 0, 0, 0, 0, 0, 0, 0, 0,
		// 95:Inglesina, 96-100
		128, 0, 0, 0, 0, 0
	};
	
	// usi compatibili, indicizzati per ordinale di Use
	private static final Use[][] validUseTable = new Use[][] {
		// 0:Empty
		new Use[] {},
		// 1:Frame
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro,
			Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Transom, Use.Universal	
		},
		// 2:Sash
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro,
			Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal	
		},
		// 3:RiportoT
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro,
			Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal	
		},
		// 4:CentralAddP
		new Use[] {
			Use.CentralAddP, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.RiduttoreVetro, Use.Universal
		},
		// 5:Mullion
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal,
			Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal	
		},
		// 6:Transom
		new Use[] {
			Use.Frame, Use.Skirting, Use.AddSkirting, Use.Transom, Use.Universal
		},
		// 7:GlazingBead
		new Use[] {
			Use.GlazingBead, Use.Universal
		},
		// 8:RiduttoreVetro
		new Use[] {
			Use.RiduttoreVetro, Use.CentralAddP, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.Universal			
		},
		// 9:Skirting
		new Use[] {
			Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.CassSq, Use.Transom, Use.Universal			
		},
		// 10:SubSkirting
		new Use[] {
			Use.SubSkirting, Use.Universal			
		},
		// 11:Threshold
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal,
			Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal	
		},
		// 12:AddSkirting
		new Use[] {
			Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor,
			Use.CassSq, Use.Transom, Use.Universal			
		},
		// 13:RabbetReversal
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.CentralAddP, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro,
			Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.RiduttoreVetro, Use.Universal	
		},
		// 14:RabbetReversalSwingDoor
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.CentralAddP, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro,
			Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.RiduttoreVetro, Use.Universal	
		},
		// 15:RabbetReversalRSwingDoor
		new Use[] {
			Use.RabbetReversalRSwingDoor, Use.Universal			
		},
		// 16:Battuta
		new Use[] {
			Use.RiportoTA, Use.Battuta, Use.Universal			
		},
		// 17:RaccordoTT
		new Use[] {
			Use.RaccordoTT, Use.Universal			
		},
		// 18:RiportoTA
		new Use[] {
			Use.RiportoTA, Use.Battuta, Use.Universal			
		},
		// 19:ClosingRod
		new Use[] {
			Use.ClosingRod, Use.Universal			
		},
		// 20:ShutterSlat
		new Use[] {
			Use.ShutterSlat, Use.Staves, Use.Universal			
		},
		// 21:SlatBead
		new Use[] {
			Use.SlatBead, Use.ShutterPositioner, Use.Universal			
		},
		// 22:ShutterCompensator
		new Use[] {
			Use.ShutterCompensator, Use.Universal			
		},
		// 23:ShutterPositioner
		new Use[] {
			Use.SlatBead, Use.ShutterPositioner, Use.Universal			
		},
		// 24:CounterFrame
		new Use[] {
			Use.CounterFrame, Use.Universal			
		},
		// 25:CFM
		new Use[] {
			Use.CFM, Use.Davanzale, Use.Universal
		},
		// 26:Staves
		new Use[] {
			Use.ShutterSlat, Use.Staves, Use.Universal			
		},
		// 27:Davanzale
		new Use[] {
			Use.CFM, Use.Davanzale, Use.Universal			
		},
		// 28:AntaScuro
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal,
			Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal
		},
		// 29:Drip
		new Use[] {
			Use.Drip, Use.Universal			
		},
		// 30:VaschettaCondensa
		new Use[] {
			Use.VaschettaCondensa, Use.Universal			
		},
		// 31:Track
		new Use[] {
			Use.Track, Use.Universal
		},
		// 32:CassSq
		new Use[] {
			Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal,
			Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal
		},
		// 33:CassBomb
		new Use[] {
			Use.CassBomb, Use.Universal			
		},
		// 34:ProtectionBar
		new Use[] {
			Use.ProtectionBar, Use.Universal			
		},
		// 35:GuidaTapparella
		new Use[] {
			Use.GuidaTapparella, Use.Universal			
		},
		// 36:CompensatoreMuro
		new Use[] {
			Use.CompensatoreMuro, Use.Universal			
		},
		// 37:Rullo
		new Use[] {
			Use.Rullo, Use.Universal			
		},
		// 38:DistanziatoreGT
		new Use[] {
			Use.DistanziatoreGT, Use.Universal			
		},
		// 39:RaccordoAngolo
		new Use[] {
			Use.RaccordoAngolo, Use.Universal			
		},
		// 40:Inglesina
		new Use[] {
			Use.Inglesina, Use.Universal			
		},
		// 41:Blindatura
		new Use[] {
			Use.Rinforzo, Use.Blindatura, Use.Universal			
		},
		// 42:Rinforzo
		new Use[] {
			Use.Rinforzo, Use.Blindatura, Use.Universal			
		},
		// 43:Guarnizione
		new Use[] {
			Use.Guarnizione
		},
		// 44:Poliammide
		new Use[] {
			Use.Poliammide
		},
		// 45:Universal
		new Use[] {
			Use.Universal
		}
	};
	
	/**
	 * Shared fallback image that Sof and Style constructors use when a constant names no file;
	 * reading it from their constructors makes ArchiveIf initialize first.
	 */
	public static final ImageIcon defaultIcon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/default.gif"));

	public enum Quote {
		QtNull(false), Qt1(true), Qt2(true), Qt3(true), Qt4(true);

		private final ImageIcon icon;
		Quote(final boolean hasIcon) {
			// Only QtNull is built with hasIcon false; Qt1 to Qt4 load Qt1.gif to Qt4.gif.
			this.icon = hasIcon ? new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + name() + ".gif")) : null;
		}
		
		@Override
		public String toString() { return icon == null ? "----" : ""; }
	}

	/**
	 * Ordinals feed posLabel keys, so reordering changes which "SectionP_" label each position
	 * gets.
	 */
	public enum Pos {
		laterale("Laterale.gif"), latAlt("Laterale alt.gif"), inferiore("Inferiore.gif"), superiore("Superiore.gif"),
		tipo2X("Tipo2X.gif"), tipo3X("Tipo3X.gif"), tipo4("Tipo4.gif"),		
		tipo2I("Tipo2I.gif"), tipo3I("Tipo3I.gif"), 
		;
		
		private final ImageIcon icon;
		Pos(final String imgFileName) {
			this.icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + imgFileName));
		}
		public ImageIcon getIcon2() { return icon; }
	}
	

	private static final Map<Object, Object> m_factoryNamesByCode = new HashMap<>();

	/**
	 * Returns the first three characters; a code shorter than three makes substring throw, caught
	 * here to return "", e.g. "AB" gives "" and "ABC12" gives "ABC"; a null code still throws
	 * NullPointerException.
	 */
	public static String prefix(final String code) { try {return (code).substring(0, 3); } catch(final IndexOutOfBoundsException e) { return ""; } }
	/**
	 * Returns everything from index 3 on: "ABC12" gives "12", exactly three characters give "",
	 * and fewer than three make substring throw, which yields "".
	 */
	public static String suffix(final String code) { try { return (code).substring(3); } catch(final IndexOutOfBoundsException e) { return ""; }}

	/**
	 * Only the identifier is written, so readExternal must read exactly one object back in the
	 * same order; Externalizable also needs the implicit public no-argument constructor to stay
	 * available.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(m_id);
	}


	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The cast throws ClassCastException if the stream holds anything other than a String in
		// this position.
		m_id = (String)in.readObject();
	}
	
	/**
	 * Starts as a new empty String so toString never returns null for a freshly built instance.
	 */
	private String m_id = new String();

	@Override
	public String toString() {
		return m_id;
	}

	static {
		// Runs once at class initialization, after res is set because it is declared earlier; each
		// lookup throws MissingResourceException if its key is absent, which fails initialization
		// of the whole class.
		new MessageList(res.getString("Section_not_found"));
		new MessageList(res.getString("Composite_Partial"));
		new MessageList(res.getString("Acc_not_found"));
	}
}

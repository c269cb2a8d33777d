/*
 * Holds one named rule scheme: closing, deduction and pre-chamber codes, scheme type, icon and
 * rule name, edited through the @Data annotations and shown as table columns through getValue.
 * Nested enums map each Scheme constant to a Type group by ordinal range and to a SchemeKind match
 * rule, so the declaration order of Scheme decides grouping, kind() and the stored type byte.
 * findMatchingIds uses that kind to decide whether an archive asset must also match a size.
 */
package Comps.Scheme;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyHA;
import Comps.compsarchive.RecordAccessory;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public class Schemes implements TableData, Externalizable 
{
	static final long serialVersionUID = 1L;
	static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	
	// Suffissi delle chiavi di risorsa di ShutterStyle
	private final static String[] suffixes = { "O", "A", "C" };
	public enum ShutterStyle 
	{
		openable,
		open,
		close,
		openable1, 
		open1, 
		close1,
		openable2, 
		open2, 
		close2,
		openable3, 
		open3, 
		close3;
		
		@Override public final String toString()
		{
			// Every three constants form one numbered group: ordinal % 3 picks the resource suffix
			// and ordinal / 3 + 1 the number, so open2 (ordinal 7) gives the PERA text followed by
			// 3.
			return new StringBuilder(res.getString("PER" + suffixes[ordinal() % 3])).append(" ").append(ordinal() / 3 + 1).toString();
		}
	}
	
	// Chiusura
	public static final String[] chiusura = { "Maniglia", "Serratura", "Qualsiasi" };
	// Detrazione
	public static final String[] detrazione = { "Normale", "Asta di chiusura", "Frizione bilico" };
	// Pre-camera
	public static final String[] precamera = { "Aperto", "Doppia battuta", "Qualsiasi" };
	
	// Info sulle macro regole    
	static final byte flagSecond = 1;
	static final byte flagThird = 2;
	
	static final byte flagG = 3;
	
	// Tipi di chiusure
	public final static byte closing_M = 1;
	public final static byte closing_S = 2;
	public final static byte closing_Q = 3;
	// Tipi di gunti
	public final static int g_A = 1;
	public final static int g_DB = 2;
	public final static int g_Q = 3;
	// Tipi di icona
	public final static byte i_none	= 0;
	public final static byte i_hinge = 1;
	
	// Public fields
	public int m_idx;
	@Data(control = DataPanel.Ctrl.TextField, title = "Nome", required = true)
	public String m_id;
	@Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, title = "Chiusura", required = true)
	public byte m_chiusura;
	@Data(control = DataPanel.Ctrl.RadioList, toggles = Data.Toggle.horz, title = "Detrazione")
	public byte m_detrazione;
	@Data(control = DataPanel.Ctrl.CheckBox, title = "Quantità da preferenza")
	public boolean m_flag;
	@Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, title = "Gunto", required = true)
	public byte m_preCamera;

	/**
	 * Each group covers the inclusive range of Scheme constants between its two bounds, so adding
	 * or moving a Scheme constant changes the group it falls in; utilizzi and persiana hold one
	 * constant each.
	 */
	public enum Type 
	{
		// Intervalli
		normali(Scheme.casement, Scheme.parallelSlide, RulesN.class), 
		scorrevoli(Scheme.lift, Scheme.slideWG, RulesS.class),
		giunzioni(Scheme.sqSpinare, Scheme.allin, RulesG.class),
		tamponamenti(Scheme.tampV, Scheme.tampComp, RulesT.class),
		utilizzi(Scheme.utilizzo, Scheme.utilizzo, RulesU.class),
		persiana(Scheme.persiana, Scheme.persiana, RulesP.class);
		
		private EnumSet<Scheme> range;
		private final Class<? extends Rules> cl; 

		// Intervallo di schemi e classe delle regole
		private Type(Scheme first, Scheme last, Class<? extends Rules> c) 
		{
			range = EnumSet.range(first, last);
			cl = c;
		}
		
		public final EnumSet<Scheme> getRange()
		{
			return range;
		}
	}
	
    // Flag delle macro regole
    public static enum Scheme
    {
        casement, fake, pivotingH, pivotingV, pantograph, sashShutter, windDoor, swingDoor, internalDoor,
        tiltTurn, projecting, hopper, parallelSlide, lift, upAndDown, slide,slideWG,
        sqSpinare,sqScatto,sqCianfrinare,spessore,cvSpinare,cvScatto,cvAvvDir,allin,
        tampV,tampComp,
        utilizzo, persiana;
        
        /**
         * Looked up once per constant from its 1-based position, so casement reads MacroD_1; a new
         * constant needs a matching resource key or the enum fails to initialize.
         */
        private final String descr = res.getString("MacroD_" + (ordinal() + 1));
        @Override public final String toString()
        {
        	return descr; 
        }

		public final SchemeKind kind() 
		{
			// Compares ordinals: sqSpinare through spessore (four constants) are sq, tampComp
			// alone is tc, every other constant is norm.
			if (this.compareTo(sqSpinare) >= 0 && this.compareTo(spessore) <= 0) { return SchemeKind.sq; }
			return this.equals(tampComp) ? SchemeKind.tc : SchemeKind.norm;  
		}
    }
    
    // Criterio di corrispondenza per tipo di schema
    public enum SchemeKind 
    {        
    	norm("", (m, d) -> true),
    	/**
    	 * Matches only when the marker point equals the choice size.
    	 */
    	sq("Da_A", (m, d) -> m.m_p.isSamePoint(d.m_size)),
    	/**
    	 * Accepts a marker x of about zero or one within [size.y, size.x]; with size x 120 and y
    	 * 80, x = 100 passes and x = 60 fails.
    	 */
    	tc("H_L", (m, d) -> Utils.nearlyEqual(m.m_p.x, 0.0) || m.m_p.x >= d.m_size.y && m.m_p.x <= d.m_size.x );
         	
    	private final String fmt;
    	private final BiPredicate<Marker, AccChoice> match;
    	private SchemeKind(String name, BiPredicate<Marker, AccChoice> m)
    	{
    		fmt = name;
    		match = m;
    	}		
    }

    // Tipo di macro
    @Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Tipo")
    public Scheme m_type = Scheme.casement;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "Icona", options = { "--", "Cerniera" })
    public byte m_icon;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "Nome regola", required = true) public String m_regola;
    
    // Serializza i dati
    @Override public void writeExternal(ObjectOutput out) throws IOException 
	{
		out.writeObject(m_id);
		out.writeInt(m_idx);
		// Placeholder byte, written as 0 and discarded by readExternal, so the field layout stays
		// aligned.
		@SuppressWarnings("unused") byte by = 0;
		out.writeByte(by);
		out.writeByte(m_chiusura);
		out.writeByte(m_detrazione );
		out.writeByte(m_preCamera);
		// The type is stored as its ordinal, so reordering Scheme would remap stored records.
		out.writeByte(m_type.ordinal());
		// Always written, but readExternal reads it only for storage version 4 and later.
		out.writeByte(m_icon);
		out.writeBoolean(m_flag);
        out.writeObject(m_regola);
	}
    
    // Deserializza i dati
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		// Fields must be read in exactly the order writeExternal writes them.
		m_id = (String) in.readObject();
		m_idx = in.readInt();
		@SuppressWarnings("unused") byte by = in.readByte();
		m_chiusura = in.readByte();
		m_detrazione = in.readByte();
		m_preCamera = in.readByte();
		m_type = Scheme.values()[in.readByte()];
		// Older streams lack this byte, so m_icon keeps its prior value, 0 (i_none) on a newly
		// built object.
		if (StorageFactory.readVersion() >= 4) { m_icon = in.readByte(); }
		m_flag = in.readBoolean();
		m_regola = (String) in.readObject();
	}

	/**
	 * Lazily yields ids of assets stored under idx that also have an entry for idAcc. Only for
	 * sq-kind types with a non-null p is the asset's accessory record loaded through its KeyA
	 * entry, and it must have height p.y and width p.x exactly; an asset with no such entry is
	 * dropped.
	 */
	static Stream<String> findMatchingIds(final CompsArchive archive, int idx, Schemes.Scheme type, String idAcc, final RealPoint p) 
	{
		return Utils.streamOf(archive.iterate(new KeyHA(idx)))
				.filter((asset) -> new KeyAS(asset.id(), idAcc).isIn(archive) && (type.kind() != SchemeKind.sq || p == null || 
				Optional.ofNullable((KeyA) new KeyA(asset.id()).findIdentical(archive)).map((la) -> { RecordAccessory ra = new RecordAccessory(); la.update(archive, ra); return ra; }).filter(v -> v.m_altezza == p.y && v.m_larghezza == p.x).isPresent()))
				.map((asset) -> asset.id());
	}
	
	@Override public String toString() { return m_id; }
	/**
	 * Serves only columns 2, 3 and 5, and any other column throws. Closing and pre-chamber codes
	 * are 1-based (1 gives index 0), while deduction is 0-based, so a closing or pre-chamber code
	 * of 0 throws ArrayIndexOutOfBoundsException.
	 */
	@Override public Object getValue(int i) throws NoSuchMethodException {
		switch(i) {
		case 2:
			return chiusura[m_chiusura - 1];
		case 3:
			return detrazione[m_detrazione];
		case 5:
			return precamera[m_preCamera - 1];
		default:
			throw new NoSuchMethodException();		
		}
	}
	
	// Restituisce il nome della regola, seguito dal tipo per normali, scorrevoli e giunzioni.
	public final String displayName() 
	{
		String s = "";
		// The Type ranges cover every Scheme constant without overlap, so get() always finds a
		// group. The three listed cases set the type text and fall through to break, while other
		// groups leave s empty, so that result ends with a space.
		switch (Arrays.stream(Type.values()).filter(c -> c.getRange().contains(m_type)).findFirst().get()) {
		case giunzioni:
		case normali:
		case scorrevoli:
			s = m_type.toString();
		default:
			break;
		}
		return m_id + " " + s;
	}
    
	/**
	 * Carries the point tested by the SchemeKind match rules.
	 */
	static final class Marker 
	{
		RealPoint m_p;
	}
}

/*
 * Holds the data for one section: vertices, reference points, offsets, quotes, flags, accessory
 * and work lists, composite parts and inertia values, on top of what SectionP holds. writeExternal
 * and readExternal must read and write the same fields in the same order, and readExternal checks
 * StorageFactory.readVersion() to skip or default fields that older streams lack. duplicate builds
 * a copy through the private copy constructor. A static table keyed by use supplies offset
 * functions that depend on the section's geometry. The side value has a text form for edit panels,
 * and getValue serves table cells by column index.
 */
package Comps.Section;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.RecordSection;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

public class Section extends SectionP implements TableData, Utils.Duplicable, Externalizable {
	static final long serialVersionUID = 1L;
	/**
	 * Resource bundle used for localized error text, such as the "InvLen" message thrown by
	 * setLength.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	
	/**
	 * Negative sentinel side values: toM_side maps "L" and "H" to these, and formatSide maps them
	 * back, so any other side prints as its plain number.
	 */
	public final static int posL = -2, posH = -1;
	/**
	 * Bit flags 1, 2, 4 and 8 combine with OR into m_posizione, e.g. lower plus upper gives 1 | 4
	 * = 5.
	 */
	public static final byte ppInferiore = 1;
	public static final byte ppSinistra = 2;
	public static final byte ppSuperiore = 4;
	public static final byte ppDestra = 8;
	public static final byte finInt = 1;// FINITURA INTERNA
	public static final byte finExt = 2;// FINITURA ESTERNA
	public static final byte finAcc = 4;// FINITURA ACCESSORIO
	/**
	 * All three finish bits together: 1 | 2 | 4 = 7.
	 */
	public static final byte finAll = finInt | finExt | finAcc;
	@Data(control = DataPanel.Ctrl.TextField, title = "Posizione")
	private String m_rif;
	/**
	 * The field order here is the stream format, and readExternal must mirror it exactly. m_qAcc
	 * is stored as its ordinal minus one, e.g. ordinal 1 is written as 0, and the reader adds 1
	 * back.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(m_qAcc.ordinal()-1);
		out.writeShort(m_mark);
		out.writeObject(m_vertex);
		out.writeObject(m_pos);
		out.writeObject(m_sq1);
		out.writeObject(m_sq2);
		out.writeObject(m_rif);
		out.writeObject(m_flagAcc);
		out.writeShort(m_buttings);
		out.writeShort(m_num);
		// The style ordinal is cast to byte and then written as a short, and the reader reads a
		// short, so ordinals above 127 would come back negative.
		out.writeShort((byte)m_style.ordinal());
		out.writeInt(m_side);
		out.writeInt(m_wingIdx);
		out.writeByte(m_tracks);
		out.writeBoolean(m_bFlip);
		out.writeBoolean(m_bReversibile);
		out.writeBoolean(m_bNB);
		out.writeBoolean(m_bPrint);
		out.writeByte((byte)m_solKind.ordinal());
		out.writeByte((byte)m_comp.ordinal());
		out.writeByte((byte)m_cut.ordinal());
		out.writeByte((byte)m_kind.ordinal());
		out.writeByte(m_posizione);
		out.writeByte((byte)m_shape.ordinal());
		out.writeByte(m_preCamera);
		out.writeByte((byte)m_way.ordinal());
		out.writeDouble(m_spost);
		out.writeDouble(m_spostCentrale);
		out.writeDouble(m_spostInferiore);
		out.writeDouble(m_spostMarmo);
		out.writeDouble(m_spostSuperiore);
		out.writeDouble(m_spostVetroH);
		out.writeDouble(m_spostVetroL);
		out.writeDouble(m_compDa);
		out.writeDouble(m_compA);
		out.writeDouble(m_detrazione);
		out.writeDouble(m_incTapparella);
		out.writeDouble(m_giocoProfilo);
		out.writeDouble(m_minScrap);
		out.writeDouble(m_saldaturaPVC);
		out.writeDouble(m_passoRinforzo);
		out.writeDouble(m_intestatura);
		out.writeDouble(m_sormontoDxf);
		out.writeDouble(m_hs2_3);//**	appended da versione 37
		out.writeDouble(m_quotaGiunzioni);
		out.writeDouble(m_quotaCv1);
		out.writeDouble(m_quotaCv2);
		out.writeDouble(m_spostamento);
		out.writeDouble(m_refTickness);
		out.writeDouble(m_rifInfilare);
		out.writeDouble(m_sezione);
		out.writeDouble(m_shift);
		out.writeDouble(m_tickness);
		// The paired section is written as a nested object, with all of its own fields, and may be
		// null.
		out.writeObject(match);//**	appended da versione 44
		out.writeObject(m_accIdxs);
		out.writeObject(m_accs);
		out.writeObject(m_works);
		out.writeObject(m_composite);
		out.writeDouble(m_jx);
		out.writeDouble(m_jy);
		out.writeDouble(m_wx);
		out.writeDouble(m_wy);
		}
		/**
		 * Reads fields in the order writeExternal writes them, with gates on the stream version.
		 * Before 12 there is no print flag, so it defaults to true. Only version 15 carries mirror
		 * and orientation. From 37 on, m_hs2_3 is present. Above 43, match is present. Version 25
		 * has one trailing object that is read and dropped.
		 */
		@Override
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
		super.readExternal(in);
		m_qAcc = ArchiveIf.Quote.values()[in.readByte()+1];
		m_mark =in.readShort();
		m_vertex = (RealPoint[])in.readObject();
		m_pos = (RealPoint)in.readObject();
		m_sq1 = (RealPoint)in.readObject();
		m_sq2 = (RealPoint)in.readObject();
		m_rif = (String)in.readObject();
		m_flagAcc = (BitSet)in.readObject();
		m_buttings =in.readShort();
		m_num =in.readShort();
		m_style = ArchiveIf.Style.values()[in.readShort()];
		m_side =in.readInt();
		m_wingIdx =in.readInt();
		m_tracks =in.readByte();
		m_bFlip =in.readBoolean();
		m_bReversibile = in.readBoolean();
		m_bNB = in.readBoolean();
		if( StorageFactory.readVersion() < 12 ){
			m_bPrint = true;
		} else {
			m_bPrint = in.readBoolean();
		}
		// Only streams of exactly version 15 hold these two values. For every other version,
		// m_bMirror and m_orientation keep whatever value they already had.
		if( StorageFactory.readVersion() == 15 ){
			m_bMirror = in.readBoolean();
			m_orientation = RecordSection.Orientation.values()[in.readByte()];
		}
		m_solKind = ArchiveIf.Kind.values()[in.readByte()];
		m_comp = KeyP.Composite.values()[in.readByte()];
		m_cut = KeyM.Angle.values()[in.readByte()];
		m_kind = ArchiveIf.Kind.values()[in.readByte()];
		m_posizione = in.readByte();
		m_shape = ArchiveIf.Shape.values()[in.readByte()];
		m_preCamera = in.readByte();
		m_way = ArchiveIf.Way.values()[in.readByte()];
		m_spost = in.readDouble();
		m_spostCentrale = in.readDouble();
		m_spostInferiore = in.readDouble();
		m_spostMarmo = in.readDouble();
		m_spostSuperiore = in.readDouble();
		m_spostVetroH = in.readDouble();
		m_spostVetroL = in.readDouble();
		m_compDa = in.readDouble();
		m_compA = in.readDouble();
		m_detrazione = in.readDouble();
		m_incTapparella = in.readDouble();
		m_giocoProfilo = in.readDouble();
		m_minScrap = in.readDouble();
		m_saldaturaPVC = in.readDouble();
		m_passoRinforzo = in.readDouble();
		m_intestatura = in.readDouble();
		m_sormontoDxf = in.readDouble();
		// In older streams m_hs2_3 is absent and keeps its current value, which is 0.0 on a new
		// instance.
		if( StorageFactory.readVersion() >= 37 ){
			m_hs2_3 = in.readDouble();
		}
		m_quotaGiunzioni = in.readDouble();
		m_quotaCv1 = in.readDouble();
		m_quotaCv2 = in.readDouble();
		m_spostamento = in.readDouble();
		m_refTickness = in.readDouble();
		m_rifInfilare = in.readDouble();
		m_sezione = in.readDouble();
		m_shift = in.readDouble();
		m_tickness = in.readDouble();
		if( StorageFactory.readVersion() > 43 ){
			match = (Section)in.readObject();
		}
		// The four lists are written with writeObject but read back through
		// StorageFactory.readValue, and the casts here are unchecked.
		m_accIdxs = (List<Object>) StorageFactory.readValue(in);
		m_accs = (List<Object>)StorageFactory.readValue(in);
		m_works = (List<Object>)StorageFactory.readValue(in);
		m_composite = (List<CompositeSection>)StorageFactory.readValue(in);
		m_jx = in.readDouble();
		m_jy = in.readDouble();
		m_wx = in.readDouble();
		m_wy = in.readDouble();
		if( StorageFactory.readVersion() == 25 ){
			//	obsolete object, read and discarded
			in.readObject();
		}
	}
	/**
	 * -1 on a new instance, set by the private constructor.
	 */
	protected short m_mark;
	private boolean m_bFlip;
	/**
	 * Accessory flags, sized for 8 bits at construction; the copy constructor clones it so that
	 * the copy owns its own BitSet.
	 */
	private BitSet m_flagAcc;
	private short m_buttings;
	@Data(control = DataPanel.Ctrl.TextField, title = "Quantit_", prefix="1")
	private short m_num = 1;
	private ArchiveIf.Style m_style;
	@Data(control = DataPanel.Ctrl.TextField, title = "Lato_profilo", asToggle=true, methods=Data.MethodType.fromTo)
	private int m_side;
	private int m_wingIdx;
	byte m_tracks;
	/**
	 * The copy constructor indexes entries 0 to 3, and isShallow reads entries 0 and 1.
	 */
	private RealPoint[] m_vertex;
	private RealPoint m_pos;
	private RealPoint m_sq1;
	private RealPoint m_sq2;
	private boolean m_bReversibile;
	private boolean m_bNB;
	private boolean m_bPrint;
	ArchiveIf.Kind m_solKind;
	private KeyP.Composite m_comp = KeyP.Composite.No;
	private KeyM.Angle m_cut = KeyM.Angle.angle90_H;
	ArchiveIf.Kind m_kind;
	byte m_posizione;//	ppInferiore,ppSinistra,ppSuperiore,ppDestra
	private ArchiveIf.Shape m_shape = ArchiveIf.Shape.T;
	private byte m_preCamera;
	ArchiveIf.Way m_way;
	private ArchiveIf.Quote m_qAcc = ArchiveIf.Quote.Qt1;
	private double m_spost;
	private double m_spostCentrale;
	private double m_spostInferiore;
	private double m_spostMarmo;
	private double m_spostSuperiore;
	private double m_spostVetroH;
	private double m_spostVetroL;
	double m_refTickness;
	private double m_rifInfilare;
	private double m_tickness;
	private double m_sezione;
	private double m_compDa;
	private double m_compA;
	private double m_detrazione;
	private double m_incTapparella;
	private double m_giocoProfilo;
	private double m_minScrap;
	private double m_saldaturaPVC;
	private double m_passoRinforzo;
	private double m_intestatura;
	private double m_sormontoDxf;
	private double m_hs2_3;
	private double m_quotaGiunzioni;
	private double m_quotaCv1;
	private double m_quotaCv2;
	private double m_spostamento;
	private double m_shift;
	/**
	 * Serialized only for stream versions above 43, and not set by the copy constructor, so a
	 * duplicate has it null.
	 */
	private Section match;
	private List<Object> m_accIdxs = new ArrayList<>();
	private List<Object> m_accs = new ArrayList<>();
	private List<Object> m_works = new ArrayList<>();
	private List<CompositeSection> m_composite = new ArrayList<>();
	double m_jx;	//	momento d'inerzia
	double m_jy;	//	momento d'inerzia
	double m_wx;
	double m_wy;

	/**
	 * Sets the defaults that the fields lack: an 8-bit flag set, mark -1, an Empty use, Normal
	 * kinds, internal way and normal style.
	 */
	private Section( String id, String ss )
	{
		m_flagAcc = new BitSet( 8 );
		setID( id );
		m_ss = ss;
		m_mark = -1;
		m_type = ArchiveIf.Use.Empty;
		m_solKind = ArchiveIf.Kind.Normal;
		m_kind = ArchiveIf.Kind.Normal;
		m_way = ArchiveIf.Way.internalWay;
		m_style = ArchiveIf.Style.normal;
	}
	public Section()
	{
		this( "", "" );
	}
	/**
	 * Copies the SectionP state through copyFrom, then this class's fields. Points are rebuilt as
	 * new RealPoint instances, the BitSet is cloned, and lists are filled through Utils.copyInto.
	 */
	private Section( Section from )
	{
		super.copyFrom( from );
		m_qAcc = from.m_qAcc;
		m_sezione = from.m_sezione;
		m_spost = from.m_spost;
		m_spostCentrale = from.m_spostCentrale;
		m_spostInferiore = from.m_spostInferiore;
		m_spostMarmo = from.m_spostMarmo;
		m_spostSuperiore = from.m_spostSuperiore;
		m_spostVetroH = from.m_spostVetroH;
		m_spostVetroL = from.m_spostVetroL;
		m_bReversibile = from.m_bReversibile;
		m_bNB = from.m_bNB;
		m_bPrint = from.m_bPrint;
		m_solKind = from.m_solKind;
		m_kind = from.m_kind;
		m_rif= from.m_rif;
		m_shape = from.m_shape;
		m_tickness = from.m_tickness;
		m_rifInfilare = from.m_rifInfilare;
		m_comp = from.m_comp;
		m_compDa = from.m_compDa;
		m_compA = from.m_compA;
		m_detrazione = from.m_detrazione;
		m_flagAcc = (BitSet)from.m_flagAcc.clone();
		m_incTapparella = from.m_incTapparella;
		m_giocoProfilo = from.m_giocoProfilo;
		m_saldaturaPVC = from.m_saldaturaPVC;
		m_minScrap = from.m_minScrap;
		m_buttings = from.m_buttings;
		m_passoRinforzo = from.m_passoRinforzo;
		if(from.m_pos!=null){
			m_pos = new RealPoint(from.m_pos);
		}
		// The new array always has length 4 and reads source entries 0 to 3, so null entries stay
		// null and a source array shorter than 4 throws ArrayIndexOutOfBoundsException.
		if(from.m_vertex!=null){
			m_vertex = new RealPoint[4];
			Arrays.setAll(m_vertex, (i)->{
				if(from.m_vertex[i]==null){
					return null;
				}
				return new RealPoint(from.m_vertex[i]);
			});
		}
		m_intestatura = from.m_intestatura;
		m_sormontoDxf = from.m_sormontoDxf;
		m_hs2_3 = from.m_hs2_3;
		m_quotaGiunzioni = from.m_quotaGiunzioni;
		m_quotaCv1 = from.m_quotaCv1;
		m_quotaCv2 = from.m_quotaCv2;
		m_spostamento = from.m_spostamento;
		if(from.m_sq1!=null){
			m_sq1 = new RealPoint(from.m_sq1);
		}
		if(from.m_sq2!=null){
			m_sq2 = new RealPoint(from.m_sq2);
		}
		m_preCamera = from.m_preCamera;
		m_jx = from.m_jx;
		m_jy = from.m_jy;
		m_wx = from.m_wx;
		m_wy = from.m_wy;
		// Copies into this object's own lists, which the field initializers create empty.
		Utils.copyInto( from.m_composite, m_composite );
		m_mark = from.m_mark;
		m_bFlip = from.m_bFlip;
		m_tracks = from.m_tracks;
		m_cut = from.m_cut;
		m_finish = from.m_finish;
		m_num = from.m_num;
		m_shift = from.m_shift;
		m_posizione = from.m_posizione;
		m_refTickness = from.m_refTickness;
		m_side = from.m_side;
		m_style = from.m_style;
		m_way = from.m_way;
		m_wingIdx = from.m_wingIdx;
		Utils.copyInto( from.m_works, m_works );
		Utils.copyInto( from.m_accs, m_accs );
		Utils.copyInto( from.m_accIdxs, m_accIdxs );
	}
	@Override
	public final Utils.Duplicable duplicate(){
		return new Section( this );
	}
	//	true when the first edge is flatter than 45 degrees
	public final boolean isShallow( ){
		// The absolute tangent of atan2(dy, dx) equals |dy/dx|. For example, (0,0) to (10,3) gives
		// 0.3, which is shallow; (0,0) to (3,10) gives 3.33, which is not; exactly 45 degrees
		// gives 1, which is not shallow. With no vertex array or no first vertex, the result is
		// true.
		if( m_vertex != null && m_vertex[0] != null ){
			final double tgr = Math.abs( Math.tan( Math.atan2( m_vertex[1].y - m_vertex[0].y, m_vertex[1].x - m_vertex[0].x ) ) );
			if( tgr < 1 ){
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	/**
	 * Picks the glass offset along the first edge's slope: m_spostVetroL for a shallow edge,
	 * m_spostVetroH otherwise.
	 */
	private double glassOffset(){
		if( isShallow() ){
			return m_spostVetroL;
		} else {
			return m_spostVetroH;
		}
	}
	/**
	 * For each use, a pair of functions that compute values from a section. The second function is
	 * null for six of the eight uses, and four uses return a constant 0.0 from the first.
	 */
	private static final Map<ArchiveIf.Use,Couple<Function<Section,Double>, Function<Section,Double>>> map = new HashMap<>();
	static{
		map.put( ArchiveIf.Use.GlazingBead, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return section.glassOffset( );
		}, ( section ) -> {
			return section.getQuote( SectionP.Quote.alaVetro );
		} ) );
		// First value: the glass offset minus the alaBattuta quote. Second value: the negated
		// alaVetro quote.
		map.put( ArchiveIf.Use.RiduttoreVetro, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return section.glassOffset( ) - section.getQuote( SectionP.Quote.alaBattuta );
		}, ( section ) -> {
			return -section.getQuote( SectionP.Quote.alaVetro );
		} ) );
		map.put( ArchiveIf.Use.AntaScuro, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return section.glassOffset( )
					+ section.getQuote( SectionP.Quote.quotaTubolare );
		}, null ) );
		map.put( ArchiveIf.Use.SlatBead, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			double altezzaTubolare = 0;
			if( altezzaTubolare < 1 ){
				return section.getQuote( SectionP.Quote.quotaTubolare )
						+ section.getQuote( SectionP.Quote.alaVetro );
			} else {
				return altezzaTubolare;
			}
		}, null ) );
		map.put( ArchiveIf.Use.ShutterSlat, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return 0.0;
		}, null ) );
		map.put( ArchiveIf.Use.Staves, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return 0.0;
		}, null ) );
		map.put( ArchiveIf.Use.Inglesina, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return 0.0;
		}, null ) );
		map.put( ArchiveIf.Use.ProtectionBar, new Couple< Function< Section, Double >, Function< Section, Double > >(( section ) -> {
			return 0.0;
		}, null ) );
	}
	/**
	 * Lengths below 2 are rejected with a localized message that names the section's description.
	 */
	@Data( control = DataPanel.Ctrl.Indirect )
	public void setLength( double length )
			throws ArchiveException
	{
		if( length < 2 )
			throw new ArchiveException( null, MessageFormat.format( res.getString( "InvLen" )
					, getDescrizione() ) );
		// Rounds the stored length to a multiple of 1, but each composite part receives the
		// argument as passed, not the rounded value.
		this.length = Utils.roundToMultiple( length, 1 );
		for( CompositeSection comp : m_composite )
		{
			comp.applyToSection( this, length );
		}
	}
	/**
	 * Only the first character is checked, so "H" or "Hx" gives posH (-1) and "L" gives posL (-2).
	 * Any other text must parse as an integer, e.g. "3" gives 3. An empty string throws from
	 * charAt(0).
	 */
	@Data( control = DataPanel.Ctrl.Indirect )
	public int toM_side( String value )
	{
		switch( value.charAt( 0 ) ){
			case 'H':
				return posH;
			case 'L':
				return posL;
			default:
				return Integer.parseInt( value );
		}
	}
	@Data( control = DataPanel.Ctrl.Indirect )
	public String fromM_side()
	{
		return formatSide( m_side );
	}
	/**
	 * The inverse of toM_side: -1 gives "H", -2 gives "L", and any other value gives its decimal
	 * text.
	 */
	private static String formatSide( int side )
	{
		switch( side ){
			case posH:
				return "H";
			case posL:
				return "L";
			default:
				return Integer.toString( side );
		}
	}
	/**
	 * Column 1 is the ID, 2 the finish, 4 the length, 5 and 6 the end angles converted from
	 * radians to degrees, and 7 the side text. Columns 0 and 3, and any column above 7, throw
	 * NoSuchMethodException.
	 */
	@Override
	public Object getValue( int columnIndex )
			throws NoSuchMethodException
	{
		switch( columnIndex ){
			case 1:
				return getID();
			case 4:
				return getLength();
			case 2:
				return m_finish;
			case 5:
				return Math.toDegrees( getAngleL() );
			case 6:
				return Math.toDegrees( getAngleR() );
			case 7:
				return formatSide( m_side );
			default:
				throw new NoSuchMethodException();
		}
	}
}

/*
 * Abstract, externally serialized record of one section: identity, finish, type, pricing figures,
 * weight, geometry values and a list of doubles. writeExternal and readExternal stream the fields
 * in one fixed order, with enums as byte ordinals, and reading asks StorageFactory.readVersion
 * which optional fields the stored data holds. Angles are kept in radians, while the degree
 * accessors at the end serve the @Data form fields. copyFrom makes this object take on another
 * section's values field by field.
 */
package Comps.Section;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.RecordSection;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public abstract class SectionP implements Externalizable{
    static final long serialVersionUID = 1L;

    public static final byte RP_COMM = 1;
    public static final byte RP_TEC = 2;
    /**
     * RP_ALL has the value of RP_COMM | RP_TEC (1 | 2 = 3).
     */
    public static final byte RP_ALL = 3;

    /**
     * Each constant's ordinal indexes m_quote; the constructor sizes that array from this enum,
     * but after readExternal its length is whatever array was stored.
     */
    public enum Quote{
        alaBattuta, quotaTubolare, alaVetro;
    }
    @Data(control=DataPanel.Ctrl.ComboBoxI,title="Codice",required=true, pattern="Serie")
    private String m_id;
    private String m_descrizione;
    @Data(control=DataPanel.Ctrl.ComboBoxEx, title="Colore")
    String m_finish;
    String m_ss;
    ArchiveIf.Use m_type;
    byte m_tipoPrezzo;
    RecordSection.Orientation m_orientation = RecordSection.Orientation.o0;
    boolean m_bMirror;
    @Data(control=DataPanel.Ctrl.TextField, title="Lunghezza", prefix="30", methods=Data.MethodType.getSet)
    double length;
    double m_peso;
    @Data(control=DataPanel.Ctrl.TextField, title="Angolo_SX", prefix="1", suffix="179", methods=Data.MethodType.getSet)
    private double m_angleL;
    @Data(control=DataPanel.Ctrl.TextField, title="Angolo_DX", prefix="1", suffix="179", methods=Data.MethodType.getSet)
    private double m_angleR;
    private double m_quote[];
    private int m_classT;
    private boolean m_bTermico;
    private KeyP.Material m_mat = KeyP.Material.normal;
    private double m_controsagoma;
    private double m_resina;
    private double m_discount;
    private double m_barLen;
    private double m_perimetroTotale;
    private double m_pricePerMl;
    private double m_pricePerKg;
    private double m_pricePerKgT;
    private double m_supInVista;
    private ArrayList<Double> m_diffs = new ArrayList<Double>();
	
	/**
	 * Field order here is the stored format and must stay identical to readExternal. Enum fields
	 * are written via ordinal(), so m_type, which has no default, must be set before writing, and
	 * reordering the constants of any of these enums changes how existing data reads back.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(m_id);
		out.writeObject(m_descrizione);
		out.writeObject(m_finish);
		out.writeObject(m_ss);
		out.writeBoolean(m_bTermico);
		out.writeInt(m_classT);
		out.writeByte(m_mat.ordinal());
		out.writeByte((byte) ((m_type=this.m_type).ordinal()));
		out.writeByte(m_tipoPrezzo);
        out.writeBoolean(m_bMirror);
        out.writeByte(m_orientation.ordinal());
		out.writeObject(m_quote);
		out.writeDouble(m_angleL);
		out.writeDouble(m_angleR);
		out.writeDouble(m_barLen);		
		out.writeDouble(m_controsagoma);
		out.writeDouble(m_discount);		
		out.writeDouble(this.length);
		out.writeDouble(m_perimetroTotale);
		out.writeDouble(m_peso);	
		out.writeDouble(m_pricePerMl);
		out.writeDouble(m_pricePerKg);		
		out.writeDouble(m_pricePerKgT);
		out.writeDouble(m_resina);
		out.writeDouble(m_supInVista);
		out.writeObject(m_diffs);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		m_id = (String) in.readObject();
		m_descrizione = (String) in.readObject();
		m_finish = (String) in.readObject();
		m_ss = (String) in.readObject();
		m_bTermico = in.readBoolean();
		m_classT = in.readInt();
		m_mat = KeyP.Material.values()[in.readByte()];
		m_type = ArchiveIf.Use.values()[in.readByte()];
		m_tipoPrezzo = in.readByte();
        // Data older than version 16 holds no mirror flag or orientation, so the defaults are set
        // and nothing is read for them.
        if(StorageFactory.readVersion()<16){
            m_bMirror = false;
            m_orientation = RecordSection.Orientation.o0;
        }else{
            m_bMirror = in.readBoolean();
            m_orientation = RecordSection.Orientation.values()[in.readByte()];
        }
		m_quote = (double[]) in.readObject();
		m_angleL = in.readDouble();
		m_angleR = in.readDouble();
		m_barLen = in.readDouble();
		m_controsagoma = in.readDouble();
		m_discount = in.readDouble();				
		length = in.readDouble();
		m_perimetroTotale = in.readDouble();
		m_peso = in.readDouble();			
		m_pricePerMl = in.readDouble();
		m_pricePerKg = in.readDouble();	
		m_pricePerKgT = in.readDouble();
		m_resina = in.readDouble();
		m_supInVista = in.readDouble();		
		// Before version 26 no list is stored; m_diffs then keeps the empty list from its
		// initializer, which runs because Externalizable deserialization goes through the public
		// no-arg constructor.
		if(StorageFactory.readVersion()>=26){
			m_diffs = (ArrayList<Double>)StorageFactory.readValue(in);
		}
	}
	/**
	 * Externalizable deserialization calls a public no-arg constructor, here reached through a
	 * subclass since this class is abstract; m_quote starts as zeros, one slot per Quote constant.
	 */
	public SectionP() {
		m_quote = new double[Quote.values().length];
		m_descrizione = new String();
		m_finish = "-";
	}
	public final String getID(){return m_id;}
	public final void setID(String id){m_id=id;}
	public final String getDescrizione(){return m_descrizione;}
	public final double getQuote(Quote n) {return m_quote[n.ordinal()];}
	public final double getAngleR(){return m_angleR;}
	public final double getAngleL(){return m_angleL;}
    @Data(control=DataPanel.Ctrl.Indirect)
    public double getLength(){return length;}
	/**
	 * Takes values in the stored unit, radians, with no conversion, unlike setM_angleL and
	 * setM_angleR.
	 */
	public final void setAngles(double left, double right){
		m_angleL = left;
		m_angleR = right;
	}
    /**
     * Each persisted field except m_finish is copied. The quote values go into this object's own
     * array, so s.m_quote must not be longer than it, and m_diffs is refilled in place rather than
     * shared with s.
     */
    public final void copyFrom(SectionP s){
        m_classT = s.m_classT;
        m_bMirror = s.m_bMirror;
        m_orientation = s.m_orientation;
        m_angleL = s.m_angleL;
        m_angleR = s.m_angleR;
        m_barLen = s.m_barLen;
        System.arraycopy(s.m_quote, 0, m_quote, 0, s.m_quote.length);
        m_bTermico = s.m_bTermico;
        m_mat = s.m_mat;
        m_controsagoma = s.m_controsagoma;
        m_descrizione = s.m_descrizione;
        m_discount = s.m_discount;
        m_id = s.m_id;
        m_ss = s.m_ss;
        length = s.length;
        m_tipoPrezzo = s.m_tipoPrezzo;
        m_peso = s.m_peso;
        m_pricePerKg = s.m_pricePerKg;
        m_pricePerKgT = s.m_pricePerKgT;
        m_pricePerMl = s.m_pricePerMl;
        m_perimetroTotale = s.m_perimetroTotale;
        m_resina = s.m_resina;
        m_supInVista = s.m_supInVista;
        m_type = s.m_type;
		m_diffs.clear();
		m_diffs.addAll(s.m_diffs);
    }

    /**
     * Form-facing degree view of the radian field: a stored value of about 1.5708 reads as 90, and
     * the setter below turns 90 back into that radian value.
     */
    @Data(control=DataPanel.Ctrl.Indirect)
    public double getM_angleL(){return Math.toDegrees(m_angleL);}
    @Data(control=DataPanel.Ctrl.Indirect)
    public void setM_angleL(double angleL){m_angleL = Math.toRadians(angleL);}
    @Data(control=DataPanel.Ctrl.Indirect)
    public double getM_angleR(){return Math.toDegrees(m_angleR);}
    @Data(control=DataPanel.Ctrl.Indirect)
    public void setM_angleR(double angleR){m_angleR = Math.toRadians(angleR);}
}

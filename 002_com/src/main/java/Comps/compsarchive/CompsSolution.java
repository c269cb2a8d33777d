/*
 * Externally serialized set of construction choices for a solution: its SectionInp list, a series
 * string, kind, GbPos positions, sash-on-frame settings, shape, styles, per-anta open flags and
 * Tubol choices. Enums are stored as single byte ordinals in a fixed order that writeExternal and
 * readExternal share, and readExternal switches the layout of the open flags on the stored
 * version. Both nested enums load localized labels from the Comps.Res bundle and icons from
 * /Comps/img on the classpath while they initialize.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.Section.SectionInp;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class CompsSolution implements Externalizable {
	static final long serialVersionUID = 1L;
	public static enum GbPos{
        internal("Interno", "Fermavetro interno.gif"), external("Esterno","Fermavetro esterno.gif"), no("Infilare","Infilare.gif");
        private final ImageIcon icon;
        private final String descr;
        GbPos(String key, String file){
        	descr = res.getString(key);
        	icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/"+file));
        }
    }

    /**
     * Each key serves twice, as the bundle key for the label and as the icon file name, so Li
     * shows the text stored under L-I and loads /Comps/img/L-I.gif.
     */
    enum Shape{
        Li("L-I", ArchiveIf.Shape.L, ArchiveIf.Way.internalWay, EnumSet.of(ArchiveIf.Kind.Shutter,ArchiveIf.Kind.InternalDoor)),
        Zi("Z-I", ArchiveIf.Shape.Z, ArchiveIf.Way.internalWay, EnumSet.of(ArchiveIf.Kind.Shutter)),
        Ti("T-I", ArchiveIf.Shape.T, ArchiveIf.Way.internalWay, EnumSet.of(ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift, ArchiveIf.Kind.Shutter, ArchiveIf.Kind.InternalDoor)),
        Le("L-E", ArchiveIf.Shape.L, ArchiveIf.Way.externalWay, EnumSet.of(ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift, ArchiveIf.Kind.InternalDoor)),
        Ze("Z-E", ArchiveIf.Shape.Z, ArchiveIf.Way.externalWay, EnumSet.of(ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift)),
        Te("T-E", ArchiveIf.Shape.T, ArchiveIf.Way.externalWay, EnumSet.of(ArchiveIf.Kind.Shutter, ArchiveIf.Kind.InternalDoor)),
        LiInf("L_INF-I", ArchiveIf.Shape.Linf, ArchiveIf.Way.internalWay, null),
        TiInf("T_INF-I", ArchiveIf.Shape.Tinf, ArchiveIf.Way.internalWay, null),
        LeInf("L_INF-E", ArchiveIf.Shape.Linf, ArchiveIf.Way.externalWay, null),
        TeInf("T_INF-E", ArchiveIf.Shape.Tinf, ArchiveIf.Way.externalWay, null);

        private final ImageIcon icon;
        private final String str;
        private final ArchiveIf.Shape shape;
        private final ArchiveIf.Way way;
        private final EnumSet<ArchiveIf.Kind> disable;
        Shape(String key, ArchiveIf.Shape s, ArchiveIf.Way w, EnumSet<ArchiveIf.Kind> d){
            str = res.getString(key);
            icon = new ImageIcon(CompsSolution.class.getResource("/Comps/img/"+key+".gif"));
            shape = s;
            way = w;
            // A null set becomes empty, so isDisabledFor returns false for every kind on the four
            // INF shapes.
            disable = d==null ? EnumSet.noneOf(ArchiveIf.Kind.class) : d;
        }
        public String toString(){ return str;}
        public boolean isDisabledFor(ArchiveIf.Kind kind) {return disable.contains(kind);}
    }

    static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");	
    
    List<SectionInp> sections;
	public String m_ss;
    public boolean m_bInfL;
    private ArchiveIf.Kind m_kind;
    public GbPos m_posGBSash;
    public GbPos m_posGBFix;
    public ArchiveIf.Sof m_sashOnFrameExt;
    public ArchiveIf.Sof m_sashOnFrameInt;
    Shape shape = Shape.Li;
    /**
     * One flag per Sof constant declared before antaNo, as the array length is antaNo's ordinal.
     */
    boolean[] antaOpen = new boolean[ArchiveIf.Sof.antaNo.ordinal()];
    public ArchiveIf.Style m_styleOpen;
    public ArchiveIf.Style m_styleFix;
	public ArchiveIf.Style styleCorner;
	public ArchiveIf.Style styleOther;   
    public ArchiveIf.Tubol m_tubolSash;
    public ArchiveIf.Tubol m_tubolMullionOpen;
    public ArchiveIf.Tubol m_tubolMullionFix;    
    public ArchiveIf.Tubol m_tubolFrame;
    private static final ImageIcon infIL = new ImageIcon(CompsSolution.class.getResource("/Comps/img/L a terra.gif"));
    
	/**
	 * Must mirror readExternal step for step. Every enum field is written through ordinal(), so
	 * all of them must be non-null here; only shape has a default.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(sections);
		out.writeObject(m_ss);
		out.writeBoolean(m_bInfL);
		out.writeByte((byte) ((m_kind=this.m_kind).ordinal()));
		out.writeByte((byte) ((m_posGBSash=this.m_posGBSash).ordinal()));
		out.writeByte((byte) ((m_posGBFix=this.m_posGBFix).ordinal()));
		out.writeByte((byte) ((m_sashOnFrameExt=this.m_sashOnFrameExt).ordinal()));		
		out.writeByte((byte) ((m_sashOnFrameInt=this.m_sashOnFrameInt).ordinal()));		
		out.writeByte((byte) (shape.ordinal()));
		out.writeByte((byte) ((m_styleOpen=this.m_styleOpen).ordinal()));
		out.writeByte((byte) ((m_styleFix=this.m_styleFix).ordinal()));	
		out.writeByte((byte) ((styleCorner=this.styleCorner).ordinal()));
		out.writeByte((byte) ((styleOther=this.styleOther).ordinal()));
		// Written as a whole array object, the layout readExternal expects from version 36 on.
		out.writeObject(antaOpen);		
		out.writeByte((byte) ((m_tubolSash=this.m_tubolSash).ordinal()));
		out.writeByte((byte) ((m_tubolMullionOpen=this.m_tubolMullionOpen).ordinal()));
		out.writeByte((byte) ((m_tubolMullionFix=this.m_tubolMullionFix).ordinal()));
		out.writeByte((byte) ((m_tubolFrame=this.m_tubolFrame).ordinal()));
	}
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		sections = (List<SectionInp>)StorageFactory.readValue(in);
		m_ss = (String)in.readObject();
		m_bInfL = in.readBoolean();
		m_kind = ArchiveIf.Kind.values()[in.readByte()];
		m_posGBSash = CompsSolution.GbPos.values()[in.readByte()];
		m_posGBFix = CompsSolution.GbPos.values()[in.readByte()];
		m_sashOnFrameExt = ArchiveIf.Sof.values()[in.readByte()];
		m_sashOnFrameInt = ArchiveIf.Sof.values()[in.readByte()];
		shape = Shape.values()[in.readByte()];
		m_styleOpen = ArchiveIf.Style.values()[in.readByte()];
		m_styleFix = ArchiveIf.Style.values()[in.readByte()];
		styleCorner = ArchiveIf.Style.values()[in.readByte()];
		styleOther = ArchiveIf.Style.values()[in.readByte()];
		int currVersion = StorageFactory.readVersion();
		// Before version 36 each flag was a separate boolean, read into the array made by the
		// field initializer; later data replaces the array, so its length then follows what was
		// stored.
		if(currVersion<36){
			for (byte i=0;i<(byte)ArchiveIf.Sof.antaNo.ordinal();i++) {
				antaOpen[i] = in.readBoolean();
			}
		}else{
			antaOpen = (boolean[]) in.readObject();
		}
		m_tubolSash = ArchiveIf.Tubol.values()[in.readByte()];
		m_tubolMullionOpen = ArchiveIf.Tubol.values()[in.readByte()];
		m_tubolMullionFix = ArchiveIf.Tubol.values()[in.readByte()];
		m_tubolFrame = ArchiveIf.Tubol.values()[in.readByte()];
	}

	/**
	 * Passes both strings to renameId on every section; sections has no initializer, so it must be
	 * assigned or read in before this is called.
	 */
	public final void setDescriptions(String newDescription, String seek) {
		for(SectionInp s: sections){
			s.renameId(newDescription, seek);
		}
	}

	/**
	 * True only for the four INF shapes; LiInf and LeInf pass both this check and isLShape.
	 */
	static boolean isInfShape(CompsSolution.Shape shape) {
		return shape==Shape.TiInf || shape==Shape.TeInf || shape==Shape.LiInf || shape==Shape.LeInf;
	}
	/**
	 * True for L shapes of either way, with or without INF: Li, Le, LiInf and LeInf; Ti or Ze give
	 * false.
	 */
	static boolean isLShape(CompsSolution.Shape shape) {
		return shape==Shape.Le || shape==Shape.Li || shape==Shape.LiInf || shape==Shape.LeInf;
	}
}

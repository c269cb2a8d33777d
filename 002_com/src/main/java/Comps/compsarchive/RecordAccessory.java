/*
 * Holds an accessory's pricing, dimensions, thermal and acoustic values, two class indexes, a
 * colour, a link code and a list of ranges. writeExternal emits the fields in one fixed order, and
 * readExternal reads them back in the same order. readExternal branches on
 * StorageFactory.readVersion to accept older layouts and fills defaults for values those layouts
 * lacked. accept copies a record in two halves through copyPart, first the pricing fields and then
 * the rest, giving the target its own arrays and range list. getIndex exposes the two class
 * indexes by key.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.Couple;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

public class RecordAccessory implements RecordCT, RecordType, Externalizable {
    static final long serialVersionUID   = 1L;
    static final ResourceBundle res  = ResourceBundle.getBundle("Comps.Res");

    @Data(control = Ctrl.ComboBoxI, title = "Link")
    public String m_alternate;

    @Data(control = Ctrl.TextField, title = "Prezzo", span = 1, groupName = "currPrice")
    public double[]    m_price;

    /**
     * Labels for the two slots of m_detrazione, which readExternal indexes by these ordinals.
     */
    public enum Detr {
        Detrazione,DetrazioneI;
        @Override
        public final String toString()
        {return res.getString(name());}
    }
    /**
     * Labels for the three slots of m_beV, which readExternal fills by these ordinals for old
     * records.
     */
    public enum Psi {
        NormalP,OtherP,TermicP;
        @Override
        public final String toString()
        {return res.getString(name());}
    }
    /**
     * Price units whose display text comes from shared resource strings. The ordinal is stored as
     * one byte, so the constant order fixes how stored records decode.
     */
    public enum UM {
        pezzo(ResourceHandler.String.CMN_UNIT_PIECES.toString()),ml(ResourceHandler.String.CMN_UNIT_LENGTH.toString()),mq(ResourceHandler.String.CMN_UNIT_SURFACE.toString()),kg(ResourceHandler.String.CMN_UNIT_WEIGHT.toString());
        private final String descr;
        UM(final String q)
        {descr = q;}
        @Override
        public final String toString()
        {return descr;}
    }
    @Data(control = Ctrl.ComboBoxEx, title = "Calcolo_prezzo_al_", span = 1)
    public UM m_tipoPrezzo = UM.pezzo;
    @Data(control = Ctrl.TextField, title = "Confezione", span = 1)
    public double            m_confezione;
    @Data(control = Ctrl.TextField, title = "Sconto",multiline = true, span = 1)
    public double[]          m_discount;
    @Data(control = Ctrl.TextField, title = "Fatturazione", span = 1)
    public double            m_minFatturazione;
    @Data(control = Ctrl.TextField, title = "Quadratura", span = 1)
    public short             m_multiploQ;
    @Data(control = Ctrl.TextField, title = "Arrotondamento", span = 1)
    public short             m_arrotondamento;
    @Data(control = Ctrl.TextField, enumType = Detr.class, span = 1)
    public double[] m_detrazione = new double[2];
    @Data(control = Ctrl.TextField, title = "Peso", span = 1)
    public double            m_peso;
    @Data(control = Ctrl.TextField, title = "H_Sq_", span = 1)
    public double            m_altezza;
    @Data(control = Ctrl.TextField, title = "L_Sq_", span = 1)
    public double            m_larghezza;
    @Data(control = Ctrl.TextField, title = "Montaggio", span = 1)
    public double            m_montaggio;
    @Data(control = Ctrl.TextField, title = "Ug", span = 1)
    public double            m_ug;
    @Data(control = Ctrl.TextField, enumType = Psi.class, span = 1)
    public double[] m_beV;
    @Data(control = Ctrl.TextField, title = "Rw", span = 1)
    public int               m_rw;
    @Data(control = Ctrl.TextField, title = "Ctr", span = 1)
    public int               m_ctr;
    @Data(control = Ctrl.TextField, title = "CVal", span = 1)
    public int               m_c;
    @Data(control = Ctrl.ComboBoxEx, title = "ClasseC", span = 1, required = true)
    public int m_classC;
    @Data(control = Ctrl.CheckBox, title = "Ottimizza", span = 1)
    public boolean m_ottimizzazione;
    @Data(control = Ctrl.ComboBoxEx, title = "ClasseT", required=true)
    public int m_classT;
    @Data(control = Ctrl.CheckBox, title = "NB")
    public boolean m_bNB;
    @Data(control = Ctrl.CheckBox, title = "Coppia")
    public boolean m_coppia;
    /**
     * Not a form field, but still externalized and copied in the second half of copyPart.
     */
    public byte              m_aggancioCavallotto;
    @Data(control = Ctrl.Table, asToggle = true, span = 2)
    public ArrayList<Range> m_ranges;
    /**
     * Not a form field; it defaults to cyan, both in the constructor and for streams before
     * version 7.
     */
    public Color             m_rgb;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(m_altezza);
        out.writeDouble(m_larghezza);
        out.writeObject(m_price);
        out.writeDouble(m_peso);
        out.writeObject(m_discount);
        out.writeDouble(m_montaggio);
        out.writeDouble(m_minFatturazione);
        out.writeObject(m_detrazione);
        out.writeDouble(m_confezione);
        out.writeDouble(m_ug);
        out.writeShort(m_multiploQ);
        out.writeShort(m_arrotondamento);
        out.writeByte(m_aggancioCavallotto);
        out.writeByte(m_tipoPrezzo.ordinal());
        out.writeObject(m_beV);
        out.writeInt(m_rw);
        out.writeInt(m_ctr);
        out.writeInt(m_c);
        out.writeBoolean(m_coppia);
        out.writeBoolean(m_ottimizzazione);
        out.writeBoolean(m_bNB);
        out.writeInt(m_classT);
        out.writeInt(m_classC);
        out.writeObject(m_ranges);
        out.writeObject(m_rgb);
        out.writeObject(m_alternate);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_altezza = in.readDouble();
        m_larghezza = in.readDouble();
        // Before version 3, one price fills all ten slots. Before 30, the stored array is copied
        // into the constructor's ten-slot array. From 30 on, it replaces the array.
        if(StorageFactory.readVersion() < 3) {
            double p = in.readDouble();
            Arrays.fill(m_price, p);
        } else if(StorageFactory.readVersion() < 30) {
            final double[] p = (double[]) in.readObject();
            System.arraycopy(p, 0, m_price, 0, p.length);
        } else {
            m_price = (double[])in.readObject();
        }
        m_peso = in.readDouble();
        m_discount = (double[])in.readObject();
        m_montaggio = in.readDouble();
        m_minFatturazione = in.readDouble();
        // Before 42, only the first deduction was stored and the second stays zero. Version 42
        // stored a Couple, whose missing second value becomes 0.0. Later versions store the array.
        if(StorageFactory.readVersion() < 42) {
            m_detrazione = new double[2];
            m_detrazione[0] = in.readDouble();
        } else if(StorageFactory.readVersion() < 43) {
            final Couple<Double,Double> det = (Couple<Double, Double>) StorageFactory.readValue(in);
            m_detrazione = new double[2];
            m_detrazione[Detr.Detrazione.ordinal()] = det.getFirst();
            m_detrazione[Detr.DetrazioneI.ordinal()] = det.getSecond() == null ? 0.0 : det.getSecond();
        } else {
            m_detrazione = (double[])  StorageFactory.readValue(in);
        }
        m_confezione = in.readDouble();
        m_ug = in.readDouble();
        m_multiploQ = in.readShort();
        m_arrotondamento = in.readShort();
        m_aggancioCavallotto = in.readByte();
        // The byte is the UM ordinal written by writeExternal, for example 1 for ml.
        m_tipoPrezzo = UM.values()[in.readByte()];
        // Version 1 streams carry a byte in place of the array. It is read and discarded so the
        // following fields stay aligned, then the three constructor slots get fixed defaults.
        if(StorageFactory.readVersion() < 2) {
            in.readByte();
            m_beV[Psi.NormalP.ordinal()] = 0.02;
            m_beV[Psi.OtherP.ordinal()] = 0.06;
            m_beV[Psi.TermicP.ordinal()] = 0.08;
        } else {
            m_beV =  (double[])in.readObject();
        }
        m_rw = in.readInt();
        // The Rw int is read in every version to keep the stream aligned. Before version 20 it is
        // reset to zero, and Ctr and C, which those streams lack, are set to zero too.
        if(StorageFactory.readVersion() < 20) {
            m_rw = 0;
            m_ctr = 0;
            m_c = 0;
        } else {
            m_ctr = in.readInt();
            m_c = in.readInt();
        }

        m_coppia = in.readBoolean();
        m_ottimizzazione = in.readBoolean();
        m_bNB = in.readBoolean();
        m_classT = in.readInt();
        m_classC = in.readInt();
        Object ar;
        // Older streams hold a Vector, which is appended to the constructor's empty list; a null
        // keeps that list.
        if((ar = in.readObject()) instanceof Vector) {
            m_ranges.addAll((Vector<Range>) ar);
        } else if(ar != null) {
            m_ranges = (ArrayList<Range>) ar;
        }
        if(StorageFactory.readVersion() < 7) {
            m_rgb = Color.cyan;
        } else {
            m_rgb = (Color) in.readObject();
        }
        // Streams before 33 have no link code, so the constructor's "-" remains.
        if(StorageFactory.readVersion() >= 33) {
            m_alternate = (String) in.readObject();
        }
    }

    /**
     * readExternal relies on these sizes for old streams, where the ten price slots and three Psi
     * slots are filled in place rather than replaced.
     */
    public RecordAccessory() {
        m_discount = new double[3];
        m_beV =  new double[3];
        m_price = new double[10];
        m_rgb = Color.cyan;
        m_alternate = "-";
        m_ranges =  new ArrayList<>();
    }

    @Override
    public final void accept(RecordItem ri) {
        // The order of the halves does not matter, since they touch disjoint fields.
        copyPart(ri,true);
        copyPart(ri,false);
    }

    @Override
    public final void copyPart(RecordItem ri, boolean first) {
        final RecordAccessory ra = (RecordAccessory)ri;
        if(first) {
            ra.m_discount = new double[3];
            System.arraycopy(m_discount, 0, ra.m_discount, 0, 3);
            ra.m_tipoPrezzo = m_tipoPrezzo;
            ra.m_price = new double[10];
            System.arraycopy(m_price, 0, ra.m_price, 0, 10);
            ra.m_coppia = m_coppia;
            ra.m_confezione = m_confezione;
            ra.m_classC = m_classC;
            ra.m_alternate = m_alternate;
        } else {
            ra.m_bNB = m_bNB;
            ra.m_beV = new double[m_beV.length];
            System.arraycopy(m_beV, 0, ra.m_beV, 0, m_beV.length);
            ra.m_rgb = m_rgb;
            ra.m_ug = m_ug;
            ra.m_rw = m_rw;
            ra.m_ctr = m_ctr;
            ra.m_c = m_c;
            ra.m_altezza = m_altezza;
            ra.m_larghezza = m_larghezza;
            ra.m_peso = m_peso;
            ra.m_montaggio = m_montaggio;
            ra.m_minFatturazione = m_minFatturazione;
            ra.m_detrazione = Arrays.copyOf(m_detrazione, m_detrazione.length);
            ra.m_multiploQ = m_multiploQ;
            ra.m_arrotondamento = m_arrotondamento;
            ra.m_ottimizzazione = m_ottimizzazione;
            ra.m_aggancioCavallotto = m_aggancioCavallotto;
            ra.m_classT = m_classT;
            // A new list is filled by Utils.copyInto, so the target never shares the source's list
            // object.
            ra.m_ranges = new ArrayList<>();
            Utils.copyInto(m_ranges, ra.m_ranges);
        }
    }

    @Override
    public final int getIndex(CompsArchive.Idxs i) {
        switch (i) {
            case CTA:
                return m_classT;
            case CC:
                return m_classC;
            default:
                throw new IllegalArgumentException();
        }
    }
}

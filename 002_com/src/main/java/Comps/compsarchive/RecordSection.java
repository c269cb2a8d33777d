/*
 * Holds a section record: sizes, section properties, price data for each currency, orientation,
 * flags and a list of bar lengths. The @Data annotations describe how each field is edited.
 * Copying is split by copyPart into a cost half and a geometry/display half, and accept runs both
 * halves. writeExternal and readExternal must use the same field order. readExternal also uses
 * StorageFactory.readVersion() to skip, default or convert fields that older streams store
 * differently.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ResourceBundle;
import java.util.function.Function;

public class RecordSection implements RecordCT, Externalizable {

	static final long serialVersionUID = 1L;
	/**
	 * Loaded once when the class is initialised. Commercials.toString looks up each constant's
	 * name in this bundle.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * The ordinals of these constants are the column indexes of m_commercials, so barLen is column
	 * 0.
	 */
	public static enum Commercials {
		barLen, Kg, KgT, Ml;
		@Override
		public final String toString() { return RecordSection.res.getString(name()); }
	}
	private static final int nofCommercials = Commercials.values().length;

	@Data(control = Ctrl.TextField, title = "H1", span = 4)
	public double m_altezzaSq1;
	@Data(control = Ctrl.TextField, title = "L1", span = 4)
	public double m_larghezzaSq1;
	@Data(control = Ctrl.TextField, title = "H2", span = 4)
	public double m_altezzaSq2;
	@Data(control = Ctrl.TextField, title = "L2", span = 4)
	public double m_larghezzaSq2;
	
	@Data(control = Ctrl.TextField, groupName = "currPrice", enumType = Commercials.class, span = 3)
	private double m_commercials[][];

	@Data(control = Ctrl.TextField, title = "Peso_Kg_ml", span = 3)
	public double m_peso;
	@Data(control = Ctrl.TextField, title = "Sconto", multiline = true,  span = 3)
	public double m_discount[];
	@Data(control = Ctrl.ComboBox, title = "Tipo_Prezzo", span = 3, options = { "Default", "Kg", "ml" })
	public byte m_tipoPrezzo;

	@Data(control = Ctrl.TextField, title = "Perimetro_totale", span = 3)
	public double m_perimetroTotale;
	@Data(control = Ctrl.TextField, title = "Superificie_in_vista", span = 3)
	public double m_superfVista;

	@Data(control = Ctrl.TextField, title = "Jx", span = 3)
	public double m_jx;
	@Data(control = Ctrl.TextField, title = "Jy", span = 3)
	public double m_jy;
	@Data(control = Ctrl.TextField, title = "Wx", span = 3)
	public double m_wx;
	@Data(control = Ctrl.TextField, title = "Wy", span = 3)
	public double m_wy;
	
	@Data(control = Ctrl.TextField, title = "Sfrido_minimo", prefix = "200", suffix = "2000",  span = 3)
	public double m_minScrap;
	@Data(control = Ctrl.TextField, title = "Resina_Kg_ml",  span = 3)
	public double m_resina;

	@Data(control = Ctrl.CheckBox, title = "Termico",  span = 3)
	public boolean m_termico;

	/**
	 * Each constant's descr is its name without the leading character plus a degree sign, for
	 * example o90 gives "90°".
	 */
	public static enum Orientation {
	    o0(0), o90(90), o180(180), o270(270);
	    private final String descr;
		private final double val; // in degrees
	    private Orientation(double value) { val = value; descr = name().substring(1) + '\u00B0'; }
		public final double getAngle() { return val; } //From 0 to 360
		@Override
		public final String toString() {
			return descr;
		}
	}

	@Data(control = Ctrl.ComboBox, title = "Tipo", nullable = true, span = 1)
	public KeyP.Material m_mat;
	@Data(control = Ctrl.TextField, title = "Sezione",  span = 1)
	public double m_sezione;
	@Data(control = Ctrl.TextField, title = "Dxf_infilare",  span = 1)
	public double m_rifInfilare;
	
	@Data(control = Ctrl.ComboBox, title = "Orientamento", nullable = true, span = 1)
	public Orientation m_orientation = Orientation.o0;
	@Data(control = Ctrl.CheckBox, title = "Mirror",  span = 1)
	public boolean m_bMirror;

	@Data(control = Ctrl.CheckBox, title = "Reversibile",  span = 2)
	public boolean m_reversibile;
	@Data(control = Ctrl.CheckBox, title = "NB", span = 2)
	public boolean m_bNB;
	@Data(control = Ctrl.CheckBox, title = "Print", span = 2)
	public boolean m_bPrint;

	@Data(control = Ctrl.CheckList, title = "Accessori_in", span = 4, toggles = { Data.Toggle.selectAll, Data.Toggle.inPane })
	public BitSet m_flagAcc;

	@Data(control = Ctrl.Table, title = "Diverse", span = 5, methods = Data.MethodType.fromTo, maximum=200, minimum=240)
	public ArrayList<Double> m_differents; //list of different bar lengths
	/**
	 * Conversion pair for the m_differents table: each Double becomes a CommData, and
	 * toM_differents turns a CommData back into its m_barLen.
	 */
	@Data(control = Ctrl.Indirect)
	public Function fromM_differents() { return s -> new CommData((Double) s);
	}
	@Data(control = Ctrl.Indirect)
	public Function toM_differents() { return c -> ((CommData)c).m_barLen; }

	/**
	 * Allocates the arrays at the sizes that copyPart and readExternal rely on: 3 discounts and 10
	 * by nofCommercials commercial values. m_bPrint starts as true.
	 */
	public RecordSection() {
		m_discount = new double[3];
		m_commercials = new double[10][nofCommercials];
		m_flagAcc = new BitSet(8);
		m_bPrint = true;
		m_differents = new ArrayList<>();
	}

	/**
	 * nCurrency must be between 0 and 9, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public final double getCommercialValue(int nCurrency, Commercials index) {
		return m_commercials[nCurrency][index.ordinal()];
	}

	/**
	 * A bar length applies to every currency. For example, setting barLen to 6000 for currency 2
	 * writes 6000 into column 0 of all 10 rows, so any row read afterwards returns the same
	 * length.
	 */
	public final void setCommercialValue(int nCurrency, Commercials index, double value) {
		m_commercials[nCurrency][index.ordinal()] = value;
		if(index == Commercials.barLen) {
			for(int i = 0; i < 10; ++i)
				m_commercials[i][0] = m_commercials[nCurrency][0];
		}
	}

	/**
	 * Runs the cost half, then the geometry/display half, so every field copied by copyPart
	 * reaches the target.
	 */
	@Override
	public final void accept(RecordItem to) {
		copyPart(to, true);
		copyPart(to, false);
	}
	
	/**
	 * Writes this record's values into the given record, which must be a RecordSection. The true
	 * branch copies discounts, commercial values, price type, weight, perimeter, visible surface
	 * and bar lengths. The false branch copies the remaining geometric and display fields. Arrays
	 * are reallocated and the BitSet is cloned, so the two records share no mutable state. The
	 * target's m_differents list is cleared and refilled in place rather than replaced.
	 */
	@Override
	public final void copyPart(RecordItem from, boolean bAllCosts) {
		RecordSection rec = (RecordSection) from;
		if(bAllCosts) {
			rec.m_discount = new double[3];
			System.arraycopy(m_discount, 0, rec.m_discount, 0, 3);
			rec.m_commercials = new double[10][nofCommercials];
			for(int i = 0; i < 10; ++i)
				System.arraycopy(m_commercials[i], 0, rec.m_commercials[i], 0, nofCommercials);
			rec.m_tipoPrezzo = m_tipoPrezzo;
			rec.m_peso = m_peso;
			rec.m_perimetroTotale = m_perimetroTotale;
			rec.m_superfVista = m_superfVista;
			rec.m_differents.clear();
			rec.m_differents.addAll(m_differents);
			
		} else {
			rec.m_bMirror = m_bMirror;
			rec.m_orientation = m_orientation;
			rec.m_bNB = m_bNB;
			rec.m_bPrint = m_bPrint;
			rec.m_sezione = m_sezione;
			rec.m_rifInfilare = m_rifInfilare;
			rec.m_altezzaSq1 = m_altezzaSq1;
			rec.m_larghezzaSq1 = m_larghezzaSq1;
			rec.m_altezzaSq2 = m_altezzaSq2;
			rec.m_larghezzaSq2 = m_larghezzaSq2;
			rec.m_minScrap = m_minScrap;
			rec.m_jx = m_jx;
			rec.m_jy = m_jy;
			rec.m_wx = m_wx;
			rec.m_wy = m_wy;
			rec.m_resina = m_resina;
			rec.m_mat = m_mat;
			rec.m_reversibile = m_reversibile;
			rec.m_termico = m_termico;
			rec.m_flagAcc = (BitSet) m_flagAcc.clone();
		}
	}
	/**
	 * The write order here is the exact read order that readExternal expects for the current
	 * version. Inserting or reordering a write breaks reading of every stream written before the
	 * change.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(m_sezione);
		out.writeDouble(m_rifInfilare);
		
		out.writeDouble(m_altezzaSq1);
		out.writeDouble(m_larghezzaSq1);
		out.writeDouble(m_altezzaSq2);
		out.writeDouble(m_larghezzaSq2);
		out.writeDouble(m_minScrap);
		out.writeObject(m_discount);
		out.writeObject(m_commercials);
		out.writeDouble(m_jx);
		out.writeDouble(m_jy);
		out.writeDouble(m_wx);
		out.writeDouble(m_wy);

		out.writeDouble(m_peso);
		out.writeDouble(m_perimetroTotale);
		out.writeDouble(m_superfVista);
		out.writeDouble(m_resina);
		out.writeByte(m_tipoPrezzo);
		// A null material or orientation is written as -1 and read back as null.
		out.writeByte(m_mat == null ? -1 : m_mat.ordinal());
		out.writeBoolean(m_reversibile);
		out.writeBoolean(m_termico);

		out.writeBoolean(m_bNB);
		out.writeBoolean(m_bPrint);
		out.writeBoolean(m_bMirror);
		out.writeByte(m_orientation == null ? -1 : m_orientation.ordinal());

		out.writeObject(m_flagAcc);
		out.writeObject(m_differents);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_sezione = in.readDouble();
		m_rifInfilare = in.readDouble();

		m_altezzaSq1 = in.readDouble();
		m_larghezzaSq1 = in.readDouble();
		m_altezzaSq2 = in.readDouble();
		m_larghezzaSq2 = in.readDouble();
		m_minScrap = in.readDouble();

		m_discount = (double[]) in.readObject();
		// Versions below 3 store a single row, which is copied into all 10 currency rows.
		if(StorageFactory.readVersion() < 3) {
			double [] from = (double[]) in.readObject();
			for(int i = 0; i < 10; ++i)
				System.arraycopy(from, 0, m_commercials[i], 0, nofCommercials);
		} else if (StorageFactory.readVersion() < 30) {
			double [][] from = (double[][]) in.readObject();
			for(int i = 0; i < from.length; ++i)
				System.arraycopy(from[i], 0, m_commercials[i], 0, nofCommercials);
		} else {
			// From version 30 the stored array replaces the field. Row 0's bar length is then
			// copied into rows 1 to 9 to restore the shared barLen rule.
			m_commercials = (double[][]) in.readObject();
			for(int i = 1; i < 10; ++i)
				m_commercials[i][0] = m_commercials[0][0];
		}
		m_jx = in.readDouble();
		m_jy = in.readDouble();
		m_wx = in.readDouble();
		m_wy = in.readDouble();

		m_peso = in.readDouble();
		m_perimetroTotale = in.readDouble();
		m_superfVista = in.readDouble();
		m_resina = in.readDouble();
		m_tipoPrezzo = in.readByte();
		byte nMat = in.readByte();
		// A negative byte means null. Any other value is used as an index into the enum constants.
		m_mat = nMat < 0 ? null : KeyP.Material.values()[nMat];
		m_reversibile = in.readBoolean();
		m_termico = in.readBoolean();

		m_bNB = in.readBoolean();
		// Versions below 12 store no print flag, so it defaults to true.
		if(StorageFactory.readVersion() < 12)
			m_bPrint = true;
		else
			m_bPrint = in.readBoolean();

		// Versions below 15 store neither mirror nor orientation, so they are set to false and o0.
		if(StorageFactory.readVersion() < 15) {
			m_bMirror = false;
			m_orientation = Orientation.o0;
		} else {
			m_bMirror = in.readBoolean();
			byte nOrient = in.readByte();
			m_orientation = nOrient < 0 ? null : Orientation.values()[nOrient];
		}
		m_flagAcc = (BitSet) in.readObject();
		// Versions below 25 store an int here instead of the list. It is read to keep the stream
		// aligned, and m_differents stays the constructor's empty list.
		if(StorageFactory.readVersion() < 25) {
			in.readInt(); // obsolete count, skipped
		} else {
			m_differents = (ArrayList<Double>)StorageFactory.readValue(in);
		}
	}



}

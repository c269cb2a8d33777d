/*
 * Holds one series record: a double per Values constant plus angle, class, system text, Uf entries
 * and height ranges, persisted through Externalizable with conversions for older storage versions.
 * Each Values constant feeds zero or more RecordUse.Values slots and carries a Type filter.
 * fillUseValues and fillUseMatching push series values into a RecordUse by matching that Type
 * against the one the Use derives from the open set. accept and copyPart copy a record into
 * another RecordSeries in two groups.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.Indexed;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.stream.Collectors;

public class RecordSeries implements RecordCT, Externalizable {
  static final long serialVersionUID = 1L;
  static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
  /**
   * Ordinals index m_values and stored arrays, so inserting or reordering constants shifts saved
   * data. copyPart needs barLen, kg, kgT and altezzaCass to stay consecutive: today they are
   * ordinals 43 to 46 of 50. A null Type appears only with an empty slot array.
   */
  public enum Values implements Indexed {
    alaVetro(2, new RecordUse.Values[] { RecordUse.Values.alaVetro }, Type.all),
    intestatura(2, new RecordUse.Values[] { RecordUse.Values.intestatura }, Type.all),
    spostVetro(3, new RecordUse.Values[] { RecordUse.Values.spostVetroH, RecordUse.Values.spostVetroL }, Type.all),
    hS2_3(-1, new RecordUse.Values[] { }, null),
    saldaturaPVC(2, new RecordUse.Values[] { RecordUse.Values.saldaturaPVC }, Type.all),
    spostInferiore(3, new RecordUse.Values[] { RecordUse.Values.spostInferiore }, Type.no),
    spostMarmo(3, new RecordUse.Values[] { RecordUse.Values.spostMarmo }, Type.all),
    alaBattutaSormonto(6, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.an),
    spostSormonto(6, new RecordUse.Values[] { RecordUse.Values.spost }, Type.an),
    sormontoSormonto(6, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.an),
    spostCentraleSormonto(6, new RecordUse.Values[] { RecordUse.Values.spostCentrale }, Type.an),
    alaBattutaComplanare(7, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.ac),
    sormontoComplanare(7, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.ac),
    spostComplanare(7, new RecordUse.Values[] { RecordUse.Values.spost }, Type.ac),
    spostCentraleComplanare(7, new RecordUse.Values[] { RecordUse.Values.spostCentrale }, Type.ac),
    alaBattutaPortaBattenteSormonto(9, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.pbn),
    sormontoPortaBattenteSormonto(9, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.pbn),
    spostPortaBattenteSormonto(9, new RecordUse.Values[] { RecordUse.Values.spost }, Type.pbn),
    spostCentralePortaBattenteSormonto(9, new RecordUse.Values[] { RecordUse.Values.spostCentrale }, Type.pbn),
    alaBattutaPortaBattenteComplanare(10, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.pbc),
    sormontoPortaBattenteComplanare(10, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.pbc),
    spostPortaBattenteComplanare(10, new RecordUse.Values[] { RecordUse.Values.spost }, Type.pbc),
    spostCentralePortaBattenteComplanare(10, new RecordUse.Values[] { RecordUse.Values.spostCentrale }, Type.pbc),
    alaBattutaPortaVento(8, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.pv),
    spostPortaVento(8, new RecordUse.Values[] { RecordUse.Values.spost }, Type.pv),
    spostCentralePortaVento(8, new RecordUse.Values[] { RecordUse.Values.spostCentrale }, Type.pv),
    alaBattutaScorrevole(11, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.sc),
    sormontoScorrevole(11, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.sc),
    spostScorrevole(11, new RecordUse.Values[] { RecordUse.Values.spost }, Type.sc),
    spostInferioreScorrevole(11, new RecordUse.Values[] { RecordUse.Values.spostInferiore }, Type.sc),
    spostSuperioreScorrevole(11, new RecordUse.Values[] { RecordUse.Values.spostSuperiore }, Type.sc),
    alaBattutaAlzascorri(13, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.as),
    sormontoAlzascorri(13, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.as),
    spostAlzascorri(13, new RecordUse.Values[] { RecordUse.Values.spost }, Type.as),
    spostInferioreAlzascorri(13, new RecordUse.Values[] { RecordUse.Values.spostInferiore }, Type.as),
    spostSuperioreAlzascorri(13, new RecordUse.Values[] { RecordUse.Values.spostSuperiore }, Type.as),
    alaBattutaSaliscendi(12, new RecordUse.Values[] { RecordUse.Values.alaBattuta }, Type.ss),
    sormontoSaliscendi(12, new RecordUse.Values[] { RecordUse.Values.sormontoDxf }, Type.ss),
    spostSaliscendi(12, new RecordUse.Values[] { RecordUse.Values.spost }, Type.ss),
    spostInferioreSaliscendi(12, new RecordUse.Values[] { RecordUse.Values.spostInferiore }, Type.ss),
    spostSuperioreSaliscendi(12, new RecordUse.Values[] { RecordUse.Values.spostSuperiore }, Type.ss),
    spostTelaio(5, new RecordUse.Values[] { RecordUse.Values.spost }, Type.tl),
    spostSuperioreTelaio(5, new RecordUse.Values[] { RecordUse.Values.spostSuperiore }, Type.tl),
    barLen(4, new RecordUse.Values[] { }, Type.all),
    kg(-1, new RecordUse.Values[] { }, null),
    kgT(-1, new RecordUse.Values[] { }, null),
    altezzaCass(0, new RecordUse.Values[] { }, null),
    maxGapFV(0, new RecordUse.Values[] { }, null),
    minGapFV(0, new RecordUse.Values[] { }, null),
    uf(0, new RecordUse.Values[] { }, null);
    
    private Values(int _container, RecordUse.Values[] m, Type t) {
      container = _container; target = m; type = t;
    }
    @Override
    public final int getIndex() { return container; }
    @Override
    public final String toString() { 
      if (target.length != 1)
        return (container < 0 ? "" : res.getString(name()));
      return target[0].toString();
    }
    private final int container;
    private final RecordUse.Values[] target;
    private final Type type;
  } 
  private static final int nofValues = Values.values().length;
  public static enum Type {pv, pbc, pbn, sc, ss, as, ac, an, bt, tl, no, all}

  @Data(control = DataPanel.Ctrl.TextField, enumType=Values.class)
  private double m_values[] = new double[nofValues];
  
  public String m_system;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="Angoli_Fermavetro")
  public KeyM.Angle m_gbCutAngle = KeyM.Angle.angle90_L;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="Classe")
  public byte m_acousticClass = 2;
  @Data(control = DataPanel.Ctrl.Table, asToggle=true, maximum=200, minimum=100)
  public List<Ufs> m_ufs;
  @Data(control = DataPanel.Ctrl.Table, asToggle=true, maximum=200, minimum=120)
  public ArrayList<RangeHCR> m_ranges = new ArrayList<RangeHCR>();

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeObject(m_values);
    output.writeObject(m_ranges);
    output.writeObject(m_system);
    output.writeObject(m_ufs);
    output.writeByte(m_gbCutAngle.ordinal());
    output.writeByte(m_acousticClass);
  }
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    double[] oldv = (double[])input.readObject();
    // A longer array marks the old layout, where the two height ranges lived in the array and no
    // ranges object follows. For a stored limit oldv[nofValues + 1] of 2000, the ranges become 0
    // to 2000 with hcr oldv[nofValues + 2], and 2001 to 10000 with hcr oldv[nofValues + 3].
    boolean old = oldv.length > nofValues;
    if (old) {
      System.arraycopy(oldv, 0, m_values, 0, nofValues);
      m_ranges = new ArrayList<RangeHCR>() ;
      RangeHCR r = new RangeHCR();
      r.m_lFrom = 0;
      r.m_lTo = oldv[nofValues + 1];
      r.m_hcr = oldv[nofValues + 2];
      m_ranges.add(r);
      r = new RangeHCR();
      r.m_lFrom = oldv[nofValues + 1] + 1;
      r.m_lTo = 10000;
      r.m_hcr = oldv[nofValues + 3];
      m_ranges.add(r);
    }
    else {
      m_values = oldv;
      // A Vector is appended to the empty list from the field initializer, an ArrayList replaces
      // it, and null leaves it empty.
      Object vect = input.readObject();      
      if (vect instanceof Vector)
        m_ranges.addAll((Vector)vect);
      else if (vect != null)
        m_ranges = (ArrayList<RangeHCR>)vect;
    }
    m_system = (String)input.readObject();
    // Below version 35 an extra string follows the system and must be consumed. bDummy is static,
    // so it keeps the mark of the last record read by any instance: 1 below 35, -1 for 35 and 36,
    // otherwise whatever it held before.
    if (StorageFactory.readVersion() < 35) {
      bDummy = 1;
      dummy = (String)input.readObject();
    }
    else if (StorageFactory.readVersion() < 37)
      bDummy = -1;
    Object ufs = input.readObject();
    if (ufs != null) {
      // Below version 40 each entry is a list whose first element is the Double Uf and whose
      // remaining elements are section names, so [1.4, "A", "B"] becomes Ufs(1.4, [A, B]). Both
      // converting branches append to the list the constructor created.
      if (StorageFactory.readVersion() < 40) { //converto
        ArrayList<ArrayList> oldUfs = (ArrayList<ArrayList>)ufs;
        for (ArrayList uf : oldUfs) {
          ArrayList sections = new ArrayList<String>();
          for (int i = 1; i < uf.size(); i++)
            sections.add((String)uf.get(i));
          m_ufs.add(new Ufs(((Double)uf.get(0)).doubleValue(), sections));
        }
      }
      else if (StorageFactory.readVersion() < 43) {
        List<Couple<Double, List<String>>> oldUfs = (List<Couple<Double, List<String>>>)ufs;
        for (Couple<Double, List<String>> uf: oldUfs)
          m_ufs.add(new Ufs(uf.getFirst().doubleValue(), uf.getSecond()));
      }
      else
        m_ufs = (List<Ufs>)ufs;
    }
    m_gbCutAngle = KeyM.Angle.values()[input.readByte()];
    // Before version 20 no class byte was written, so the default 2 is set instead.
    if (StorageFactory.readVersion() < 20)
      m_acousticClass = 2;
    else
      m_acousticClass = input.readByte();
    // Versions 27 through 37 stored a boolean here; it is read and discarded to keep the stream
    // aligned.
    if (StorageFactory.readVersion() >= 27 && StorageFactory.readVersion() < 38) 
      input.readBoolean();
  }
  String dummy; static int bDummy = 0;
  
  public RecordSeries() { m_ufs = new ArrayList<Ufs>(); }
  @Override
  public final void accept(RecordItem i) { 
    copyPart(i, true); copyPart(i, false); 
  }
  
  @Override
  public final void copyPart(RecordItem i, boolean heights) {
    RecordSeries rs = (RecordSeries)i;
    if (heights) {
      // barLen, kg, kgT
      System.arraycopy(m_values, Values.barLen.ordinal(), rs.m_values, Values.barLen.ordinal(), 3);
      return;
    }
    rs.m_gbCutAngle = m_gbCutAngle;
    rs.m_acousticClass = m_acousticClass;
    System.arraycopy(m_values, 0, rs.m_values, 0, Values.barLen.ordinal());
    System.arraycopy(m_values, Values.altezzaCass.ordinal(), rs.m_values, Values.altezzaCass.ordinal(), nofValues - Values.altezzaCass.ordinal());
    rs.m_system = m_system;
    rs.m_ufs = m_ufs.stream().map(uf -> new Ufs(uf.uf, uf.sections)).collect(Collectors.toList());
    rs.m_ranges = new ArrayList<RangeHCR>();
    Utils.copyInto(m_ranges, rs.m_ranges);
  }
  public final double getValue(Values v) {
    return m_values[v.ordinal()];
  }
  /**
   * Writes each series value whose Type is all, no or the Use's current type into every slot the
   * Use supports. Constants run in ordinal order, so a later one wins on a shared slot: with type
   * sc, spostInferiore writes its slot first and spostInferioreScorrevole then overwrites it.
   */
  public final void fillUseValues(ArchiveIf.Use use, RecordUse ru, BitSet opens, boolean bUseSub) {
    Type t = use.seriesType(opens, bUseSub);
    for (Values v : Values.values()) {
      if (v.type != Type.all && v.type != Type.no && v.type != t)
        continue;
      for (RecordUse.Values ruv: v.target)
        if (use.supports(ruv))
          ru.m_values[ruv.ordinal()] = getValue(v);
    }
  }
  /**
   * Replaces only slots in ru that still hold exactly the value rs has for the same constant,
   * compared with ==; slots that differ are left as they are. Constants with no slots are skipped
   * first, which also keeps null-typed constants out of the switch, where a null Type would throw.
   */
  public final void fillUseMatching(ArchiveIf.Use use, RecordUse ru, RecordSeries rs, BitSet opens, boolean bUseSub, ArrayList<Values> values) {
    for (Values v : values) {
      if (v.target.length == 0 || !use.supports(v.target[0]))
        continue;
      for (RecordUse.Values ruv: v.target) {
        if (ru.m_values[ruv.ordinal()] != rs.getValue(v))
          continue;
        Type t = use.seriesType(opens, bUseSub);
        // Type all always passes, Type no is barred for sc, as and ss, and any other type must
        // equal the Use's current type. A continue here moves on to the next slot.
        switch (v.type) {
        case all: break;
        case no: if (t == Type.sc || t == Type.as || t == Type.ss) continue; break;
        default: if (v.type != t) continue;
        }
        ru.m_values[ruv.ordinal()] = getValue(v);
      }
    }
  }
}

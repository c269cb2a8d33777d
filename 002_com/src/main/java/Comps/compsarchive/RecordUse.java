/*
 * Holds the values one use applies to a record: a double per Values constant, a joint choice, a
 * class index and a list of Coupled entries, persisted through Externalizable. accept copies all
 * of it into another RecordUse, and getIndex exposes the class for the CTS key.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.Indexed;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

public class RecordUse implements RecordType, RecordItem, Externalizable {
  /**
   * Ordinals index m_values and stored arrays, and getIndex returns the number given to each
   * constant. Labels come from the Comps.Res bundle, keyed by constant name.
   */
  public enum Values implements Indexed {
    alaBattuta(0),
    alaVetro(0),
    intestatura(0),
    spostVetroH(1),
    spostVetroL(1),
    saldaturaPVC(2),
    quotaTubolare(0),
    giocoProfilo(2),
    incTapparella(2),
    controsagoma(4),
    compensazioneDa(2),
    compensazioneA(2),
    passoRinforzo(2),
    spost(1),
    spostCentrale(1),
    spostInferiore(1),
    spostSuperiore(1),
    spostMarmo(1),
    hS2_3(5),
    sormontoDxf(5),
    spostamento(5),
    quotaGiunzioni(4),
    quotaCv1(4),
    quotaCv2(4);
    
    private Values(int _container) {
      container = _container;
    }
    @Override
    public final int getIndex() { return container; }
    @Override
    public final String toString() {
      return res.getString(name());
    }
    private final int container;
  }
  
  static final long serialVersionUID = 1L;
  static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
  @Data(control = DataPanel.Ctrl.TextField, enumType=RecordUse.Values.class)
  public double[] m_values = new double[Values.values().length];
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeObject(m_values);
    output.writeBoolean(m_preCamera);
    output.writeInt(m_classT);
    output.writeObject(m_composite);
  }
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Below version 37 the stored array lacks the hS2_3 slot. Entries before ordinal 18 copy
    // straight over and the next five shift up by one, so stored indexes 18 to 22 land in
    // sormontoDxf (19) through quotaCv2 (23), leaving hS2_3 at 0.
    if (StorageFactory.readVersion() < 37) {
      double d[] = (double[])input.readObject();
      System.arraycopy(d, 0, m_values, 0, Values.hS2_3.ordinal());
      System.arraycopy(d, Values.hS2_3.ordinal(), m_values, Values.hS2_3.ordinal() + 1, 5);
    }
    else
      m_values = (double[])input.readObject();
    m_preCamera = input.readBoolean();
    m_classT = input.readInt();
    // A Vector is appended to the initial empty list, an ArrayList replaces it, and null leaves it
    // empty.
    Object vect = input.readObject();    
    if (vect instanceof Vector)
      m_composite.addAll((Vector)vect);
    else if (vect != null)
      m_composite = (ArrayList<Coupled>)vect;
  }
  @Data(control = DataPanel.Ctrl.ComboBox, title="Tipo_giunto", options = { "Giunto1", "Giunto2" })
  public boolean m_preCamera;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="ClasseT", required=true, span = 4)
  public int m_classT;
  @Data(control = DataPanel.Ctrl.Table, asToggle=true, maximum=200, minimum=100, span=6)
  public ArrayList<Coupled> m_composite = new ArrayList<Coupled>() ;
  
  @Override
  public final void accept(RecordItem i) { 
    RecordUse i2 = ((RecordUse)i);
    i2.m_values = new double[Values.values().length];
    System.arraycopy(m_values, 0, i2.m_values, 0, Values.values().length);
    i2.m_preCamera = m_preCamera;
    i2.m_classT = m_classT;
    i2.m_composite = new ArrayList<Coupled>();
    Utils.copyInto(m_composite, i2.m_composite);
  }
  @Override
  public final int getIndex(CompsArchive.Idxs r) {
    switch (r) {
    case CTS: return m_classT;
    default: throw new IllegalArgumentException();
    }
  }
}

/*
 * One table row of from and to bounds for L and H, persisted through Externalizable.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VariableItem implements TableData, Externalizable {
  static final long serialVersionUID = 1L;
  @Data(control = DataPanel.Ctrl.TextField, title="Lda_mm_")
  public double m_lFrom;
  @Data(control = DataPanel.Ctrl.TextField, title="Lamm_")
  public double m_lTo;
  @Data(control = DataPanel.Ctrl.TextField, title="Hda_mm_")
  public double m_hFrom;
  @Data(control = DataPanel.Ctrl.TextField, title="Hamm_")
  public double m_hTo;
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeDouble(m_hFrom);
    output.writeDouble(m_hTo);
    output.writeDouble(m_lFrom);
    output.writeDouble(m_lTo);
  }
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    m_hFrom = input.readDouble();
    m_hTo = input.readDouble();
    m_lFrom = input.readDouble();
    m_lTo = input.readDouble();
  }
}

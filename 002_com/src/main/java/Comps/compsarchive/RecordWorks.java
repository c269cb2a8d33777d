/*
 * Holds one works record: L and H values, three integer selections for use, macro and group, and
 * an export flag. It is stored through Externalizable and copied field by field by accept.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RecordWorks implements RecordType, RecordItem, Externalizable {
  static final long serialVersionUID = 1L;
  @Data(control = DataPanel.Ctrl.TextField, title="Valore_L")
  public double m_lValue;
  @Data(control = DataPanel.Ctrl.TextField, title="Valore_H")
  public double m_hValue;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="Utensile", required=true)
  public int m_use;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="Macro", required=true)
  public int m_macro;
  @Data(control = DataPanel.Ctrl.ComboBoxEx, title="Gruppo", required=true)
  public int m_group;
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeDouble(m_lValue);
    output.writeDouble(m_hValue);
    output.writeInt(m_use);
    output.writeInt(m_macro);
    output.writeInt(m_group);
    output.writeBoolean(m_bExport);
  }
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    m_lValue = input.readDouble();
    m_hValue = input.readDouble();
    m_use = input.readInt();
    m_macro = input.readInt();
    m_group = input.readInt();
    if (StorageFactory.readVersion() < 18)
      m_bExport = true;
    else
      m_bExport = input.readBoolean();
  }
  @Data(control = DataPanel.Ctrl.CheckBox, title="Export")
  public boolean m_bExport = true;
  @Override
  public final int getIndex(CompsArchive.Idxs r) {
    switch (r) {
    case U: return m_use;
    case M: return m_macro;
    case GW: return m_group;
    default: throw new IllegalArgumentException();
    }
  }
  @Override
  public final void accept(RecordItem i) {
    RecordWorks works = (RecordWorks)i;
    works.m_lValue = m_lValue;
    works.m_hValue = m_hValue;
    works.m_use = m_use;
    works.m_macro = m_macro;
    works.m_group = m_group;
    works.m_bExport = m_bExport;
  }
}

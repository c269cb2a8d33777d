/*
 * One Uf entry: a Uf value with the list of section names it applies to, editable as a table row
 * and persisted through Externalizable.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Ufs implements TableData, Externalizable {
  static final long serialVersionUID = 1;
  public Ufs() {}
  public Ufs(double u, List<String> ss) { uf = u; sections = ss; }
  /**
   * toSections turns a Wrapper into the String it holds, and fromSections wraps a value in a new
   * Wrapper.
   */
  @Data(control = DataPanel.Ctrl.Indirect)
  public Function toSections() { return o -> ((Wrapper<String>)o).get(); }       
  @Data(control = DataPanel.Ctrl.Indirect)
  public Function fromSections() { return o -> new Wrapper<>(o); }
  @Data(control = DataPanel.Ctrl.Table, required=true, methods = Data.MethodType.fromTo)
  public List<String> sections = new ArrayList<String>();
  @Data(control = DataPanel.Ctrl.TextField, title="UfPrompt", prefix="0")
  public double uf;
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeDouble(uf);
    output.writeObject(sections);
  }
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    uf = input.readDouble();
    sections = (List<String>)StorageFactory.readValue(input);
  }
}

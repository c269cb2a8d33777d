/*
 * Holds one label/width/value row of an optional's information table. The row is serialized field
 * by field and duplicated through `clone`.
 */
package winprice;

import com.mirivia.utils.Utils;

public class OptionalInfo implements com.mirivia.swingEx.table.TableData, Utils.Duplicable, java.io.Externalizable
{
 static final long serialVersionUID = -7487788671994956336L;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Label", required = true)
 String label;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Width", prefix = "1", suffix = "5")
 int width;
 String value;

 /**
  * Write order must match `readExternal`.
  */
 @Override
 public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
 {
  out.writeObject(label);
  out.writeInt(width);
  out.writeObject(value);
 }

 @Override
 public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
 {
  label = (String)in.readObject();
  width = in.readInt();
  value = (String)in.readObject();
 }

 @Override
 public final Utils.Duplicable duplicate()
 {
  // Returns null instead of propagating when `clone` throws `CloneNotSupportedException`.
  try
  {
   return (OptionalInfo)clone();
  }
  catch (CloneNotSupportedException e)
  {
   return null;
  }
 }
}

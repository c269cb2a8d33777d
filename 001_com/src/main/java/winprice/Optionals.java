/*
 * Describes an optional extra as a database-mapped catalogue entry. An entry works in one of three
 * ways: local, where the code itself is the description; free global, where the code is translated
 * through a resource bundle; or regular, where the description comes from the inherited container.
 * Its measures are queried from the database by code on every call. Reading is tied to the storage
 * version, skipping or reshaping fields that older streams held. Equality and hashing both go by
 * the shown description.
 */
package winprice;

import com.mirivia.dbLib.DbDescrContainer;
import com.mirivia.dbLib.DbDescription;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.table.Column;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.Objects;

import winprice.dao.OpMeasures;

@DbMapping
public class Optionals extends DbDescrContainer implements java.io.Externalizable
{
 static final long serialVersionUID = 1L;
 @Column(key = Column.Key.key)
 private String code;
 /**
  * Holds the code exactly as read from streams older than version 22, before it is shortened.
  */
 private transient String oldCode;
 /**
  * Free global entries take their description by translating the code, and `ItemOptional` skips
  * computing their value.
  */
 boolean bFreeGlobal;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.ComboBoxI, title = "Tipo", required = true, pattern = "Al", mask = "description")
 Price.Type kind;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Hm")
 double quantity = 1;

 /**
  * Stored by ordinal, so constant order must stay fixed. Labels come from the application bundle.
  */
 public enum Calculation
 {
  normal("Default"),
  contributor("Tipo1"),
  glass("Tipo2"),
  onContributors("Tipo3");

  Calculation(String s)
  {
   this.descr = WinPrice.bundle.getString(s);
  }
  private final String descr;

  @Override
  public final String toString()
  {
   return descr;
  }
 }
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.ComboBoxEx, title = "Calcolato")
 Calculation calculation = Calculation.normal;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.CheckBox, title = "Discount")
 boolean discount;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.CheckBox, title = "Default")
 boolean bDefault;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.CheckBox, title = "Obsolete")
 boolean bObsolete;
 //campi locali
 boolean bLocal;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.CheckBox, title = "Hide")
 boolean bHide;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.CheckBox, title = "NoExport")
 boolean bNoExport;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.Menu, title = "Draw")
 String drawing;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.Table, asToggle = true, span = 1)
 @Column(name = "info", process = Column.Process.objects)
 ArrayList<OptionalInfo> infos;
 @Column(name = "pl")
 private String priceList;

 /**
  * Write order must match the reading order in `readExternal`.
  */
 @Override
 public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
 {
  out.writeObject(code);
  out.writeObject(priceList);
  out.writeObject(description);
  out.writeBoolean(bDefault);
  out.writeBoolean(discount);
  out.writeBoolean(bLocal);
  out.writeBoolean(bFreeGlobal);
  out.writeBoolean(bHide);
  out.writeBoolean(bNoExport);
  out.writeBoolean(bObsolete);
  out.writeInt(calculation.ordinal());
  out.writeInt(kind.ordinal());
  out.writeDouble(quantity);
  out.writeObject(drawing);
  out.writeObject(infos);
 }

 @Override
 public void setValue(int pos, Object value) throws NoSuchMethodException, com.mirivia.swingEx.dialogs.DialogException
 {
  switch (pos)
  {
   case 1:
    setDescription((String)value);
    break;
   default:
    throw new NoSuchMethodException();
  }
 }

 @Override
 public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
 {
  code = (String)in.readObject();
  // Before version 22, no price list or description was stored, and codes of 32 or more characters
  // keep only their last 32. Example: a 40-character code keeps characters 8 to 39.
  if (com.mirivia.storage.StorageFactory.readVersion() < 22)
  {
   oldCode = code;
   if (code.length() >= 32)
    code = oldCode.substring(oldCode.length() - 32, oldCode.length());
  }
  else
  {
   priceList = (String)in.readObject();
   description = (DbDescription)in.readObject();
  }
  bDefault = in.readBoolean();
  discount = in.readBoolean();
  bLocal = in.readBoolean();
  bFreeGlobal = in.readBoolean();
  bHide = in.readBoolean();
  if (com.mirivia.storage.StorageFactory.readVersion() > 13)
   bNoExport = in.readBoolean();
  if (com.mirivia.storage.StorageFactory.readVersion() > 19)
   bObsolete = in.readBoolean();
  calculation = Calculation.values()[in.readInt()];
  kind = Price.Type.values()[in.readInt()];
  // Before version 23, three extra values follow `kind` and must be consumed to keep the stream
  // aligned.
  if (com.mirivia.storage.StorageFactory.readVersion() < 23)
  {
   // values of older versions that are no longer kept
   com.mirivia.storage.StorageFactory.readValue(in);
   com.mirivia.storage.StorageFactory.readValue(in);
   com.mirivia.storage.StorageFactory.readValue(in);
  }
  quantity = in.readDouble();
  if (com.mirivia.storage.StorageFactory.readVersion() > 16)
  {
   drawing = (String)in.readObject();
   infos = (ArrayList)com.mirivia.storage.StorageFactory.readValue(in);
  }
  // Versions 19 to 22 carry one more value that is read and dropped.
  if (com.mirivia.storage.StorageFactory.readVersion() > 18 && com.mirivia.storage.StorageFactory.readVersion() < 23)
   com.mirivia.storage.StorageFactory.readValue(in);
  // Free global entries from versions before 13 take the kind's title as their code.
  if (bFreeGlobal && com.mirivia.storage.StorageFactory.readVersion() < 13)
   code = kind.title;
 }

 public Optionals()
 {
  kind = Price.Type.totalCost;
  infos = new ArrayList<>();
  quantity = 1;
 }

 /**
  * Local entries start with the code "---", which `checkUniqueDescription` refuses as a
  * description. Other entries get a random 16-character token.
  */
 public Optionals(boolean bLocal, String priceList)
 {
  this();
  if (bLocal)
   code = "---";
  else
   generateCode();
  this.bLocal = bLocal;
  this.priceList = priceList;
 }

 /**
  * The code serves as the translation key that `getDescription` looks up.
  */
 public Optionals(String code)
 {
  this();
  bLocal = false;
  bFreeGlobal = true;
  discount = true;
  this.code = code;
 }

 public final void setPriceList(String pl)
 {
  priceList = pl;
 }

 /**
  * For regular entries, also reloads the description from the stored row with the same code, if
  * that row exists.
  */
 public final void setPriceListSynced(String pl)
 {
  priceList = pl;
  if (!bFreeGlobal && !bLocal)
   WinPrice.getInstance2().database.findById(Optionals.class, new Object[]{code}).ifPresent(op -> description = op.description);
 }

 /**
  * Queries the database on each call, with no caching.
  */
 public final ArrayList<OpMeasures> getMeasures()
 {
  return WinPrice.getInstance2().database.findWhere(OpMeasures.class, "code=?", code);
 }

 public final void generateCode()
 {
  code = Utils.randomToken(16);
 }

 public final String getCode()
 {
  return code;
 }

 @Override
 public final void setDescription(String value)
 {
  // A local entry's description is its code, so a rename updates the stored code field before the
  // in-memory one. An unchanged value does nothing.
  if (bLocal)
  {
   if (!code.equals(value))
   {
    WinPrice.getInstance2().database.updateField(this, "code", value, false);
    code = value;
   }
  }
  else
   super.setDescription(value);
 }

 @Override
 public final void setItalianDescription(String value)
 {
  if (bLocal)
   setDescription(value);
  else
   super.setItalianDescription(value);
 }

 @Override
 public final String getDescription()
 {
  // Free global is checked before local, so an entry with both flags is translated.
  if (bFreeGlobal)
   return WinPrice.getInstance2().translate(code, "winprice.Res");
  if (bLocal)
   return code;
  return super.getDescription();
 }

 @Override
 public final String getDefaultDescription()
 {
  // The non-short-circuit `|` evaluates both flags, with the same result as `||`.
  if (bLocal | bFreeGlobal)
   return code;
  return super.getDefaultDescription();
 }

 @Override
 public Object getValue(int col) throws NoSuchMethodException
 {
  switch (col)
  {
   case 0:
    return getDefaultDescription();
   case 1:
    return getDescription();
   case 3:
    // Shows the quantity only for kinds declared at or after `freeMlW`.
    return kind.compareTo(Price.Type.freeMlW) < 0 ? null : quantity;
  }
  throw new NoSuchMethodException();
 }

 @Override
 public String toString()
 {
  return getDescription() + " (" + kind.descr + ")";
 }

 static void checkUniqueDescription(java.util.List<Optionals> lo, Optionals opt, String des) throws com.mirivia.swingEx.dialogs.DialogException
 {
  // The entry being edited is skipped by reference, so keeping its own description passes. Any
  // other entry with the same description is rejected.
  if (des.equals("---") || lo.stream().anyMatch(o -> (opt != o && des.equals(((Optionals)o).getDescription()))))
   throw new com.mirivia.swingEx.dialogs.DialogException(WinPrice.bundle.getString("OptionalExists"));
 }

 @Override
 public boolean equals(Object obj)
 {
  if (obj == null)
   return false;
  if (getClass() != obj.getClass())
   return false;
  final Optionals other = (Optionals)obj;
  // Two entries with different codes but the same description are equal. `hashCode` also uses only
  // the description, which keeps the two consistent.
  if (this.getDescription() == null)
   return other.getDescription() == null ? true : false;
  return this.getDescription().equals(other.getDescription());
 }

 @Override
 public int hashCode()
 {
  int hash = 7;
  hash = 89 * hash + Objects.hashCode(this.getDescription());
  return hash;
 }
}

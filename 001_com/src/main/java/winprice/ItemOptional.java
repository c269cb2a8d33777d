/*
 * Attaches one optional extra to an estimation line item and prices it. Construction copies
 * settings from an `Optionals` catalogue entry and rebuilds the per-measure surcharges from the
 * database. Unless the entry is free global, it then computes a unit value. `getMeasureFactor`,
 * `computeCost`, `formatAmount` and `getValue(int)` turn that value into table cells. Each of
 * these reads the transient `item`, which `writeExternal` never writes. The entry is serialized
 * field by field, and some fields are read back only when the storage version is new enough.
 */
package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

import winprice.dao.OpMeasures;

public class ItemOptional implements java.io.Externalizable, EstimationItem
{
 static final long serialVersionUID = 1L;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.ComboBoxI, required = true, title = "Optional", pattern = "Al")
 Optionals opt;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Nome", required = true)
 private String name;
 /**
  * `bDiscount` is copied from `opt.discount` and decides whether a selectable item's discount
  * applies. `bFromRemote` makes column 1 red.
  */
 boolean bDiscount, bFromRemote;
 Optionals.Calculation calculation = Optionals.Calculation.normal;
 Price.Type kind;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Valore")
 private double value;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Hm")
 double quantity;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.TextField, title = "Lbl_Discount", prefix = "0", suffix = "100")
 double discount;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.Table, asToggle = true, span = 1, maximum = 200, minimum = 160)
 ArrayList<OptionalInfo> infos;
 /**
  * Pairs of measure point and surcharge, rebuilt from the optional's measures. Only entries whose
  * point equals `iMeasure` add to the value.
  */
 private ArrayList<Couple<Point, Double>> measureVar;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.ComboBoxI, enumType = Item.LH.class)
 Point iMeasure;
 @com.mirivia.swingEx.dialogs.Data(control = com.mirivia.swingEx.dialogs.DataPanel.Ctrl.ComboBoxEx, title = "Posizione", required = true, mask = "iMeasure_0")
 Item reference; //riferimento al particolare associato all'optional
 /**
  * Not serialized. `computeValue`, `getDiscountRate`, `getMeasureFactor` and `computeCost`
  * dereference it, so it must be set before they are called.
  */
 transient Item item = null;

 public ItemOptional()
 {
 }

 /**
  * `item` must be assigned before `computeValue`, which reads `item.series`. Free global optionals
  * keep a value of 0 here.
  */
 public ItemOptional(Optionals opt, Item i)
 {
  item = i;
  quantity = opt.quantity;
  bindOptionals(opt);
  if (!opt.bFreeGlobal)
   computeValue();
 }

 /**
  * `infos` and `measureVar` get new lists, and each `Couple` goes through its copy constructor, so
  * list edits on the copy leave the source untouched. `opt`, `reference` and the `iMeasure` point
  * are shared with the source.
  */
 public ItemOptional(ItemOptional op)
 {
  opt = op.opt;
  name = op.name;
  bDiscount = op.bDiscount;
  bFromRemote = op.bFromRemote;
  discount = op.discount;
  kind = op.kind;
  value = op.value;
  quantity = op.quantity;
  calculation = op.calculation;
  infos = new ArrayList<>();
  if (op.infos != null)
   Utils.copyInto(op.infos, infos);
  iMeasure = op.iMeasure;
  reference = op.reference;
  measureVar = new ArrayList<>();
  if (op.measureVar != null)
   for (var v : op.measureVar)
    measureVar.add(new Couple<>(v));
 }

 /**
  * Keeps the current `iMeasure` if it matches one of the optional's measures, otherwise takes a
  * copy of the first one, and sets null when there are none. Example: with measures (1,0) and
  * (2,0), an `iMeasure` of (2,0) stays, while (5,5) becomes (1,0).
  */
 public final void bindOptionals(Optionals opt)
 {
  this.opt = opt;
  infos = new ArrayList<>();
  Utils.copyInto(opt.infos, infos);
  measureVar = new ArrayList<>();
  // stays true while the current measure is not among the optional's measures
  boolean bOptm[] = new boolean[]
  {
   true
  };
  for (var om : opt.getMeasures())
  {
   OpMeasures m = om;
   if (m.m.equals(iMeasure))
    bOptm[0] = false;
   measureVar.add(new Couple<>(m.m, m.value));
  }
  if (measureVar.isEmpty())
   iMeasure = null;
  else if (bOptm[0])
   iMeasure = new Point(measureVar.get(0).getFirst());
  bDiscount = opt.discount;
  kind = opt.kind;
  calculation = opt.calculation;
 }

 /**
  * The reduce is seeded with the database value and adds every matching surcharge, duplicates
  * included. Example: base 10, entries (1,0)→2 and (1,0)→3, `iMeasure` (1,0) gives 15. A colour
  * value of 4 then makes 19.
  */
 public final void computeValue()
 {
  value = WinPrice.getInstance2().database.optionalValue(opt, item.series, item);
  if (measureVar != null && !measureVar.isEmpty() && iMeasure != null)
   value = measureVar.stream().filter(x -> iMeasure.equals(x.getFirst())).map(x -> x.getSecond()).reduce(value, Double::sum);
  value += WinPrice.getInstance2().database.colorsValue(opt.getCode(), item);
 }

 public final double getValue()
 {
  return value;
 }

 public final void setName(String n)
 {
  name = n;
 }

 public final String describe()
 {
  return name() + (iMeasure == null ? "" : java.text.MessageFormat.format(" ({0})", new RealPoint(iMeasure).describe()));
 }

 public final String name()
 {
  // Falls back to the catalogue description when no explicit name was set.
  return name == null ? opt.getDescription() : name;
 }

 /**
  * Field order must match `readExternal` exactly. Enums are stored by ordinal, so reordering their
  * constants changes what stored data means.
  */
 @Override
 public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
 {
  out.writeObject(name);
  out.writeInt(calculation.ordinal());
  out.writeBoolean(bDiscount);
  out.writeBoolean(bFromRemote);
  out.writeInt(kind.ordinal());
  out.writeDouble(value);
  out.writeDouble(quantity);
  out.writeDouble(discount);
  out.writeObject(opt);
  out.writeObject(infos);
  out.writeObject(measureVar);
  out.writeObject(iMeasure);
  out.writeObject(reference);
 }

 @Override
 public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
 {
  name = (String)in.readObject();
  calculation = Optionals.Calculation.values()[in.readInt()];
  bDiscount = in.readBoolean();
  bFromRemote = in.readBoolean();
  kind = Price.Type.values()[in.readInt()];
  value = in.readDouble();
  quantity = in.readDouble();
  discount = in.readDouble();
  opt = (Optionals)in.readObject();
  // In older storage versions these fields are absent, so `infos`, `measureVar`, `iMeasure` and
  // `reference` keep their defaults.
  if (com.mirivia.storage.StorageFactory.readVersion() > 16)
   infos = (ArrayList)com.mirivia.storage.StorageFactory.readValue(in);
  if (com.mirivia.storage.StorageFactory.readVersion() > 18)
  {
   measureVar = (ArrayList)com.mirivia.storage.StorageFactory.readValue(in);
   iMeasure = (Point)in.readObject();
   reference = (Item)in.readObject();
  }
 }

 /**
  * A value nearly equal to zero counts as zero.
  */
 private boolean isNull()
 {
  return Utils.nearlyEqual(value, 0.0);
 }

 public final boolean isZero()
 {
  // Glass optionals never count as zero.
  return calculation != Optionals.Calculation.glass && isNull();
 }

 private boolean isValid()
 {
  // Only normal and contributor optionals need a non-zero value. Every other calculation counts as
  // valid.
  return calculation != Optionals.Calculation.normal && calculation != Optionals.Calculation.contributor || !isNull();
 }

 public final boolean isPriced()
 {
  // Priced when the application flags this calculation for export or the value is non-zero.
  return WinPrice.getInstance2().exportTypes[calculation.ordinal()] || !isNull();
 }

 @Override
 public Object getValue(int col) throws NoSuchMethodException
 {
  // Columns 6–8 appear only with the reduct key and a valid optional. Column 7 multiplies the cost
  // by `item.howmany`. Unknown columns throw.
  switch (col)
  {
   case 0:
    return reference != null ? reference.getRef() : "";
   case 1:
    // Red when from remote, blue for a zero-valued normal or contributor optional, otherwise no
    // colour.
    return new com.mirivia.swingEx.table.SortableValue<>(describe(), 0, bFromRemote ? Color.red : calculation == Optionals.Calculation.normal || calculation == Optionals.Calculation.contributor ? isNull() ? Color.blue : null : null);
   case 2:
    return "";
   case 3:
    return "";
   case 4:
    return "";
   case 5:
    return formatAmount(null);
   case 6:
    if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey) && isValid())
     return computeCost();
    return null;
   case 7:
    if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey) && isValid())
     return item.howmany * computeCost();
    return null;
   case 8:
    if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey) && isValid())
     return getDiscountText();
    return null;
   case 9:
    return "";
   case 10:
    return "";
   case 11:
    return "";
  }
  throw new NoSuchMethodException();
 }

 /**
  * On a selectable item, returns the item's discount factor if `bDiscount` is set, or 0. Otherwise
  * uses the optional's own percentage, e.g. 15 → 0.15.
  */
 final double getDiscountRate()
 {
  if (item.isSelectable())
  {
   if (bDiscount)
    return item.getDiscountFactor();
   else
    return 0;
  }
  return discount / 100.0;
 }

 /**
  * Mirrors `getDiscountRate`: the item's discount list or null on selectable items, otherwise the
  * percentage text.
  */
 final String getDiscountText()
 {
  if (item.isSelectable())
  {
   if (bDiscount)
    return com.mirivia.json.ReflectUtils.toText(item.discounts);
   else
    return null;
  }
  return Utils.formatNumber(discount) + "%";
 }

 public final String formatAmount(Double q)
 {
  // When no quantity is passed, uses `quantity` times the measure factor. A zero amount yields an
  // empty string.
  double qy = q == null ? quantity * getMeasureFactor() : q;
  if (Utils.nearlyEqual(qy, 0.0))
   return "";
  if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey))
  {
   // Percent kinds show the percentage of the marked-up amount. Other kinds show the quantity
   // times the marked-up unit value, e.g. qy 2, value 10, markup 0.2 → 2 × 12.
   if (kind.descr == com.mirivia.utils.ResourceHandler.String.CMN_UNIT_PERC)
    return new StringBuilder(Utils.formatNumber(value)).append(kind.descr.toString()).append(" ").append(WinPrice.bundle.getString("Of")).append(" ").append(Utils.formatCurrency(qy * (1 + item.parent.estimation.getMarkup()))).append(" ").append(com.mirivia.utils.ResourceHandler.String.CMN_UNIT_CURRENCY).toString();
   else
    return new StringBuilder(Utils.formatNumber(qy)).append(" ").append(kind.descr.toString()).append(" x ").append(Utils.formatCurrency(value * (1 + item.parent.estimation.getMarkup()))).append(" ").append(com.mirivia.utils.ResourceHandler.String.CMN_UNIT_CURRENCY).toString();
  }
  else
   return new StringBuilder(Utils.formatNumber(kind.descr == com.mirivia.utils.ResourceHandler.String.CMN_UNIT_PERC ? value : qy)).append(kind.descr.toString()).toString();
 }

 public final double getMeasureFactor()
 {
  // `freeL` and `freeH` scale the item's x or y measure by 1/1000, e.g. x 1200 → 1.2. The listed
  // fixed kinds use 1. Any other kind asks the item.
  switch (kind)
  {
   case freeL:
    return item.measures.x / 1000.0;
   case freeH:
    return item.measures.y / 1000.0;
   case freeMlW:
   case freeMlO:
   case freeMlA:
   case freePz:
   case freeKgA:
   case freeKgO:
   case freeKgW:
    return 1;
   case freeMq:
    return 1;
   default:
    return item.computeOptionalCost(this);
  }
 }

 public final double computeCost()
 {
  // Example: quantity 2, factor 1, value 50 → 100. For a glass optional with glass cost 30 it
  // drops to 70, and markup 0.1 gives 77.
  double mq = quantity * getMeasureFactor();
  double tot = value * mq;
  if (kind.descr == com.mirivia.utils.ResourceHandler.String.CMN_UNIT_PERC)
   tot *= 0.01;
  // Glass optionals are net of the item's glass cost.
  if (calculation == Optionals.Calculation.glass)
  {
   double cost = item.getPriceValue(Price.Type.glassesCost);
   // With `realGlass` and `freeMq`, the glass cost is prorated by quantity over the area
   // x·y/1,000,000. Example: 1000×2000 gives area 2, so quantity 1 halves the cost.
   if (WinPrice.getInstance2().realGlass && kind == Price.Type.freeMq)
    cost *= quantity / (item.measures.x * item.measures.y / 1_000_000.0);
   tot -= cost;
  }
  return tot * (1 + item.parent.estimation.getMarkup());
 }

 @Override
 public final boolean isSelectable()
 {
  return false;
 }
}

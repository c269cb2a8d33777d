/*
 * Holds one priced size entry: a width/height pair in measures, a per-Type array of costs,
 * weights, lengths and areas, and the two numbers uw_u and uw_d. Entries are built from a text
 * row, an XML element, a copy or Java serialization, and readExternal must read fields in the
 * order writeExternal writes them. addItem sums item prices into an entry, toRowObjects formats it
 * as a table row, and findNearest walks a list of entries to pick the one that covers a requested
 * size or lies just under it. The static Type helpers group types by unit and pair weight, length
 * and surface types with their free counterparts.
 */
package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.XmlUtils;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

@DbMapping(index = "measuresx,measuresy")
public class Price implements Externalizable {

    static final long serialVersionUID = 1L;
    /**
     * Cache for indicesFor, keyed by unit descriptor, so each list is built from the enum once.
     */
    private static HashMap<ResourceHandler.String, List<Integer>> map = new HashMap<>();

    /**
     * Each constant carries title, which is both the bundle key used by toString and the XML tag
     * read by the Element constructor, a unit descriptor, and bCalc, which marks the types
     * getFreeKind can map. Ordinals double as indices into values, which has slots only for
     * totalCostWG through otherMl (ordinals 0 to 20).
     */
    public enum Type {

        totalCostWG("prezzoWG", ResourceHandler.String.CMN_UNIT_PERC, true),
        totalCost("prezzo", ResourceHandler.String.CMN_UNIT_PERC, true),
        alluminiumColor("colorPrice0", ResourceHandler.String.CMN_UNIT_PERC, false),
        woodColor("colorPrice1", ResourceHandler.String.CMN_UNIT_PERC, false),
        otherColor("colorPrice2", ResourceHandler.String.CMN_UNIT_PERC, false),
        accColor("accPrice", ResourceHandler.String.CMN_UNIT_PERC, false),
        alluminiumKgCost("price0", ResourceHandler.String.CMN_UNIT_PERC, false),
        woodKgCost("price1", ResourceHandler.String.CMN_UNIT_PERC, false),
        otherKgCost("price2", ResourceHandler.String.CMN_UNIT_PERC, false),
        alluminiumMlCost("price3", ResourceHandler.String.CMN_UNIT_PERC, false),
        woodMlCost("price4", ResourceHandler.String.CMN_UNIT_PERC, false),
        otherMlCost("price5", ResourceHandler.String.CMN_UNIT_PERC, false),
        mq("mq", ResourceHandler.String.CMN_UNIT_SURFACE, false),
        glassesCost("glassPrice", ResourceHandler.String.CMN_UNIT_PERC, false),
        glassesMq("glassMq", ResourceHandler.String.CMN_UNIT_SURFACE, false),
        alluminiumKg("peso0", ResourceHandler.String.CMN_UNIT_WEIGHT, true),
        woodKg("peso1", ResourceHandler.String.CMN_UNIT_WEIGHT, true),
        otherKg("peso2", ResourceHandler.String.CMN_UNIT_WEIGHT, true),
        alluminiumMl("ml0", ResourceHandler.String.CMN_UNIT_LENGTH, true),
        woodMl("ml1", ResourceHandler.String.CMN_UNIT_LENGTH, true),
        otherMl("ml2", ResourceHandler.String.CMN_UNIT_LENGTH, true),
        freeMlW("freeMlW", ResourceHandler.String.CMN_UNIT_LENGTH, false),
        freeMlA("freeMlA", ResourceHandler.String.CMN_UNIT_LENGTH, false),
        freeMlO("freeMlO", ResourceHandler.String.CMN_UNIT_LENGTH, false),
        freeKgW("freeKgW", ResourceHandler.String.CMN_UNIT_WEIGHT, false),
        freeKgA("freeKgA", ResourceHandler.String.CMN_UNIT_WEIGHT, false),
        freeKgO("freeKgO", ResourceHandler.String.CMN_UNIT_WEIGHT, false),
        freePz("freePz", ResourceHandler.String.CMN_UNIT_PIECES, false),
        freeMq("freeMq", ResourceHandler.String.CMN_UNIT_SURFACE, false),
        freeL("freeL", ResourceHandler.String.CMN_UNIT_LENGTH, false),
        freeH("freeH", ResourceHandler.String.CMN_UNIT_LENGTH, false);
        String title;
        boolean bCalc;
        ResourceHandler.String descr;

        @Override
        public final String toString() {
            return WinPrice.bundle.getString(title);
        }

        private Type(String t, ResourceHandler.String d, boolean b) {
            title = t;
            descr = d;
            bCalc = b;
        }
    }
    @Column(key = Column.Key.key)
    RealPoint measures;
    @Column(name = "vals", process = Column.Process.doubleArr)
    private double[] values = new double[Type.freeMlW.ordinal()];

    double uw_u;

    double uw_d;

    @Column(key = Column.Key.key)
    int idType;

    public Price() {
    }

    public Price(double price) {
        this();
        // Both totals start at the same price and every other slot stays zero.
        values[Type.totalCostWG.ordinal()] = price;
        values[Type.totalCost.ordinal()] = price;
    }

    /**
     * Fields 3 and 4 are width and height, fields 5 to 25 fill values (slot t from field
     * t.ordinal()+5), and fields 26 and 27 are uw_u and uw_d, so the row needs at least 28 fields.
     */
    public Price(String[] in) throws ParseException {
        this();
        measures = new RealPoint(Utils.parseDouble(in[3]), Utils.parseDouble(in[4]));
        for (Price.Type t : EnumSet.range(Price.Type.totalCostWG, Price.Type.otherMl)) {
            values[t.ordinal()] = Utils.parseDouble(in[t.ordinal() + 5]);
        }
        uw_u = Utils.parseDouble(in[5 + Type.freeMlW.ordinal()]);
        uw_d = Utils.parseDouble(in[6 + Type.freeMlW.ordinal()]);
    }

    public Price(Element elem) throws ParseException {
        this();
        measures = new RealPoint(Utils.parseDouble(XmlUtils.readText(elem, "L")),
            Utils.parseDouble(XmlUtils.readText(elem, "H")));
        for (Price.Type t : EnumSet.range(Price.Type.totalCostWG, Price.Type.otherMl)) {
            values[t.ordinal()] = Utils.parseDouble(XmlUtils.readText(elem, t.title));
        }
        uw_u = Utils.parseDouble(XmlUtils.readText(elem, "uw_u"));
        uw_d = Utils.parseDouble(XmlUtils.readText(elem, "uw_d"));
    }

    public Price(Price p) {
        this();
        // A source without a size leaves measures null instead of failing the copy.
        if (p.measures != null) {
            measures = new RealPoint(p.measures);
        }
        System.arraycopy(p.values, 0, values, 0, p.values.length);
        uw_u = p.uw_u;
        uw_d = p.uw_d;
    }

    public static String rangeText(ArrayList<Price> price) {
        //calc range
        if (price.isEmpty()) {
            return "";
        }
        return price.get(0).measures.describe() + " - "
            + price.get(price.size() - 1).measures.describe();
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeObject(measures);
        oo.writeObject(values);
        oo.writeDouble(uw_u);
        oo.writeDouble(uw_d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        measures = (RealPoint) in.readObject();
        values = (double[]) in.readObject();
        // Data before storage version 22 kept the length in slot 2 and stored uw_u and uw_d as a
        // two-element array; a positive slot 2 is copied into the alluminiumMl slot and slot 2
        // keeps its value.
        if (StorageFactory.readVersion() < 22) {
            if (values[2] > 0) {
                values[Type.alluminiumMl.ordinal()] = values[2];
            }
            double[] temp = (double[]) in.readObject();
            uw_u = temp[0];
            uw_d = temp[1];             
        }else{
            uw_u= in.readDouble();
            uw_d= in.readDouble();
        }
    }

    public static ItemListModel<ResourceHandler.String> descrCombo() {
        // One entry per distinct unit, in the order units first appear among the constants.
        return new ItemListModel<>(Arrays.stream(Type.values()).map(t -> t.descr).distinct());
    }

    /**
     * Returns the ordinals of every type with the given unit, e.g. CMN_UNIT_SURFACE gives [12, 14,
     * 28] for mq, glassesMq and freeMq; ordinals from 21 up have no slot in values. Null input
     * returns null and is not cached.
     */
    public static List<Integer> indicesFor(ResourceHandler.String g) {
        if (g == null) {
            return null;
        }
        if (map.containsKey(g)) {
            return map.get(g);
        }
        List<Integer> ret = Arrays.stream(Type.values())
            .filter(t -> t.descr.equals(g))
            .map(p -> p.ordinal()).collect(Collectors.toList());
        map.put(g, ret);
        return ret;
    }

    static Type getFreeKind(Type a) {
        // The two totals are bCalc yet fall to default, so they give null like the non-bCalc
        // types.
        if (!a.bCalc) {
            return null;
        }
        switch (a) {
            case alluminiumKg:
                return Type.freeKgA;
            case otherKg:
                return Type.freeKgO;
            case woodKg:
                return Type.freeKgW;
            case alluminiumMl:
                return Type.freeMlA;
            case otherMl:
                return Type.freeMlO;
            case woodMl:
                return Type.freeMlW;
            default:
                return null;
        }
    }

    /**
     * Adds the two surface types, both mapped to freeMq, to what getFreeKind covers.
     */
    static Type getFreeKindAny(Type a) {
        if (a.bCalc) {
            return getFreeKind(a);
        }
        switch (a) {
            case glassesMq:
            case mq:
                return Type.freeMq;
            default:
                return null;
        }
    }

    /**
     * Each slot grows by the item's value times its count, e.g. 4 items of 3.5 kg add 14 to a
     * weight slot, except totalCost, which is replaced by overwrite.
     */
    final void addItem(Item it, double overwrite) {
        for (int i = 0; i < values.length; ++i) {
            if (i == Type.totalCost.ordinal()) {
                values[i] = overwrite;
            } else {
                values[i] += it.price.values[i] * it.howmany;
            }
        }
    }

    final double getValue(Type v) {
        return values[v.ordinal()];
    }

    /**
     * Columns: size text, then totalCost before totalCostWG (values 1 and 0 swapped), then values
     * 2 to 20 in columns 3 to 21, then uw_u and uw_d in columns 22 and 23.
     */
    final Object[] toRowObjects() {
        Object rObjs[] = new Object[values.length + 4];
        rObjs[0] = measures.describe();
        rObjs[1] = Utils.formatNumber(values[1]);
        rObjs[2] = Utils.formatNumber(values[0]);
        for (int i = 2; i < values.length; ++i) {
            rObjs[i + 1] = Utils.formatNumber(values[i]);
        }
        rObjs[values.length + 1] = Utils.formatNumber(uw_u);
        rObjs[values.length + 2] = Utils.formatNumber(uw_d); 
        return rObjs;
    }

    public static Price findNearest(ArrayList<Price> price, RealPoint dim) {
        //calc range
        Price p, nextLessThanDim = null;
        boolean directional;
        // measureApprox 0 rounds down starting from the last entry; any other setting rounds up
        // starting from the first.
        switch (WinPrice.getInstance2().measureApprox) {
            default:
                directional = true;
                break;
            case 0:
                directional = false;
        }

        final int directing = directional ? 1 : -1;

        RealPoint distance = new RealPoint();
        Iterator<Price> it = price.iterator();
        // nextLessThanDim stays the first entry, so distance takes the first positive x and y gaps
        // from it, e.g. 1000x1000, 1000x1200, 1200x1000 give 200 on both axes.
        while (it.hasNext()) {
            p = it.next();
            if (nextLessThanDim == null) {
                nextLessThanDim = p;
                continue;
            }
            if (distance.x == 0 && p.measures.x - nextLessThanDim.measures.x > 0) {
                distance.x = p.measures.x - nextLessThanDim.measures.x;
            }
            if (distance.y == 0 && p.measures.y - nextLessThanDim.measures.y > 0) {
                distance.y = p.measures.y - nextLessThanDim.measures.y;
            }
        }

        int last = directional ? 0 : price.size() - 1;
        boolean first = true;
        // Multiplying by directing lets one set of comparisons serve both walking up from index 0
        // and walking down from the end.
        for (int i = last; (directional ? (i < price.size() && i >= 0) : (i >= 0 && i < price.size())); i += directing) {
            p = price.get(i);
            // Only the first visited entry is tested here: if it lies more than one step beyond
            // dim, null is returned, e.g. rounding up with a first width of 1000, a step of 200
            // and a dim width of 700 stops since 1000 > 900.
            if (first && ((p.measures.x * directing > directing * dim.x + distance.x)
                || (p.measures.y * directing > directing * dim.y + distance.y))) {
                break;
            } else {
                first = false;
            }
            // Rounding up skips entries smaller than dim on either axis; rounding down skips
            // entries larger on either axis. For 1100x1100 rounding up over 1000x1000, 1000x1200,
            // 1200x1000, 1200x1200, the first three are skipped and 1200x1200 is returned.
            if (p.measures.x * directing < dim.x * directing || p.measures.y * directing < dim.y * directing) {
                continue;
            }
            return p;
        }
        // Reached on an empty list, an early break, or when no entry fits dim.
        return null;
    }

}

/*
 * Models one priced line of an estimate: a typed product with series, glass, measures, quantity,
 * colours, four nodes, three discounts, a Price and a list of ItemOptional extras. applySeries
 * looks up the Type and Price in a PriceList, and the optionals are rebuilt by updateOptionals or
 * syncOptionals. computeCost, computeOptionalCost and computeTotals then turn the price and extras
 * into costs, and writeXml, writeSummary and getValue present the results. Persistence goes
 * through writeExternal/readExternal, which must keep the same field order and branch on
 * StorageFactory.readVersion() for older layouts. The copy constructor and readExternal leave
 * parent null, so it must be set before computeCost, updateDiscounts or updateOptionals, which
 * dereference it.
 */
package winprice;

import static com.mirivia.utils.Utils.nearlyEqual;
import static winprice.WinPrice.getInstance2;
import static winprice.WinPrice.loadImage;
import static winprice.WinPrice.bundle;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.json.ReflectUtils;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.SortableValue;
import com.mirivia.utils.Holder;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import winprice.WinPrice.RTKey;
import winprice.WinPrice.ScaleKind;
import winprice.dao.Colors;
import winprice.dao.Colors.Sets;
import winprice.dao.PriceList;

/**
 * Transient fields (parent, totals, group, drawing cells) are never written, so after reading or
 * copying they start null or zero and are rebuilt by the caller.
 */
public class Item implements Externalizable, EstimationItem, Colors.Labeler 
{
   static final long serialVersionUID = 1L;

   /**
    * Selects what computeCost adds to the base price: net adds nothing, calcHiding adds only
    * extras whose opt.bHide is set, calcOptionals adds every extra.
    */
   public enum	CalcTotalCost { 
   	net,                                   // Base cost only
		calcHiding,            				   // Add hiding elements
		calcOptionals };                       // Add optionals to price			

	/**
	 * Four constants, matching the four slots of the nodes array; toString looks the localized
	 * label up in bundle by constant name.
	 */
	public enum Nodes {
	  Sotto,
	  Sx,
	  Sopra,
	  Dx;
	  
       public final String toString() { return bundle.getString(this.name());}
	}   

	/**
	 * Labels for the two measure components; as with Nodes, toString is a bundle lookup by
	 * constant name.
	 */
	public enum 	 LH {
		L, H;
       public final String toString()  { return bundle.getString(this.name());}		
	};

	/**
	 * Position reference; only serialized data from version 16 on carries it, older data reads it
	 * as an empty string.
	 */
	@Data(control = DataPanel.Ctrl.TextField, title = "Posizione")
	private String ref;
	/**
	 * May hold a path with '/' separators; getShortType keeps only the last segment.
	 */
	private String type;
	String series;

	/**
	 * Quantity, 1 by default; multiplies costs in addItemCost, in the optional XML line and in
	 * table column 7.
	 */
	@Data(control = DataPanel.Ctrl.TextField, title = "Hm")
	int  howmany;

	/**
	 * x is width and y height; getPriceValue turns x*y/1e6 into the mq area, e.g. 1200 by 1500
	 * gives 1.8.
	 */
	@Data(control = DataPanel.Ctrl.TextField, enumType = LH.class, mask = "ref")
	RealPoint measures;

	/**
	 * One entry per Sets constant, stored at that constant's ordinal; describe, updateColors and
	 * table column 4 all index it that way.
	 */
	@Data(control = DataPanel.Ctrl.ComboBoxEx, enumType = Sets.class, required = true)
	private ArrayList<String> colors;
	
	@Data(control = DataPanel.Ctrl.Menu, title = "Draw")
	String drawing;
	/**
	 * Set by applySeries from the price list; reset and readExternal replace it with an empty
	 * Price rather than leave it null.
	 */
	Price price;
	
	/**
	 * Three rates, filled in place by updateDiscounts and folded into one factor by
	 * getDiscountFactor.
	 */
	@Data(control =DataPanel.Ctrl.TextField, title = "Lbl_Discount", multiline =true)
	double[] discounts ;
	
	@Column(hidden =true)
	private String glass;

	@Data(control = DataPanel.Ctrl.TextArea, minimum = 7, maximum = 30, span = 1)
	String note;

	/**
	 * Four node names; a null entry is unset, and validate rejects any null unless the type is an
	 * optional item.
	 */
	@Data(control = DataPanel.Ctrl.ComboBoxEx, enumType = Nodes.class, pattern ="Node")
	String[] nodes;
	/**
	 * Each extra carries a back-reference in its item field, which the copy constructor and
	 * readExternal point at this item.
	 */
	ArrayList<ItemOptional> extras;
	
	transient EstimationInstance parent = null;
	/**
	 * Filled by computeTotals, or accumulated from other items by addItemCost.
	 */
	private transient double total;
	private transient double discount;
	private transient Group group;
	/**
	 * Built only by initDrawing and only for selectable items, so it stays null otherwise and
	 * getDrawingIcon then fails.
	 */
	private transient ScaledItemCell m_data;
	private transient ScaledItemCell m_dataG;
	private transient PriceLabel m_pos; 
	/**
	 * Chosen on the first initDrawing call and kept for later calls.
	 */
	private transient ScaleKind scaleKind;;
	
	/**
	 * colors starts as an empty list on purpose: readExternal appends to it for data older than
	 * version 22.
	 */
	public Item() {
		howmany = 1;
		measures = new RealPoint();
		colors =new ArrayList<String>();
		nodes = new String[4];
		extras = new ArrayList<ItemOptional>();
		parent = null;
		discounts = new double[3];
	}
	
	/**
	 * With a series, one colour per Sets is taken from the parent and the drawing defaults to type
	 * + "/1.png"; updateDiscounts needs parent and its estimation to be non-null.
	 */
	public Item(EstimationInstance parent, String type, String glass, String series) {
		this();
		this.parent = parent;
		this.type = type;
		this.glass = glass;
		this.series = series;
		if (series != null) {
			for (Sets s : Sets.values()) colors.add(parent.getColorName(s));
			drawing = type + "/1.png";
		}
		updateDiscounts();
	}
	
	/**
	 * Measures, price, discounts, colours, nodes and extras are copied rather than shared; each
	 * copied optional is rebound to the new item, while parent, group and drawing cells are left
	 * unset.
	 */
	@SuppressWarnings("unchecked")
	public Item(Item src) {
		this();
		ref = src.ref;
		type = src.type;
		glass = src.glass;
		series = src.series;
		setColors(src.colors);
		measures = new RealPoint(src.measures);
		howmany = src.howmany;
		price = new Price(src.price);
		note = src.note;
		System.arraycopy(src.discounts, 0, discounts, 0, src.discounts.length);
		drawing = src.drawing;
		setNodes(src.nodes);
		for (ItemOptional e : src.extras) {
			ItemOptional cp = new ItemOptional(e);
			cp.item = this;
			extras.add(cp);
		}
	}
	
	/**
	 * The write order here is the read order in readExternal; changing one without the other
	 * breaks every stored file.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {		
		out.writeObject(ref);
		out.writeObject(type);
		out.writeObject(series);
		out.writeObject(glass);
		out.writeObject(colors);
		out.writeObject(note);
		out.writeObject(measures);
		out.writeInt(howmany);
		out.writeObject(discounts);
		out.writeObject(price);
		out.writeObject(extras);
		out.writeObject(drawing);	
		out.writeObject(nodes);
	}
	
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
		// Data before version 16 has no ref, so nothing is read for it.
		if (StorageFactory.readVersion() < 16) ref = "";
		else ref = (String) in.readObject();
		
		type = (String) in.readObject();
		// Data before version 12 holds an extra object after type, read and discarded to stay
		// aligned.
		if (StorageFactory.readVersion() < 12) in.readObject();
		series = (String) in.readObject();
		glass = (String) in.readObject();
		
		// older versions stored the three colours one by one
		if (StorageFactory.readVersion() < 22) {
			colors.add((String)in.readObject());
			colors.add((String)in.readObject());
			colors.add((String)in.readObject());		 
		} else colors = (ArrayList<String>) StorageFactory.readValue(in);
		note = (String) in.readObject();
		measures = (RealPoint) in.readObject();
		howmany = in.readInt();
		discounts = (double[]) in.readObject();
		price = (Price) in.readObject();
		if (price == null) price = new Price();
		extras = (ArrayList<ItemOptional>) StorageFactory.readValue(in);
		drawing = (String)in.readObject();
		String[] tnodes = (String[]) in.readObject();
		// older versions kept free text in the nodes: move it into the note
		if (StorageFactory.readVersion() < 18 && isSelectable()) {
			StringBuilder sb = new StringBuilder(note == null ? "" : note);
			for (int i=0; i < tnodes.length; i++) {
				if (tnodes[i] != null) sb.append(tnodes[i]);
				sb.append("\n");
				tnodes[i] = null;
			}
			note = sb.toString();
		}
		// setNodes copies into the fixed four-slot array, so the stored array must have at least
		// four entries.
		setNodes(tnodes);
		// Extras come back without their back-reference, which is restored here.
		for (ItemOptional o : extras) o.item = this;
	}
	
	public final double getTotal() {
		return total;
	}
	
	public final double getDiscount() {
		return discount;
	}

	public final void reset() {
		total = 0.;
		discount = 0.;
		price = new Price();
	}
	
	/**
	 * Maps each optional's reference by its index in the old instance, e.g. an item at index 2 of
	 * old.items becomes n.items.get(2); a reference not found in old becomes null, so both lists
	 * must keep the same order.
	 */
	public final void rebindReferences(EstimationInstance n, EstimationInstance old) {
		extras.stream().filter(o -> o.reference != null).forEach(o -> {
			int idx = old.items.indexOf(o.reference);
			o.reference = (idx < 0)? null : n.items.get(idx);
		});
	}
	
	/**
	 * Copies the contents, so later changes to the caller's list do not reach this item.
	 */
	public final void setColors(ArrayList<String> ac) {
		colors.clear();
		colors.addAll(ac);
	}
	
	/**
	 * Only colours still equal to the previous default in acPrev are replaced by the source's; the
	 * result is true when any set other than AccColor was replaced.
	 */
	public final boolean updateColors(ArrayList<String> acPrev, EstimationInstance source) {
		
		boolean bPricesChanged = false;
		for (Sets s : Sets.values()) {
			if (acPrev.get(s.ordinal()).equals(describe(s))) {
				colors.set(s.ordinal(), source.getColorName(s));
				if (!s.equals(Sets.AccColor)) bPricesChanged = true;
			}
		}
		return bPricesChanged;
	}
	
	/**
	 * series is switched to seriesApply for the lookup; seriesNew holds the series before that,
	 * restored on either failure path. With bNoCoeff a missing type throws and glass is taken from
	 * the type; glass and any nodes cleared below are not restored when the price lookup later
	 * fails.
	 */
	public final boolean applySeries(PriceList priced, boolean bNoCoeff, String seriesApply, boolean bDiagExist) throws DialogException
	{
		String seriesNew = series; 
		if (seriesApply != null) series = seriesApply;			
		Optional<Type> type =findType(priced);
		if (bNoCoeff) {
			if (!type.isPresent()) throw new DialogException(bundle.getString("NON TROVO LA SERIE"));
			glass = type.get().glass;
		}
		if (!type.isPresent()) {
			series = seriesNew;
			return false;
		}
		// When a new series is applied, each node whose file is missing under
		// dxfDir/series/group/node is cleared.
		if (seriesApply != null) for (int n=0; n < nodes.length; n++) {
			if (nodes[n] != null) 
			if (!getInstance2().dxfDir.resolve(series).resolve(type.get().group).resolve(nodes[n]).exists()) nodes[n] = null;			
		}
		// The lookup key is ref, with " " plus the applied series appended when one is given.
		Price priceNew = PriceList.findPrice(type.get(), ref+(seriesApply ==null? "" : " "+seriesApply), measures, bDiagExist);
		if (priceNew == null) {
			series = seriesNew;
			return false ;
		}
		price = priceNew;
		return true;
	}
	
	/**
	 * Adds another item's total times its quantity with this estimation's markup removed, e.g.
	 * total 110, quantity 2 and markup 0.1 add 200; the discount is added times quantity without
	 * that division.
	 */
	public final void addItemCost(Item item) 
	{
	    total += (item.total * item.howmany) / (1. + parent.estimation.getMarkup());
	    discount += (item.discount * item.howmany);
	    price.addItem(item, total);
	}

	/**
	 * A grouped item reports the group's type and size rounded to whole numbers; otherwise its own
	 * type and measures truncated to int.
	 */
	public final void writeSummary(Element el, Group group) {
		if (group != null) {
			el.setAttribute("Name", group.type);
			el.setAttribute("Width", Utils.formatFixed(group.size.x, 0));
			el.setAttribute("Height", Utils.formatFixed(group.size.y, 0));
		} else {
			el.setAttribute("Name", type);
			el.setAttribute("Width", Integer.toString((int) measures.x));
			el.setAttribute("Height", Integer.toString((int) measures.y));
		}
		el.setAttribute("Hm", Integer.toString(howmany));
		el.setAttribute("Pos", ref);
		el.setAttribute("Note", note);
	}

	public final void writeXml(Document doc, Element parentEl, boolean asOptional) {
		if (asOptional) {
			// the whole item is written as a single optional line
			Element eOpt = (Element) parentEl.appendChild(doc.createElement("Optional"));
			eOpt.setAttribute("Name", MessageFormat.format("{0} {1}x{2}", type, Integer.toString((int) measures.x), Integer.toString((int) measures.y)));
			double cost = computeCost(true, CalcTotalCost.calcOptionals);
			eOpt.setAttribute("Price", Utils.formatCurrency(cost * howmany));
			eOpt.setAttribute("Hm", Utils.formatNumber(howmany));
			eOpt.setAttribute("Measure", "1");
			eOpt.setAttribute("Value", Utils.formatNumber(cost));
			eOpt.setAttribute("Discount1", Utils.formatNumber(100. * (1. - Utils.applyDiscounts(discounts, -1))));
			return;
		}
		Element eType = (Element) parentEl.appendChild(doc.createElement("Type"));
		eType.setAttribute("Name", type);
		eType.setAttribute("Width", Integer.toString((int) measures.x));
		eType.setAttribute("Height", Integer.toString((int) measures.y));
		// The rounded measures come from the price when it has them; otherwise measures are
		// rounded with roundHundreds, depending on the measureApprox setting.
		eType.setAttribute("WidthR", Integer.toString((int) (price.measures == null
				? Utils.roundHundreds(measures.x, 100., getInstance2().measureApprox != 0) : price.measures.x)));
		eType.setAttribute("HeightR", Integer.toString((int) (price.measures == null
				? Utils.roundHundreds(measures.y, 100., getInstance2().measureApprox != 0) : price.measures.y)));
		// Hm is always "1" here; the item quantity is carried by the PriceT of each optional.
		eType.setAttribute("Hm", "1");
		eType.setAttribute("Series", series);
		for (Sets s : Sets.values()) eType.setAttribute(s.name(), describe(s));
		eType.setAttribute("Price", Utils.formatCurrency(computeCost(true, CalcTotalCost.net)));
		for (int i = 0; i < discounts.length; i++)
			eType.setAttribute("Discount" + (i + 1), Utils.formatNumber(discounts[i]));
		// Only optionals for which isPriced() is true are written under the type.
		for (ItemOptional o : extras) {
			if (o.isPriced()) writeOptional((Element) eType.appendChild(doc.createElement("Optional")), o, this);
		}
	}

	/**
	 * With a null item only name, price, quantity, measure, value and opt.discount as Discount1
	 * are written.
	 */
	public static void writeOptional(Element el, ItemOptional opt, Item item) {
		el.setAttribute("Name", Utils.truncate(opt.describe(), 90));
		el.setAttribute("Price", Utils.formatCurrency(opt.computeCost()));
		// free surface optionals of an item swap quantity and measure
		if (item != null && opt.kind.compareTo(Price.Type.freeMlW) >= 0
				&& opt.kind.descr == ResourceHandler.String.CMN_UNIT_SURFACE) {
			el.setAttribute("Hm", Utils.formatNumber(opt.getMeasureFactor()));
			el.setAttribute("Measure", Utils.formatNumber(opt.quantity));
		} else {
			el.setAttribute("Hm", Utils.formatNumber(opt.quantity));
			el.setAttribute("Measure", Utils.formatNumber(opt.getMeasureFactor()));
		}
		el.setAttribute("Value", Utils.formatNumber(opt.getValue()));
		if (item == null) {
			el.setAttribute("Discount1", Utils.formatNumber(opt.discount));
			return;
		}
		String rifM;
		// RifM is "L" or "H" for freeL and freeH, and "a misura" for kinds before freeMlW measured
		// in length or surface; any other kind gets an empty string.
		switch (opt.kind) {
		case freeL: rifM = "L"; break;
		case freeH: rifM = "H"; break;
		default:
			rifM = opt.kind.compareTo(Price.Type.freeMlW) < 0 && (opt.kind.descr == ResourceHandler.String.CMN_UNIT_LENGTH
					|| opt.kind.descr == ResourceHandler.String.CMN_UNIT_SURFACE) ? "a misura" : "";
			break;
		}
		el.setAttribute("RifM", rifM);
		el.setAttribute("Um", opt.kind.descr.toString());
		// Each discount column takes the item's rate only when the optional is discountable,
		// otherwise 0.
		for (int i = 0; i < item.discounts.length; i++)
			el.setAttribute("Discount" + (i + 1), Utils.formatNumber(opt.bDiscount ? item.discounts[i] : 0.));
		el.setAttribute("PriceT", Utils.formatCurrency(item.howmany * opt.computeCost()));
	}
		
	/**
	 * Base is the price's totalCost, raised by the markup when keepMargin is set, e.g. 1000 with
	 * markup 0.2 gives 1200.
	 */
	public final double computeCost(boolean keepMargin, CalcTotalCost compute) {

		double  cost = price.getValue(Price.Type.totalCost) *(1. +(keepMargin? parent.estimation.getMarkup() : 0.));
		switch(compute) {
		case calcHiding : 
			cost = extras.stream().filter(i -> i.opt.bHide).mapToDouble(x -> x.computeCost()). reduce(cost, Double::sum);
			break;
		case calcOptionals : 
			// Non-discountable extras are grossed up by the item discount: cost 75 with factor
			// 0.25 adds 100, which is 75 again after the 25% discount.
			cost = extras.stream().map(x -> (x.bDiscount? 1 : 1./(1.- getDiscountFactor()))* x.computeCost()).reduce(cost, Double::sum);
			break;
		// net adds nothing to the base cost.
		case net:
		}
		return cost;
	}
	
	/**
	 * One minus the combined result of applyDiscounts over the three rates.
	 */
	final double getDiscountFactor() {
		return 1.- Utils.applyDiscounts(discounts, -1);
	}
   
 	public final double getPriceValue(Price.Type kind) {
		switch(kind) {
		// With realMeasure the real area is returned; otherwise the case falls through to
		// glassesMq, where realGlass with a positive priced mq again yields the real area.
		case mq: 
			if (getInstance2().realMeasure) return measures.x*measures.y/1e6;
		case glassesMq: 
			// Scales a per-priced-area value to the real area, e.g. value 2.0 priced on 2.5 mq for
			// a real 1.8 mq gives 1.44.
			if (getInstance2().realGlass && price.getValue(Price.Type.mq) > 0.) return (price.getValue(kind)*measures.x*measures.y/1e6)/price.getValue(Price.Type.mq);
			return price.getValue(kind);
		case glassesCost:
			if (getInstance2().realGlass && price.getValue(Price.Type.mq) > 0.) return (price.getValue(kind)*measures.x*measures.y/1e6)/price.getValue(Price.Type.mq);
			return price.getValue(kind);
		// A stored positive value wins; otherwise it is the net cost without markup minus the
		// glass cost grossed up by the item discount.
		case totalCostWG : 
			if (price.getValue(Price.Type.totalCostWG) > 0.) return price.getValue(Price.Type.totalCostWG);
			return computeCost(false, CalcTotalCost.net) - getPriceValue(Price.Type.glassesCost)/(1.- getDiscountFactor());
		default:
			return price.getValue(kind);
		}
	}

	/**
	 * Starts from the item's price value for opt.kind; for onContributors it adds, from
	 * contributor extras, quantity times measure factor when their kind is the free kind of
	 * opt.kind, or their cost grossed up by the item discount (unless discountable) when opt.kind
	 * is totalCost or totalCostWG.
	 */
	public final double computeOptionalCost(ItemOptional opt) {
   	
		double value = getPriceValue(opt.kind);
		if (opt.calculation == Optionals.Calculation.onContributors) {
			Price.Type mq = Price.getFreeKind(opt.kind);   			
			value = extras.stream()
					 .filter(i -> i.calculation == Optionals.Calculation.contributor)
					 .map(x -> {
				 if (x.kind == mq) return x.quantity*x.getMeasureFactor();
				 else if (opt.kind == Price.Type.totalCostWG ||
						  opt.kind == Price.Type.totalCost) return x.computeCost()/(1.0- (x.bDiscount ? 0 : getDiscountFactor()));
				 return 0.;
			  }).reduce(value, Double::sum);
		}
		return value;
	}
	
   /**
    * The scale kind is noStretch when the type is not found or does not stretch, normal otherwise.
    */
   public final void initDrawing(Component c, PriceList pl) {
		
		 if (isSelectable()) {
			 if (scaleKind == null) scaleKind = findType(pl).map(t -> !t.bStretch).orElse(true)? ScaleKind.noStretch : ScaleKind.normal;
	   	     m_data =  new ScaledItemCell(c, drawing, getShortType(), measures, scaleKind);
	   	     m_pos = new PriceLabel(nodes);			
		}	   	 
	}
	
	public final void initGroupDrawing(Component c) {
			 
			 // Without a group the group drawing cell is cleared, so column 11 shows nothing.
			 if (group == null) m_dataG = null; 
			 else m_dataG =  new ScaledItemCell(c, group.drawing, group.type, group.size, ScaleKind.normal);	   	 
		}
	
	public final void setGroup(Group g) { group = g; }	
	public final Group getGroup() 		{ return group; }
	public final String getRef() 		{ return ref; 	}
	public final void setRef(String ref){ this.ref= ref; }
    public final String getType()		{ return type;  }
    public final boolean isOptionalItem(PriceList pl) { return findType(pl).map(t-> t.isOptional()).orElse(false);}
    public final Optional<Type> findType(PriceList pl) { return getInstance2().database.findType(pl,type, series);}
    /**
     * Overwrites the three rates in place from the series and the estimation's discount profile.
     */
    public final void updateDiscounts() { getInstance2().fillPrices(series, parent.estimation.getDiscountProfile(),discounts);}
    public final ImageIcon getDrawingIcon(Component c) { return m_data.createIcon(c);}    
    public final ImageIcon getPosIcon() { return m_pos.icon; }    
    public final RealPoint getScaledMeasures() { return WinPrice.scalePoint(measures, ScaleKind.normal); }

	/**
	 * After a removal n is decremented so the element that slid into slot n is not skipped.
	 * Default optionals are always removed and re-added at the end; others are rechecked only when
	 * bModified and not free global, recomputed if still valid, else removed and reported to
	 * toDelete when it is given.
	 */
	public final void updateOptionals(boolean bModified, MessageList toDelete) {
		
		for (int n=0; n < extras.size(); n++) {
			ItemOptional iOpt = extras.get(n);
			if (iOpt.opt.bDefault) extras.remove(iOpt);
			else if (!bModified || iOpt.opt.bFreeGlobal) continue;
			else if(getInstance2().database.checkOptional(iOpt.opt.getCode(), (series == null ? "()" : series), this)) {
				iOpt.computeValue();
				continue;
			} else {
				extras.remove(iOpt);
				if (toDelete != null) toDelete.add(iOpt.name());
			}
			n--;
		}
		// A null series is looked up as "()", as in the other optional checks.
		for (Optionals x : getInstance2().database.optionalsFor(parent.estimation.getPriceList(), (series == null ? "()" : series), this, true, null))
			extras.add(new ItemOptional(x, this));
	}
	
	public final void refreshOptionalDescriptions() {
		for (ItemOptional o: extras) getInstance2().database.refreshField(o.opt, "description");
	}

	/**
	 * Throws for an unset node unless the type is an optional item, and for any optional marked
	 * bFromRemote.
	 */
	public final void validate(EstimationInstance instance) throws DialogException {
		
		String fpos = instance.estimation.getPosition();
		if (!isOptionalItem(instance.estimation.getPriceList())) { 
			if (Arrays.stream(nodes).anyMatch(x-> x == null))
				throw new DialogException(MessageFormat.format(bundle.getString("InvNode1"), fpos, instance.estimation.toString(),instance.toString()));
		}
		if (extras.stream().anyMatch(x -> x.bFromRemote))
	       	throw new DialogException(MessageFormat.format(bundle.getString("InvOptional"), fpos, instance.estimation.toString(),instance.toString()));		
	}

   /**
    * With descr null each optional is marked bFromRemote when local or not valid for the price
    * list, otherwise rebound to the list's optional by default description and recomputed when
    * flagDetail holds and it is not free global. With descr set, it rechecks like updateOptionals,
    * and toDelete must be non-null.
    */
   public final void syncOptionals(PriceList	pl, MessageList toDelete, boolean flagFull, String descr) {
		boolean 	  flagDetail = flagFull || getInstance2().hasKey(RTKey.fullKey);
		for (int n=0; n < extras.size(); n++) {
			ItemOptional iOpt = extras.get(n);
			if (descr == null) {
				if (iOpt.opt.bLocal) iOpt.bFromRemote = true;
				else {
					Optional<Optionals> hOpt = getInstance2().database.findOptional(pl, iOpt.opt.getDefaultDescription());
					if (!hOpt.isPresent() || !getInstance2().database.checkOptional(hOpt.get().getCode(), (series == null ? "()" : series), 
																			this)) iOpt.bFromRemote = true;
					else {
						iOpt.bindOptionals(hOpt.get());
						if (flagDetail && !hOpt.get().bFreeGlobal) iOpt.computeValue(); 
					}
				}  
			} else if (!iOpt.opt.bDefault && !iOpt.opt.bFreeGlobal) {
			    if (getInstance2().database.checkOptional(iOpt.opt.getCode(), (series == null ? "()" : series), this)) {
					iOpt.computeValue();
					continue;
			    } else {
			    	toDelete.add(iOpt.name());
			    	extras.remove(iOpt);
			    	n--;
			    }
			}
		}
	}
	
	/**
	 * Without a holder, discount becomes total times the discount factor plus each optional's cost
	 * times its rate, e.g. net 1000 at 0.1 and one optional of 50 at 0.1 give total 1050 and
	 * discount 105. With a holder, the holder gets the existing discount plus those optional
	 * amounts and discount is not changed.
	 */
	public final void computeTotals(Holder<Double> optionalsTotal) {
		
	    total = computeCost(true, CalcTotalCost.net);
		if (optionalsTotal != null) optionalsTotal.setItem(discount);
		else discount = total * getDiscountFactor();	
		
		double nCost = 0.;
		for (ItemOptional o :extras) {
			double cost = o.computeCost();
			nCost +=cost*o.getDiscountRate();
			total += cost;
		}	
		
		if (optionalsTotal != null) optionalsTotal.setItem(optionalsTotal.getItem()+nCost);
		else discount += nCost;		
	}
	
	/**
	 * An item is selectable exactly when it has a series; most table columns and drawings depend
	 * on it.
	 */
	@Override
	public final boolean isSelectable() { if (series != null) return true; else return false;}
	
	@Override
	public final String describe(Sets s) { 
		return colors.get(s.ordinal()); 
	}
	
	/**
	 * The first glass-calculated optional's name wins; otherwise null for an empty glass, else the
	 * matching optional's description or the raw glass value. The orElse argument is evaluated,
	 * with its database lookup, even when an optional is found.
	 */
	public final String getGlassDescription(PriceList pl) {
		return  extras.stream().filter(x -> x.calculation == Optionals.Calculation.glass)
				.map(i-> i.name()).findFirst().orElse(
		    	  (glass == null || glass.isEmpty()? null: getInstance2().database.findOptional(pl,glass).map(y -> y.getDescription()).orElse(glass))
		        );   		
	}
	
	public String toString() { return type + " " + series; }
	
	/**
	 * Copies exactly four entries, so snodes must have at least four.
	 */
	private void setNodes(String[] snodes) {System.arraycopy(snodes, 0, nodes, 0, nodes.length);  }

	public final BufferedImage getNodeImage(String snode, int n)   { return loadImage(series+"/"+snode, nodes[n], n, 80);}

	/**
	 * E.g. "A/B/C" gives "C"; a type without '/' is returned whole.
	 */
	public final String getShortType() {
		int pos = type.lastIndexOf('/');
		if (pos < 0) return type;
		return type.substring(pos+1);
	}
	
	/**
	 * Non-selectable items show their type in dark grey and leave most columns null; costs appear
	 * only with the reductKey, and measures are red when the price has no measures.
	 */
	@Override
	public Object getValue(int column) throws NoSuchMethodException 
	{
		switch (column) {
		case 0 : return ref;
		case 1: return 
				isSelectable()? m_data : 
					new SortableValue<>(type, 2, Color.DARK_GRAY);
		case 2: return series;
		case 3: return  isSelectable() ? 
					new SortableValue<>(measures.describe(), 0, price.measures== null? Color.RED : null): null;
		case 4: return isSelectable() ? 
				colors.get(0) +"/"+colors.get(1)+"/"+colors.get(2) : null;
		case 5: return isSelectable()? howmany : null;
		case 6: return isSelectable() && 
					    getInstance2().hasKey(RTKey.reductKey)
					    ? computeCost(true, CalcTotalCost.net) : null;
		case 7: return getInstance2().hasKey(RTKey.reductKey)? 
						 howmany*computeCost(true, CalcTotalCost.net): null;
		case 8: return getInstance2().hasKey(RTKey.reductKey)? 
				 (isSelectable() ? ReflectUtils.toJson(discounts): discount) : null;
		case 9: return isSelectable()? m_pos : null;		
		case 10: return note != null? note.replaceAll("\n", " ") : null;   	  
		case 11 : return m_dataG;
		default:
			throw new NoSuchMethodException();
		}
	}

	/**
	 * Captures series, ref, a copy of the colours and the quantity, so later edits to the item can
	 * be compared against them.
	 */
	public final static class ItemSnapshot {
		   private final String series;
		   private final String ref;		   
		   private final ArrayList<String> colors = new ArrayList<>();
		   private final int savedHowmany;
		   
		   public ItemSnapshot(Item item) {
			   series = item.series;
			   savedHowmany = item.howmany;
			   colors.addAll(item.colors);
			   ref = item.getRef();
		   }	

		   /**
		    * Returns the localized message for the first difference, checked in the order series,
		    * ref (only with manual references), colours, quantity; null when nothing differs.
		    */
		   public final String findDifference(Item item) {
			   
			   if (!series.equals(item.series)) return bundle.getString("DiffSeries");
			   if (getInstance2().m_bManualReference && !item.getRef().equals(ref)) return bundle.getString("DiffRef");
			   if (!item.colors.equals(colors)) return bundle.getString("DiffColors");
			   if (!nearlyEqual((double) savedHowmany, (double) item.howmany)) return bundle.getString("DiffHm");
			   return null;
		   }	   
	   }
}

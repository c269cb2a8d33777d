/*
 * Holds one variant of an estimate: its items, the groups that join several items into one unit,
 * an estimate-wide main item that carries the global optionals and totals, per-set colour choices,
 * and header and footer texts. Constructors build a fresh variant or deep-copy another one, and
 * linkParents then restores the item-to-group and item-to-variant back references. warnPriceChange
 * checks items against a price list before moving them onto it. exportOrder writes the variant as
 * an XML order, and printReport lays it out as a priced report with totals, tax and optional info
 * pages. Externalizable writes the persistent fields in a fixed order, and readExternal reads them
 * back in that same order.
 */
package winprice;

import static com.mirivia.utils.Utils.formatCurrency;
import static com.mirivia.utils.Utils.formatNumber;
import static com.mirivia.utils.Utils.formatPercent;
import static com.mirivia.utils.Utils.formatRatioPercent;
import static com.mirivia.utils.Utils.nearlyEqual;

import com.mirivia.crypto.IconImages;
import com.mirivia.json.ReflectUtils;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.ColumnDef;
import com.mirivia.printing.RowWriter;
import com.mirivia.printing.StyledText;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.XmlParser;
import com.mirivia.swingEx.combo.DecoratedItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import winprice.dao.Colors;
import winprice.dao.PriceList;
import winprice.dao.TlColors;

/**
 * One variant of an Estimation, with its items, groups and print texts.
 */
public class EstimationInstance implements DecoratedItem, Externalizable
{
  static final long serialVersionUID = 1L;

  /**
   * Identity of the variant: equals, hashCode, toString and the exported order file name all
   * derive from this text alone.
   */
  @Data(control = DataPanel.Ctrl.TextField, title = "Preventivo", helpText = "#") private String description;
  /**
   * One entry per Colors.Sets constant, indexed by ordinal (see getColorName); "---" marks a set
   * with no colour chosen.
   */
  @Data(control = DataPanel.Ctrl.ComboBoxEx, enumType = Colors.Sets.class) public ArrayList<String> colors = new ArrayList<>();
  @Data(control = DataPanel.Ctrl.TextArea, title = "Header", minimum = 8, maximum = 18) public String header = "";
  @Data(control = DataPanel.Ctrl.TextArea, title = "Footer", minimum = 8, maximum = 18) public String footer = "";
  /**
   * Items of this variant; grouped items stay in this list, and only the first node of each group
   * stands for the whole group in exports and reports.
   */
  ArrayList<Item> items = new ArrayList<>();
  ArrayList<Group> groups = new ArrayList<>();
  /**
   * Pseudo-item for the whole variant: its extras are the estimate-wide optionals, and it supplies
   * the grand totals in printReport.
   */
  Item mainItem;
  /**
   * Not written by writeExternal, so readExternal leaves it unset; getColor and printReport
   * dereference it.
   */
  transient Estimation estimation;

  /**
   * Used by Externalizable deserialization; fields are filled by readExternal.
   */
  public EstimationInstance() {
  }

  /**
   * The estimation must be non-null, because findClient, getPriceList and refreshClient are called
   * on it here.
   */
  public EstimationInstance(String description, Estimation estimation) {
    this.estimation = estimation;
    this.description = description;
    // Fills colors with one "---" per colour set so that getColorName can index by ordinal without
    // going out of range.
    colors.clear();
    for (Colors.Sets s : Colors.Sets.values()) {
      colors.add("---");
    }
    header = WinPrice.getInstance2().getStore(false).getString("Header");
    if (header == null) {
      header = "";
    }
    // Appends the client's transport payment text for the estimation's price list, or nothing when
    // no client is found.
    initFooter(estimation.findClient().map(cl -> cl.getTransportCost(estimation.getPriceList()).pay).orElse(""));
    mainItem = new Item(this, WinPrice.bundle.getString("Preventivo"), WinPrice.bundle.getString("Preventivo"), null);
    this.estimation.refreshClient();
  }

  /**
   * Creates a copy of the given estimation instance under a new description.
   */
  public EstimationInstance(EstimationInstance src, String newDescription) {
    description = newDescription;
    estimation = src.estimation;
    header = src.header;
    footer = src.footer;
    colors.clear();
    colors.addAll(src.colors);
    // Items are copied first and then rebound, so that references pointing into src can be mapped
    // onto the matching copies in this instance.
    mainItem = new Item(src.mainItem);
    for (Item it : src.items) {
      Item n = new Item(it);
      n.parent = this;
      items.add(n);
    }
    mainItem.rebindReferences(this, src);
    for (Item it : items) {
      it.rebindReferences(this, src);
    }
    for (Group g : src.groups) {
      // Builds the group from the old and new item lists, so its nodes refer to the copied items
      // rather than the source ones.
      Group n = new Group(src.items, items, g);
      groups.add(n);
      // copy group drawings
      try {
        // Each copy gets its own drawing file, so deleting or editing one variant's drawing leaves
        // the other's untouched; if the copy fails, the group is left with an empty drawing name.
        StorageItem temp = WinPrice.getInstance2().getImageTempFile();
        temp.copyTo(WinPrice.getInstance2().imgDir.resolve(g.drawing), false);
        n.drawing = temp.getName();
      } catch (StorageException e) {
        n.drawing = "";
      }
    }
    // Runs only after all groups exist, so that every copied item gets its group and parent set.
    linkParents();
    estimation.refreshClient();
  }

  /**
   * Streams every item followed by mainItem, so callers that also need the estimate-wide optionals
   * see them last.
   */
  final Stream<Item> allItems() {
    return Stream.concat(items.stream(), Stream.of(mainItem));
  }

  /**
   * Rebuilds the footer from the stored "Footer" text (empty if missing) followed by the payment
   * text; calling it again replaces the footer rather than appending to it.
   */
  public final void initFooter(String pay) {
    footer = WinPrice.getInstance2().getStore(false).getString("Footer");
    footer = (footer == null ? "" : footer) + pay;
  }

  /**
   * Must run after items, groups or mainItem are replaced (copying, deserializing), because group
   * and parent links are not part of the items themselves.
   */
  public final void linkParents() {
    for (Group g : groups) {
      for (GroupNode n : g.nodes) {
        n.item.setGroup(g);
      }
    }
    allItems().forEach((p) -> {
      p.parent = this;
    });
  }

  /**
   * Relies on colors having one entry per set in ordinal order.
   */
  public final String getColorName(Colors.Sets s) {
    return colors.get(s.ordinal());
  }

  /**
   * Stops at the first item whose validate throws, so the DialogException reports only that item.
   */
  public final void check() throws DialogException {
    for (Item it : items) {
      it.validate(this);
    }
  }

  /**
   * Checks the items against a price list, warns about missing colors and series
   * and, once confirmed, applies the price list to them.
   * @param priceList the new price list
   * @param applyOptionals passed on when the optionals are synchronized.
   * @param whichItems the items that should be updated. Can be null, in this case all items are updated.
   * @param series the series to update items to. If null, each item keeps its own series.
   */
  final void warnPriceChange(PriceList priceList, boolean applyOptionals, ArrayList<Item> whichItems, String series) {
    // Collects warnings before anything changes; the message key depends on whether a series
    // change was requested.
    com.mirivia.swingEx.MessageList w = new com.mirivia.swingEx.MessageList(WinPrice.bundle.getString((series == null) ? "ChangeWarning" : "ChangeWarningS"));
    // Holds items already reported as missing their series; a whole group is added at once so each
    // group is reported only once.
    ArrayList<Item> changedGroups = new ArrayList<>();

    for (Item it : items) {
      if (changedGroups.contains(it)) {
        continue;  // item has already been reported through its group
      }
      if (whichItems == null || whichItems.contains(it)) {
        // Reports each chosen colour that has no TlColors row for the target price list; "---"
        // means no colour was chosen and is skipped.
        for (Colors.Sets s : Colors.Sets.values()) {
          if (!it.describe(s).equals("---") &&
                  !WinPrice.getInstance2().database.hasMatching(TlColors.class, "idTL=? AND color=?", new Object[]{priceList.getIdTL(), it.describe(s)})) {
            w.add(WinPrice.bundle.getString("ColorsNExists") + " " + it.describe(s));
          }
        }
        // Looks for a Type row with the item's type, its target series (the given one, or the
        // item's own) and the price list name.
        if (!WinPrice.getInstance2().database.hasMatching(Type.class,  "type=? AND series=? AND pl=?",
                        new Object[]{it.getType(), (series==null) ? it.series : series, priceList.toString()})) {
          String msg = WinPrice.bundle.getString("NON TROVO LA SERIE");
          if (it.getGroup() != null) {
            for (GroupNode n : it.getGroup().nodes) {
              changedGroups.add(n.item);
            }
            // For a grouped item, the warning names the group type and covers every node of the
            // group.
            w.add(it.getGroup().type + " " + msg);
          }
          else {
            changedGroups.add(it);
            w.add(it.toString() + " " + msg);
          }
        }
      }
    }
    // Nothing is changed if the user declines the warnings.
    if (w.confirm(WinPrice.getInstance2(), (series != null))) {
      com.mirivia.swingEx.MessageList warnOpt = new com.mirivia.swingEx.MessageList(WinPrice.bundle.getString("ChangeWarningO"));
      for (Item it : items) {
        // When a series is forced, items reported as lacking it are left untouched; without a
        // forced series they are still updated.
        if ((whichItems == null || whichItems.contains(it)) && !(series != null && changedGroups.contains(it))) {
          try {
            // When applySeries returns false the item keeps its optionals as they were; if it
            // throws, the price is reset to an empty Price and the optionals are still synced.
            if (!it.applySeries(priceList, true, series, series == null)) {
              continue;
            }
          }
          catch(DialogException x) {
            it.price = new Price();
            WinPrice.getInstance2().showException(x);
          }
          it.syncOptionals(priceList, warnOpt, applyOptionals, series);
          // A series change also recomputes optionals and discounts, without a warning list.
          if (series != null) {
            it.updateOptionals(false, (com.mirivia.swingEx.MessageList) null);
            it.updateDiscounts();
          }
        }
      }
      // The estimate-wide optionals follow the price list only when no series is forced.
      if (series == null) {
        mainItem.syncOptionals(priceList, warnOpt, applyOptionals, series);
      }
      // Shows the warnings gathered while syncing optionals.
      warnOpt.show(WinPrice.getInstance2());
    }
  }

  /**
   * Validates first, so an invalid item aborts the export before any file is written.
   */
  public final void exportOrder(Estimation e) throws DialogException {
    try {
      check();
      File orderPath = new File(WinPrice.getInstance2().getAppDir(), "doc");
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element) doc.appendChild(doc.createElement("Order"));

      root.setAttribute("Client", e.client);
      root.setAttribute("Date", e.getStateDate());

      for (Colors.Sets s : Colors.Sets.values()) {
        root.setAttribute(s.name(), getColorName(s));
      }
      // Items are written in list order: a group is written once, at its first node, as one Item
      // element that contains all node items.
      for (Item it : items) {
        Group groupNode = it.getGroup();
        Optional<Type> type = it.findType(e.getPriceList());
        if (groupNode != null) {
          if (groupNode.nodes.get(0).item == it) {
            Element itemElement = (Element) root.appendChild(doc.createElement("Item"));
            it.writeSummary(itemElement, groupNode);
            itemElement.setAttribute("Sol", type.map(t -> t.solution).orElse(""));
            groupNode.nodes.forEach((n) -> {
              n.item.writeXml(doc, itemElement, false);
            });
          }
        }
        else {
          // An ungrouped item whose type is optional is written directly under the root, without
          // an Item summary wrapper.
          if (type.map(t -> t.isOptional()).orElse(false)) {
            it.writeXml(doc, root, true);
          }
          else {
            Element itemElement = (Element) root.appendChild(doc.createElement("Item"));
            it.writeSummary(itemElement, null);
            itemElement.setAttribute("Sol", type.map(t -> t.solution).orElse(""));
            it.writeXml(doc, itemElement, false);
          }
        }
      }
      // Optionals of the whole estimation
      mainItem.extras.stream().filter(i -> i.isPriced()).forEachOrdered((pt) -> {
        Element itemElement = (Element) root.appendChild(doc.createElement("Optional"));
        Item.writeOptional(itemElement, pt, null);
      });
      // Transport percentage and value are exported only when transport is enabled in the
      // application.
      if (WinPrice.getInstance2().m_bTransport) {
        Element trasportElement = (Element) root.appendChild(doc.createElement("Transport"));
        Couple<String,String> t = estimation.getTransportPair();
        trasportElement.setAttribute("Percentage", t.getFirst());
        trasportElement.setAttribute("Value", t.getSecond());
      }
      // The file is named after the variant's description inside the "doc" folder of the
      // application directory.
      XmlParser.writeDocument(doc, new File(orderPath, this.toString()).getAbsolutePath(), "http://java.sun.com/dtd/order.dtd");
    }
    catch (ParserConfigurationException | StorageException ex){
      // Parser and storage failures reach the caller as DialogException carrying the original
      // message.
      throw new DialogException(ex.getMessage());
    }
  }

  /**
   * Builds the report description: the given text, then one translated line per colour set with
   * its colour description, then a "Glass" line when extra is not empty.
   */
  private static String buildDescription(String desc, Item it, String extra) {
    StringBuilder sB = new StringBuilder(desc).append("\n");
    for (Colors.Sets s : Colors.Sets.values()) {
      sB.append(WinPrice.getInstance2().translate(s.name(), "winprice.Res"))
         .append(": ").append(WinPrice.getInstance2().database.colorDescription(it.describe(s), s))
         .append("\n");
    }
    if (extra != null && !extra.isEmpty()) {
      sB.append(WinPrice.getInstance2().translate("Glass", "winprice.Res"))
        .append(": ").append(extra);
    }
    return sB.toString();
  }

  /**
   * Writes one report row per visible optional of an item or group; priced cells are filled only
   * when reduct is true and the optional's quantity is not zero.
   */
  private static void addOptionalRows(RowWriter sw, int howmany,
                                      ArrayList<ItemOptional> extras,
                                      boolean reduct,
                                      HashMap<ItemOptional, Couple<Double, Double>> grouped) {
    // Sorts in place: zero-quantity optionals first, then by name ignoring case, with null names
    // before any other name.
    Collections.sort(extras, (ItemOptional o1, ItemOptional o2) -> {
      if (nearlyEqual(o1.quantity, 0.0) && !nearlyEqual(o2.quantity, 0.0)) return -1;
      if (nearlyEqual(o2.quantity, 0.0) && !nearlyEqual(o1.quantity, 0.0)) return 1;
      String n1 = o1.name();
      String n2 = o2.name();
      if (n1 == null) return (n2 == null) ? 0 : -1;
      if (n2 == null) return 1;
      return n1.compareToIgnoreCase(n2);
    });
    for (ItemOptional it : extras) {
      // Hidden optionals are skipped, and so are zero-valued ones when the print-zero setting is
      // on.
      if (it.opt.bHide || (WinPrice.getInstance2().m_bPrintZero && it.isZero())) {
        continue;
      }
      Double oq = null;
      boolean skip = !reduct || nearlyEqual(it.quantity, 0.0);
      double price = 0.0;
      if (!skip) {
        // For a group, grouped supplies the summed cost and summed quantity of same-named
        // optionals; the map lookup uses the first optional that was added under each name.
        if (grouped != null) {
          price = grouped.get(it).getFirst();
          oq = grouped.get(it).getSecond();
        }
        else {
          price = it.computeCost();
        }
      }
      // Example: howmany 3, price 10 and discount rate 0.2 give a total of 30, a discount of 6 and
      // a net of 24.
      sw.addRow("", "", it.describe(), "", "", "", "", "",
              it.formatAmount(oq),
              (skip ? "" : formatCurrency(price)),
              (skip ? "" : formatCurrency(howmany * price)),
              (skip ? "" : it.getDiscountText()),
              (skip ? "" : formatCurrency(howmany * price * it.getDiscountRate())),
              (skip ? "" : formatCurrency(howmany * price * (1.0 - it.getDiscountRate()))),
              "", "", "", "", "");
    }
  }

  /**
   * The lambda is given a section cursor; each nextHeader or nextSection call moves to the next
   * part, so the order of these blocks fixes the report layout.
   */
  final public void printReport(Arrange arr) {
    arr.print(toString(), (s) -> {
      final boolean hasReduced = WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey);
      final boolean compact = WinPrice.getInstance2().m_bCompact;
      if (s.nextHeader()) {
        RowWriter rrw = s.addTable("");
        String clientText = estimation.findClient().map(cl -> cl.name + '\n' + cl.address + '\n' + cl.city + '\n' + cl.state).orElse("");
        rrw.addRow(WinPrice.getInstance2().m_address + " " + Utils.formatShortDate(estimation.getDateForMode()),
                "\n\n&#b" + WinPrice.getInstance2().translate("Spett", "winprice.Res") + "&#p\n"
                + clientText);
      }
      if (s.nextSection()) {
        s.addTable(" ").addRow(header);
      }
      // Counts units per series, counting a group once through its first node. Example: A (series
      // S1, 2 units) and B (S1, 3) give S1 -> 5 and totalCount 5.
      HashMap<String, Integer> seriesNumbers = new HashMap<>();
      int totalCount = 0;
      for (Item it : items) {
        Group groupNode = it.getGroup();
        if ((groupNode == null) || (groupNode.nodes.get(0).item == it)) {
          int currcount = it.howmany;
          if (seriesNumbers.containsKey(it.series)) {
            currcount += seriesNumbers.get(it.series);
          }
          totalCount += it.howmany;
          seriesNumbers.put(it.series, currcount);
        }
      }
      if (s.nextSection()) {
        RowWriter rw = s.addTable(" ");
        // Sorting a copy keeps the stored order of items unchanged when manual references are in
        // use.
        ArrayList<Item> itemsCopy = new ArrayList<>(items);
        if (WinPrice.getInstance2().m_bManualReference) {
          Collections.sort(itemsCopy, (Item it1, Item it2) -> {
            return it1.getRef().compareTo(it2.getRef());
          });
        }
        PriceList pl = estimation.getPriceList();
        for (Item it : itemsCopy) {
          Group groupNode = it.getGroup();
          if (groupNode != null) {
            // A group is printed once, at its first node, with values summed over all nodes.
            if (groupNode.nodes.get(0).item == it) {
              double totalRow = 0;
              double totalDiscount = 0;
              double totalAmt = 0;
              double totDisc = 0;
              double upperMin = 0;
              double downMin = 0;
              String[] aRef = new String[4];
              groupNode.buildPaths(aRef, pl);
              StringBuilder widthM = new StringBuilder();
              StringBuilder heightM = new StringBuilder();
              StringBuilder discounts = new StringBuilder();
              for (GroupNode node : groupNode.nodes) {
                // totalRow and totDisc feed the full layout; totalAmt and totalDiscount feed the
                // compact layout.
                double dhRow = node.item.computeCost(true, Item.CalcTotalCost.calcHiding);
                totalRow += dhRow;
                totDisc += (dhRow * node.item.getDiscountFactor());
                totalAmt += node.item.getTotal();
                totalDiscount += node.item.getDiscount();
                upperMin += node.item.price.uw_u;
                downMin += node.item.price.uw_d;
                // Node numbers in the measure and glass lists are 1-based positions within the
                // group.
                String st = Integer.toString(1 + groupNode.nodes.indexOf(node));
                discounts.append("\n").append(ReflectUtils.toText(node.item.discounts));
                widthM.append(st).append(") ").append(node.item.measures.describe()).append('\n');
                heightM.append(Optional.ofNullable(node.item.getGlassDescription(pl)).map(g -> st + ") " + g + '\n').orElse(""));
              }
              // The leading newline makes the glass list start on its own line after the "Glass"
              // label in buildDescription.
              if (heightM.length() > 0) {
                heightM.insert(0, "\n");
              }
              // The series column drops the first three characters of the series code.
              rw.addRow(it.getRef(),
                      WinPrice.getInstance2().loadScaledImage(groupNode.drawing, groupNode.size, WinPrice.ScaleKind.normal),
                      buildDescription(groupNode.type, it, heightM.toString()),
                      it.series.substring(3),
                      groupNode.size.describe(),
                      widthM.toString(),
                      PriceLabel.createLabelImage(aRef),
                      formatRatioPercent(upperMin, downMin, 2),
                      formatNumber(it.howmany),
                      hasReduced ? (compact ? formatCurrency(totalAmt) : formatCurrency(totalRow)) : "",
                      hasReduced ? (compact ? formatCurrency(it.howmany * totalAmt) : formatCurrency(it.howmany * totalRow)) : "",
                      hasReduced ? discounts.toString() : "",
                      hasReduced ? (compact ? formatCurrency(it.howmany * totalDiscount) : formatCurrency(it.howmany * totDisc)) : "",
                      hasReduced ? (compact ? formatCurrency(it.howmany * (totalAmt - totalDiscount)) : formatCurrency(it.howmany * (totalRow - totDisc))) : "",
                      WinPrice.loadImage(it.series, aRef[0], 0, 80),
                      WinPrice.loadImage(it.series, aRef[1], 1, 80),
                      WinPrice.loadImage(it.series, aRef[2], 2, 80),
                      WinPrice.loadImage(it.series, aRef[3], 3, 80),
                      it.note
              );
              if (!compact) {
                ArrayList<ItemOptional> allOptionals = new ArrayList<>();
                HashMap<ItemOptional, Couple<Double, Double>> grouped = new HashMap<>();
                // Merges same-named optionals across nodes. Example: two nodes each with "Handle"
                // costing 5 with quantity 2 and measure factor 1 give one row costing 10 for
                // quantity 4.
                for (GroupNode g : groupNode.nodes) {
                  for (ItemOptional itOp : g.item.extras) {
                    Optional<ItemOptional> addedOpt = allOptionals.stream().filter((addedGr) -> (addedGr.name().equals(itOp.name()))).findFirst();
                    if (addedOpt.isPresent()) {
                      grouped.get(addedOpt.get()).setFirst(grouped.get(addedOpt.get()).getFirst() + itOp.computeCost());
                      grouped.get(addedOpt.get()).setSecond(grouped.get(addedOpt.get()).getSecond() + itOp.quantity * itOp.getMeasureFactor());
                    }
                    else {
                      allOptionals.add(itOp);
                      grouped.put(itOp, new Couple<>(itOp.computeCost(), itOp.quantity * itOp.getMeasureFactor()));
                    }
                  }
                }
                addOptionalRows(rw, it.howmany, allOptionals, hasReduced, grouped);
                if (hasReduced) {
                  EnumSet f = EnumSet.of(StyledText.Style.boldStyle, StyledText.Style.darkShade);
                  rw.addStyledRows(f, "", "", WinPrice.getInstance2().translate("TotaleT", "winprice.Res"),
                          "", "", "", "", "", "",
                          formatCurrency(totalAmt),
                          formatCurrency(it.howmany * totalAmt),
                          "",
                          formatCurrency(it.howmany * totalDiscount),
                          formatCurrency(it.howmany * (totalAmt - totalDiscount)),
                          "", "", "", "", ""
                  );
                }
              }
            }
          }
          else {
            // Without a known type, the short type stands in for the description and an empty
            // group name is used for the node images.
            Optional<Type> type = it.findType(pl);
            double dhRow = it.computeCost(true, Item.CalcTotalCost.calcHiding);
            String extra = it.getGlassDescription(pl);
            rw.addRow(it.getRef(),
                    IconImages.paddedIconImage(WinPrice.getInstance2(), it.getDrawingIcon(null), new Dimension(5, 5)),
                    buildDescription(type.map(t -> t.getDescription()).orElse(it.getShortType()), it, extra),
                    it.series.substring(3), it.measures.describe(), "",
                    IconImages.paddedIconImage(WinPrice.getInstance2(), it.getPosIcon(), new Dimension(5, 5)),
                    formatRatioPercent(it.price.uw_u, it.price.uw_d, 2),
                    formatNumber(it.howmany),
                    hasReduced ? (compact ? formatCurrency(it.getTotal()) : formatCurrency(dhRow)) : "",
                    hasReduced ? (compact ? formatCurrency(it.howmany * it.getTotal()) : formatCurrency(it.howmany * dhRow)) : "",
                    hasReduced ? ReflectUtils.toText(it.discounts) : "",
                    hasReduced ? (compact ? formatCurrency(it.howmany * it.getDiscount()) : formatCurrency(it.howmany * dhRow * it.getDiscountFactor())) : "",
                    hasReduced ? (compact ? formatCurrency(it.howmany * (it.getTotal() - it.getDiscount())) : formatCurrency(it.howmany * dhRow * (1 - it.getDiscountFactor()))) : "",
                    it.getNodeImage(type.map(t -> t.group).orElse(""), 0),
                    it.getNodeImage(type.map(t -> t.group).orElse(""), 1),
                    it.getNodeImage(type.map(t -> t.group).orElse(""), 2),
                    it.getNodeImage(type.map(t -> t.group).orElse(""), 3),
                    it.note);
            if (!compact) {
              addOptionalRows(rw, it.howmany, new ArrayList<>(it.extras), hasReduced, null);
              if (hasReduced) {
                EnumSet f = EnumSet.of(StyledText.Style.boldStyle, StyledText.Style.darkShade);
                rw.addStyledRows(f, "", "", WinPrice.getInstance2().translate("TotaleT", "winprice.Res"),
                        "", "", "", "", "", "",
                        formatCurrency(it.getTotal()),
                        formatCurrency(it.howmany * it.getTotal()),
                        "",
                        formatCurrency(it.howmany * it.getDiscount()),
                        formatCurrency(it.howmany * (it.getTotal() - it.getDiscount())),
                        "", "", "", "", ""
                );
              }
            }
          }
        }
      }
      // Totals section: the estimate-wide total and discount come first, then each global
      // optional, then the running totals.
      if (s.nextSection()) {
        RowWriter rw = s.addTable(" ");
        if (hasReduced) {
          rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("Totale", "winprice.Res"),
                  formatCurrency(mainItem.computeCost(true, Item.CalcTotalCost.calcHiding)),
                  formatCurrency(mainItem.getDiscount()));
        }
        for (ItemOptional ot : mainItem.extras) {
          rw.addRow(ot.describe() + ((ot.reference != null) ? MessageFormat.format(" {0} {1}", WinPrice.bundle.getString("Pos"), ot.reference.getRef()) : ""), ot.formatAmount(null),
                  hasReduced ? formatCurrency(ot.computeCost()) : "",
                  hasReduced ? ot.getDiscountText() : "",
                  "");
        }

        Holder<Double> total = new Holder<>(0.0);
        // computeTotals fills total, which is used below as the discount amount subtracted from
        // mainItem.getTotal().
        mainItem.computeTotals(total);
        if (hasReduced) {
          String seriesStr = seriesNumbers.keySet().stream().map((p) -> Integer.toString(seriesNumbers.get(p)) + " " + p).collect(Collectors.joining(","));
          rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("TotaleG", "winprice.Res"),
                           formatCurrency(mainItem.getTotal()),
                           formatCurrency(total.getItem()),
                           "");

          // Example: a total of 1000 and a discount of 100 give a taxable 900; at a 0.22 rate the
          // tax is 198 and the grand total is 1098 (transport, when enabled, is added before the
          // tax).
          double imponibile = mainItem.getTotal() - total.getItem();
          rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("TotaleS", "winprice.Res"), formatCurrency(imponibile), "");
          if (WinPrice.getInstance2().m_bTransport) {
            double transport = estimation.applyTransport(imponibile);
            rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("Transport", "winprice.Res") + estimation.getTransportLabel(), formatCurrency(transport), "");
            imponibile += transport;
            rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("Imponibile", "winprice.Res"), formatCurrency(imponibile), "");
          }
          rw.addStyledRow(StyledText.Style.boldStyle, "", WinPrice.getInstance2().translate("IVA", "winprice.Res") + " " + formatPercent(estimation.getIvaRate()), formatCurrency(imponibile * estimation.getIvaRate()), "");
          rw.addStyledRow(StyledText.Style.boldStyle,
                  MessageFormat.format(WinPrice.getInstance2().translate("Totali", "winprice.Res"), totalCount, seriesStr),
                  WinPrice.getInstance2().translate("Totale", "winprice.Res"),
                  formatCurrency(imponibile * (1.0 + estimation.getIvaRate())), "");
        }
      }
      if (s.nextSection()) {
        s.addTable(" ").addRow(footer);
      }
      // Lists each distinct series that has a non-empty description, with its image; the section
      // is skipped when there are no items.
      if (s.nextSection() && !items.isEmpty()) {
        RowWriter heaw = s.addTable(null);
        items.stream().map((i) -> WinPrice.getInstance2().database.findSeries(i.series)).filter((sr) -> (sr.isPresent() && sr.get().getDescription() != null && !sr.get().getDescription().isEmpty())).distinct()
                .forEach((sr) -> {
                  heaw.addRow(WinPrice.loadImage(sr.get().toString(), "default", 0, 180),
                          sr.get().toString().substring(3), sr.get().getDescription());
                });
      }
      // Advances past the last regular section before the optional info pages.
      s.nextSection();
      // Print info pages for optionals that carry extra information
      allItems().flatMap(i -> i.extras.stream()).
              filter((ItemOptional p) -> p.infos != null && !p.infos.isEmpty()).
              collect(Collectors.groupingBy((ItemOptional i) -> i.opt.getDefaultDescription())).
              forEach((String key, List<ItemOptional> sortedOptionals) -> {
                // The column layout comes from the first optional of the group, and mainOpts from
                // whether that first optional belongs to mainItem.
                ArrayList<OptionalInfo> ii = sortedOptionals.get(0).infos;
                boolean mainOpts = sortedOptionals.get(0).item == mainItem;
                // Example: two info columns on item optionals give 5 columns: Pos, HmTip, the
                // quantity column at index 2, then info columns at 3 and 4.
                ColumnDef[] defs = new ColumnDef[ii.size() + (mainOpts ? 1 : 3)];
                int i = 0;
                if (!mainOpts) {
                  defs[i++] = new ColumnDef(WinPrice.bundle.getString("Pos"), 1, 0, -1);
                  defs[i++] = new ColumnDef(WinPrice.bundle.getString("HmTip"), 1, 1, -1);
                }
                // The index is taken before i++ runs, so the quantity column lands at i and the
                // info columns start right after it.
                defs[i] = new ColumnDef(WinPrice.bundle.getString("HmOpt"), 1, i++, -1); // la quantità
                for (int xi = 0; xi < defs.length - i; xi++) {
                  defs[xi + i] = new ColumnDef(ii.get(xi).label, 1, xi + i, ii.get(xi).width);
                }
                s.beginPage();
                if (s.nextHeader()) {
                  RowWriter rw = s.addTable(" ");
                  if (sortedOptionals.get(0).opt.drawing != null && !sortedOptionals.get(0).opt.drawing.isEmpty()) {
                    rw.addRow(ImageResources.loadImage("infoOpt/" + sortedOptionals.get(0).opt.drawing, new Dimension(480, -1)));
                  }
                }
                if (s.nextSection()) {
                  RowWriter rw = s.addColumnTable(key, defs);
                  for (ItemOptional io : sortedOptionals) {
                    // Row values follow the same layout as defs; info values are read from each
                    // optional's own infos list.
                    Object[] vals = new Object[io.infos.size() + (mainOpts ? 1 : 3)];
                    int k = 0;
                    if (!mainOpts) {
                      vals[k++] = io.item.getRef();
                      vals[k++] = Integer.toString(io.item.howmany);
                    }
                    vals[k++] = formatNumber(io.quantity);
                    for (int ki = k; ki < vals.length; ki++) {
                      vals[ki] = io.infos.get(ki - k).value;
                    }
                    rw.addRow(vals);
                  }
                }
                s.endPage();
              });
    });
  }

  /**
   * Two variants are equal when their descriptions are equal, regardless of items or colours.
   */
  @Override public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (getClass() != other.getClass()) {
      return false;
    }
    final EstimationInstance o = (EstimationInstance) other;
    return Objects.equals(description, o.description);
  }

  /**
   * Uses only description, matching equals.
   */
  @Override public int hashCode() {
    int hash = 7;
    hash = 41 * hash + Objects.hashCode(this.description);
    return hash;
  }

  @Override public String toString() {
    return description;
  }

  @Override final public Icon getIcon() {
    return null;
  }

  /**
   * Always 0, whatever the variant.
   */
  @Override final public int getIndex() {
    return 0;
  }

  @Override final public String getTooltip() {
    return toString();
  }

  /**
   * Delegates to the estimation, which must be set.
   */
  @Override final public Color getColor() {
    return estimation.getInstanceColor(this);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(description);
    out.writeObject(colors);
    out.writeObject(header);
    out.writeObject(footer);
    out.writeObject(items);
    out.writeObject(groups);
    out.writeObject(mainItem);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void readExternal(ObjectInput in) throws IOException,
          ClassNotFoundException
                   {
    description = (String) in.readObject();
    // Older stored data keep exactly three separate colour strings, which are appended to the list
    // created by the field initializer.
    if (StorageFactory.readVersion() < 22) {
      colors.add((String) in.readObject());
      colors.add((String) in.readObject());
      colors.add((String) in.readObject());
    }
    else {
      colors = (ArrayList<String>) StorageFactory.readValue(in);
    }
    header = (String) in.readObject();
    footer = (String) in.readObject();
    items = (ArrayList<Item>) StorageFactory.readValue(in);
    groups = (ArrayList<Group>) StorageFactory.readValue(in);
    // Group and parent links are not restored here; linkParents must be called after reading.
    mainItem = (Item) in.readObject();
  }
}

/*
 * Holds a report's print settings: the style of each header and footer slot, the table and
 * alignment defaults, a font name for each font kind, the page format and the sections. Fields
 * marked with Data feed the settings dialog, which is one shared PageSetupDialog handed to
 * whichever instance asks for it. fromXml builds an instance from an element whose Style and Paper
 * children set options and whose other children become sections. A section's table type or
 * alignment of Default falls back to the values held here, and the page margins are reworked by
 * applyMargins whenever a printer job exists.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.Utils;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Xprint {

  static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  static {
    new ImageIcon(Xprint.class.getResource("/com/mirivia/img/MiriVia.gif"));
  }

  enum TableType {
    Default, UnBordered, Fill, FillHeader, Continue, Dash, Bordered, DashBord, Grid, DashGrid;

    /**
     * The label is looked up in the bundle by constant name, so each constant needs a key there or
     * getString throws MissingResourceException.
     */
    public final String toString() {
      return res.getString(name());
    }
  }

  enum AlignType {
    Default, Top, Center, Bottom;

    public final String toString() {
      return res.getString(name());
    }
  }

  enum Style {
    None, Title, File, Page, Logo, Date, Note, Factory;

    public final String toString() {
      return res.getString(name());
    }
  }

  String title, suffix;

  @Data(control = Ctrl.CheckBox, title = "Interleave")
  boolean interLeave;

  @Data(control = Ctrl.CheckBox, title = "Invert")
  boolean invertHF;

  @Data(control = Ctrl.ComboBox, title = "Int_Sx", nullable = true, key = "Factory")
  Style hdLeft = Style.Factory;

  @Data(control = Ctrl.ComboBox, title = "Int_C", nullable = true, key = "Factory")
  Style hdCenter = Style.None;

  @Data(control = Ctrl.ComboBox, title = "Int_Dx", nullable = true, key = "Factory")
  Style hdRight = Style.None;

  @Data(control = Ctrl.ComboBox, title = "Pi_P_Sx", nullable = true, key = "Factory")
  Style ftLeft = Style.None;

  @Data(control = Ctrl.ComboBox, title = "Pi_P_C", nullable = true, key = "Factory")
  Style ftCenter = Style.None;

  @Data(control = Ctrl.ComboBox, title = "Pi_P_Dx", nullable = true, key = "Factory")
  Style ftRight = Style.None;

  @Data(control = Ctrl.ComboBoxEx, key = "Default", nullable = true, title = "Stile_Tabella")
  TableType tableType = TableType.Continue;

  @Data(control = Ctrl.ComboBoxEx, key = "Default", nullable = true, title = "AlignV")
  AlignType vAlign = AlignType.Center;

  @Data(control = Ctrl.Font, enumType = com.mirivia.printing.Arrange.Font.class)
  String[] m_fonts = new String[Arrange.Font.values().length];

  Xsection[] sections;
  PageFormat pageFormat;

  public Xprint() {
    // Starts from the printer's default page as validated for it, or from a plain PageFormat when
    // no printer job is available.
    PrinterJob pj = getPrinterJob();
    if (pj != null)
      pageFormat = pj.validatePage(pj.defaultPage());
    else
      pageFormat = new PageFormat();
    title = suffix = "";
    for (Arrange.Font font : Arrange.Font.values()) {
      m_fonts[font.ordinal()] = font.def;
    }
  }

  private static PrinterJob printerJob = null;

  /**
   * The job is cached after the first success; any Throwable yields null, and because the field
   * then stays null the lookup is tried again on the next call.
   */
  static PrinterJob getPrinterJob() {
    try {
      if (printerJob == null)
        printerJob = PrinterJob.getPrinterJob();
      return printerJob;
    } catch (Throwable e) {
      return null;
    }
  }

  final Style[] getStyles(boolean footer) {
    // Order is left, centre, right, in a new array on each call.
    if (footer)
      return new Style[]{ftLeft, ftCenter, ftRight};
    return new Style[]{hdLeft, hdCenter, hdRight};
  }

  /**
   * Paper coordinates are always portrait, so the X axis in landscape and the Y axis in portrait
   * both run top to bottom on the printed page. The area is grown by 25 points at each end,
   * validatePage may fit it to the printer, and then 25 points are taken back at each end. A top
   * of 72 and height of 648 that the printer accepts therefore come back unchanged.
   */
  private void applyMargins(PrinterJob pj) {
    Paper paper = pageFormat.getPaper();
    if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
      paper.setImageableArea(paper.getImageableX() - 25.D, paper.getImageableY(), paper.getImageableWidth() + 50.D, paper.getImageableHeight());
    } else {
      paper.setImageableArea(paper.getImageableX(), paper.getImageableY() - 25.D, paper.getImageableWidth(), paper.getImageableHeight() + 50.D);
    }
    pageFormat.setPaper(paper);
    pageFormat = pj.validatePage(pageFormat);
    paper = pageFormat.getPaper();
    if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
      paper.setImageableArea(paper.getImageableX() + 25.D, paper.getImageableY(), paper.getImageableWidth() - 50.D, paper.getImageableHeight());
    } else {
      paper.setImageableArea(paper.getImageableX(), paper.getImageableY() + 25.D, paper.getImageableWidth(), paper.getImageableHeight() - 50.D);
    }
    pageFormat.setPaper(paper);
  }


  final TableType resolveTableType(Xsection sect) {
    // A section's own type is used unless it is Default, in which case the report-wide value
    // applies; resolveAlignType works the same way for vertical alignment.
    Xsection sect1 = sect;
    TableType st = sect1.tableType;
    if (st == TableType.Default)
      st = tableType;
    return st;
  }

  final AlignType resolveAlignType(Xsection sect) {
    Xsection sect1 = sect;
    AlignType at = sect1.vAlign;
    if (at == AlignType.Default)
      at = vAlign;
    return at;
  }

  private static PageSetupDialog dialogHolder = null;

  /**
   * The pc counter tracks how many Style and Paper children have been seen. With children Style,
   * Paper, A, B, the array is sized 2 when A arrives, and A and B land at indices 0 and 1.
   */
  static Xprint fromXml(Element elem) {
    int pc = 0;
    Xprint xprint = new Xprint();
    PrinterJob pj = getPrinterJob();
    xprint.title = elem.getAttribute("title");
    xprint.suffix = elem.getAttribute("suffix");
    NodeList lst = elem.getChildNodes();
    for (int i = 0; i < lst.getLength(); i++) {
      Element e = (Element)lst.item(i);
      switch (e.getNodeName()) {
        case "Style":
          pc++;
          // A flag is true only for the exact text true; a missing attribute reads as empty and
          // gives false.
          xprint.invertHF = "true".equals(e.getAttribute("invertHF"));
          xprint.interLeave = "true".equals(e.getAttribute("interLeave"));
          String str;
          // An empty attribute keeps the constructor default, and a non-empty one must name a
          // constant exactly or valueOf throws IllegalArgumentException.
          if (!(str = e.getAttribute("tableType")).isEmpty())
            xprint.tableType = TableType.valueOf(str);
          if (!(str = e.getAttribute("vAlign")).isEmpty())
            xprint.vAlign = AlignType.valueOf(str);
          if (!(str = e.getAttribute("hdLeft")).isEmpty())
            xprint.hdLeft = Style.valueOf(str);
          if (!(str = e.getAttribute("hdCenter")).isEmpty())
            xprint.hdCenter = Style.valueOf(str);
          if (!(str = e.getAttribute("hdRight")).isEmpty())
            xprint.hdRight = Style.valueOf(str);
          if (!(str = e.getAttribute("ftLeft")).isEmpty())
            xprint.ftLeft = Style.valueOf(str);
          if (!(str = e.getAttribute("ftCenter")).isEmpty())
            xprint.ftCenter = Style.valueOf(str);
          if (!(str = e.getAttribute("ftRight")).isEmpty())
            xprint.ftRight = Style.valueOf(str);
          for (Arrange.Font f : Arrange.Font.values()) {
            // Each font name is read from the attribute named by that font's descr.
            if (!(str = e.getAttribute(f.descr)).isEmpty())
              xprint.m_fonts[f.ordinal()] = str;
          }
          break;
        case "Paper":
          pc++;
          // All seven numbers are required, since an absent attribute reads as empty and parseInt
          // or parseDouble then throws NumberFormatException.
          int orientation = Integer.parseInt(e.getAttribute("orientation"));
          List<Double> values = Arrays.asList(
              Double.parseDouble(e.getAttribute("width")),
              Double.parseDouble(e.getAttribute("height")),
              Double.parseDouble(e.getAttribute("ix")),
              Double.parseDouble(e.getAttribute("iy")),
              Double.parseDouble(e.getAttribute("iwidth")),
              Double.parseDouble(e.getAttribute("iheight"))
          );
          xprint.pageFormat.setOrientation(orientation);
          Paper paper = new Paper();
          // The stored values are swapped pairwise into the portrait form that Paper uses, so
          // width 842 and height 595 become a paper 595 wide and 842 high.
          if (orientation == PageFormat.LANDSCAPE) {
            Collections.swap(values, 0, 1); // width/height
            Collections.swap(values, 2, 3); // ix/iy
            Collections.swap(values, 4, 5); // iwidth/iheight
          }
          paper.setSize(values.get(0), values.get(1));
          paper.setImageableArea(values.get(2), values.get(3), values.get(4), values.get(5));
          xprint.pageFormat.setPaper(paper);
          // Without a printer job the paper is kept exactly as read.
          if (pj != null)
            xprint.applyMargins(pj);
          break;
        default:
          if (xprint.sections == null)
            xprint.sections = new Xsection[lst.getLength() - pc];
          xprint.sections[i - pc] = Xsection.fromElement((Element)lst.item(i));
      }
    }
    return xprint;
  }

  /** Same as {@link #fromXml(Element)} */
  static Xprint fromElement(Element elem) {
    return fromXml(elem);
  }

  /** Title localized with the bundle of the configuration */
  final String getTitle(PrintConfig config) {
    // A null config passes a null bundle.
    return Utils.localize(title, config != null ? config.bundle : null);
  }

  /** Editor of the print settings */
  final PageSetupDialog getEditor(PrintConfig config) {
    // Rebinding the shared dialog means opening it for another report replaces both its settings
    // and its repository.
    PageSetupDialog dialog = getDialog();
    dialog.repository = config;
    return dialog;
  }

  /** Same as {@link #getStyles(boolean)} */
  final Style[] getHeaderFooterStyles(boolean footer) {
    return getStyles(footer);
  }

  /** Same as {@link #resolveTableType(Xsection)} */
  final TableType getTableType(Xsection sect) {
    return resolveTableType(sect);
  }

  /** Same as {@link #resolveAlignType(Xsection)} */
  final AlignType getVerticalAlignment(Xsection sect) {
    return resolveAlignType(sect);
  }

  final void print() throws PrinterException {
    PrinterJob pj = getPrinterJob();
    // Prints only after the user confirms the system print dialog; without a printer job nothing
    // happens.
    if (pj != null && pj.printDialog())
      pj.print();
  }

  final void showPageSetup() {
    PrinterJob pj = getPrinterJob();
    if (pj != null) {
      // pageDialog returns the format it was given when the user cancels, and applyMargins runs in
      // both cases.
      pageFormat = pj.pageDialog(pageFormat);
      applyMargins(pj);
    }
  }

  final String getFormattedTitle() {
    // Unlike getTitle, this uses the bundle held by Arrange rather than one from a configuration.
    return Utils.localize(title, Arrange.bundle);
  }

  final PageSetupDialog getDialog() {
    // Created once and shared by all instances, with each call pointing it at the instance that
    // asked.
    if (dialogHolder == null)
      dialogHolder = new PageSetupDialog();
    dialogHolder.printSettings = this;
    return dialogHolder;
  }
}

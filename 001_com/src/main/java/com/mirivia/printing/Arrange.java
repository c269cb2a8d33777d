/*
 * Holds a print arrangement: an output document type, optional grouping sets and one or more print
 * definitions, each with page style, fonts, paper format and sections. An arrangement is built by
 * copying a named entry of a PrintConfig, by parsing its XML element, or from bare column lists,
 * and writeXml writes it back in the same shape. copyFrom copies groupings, page formats and
 * sections with copy or clone, so edits made through the dialogs do not change the stored entry
 * until a "Save" action puts a fresh copy back. print runs a caller-supplied consumer inside a
 * Worker with a PrintJob, which picks the output and a DocumentWriter, then moves a section cursor
 * that the consumer steers and writes through.
 */
package com.mirivia.printing;

import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.Worker;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.dialogs.ExtensionFilter;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.ResourceHandler;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Describe the definition of a document.
 *  It holds the document type, the optional groupings and the print
 *  definitions, each one subdivided in sections.
 */
public class Arrange {
  /** Defined styles of text */
  enum Font {
    /**
     * Constructor arguments map to descr, rtf and def in that order: descr is the XML attribute
     * name, def the default font spec, and the ordinal indexes Xprint.m_fonts.
     */
    normal("font", "Normal", "Arial-PLAIN-9"),
    header("fontH", "heading 1", "Arial-BOLD-14"),
    table("fontT", "heading 2", "Arial-BOLD-9");

    final String def;
    final String descr;
    final String rtf;

    /**
     * The parameter order differs from the field order, so for normal descr is "font" and def is
     * "Arial-PLAIN-9".
     */
    Font(String descr, String rtf, String def) {
      this.descr = descr;
      this.rtf = rtf;
      this.def = def;
    }

    @Override
    public final String toString() {
      // Display text is looked up in the bundle under the constant's name, such as "header".
      return bundle.getString(name());
    }
  }

  /** This defines the destination file type */
  public static enum DocType {
    /**
     * handleAction matches the filter chosen in the file chooser back to its type by identity;
     * direct has no filter.
     */
    html(new ExtensionFilter("html", "html files")),
    docx(new ExtensionFilter("docx", "docx files")),
    rtf(new ExtensionFilter("rtf", "rtf files")),
    pdf(new ExtensionFilter("pdf", "pdf files")),
    direct(null);

    ExtensionFilter fileFilter;

    DocType(ExtensionFilter filter) {
      this.fileFilter = filter;
    }
  }

  /**
   * Shared by Font.toString, loadLogo and the messages shown by the dialogs and print jobs.
   */
  static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

  String arrangeId;
  private String m_name;
  private String note;
  /**
   * Kept by fromXml when the element has no "fmt" attribute.
   */
  private DocType docType = DocType.rtf;
  private boolean active = true;
  private GroupSet[] groupings;
  private BufferedImage logo;
  /**
   * One entry per print definition; findPrintIndex picks one by suffix and PrintJob reads
   * prints[currentPrint].
   */
  Xprint[] prints;

  /**
   * Used by fromXml and handleAction, which fill the fields afterwards.
   */
  Arrange() {}

  public Arrange(PrintConfig config, String arrangeName){
    this(config, arrangeName, "Default");
  }

//  Private constructor
  private Arrange(PrintConfig config, String arrangeName, String arrDefault){
    // Looks up the pair (arrangeName, arrDefault) first and then (arrangeName, "Default"); the
    // public constructor passes "Default", so both lookups are the same there.
    int i = config.indexOf(arrangeName, arrDefault);
    if(i < 0) i = config.indexOf(arrangeName, "Default");      // if not defined use the default
    if(i < 0) throw new IllegalArgumentException("Cannot find a definition for " + arrangeName);
    // copyFrom does not copy note, logo or active, so these keep their initial values.
    copyFrom(config.getArrange(i));
//    arrangeId unchanged
    note = "";
//    m_name unchanged
    repository = config;
    validate();
  }

  PrintConfig repository;
  /** Simple definition without predefined groups */
  public Arrange(PrintConfig data, List<ColumnDef[]> cols, String note) {
    repository = data;
    arrangeId = "";
    m_name = "Default";
    this.note = "";
    prints = new Xprint[1];
    prints[0] = new Xprint();
    prints[0].sections = new Xsection[cols.size()];
    int i = 0;
    for(ColumnDef[] cd : cols) {
      prints[0].sections[i] = new Xsection();
      prints[0].sections[i].addColumns(cd);
      ++i;
    }
  }

  /** The configuration of the application, used where none is given */
  static PrintConfig defaultConfig = null;

  /**
   * Fetched lazily from the application frame; stays null while no frame exists and init has not
   * been called.
   */
  static PrintConfig defaultConfig() {
    if(defaultConfig == null && AppFrame.getInstance() != null) {
      defaultConfig = AppFrame.getInstance().getPrintDocs();
    }
    return defaultConfig;
  }

  /** Definition named id in the configuration of the application */
  public Arrange(String id) {
    this(defaultConfig(), id);
  }

  /** Simple definition without predefined groups, in the configuration of the application */
  public Arrange(List<ColumnDef[]> cols, String note) {
    this(defaultConfig(), cols, note);
  }

  /** Load the configuration of the application */
  public static void init(AppFrame owner, File dir, StorageItem storage, URL imageUrl, ResourceBundle bundle, boolean withHeader) throws ParserConfigurationException, IOException, StorageException, SAXException {
    // Replaces any configuration cached earlier by defaultConfig().
    defaultConfig = new PrintConfig(owner, dir, storage, imageUrl, bundle, withHeader);
  }

  /** Save the configuration of the application */
  public static void save() throws StorageException, ParserConfigurationException {
    // Does nothing when there is no configuration.
    if(defaultConfig() != null) defaultConfig.save();
  }

  /** Open the folder of the printed documents */
  public static void openFile() {
    if(defaultConfig() != null) defaultConfig.openFile();
  }

  /** Same as {@link #showNoteDialog()} */
  public final void showDialog() {
    showNoteDialog();
  }

  /** Same as {@link #print(String, Consumer)} */
  public final void runInBackground(String name, Consumer<PrintJob> method) {
    print(name, method);
  }

  public final String getName() {
    return m_name;
  }

  public final String getNote() {
    return note;
  }

  public final DocType getDocType() {
    return docType;
  }

  public final boolean isActive() {
    return active;
  }

  public final BufferedImage getLogo(){
    return logo;
  }

  /**  load an external image to be used as logo */
  public static BufferedImage loadLogo(StorageItem source) throws DialogException {
    BufferedImage image = null;
    try{
      if(source != null) {
        try(InputStream is = source.getInputStream()) {
          image = ImageIO.read(is);
        }
        if(image == null){
          throw new DialogException(bundle.getString("InvLogoF"));
        }
        if(image.getWidth() > 720 || image.getWidth() < 40 ||image.getHeight() > 120 || image.getHeight() < 40) {
          throw new DialogException(bundle.getString("InvLogoD"));
        }
      }
    } catch (StorageException | IOException ex) {
      // Storage and I/O failures become a DialogException carrying the original message in
      // parentheses.
      throw new DialogException(MessageFormat.format("{0} ({1})", bundle.getString("InvLogoF"), ex.getMessage()));
    }
    return image;
  }

  /** Make available for other objects the reference to the grouping definition. */
  public final GroupSet[] getGroupings() {
    return groupings;
  }

// Setup functions

  public final void setDocType(DocType docType) {
    this.docType = docType;
  }

  public final void setLogo(BufferedImage logo) {
    this.logo = logo;
  }

  /**
   * Each Xprint is rebuilt field by field; strings and enum values are shared, while page format
   * and sections are cloned or copied.
   */
  final void copyFrom(Arrange other) {
//  Note that other.note is not copied
    arrangeId = other.arrangeId;
    m_name = other.m_name;
    docType = other.docType;
    // When other has no groupings, this object's current groupings are left as they were.
    if(other.groupings != null) {
      groupings = new GroupSet[other.groupings.length];
      Arrays.setAll(groupings, i -> other.groupings[i].copy());
    }
    prints = new Xprint[other.prints.length];
    Arrays.setAll(prints, i -> {
      final Xprint oPrint = other.prints[i];
      final Xprint printX = new Xprint();
      printX.title = oPrint.title;
      printX.suffix = oPrint.suffix;
      printX.tableType = oPrint.tableType;
      printX.vAlign = oPrint.vAlign;
      printX.interLeave = oPrint.interLeave;
      printX.invertHF = oPrint.invertHF;
      printX.ftCenter = oPrint.ftCenter;
      printX.ftLeft = oPrint.ftLeft;
      printX.ftRight = oPrint.ftRight;
      printX.hdLeft = oPrint.hdLeft;
      printX.hdCenter = oPrint.hdCenter;
      printX.hdRight = oPrint.hdRight;
      // Copies the font specs into the array the new Xprint already holds, so that array must be
      // at least as long as the source one.
      System.arraycopy(oPrint.m_fonts, 0, printX.m_fonts, 0, oPrint.m_fonts.length);
      // A clone keeps later page setup changes on this copy from reaching the source.
      printX.pageFormat = (PageFormat)oPrint.pageFormat.clone();
      printX.sections = new Xsection[oPrint.sections.length];
      for(int secNum = 0; secNum < oPrint.sections.length; ++secNum) {
        printX.sections[secNum] = oPrint.sections[secNum].copy();
      }
      return printX;
    });
  }

  /**
   * Attributes are written only when they differ from the defaults used when reading, which keeps
   * the XML short; "fmt" is left out for direct.
   */
  final void writeXml(Document dom, Element arrangeElem) {
    arrangeElem.setAttribute("ID", arrangeId);
    arrangeElem.setAttribute("Name", m_name);
    if(docType != DocType.direct) {
      arrangeElem.setAttribute("fmt", docType.name());
    }

  // print grouping definitions.
    if(groupings != null) {
      Element gsets = (Element)arrangeElem.appendChild(dom.createElement("Grouping"));
      for(GroupSet g : groupings) {
        g.appendXml(dom, gsets);
      }
    }

  // print printing definitions
    Element prinTs = (Element)arrangeElem.appendChild(dom.createElement("Printing"));
    for(Xprint xp : prints) {
      Element xpElem = (Element)prinTs.appendChild(dom.createElement("Print"));
      xpElem.setAttribute("title", xp.title);
      // An empty suffix is omitted rather than written as an empty attribute.
      if(xp.suffix.length() > 0) {
        xpElem.setAttribute("suffix", xp.suffix);
      }
    // Page structure information
      Element psElem = (Element)xpElem.appendChild(dom.createElement("Style"));
      if(xp.interLeave) psElem.setAttribute("interLeave", "true");
      if(xp.invertHF) psElem.setAttribute("invertHF", "true");
      // Defaults are tableType Continue, vAlign Center, hdLeft Factory and None for the other
      // header and footer positions.
      if(xp.tableType != Xprint.TableType.Continue) psElem.setAttribute("tableType", xp.tableType.name());
      if(xp.vAlign != Xprint.AlignType.Center) psElem.setAttribute("vAlign", xp.vAlign.name());
      if(xp.hdLeft != Xprint.Style.Factory) psElem.setAttribute("hdLeft", xp.hdLeft.name());
      if(xp.hdCenter != Xprint.Style.None) psElem.setAttribute("hdCenter", xp.hdCenter.name());
      if(xp.hdRight != Xprint.Style.None) psElem.setAttribute("hdRight", xp.hdRight.name());
      if(xp.ftLeft != Xprint.Style.None) psElem.setAttribute("ftLeft", xp.ftLeft.name());
      if(xp.ftCenter != Xprint.Style.None) psElem.setAttribute("ftCenter", xp.ftCenter.name());
      if(xp.ftRight != Xprint.Style.None) psElem.setAttribute("ftRight", xp.ftRight.name());
      // Each font is written under its descr name only when it differs from def, for example a
      // "fontH" attribute when the heading font is not Arial-BOLD-14.
      for(Font f : Font.values()) {
        if(!xp.m_fonts[f.ordinal()].equals(f.def)) {
          psElem.setAttribute(f.descr, xp.m_fonts[f.ordinal()]);
        }
      }
    // Page format
      Element pfElem = (Element)xpElem.appendChild(dom.createElement("Paper"));
      // Values come straight from PageFormat, in points of 1/72 inch; orientation is the
      // PageFormat integer constant.
      pfElem.setAttribute("width", Double.toString(xp.pageFormat.getWidth()));
      pfElem.setAttribute("height", Double.toString(xp.pageFormat.getHeight()));
      pfElem.setAttribute("ix", Double.toString(xp.pageFormat.getImageableX()));
      pfElem.setAttribute("iy", Double.toString(xp.pageFormat.getImageableY()));
      pfElem.setAttribute("iwidth", Double.toString(xp.pageFormat.getImageableWidth()));
      pfElem.setAttribute("iheight", Double.toString(xp.pageFormat.getImageableHeight()));
      pfElem.setAttribute("orientation", Integer.toString(xp.pageFormat.getOrientation()));
    // sections
      for(Xsection s : xp.sections) {
        s.writeXml(dom, xpElem);
      }
    }
  }

  /** Find the index of the Xprint whose suffix matches tense; 0 when tense is null */
  final int findPrintIndex(String tense) {
    // Returns -1 when no suffix matches; with suffixes "" and "en", "en" gives 1, "" gives 0 and
    // "fr" gives -1.
    if(tense == null) return 0;
    return IntStream.range(0, prints.length)
    .filter(k-> prints[k].suffix.equals(tense))
    .findFirst()
    .orElse(-1);
  }

  /** Make the object from parsing its XML definition */
  static Arrange fromXml(PrintConfig repo, Element defElem) throws TransformerException {
    // Every child node is cast to Element: children named "Grouping" give the grouping sets, and
    // any other child is read as the list of print definitions.
    Arrange rv = new Arrange();
    rv.arrangeId = defElem.getAttribute("ID");
    rv.m_name = defElem.getAttribute("Name");
    rv.repository = repo;
    String docDef;
    if(!(docDef = defElem.getAttribute("fmt")).isEmpty()) {
      // DocType.valueOf throws IllegalArgumentException for a name that is not a constant.
      rv.docType = DocType.valueOf(docDef);
    }
    NodeList nodes = defElem.getChildNodes();
    for(int i = 0; i < nodes.getLength(); ++i) {
      Element childElem = (Element)nodes.item(i);
      if(childElem.getNodeName().equals("Grouping")) {
        NodeList groupNodes = childElem.getChildNodes();
        // An empty Grouping element leaves groupings null, which hides the grouping dialog.
        if(groupNodes.getLength() > 0) {
          rv.groupings = new GroupSet[groupNodes.getLength()];
          Arrays.setAll(rv.groupings, index -> GroupSet.parse((Element)groupNodes.item(index)));
        }
      } else {
        NodeList printNodes = childElem.getChildNodes();
        rv.prints = new Xprint[printNodes.getLength()];
        Arrays.setAll(rv.prints, index -> Xprint.fromElement((Element)printNodes.item(index)));
      }
    }
    rv.validate();
    return rv;
  }

  /** Consistency check of the definition; no check is currently made */
  private void validate() {
  }

  protected final AbstractDialog createGroupingDialog() {
    // Returns null when there are no groupings, so callers must check before showing it.
    if(groupings == null) return null;
    return new GroupDialog(this);
  }

  private PrintFileChooser fileChooser = null;

  int currentPrint = 0;

  /** Populate a combobox with the arrangeNames defined in repo that match this */
  final void populateCombo(JComboBox<Arrange> arrCombo) {
    // Lists every stored arrangement sharing this arrangeId and selects the one with the same
    // name, if present.
    List<Arrange> matches = repository.findByName(arrangeId);
    arrCombo.setModel(new ItemListModel<>(matches));
    matches.stream()
    .filter(a->m_name.equals(a.m_name))
    .findFirst()
    .ifPresent(e->arrCombo.setSelectedItem(e));
  }

  /** Handle a callback from the fileChooser */
  final void handleAction(String action, Object param) {
    // The chooser is created on first use and kept for later actions and print jobs.
    if(fileChooser == null) {
      fileChooser = new PrintFileChooser(this, repository.getFile());
    }
    switch(action) {
    case "Load":
      // Loads the chosen stored arrangement, refreshes the editing panel from it and aligns the
      // chooser's filter with its type; dialog must already exist, as it does after
      // showNoteDialog.
      copyFrom((Arrange)param);
      dialog.commitOrReset(false);
      fileChooser.setFileFilter(docType.fileFilter);
      break;
    case "Save":
      // The chosen filter is mapped back to a DocType by identity; if none matches, docType is
      // unchanged.
      FileFilter ff = fileChooser.getFileFilter();
      Arrays.stream(DocType.values())
      .filter(d-> d.fileFilter == ff)
      .findFirst()
      .ifPresent(d->docType = d);
      m_name = param.toString();
      // A separate copy is stored so later edits of this object do not change the saved entry.
      Arrange other = new Arrange();
      other.copyFrom(this);
      int pos = repository.indexOf(arrangeId, m_name);
      repository.put(other, pos);
      break;
    case "Delete":
      // The "Default" entry is the fallback used by the constructor, so its deletion is refused
      // with a message.
      if(param.toString().equals("Default")) {
        JOptionPane.showMessageDialog(dialog, bundle.getString("Cannot_delete"));
      } else {
        repository.remove2((Arrange)param);
      }
    }
  }

  private ArrangeTreePanel dialog = null;

  public final void showNoteDialog() {
    // The panel is built once and reused; commitOrReset(false) loads the current values into it
    // and commitOrReset(true) stores them back after the modal dialog closes, whatever button was
    // used.
    if(dialog == null) dialog = new ArrangeTreePanel(this);
    dialog.commitOrReset(false);
    JOptionPane.showConfirmDialog(repository.owner, dialog.mainPanel, ResourceHandler.String.BTN_MOD.toString(), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
    dialog.commitOrReset(true);
  }

  @Override
  public final String toString() {
    return m_name;
  }

  //--------------------------------------------- print jobs support

  Splash splash = null;

  /** Pick up and execute a printing job.  The output file is chosen through a dialog, or derived from the repository file when headless */
  public final void print(String name, Consumer<PrintJob> method) {
    // No suffix and no image are given, so a headless job uses the first print definition, because
    // findPrintIndex(null) returns 0.
    final PrintJob job = new PrintJob(name, null, null);
    new Worker(repository.owner) {
      @Override
      public final void work() {
        try{
          // start2 returns false when there is no current file or the user cancels the selection;
          // then nothing is written.
          if(job.start2()) {
            if(repository.owner != null) {
              splash = new Splash(repository.icon, bundle.getString("Printing"),
                  name, Splash.Mode.left_center);
              splash.open();
            }
            try {
              method.accept(job);
            } catch(RuntimeException ex) {
              AppUtils.logError(ex);
              // A RuntimeException is rethrown as its cause, so an IOException wrapped by write
              // reaches the error message with its own text.
              throw ex.getCause() != null ? ex.getCause() : ex;
            }
            // The finished document is opened for preview only when repository.isEnabled() is
            // true.
            job.finish(repository.isEnabled());
          }
        } catch(Throwable ex) {
          AppUtils.logError(ex);
          if(repository.owner != null) repository.owner.error(ex.getMessage(), null);
        } finally {
          if(splash != null) splash.close();
          try {
            // Runs on every path: after a normal finish the writer is already null, so this only
            // resets the cursor; after a failure it closes the writer without preview.
            job.finish(false);
          } catch(IOException ex) {
            // ignored while closing
          }
        }
      }
    }.start();
  }

  /** Class for printing job */
  public class PrintJob {
    /**
     * pageOpen is true while nothing has been written since the last page start; newPage holds the
     * nextPage flag of the current section until write handles it.
     */
    private boolean pageOpen;
    private boolean newPage;
    /**
     * Column count of the current row; a section with a different nCols starts a new row.
     */
    private int currentCols = 1;
    private int sectionIndex = 0;
    /**
     * -1 means no section has been marked, so restoreSection does nothing.
     */
    private int savedIndex = -1;
    private DocumentWriter writer = null;
    private String outputPath;
    private final String arrangeName;
    private final String suffix;
    private final BufferedImage image;

    PrintJob(String arrangeName, String suffix, BufferedImage image) {
      this.image = image;
      this.arrangeName = arrangeName;
      this.suffix = suffix;
    }

    /** Finalize the printing job */
    final void finish(boolean prev) throws IOException {
      // Ends the open section and closes the file; clearing writer makes a second call harmless
      // apart from the cursor reset.
      if(writer != null) {
        writer.endSection();
        writer.close();
        if(prev && writer.getName() != null) {
          Desktop d = repository.getDesktop();
          if(d != null) {
            d.open(new File(writer.getName()));
          }
        }
        writer = null;
      }
      if(repository.owner != null) {
        repository.owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }

  /** Start the print job.  Invoked from method print  */
    final boolean start2() throws IOException {
      DocType docType;
      Xprint printer;
      // Without a current file no output location exists, so the job does not start.
      if(repository.getFile() == null) { // There is no current file
        outputPath = null;
        return false;
      }
      if(repository.owner != null) {
        if(fileChooser == null) {
          fileChooser = new PrintFileChooser(Arrange.this, repository.getFile());
        }
        // A null result means the user cancelled the selection.
        printer = fileChooser.selectSection(suffix, arrangeName);
        if(printer == null) return false;
        outputPath = fileChooser.outputName;
        docType = fileChooser.docType;
      } else { // Headless
        currentPrint = findPrintIndex(suffix);
        docType = getDocType();
        printer = prints[currentPrint];
        // For example, file "/docs", name "List", suffix "en" and rtf give "/docs/List-en.rtf"; an
        // empty suffix gives "/docs/List.rtf".
        outputPath = repository.getFile() + "/" + arrangeName +(printer.suffix.length() > 0? "-" + printer.suffix: "") + "." + docType.name();
      }
      if(repository.owner != null) {
        repository.owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      switch(docType) {
      case html:
        writer = new HtmlWriter(Arrange.this, outputPath, printer);
        break;
      case rtf:
        writer = new RtfWriter(Arrange.this, outputPath, printer, image);
        break;
      case docx:
        writer = new DocxWriter(Arrange.this, outputPath, printer);
        break;
      case pdf:
        writer = new PdfWriter(Arrange.this, outputPath, printer);
        break;
      case direct:
        writer = new com.mirivia.printing.PrintJob(Arrange.this, outputPath, printer, image, fileChooser.previewMode);
        break;
      default:
        throw new IllegalArgumentException("Unimplemented document type");
      }
      // The cursor starts at the first section and pageOpen is set, so the first written section
      // does not trigger a page break.
      sectionIndex = 0;
      pageOpen = true;
      newPage = false;
    // find the first visible section and set up its columns
      if(printer.sections.length > 0) {
        int i = 0;
        if(printer.sections.length > 0) {
          while(printer.sections[i].width == 0) {
            if(i == printer.sections.length - 1) {
              throw new IllegalArgumentException(bundle.getString("NoPar"));
            }
            ++i;
          }
        }
        // A multi-column first section opens its row here so write sees a matching column count.
        if(printer.sections[i].nCols > 1) {
          writer.beginRow(false, printer.sections[i].nCols, printer.sections[i].spCol);
          currentCols = printer.sections[i].nCols;
        }
      }
      return true;
    }

    /**  The printing logic allow the usage of a section in different positions; using a section does not imply
     * that the section will be necessarily printed.
     * These three functions can be called as many time as wanted, changing position or using other functions.
     */
    public final void resetSection() {
      setSection(0);
    }

    /**
     * Only moves the cursor and takes the section's nextPage flag; visibility is not checked here.
     */
    private void setSection(int newIndex) {
   // note that when setSection is reached, the current status is undefined: sections can be invisible
      sectionIndex = newIndex;
      newPage = prints[currentPrint].sections[sectionIndex].nextPage;
    }

    public final void markSection() {
      savedIndex = sectionIndex;
    }

    public final void restoreSection() {
      if(savedIndex >= 0) setSection(savedIndex);
    }

    /** This can return false if the section is currently invisible */
    public final boolean isSectionVisible() {
      if(prints[currentPrint].sections[sectionIndex].width > 0) return true;
      return false;
    }

    /** Move to the next section, if any, and tell whether it is visible */
    public final boolean nextSection() {
      // Returns false both at the last section, where the cursor stays put, and for an invisible
      // next section.
      if(sectionIndex == prints[currentPrint].sections.length -1) {
        return false;
      }
      ++sectionIndex;
      newPage = prints[currentPrint].sections[sectionIndex].nextPage;
      return isSectionVisible();
    }

    /** Add columns to a copy of the current section and write it */
    public final RowWriter addSection(String title, ColumnDef[] col) {
      // The columns are added to a copy, so the stored section keeps its own columns for later
      // jobs.
      Xsection s = prints[currentPrint].sections[sectionIndex].copy();
      s.addColumns(col);
      return write(title, "", s, 0);
    }

    /** Private workhorse of section write: write the section and return the header row, if any */
    private RowWriter write(String title, String subtitle, Xsection s, int tabCount) {
      // An invisible section writes nothing and returns null, so callers must handle a null
      // RowWriter.
      if(s.width == 0) return null;
      try {
        if(title == null) title = s.resolveTitle(repository);
        // A change of column count opens a new row and cancels any pending page break.
        if(s.nCols != currentCols) {
          writer.beginRow(true, s.nCols, s.spCol);
          currentCols = s.nCols;
          newPage = false;
        }
        if(newPage) {
          // A new page is started only if something was written since the last one, which avoids
          // an empty page at the start.
          if(!pageOpen) {
            writer.endSection();
            writer.startPage();
          }
          pageOpen = true;
          newPage = false;
        }
        // Marks the page as used, so a later section flagged nextPage does break the page.
        pageOpen = false;
        writer.endSection();
        return writer.beginSection(s, title, subtitle, tabCount);
      } catch(IOException ex) { // Unlikely
        // Wrapped so that public methods declare no IOException; print unwraps it again.
        throw new RuntimeException(ex);
      }
    }

    /** Start from the first section and tell whether it is visible */
    public final boolean start() {
      resetSection();
      return isSectionVisible();
    }

    /** Same as {@link #start()} */
    public final boolean begin() {
      return start();
    }

    /** Same as {@link #isSectionVisible()} */
    public final boolean canPrint() {
      return isSectionVisible();
    }

    /** Same as {@link #isSectionVisible()} */
    public final boolean nextHeader() {
      return isSectionVisible();
    }

    /** Same as {@link #markSection()} */
    public final void beginPage() {
      markSection();
    }

    /** Same as {@link #restoreSection()} */
    public final void endPage() {
      restoreSection();
    }

    /** Same as {@link #writeCurrent(String)} */
    public final RowWriter addSection(String title) {
      return writeCurrent(title);
    }

    /** Same as {@link #writeCurrent(String)} */
    public final RowWriter addTable(String title) {
      return writeCurrent(title);
    }

    /** Same as {@link #addSection(String, ColumnDef[])} */
    public final RowWriter addColumnTable(String title, ColumnDef[] col) {
      return addSection(title, col);
    }

    /** Write the current section */
    public final RowWriter writeCurrent(String vutid) {
      return write(vutid, "", prints[currentPrint].sections[sectionIndex], 0);
    }
  }
}

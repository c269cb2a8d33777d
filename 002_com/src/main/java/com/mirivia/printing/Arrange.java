/*
 * Keeps one static list of named print layouts (Arrange objects) read from an XML store, lets the
 * user load, save and delete entries through dialogs, and drives output of a document in one of
 * several formats. init sets the shared static context and calls load, which fills the list only
 * while it is empty; save writes the whole list back only when it is marked dirty and the store is
 * writable. An instance copies one stored layout, chosen by id and name, and its inner PrintJob
 * picks a writer in startDocument, steps through the sections of the active Xprint while the
 * caller renders them, and closes the writer in finish.
 */
package com.mirivia.printing;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.XmlDocStore;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.utils.AppLog;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Arrange {
	/**
	 * Bundle for Font display names and messages; separate from the bundle passed to init.
	 */
	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	static {
		new Character('\u00b6');
	}
	static ResourceBundle bundle = null;
	/**
	 * Each constant's ordinal indexes Xprint.m_fonts, and def is the font save compares against
	 * before writing the descr attribute.
	 */
	enum Font {
		normal("font", "Normal", "Arial-PLAIN-9"),
		header("fontH", "heading 1", "Arial-BOLD-14"),
		table("fontT", "heading 2", "Arial-BOLD-9");
		final String descr, rtf, def;
		Font(String d, String s, String dflt) {
			descr = d;	// description and key in xml file
			rtf = s;	// rtf name
			def = dflt;
		}
		@Override
		public final String toString() { return res.getString(name()); }
	}
	/**
	 * handleAction matches the chooser's current filter back to a type by object identity; direct
	 * has no filter and is never written as the fmt attribute.
	 */
	public static enum DocType {
		html(new ExtensionFileFilter("html", "html files")), docx(new ExtensionFileFilter("docx", "docx files")),
		rtf(new ExtensionFileFilter("rtf", "rtf files")), pdf(new ExtensionFileFilter("pdf", "pdf files")), direct(null);
		ExtensionFileFilter fileFilter;
		DocType(ExtensionFileFilter fileFilter) {
			this.fileFilter = fileFilter;
		}
    }
	private static String dtd;
	private PrintFileChooser fileChooser = null;
	/**
	 * One Xprint per printing variant of this layout; printIndex selects the one a PrintJob uses.
	 */
	Xprint[] prints = null;
	private static StorageItem storage = null;
	/**
	 * Shared by every instance: set by handleAction on Save or Delete, or by load when the host
	 * requires a save; cleared by init, load and a successful save.
	 */
	private static boolean dirty = false;
	private static boolean saveEnabled = true;
	private static File dir = null;
	/**
	 * Global registry of stored layouts that constructors copy from; load fills it only while it
	 * is empty, so a later init keeps the entries already loaded.
	 */
	private static ArrayList<Arrange> arranges = new ArrayList<Arrange>();
	private String m_id, m_name, m_note;
	static AppFrame parent;
	static BufferedImage image = null;
	static ImageIcon icon = null;
	private Grouping[] groupings = null;
	private BufferedImage preview = null;
	private DocType docType = DocType.rtf;
	private boolean enabled = true;
	static PrintFrame frame = null;
	static boolean readOnly = false;
	int printIndex = 0;	  // index of the Xprint in use
	private ArrangeTree dialog = null;
	private Splash splash = null;

	public final String getNote() { return m_note; }
	public final DocType getDocType() { return docType; }
	public final boolean isEnabled() { return enabled; }
	public final Grouping[] getGroupings() { return groupings; }
	public final void setDocType(DocType type) { docType = type; }

	/**
	 * Leaves all fields unset; load and handleAction fill them in directly or through copyFrom.
	 */
	Arrange() { }
	public Arrange(String id) {
		this(id, "Default");
	}
	/**
	 * Looks up the exact (id, name) pair and falls back to (id, "Default"), throwing if neither
	 * exists; m_note is reset because copyFrom does not copy it.
	 */
	private Arrange(String id, String name) {
		int idx = findIndex(id, name);
		if (idx < 0)
			idx = findIndex(id, "Default");
		if (idx < 0)
			throw new IllegalArgumentException("Cannot find a definition for "+id);
		copyFrom(arranges.get(idx));
		m_note="";
	}
	/**
	 * Builds a single-print layout straight from rows of cells, one section per array in list
	 * order, without registering it in arranges.
	 */
	public Arrange(List<Cell[]> lAr, String nm) {
		m_id="";
		m_name = "Default";
		m_note = "";
		prints = new Xprint[1];
		prints[0] = new Xprint();
		prints[0].sections = new Xsection[lAr.size()];
		int i = 0;
		for (Cell[] lar : lAr) {	// lAr: list of arrays of Cells
			prints[0].sections[i] = new Xsection();
			prints[0].sections[i].setCells(lar);
			i++;
		}
	}
	/**
	 * Deep-copies the source: groupings and sections through their copy(), the page format through
	 * clone, and the font names into the target's existing array.
	 */
	final void copyFrom(Arrange from) {
		this.m_id = from.m_id;
		this.m_name = from.m_name;
		this.docType = from.docType;
		if (from.groupings != null) {
			groupings = new Grouping[from.groupings.length];
			Arrays.setAll(groupings, k -> from.groupings[k].copy());
		}
		prints = new Xprint[from.prints.length];
		Arrays.setAll(prints, i -> {
			Xprint fp = from.prints[i];
			Xprint thisprint = new Xprint();
			thisprint.title = fp.title;
			thisprint.suffix = fp.suffix;
			thisprint.tableType = fp.tableType;
			thisprint.vAlign = fp.vAlign;
			thisprint.interLeave = fp.interLeave;
			thisprint.invertHF = fp.invertHF;
			thisprint.ftCenter = fp.ftCenter;
			thisprint.ftLeft = fp.ftLeft;
			thisprint.ftRight = fp.ftRight;
			thisprint.hdLeft = fp.hdLeft;
			thisprint.hdCenter = fp.hdCenter;
			thisprint.hdRight = fp.hdRight;
			// arraycopy writes into the m_fonts array of the new Xprint, so that array must
			// already be at least as long as the source's or the copy throws.
			System.arraycopy(fp.m_fonts, 0, thisprint.m_fonts, 0, fp.m_fonts.length);
			thisprint.pageFormat = (PageFormat)fp.pageFormat.clone();
			thisprint.sections = new Xsection[fp.sections.length];
			for (int i1=0; i1<fp.sections.length; i1++)
				thisprint.sections[i1] = fp.sections[i1].copy();

			return thisprint;
		});
	}
	/**
	 * A null suffix selects the first print; otherwise the first exact match wins or -1 is
	 * returned, e.g. suffixes "", "A" give 1 for "A" and -1 for "B".
	 */
	final int indexOfSuffix(String suffix) {
		if (suffix == null) return 0;
		return IntStream.range(0, prints.length)
			.filter(i -> prints[i].suffix.equals(suffix)).findFirst().orElse(-1);
	}
	private static Desktop desktop = null;

	/**
	 * Cached after the first successful lookup; stays null where the platform lacks Desktop
	 * support, so callers must check for null.
	 */
	private static Desktop getDesktop() {
		if (desktop == null && Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
		}
		return desktop;
	}
	/**
	 * Opens the output directory in the platform file browser; an IOException is swallowed, so
	 * failure is silent.
	 */
	public static void openFile() {
		try{
			Desktop desktop = getDesktop();
			if (desktop != null)
				desktop.open(dir);
		} catch (IOException ex) {
		}
	}

	/**
	 * Must run before any instance is built, since constructors search arranges and PrintJob
	 * relies on dir and parent; the output directory is created if missing.
	 */
	public static void init(AppFrame thisParent, File thisDir, StorageItem file, URL iconURL, ResourceBundle res, boolean ro) throws ParserConfigurationException, IOException, StorageException, SAXException {
		parent = thisParent;
		if (iconURL != null) {
			icon = new ImageIcon(iconURL);
			image = ImageIO.read(iconURL);
		}
		if (parent instanceof PrintFrame)
			frame = (PrintFrame) parent;
		bundle = res;
		readOnly = ro;
		dirty = false;
		dir = thisDir;
		if (dir != null && !dir.exists())
			dir.mkdirs ();
		// parent is passed as the host only when it implements PrintableHost, so only such a frame
		// can force a save.
		load(parent instanceof PrintableHost ? (PrintableHost)parent : null, file);
	}

   	/**
   	 * fileObject is either a StorageItem, which also becomes the target of save, or an
   	 * InputStream; a list read from a stream has no storage, so save skips it.
   	 */
   	private static void load(PrintableHost host, Object fileObject) throws ParserConfigurationException, IOException, StorageException, SAXException {
		// These values fill the numbered placeholders of the DTD template, so its defaults follow
		// the Font.def strings and the DocType names.
		Object[] args = { Font.normal.def, Font.header.def, Font.table.def, DocType.docx.name(), DocType.rtf.name(), DocType.pdf.name(), DocType.html.name(), 5, 1 };
		dtd = AppLog.readResourceText("com/mirivia/printing/print.dtd");
		dtd = MessageFormat.format(dtd, args);
		dirty = false;
		if (arranges.isEmpty()) { // otherwise is already loaded
			XmlDocStore xmlDocStore = new XmlDocStore("http://java.sun.com/dtd/printing.dtd", dtd);
			Document doc = null;
			if (fileObject instanceof StorageItem) {
				storage = (StorageItem)fileObject;
				doc = xmlDocStore.readDocument(storage);
			}
			else
				doc = xmlDocStore.readStream((InputStream)fileObject);
			if (doc != null) {
				// A host that requires saving marks the list dirty so the next save writes it even
				// without edits.
				if (host != null && host.requiresSave())
					dirty = true;
				Element root = doc.getDocumentElement();
				NodeList nodes = root.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					// Every child node is cast to Element, so any non-element child here, or in
					// the nested loops, raises ClassCastException.
					Element elem = (Element)nodes.item(i);
					Arrange a = new Arrange();
					a.m_id = elem.getAttribute("ID");
					a.m_name = elem.getAttribute("Name");
					String sFmt = elem.getAttribute("fmt");
					if (!sFmt.isEmpty())
						a.docType = DocType.valueOf(sFmt);
					NodeList argChildren = elem.getChildNodes();
					for (int i1 = 0; i1 < argChildren.getLength(); i1++) {
						Element elem2 = (Element) argChildren.item(i1);
						// A Grouping child fills groupings only when it has children, so an empty
						// one leaves groupings null and createDialog returns null; any other child
						// is read as the list of prints.
						if (elem2.getNodeName().equals("Grouping")) {
							NodeList groupNodes = elem2.getChildNodes();
							if (groupNodes.getLength() > 0) {
								a.groupings = new Grouping[groupNodes.getLength()];
								Arrays.setAll(a.groupings, i2 -> {
									return Grouping.fromXml((Element)groupNodes.item(i2));
								});
							}
						} else {
							NodeList printingNodes = elem2.getChildNodes();
							a.prints = new Xprint[printingNodes.getLength()];
							Arrays.setAll(a.prints, i2 -> {
								Element printElement = (Element) printingNodes.item(i2);
								return Xprint.fromXml(printElement);
							});
						}
					}
					arranges.add(a);
				}
			}
		}
	}
	/**
	 * Rebuilds the whole document from arranges on each call; returns without writing when there
	 * is no storage, it is not writable, or nothing changed.
	 */
	public static void save() throws StorageException, ParserConfigurationException {
		if (storage == null || !storage.isWritable() || !dirty)
			return;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("Arranges"));
		for (Arrange a : arranges) {
			Element EArr = (Element) root.appendChild(doc.createElement("Arrange"));
			EArr.setAttribute("ID", a.m_id);
			EArr.setAttribute("Name", a.m_name);
            // When fmt is absent, load keeps the field's default document type.
            if (a.docType != DocType.direct)
                EArr.setAttribute("fmt", a.docType.name());
			if (a.groupings != null) {
				Element EGroups = (Element) EArr.appendChild(doc.createElement("Grouping"));
				for (Grouping g : a.groupings)
					g.writeXml(doc, EGroups);
			}
			Element EPrints = (Element) EArr.appendChild(doc.createElement("Printing"));
			for (Xprint thisXprint : a.prints) {
				Element EPrint = (Element) EPrints.appendChild(doc.createElement("Print"));
				EPrint.setAttribute("title", thisXprint.title);
				// Each Style attribute is written only when it differs from the value it is
				// compared with, keeping saved entries short.
				if (thisXprint.suffix.length() > 0)
					EPrint.setAttribute("suffix", thisXprint.suffix);
				Element EStyle = (Element) EPrint.appendChild(doc.createElement("Style"));
				if (thisXprint.interLeave)
					EStyle.setAttribute("interLeave", "true");
				if (thisXprint.invertHF)
					EStyle.setAttribute("invertHF", "true");
				if (thisXprint.tableType != Xprint.TableType.Continue)
					EStyle.setAttribute("tableType", thisXprint.tableType.name());
				if (thisXprint.vAlign != Xprint.AlignType.Center)
					EStyle.setAttribute("vAlign", thisXprint.vAlign.name());
				if (thisXprint.hdLeft != Xprint.Style.Factory)
					EStyle.setAttribute("hdLeft", thisXprint.hdLeft.name());
				if (thisXprint.hdCenter != Xprint.Style.None)
					EStyle.setAttribute("hdCenter", thisXprint.hdCenter.name());
				if (thisXprint.hdRight != Xprint.Style.None)
					EStyle.setAttribute("hdRight", thisXprint.hdRight.name());
				if (thisXprint.ftLeft != Xprint.Style.None)
					EStyle.setAttribute("ftLeft", thisXprint.ftLeft.name());
				if (thisXprint.ftCenter != Xprint.Style.None)
					EStyle.setAttribute("ftCenter", thisXprint.ftCenter.name());
				if (thisXprint.ftRight != Xprint.Style.None)
					EStyle.setAttribute("ftRight", thisXprint.ftRight.name());
				for (Font f: Font.values()) {
					if (!thisXprint.m_fonts[f.ordinal()].equals(f.def))
						EStyle.setAttribute(f.descr, thisXprint.m_fonts[f.ordinal()]);
				}
				// Stores the page geometry as doubles and the orientation as the PageFormat int
				// constant.
				Element XPaper = (Element) EPrint.appendChild(doc.createElement("Paper"));
				XPaper.setAttribute("width", Double.toString(thisXprint.pageFormat.getWidth()));
				XPaper.setAttribute("height", Double.toString(thisXprint.pageFormat.getHeight()));
				XPaper.setAttribute("ix", Double.toString(thisXprint.pageFormat.getImageableX()));
				XPaper.setAttribute("iy", Double.toString(thisXprint.pageFormat.getImageableY()));
				XPaper.setAttribute("iwidth", Double.toString(thisXprint.pageFormat.getImageableWidth()));
				XPaper.setAttribute("iheight", Double.toString(thisXprint.pageFormat.getImageableHeight()));
				XPaper.setAttribute("orientation", Integer.toString(thisXprint.pageFormat.getOrientation()));
				// Sections go directly under Print, after Style and Paper.
				for (Xsection sec : thisXprint.sections)
					sec.writeXml(doc, EPrint);
			}
		}
		XmlDocStore.writeDocument(doc, storage, "http://java.sun.com/dtd/printing.dtd", false);
		// Cleared only after the write returns, so a thrown StorageException leaves the list
		// dirty.
		dirty = false;
	}

	/* Returns the index of the Arrange object with the given id and name, or -1.
	*/
	private static int findIndex(String id, String name) {
		// Linear search; the first entry matching both id and name wins.
		return IntStream.range(0, arranges.size())
			.filter(i -> {
				if (arranges.get(i).m_id.equals(id) && arranges.get(i).m_name.equals(name)) return true;
				else return false;	})
			.findFirst().orElse(-1);
	}
	/**
	 * A layout without groupings offers no dialog, and callers receive null.
	 */
	protected final DataPage createDialog() {
		if (groupings == null) return null;
		return new ArrangeDialog(this);
	}

	final void fillComboBox(JComboBox<Arrange> box) {
		// Only layouts sharing this id are offered; the one whose name matches this layout is
		// preselected when present.
		List<Arrange> list = arranges.stream().filter(arrg -> arrg.m_id.equals(m_id)).collect(Collectors.toList());
		box.setModel(new ItemListModel<Arrange>(list));
		list.stream().filter(l->m_name.equals(l.m_name)).findFirst().ifPresent(l-> box.setSelectedItem(l));
	}
	/**
	 * Load needs dialog to exist, which showDialog ensures; the file chooser is created lazily on
	 * the first action.
	 */
	final void handleAction(String which, Object item) {
		if (fileChooser == null) fileChooser = new PrintFileChooser(this, dir);
		switch (which) {
		case "Load":
			copyFrom((Arrange)item);
			dialog.validateOrReset(false);
			fileChooser.setFileFilter(docType.fileFilter);
			break;
		case "Save":
			FileFilter fileFilter = fileChooser.getFileFilter();
			// If the chooser's filter belongs to no DocType, docType keeps its previous value.
			Arrays.stream(DocType.values()).filter(type -> type.fileFilter == fileFilter).findFirst().ifPresent(l-> docType=l);
			this.m_name = item.toString();
			// A copy is stored so later edits to this layout do not change the saved entry; saving
			// ("X", "Wide") when that pair exists replaces it, otherwise it is appended.
			Arrange thisArrange = new Arrange();
			thisArrange.copyFrom(this);
			int ix = findIndex(this.m_id, this.m_name);
			if (ix < 0) arranges.add(thisArrange);
			else arranges.set(ix, thisArrange);
			dirty = true;
			break;
		case "Delete":
			// The Default entry is kept because the constructors fall back to it.
			if (item.toString().equals("Default")) {
				JOptionPane.showMessageDialog(dialog, res.getString("Cannot_delete"));
				break;
			}
			// Arrange does not override equals, so this removes that exact object from the list.
			arranges.remove((Arrange)item);
			dirty = true;
		}
	}
	public final void showDialog() {
		if (dialog == null) dialog = new ArrangeTree(this);
		dialog.validateOrReset(false);
		// The dialog's result is ignored, so closing it in any way runs validateOrReset(true)
		// afterwards.
		JOptionPane.showConfirmDialog(parent, dialog.contentPanel, ResourceHandler.String.BTN_MOD.toString(), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
		dialog.validateOrReset(true);
	}
	@Override
	public String toString() { return m_name; }

	/**
	 * Tracks which section of the active Xprint is being written and the page and column state;
	 * callers run startDocument, then resetSection, print and advanceSection per section, then
	 * finish.
	 */
	public class PrintJob {
		private final String name, suffix;
		private final BufferedImage image;
		private Arrange owner;
		private String outputPath;
		/**
		 * Starts true in startDocument and is cleared by printSection, so a page break only
		 * finishes a page that has received a section.
		 */
		private boolean pageStarted; // true until something is printed on the current page
		private boolean newPage; // set when the current section starts on a new page
		private DocumentWriter output = null;
		PrintJob(String name, String suffix, BufferedImage image) {
			columnCount = 1;
			Arrange.PrintJob.this.output = null;
			this.owner = Arrange.this;
			sectionIndex = 0;
			this.image = image;
			this.name = name;
			this.suffix = suffix;
		}
		/**
		 * Ends the last section and closes the writer, opening the result when auto is set and the
		 * writer has a file name; the cursor is reset even when nothing was opened.
		 */
		final void finish(boolean auto) throws IOException {
			if (output != null) {
				output.endSection();
				output.close();
				if (auto && output.getName() != null) {
					Desktop desktop = getDesktop();
					if (desktop != null) desktop.open(new File(output.getName()));
				}
				output = null;
			}
			if (parent != null)
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		/**
		 * Returns false with no output directory or when the user cancels the chooser; with a
		 * parent the chooser supplies print, path and format, otherwise the owner's settings are
		 * used.
		 */
		final boolean startDocument() throws IOException {
			if (dir == null) {
				outputPath = null;
				return false;
			}
			DocType fmt;
			Xprint thisPrint;

			if (parent != null) {
				if (owner.fileChooser == null)
					owner.fileChooser = new PrintFileChooser(owner, dir);
				thisPrint = owner.fileChooser.chooseFile(suffix, name);
				if (thisPrint == null) return false;
				outputPath = owner.fileChooser.selectedPath;
				fmt = owner.fileChooser.docType;
			} else {
				owner.printIndex = owner.indexOfSuffix(suffix);
				fmt = owner.getDocType();
				thisPrint = owner.prints[owner.printIndex];
				// For example dir "/out", name "report", suffix "A" and rtf give
				// "/out/report-A.rtf"; an empty suffix drops the dash.
				outputPath = dir+"/"+name+(thisPrint.suffix.length()>0?("-"+thisPrint.suffix):"")+"."+fmt.name();
			}
			if (Arrange.parent != null)
				Arrange.parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			switch(fmt)	{
			case rtf:
				output = new RtfWriter(owner, outputPath, thisPrint, image);
				break;
			case html:
				output = new HtmlWriter(owner, outputPath, thisPrint);
				break;
			case docx:
				output = (new DocxWriter(owner, outputPath, thisPrint));
				break;
			case pdf:
				output = (new PdfWriter(owner, outputPath, thisPrint));
				break;
			case direct:
				// Direct output reads previewMode from the owner's file chooser, so that chooser
				// must exist here.
				output = new BookPrintJob(owner, outputPath, thisPrint, image, owner.fileChooser.previewMode);
				break;
			default:
				throw new IllegalArgumentException("Unimplemented document type");
			}

			sectionIndex = 0;
			pageStarted = true;
			newPage = false;
//			 at left edge of table regardless of how many columns there are in first section
			if (thisPrint.sections.length > 0) {
				int si;
				// first section that has a width
				for (si = 0; thisPrint.sections[si].width == 0; si++) {
					if (si == thisPrint.sections.length - 1)
						throw new IllegalArgumentException(res.getString("NoPar"));
				}
				// Announcing a multi-column start here keeps columnCount in step, so the first
				// printSection sees no column change.
				if (thisPrint.sections[si].nCols > 1) {
					output.onLayoutChange(false, thisPrint.sections[si].nCols, thisPrint.sections[si].spCol);
					columnCount = thisPrint.sections[si].nCols;
				}
			}
			return true;
		}
		private int sectionIndex = 0;
		private int columnCount = 1;
		public final void resetSection() {
			sectionIndex = 0;
			// Picks up the first section's page-break flag so the next print honours it.
			newPage = owner.prints[owner.printIndex].sections[sectionIndex].nextPage;
		}

		public final boolean isSectionVisible() {
			if (owner.prints[owner.printIndex].sections[sectionIndex].width > 0)
				return true;
			return false;
		}
		/**
		 * Returns false at the last section without moving, but also after moving onto a
		 * zero-width section, e.g. widths 5, 0, 5 give false then true.
		 */
		public final boolean advanceSection() {
			if (sectionIndex == owner.prints[owner.printIndex].sections.length - 1)
				return false;
			sectionIndex++;
			newPage = owner.prints[owner.printIndex].sections[sectionIndex].nextPage;
			return isSectionVisible();
		}

		/**
		 * Returns null for a hidden section; a column change issues a layout change and cancels
		 * any pending page break, and IOExceptions are rethrown unchecked.
		 */
		private SectionRenderer printSection(String title, String tag, Xsection section, int static_) {
			if (section.width == 0) return null;
			try {
				if (title == null)
					title = section.localizedTitle();
				if (section.nCols != columnCount) {
					output.onLayoutChange(true, section.nCols, section.spCol);
					columnCount = section.nCols;
					newPage = false;
				}
				if (newPage)	{ // i.e. 'page starts with a new section'
					// A page is finished only if something was printed since the last break,
					// avoiding an empty page when a section starting on a new page comes first.
					if (!pageStarted) {
						output.endSection();
						output.finishPage();
					}
					pageStarted = true;
					newPage = false;
				}
				// Marks the page as holding content; every section also ends the previous one
				// before starting its own.
				pageStarted = false;
				output.endSection();
				return output.startSection(section, title, tag, static_);
			}	catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		public final SectionRenderer print(String title)	{
			// Renders the current section with an empty tag and static_ of 0.
			return printSection(title, "", owner.prints[owner.printIndex].sections[sectionIndex], 0);
		}
	}
	public final void runInBackground(String fname, Consumer<Arrange.PrintJob> processor)	{
		// The job has no suffix and no image, so indexOfSuffix picks the first print when
		// startDocument runs without a parent.
		PrintJob job = new PrintJob(fname, null, null);
		// worker that hands the job to the processor
		(new ArrangeClosure(this, parent, null, job, fname, processor, null)).start();
	}

	/**
	 * Stores the given splash on the arrange and returns it.
	 */
	static Splash access$000(Arrange arrange, Splash splash) {
		arrange.splash = splash;
		return splash;
	}

	/**
	 * Returns the splash stored on the arrange.
	 */
	static Splash access$100(Arrange arrange) {
		return arrange.splash;
	}

	/**
	 * Reports the static saveEnabled flag, which starts out true.
	 */
	static boolean access$200() {
		return saveEnabled;
	}

}

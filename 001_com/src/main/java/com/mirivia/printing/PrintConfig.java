package com.mirivia.printing;

import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.XmlParser;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.utils.AppUtils;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the print arrangements loaded from one XML source and writes them back only when changed.
 */
public final class PrintConfig {
    static {
    	new Character((char)0xb6);
    } 
    private static String dtdText;
    //	parametri del file di configurazione
    ResourceBundle bundle = null;
	private StorageItem storage = null;
    private boolean dirty = false, enabled = true;
    private File file = null;
    private final ArrayList<Arrange> arranges = new ArrayList<Arrange>();
    AppFrame owner;
    BufferedImage image = null;
    ImageIcon icon = null;
    Titled dialog = null;
    boolean withHeader = false;
    private Desktop desktop = null;
    /*
     * Le configurazioni sono distribuite in un unico file xml
     */
    public PrintConfig(AppFrame owner, File dir, StorageItem storage, URL imageUrl, ResourceBundle bundle, boolean withHeader) throws ParserConfigurationException, IOException, StorageException, SAXException {
        this.owner = owner;
        if(imageUrl != null) {
            icon = new ImageIcon(imageUrl);
            image = ImageIO.read(imageUrl);
        }
        this.dialog = owner instanceof Titled? (Titled)owner: null;
        this.bundle = bundle;
        this.withHeader = withHeader;
        dirty = false;
        // A null directory is allowed; a missing one is created.
        if((this.file = dir) != null && !this.file.exists()) {
            this.file.mkdirs();
        }
        // The owner acts as document filter only when it implements DocumentFilter2.
        load(owner instanceof DocumentFilter2? (DocumentFilter2)owner: null, storage);
    }
    private void load(DocumentFilter2 filter, Object source) throws ParserConfigurationException, IOException, StorageException, SAXException {
        // The DTD is built from a template with font defaults, document type names and the numbers
        // 5 and 1 filled in, and is kept in a static field shared by all instances.
        dtdText = MessageFormat.format(AppUtils.readResourceText("com/mirivia/printing/print.dtd"),
        	Arrange.Font.normal.def, Arrange.Font.header.def, Arrange.Font.table.def, Arrange.DocType.docx.name(), Arrange.DocType.rtf.name(), Arrange.DocType.pdf.name(), Arrange.DocType.html.name(), 5, 1);
        dirty = false;
        // Loads only once; an already filled list is kept as is.
        if(arranges.isEmpty()) {
            XmlParser parser = new XmlParser("http://java.sun.com/dtd/printing.dtd", dtdText);
            Document doc;
            // Only a StorageItem source is kept for save; any other source must be an InputStream.
            if(source instanceof StorageItem) {
                storage = (StorageItem)source;
                doc = parser.parse(storage);
            } else {
                doc = parser.parse((InputStream)source);
            }
            if(doc != null) {
                // A filter that accepts the document marks the set dirty, so the next save writes
                // it back.
                if(filter != null && filter.accept(doc)) {
                    dirty = true;
                }
                NodeList nodeList = (doc.getDocumentElement()).getChildNodes();
                for(int i = 0; i < nodeList.getLength(); i++) {
	            	// An arrangement that fails to transform is logged and skipped; the others
	            	// still load.
	            	try {
                		Arrange docStamps = Arrange.fromXml(this, (Element)nodeList.item(i));
						arranges.add(docStamps);
					} catch(TransformerException ex) {
						AppUtils.logError(ex);
					}
                }
            }
        }
    }
    /*
     * Salvataggio dell'insieme delle configurazioni come file Xml
     */
    public final void save() throws StorageException, ParserConfigurationException {
        // Writes only to writable storage and only after changes; dirty is cleared only once the
        // write returns.
        if(storage != null && storage.isWritable() && dirty) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element elem = (Element)doc.appendChild(doc.createElement("Arranges"));
            for(Arrange docStamps: arranges) {
				docStamps.writeXml(doc, (Element)elem.appendChild(doc.createElement("Arrange")));				            	
            }
            XmlParser.write(doc, storage, "http://java.sun.com/dtd/printing.dtd", false);
            dirty = false;
        }
    }
    
    final List<Arrange> findByName(String docName) {
    	return arranges.stream().filter(e-> e.arrangeId.equals(docName)).collect(Collectors.toList());
    }
    final Arrange getArrange(int index) {
        return arranges.get(index);
    }
    final void remove2(Arrange docStamps) {
        arranges.remove(docStamps);
        dirty = true;
    }
    /**
     * A negative index appends, otherwise the entry at that index is replaced.
     */
    final void put(Arrange docStamps, int index) {
        if(index < 0) {
            arranges.add(docStamps);
        } else {
            arranges.set(index, docStamps);
        }
        dirty = true;
    }
    /**
     * First position matching both arrangement id and print name, or -1.
     */
    final int indexOf(String docName, String print) {
    	return IntStream.range(0, arranges.size()).filter(i-> arranges.get(i).arrangeId.equals(docName) && arranges.get(i).getName().equals(print))
        	.findFirst().orElse(-1);
    }
    public final File getFile() {
        return file;
    }
    public final boolean isEnabled() {
        return enabled;
    }
	/**
	 * Looked up lazily; stays null where unsupported, and openFile then does nothing.
	 */
	final Desktop getDesktop() {
		if(desktop == null && Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
		}
		return desktop;
	}
    public final void openFile() {
        try {
            Desktop d;
            if((d = getDesktop()) != null) {
                d.open(file);
            }
        } catch(IOException ex) {
        }
    }
    public final void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}
}

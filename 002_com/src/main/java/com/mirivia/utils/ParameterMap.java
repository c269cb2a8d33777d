/*
 * A string-keyed map of typed values that can nest further maps, stored as XML. load parses a
 * storage item and readElement walks the root's children recursively, turning Param elements into
 * Boolean, Integer, Double, String, byte array or Long values and Params elements into child maps.
 * save builds a Parameters document and writeElement emits child maps before plain values,
 * recording each value's type so load can rebuild it.
 */
package com.mirivia.utils;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.XmlDocStore;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ParameterMap extends HashMap<String, Object> {

    /**
     * Array position picks the switch case in readElement, so reordering these names changes which
     * parser each Type value uses.
     */
    private static final String[] TYPE_NAMES = { "Boolean", "Integer", "Double",
                                                 "String", "Bytes", "Long" };
    /**
     * Returns null when the key is absent; a non-map value under the key throws
     * ClassCastException.
     */
    public final ParameterMap getChild(String s) {
        return (ParameterMap)super.get(s);
    }

    /**
     * The default i is returned only for a missing key; a stored value of another type, such as a
     * Long, throws ClassCastException instead of converting.
     */
    public final int getInt(String s, int i) {
        Object o = super.get(s);
        if (o == null) {
            return i;
        }
        return (Integer)o;
    }

    public final void setInt(String s, int i) {
        super.put(s, i);
    }

    public final byte[] getBytes(String s) {
        Object o = super.get(s);
        if (o == null) {
            return null;
        }
        return (byte[])o;
    }

    /**
     * Element order follows HashMap iteration, which is unspecified.
     */
    public final Object[] toValueArray() {
        return values().stream().toArray();
    }

    public final void load(StorageItem item) throws
      SAXException, IOException, ParserConfigurationException, StorageException {
        // The inline DTD puts Params before Param in each element, the order writeElement writes
        // them in.
        XmlDocStore store = new XmlDocStore("http://java.sun.com/dtd/parameters.dtd",
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
          "<!-- DTD for preferences -->"+
          "<!ELEMENT Parameters (Params*, Param*) >"+
          "<!ELEMENT Params (Params*, Param*) >"+
          "<!ATTLIST Params          Name CDATA #REQUIRED >"+
          "<!ELEMENT Param EMPTY >"+
          "<!ATTLIST Param          Name CDATA #REQUIRED"+
          "          Value CDATA #REQUIRED"+
          "          Type ( Boolean | Integer | Long | Double | String | Bytes ) #REQUIRED >");
        Document doc = store.parse(item);
        // Loaded entries are added to existing ones, overwriting equal keys and removing none.
        readElement(doc.getDocumentElement());
    }

    private void readElement(Element element) {
        NodeList list = element.getChildNodes();
        for (int i=0; i<list.getLength(); i++) {
            // Every child node is cast to Element, so any text or comment child throws
            // ClassCastException.
            Element e = (Element)list.item(i);
            String name = e.getAttribute("Name");
            // Any element not named Param is read as a nested map.
            if (e.getNodeName().equals("Param")) {
                String val = e.getAttribute("Value");
                String valType = e.getAttribute("Type");
                // A malformed number, e.g. Value "12x" with Type Integer, throws
                // NumberFormatException, which is swallowed, so only that entry is dropped and the
                // loop goes on.
                try {
                    // A Type naming none of the entries matches nothing and the entry is skipped;
                    // Type "Long" matches position 5 and stores Long.valueOf(val).
                    for (int j=0; j<TYPE_NAMES.length; j++) {
                        if (valType.equals(TYPE_NAMES[j])) {
                            switch (j) {
                            case 0:put(name, Boolean.valueOf(val)); break;
                            case 1:put(name, Integer.valueOf(val)); break;
                            case 2:put(name, Double.valueOf(val)); break;
                            case 3:put(name, val); break;
                            case 4:put(name, Utils.hexToBytes(val)); break;
                            case 5:put(name, Long.valueOf(val));
                            }
                            break;
                        }
                    }
                }
                catch (NumberFormatException e1) {}
            }
            else {
                // The child map is filled from its element before being stored under the Params
                // name.
                ParameterMap item = new ParameterMap();
                item.readElement(e);
                put(name, item);
            }
       }
   }

    public final void save(StorageItem item) throws StorageException,
                                                    ParserConfigurationException
    {
        // An empty map writes nothing at all.
        if (isEmpty()) {
            return;
        }

        Document doc = DocumentBuilderFactory.newInstance().
                                              newDocumentBuilder().newDocument();
        Element el = (Element)doc.appendChild(doc.createElement("Parameters"));
        writeElement(doc, el);
        // Uses the same DTD system identifier that load passes.
        XmlDocStore.write(doc, item, "http://java.sun.com/dtd/parameters.dtd",
                          false);
    }

    private void writeElement(Document doc, Element element) {
        // nested maps are written first, plain values after them
        forEach((i, o) -> {
            // Null values are never written, so they do not survive a save and load.
            if ((o != null) && (o instanceof ParameterMap)) {
                Element el = (Element)element.appendChild(
                                          doc.createElement("Params"));
                el.setAttribute("Name", i);
                ((ParameterMap)o).writeElement(doc, el);
            }
        });
        forEach((i, o) -> {
            if ((o != null) && !(o instanceof ParameterMap)) {
                Element el = (Element)element.appendChild(
                                          doc.createElement("Param"));
                el.setAttribute("Name", i);
                // Byte arrays are hex-encoded and tagged Bytes, matching the Utils.hexToBytes
                // decoding in load.
                if (o instanceof byte[]) {
                    el.setAttribute("Value", Utils.toHex((byte[])o));
                    el.setAttribute("Type", "Bytes");
                } else {
                    // For the boxed and String types, toString gives the text valueOf parses back,
                    // e.g. a Double 2.5 is written as "2.5".
                    el.setAttribute("Value", o.toString());
                    // strips the "java.lang." prefix from the class name
                    el.setAttribute("Type", o.getClass().getName().substring(10));
                }
            }
        });
    }

}

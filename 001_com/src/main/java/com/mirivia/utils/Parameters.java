/*
 * Holds a tree of named settings read from and written to an XML document: Param elements become
 * typed values and Params elements become nested Parameters maps. load validates against an inline
 * DTD through XmlParser and walks the root with readElement; save rebuilds a DOM with
 * writeElements and hands it to XmlParser.write. The typed getters cast what they find, so each
 * value must be stored under the type its getter expects.
 */
package com.mirivia.utils;

import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.XmlParser;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Parameters extends HashMap<String, Object> {

  /**
   * An entry's position picks the case in readElement's switch, so order here and the case numbers
   * must stay matched.
   */
  private static final String[] TYPE_NAMES = { "Boolean", "Integer", "Double", "String", "Bytes", "Long" };
  
	public final void load(StorageItem file) throws SAXException, IOException, ParserConfigurationException, StorageException {
		readElement(new XmlParser("http://java.sun.com/dtd/parameters.dtd",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- DTD for preferences --><!ELEMENT Parameters (Params*, Param*) ><!ELEMENT Params (Params*, Param*) ><!ATTLIST Params          Name CDATA #REQUIRED ><!ELEMENT Param EMPTY ><!ATTLIST Param          Name CDATA #REQUIRED          Value CDATA #REQUIRED          Type ( Boolean | Integer | Long | Double | String | Bytes ) #REQUIRED >")
		.parse(file).getDocumentElement());
	}

	private void readElement(Element parent) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Element item = (Element) nl.item(i);
			String name = item.getAttribute("Name");
			// Children named Param yield a typed value; any other child is read recursively as a
			// group into its own map, stored under its Name.
			if (item.getNodeName().equals("Param")) {
				String value = item.getAttribute("Value");
				String type = item.getAttribute("Type");
				// A number that fails to parse lands in the catch below and that Param is skipped,
				// leaving its name absent.
				try {
					// Type "Long" matches index 5 and is stored through Long.valueOf; a Type that
					// matches no entry stores nothing.
					for (int j = 0; j < TYPE_NAMES.length; j++) {
						if (type.equals(TYPE_NAMES[j])) {
							switch (j) {
							case 0:
								put(name, Boolean.valueOf(value));
								break;
							case 1:
								put(name, Integer.valueOf(value));
								break;
							case 2:
								put(name, Double.valueOf(value));
								break;
							case 3:
								put(name, value);
								break;
							case 4:
								put(name, Utils.hexToBytes(value));
								break;
							case 5:
								put(name, Long.valueOf(value));
								break;
							}
							break;
						}
					}
				} catch (NumberFormatException e) {
				}
			} else {
				Parameters sub = new Parameters();
				sub.readElement(item);
				put(name, sub);
			}
		}
	}

	private void writeElements(Document doc, Element parent) {
		forEach((name, value) -> {
			// The first pass writes only nested groups and the second only plain values, so every
			// Params element comes before its parent's Param elements, the order the DTD requires.
			if (value == null || !(value instanceof Parameters)) {
				return;
			}
			Element elem = (Element) parent.appendChild(doc.createElement("Params"));
			elem.setAttribute("Name", name);
			((Parameters) value).writeElements(doc, elem);
		});
		forEach((name, value) -> {
			if (value == null || (value instanceof Parameters)) {
				return;
			}
			Element item = (Element) parent.appendChild(doc.createElement("Param"));
			item.setAttribute("Name", name);
			if (value instanceof byte[]) {
				item.setAttribute("Value", Utils.toHex((byte[]) value));
				item.setAttribute("Type", "Bytes");
			} else {
				item.setAttribute("Value", value.toString());
				// substring(10) drops the ten characters of "java.lang.", so a java.lang.Integer
				// is written with Type Integer.
				item.setAttribute("Type", value.getClass().getName().substring(10));
			}
		});
	}

	public final void save(StorageItem file) throws StorageException, ParserConfigurationException {
		// An empty map writes nothing and leaves the file untouched.
		if (isEmpty()) {
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		writeElements(doc, (Element) doc.appendChild(doc.createElement("Parameters")));
		XmlParser.write(doc, file, "http://java.sun.com/dtd/parameters.dtd", false);
	}

	public final Parameters getChild(String name) {
		return (Parameters) get(name);
	}

	public final boolean getBoolean(String name, boolean def) {
		Object o = get(name);
		if (o == null) {
			return def;
		}
		// Unboxing cast: a stored value of another type throws ClassCastException instead of
		// returning def.
		return (boolean) o;
	}

	public final int getInt(String name, int def) {
		Object o = get(name);
		if (o == null) {
			return def;
		}
		return (int) o;
	}

	public final void setInt(String name, int value) {
		put(name, value);
	}

	public final String getString(String name) {
		Object o = get(name);
		if (o == null) {
			return null;
		}
		return (String) o;
	}

	public final byte[] getBytes(String name) {
		Object o = get(name);
		if (o == null) {
			return null;
		}
		return (byte[]) o;
	}

	public final Object[] toValueArray() {
		return values().stream().toArray();
	}
}

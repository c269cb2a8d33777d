package com.mirivia.storage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Reads the text of a child element
	 *
	 * @param parent the parent element
	 * @param tag the name of the child element
	 * @return the text of the first child element with that name, an empty
	 * string if there is none
	 */
	public static String readText(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
				return n.getTextContent();
			}
		}
		return "";
	}
}

package com.mirivia.printing;

import org.w3c.dom.Document;

/**
 * Checks (and mends) the print configuration document as it is loaded.
 */
public interface DocumentFilter2 {
	/**
	 * @param document the configuration document
	 * @return true if the document was changed, so that it is saved again
	 */
	boolean accept(Document document);
}

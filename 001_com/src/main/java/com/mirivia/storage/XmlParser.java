package com.mirivia.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes XML documents. A parser built with a DTD validates the
 * documents against it, the DTD text being given in place of its system id.
 */
public final class XmlParser {
	private final String dtdSystemId;
	private final String dtdText;
	private final boolean trim;

	/**
	 * A parser that validates the documents against the given DTD and drops
	 * the whitespace between elements
	 *
	 * @param dtdSystemId the system id the documents name in their DOCTYPE
	 * @param dtdText the text of the DTD
	 */
	public XmlParser(String dtdSystemId, String dtdText) {
		this.dtdSystemId = dtdSystemId;
		this.dtdText = dtdText;
		this.trim = true;
	}

	/**
	 * A parser without a DTD
	 *
	 * @param trim true to drop comments and the text nodes made only of
	 * whitespace
	 */
	public XmlParser(boolean trim) {
		this.dtdSystemId = null;
		this.dtdText = null;
		this.trim = trim;
	}

	private DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(dtdText != null);
		dbf.setIgnoringElementContentWhitespace(trim);
		dbf.setIgnoringComments(trim);
		// external general entities a document declares are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		if (dtdText == null) {
			// the DTD a document names is not fetched
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		if (dtdText != null) {
			db.setEntityResolver((publicId, systemId) -> dtdSystemId.equals(systemId) ? new InputSource(new StringReader(dtdText)) : null);
			db.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			});
		}
		return db;
	}

	private Document trimmed(Document doc) {
		if (trim) {
			trim(doc.getDocumentElement());
		}
		return doc;
	}

	private static void trim(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				trim(child);
			}
			child = next;
		}
	}

	public Document parse(InputStream in) throws StorageException {
		try (InputStream input = in) {
			return trimmed(newBuilder().parse(input));
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new StorageException(e);
		}
	}

	public Document parse(StorageItem item) throws StorageException {
		return parse(item.getInputStream());
	}

	public Document parse(String path) throws StorageException {
		try {
			return trimmed(newBuilder().parse(new File(path)));
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new StorageException(path, e);
		}
	}

	private static void transform(Document doc, String dtdSystemId, boolean indent, Result result) throws StorageException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (dtdSystemId != null) {
				t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdSystemId);
			}
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			t.transform(new DOMSource(doc), result);
		} catch (TransformerException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Writes a document into a storage item
	 *
	 * @param doc the document
	 * @param item the item
	 * @param dtdSystemId the system id of the DTD named in the DOCTYPE
	 * @param indent whether the output is indented
	 * @throws StorageException
	 */
	public static void write(Document doc, StorageItem item, String dtdSystemId, boolean indent) throws StorageException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transform(doc, dtdSystemId, indent, new StreamResult(out));
		item.writeBytes(out.toByteArray());
	}

	/**
	 * Writes a document into a file
	 *
	 * @param doc the document
	 * @param path the path of the file
	 * @param dtdSystemId the system id of the DTD named in the DOCTYPE
	 * @throws StorageException
	 */
	public static void writeDocument(Document doc, String path, String dtdSystemId) throws StorageException {
		transform(doc, dtdSystemId, true, new StreamResult(new File(path)));
	}
}

/*
 * Prints a two-column price table through Arrange.PrintJob into each output format, then parses
 * the written file to check its structure and how it carries a row with braces, angle brackets, an
 * ampersand, parentheses and an accented letter. print writes an empty Arranges configuration,
 * builds a PrintConfig on a file storage item, sets the document type and the first section's
 * width, starts the job, writes two rows and finishes, returning doc/Listino.<type> under the
 * temporary folder. Each test then reads that file back in the way its format needs.
 */
package com.mirivia.printing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirivia.storage.StorageFactory;

class WritersTest
{
	@TempDir
	Path dir;

	/** Prints a two-column table as TableModelSb does, with no owner frame (the file name then comes from the configuration), and returns the file */
	private File print(Arrange.DocType type) throws Exception
	{
		return print(type, 5);
	}

	/** The same, on a table of the given width in fifths of the page's */
	private File print(Arrange.DocType type, int width) throws Exception
	{
		Path cfg = dir.resolve("print.xml");
		Files.writeString(cfg, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE Arranges SYSTEM \"http://java.sun.com/dtd/printing.dtd\"><Arranges/>");
		// Output goes to the doc folder; the configuration is read through a plain file storage
		// factory.
		PrintConfig config = new PrintConfig(null, dir.resolve("doc").toFile(),
				new StorageFactory.FactoryCreator(StorageFactory.FactoryType.file, "", null)
						.create(null, false, -1, null).itemAt(cfg.toString()),
				null, ResourceBundle.getBundle("com.mirivia.utils.Res"), false);
		Arrange arrange = new Arrange(config, Collections.singletonList(new ColumnDef[] {
				new ColumnDef("Articolo", 0, 0, -1), new ColumnDef("Prezzo", 1, 1, -1) }), null);
		arrange.setDocType(type);
		// Width in fifths of the page: 5, the default of the one-argument print, is full width.
		arrange.prints[0].sections[0].width = width;
		// as Arrange.print does in its worker, less the opening of the document in the desktop's viewer
		Arrange.PrintJob job = arrange.new PrintJob("Listino", null, null);
		assertTrue(job.start2());
		RowWriter rows = job.writeCurrent("");
		rows.addRow("Vite M6", "0,25");
		rows.addRow("Dado {M8} <zinc & co> (x) perch\u00e9", "0,40");
		job.finish(false);
		// The extension is the type's name, so pdf writes Listino.pdf.
		File out = dir.resolve("doc/Listino." + type.name()).toFile();
		assertTrue(out.length() > 0, out + " written");
		return out;
	}

	@Test
	void pdf() throws Exception
	{
		byte[] pdf = Files.readAllBytes(print(Arrange.DocType.pdf).toPath());
		// ISO-8859-1 maps each byte to one char, so string offsets equal the byte offsets the xref
		// table records.
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1."));
		assertTrue(text.endsWith("%%EOF\n"), "the PDF ends with %%EOF");
		// The xref keyword begins one char after the newline found.
		int xref = text.lastIndexOf("\nxref\n") + 1;
		// The number after "startxref\n" (10 chars) must be that offset.
		assertEquals(xref, Integer.parseInt(text.substring(text.lastIndexOf("startxref\n") + 10).split("\n")[0]));
		// entries[1] is the subsection header "0 N", entries[2] object 0, entries[2 + obj] object
		// obj, whose first 10 chars are its byte offset; each object from 1 to N-1 must begin
		// there.
		String[] entries = text.substring(xref).split("\n");
		for (int obj = 1; obj < Integer.parseInt(entries[1].split(" ")[1]); obj++)
			assertTrue(text.startsWith(obj + " 0 obj", Integer.parseInt(entries[2 + obj].substring(0, 10))), "xref of " + obj);
		StringBuilder content = new StringBuilder();
		for (int at = 0; (at = text.indexOf("/FlateDecode>>stream\n", at)) >= 0;)
		{
			// 21 is the length of "/FlateDecode>>stream\n"; the bytes up to "\nendstream" are
			// inflated and added to the text searched below.
			int start = at += 21;
			content.append(new String(new InflaterInputStream(new ByteArrayInputStream(pdf, start, text.indexOf("\nendstream", start) - start))
					.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
		assertTrue(content.indexOf("(Vite M6)Tj") >= 0 && content.indexOf("(0,40)Tj") >= 0, content.toString());
		// Inside a PDF string parentheses are escaped with a backslash, while the accented letter
		// stays one Latin-1 byte.
		assertTrue(content.indexOf("(Dado {M8} <zinc & co> \\(x\\) perch\u00e9)Tj") >= 0, "brackets escaped, Latin-1 kept");
	}

	@Test
	void rtf() throws Exception
	{
		String rtf = Files.readString(print(Arrange.DocType.rtf).toPath(), StandardCharsets.US_ASCII);
		assertTrue(rtf.startsWith("{\\rtf"));
		assertTrue(rtf.contains("Vite M6") && rtf.contains("0,40"));
		assertTrue(rtf.contains("Dado \\{M8\\} <zinc & co> (x) perch\\u233"), "braces escaped, & kept, accents as \\u");
		// Escaped backslashes are removed first so that a brace after one is still counted; the
		// remaining group braces must balance.
		String bare = rtf.replace("\\\\", "").replace("\\{", "").replace("\\}", "");
		assertEquals(bare.chars().filter(c -> c == '{').count(), bare.chars().filter(c -> c == '}').count());
	}

	@Test
	void rtfTableNarrowerThanThePageIsCentred() throws Exception
	{
		String rtf = Files.readString(print(Arrange.DocType.rtf, 4).toPath(), StandardCharsets.US_ASCII);
		Matcher row = Pattern.compile("\\\\trleft(\\d+)[^\\n]*\\\\cellx\\d+[^\\n]*\\\\cellx(\\d+)").matcher(rtf);
		assertTrue(row.find(), rtf);
		// four fifths of the width: a tenth on each side
		assertEquals(9 * Long.parseLong(row.group(1)), Long.parseLong(row.group(2)), 9, row.group());
	}

	@Test
	void html() throws Exception
	{
		String html = Files.readString(print(Arrange.DocType.html).toPath(), StandardCharsets.ISO_8859_1);
		// The first row's two cells must appear in order inside the table.
		assertTrue(html.matches("(?is).*<table.*<td[^>]*>Vite M6</td>\\s*<td[^>]*>0,25</td>.*</table>.*"), html);
		// Angle brackets and ampersand become entities and the accent &#233;, while braces and
		// parentheses stay as typed.
		assertTrue(html.contains(">Dado {M8} &lt;zinc &amp; co&gt; (x) perch&#233;</"));
	}

	@Test
	void docx() throws Exception
	{
		try (ZipFile zip = new ZipFile(print(Arrange.DocType.docx)))
		{
			assertNotNull(zip.getEntry("[Content_Types].xml"));
			assertNotNull(zip.getEntry("_rels/.rels"));
			byte[] xml = zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes();
			org.w3c.dom.NodeList cells = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getElementsByTagName("w:tc");
			// item(2) is the first cell of the first data row and item(4) that of the second.
			assertEquals(6, cells.getLength(), "header and two rows of two cells");
			assertEquals("Vite M6", cells.item(2).getTextContent());
			assertEquals("Dado {M8} <zinc & co> (x) perch\u00e9", cells.item(4).getTextContent());
			String rels = new String(zip.getInputStream(zip.getEntry("word/_rels/document.xml.rels")).readAllBytes(), StandardCharsets.UTF_8);
			// Every r:id or r:embed used in document.xml must have a matching Id in the document's
			// relationships part.
			Matcher ids = Pattern.compile("r:(?:id|embed)=\"([^\"]+)\"").matcher(new String(xml, StandardCharsets.UTF_8));
			while (ids.find())
				assertTrue(rels.contains("Id=\"" + ids.group(1) + "\""), "relationship " + ids.group(1));
		}
	}
}

/*
 * Writes a PDF file page by page. layoutPage with newSection writes the header and reserves object
 * numbers 1 to n for the n fonts and n+1 for the Pages object. Each later call writes the page's
 * pending images, its content stream built from the queued operations, and a page object. close
 * writes the last page, then the fonts, the Pages tree, the embedded font data, the catalog, the
 * info object, the cross-reference table and the trailer.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.Utils;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class PdfWriter extends PageContentWriter {
	/**
	 * Content streams are Flate-compressed unless the system property printing.flate is set to
	 * true.
	 */
	private static final boolean compress = !Boolean.getBoolean("printing.flate");
	private static final String[] fontNames = {
		"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"
	};

	private int pagesObjectId, objectCount, imageCount;
	private final ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
	private final Deflater deflater = new Deflater(4);
	/**
	 * Byte position of each object, indexed by object number and read by the xref table; index 0
	 * stays unused.
	 */
	private final ArrayList<Long> offsets = new ArrayList<>();
	private OutputStream contentStream;
	
	PdfWriter(Arrange arrange, String fileName, Xprint xprint) throws IOException {
		super(arrange, fileName, xprint);
		operations = new ArrayList<>();
		imageCount = 0;

		init();
	}
	
	@Override
	final Class<? extends RowWriter> getRowWriterClass() {
		return TableRenderer.class;
	}
	
	private void beginObject(int num) throws IOException {
		// Objects are not written in number order, since images are numbered ahead and fonts and
		// Pages are written in close, so the list is first padded with nulls up to num.
		while ( offsets.size() < (num + 1) )
			offsets.add(null);
		
		offsets.set(num, this.getPosition());
		write(String.format(Locale.US, "%d 0 obj\n", num));
	}
	
	private void beginNextObject() throws IOException {
		beginObject(++objectCount);
	}
	
	private void writeContent(String value) throws IOException {
		byte[] data = value.getBytes(latin9);

		for ( int i = 0; i < data.length; ++i )
			if ( data[i] == -92 ) // = char a4 representation
				data[i] = (byte)128; // = char 80 representation

		contentStream.write(data);
	}
	
	@Override
	final void layoutPage(boolean newSection, boolean endDocument) throws IOException {
		if ( newSection ) {
			// With 2 fonts, objects 1 and 2 are kept for them and 3 for Pages, and objectCount
			// starts at 3, so the next object is 4.
			pagesObjectId = fonts.size() + 1;
			objectCount   = pagesObjectId;

			// file header
			write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		} else {
			for ( ImageData img : images ) {
				// colorDepth holds the object number reserved in writeImage for the RGB data; the
				// next number holds the alpha channel, linked as its SMask.
				beginObject(img.colorDepth);
				
				write(String.format(Locale.US, 
						"<</Type/XObject/ColorSpace/DeviceRGB/SMask %d 0 R/Subtype/Image/BitsPerComponent 8/Width %d/Length %d/Height %d>>stream\n", 
						img.colorDepth + 1, img.width, img.data.length, img.height));
				write(img.data);
				write("\nendstream\nendobj\n");
				beginObject(img.colorDepth + 1);
				
				write(String.format(Locale.US, 
						"<</Type/XObject/ColorSpace/DeviceGray/Subtype/Image/BitsPerComponent 8/Width %d/Length %d/Height %d>>stream\n", 
						img.width, img.alphaData.length, img.height));
				write(img.alphaData);
				write("\nendstream\nendobj\n");
			}
		
			contentBuffer.reset();

			if ( compress )
				contentStream = new DeflaterOutputStream(contentBuffer, deflater);
			else
				contentStream = contentBuffer;
			
			for ( PrintContent op : operations ) 
				writeContent(op.header());
			
			// Closing the deflating stream flushes the compressed bytes; reset lets the same
			// Deflater, like the reset buffer, serve the next page.
			if ( compress ) {
				contentStream.close();
				deflater.reset();
			}

			byte[] binData;
			binData = contentBuffer.toByteArray();
			operations.clear();
			
			// The content stream gets number k and the page object k+1, so the page's Contents
			// entry objectCount - 1 points back to it.
			beginNextObject();
			
			write(String.format(Locale.US, "<</Length %d%s>>stream\n", binData.length, compress ? "/Filter/FlateDecode" : ""));
			
			write(binData);
			write("\nendstream\nendobj\n");
			beginNextObject();
			write(String.format(Locale.US, "<</Parent %d 0 R/Contents %d 0 R/Type/Page/Resources<<", 
					pagesObjectId, objectCount - 1));
			
			if ( !images.isEmpty() || (logos[0] != null) || (logos[1] != null) ) {
				write("/XObject<<");
		
				// Logos are named first, then the other images with the logos skipped, so no logo
				// is listed twice.
				for ( ImageData logo : this.logos )
					if ( logo != null )
						write(String.format(Locale.US, "/img%d %d 0 R", logo.id, logo.colorDepth));
			
				for ( ImageData img : images )
					if ( img != logos[0] && img != logos[1] )
						write(String.format(Locale.US, "/img%d %d 0 R", img.id, img.colorDepth));
					
				write(">>");
			}
			
			write("/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]/");
			images.clear();
		
			pageIndices.add(objectCount);
			write("Font<<");
			
			// Every page lists all fonts as /F1 to /Fn, pointing to objects 1 to n.
			for ( int i = 0; i < fonts.size(); ++i ) 
				write(String.format(Locale.US, "/F%d %d 0 R", i + 1, i + 1));
			
			write(String.format(Locale.US,  ">>>>/MediaBox[0 0 %.0f %.0f]>>\nendobj\n", xprint.pageFormat.getWidth(), xprint.pageFormat.getHeight()));
		}
		
		if ( endDocument ) 
			super.layoutPage(newSection, endDocument);
	}

	@Override
	final void close() throws IOException {
		// Writes the last page's pending content before the document-level objects.
		layoutPage(false, false);
		
		int i;
		
		// date
		String date;
		date = DateTimeFormatter
				.ofPattern("yyyyMMddHHmmss", Locale.getDefault())
				.format(LocalDateTime.now());
		// The last two digits are put between apostrophes and D: is prefixed, giving
		// D:yyyyMMddHHmm'ss'.
		date = date.substring(0, date.length() - 2) + "'" + date.substring(date.length() - 2) + "'";
		date = "D:" + date;

		ArrayList<PdfFont> fonts = new ArrayList<>();
		for ( i = 0; i < this.fonts.size(); ++i ) {
			Font f;
			PdfFont pdf = PdfFont.c(f = this.fonts.get(i));
			beginObject(i + 1);
			
			// Without a PdfFont, a standard Type1 font is chosen from fontNames by Font style:
			// PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3.
			if ( pdf != null ) {
				fonts.add(pdf);
				// The number passed to v is objectCount + fonts.size(), the same number the
				// matching entry gets from beginNextObject in the embedded-font loop, because
				// objectCount does not change before then.
				write(pdf.v(objectCount + fonts.size()) + "\nendobj\n");
			} else 
				write(String.format(Locale.US, "<</BaseFont/%s/Type/Font/Encoding/WinAnsiEncoding/Subtype/Type1>>\nendobj\n", fontNames[f.getStyle()]));
		}

		// pages
		beginObject(pagesObjectId);
		write(String.format(Locale.US, "<</mirivia(2.1.1)/Type/Pages/Count %d/Kids[", pageIndices.size()));
		
		for ( i = 0; i < pageIndices.size(); ++i ) {
			if (i > 0) 
				write(" ");
			
			write(String.format(Locale.US, "%d 0 R", pageIndices.get(i)));
		}
		
		write("]>>\nendobj\n");
		
		// Embedded fonts
		for ( i = 0; i < fonts.size(); ++i ) {
			PdfFont f = fonts.get(i);
			beginNextObject();
			write(f.bv() + "\nendobj\n");
		}
		
		//root
		beginNextObject();
		write(String.format(Locale.US, "<</Type/Catalog/Pages %d 0 R>>\nendobj\n", pagesObjectId));
		beginNextObject();
		write(String.format(Locale.US, "<</Producer(Micruo)/ModDate(%s)/CreationDate(%s)>>\nendobj\n", date, date));

		// xref & trailer
		long xrefOffset;
		xrefOffset = this.getPosition();
		// Entry 0 is the free-list head; the rest come from offsets in object-number order.
		write(String.format(Locale.US, "xref\n0 %d\n0000000000 65535 f \n", offsets.size()));
	
		for ( i = 1; i < offsets.size(); ++i ) 
	      write(String.format(Locale.US, "%010d 00000 n \n", this.offsets.get(i)));
	   
		// After the loops, objectCount - 1 is the catalog and objectCount the info object; Size
		// adds one for object 0.
		write(String.format(Locale.US, "trailer\n<</Root %d 0 R/ID [", objectCount - 1));
		
		for ( i = 0; i < 2; ++i ) {
	   	   write("<");
	   	   write(Utils.randomToken(16));
	   	   write(">");
	    }
		
		write(String.format(Locale.US, "]/Info %d 0 R/Size %d>>\n", objectCount, objectCount + 1));
		write(String.format(Locale.US, "startxref\n%d\n%%%%EOF\n", xrefOffset));

		super.close();
	}

	/**
	 * Escapes the characters that delimit or escape a PDF literal string: the parentheses and the
	 * backslash.
	 */
	@Override
	final String encode(String s) {
		StringBuilder buff = new StringBuilder();
		
		for ( int i = 0; i < s.length(); ++i ) 
			switch ( s.charAt(i) ) {
			case '(':
				buff.append("\\(");
				break;

			case ')':
				buff.append("\\)");
				break;

			case '\\':
				buff.append("\\\\");
				break;

			default:
				buff.append(s.charAt(i));
				break;
			}
		
		if ( buff.length() == 0 ) 
			return " ";
		else
			return buff.toString();
	}
	
	@Override
	final String formatText(StyledText text, boolean euro) {
		return encode(text.toString());
	}

	@Override
	final void writeImage(BufferedImage img, ImgWriter.Format format, int quality) throws IOException {
		ImageData data = new ImageData();
		// Two numbers are reserved now, for the RGB data and its alpha mask, so no later object
		// takes them before layoutPage writes the image.
		data.colorDepth = ++objectCount;
		++objectCount;
		data.id = imageCount++;
		data.width  = img.getWidth();
		data.height = img.getHeight();

		int[] alphaData = img.getRGB(0, 0, data.width, data.height, null, 0, data.width);
		data.data = new byte[alphaData.length * 3];
		data.alphaData = new byte[alphaData.length];

		// Each ARGB pixel is split, so 0x80FF0000 gives alpha 0x80 and RGB bytes FF 00 00.
		for ( int i = 0; i < alphaData.length; ++i ) {
			data.alphaData[i] = (byte)(alphaData[i] >> 24);
			
			data.data[3 * i]     = (byte)(alphaData[i] >> 16);
			data.data[3 * i + 1] = (byte)(alphaData[i] >> 8);
			data.data[3 * i + 2] = (byte)(alphaData[i]);
		}
		
		images.add(data);
	}
}

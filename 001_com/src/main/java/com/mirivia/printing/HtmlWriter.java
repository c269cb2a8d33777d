/*
 * Writes a report as one HTML page. The constructor opens the document with an ISO-8859-15 header
 * and the encoded title. Text is escaped by encode, images are saved as separate files and linked,
 * and close ends the body before the base close.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public final class HtmlWriter extends DocumentWriter {
	private int imageIndex = 0;

	HtmlWriter(Arrange arrange, String fileName, Xprint xprint) throws IOException {
		super(arrange, fileName, xprint);
		
		write("<html>\n");
		write("<head>\n");
		write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-15\">\n");
		write("<title>" + encode(this.xprint.getTitle(arrange.repository)) + "</title>\n");
		write("</head>\n");
		write("<body>\n");
	}

	@Override
	final void writeItem(Object value, double w, int formatIdx) throws IOException {
		write("<p>" + encode(value.toString()) + "</p>" + '\n');
	}
	
	@Override
	final void close() throws IOException {
		write("</body>\n");
		write("</html>\n");
	   
		super.close();
	}
	
	/**
	 * Escapes markup characters, turns newlines into <br> and writes every character from 128 up
	 * as a decimal reference, so é becomes &#233;.
	 */
	@Override
	final String encode(String s) {
		StringBuilder buff = new StringBuilder();
		String closing = "";
		
		for ( int i = 0; i < s.length(); ++i ) 
			switch ( s.charAt(i) ) {
			case '\n':
				buff.append("<br>");
				break;

			case '<':
				buff.append("&lt;");
				break;

			case '>':
				buff.append("&gt;");
				break;

			case '&':
				// the codes &#b, &#i, &#u open bold, italic, underline and &#p closes them, as in the RTF and DOCX writers
				int code = i + 2 < s.length() && s.charAt(i + 1) == '#' ? "biup".indexOf(s.charAt(i + 2)) : -1;
				if (code < 0)
					buff.append("&amp;");
				else {
					buff.append(code < 3 ? "<" + s.charAt(i + 2) + ">" : closing);
					// closing holds the end tags of the open styles, innermost first, and p emits
					// and clears them; "a&#bb&#iI&#pc" gives "a<b>b<i>I</i></b>c", and any styles
					// still open are closed at the end.
					closing = code < 3 ? "</" + s.charAt(i + 2) + ">" + closing : "";
					i += 2;
				}
				break;
			
			default:
				if (s.charAt(i) < 128)
					buff.append(s.charAt(i));
				else
					buff.append("&#").append(Integer.toString(s.charAt(i))).append(";");
				break;
			}
		
		return buff.append(closing).toString();
	}

	static String styleTags(EnumSet<StyledText.Style>  styles, boolean end) {
		StringBuilder builder = new StringBuilder();
		
		if ( styles.contains(StyledText.Style.boldStyle) ) 
			builder.append("<").append(end ? "/" : "").append("b>");
		
		if ( styles.contains(StyledText.Style.italicStyle) ) 
			builder.append("<").append(end ? "/" : "").append("i>");
		
		if ( styles.contains(StyledText.Style.underlineStyle) ) 
			builder.append("<").append(end ? "/" : "").append("u>");
		
		return builder.toString();
	}
	
	@Override
	final String formatText(StyledText text, boolean euro) {
		return styleTags(text.styles, false) + encode(text.toString()) + styleTags(text.styles, true);
	}
	
	@Override
	final void writeImage(BufferedImage img, ImgWriter.Format format, int quality) throws IOException {
		File f;
		(f = new File(name + "_" + ext)).mkdirs();

		String filePath;
		File file = new File(filePath = name + "_" + ext + File.separator + "img" + imageIndex++ + "." + format.ext);
	
		ImgWriter.getInstance();
		ImgWriter.write(img, file, format, quality);

		write("<img src=\"file://" + filePath + "\">");
	}

	@Override
	final Class<? extends RowWriter> getRowWriterClass() {
		return HtmlTableWriter.class;
	}

}

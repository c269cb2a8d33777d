/*
 * Builds an RTF document as text. The constructor writes the whole prolog: the code page, then
 * font, color and style tables, page geometry, an optional background picture, section defaults,
 * and the header and footer. After that, the DocumentWriter callbacks (beginRow, writeItem,
 * writeImage, startPage) add body content, and close ends the outer group. The constructor fills
 * styleNames, which setFont and the &#p marker in encode reuse. Tables go to TableRowWriter, which
 * calls back into write, encode and setFont. Every point value is multiplied by scale to get
 * twips.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.Utils;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Writes the arranged document in RTF format.
 */
public final class RtfWriter extends DocumentWriter
{
	/**
	 * Holds one paragraph-format string per Arrange.Font, in ordinal order, as built by the
	 * stylesheet loop. setFont and encode look entries up by index, so neither can run before that
	 * loop has finished; writeHeaderFooter is called after it for this reason.
	 */
	private ArrayList<String> styleNames = new ArrayList<>();

	/**
	 * @param data reference to a source {@link Arrange} object.
	 * @param destination String that identifies the output destination.
	 * For file such parameter will be a file name, for printer will be a printer name.
	 * @param sp style parameters that affect and controls the appearance of the printed matter.
	 * @param background Image that should be used as background. NULL if no background.
	 * @throws IOException If an Exception occurs while writing to the specified destination.
	 */
	RtfWriter(Arrange data, String destination, Xprint sp, BufferedImage background) throws IOException 
	{
		super(data, destination, sp);
		scale=20; // Twips per point

		// If file.encoding names a windows-NNNN charset, its numeric suffix becomes the ANSI code
		// page; for example, windows-1251 gives \ansicpg1251. An unknown or missing property makes
		// forName throw, which leaves charset null and selects 1252.
		write("{\\rtf1\\ansi\\ansicpg");
		Charset charset=null;
		try
		{
			charset=Charset.forName(System.getProperty("file.encoding"));
		}
		catch(Exception ignore) {}
		if(charset!=null&&charset.name().startsWith("windows-"))
			write(charset.name().substring("windows-".length()));
		else
			write("1252");
		write("\\uc1 \\deff0\\deflang1040");
		write("\\deflangfe1040");
		// Font table
		write("{\\fonttbl");
		// Each Arrange.Font becomes font \fN, where N is its ordinal, and its description is
		// decoded from the m_fonts entry at the same index.
		for(Arrange.Font df: Arrange.Font.values())
		{
			Font font=Font.decode(xprint.m_fonts[df.ordinal()]);
			write("{\\f"+Integer.toString(df.ordinal()));
			write("\\f"+font.getFamily());
			write("\\fcharset0\\fprq2 "+font.getFontName()+";}");
		}
		write("}");
		// Color Table
		writeColorTable();
		// Style Sheet
		write("{\\stylesheet");
		// Non-normal fonts get style number \sN and 240/60 twips of space before and after; the
		// normal font gets 240 twips after only when interLeave is set. \fs counts half-points, so
		// a 12 pt font writes \fs24. The string is stored in styleNames before the trailing space
		// and the \sbasedon and \snext words are added.
		for(Arrange.Font df: Arrange.Font.values())
		{
			Font font=Font.decode(xprint.m_fonts[df.ordinal()]);
			String sss=df.rtf;
			StringBuilder ss=new StringBuilder();
			if(!df.equals(Arrange.Font.normal))
			{
				ss.append("\\s").append(Integer.toString(df.ordinal()));
				ss.append("\\sb240\\sa60");
			}
			else if(xprint.interLeave)
				ss.append("\\sa240");
			ss.append("\\keepn\\nowidctlpar\\widctlpar\\adjustright ");
			ss.append("\\f").append(Integer.toString(df.ordinal()));
			ss.append(font.isBold() ? "\\b" : "\\plain");
			ss.append("\\fs").append(Integer.toString(2*font.getSize()));
			ss.append("\\language1040");
			styleNames.add(ss.toString());
			ss.append(' ');
			// The list already holds the current entry, so only the second and later entries are
			// based on style 0.
			if(styleNames.size()>1)
				ss.append("\\sbasedon0 ");
			ss.append("\\snext0 ").append(sss).append(";}");
			write('{'+ss.toString());
		}
		write("}");
		// Page size, margins and orientation
		write("\\paperw"+Long.toString(Math.round(scale*xprint.pageFormat.getWidth()))+
			"\\paperh"+Long.toString(Math.round(scale*xprint.pageFormat.getHeight()))+
			"\\margl"+Long.toString(Math.round(scale*xprint.pageFormat.getImageableX()))+
			"\\margr"+Long.toString(Math.round(scale*(xprint.pageFormat.getWidth()-xprint.pageFormat.getImageableWidth()-xprint.pageFormat.getImageableX())))+
			"\\margt"+Long.toString(Math.round(scale*xprint.pageFormat.getImageableY()))+
			"\\margb"+Long.toString(Math.round(scale*(xprint.pageFormat.getHeight()-xprint.pageFormat.getImageableHeight()-xprint.pageFormat.getImageableY())))+
			(xprint.pageFormat.getOrientation()==PageFormat.LANDSCAPE ? "\\landscape" : "")+
			" \n\\widowctrl\\ftnbj\\aenddoc\\hyphcaps0\\viewkind1\\viewscale90");
		// The background becomes a full-page shape filled with a PNG picture. Passing dpi -1 makes
		// writePicture use 96 dpi.
		if(background!=null)
		{
		    write("\\viewbksp1 ");
			write(" \\fet0{\\*\\background {\\shp{\\*\\shpinst\\shpleft0\\shptop0\\shpright0\\shpbottom0\\shpfhdr0\\shpbxmargin\\shpbxignore"+
				 "\\shpbymargin\\shpbyignore\\shpwr0\\shpwrk0\\shpfblwtxt1\\shpz0\\shplid1025{\\sp{\\sn shapeType}{\\sv 1}}{\\sp{\\sn fFlipH}{\\sv 0}}"+
				 "{\\sp{\\sn fFlipV}{\\sv 0}}{\\sp{\\sn fillType}{\\sv 3}}{\\sp{\\sn fillBlip}{\\sv ");
			writePicture(background,false,ImgWriter.Format.PNG,-1);
			write("}}}}");
		}
		else
			write("\\fet0");
		write("\\sectd ");
		write("\\linex0");
		write("\\headery500");
		// Footer distance is set only when the left footer slot has a style other than None.
		if(xprint.ftLeft!=Xprint.Style.None)
			write("\\footery600");
		write("\\sectdefaultcl \\pard\\plain ");
		// These calls write the header and then the footer, and they leave the decoration height
		// in posX and posY.
		writeHeaderFooter(false);
		writeHeaderFooter(true);
	}
	
	/**
	 * Color index 0 is the automatic color, made by the leading semicolon. Each non-Default
	 * SectionColor follows in declaration order, and white is always last.
	 */
	private void writeColorTable() throws IOException
	{
		write("{\\colortbl;");
		for(Xsection.SectionColor color: Xsection.SectionColor.values())
		{
			if(!color.equals(Xsection.SectionColor.Default))
				write(MessageFormat.format("\\red{0}\\green{1}\\blue{2};",color.getRed(),color.getGreen(),color.getBlue()));
		}
		write("\\red255\\green255\\blue255;}\r\n");
	}
	
	@Override
	final void beginRow(boolean begin, int nCols, int maxX) throws IOException
	{
		// When begin is true, a section break comes first, so the column layout applies to a new
		// section. \colsx is the spacing maxX converted to twips.
		if(begin) write("\\sect ");
		write("\\cols"+nCols + "\\colsx"+(scale*maxX)+"\r\n");
	}

	/**
	 * Renders the image into memory with ImgWriter and writes it as a hex \pict group whose type
	 * word comes from the format's extension. Twips per pixel is 1440 divided by dpi using integer
	 * division, and a negative dpi counts as 96, which gives 15. So a 200×100 image gets
	 * \picwgoal3000 and \pichgoal1500, and at 300 dpi the factor truncates to 4. When shape is
	 * true, the picture sits inside a \*\shppict group.
	 */
	private void writePicture(BufferedImage image, boolean shape, ImgWriter.Format typ, int dpi) throws IOException 
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		ImgWriter.getInstance().write(image,baos,typ,dpi);
	    baos.flush();
	    byte[] pict;
	    if((pict=baos.toByteArray())==null) return;
		if(shape)
		{
			write("{");
			write("\\*\\shppict ");
		}
		write("{");
		write("\\pict ");
		write("\\" + typ.ext + "blip ");
		int imgWidth  = image.getWidth();
		int imgHeight = image.getHeight();
		int tWIN = 1440; // Twips per inch in Windows
		int dpiWin = dpi >= 0 ? dpi : 96;
		int tpp = tWIN/dpiWin; // Twips per pixel
		// We will specify picture height and width in Twips.
		if(imgWidth!=-1) 
			write("\\picwgoal" + (imgWidth*tpp) + " ");
		if(imgHeight!=-1) 
			write("\\pichgoal" + (imgHeight*tpp) + " ");

		// Each signed byte widens to int, and negatives move into 0..255; single hex digits are
		// zero-padded. For example, -1 becomes ff and 10 becomes 0a.
		for(int aPict: pict)
		{
			if(aPict<0) aPict += 256;
			if(aPict<16) write("0");
			write(Integer.toHexString(aPict));
		}
		write("}");
		write("}");
	}

	@Override
	final void writeImage(BufferedImage image,ImgWriter.Format type,int dpi) throws IOException
    {
        writePicture(image,true,type,dpi);
    }

	/**
	 * Writes the three slots (left, center, right), separated by tabs, into a header or footer
	 * group. Nothing is written if every slot is None. With invertHF, the XOR makes the header
	 * take the footer styles and the reverse. b is half the imageable width in twips: 451 pt gives
	 * a center tab at 4510 and a right tab at 9020. h starts at the normal font size doubled, and
	 * a taller logo or factory image raises it to toPoints of the image height. The final value
	 * goes into posY for a footer and posX for a header.
	 */
	private void writeHeaderFooter(boolean footer) throws IOException
	{
		double b=10*xprint.pageFormat.getImageableWidth();
		Xprint.Style[] styles = xprint.getHeaderFooterStyles(footer^xprint.invertHF);
		if(Arrays.stream(styles).noneMatch(s->s!= Xprint.Style.None))
			return;
		write(footer ? "{\\footer " : "{\\header ");
		setFont(Arrange.Font.normal);
		write("\\pard\\plain " +
			  "\\nowidctlpar\\widctlpar" +
			  "\\tqc\\tx"+Long.toString(Math.round(b)) +
			  "\\tqr\\tx"+Long.toString(Math.round(2*b)) +
			  "\\adjustright {");
		write("\\b\\qj ");
		int h=2*Font.decode(xprint.m_fonts[Arrange.Font.normal.ordinal()]).getSize();
		for(int i=0;i<3;i++)
		{
			if(i > 0) write("\\tab ");
			Xprint.Style style = styles[i];
			switch(style)
			{
				case Title:
					write(encode(arrange.prints[arrange.currentPrint].getTitle(arrange.repository)));
					break;
				case File:
					// Only the part after the last File.separator is printed; with no separator,
					// lastIndexOf gives -1 and the whole name is kept.
					if(name != null)
						write(encode(name.substring(name.lastIndexOf(File.separator)+1)));
					break;
				case Page:
					// Writes PAGE/NUMPAGES fields, which the reader updates; the cached result of
					// 1 is shown until it does.
					write("{\\field{\\*\\fldinst { PAGE }}"+
						  "{\\fldrslt { 1}}}/{\\field{\\*\\fldinst { NUMPAGES    \\* MERGEFORMAT }}"+
						  "{\\fldrslt { 1}}}");
					break;
				case Logo:
					if(arrange.getLogo() != null)
					{
						addImage(arrange.getLogo());
						if(arrange.getLogo().getHeight()>h)
						    h=toPoints(arrange.getLogo().getHeight());
					}
					break;
				case Date:
					write(encode(Utils.formatShortDate(LocalDate.now())));
					break;
				case Note:
					if(arrange.getNote()!=null)
						write(encode(arrange.getNote()));
					break;
         		case Factory:
         			if(arrange.repository.image!=null)
         			{
         			    addImage(arrange.repository.image);
         			    if(arrange.repository.image.getHeight()>h)
         			        h=toPoints(arrange.repository.image.getHeight());
         			}
					break;
			}
		}
		write("\\par }}");
		if(footer)
			posY=h;
		else
			posX=h;
	}

	/**
	 * Establishes the current font.
	 * @param df the destination font to set as current font.
	 * @throws IOException If an Exception occurs while writing to the specified destination.
	 */
	@Override
	final void setFont(Arrange.Font df) throws IOException
	{
		// Resets paragraph formatting and then reapplies the stored style string for this font.
		super.setFont(df);
		write("\\pard\\plain"+styleNames.get(df.ordinal()));
	}

	/**
	 * With formatPage and continueStyle set, the text is scanned backwards for \par. Each segment
	 * after a \par is wrapped in braces, and a trailing \par with nothing after it is skipped. The
	 * text before the first \par is braced too, and box border words go in front. For example,
	 * A\par B becomes the borders plus {A}\par {B}. Text without \par becomes the borders plus
	 * {text}.
	 */
	@Override
	final String formatText(StyledText text, boolean formatPage)
	{
		String str = styleCodes(text.styles)+encode(text.toString());
		if(formatPage && text.styles.contains(StyledText.Style.continueStyle))
		{
			int i=str.length();
			int k,inl=str.length();
			while((k=str.lastIndexOf("\\par ",i-1))>=0)
			{
				if(str.substring(k,i).equals("\\par "))
				{
					i=k;
					continue;
				}
				str=str.substring(0,k+5)+"{"+str.substring(k+5,i)+"}"+str.substring(i);
				inl=k+5;
				i=k;
			}
			if(i<inl)
				str="\\brdrt\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrl\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrb\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrr\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrbtw\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrbar\\brdrs\\brdrw12 {"+str.substring(0,i)+"}"+str.substring(i);
			else
				str="\\brdrt\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrl\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrb\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrr\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrbtw\\brdrs\\brdrw12\\brsp18 "+
					"\\brdrbar\\brdrs\\brdrw12 {"+str+"}";
		}
		return str;
	}

	static String styleCodes(EnumSet<StyledText.Style> styles)
	{
		StringBuilder buf = new StringBuilder();
		if(styles.contains(StyledText.Style.boldStyle)) buf.append("\\b ");
		if(styles.contains(StyledText.Style.italicStyle)) buf.append("\\i ");
		if(styles.contains(StyledText.Style.underlineStyle)) buf.append("\\ul ");
		return buf.toString();
	}

	@Override
	final String encode(String s)
	{
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '\\':
					sb.append("\\\\");
					break;
				case '{':
					sb.append("\\{");
					break;
				case '}':
					sb.append("\\}");
					break;
				case '&':
					if(i<s.length()-2&&s.charAt(i+1)=='#')
					{
						boolean ok=true;
						switch(s.charAt(i+2))
						{
							case 'b':
								sb.append("\\b ");
								break;
							case 'i':
								sb.append("\\i ");
								break;
							case 'u':
								sb.append("\\ul ");
								break;
							case 'p':
								sb.append("\\pard\\plain")
										.append(styleNames.get(0)).append(' ');
								break;
							default:
								sb.append(c);
								ok=false;
						}
						if(ok)
							i+=2;
					}
					else
						sb.append(c);
					break;
				case '\t':
					sb.append("\\tab ");
					break;
				case '\n':
					sb.append("\\par ");
					break;
				default:
					if(s.charAt(i)<128)
						sb.append(s.charAt(i));
					else
						sb.append("\\u").append(Integer.toString(s.charAt(i))).append("\\'3f");
			}
		}
		return sb.toString();
	}

	/**
	 * Each item is its own paragraph group. The indentation is rounded into \li, and the alignment
	 * word comes from TableRowWriter.alignCodes, so align must be 0 to 3. A null display string
	 * still produces an empty paragraph.
	 */
	@Override
	final void writeItem(Object o, double indentation, int align) throws IOException
	{
		write("{\\li"+Long.toString(Math.round(indentation))+TableRowWriter.alignCodes[align]);
		if(o instanceof StyledText)
			write(formatText((StyledText)o, true));
		else
		{
			String s = Utils.toDisplayString(o);
			if(s != null)
				write(encode(s));
		}
		write("\\par }");
	}

	@Override
	final void close() throws IOException
	{
		// Closes the outer {\rtf1 group opened by the constructor, before the base class finishes
		// the output.
		write("\\pard}\r\n");
		super.close();
	}

	@Override
	final void startPage() throws IOException
	{
		write("\\pard\\plain \\page \r\n");
	}

	@Override
	final Class<? extends RowWriter> getRowWriterClass()
	{
		return TableRowWriter.class;
	}
}

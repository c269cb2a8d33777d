package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.ResourceBundle;

/*
 * Classe astratta di base per la generazione di documenti:
 * una istanza di questa classe collega il path del singolo documento,
 * l'incolonnamento di una griglia e il font corrente
 */
public abstract class DocumentWriter {
    static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
    static final Charset latin9 = Charset.forName("ISO-8859-15");
    FileOutputStream out = null;
    Arrange.Font font = Arrange.Font.normal;
    String name, ext;
    int pageIndex;
    Arrange arrange;
    Xprint xprint;
    private RowWriter rowWriter = null;
    int scale = 1;
    double posX = 0, posY = 0;

    static int toPoints(int pixels) {
        return (int) (pixels*72f/96);
    }
    /*
     * path e nome del file: estensione obbligatoria
     */
    DocumentWriter(Arrange arrange, String file, Xprint xprint) throws IOException {
		this.arrange = arrange;
        this.xprint = xprint;
        pageIndex = 0;
        if(file != null) {
        	int i;
            if((i = file.lastIndexOf('.')) < 0) {
                throw new IllegalArgumentException("Invalid file extension");
            }
            name = new String(file.substring(0, i));
            ext = new String(file.substring(i+1));
            out = new FileOutputStream(file);
        }
    }
    abstract Class<? extends RowWriter> getRowWriterClass();
    abstract void writeItem(Object oH, double posX, int alignment) throws IOException;
    /*
     * Concatenazione di nome ed estensione
     */
    final String getName() {
        return name != null? name + "." + ext: null;
    }
    // Scrittura nel file di una sequenza di byte
    final void write(byte[] b) throws IOException {
        if(out == null) {
            return;
        }
        out.write(b);
    }
    
    void write(String s) throws IOException {
        if(out == null) {
            return;
        }
        out.write(s.getBytes(latin9));
    }
    // Posizione del puntatore dei dati
    final long getPosition() throws IOException {
        return out == null? 0L: out.getChannel().position();
    }
	/*
	 * Apertura di una sezione: eventuali titoli, quindi la testata delle colonne
	 */
	final RowWriter beginSection(Xsection xsection, String header, String title, int alignment) throws IOException {
        double posX = (scale*xprint.pageFormat.getImageableWidth()*(1-xsection.width*20/100.))/2;
		if(xsection.hasTitle) {
			setFont(Arrange.Font.header);
			if(header.length() > 0) {
				writeItem(header, posX, alignment);
			}
			setFont(Arrange.Font.normal);
			if(title.length() > 0) {
				writeItem(title, posX, alignment);
			}
		}
        setFont(Arrange.Font.table);
        try {
            (rowWriter = getRowWriterClass().newInstance()).start(this, xsection);
        } catch(Exception ex) {
            throw new IOException(ex);
        }
        return rowWriter;
	}
    /*
     * Termine del lavoro attuale
     */
    void close() throws IOException {
        if(out != null) {
        	out.close();
        }
    }
    
    /*
     * Allineamento ad una nuova pagina
     */
    void startPage() throws IOException {
    }
    /*
     * Apertura di una riga di griglia, pronta per ricevere dati di colonna
     */
    void beginRow(boolean rowBreak, int height, int border) throws IOException {
    }
    /*
     * Chiusura della sezione corrente
     */
    final void endSection() throws IOException {
        if(rowWriter != null) {
            rowWriter.flush();
            rowWriter.writeFooter(this);
            rowWriter = null;
        }
    }
    /*
     * Inserimento di un font di colonna
     */
    void setFont(Arrange.Font f) throws IOException {
        font = f;
    }
    /*
     * Inserimento di un testo di colonna
     */
    abstract String encode(String s);
    abstract String formatText(StyledText s, boolean targetCenter);
    abstract void writeImage(BufferedImage planar, ImgWriter.Format format, int quality) throws IOException;
    final void addImage(BufferedImage planar) throws IOException {
        writeImage(planar, ImgWriter.Format.PNG, -1);
    }
	final void writeValue(Object a, boolean targetCenter) throws IOException {
		if(a instanceof StyledText) {
			write(formatText((StyledText)a, targetCenter));
		} else
		if(a instanceof BufferedImage) {
			addImage((BufferedImage)a);
		} else if(a instanceof PrintUtils) {
			writeImage(null, null, 0);
		} else if(a instanceof Object[]) {
			for(Object _a : (Object[])a) {
				writeValue(_a, true);
			}
		} else if((a = Utils.toDisplayString(a)) != null) {
			write(encode((String)a));
		}
	}
	/*
     * Geometria di una colonna, eventualmente accorpata, sulla riga corrente
     */
    final class Column2 {
        int index = -1;
        double width, span, offset;

        Column2(Xsection xsection, List<Integer> colspan) {
            span = scale*xprint.pageFormat.getImageableWidth()/xsection.nCols - xsection.spCol*(xsection.nCols - 1)/2;
            if(colspan != null) {
                int w = 0;
                index = -1;
	            for(int i = 0; i < colspan.size(); i++) {
	                ColumnDef column;
	                if((column = xsection.getColumnAt(colspan, i)) != null) {
	                    w += column.m_width;
	                    index = column.m_pos;
	                }
	            }
	            double ratio = xsection.width*20/100.;
	            // offset che centra la tabella nello spazio della colonna
	            offset = span*(1 - ratio)/2;
	            width = span*ratio/w;
            }
        }
		final void shift(int i) {
			offset += i*width;
		}
	}
}

/*
 * Collects report output into a java.awt.print Book so it can be sent to the printer or shown as a
 * preview. Finishing a page appends the current PageRenderer to the book with the configured page
 * format, and a fresh renderer is then made whose drawables list becomes the list the base class
 * draws into. Images are kept with their pixel size, and text passes through unchanged. close
 * finishes the last page and then either shows the preview dialog or prints.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.SingleContentDialog;
import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

public final class BookPrintJob extends PrintJobBase {
	BufferedImage background;
	Book book;
	SingleContentDialog previewDialog;
	private PageRenderer pageRenderer = null;
	
	/**
	 * Throws IOException when Xprint supplies no printer job, before any page or dialog exists.
	 */
	BookPrintJob(Arrange arrange, String path, Xprint xprint, BufferedImage background, boolean preview) throws IOException {
		super(arrange, path, xprint);
		this.background = background;
		open = true;
		book = new Book();
		PrinterJob printerJob;
		// TODO TODO se si aggiunge la stampa su una stampante disponibile in locale, seguente va sostituito
		if ((printerJob = Xprint.getPrinterJob()) == null)
			throw new IOException("No printer");
		// The book is still empty here; commitPages fills it page by page, and the job reads it
		// only when printing starts.
		printerJob.setPageable(book);		
		init();		
		if (preview) {
			previewDialog = new SingleContentDialog<>(Arrange.parent, res.getString("Print_Preview"), 1024);
			previewDialog.addPage(new PreviewPanel(this));
		}
    }

	@Override
	final void commitPages(boolean startNewPage, boolean keepRenderer) throws IOException {
		if (!startNewPage) {
			pageList.add(1);
			book.append(pageRenderer, printConfig.pageFormat);
		}
		if (keepRenderer) {
			pageRenderer = new PageRenderer(this);
			// Sharing the list means later drawing calls land on the new page.
			drawables = pageRenderer.drawables;
			super.commitPages(startNewPage, keepRenderer);
		}
	}

	@Override
	final void close() throws IOException {
		commitPages(false, false);				// termina l'ultima pagina incompleta
		// When a preview dialog exists it takes the place of direct printing.
		if (previewDialog != null)
			previewDialog.showDialog();
		else
			try {
				printConfig.print();
			} catch (PrinterException e) {
				// Wrapped so that callers only have to deal with IOException.
				throw new IOException(e);
			}
	}
	
	@Override
	final Class<? extends SectionRenderer> sectionClass() {
		return TableRenderer.class;
	}
	
	@Override
	final String encode(String s) {
		return s;
	}
	
	@Override
	final String textToString(StyledText sa, final boolean wantStyle) {
		// Style markup is dropped whatever wantStyle asks.
		return sa.toString();
	}
	
	@Override
	final void addImage(BufferedImage img, ImgWriter.Format format, int alignment) throws IOException {
		ImageEntry ie = new ImageEntry();
		ie.width = img.getWidth();
		ie.height = img.getHeight();
		ie.image = img;
		images.add(ie);
	}
}

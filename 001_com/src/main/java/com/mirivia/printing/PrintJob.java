/*
 * Sends document content to a printer instead of a file. It keeps a Book of PagePainters, one per
 * page. Each new page redirects the inherited operations list to the items of a fresh painter, so
 * drawing goes to that page. close appends the last page, then shows a preview dialog or prints
 * directly.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.SingleDialogFrame;
import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

public final class PrintJob extends PageContentWriter {
	BufferedImage image;
	Book book;
	SingleDialogFrame previewDialog;
	private PagePainter painter = null;
	
	PrintJob(Arrange arrange, String file, Xprint xprint, BufferedImage image, boolean dialog) throws IOException {
		super(arrange, file, xprint);
	    this.image = image;
		inverted = true;
		book = new Book();
		PrinterJob job;
		// Fails at construction when no printer job is available, before any page is laid out.
		if((job = Xprint.getPrinterJob()) == null) {
	        throw new IOException("No printer");
	    }
	    job.setPageable(book);
	    init();
	    if(dialog) {
	    	(previewDialog = new SingleDialogFrame<>(arrange.repository.owner, bundle.getString("Print_Preview"), 1024)).
	    		setContent(new PrintPreview(this));
	    }
	}
	@Override
	final void layoutPage(boolean addColumn, boolean addPage) throws IOException {
	    // Unless only a column is being added, the current painter is finished and appended to the
	    // book as a page.
	    if(!addColumn) {
	        pageIndices.add(1);
	        book.append(painter, xprint.pageFormat);
	    }
	    // The new painter must replace operations before the superclass call, so any content it
	    // lays out goes to the new page.
	    if(addPage) {
	    	painter = new PagePainter(this);
			operations = painter.items;
			super.layoutPage(addColumn, addPage);
	    }
	}
	@Override
	final void close() throws IOException {
		// Appends the last painter without starting another page.
		layoutPage(false, false);
	    if(previewDialog != null) {
	    	previewDialog.showDialog();
	    } else {
			try {
				xprint.print();
			} catch(PrinterException ex) {
				throw new IOException(ex);
			}
	    }
	}
	@Override
	final Class<? extends RowWriter> getRowWriterClass() {
		return TableRenderer.class;
	}
	@Override
	final String encode(String s) {
		return s;
	}
	@Override
	final String formatText(StyledText s, boolean targetCenter) {
		return s.toString();
	}
	@Override
	final void writeImage(BufferedImage planar, ImgWriter.Format format, int quality) throws IOException {
		// Format and quality are ignored; the bitmap is kept with its pixel size for later
		// drawing.
		ImageData image;
		(image = new ImageData()).width = planar.getWidth();
		image.height = planar.getHeight();
		image.bitmap = planar;
		images.add(image);
    }
}

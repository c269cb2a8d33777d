/*
 * Shows a print job's pages in a zoomable, draggable preview dialog with a page spinner and a
 * print button. Each spinner change resets the view, which then asks the job's book for the chosen
 * page's PagePainter to size and paint it with the job's page format. The print button closes the
 * preview and starts printing. check2, when not drafting, sets the spinner range to the book's
 * page count and selects page 1.
 */
package com.mirivia.printing;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.NumberSpinner;
import com.mirivia.utils.ResourceHandler;

import java.awt.Graphics2D;

public final class PrintPreview extends com.mirivia.swingEx.dialogs.AbstractDialog {

    private static java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com.mirivia.utils.Res");
    /**
     * Zoom factors handed to the DraggablePanel.
     */
    private static final double[] zoomLevels = {1, 1.25, 1.5, 2};
    private final javax.swing.JPanel controlPanel;
    private com.mirivia.swingEx.DraggablePanel pageView;
    NumberSpinner pageSpinner;
    PrintJob printJob;

    public PrintPreview(final PrintJob prntJob) {
        super(new java.awt.BorderLayout());
        this.printJob = prntJob;
        this.controlPanel = new javax.swing.JPanel();
        this.pageSpinner = new com.mirivia.swingEx.NumberSpinner();
        this.pageSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public final void stateChanged(final javax.swing.event.ChangeEvent event) {
                // Resetting makes the view query getImageSize and paintImage again for the newly
                // chosen page.
                pageView.reset();
            }
        });
        controlPanel.add(new javax.swing.JLabel(bundle.getString("Page")));
        controlPanel.add(pageSpinner);
        controlPanel.add(new javax.swing.JButton(new javax.swing.AbstractAction("", new javax.swing.ImageIcon(ResourceHandler.Img.IMG_PRINT_S.getUrl())) {
            public final void actionPerformed(final java.awt.event.ActionEvent evt) {
                // The job's preview dialog is disposed and its reference cleared before printing
                // starts.
                printJob.previewDialog.dispose();
                printJob.previewDialog = null;
                try {
                    printJob.xprint.print();
                } catch (final java.awt.print.PrinterException e) {}
            }
        }));
        this.pageView = new com.mirivia.swingEx.DraggablePanel(controlPanel, zoomLevels) {
            @Override
            public final void paintImage(final Graphics2D g) {

                final int pg = pageSpinner.getValue();
                // The spinner counts pages from 1 while the book indexes from 0, so page 1 maps to
                // index 0.
                final PagePainter p = (PagePainter) printJob.book.getPrintable(pg - 1);
                p.print(g, printJob.xprint.pageFormat, 0);
            }

            @Override
            public final RealPoint getImageSize() {
                final int pg = pageSpinner.getValue();
                final PagePainter p = (PagePainter) printJob.book.getPrintable(pg - 1);
                // A null size is returned when the book has no painter at that index.
                if (p == null) {
                    return null;
                }
                return new RealPoint(printJob.xprint.pageFormat.getWidth(), printJob.xprint.pageFormat.getHeight());
            }
        };
        final RealPoint size = new RealPoint(printJob.xprint.pageFormat.getWidth(), printJob.xprint.pageFormat.getHeight());
        final java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        final double fitX = d.width / size.x; // screenwidth/prn.width;
        final double fitY = (d.height - 128) / size.y; // screenheight/prn.height;
        // Scales by the smaller factor so the whole page fits, keeping 128 pixels of height free.
        // A 1920x1080 screen and a 612x792 page give fitX 3.14 and fitY 1.20, so fitY wins and the
        // size is 735x952.
        if (fitX > fitY) {
            size.y *= fitY;
            size.x *= fitY;
        } else {
            size.y *= fitX;
            size.x *= fitX;
        }
        pageView.setPreferredSize(new java.awt.Dimension((int) size.x, (int) size.y));
        this.add(pageView, java.awt.BorderLayout.CENTER);
    }

    @Override
    public final void check2(final boolean drafting) {
        if (!drafting) {
            pageSpinner.setMinimum(1);
            pageSpinner.setMaximum(printJob.book.getNumberOfPages());
            pageSpinner.setValue(1);
        }
    }
}

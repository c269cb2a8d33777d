/*
 * Provides a file chooser for print output that also chooses the print configuration and the
 * document type. selectSection picks the Xprint matching an extension and proposes a file name. It
 * then shows the save dialog and reads back what the user did. A null selected file, set by the
 * preview or print buttons of the accessory panel, means direct printing with previewMode telling
 * which. Otherwise the active file filter decides the document type, which is stored back into
 * arrange.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.ExtensionFilter;
import com.mirivia.utils.ResourceHandler;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/*
 * Selettore di un archivio primario per la stampa (rtf, pdf, docx)
 */
public final class PrintFileChooser extends JFileChooser {
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
    /**
     * Set by the accessory buttons; true asks for an on-screen preview instead of printing.
     */
    boolean previewMode = false;
    Arrange.DocType docType;
    /**
     * Path chosen for file output, or null for direct printing or after a cancel.
     */
    String outputName;
    private JPanel panel = null;
    private JComboBox<Arrange> combo = null;
	Arrange arrange;
    /**
     * Keeps the combo listener silent while populateCombo refills the combo.
     */
    private boolean ready = false;

    public PrintFileChooser(Arrange arrange, File file) {
        super(file);
        this.arrange = arrange;
        previewMode = false;
        // Only document types that own a file filter are offered; there is no "all files" choice.
        setAcceptAllFileFilterUsed(false);
        for(Arrange.DocType caret: Arrange.DocType.values()) {
	        if(caret.fileFilter != null) {
	        	addChoosableFileFilter(caret.fileFilter);
	    	}
        }
        panel = new JPanel();
        panel.setLayout(new GridLayout(4, 1));
		combo = new JComboBox<Arrange>();
        combo.setToolTipText(bundle.getString("Configurazioni_di"));
        // Copies the chosen configuration into arrange and switches to its filter, but only once
        // the combo is fully populated.
        combo.addActionListener(action -> {
            if(ready) {
                this.arrange.copyFrom((Arrange)combo.getSelectedItem());
                setFileFilter(this.arrange.getDocType().fileFilter);
            }
        });
        panel.add(combo);
        JButton button = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT_PW.getUrl())) {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Clearing the selected file before approving makes selectSection treat the result
                // as direct output.
                previewMode = true;
                setSelectedFile(null);
                approveSelection();
            }
        });
        button.setToolTipText(bundle.getString("Print_Preview"));
        panel.add(button);
        button = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT.getUrl())) {
            @Override
            public final void actionPerformed(ActionEvent e) {
                previewMode = false;
                setSelectedFile(null);
                approveSelection();
            }
        });
        button.setToolTipText(ResourceHandler.String.BTN_PRINT.toString());
        panel.add(button);
        button = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.getUrl())) { 
            @Override
            public final void actionPerformed(ActionEvent e) {
            	PrintFileChooser.this.arrange.showNoteDialog();
            }
        });
        button.setToolTipText(bundle.getString("Print_Setup"));
        panel.add(button);
    }
	/*
	 * Selezione della configurazione
	 */
    final Xprint selectSection(String extension, String name) {
		// The configuration panel is shown only when arrange is active.
		if(arrange.isActive()) {
		    ready = false;
		    arrange.populateCombo(combo);
		    ready = true;
	        setAccessory(panel);
		} else {
	        setAccessory(null);
		}
        outputName = null;
	    int index;
		// Throws if no print definition matches the extension.
		if((index = arrange.findPrintIndex(extension)) < 0) {
	        throw new IllegalArgumentException("Invalid section");
	    }
	    arrange.currentPrint = index;
	    Xprint current = arrange.prints[arrange.currentPrint];
	    if(name != null) {
	        // For example, name "report" with suffix "a4" proposes "report-a4"; an empty suffix
	        // adds nothing.
	        setSelectedFile(new File(name + (current.suffix.length() > 0? "-" + current.suffix: "")));
	    }
        docType = arrange.getDocType();
        setFileFilter(docType.fileFilter);
        if(showSaveDialog(arrange.repository.owner) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // Read again after the dialog, since the combo listener calls copyFrom on arrange while
        // the dialog is open.
        current = arrange.prints[arrange.currentPrint];
        if(getSelectedFile() == null) {
            docType = Arrange.DocType.direct;
        } else {
            // A null path from selectSavePath aborts like a cancel.
            outputName = ExtensionFilter.selectSavePath(this, true);
            if(outputName == null) {
                return null;
            }
	        // Picks the document type whose filter is the active one; get() throws if none
	        // matches.
	        docType = Arrays.stream(Arrange.DocType.values()).filter(t-> t.fileFilter == getFileFilter()).findFirst().get();
        }
        arrange.setDocType(docType);
        return current;
    }
}

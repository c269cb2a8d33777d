/*
 * A save dialog for report output, offering document-type filters plus an accessory panel with
 * stored configurations and preview, print and setup buttons. chooseFile selects the print entry
 * by suffix, proposes a file name and shows the dialog. An approval with no file, which the print
 * and preview buttons produce, means direct printing; otherwise the type whose filter is active is
 * used. The chosen type is written back into arrange, and null is returned on cancel.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.utils.ResourceHandler;

import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public final class PrintFileChooser extends JFileChooser {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	boolean previewMode = false;
	Arrange.DocType docType;
	String selectedPath;
	private JPanel accessoryPanel = null;
	private JComboBox<Arrange> configCombo = null;
	Arrange arrange;
	/**
	 * False while fillComboBox repopulates the combo, so those selection events do not copy a
	 * configuration into arrange.
	 */
	private boolean comboReady = false;

	public PrintFileChooser(Arrange arrange, File directory) {
		super(directory);
		this.arrange = arrange;
		previewMode = false;
		// Every filter offered is then a DocType filter, and the lookup at the end of chooseFile
		// depends on that.
		setAcceptAllFileFilterUsed(false);
		for (Arrange.DocType type : Arrange.DocType.values())
			if (type.fileFilter != null)
				addChoosableFileFilter(type.fileFilter);
		accessoryPanel = new JPanel();
		// Four rows: the configuration combo and the three buttons.
		accessoryPanel.setLayout(new GridLayout(4, 1));
		configCombo = new JComboBox<>();
		configCombo.setToolTipText(res.getString("Configurazioni_di"));
		configCombo.addActionListener(event -> { 
			if (comboReady) {
				// Picking a stored configuration overwrites arrange and switches the filter to
				// that configuration's document type.
				this.arrange.copyFrom((Arrange) configCombo.getSelectedItem());
				setFileFilter(this.arrange.getDocType().fileFilter); 
			} 
		});
		accessoryPanel.add(configCombo);
		JButton btn;
		(btn = new JButton(new PreviewAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_PRINT_PW.fv())))).setToolTipText(res.getString("Print_Preview"));
		accessoryPanel.add(btn);
		(btn = new JButton(new PrintAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_PRINT.fv())))).setToolTipText(ResourceHandler.String.BTN_PRINT.toString());
		accessoryPanel.add(btn);
		(btn = new JButton(new SetupAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.fv())))).setToolTipText(res.getString("Print_Setup"));
		accessoryPanel.add(btn);
	}

	/**
	 * Throws IllegalArgumentException when no print entry has the given suffix.
	 */
	final Xprint chooseFile(String suffix, String baseName) {
		if (arrange.isEnabled()) {
			comboReady = false;
			arrange.fillComboBox(configCombo);
			comboReady = true;
			setAccessory(accessoryPanel);
		} else
			setAccessory(null);
		selectedPath = null;
		int index;
		if ((index = arrange.indexOfSuffix(suffix)) < 0)
			throw new IllegalArgumentException("Invalid section");
		arrange.printIndex = index;
		Xprint xprint = arrange.prints[arrange.printIndex];
		if (baseName != null)
			setSelectedFile(new File(baseName + (xprint.suffix.length() > 0 ? "-" + xprint.suffix : "")));
		docType = arrange.getDocType();
		setFileFilter(docType.fileFilter);		
		if (showSaveDialog(Arrange.parent) != APPROVE_OPTION)
			return null;
		 // per aggiornare printIndex
		xprint = arrange.prints[arrange.printIndex];
		if (getSelectedFile() == null)
			docType = Arrange.DocType.direct;			// stampa immediata su stampante di default
		else {
			// A null result from the confirmation cancels the whole choice.
			if ((selectedPath = ExtensionFileFilter.confirmSelection(this, true)) == null)
				return null;
			docType = Arrays.stream(Arrange.DocType.values()).filter(type -> type.fileFilter == getFileFilter()).findFirst().get();
		}
		arrange.setDocType(docType);
		return xprint; 
	}
}

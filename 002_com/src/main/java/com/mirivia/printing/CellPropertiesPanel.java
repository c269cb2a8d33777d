/*
 * Edits the properties of one Cell on a form whose controls are generated from the Cell class. The
 * width, header and alignment combos get fixed models, and onCommit moves values between the form
 * and the cell in the given direction.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.utils.ResourceHandler;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;

public final class CellPropertiesPanel extends DataPage {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * The order of positionNames, headerNames and alignIcons matters, because each index 0 to 2
	 * becomes the stored value of the matching list item.
	 */
	private static final String[] positionNames = { res.getString("Left"), res.getString("Right"), res.getString("Center") };
	private static final String[] headerNames = { res.getString("H_Normal"), res.getString("H_Internal"), res.getString("H_None") };
	private static final ImageIcon[] alignIcons = {
			new ImageIcon(ResourceHandler.Img.IMG_ALIGN_LEFT_S.getUrl()),
			new ImageIcon(ResourceHandler.Img.IMG_ALIGN_RIGHT_S.getUrl()),
			new ImageIcon(ResourceHandler.Img.IMG_ALIGN_CENTER_S.getUrl()) };
	  
	Cell cell;
	
	CellPropertiesPanel() {
		super(new GroupedFlowLayout());
		createControls(Cell.class, res);
		String widths[];
		// Eleven width choices, the strings "0" through "10".
		Arrays.setAll(widths = new String[11], k -> Integer.toString(k));
		setListModel("m_width", new DefaultComboBoxModel<>(widths));
		// The combo stores the Integer index (0, 1 or 2) and shows its localized name as the
		// label.
		setListModel("m_header", new ItemListModel(IntStream.range(0, 3).mapToObj(i -> new ListItem<Integer>(i, headerNames[i]))));
		setListModel("m_alignment", new ItemListModel(IntStream.range(0, 3).mapToObj(i -> new ListItem<Integer>(i, positionNames[i], "", alignIcons[i]))));
	}

	@Override
	public final void onCommit(boolean direction) throws ValidationException {
		if (!direction)
			// limita lo stile (usato per inserimento della riga) solo per le celle enabled
			setEnabledByName("m_value", cell.valueEnabled);
		// cell must be assigned before any commit, because both the valueEnabled check and the
		// field transfer read it.
		transferFields(direction, cell);
	}
}

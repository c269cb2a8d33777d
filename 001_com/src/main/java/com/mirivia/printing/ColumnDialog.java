/*
 * Provides a Swing dialog that edits one ColumnDef. The constructor builds the controls from the
 * fields of ColumnDef with the shared resource bundle, then fills the width, header and alignment
 * combos. check2 moves values between the controls and the arrange field in the direction given by
 * toTarget, so arrange must be set before check2 is called.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.layout.AdaptiveLayout;
import com.mirivia.utils.ResourceHandler;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;

public final class ColumnDialog extends AbstractDialog {
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private static final String[] alignNames = {bundle.getString("Left"), bundle.getString("Right"), bundle.getString("Center")};
	private static final String[] headerNames = {bundle.getString("H_Normal"), bundle.getString("H_Internal"), bundle.getString("H_None")};
	private static final ImageIcon[] alignIcons = {
		new ImageIcon(ResourceHandler.Img.IMG_ALIGN_LEFT_S.getUrl()),
		new ImageIcon(ResourceHandler.Img.IMG_ALIGN_RIGHT_S.getUrl()),
		new ImageIcon(ResourceHandler.Img.IMG_ALIGN_CENTER_S.getUrl())
	};
	ColumnDef arrange;

	ColumnDialog() {
		super(new AdaptiveLayout());
		createControls(ColumnDef.class, bundle);
		// The width combo offers the strings "0" to "10", eleven entries, each equal to its own
		// index.
		String[] labels = new String[11];
		Arrays.setAll(labels, i-> Integer.toString(i));
		setListModel("m_width", new DefaultComboBoxModel(labels));
		// Each header item carries its index 0 to 2 as value, paired with headerNames in the same
		// order; alignment items below pair the same way with alignNames and alignIcons.
		setListModel("m_header", new ItemListModel(IntStream.range(0, 3).mapToObj(i-> new SelectableItem<Integer>(i, headerNames[i]))));
		setListModel("m_alignment", new ItemListModel(IntStream.range(0, 3).mapToObj(i-> new SelectableItem<Integer>(i, alignNames[i], "", alignIcons[i]))));
	}
	
    @Override
	public final void check2(boolean toTarget) throws ValidationException {
        // When loading into the controls, m_value is enabled from arrange.fixed before the field
        // values are transferred.
        if(!toTarget) {
        	setEnabledByName("m_value", arrange.fixed);
        }
		transferFields(toTarget, arrange, new String[0]);
    }
}

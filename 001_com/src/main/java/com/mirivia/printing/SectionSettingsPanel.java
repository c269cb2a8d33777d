/*
 * Shows a Swing form for editing one Xsection. createControlsIn builds its controls from the
 * Xsection class, and the width and nCols lists are then filled with fixed choices. check2 copies
 * the edited values into section, so the caller must set that field first.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.layout.AdaptiveLayout;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public final class SectionSettingsPanel extends AbstractDialog
{
	private static ResourceBundle resources=ResourceBundle.getBundle("com.mirivia.utils.Res");
	Xsection section;

	@SuppressWarnings("unchecked")
	SectionSettingsPanel()
	{
		super(new AdaptiveLayout());
		final String[] ss=new String[6];
		// Gives six width choices, from 0 % up to 100 % in steps of 20.
		Arrays.setAll(ss,i->Integer.toString(i*20)+" %");
		JPanel p2=new JPanel();
		p2.setLayout(new BoxLayout(p2,BoxLayout.Y_AXIS));
		createControlsIn(Xsection.class,resources,this,p2);
		add(p2);
		setListModel("width",new DefaultComboBoxModel(ss));
		// range(1,4) offers 1, 2 or 3 columns.
		setListModel("nCols",new ItemListModel(IntStream.range(1,4).mapToObj(i->new SelectableItem<>(i,Integer.toString(i)))));
	}

    @Override
    public final void check2(boolean performConversions) throws ValidationException
    {
		transferFields(performConversions,section);
    }
}

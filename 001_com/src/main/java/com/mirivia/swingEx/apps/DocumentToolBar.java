/*
 * Toolbar with a fixed leading part and a tail rebuilt for each dialog from its getItems array.
 * Conditional actions added here are also handed to a TaskRunner, which clearActions runs.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.dialogs.AbstractDialog;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

public final class DocumentToolBar extends JToolBar {
	private int fixedCount;
	private final TaskRunner actions=new TaskRunner();
	
	/** Deve essere invocato dopo aver inserito i componenti permanenti nella Toolbar.
	 */
	public final void markFixedComponents() {
		// Components up to this count survive reload; anything added later is replaced.
		this.fixedCount=getComponentCount();
	}
	
	//Gestisce la presenza di liste di items, annidati, oppure item = null, per aggiungere separatori
	public final void addItem(Object o) {
		if (o instanceof Action) {
			add((Action)o);
			if (o instanceof ConditionalAction) actions.addTask((ConditionalAction)o);
		}
		else if (o instanceof Object[]) addItems((Object[])o);
		else if (o==null) addSeparator();
		else {
			Component c=(Component)o;
			add(c);
			// Combo boxes and date pickers are pinned to one width so the toolbar layout does not
			// stretch them.
			if (c instanceof JComboBox) {
				c.setMinimumSize(new Dimension(100,28));
				c.setMaximumSize(new Dimension(100,28));
			} else if (c instanceof DatePicker) {
				c.setMinimumSize(new Dimension(160,28));
				c.setMaximumSize(new Dimension(160,28));
			}
		}
	}
	
	private void addItems(Object[] actions) {
		if (actions!=null) {
			addSeparator();
			for (Object a : actions) addItem(a);
		}
	}
	
	public final void reload(AbstractDialog w) {
		Component c;
		while ((c=getComponentAtIndex(fixedCount))!=null) remove(c);
		addItems(w.getItems());
		repaint();
	}
	
	public final void clearActions() {
		actions.runAll();
	}
}

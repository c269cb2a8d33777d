/*
 * Tab pane of document views that opens documents through a DocumentType and closes them all on
 * request. Save, Save as and Close are offered from a right-click popup. Subclasses choose the
 * popup entries through createPopupItems and react to tab changes through onTabClosed.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.DialogTabs;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;

public class DocumentTabs<T extends ModelDialog> extends DialogTabs<T> {
	private static ResourceBundle messages=ResourceBundle.getBundle("com.mirivia.utils.Res");
	private JPopupMenu popupMenu=new JPopupMenu();
	
	/**
	 * Works in two passes: every document must first commit and confirm. Only when all agree are
	 * their locks released, so one refusal leaves every document open and locked.
	 */
	public final boolean canCloseAll() {
		T d;
		Iterator<T> it=getList().iterator(); 
		while (it.hasNext()) {
			if (!(d=it.next()).commit(true) || !d.model.confirmClose()) return false;
		}
		it=getList().iterator();
		while (it.hasNext()) {
			it.next().model.close(); //Se chiude l'applicazione senza chiudere il doc non toglie il lock
		}
		return true;
	}
	
	public void onTabClosed() {};
	
	/**
	 * A null from create means load refused the new document, and no tab is added; creation errors
	 * are shown and also yield null.
	 */
	public final T open(AbstractDocument2.DocumentType m,Object arg,StorageItem dir) {
		T window=null;
		try { 
			if ((window=(T)m.create(arg,dir))!=null) {
				addTab(window.model.getFileName(),window.model.getType().getIcon(),window);
				setSelectedIndex(getTabCount()-1);
			}
		} catch(StorageException | IllegalAccessException | InstantiationException ex) {
			AppFrame.getInstance().showException(ex);
		}
		return window;
	}

	public DocumentTabs(DialogList<T> list) {
		super(list);
		Object[] actions=createPopupItems(popupMenu);
		// The slots are Save, Save as and Close. A null omits the item, a String replaces the
		// default label, and anything else keeps it.
		if (actions[0]!=null)
			popupMenu.add(new SaveAction(this,actions[0] instanceof String ? (String)actions[0] : messages.getString("Salva")));
		if (actions[1]!=null)
			popupMenu.add(new SaveAsAction(this,actions[1] instanceof String ? (String)actions[1] : messages.getString("Salva_come_")));
		if (actions[2]!=null)
			popupMenu.add(new CloseAction(this,actions[2] instanceof String ? (String)actions[2] : messages.getString("Chiudi")));
		addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseReleased(MouseEvent e)
			{
				if (e.getButton()==MouseEvent.BUTTON3)
				{
					if (getSelectedIndex()>=0) popupMenu.show((Component)e.getSource(),e.getX(),e.getY());
				}
			}
		});
	}

	public void saveAsCurrent() {
		final ModelDialog panel=(ModelDialog)getCurrent().get();
		if (panel.commit(true) && panel.model.saveAs()) {
			refreshTab(panel.model);
		}
	}
	
	/**
	 * Called after a save, since saveAs may have moved the document to a differently named item.
	 */
	final void refreshTab(AbstractDocument2 model) {
		model.getType();
		onTabClosed();
		setTitleAt(getSelectedIndex(), model.getFileName());
	}
	
	public Object[] createPopupItems(JPopupMenu menu) {
		return new Object[] {Boolean.TRUE,Boolean.TRUE,Boolean.TRUE};
	}
}

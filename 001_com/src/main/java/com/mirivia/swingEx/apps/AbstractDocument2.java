/*
 * Base class for documents stored in a StorageItem and shown in a ModelDialog. A DocumentType
 * builds each document and attaches a new view to it. The document is either filled fresh through
 * load(arg) or read from an existing item under a lock. refresh() marks it modified, and save()
 * and saveAs() write it back, moving the lock when the target changes. close() releases the lock,
 * and setTypes must run before any create.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.StorageChooser;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.table.Refreshable;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class AbstractDocument2 implements Refreshable {
	public final static class DocumentType {
		private final Class<? extends AbstractDocument2> documentClass;
		private final Class<? extends ModelDialog> viewClass;
		private final Icon icon;
		private int counter;
		
		public DocumentType(Class<? extends AbstractDocument2> clazz,Class<? extends ModelDialog> viewClazz,String template,final Icon icon) {
			documentClass=clazz;
			viewClass=viewClazz;
			this.icon=icon;
			counter=0;
		}

		public final Icon getIcon() {
			return icon;
		}

		/**
		 * With a non-null arg, a new document is named from getBaseName() and the next counter
		 * value, then filled by load(arg). With counter 2 and base Report it becomes Report 3, and
		 * a refused load returns null without advancing the counter. A null arg means dir is
		 * itself the item to open.
		 */
		final ModelDialog create(Object arg,StorageItem dir) throws StorageException,IllegalAccessException,InstantiationException {
			if (types==null) throw new IllegalArgumentException("Init Document.docs");
			
			AbstractDocument2 doc;
			if (arg!=null) {
				doc=documentClass.newInstance();
				doc.document=dir.resolve(doc.getBaseName()+" "+(counter+1));
				
				if (!doc.load(arg)) return null;
				counter++;
			} else {
				StorageItem file=dir.getFactory().itemAt(dir.description());
				boolean opened=false;
				// If another holder has the lock, the user is told and the item opens read-only,
				// so save and saveAs will later refuse.
				if (dir.isWritable()) {
					if (file.tryLock2()) opened=true;
					else {
						AppFrame.getInstance().showMessage(MessageFormat.format(bundle.getString("locked_doc"), file.description()));
						file.setWritable(false);
					}
				} else file.setWritable(false);
					
				try {
					doc=(AbstractDocument2)file.read();
				} catch(StorageException ex) {
					// Only a lock taken here is released before rethrowing.
					if (opened) file.unlock();
					throw ex;
				}
				// onOpen runs before document is set, so only its argument identifies the item.
				doc.onOpen(file);
				doc.document=file;
				// An opened item counts as saved, so save() rewrites it without asking for a name.
				doc.saved=true;
			}
			doc.type=this;
			doc.view=viewClass.newInstance();
			doc.view.model=doc;
			
			doc.fireEvent(null, new Object[0]);
			return doc.view;
		}
	}
	private static DocumentType[] types;
	static ResourceBundle bundle=ResourceBundle.getBundle("com.mirivia.utils.Res");
	private DocumentType type;
	private ModelDialog view;
	
	private StorageItem document;
	private StorageChooser fileChooser=null;
	/**
	 * saved means an item has already been chosen; modified is set by refresh and cleared by a
	 * successful write.
	 */
	protected boolean saved=false;
	private boolean modified=false;

	protected abstract boolean load(Object arg);
	protected abstract StorageItem getSaveDirectory();
	protected abstract java.lang.String getBaseName();
	protected void onOpen(StorageItem file) {}
	
	public final DocumentType getType() {
		return type;
	}
	
	public final boolean saveAs() {
		if (!document.isWritable()) {
			AppFrame.getInstance().showMessage(bundle.getString("CannotSave"));
			return false;
		}
		if (fileChooser==null) fileChooser=document.getFactory().createChooser();
		//Stesso path mantenuto tra le operazioni
		StorageItem dir=getSaveDirectory();
		dir.mkdir();
		fileChooser.setCurrentDirectory(dir);
		fileChooser.setSelectedItem(document);
		if (fileChooser.showSaveDialog(null)!=0) return false;
		StorageItem nfile=fileChooser.getSelectedItem();
		if (nfile.getName().indexOf('.')>=0) {
			//Non permettuno il . nel nome del file
			AppFrame.getInstance().showMessage(bundle.getString("InvName"));
			return false;
		}
		if (!nfile.isWritable()) return false;
		// Re-saving the same saved item keeps the lock already held; any other target is locked
		// first, and only then is the old lock dropped.
		if (!nfile.equals(document) || !saved) try {
			//Se esiste un file con lo stesso nome e lockato non lo salvano 
			if (!nfile.tryLock2()) {
				AppFrame.getInstance().showMessage(MessageFormat.format(bundle.getString("locked_doc"),nfile.description()));
				return false;
			}
			document.unlock();
			document=nfile;
		} catch (StorageException ex) {
			return false;
		}
		return doSave();
	}
	
	final boolean confirmClose() {
		if (!document.isWritable()) return true;
		if (modified) {
			//Fatta verifica di modifiche al doc
			int resp=JOptionPane.showConfirmDialog(null, new MessageFormat(bundle.getString("Il_documento_0_stato")).format(new Object[] {document.getName()}),null,JOptionPane.YES_NO_CANCEL_OPTION);
			switch (resp) {
				// Yes falls through to true only if save succeeds; cancel or dismissing the dialog
				// keeps the document open.
				case JOptionPane.YES_OPTION: if (!save()) return false;
				case JOptionPane.NO_OPTION: return true;
				default: return false;
			}
		}
		return true;
	}
	
	public final void close() {
		document.unlock(); //Unlock file
	}
	
	public final boolean save() {
		if (!document.isWritable()) {
			AppFrame.getInstance().showMessage(bundle.getString("CannotSave"));
			return false;
		}
		if (saved) return doSave();
		else return saveAs();
	}
	
	private boolean doSave() {
		// Storage errors just return false; any other throwable is shown and rethrown, leaving
		// both flags unchanged.
		try {
			document.writeObject(this);
			modified=false;
			saved=true;
		} catch(StorageException ex) { return false; }
		catch(Throwable e) {
			AppFrame.getInstance().showMessage(e.getMessage());
			throw e;
		}
		return true;
	}

	public final void fireEvent(Enum<?> ev,Object...obj) {
		// Events are dropped until create has attached a view.
		if (view!=null) view.handleCommand(ev,obj);
	}

	public final String getFileName() {
		return document.getName();
	}

	//Gestione del metodo refresh
	@Override
	public final void refresh() {
		// Any refresh counts as an edit, so confirmClose will ask before closing.
		modified=true;
	}

	/** Imposta una volta per tutte i tipi di documento esistente per l'applicazione.
	 * @param m Array di tipi di documento.
	 */
	public static void setTypes(DocumentType[] m) {
		types=m;
	}
}

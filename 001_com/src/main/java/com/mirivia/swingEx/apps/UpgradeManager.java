/*
 * Updates local application files from a remote manifest. The upgrade method fetches upgrade.xml
 * under the given URL. collectUpgrades then walks its elements recursively and lists each local
 * item that its version, date or executable check finds outdated. Each listed item is downloaded
 * from the same URL by its name. A failed download triggers rollback, and if an executable was
 * named the program relaunches it and exits. The baseDir, baseUrl and execPath fields are set by
 * upgrade before collectUpgrades reads them.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.XmlParser;
import com.mirivia.swingEx.ProgressDialog;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpgradeManager {
	private static ResourceBundle bundle=ResourceBundle.getBundle("com.mirivia.utils.Res");
	private final ArrayList<StorageItem> pendingUpgrades=new ArrayList<>();
	private final AppFrame app;
	/**
	 * Keys a manifest element may name in its Locate attribute; an unknown or empty key falls back
	 * to the base directory.
	 */
	private final HashMap<String,StorageItem> locations=new HashMap<>(); 
	private String baseUrl,execPath=null;
	private File baseDir;
	private ProgressDialog progress;
	
	public UpgradeManager(final AppFrame app) {
		this.locations.put("tmp", FileStorageFactory.getInstance().itemAt(System.getProperty("java.io.tmpdir")));
		this.locations.put("home", FileStorageFactory.getInstance().itemAt(app.getAppDir()));
		this.locations.put("common", app.getBackupFile());
		this.app=app;
	}

	/**
	 * A non-directory brdir is taken as the executable to restart afterwards, and its parent
	 * becomes the base directory.
	 */
	public final void upgrade(String url,File brdir,boolean confirm) throws IOException {
		if (brdir!=null && !brdir.isDirectory()) {
			execPath=brdir.getCanonicalPath();
			brdir=brdir.getParentFile();
		}
		baseDir=brdir;
		baseUrl=url;
		
		Element docEl;
		Document doc;
		try {
			URL u=new URL(url+"/upgrade.xml");
			XmlParser xmlParser=new XmlParser(true);
			doc=xmlParser.parse(u.openStream());
		}
		//connessione rifiutata
		catch(java.net.ConnectException | java.net.UnknownHostException e) { return; }
		catch (Throwable e1) {
			throw new IOException(bundle.getString("Invalid_Manifest"));
		}
		
		docEl=doc.getDocumentElement();
		collectUpgrades(docEl.getChildNodes(),null);
		if (pendingUpgrades.isEmpty()) return;
		// The prompt text ends with the list of pending items.
		if (confirm && !app.askYesNo(bundle.getString("Would_Upgrade")+pendingUpgrades, execPath)) return;

		try {
			for (StorageItem f: pendingUpgrades) {
				// Existing targets go through tryLock2 before being overwritten; a
				// StorageException from it rolls back like a failed download.
				if (f.exists()) f.tryLock2();
				download(new URL(baseUrl+"/"+f.getName()),f);
			}
		} catch(FileNotFoundException ex) {
			rollback("File non trovato:",ex);
		} catch(IOException | StorageException ex0) {
			rollback("Errore IO:",ex0);
		}
		
		if (execPath!=null) {
			try {
				if (execPath.endsWith(".jar")) {
					String java=System.getProperty("java.home");
					Runtime.getRuntime().exec(new String[] {java+"/bin/java","-jar",execPath});
				} else Runtime.getRuntime().exec(execPath);
			} catch (Throwable ex) {
				AppUtils.logError(ex);
			}
			// The process exits even when the relaunch failed and was only logged.
			System.exit(0);
		}
	}

	private void download(java.net.URL url,StorageItem save) throws IOException, StorageException {
		java.net.URLConnection conn=null;
		conn = url.openConnection();
		InputStream in=new BufferedInputStream(conn.getInputStream());
		try {
			final int size=conn.getContentLength();
			progress=new ProgressDialog(app,save.getName(),"",0,Math.max(size,0));
			int read;
			// An unknown length (-1) skips progress and writes the whole stream at once.
			if (size<0) {
				save.writeBytes(in.readAllBytes());
				return;
			}
			byte d[]=new byte[size];
			// With a length of 1000, reads of 400 and 600 reach 1000 and the buffer is written;
			// end of stream after 400 throws instead.
			while (progress.getProgress()<size) {
				read=in.read(d, progress.getProgress(), size-progress.getProgress());
				if (read==-1) break;
				progress.advance(read);
			}
			if (progress.getProgress()<size) throw new IOException(save.getName());
			save.writeBytes(d);
		} finally { in.close(); }
	}

	private void rollback(String prefix,Exception ex) {
		AppUtils.logError(ex);
		app.error(prefix+ex.getMessage(),bundle.getString("Aggiornamento"));
		try {
			for (StorageItem f : pendingUpgrades) {
				// Only items with an existing "~" child are restored; StorageExceptions here are
				// ignored.
				StorageItem bak=f.child("~");
				if (bak.exists()) {
					if (f.exists()) f.delete();
					bak.moveTo(f);
				}
			}
		} catch(StorageException ex1) {}
	}

	private void collectUpgrades(NodeList list,String upExec) {
		String s,sub;
		StorageItem f;
		
		for (int i=0;i<list.getLength();i++) {
			final Element e=(Element)list.item(i);
			
			//determina se l'upgrade va considerato in base alla versione di Java
			s=e.getAttribute("Java");
			// Skips the element whenever compareVersion ranks the running Java version above its
			// Java attribute.
			if (!s.isEmpty() && Utils.compareVersion(System.getProperty("java.version"),s)>0) continue;
			
			s=e.getAttribute("Name");
			// Absolute names are skipped, and so is "a/../../x", which normalizes to "../x".
			if (new File(s).isAbsolute() || new File(s).toPath().normalize().startsWith("..")) continue;
			if (!(sub=e.getAttribute("Locate")).isEmpty() && locations.containsKey(sub)) f=locations.get(sub).resolve(s);
			else f=FileStorageFactory.getInstance().itemAt(new File(baseDir,s).getPath());
			sub=e.getAttribute("Version");
			String file=null;
			if (!sub.isEmpty()) {
				//verifica versione jar
				file=AppUtils.readJarVersion(new File(f.description()));
				// Skips when the installed jar version can't be read or is already at least the
				// listed one.
				if (file==null || Utils.compareVersion(file,sub)>=0) continue;
			} else {
				sub=e.getAttribute("Date");
				if (!sub.isEmpty()) {
					//verifica data file
					try {
						java.util.Date today=new java.util.Date(f.lastModified());
						// Skips when the local file is newer than the listed yyyy/MM/dd date or
						// the date fails to parse.
						if (today.after(new java.text.SimpleDateFormat("yyyy/MM/dd").parse(sub))) continue;
					} catch(java.text.ParseException ex) { continue; }
				} else {
					//verifica versione eseguibile
					sub=e.getAttribute("Exec");
					if (!sub.isEmpty()) {
						// upExec is the jar version read for the parent element; at top level it
						// is null, so the Exec entry is always taken.
						if (upExec!=null && Utils.compareVersion(upExec,sub)>=0) continue;
						execPath=f.description();
					}
				}
			}
			// Children are added before their parent, so they download first; children of a
			// skipped element are never visited.
			collectUpgrades(e.getChildNodes(),file);
			pendingUpgrades.add(f);
		}
	}
}

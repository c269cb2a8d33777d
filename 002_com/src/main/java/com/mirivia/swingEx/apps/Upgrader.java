/*
 * Checks a remote manifest for newer files and installs them. upgrade parses upgrade.xml under the
 * base URL, and scanManifest walks its elements recursively, adding each out-of-date file to
 * pending. upgrade then downloads each pending file. On a failed download, reportError puts back
 * whatever is found under each item's "~" child. scanManifest reads baseDir and writes execPath,
 * so upgrade must set baseDir before scanning.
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
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Aggiornamento versione dell'applicazione.
 */
public final class Upgrader
{
    /** Indicatore del progresso di scaricamento */
    private ProgressDialog progressDialog;
    /** Oggetto base dell'applicazione */
    private final AppFrame host;
    /** Memoria di lavoro principale */
    private File baseDir;
    /** Percorso dei file manifesto su sito internet */
    private String baseUrl;
    /** Archivi da scaricare */
    private final ArrayList<StorageItem> pending = new ArrayList<>();
    /** Memoria di lavoro applicativa */
    private final HashMap<String, StorageItem> locations = new HashMap<>();
    /** Percorso dell'handler applicativo da eseguire */
    private  String execPath = null;

    /** Risorse localizzate */
    private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

    /**
     * Costruisce un aggiornatore di versioli agganciado l'applicazione formale.
     * @param host oggetto base dell'applicazione
     */
    public Upgrader(AppFrame host) {
        // tmp, home and common are the only Locate values a manifest can name; any other Locate
        // falls back to baseDir.
        locations.put("tmp", FileStorageFactory.getInstance().itemAt(System.getProperty("java.io.tmpdir")));
        locations.put("home", FileStorageFactory.getInstance().itemAt(host.getAppDir()));        
        locations.put("common", host.getBackupFile());
        this.host = host;
    }

    /**
     * Cerca e scarica aggiornamenti da sito internet.
     * @param baseUrl percorso dei file manifesto su sito internet
     * @param baseDir  percorso fisico della memoria di lavoro
     * @throws IOException gestione archivi fiscui o di rete
     */
    @SuppressWarnings("UseSpecificCatch")
    public final void upgrade(String baseUrl, File baseDir, boolean confirm) throws IOException {
        Document document;
        // A file instead of a directory is the program to restart after upgrading, and its parent
        // becomes the working directory. For example, /opt/app/app.jar gives execPath
        // /opt/app/app.jar and baseDir /opt/app.
        if (baseDir != null && !baseDir.isDirectory()) {
            execPath = baseDir.getCanonicalPath();
            baseDir = baseDir.getParentFile();
        }
        this.baseDir = baseDir;
        this.baseUrl = baseUrl;
        try {       
            URL url = new URL(baseUrl + "/upgrade.xml");
            XmlParser store = new XmlParser(true);
            document = store.parse(url.openStream());
        } catch (java.net.ConnectException | java.net.UnknownHostException e) {
            return;
        } catch (Throwable e) {
            throw new IOException(res.getString("Invalid_Manifest"));
        }
        Element root = document.getDocumentElement();
        scanManifest(root.getChildNodes(), null);
        if (!pending.isEmpty()) {
            // With confirm false the update runs without asking; otherwise the user sees the
            // pending list and may decline.
            if (!confirm || host.askYesNo(res.getString("Would_Upgrade") + pending, execPath)) {
                try {
                    // Existing files have their backups rotated before being overwritten. The
                    // first failure leaves the loop, so later items are not downloaded.
                    for (StorageItem item : pending) {       
                        if (item.exists()) {
                            item.rotateBackups(0);
                        }
                        download(new URL(baseUrl + "/" + item.getName()), item);
                    }
                } catch (FileNotFoundException e) {
                    reportError("File non trovato:", e);
                } catch (StorageException | IOException e) {
                    reportError("Errore IO:", e);
                }
                // Once execPath is set, the program is restarted whether or not the downloads
                // succeeded. A .jar runs with the java binary of the current runtime, anything
                // else runs directly, and this process then exits.
                if (execPath != null) {
                    try {
                        if (execPath.endsWith(".jar")) {
                            String javaPath = System.getProperty("java.home");
                            Runtime.getRuntime().exec(new String[] {javaPath + "/bin/java", "-jar", execPath});
                        } else {
                            Runtime.getRuntime().exec(new String[] {execPath});
                        }
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Scarica un archivio dal sito internet.
     * @param url indirizzo od egnome del file
     * @param item oggetto dove depositare
     * @throws IOException gestione archivi fiscui o di rete
     * @throws StorageException gestione archivi fisici
     */
    private void download(URL url, StorageItem item) throws IOException, StorageException {
        URLConnection connection = url.openConnection();
        try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
            // A negative length means the size is unknown, so the body is read in one go without a
            // progress dialog.
            int length = connection.getContentLength();
            if (length < 0) {
                item.writeBytes(stream.readAllBytes());
                return;
            }
            progressDialog = new ProgressDialog(host, item.getName(), "", 0, length);
            byte[] buffer = new byte[length];
            int read;
            // The dialog's progress doubles as the write offset into buffer. For length 1000 with
            // reads of 600 and 400 bytes, the second read starts at offset 600, asks for 400, and
            // the loop stops at 1000.
            while (progressDialog.getProgress() < length && (read = stream.read(buffer, progressDialog.getProgress(), length - progressDialog.getProgress())) != -1) {
                progressDialog.advance(read);
            }
            // Reaching end of stream early throws before writing, so a truncated body never
            // reaches the item.
            if (progressDialog.getProgress() < length) {
                throw new IOException(item.getName());
            }
            item.writeBytes(buffer);
        }
    }

    /**
     * In caso di errore,, ripristina sito un alla versione iniziale.
     * @param what testo descrittivo dell'errore
     * @param e eccezione causa dell'errore
     */
    private void reportError(String what, Exception e) {
        AppUtils.logError(e);
        host.error(what + e.getMessage(), res.getString("Aggiornamento"));
        try {
            for (StorageItem item : pending) {
                StorageItem old, s = item;
                // Only items with a "~" entry are restored: the current copy is deleted and the
                // entry moved into its place. A StorageException stops the restore without further
                // notice.
                if ((old = s.child("~")).exists()) {
                    if (s.exists()) {
                        s.delete();
                    }
                    old.moveTo(s);
                }
            }
        } catch (StorageException e1) {
        }
    }

    /**
     * Esamino ricorsivamente il contenuto del manifesto.
     * @param nodeList nodi dei file componenti
     * @param parentVersion versione del componente genitore
     */
    private void scanManifest(NodeList nodeList, String parentVersion) {
        int i = 0;
        while (i < nodeList.getLength()) {
            Element element = (Element) nodeList.item(i);
            String javaVersion = element.getAttribute("Java");
            // An element with a non-empty Java attribute is handled only when Utils.compareVersion
            // of the running version against it is not positive; otherwise it is skipped together
            // with its children.
            if (javaVersion.isEmpty() || Utils.compareVersion(System.getProperty("java.version"), javaVersion) <= 0) {        
                String name = element.getAttribute("Name"), locate, versionString, dateString, exec;
                // Absolute names and names climbing out with .. are skipped; for example,
                // a/../../x normalizes to ../x.
                if (new File(name).isAbsolute() || new File(name).toPath().normalize().startsWith("..")) {
                    i += 1;
                    continue;
                }
                StorageItem item;
                if ((locate = element.getAttribute("Locate")).isEmpty() || !locations.containsKey(locate)) {
                    item = FileStorageFactory.getInstance().itemAt(new File(baseDir, name).getPath());
                } else {
                    item = locations.get(locate).resolve(name);
                }
                versionString = element.getAttribute("Version");
                String jarVersion = null;
                // Only the first non-empty attribute among Version, Date and Exec decides; an
                // element with none of them is always queued.
                if (!versionString.isEmpty()) {
                    jarVersion = AppUtils.readJarVersion(new File(item.description()));    
                    // The item is skipped with its children when its jar version cannot be read or
                    // is already at least the manifest version.
                    if (jarVersion == null || Utils.compareVersion(jarVersion, versionString) >= 0) {
                        i += 1;
                        continue;
                    }
                } else if (!(dateString = element.getAttribute("Date")).isEmpty()) {
                    try {
                        // The item is updated only if it was last modified no later than midnight
                        // starting the yyyy/MM/dd date; an unparsable date skips it.
                        if (new Date(item.lastModified()).after(new SimpleDateFormat("yyyy/MM/dd").parse(dateString))) {
                            i += 1;
                            continue;
                        }
                    } catch (ParseException ex) {
                        i += 1;
                        continue;
                    }
                } else if (!(exec = element.getAttribute("Exec")).isEmpty()) {
                    // parentVersion is non-null only under a parent with Version. When it is
                    // missing or lower than Exec, this item becomes the program to restart.
                    if (parentVersion != null && Utils.compareVersion(parentVersion, exec) >= 0) {
                        i += 1;
                        continue;
                    } else {
                        execPath = item.description();
                    }
                }
                // Children are queued before their parent, so they are downloaded first.
                scanManifest(element.getChildNodes(), jarVersion);
                pending.add(item);
            }
            i += 1;
        }
    }
}

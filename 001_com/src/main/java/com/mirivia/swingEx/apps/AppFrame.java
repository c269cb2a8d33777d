/*
 * Builds the main application window: look and feel, application folder, logging, an optional
 * hardware card, upgrade check, splash screen, settings stores, print setup and a status bar, then
 * shows itself maximized. The constructor publishes itself in a static field that getInstance and
 * addToolbarButtons read. initialize reads the upgrade path and page settings, so setUpgradePath
 * and setPageConfig or setPrintSource must come before it. start closes the splash that initialize
 * opened. Settings live in three Parameters stores, loaded in initialize and written back by
 * saveStores and close, and close asks each CloseGuard and canClose before exiting.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.crypto.HwCard;
import com.mirivia.printing.PrintConfig;
import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.Collection2;
import com.mirivia.swingEx.dialogs.PrintPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.dialogs.SingleDialogFrame;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Parameters;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.LogManager;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

public class AppFrame extends JFrame {
	private Splash splash;

	/**
	 * Loaded once, with the default locale at class initialization, and shared by all instances
	 * for the frame's own messages.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * Created by initialize only when a product is given, otherwise null; saveLog passes it
	 * unchanged to sendBackup.
	 */
	private HwCard hwCard = null;
	private final String appName;
	private StorageItem dataFile;
	private StorageItem xmlFile = null;
	private StorageItem tableFile = null;
	private StorageItem backupFile = null;
	/**
	 * Language code read by translate and replaced by setLanguage; starts as the JVM default
	 * locale's language.
	 */
	private String language=Locale.getDefault().getLanguage();
	/**
	 * Keyed only by language code and shared by every frame, so translate returns the first bundle
	 * loaded for a language whatever bundle name later calls pass.
	 */
	private static HashMap<String, ResourceBundle> bundleCache=new HashMap<>();
	private String upgradePath = null;
	private boolean upgradeAllowed;
	/**
	 * Canonical path of the application folder, or null when none was given or resolving it threw.
	 */
	private String appDir = null;
	private Parameters localStore;
	private Parameters tableStore = null;
	private Parameters commonStore;
	private JLabel statusLabel;
	private JPanel statusPanel;
	private SingleDialogFrame preferencesDialog;
	private PrintConfig printDocs;
	
	/**
	 * Asked in list order by close; the first guard that returns false stops the exit.
	 */
	private final ArrayList<CloseGuard> closeGuards = new ArrayList<>();
	
	/**
	 * Last frame constructed, used by getInstance and by the static addToolbarButtons.
	 */
	private static AppFrame instance = null;
	
	// Selects the whole text of an editable field when it gains focus with the caret at the end
	static final class FocusSelectAll implements PropertyChangeListener {
		private FocusSelectAll() {}

		@Override
		public final void propertyChange(PropertyChangeEvent e) {
			if (e.getNewValue() instanceof JTextComponent) {
				JTextComponent t = (JTextComponent) e.getNewValue();
				// Selecting only when the caret sits at the end leaves alone a field where the
				// caret was placed elsewhere; read-only fields are never selected.
				if (t.isEditable() && t.getDocument().getLength() == t.getCaretPosition()) {
					t.selectAll();
				}
			}
		}
	}
	
	/**
	 * Page settings held until initialize builds printDocs from them; a null base means the page
	 * file is never downloaded.
	 */
	final class PageConfig {
		private final URL pageUrl;
		private final ResourceBundle pageBundle;
		private final String pageBase;
		private final boolean enabled;
		
		private PageConfig(URL pageUrl, ResourceBundle bundle, String base, boolean enableSelector) {
			this.pageUrl = pageUrl;
			this.pageBundle = bundle;
			this.pageBase = base;
			this.enabled = enableSelector;
		}
	}
	private PageConfig pageConfig = null;

	/**
	 * Installed by the first initialize in the JVM and removed by a shutdown hook.
	 */
	static FocusSelectAll focusListener = null;

	public static AppFrame getInstance() {return instance;}
	
	public AppFrame(String appName, String appDir) {
		this(appName, appDir, true);
	}
	
	private AppFrame(String appName, String appDir, boolean changePlaf) {
		super(appName);
		upgradeAllowed = true;
		if (changePlaf) {
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				// Replaces the option pane button texts with HTML image tags, so OK and Cancel
				// show icons.
				UIManager.put("OptionPane.cancelButtonText", "<html><img src=\"" + ResourceHandler.Img.IMG_CANCEL.getUrl() + "\"></html>");
				UIManager.put("OptionPane.okButtonText", "<html><img src=\"" + ResourceHandler.Img.IMG_APPROVE.getUrl() + "\"></html>");
			} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {}
		}
		try {
			// If resolving throws, appDir stays null and initialize then works without an
			// application folder.
			if (appDir != null) this.appDir = AppUtils.resolveFile(appDir).getCanonicalPath();
		} catch (IOException e1) {}
		contentPane = getContentPane();
		this.appName =appName;
		// Publishing here makes the most recently constructed frame the one getInstance returns.
		instance = this;
	}
	
	/**
	 * Builds one preferences frame on first use; its save passes the current panel's saveSettings
	 * result to saveStores, and its canLoad calls loadSettings. The target is snapshotted before
	 * showing; a result of 1 returns the changed field names, any other result restores the
	 * snapshot and returns null.
	 */
	public final Set<String> editPreferences(Object target, AbstractDialog prefsDialog) {
		if (preferencesDialog == null) {
			preferencesDialog = new SingleDialogFrame(instance, messages.getString("Preferenze"),2048) {
			
			@Override
			public final void save() throws Exception {
				getCurrent().ifPresent(pref->saveStores(((DataPanel) pref).saveSettings())); 
			}
	
			@Override
			public final boolean canLoad() throws Exception {
				getCurrent().ifPresent(pref->((DataPanel) pref).loadSettings());
				return true;
			}
		};
		}
		prefsDialog.takeSnapshot(target);
		preferencesDialog.setContent(prefsDialog);
		if (preferencesDialog.showDialog() == 1) return prefsDialog.getChangedFields(target);
		prefsDialog.restoreSnapshot(target);
		return null;
	}

	public final void setUpgradePath(String upgradePath) {
		this.upgradePath = upgradePath;
	}

	public final void setPageConfig(URL pageUrl, ResourceBundle bundle) {
		// No remote base and the selector disabled, so initialize uses only a local page file.
		pageConfig = new PageConfig(pageUrl, bundle, null, false);
	}

	public final void setPrintSource(URL pageUrl, ResourceBundle bundle, String remoteBase, boolean printFlag) {
		// With a remoteBase, initialize fetches appName-P.xml from the card's server when no local
		// copy exists; printFlag becomes PrintConfig's enabled flag.
		pageConfig = new PageConfig(pageUrl, bundle, remoteBase, printFlag);
	}

	public final PrintConfig getPrintDocs() {return printDocs;}

	public Container contentPane = null;
	private static Object macApplication = null;

	static {
		// On macOS the Apple Application object is reached by reflection, so nothing depends on
		// those classes at compile time, and its quit strategy is set to close all windows. Any
		// failure leaves macApplication null.
		if (Utils.detectPlatform() == Utils.Platform.mac) {
			Object application = null;
			try {
				Class<?> applicationClass;
				Method getApplication = (applicationClass = Class.forName("com.apple.eawt.Application")).getMethod("getApplication");
				// getApplication is static, so the object passed as invoke's target is ignored.
				application = getApplication.invoke(applicationClass);
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Class<Enum> strategy = (Class<Enum>) Class.forName("com.apple.eawt.QuitStrategy");
				Enum<?> newValue = Enum.valueOf(strategy, "CLOSE_ALL_WINDOWS");
				Method setQuitStrategy = applicationClass.getMethod("setQuitStrategy", Class.forName("com.apple.eawt.QuitStrategy"));
				setQuitStrategy.invoke(application, newValue);
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException // NOSONAR
					| IllegalArgumentException | InvocationTargetException e) {}
			macApplication = application;
		}
	}

	/**
	 * Sets the window icon and, when the macOS Application object was obtained, the dock icon as
	 * well.
	 */
	public final void setAppIcon(ImageIcon icon) {
		setIconImage(icon.getImage());
		if (macApplication != null) {
			try {
				Class<?> applicationClass;
				Method setDockIconImage = (applicationClass = Class.forName("com.apple.eawt.Application")).getMethod("setDockIconImage", java.awt.Image.class);
				setDockIconImage.invoke(macApplication, icon.getImage());
			}
			catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
			 | InvocationTargetException e) {}
		}
	}

	/**
	 * Steps run in a fixed order: storage and logging, card, upgrade, splash, close handler,
	 * stores, print setup, status bar and focus listener. The upgrade runs before the splash is
	 * opened.
	 */
	public final void initialize(StorageItem dataFile, HwCard.Product product, int[] signature) {
		StorageItem appStorage = null;
		try {
			// Points a file storage at appDir, or at the empty path without one, so Table.xml is
			// resolved even with no application folder.
			appStorage = new StorageFactory.FactoryCreator(StorageFactory.FactoryType.file, "", null).create(null, false, 0, null).itemAt(appDir == null ? "" : appDir);
			tableFile = appStorage.resolve("Table.xml");
			// xmlFile is set only with an application folder, so without one localStore stays
			// null.
			if (appDir != null) {
				if (!appStorage.exists()) // NOSONAR
					appStorage.mkdir();
				xmlFile = appStorage.resolve(appName + ".xml");
			}
			this.dataFile = dataFile;
			createAppDir();
			SwingExceptionHandler.install();
		} catch (Exception e) { // NOSONAR
		}
		if (product != null) {
			int pos;
			String version = getVersion();
			// The card takes the major version, the text before the first dot: 2.5 gives 2 and the
			// default 1.0 gives 1. A version with no dot throws.
			if ((pos = version.indexOf('.')) < 0) throw new IllegalArgumentException("Invalid version number");
			hwCard = new HwCard(Integer.parseInt(version.substring(0, pos)), product, appDir, signature);
		}
		final String verStr = " " + messages.getString("Ver") + getVersion();
		ImageIcon splashIcon = null;
		if (hwCard != null) splashIcon = new ImageIcon(hwCard.getSplashImage());
		if (upgradePath != null) {
			try {
				File file = getJarFile();
				// Upgrades only when the code location maps to a file; the source URL is built
				// from the card server path plus upgradePath.
				if (file != null) new UpgradeManager(this).upgrade(HwCard.buildUrl("Upgrade/" + upgradePath), file, upgradeAllowed);
			} catch (IOException e) {
				showException(e, null);
			}
		}
		splash = new Splash(splashIcon, messages.getString("Caricamento"), appName + verStr + " ", Splash.Mode.center_up);
		splash.open();
		// The window close button only calls close, so guards and canClose can keep the window
		// open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) {
				AppFrame.this.close();
			}
		});
		if (this.dataFile != null)
			try {
				// If load throws, commonStore stays as an empty store rather than null.
				commonStore = new Parameters();
				commonStore.load(this.dataFile);
				splash.updateMessage(messages.getString("LoadedCommon"));
			} catch (Exception e) {}
		if (xmlFile != null)
			try {
				localStore = new Parameters();
				localStore.load(xmlFile);
			} catch (Exception e) {}
		if (pageConfig != null && appStorage != null) {
			try {
				StorageItem pageFile = appStorage.resolve(appName + "-P.xml");
				// Downloads only when a remote base is set and no local copy exists; an existing
				// file is never overwritten.
				if (pageConfig.pageBase != null && !pageFile.exists()) { // NOSONAR
					pageFile.write(new URL(HwCard.buildUrl(pageConfig.pageBase + "/" + pageFile.getName())).openStream());
				}
				// Print documents are kept in appDir/doc.
				printDocs = new PrintConfig(this, new File(appDir, "doc"), pageFile, pageConfig.pageUrl, pageConfig.pageBundle, pageConfig.enabled);
			} catch (Exception e) { // NOSONAR
				AppUtils.logError(e);
				showException(e, null);
			}
		}
		splash.updateMessage(messages.getString("LoadedLocal"));
		if (tableFile != null)
			try {
				// Throwable is caught, so any load failure leaves an empty table store.
				tableStore = new Parameters();
				tableStore.load(tableFile);
			} catch (Throwable e) {}
		statusLabel = new JLabel();
		statusPanel = new JPanel();
		statusPanel.add(statusLabel);
		contentPane.add(statusPanel, BorderLayout.SOUTH);

		// The static field keeps a second frame's initialize from adding the listener again.
		if (focusListener == null) {
			focusListener = new FocusSelectAll();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusListener);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public final void run() {
					if (focusListener != null)
						KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", focusListener);
				}
			});
		}
	}
	
	public final HwCard getHwCard() { return hwCard; }

	/**
	 * Only sets up logging for appDir and appName; saveLog calls it again to restart logging after
	 * a reset.
	 */
	private void createAppDir() throws IOException {
		AppUtils.setupLogging(appDir, appName);
	}

	/**
	 * Resets logging to release the log file, reads it into memory and sends it through
	 * sendBackup. The file is emptied only when that reports success, and logging is restarted
	 * even if sending failed.
	 */
	public final void saveLog() {
		LogManager.getLogManager().reset();
		try {
			StorageItem file = FileStorageFactory.getInstance().itemAt(appDir + "/log");
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				file.writeTo(out);
				if (HwCard.sendBackup(hwCard, out.toByteArray())) file.writeBytes(new byte[0]);
			}
		} catch (Throwable e) {}
		try {
			createAppDir();
		} catch (IOException e) {}
	}

	/**
	 * getBundle without a locale uses the JVM default, so the default is switched to language for
	 * the load and then put back. Example: with language "it", the first call loads and caches
	 * that bundle and later calls reuse it.
	 */
	public final String translate(String key, String bundle) {
		ResourceBundle bb=bundleCache.get(language);
		if (bb==null) {
			Locale loc = Locale.getDefault();
			Locale.setDefault(new Locale(language));
			bb=ResourceBundle.getBundle(bundle);
			bundleCache.put(language,bb);
			Locale.setDefault(loc);
		}
		return Utils.localize(key,bb);
	}

	public final String getLanguage() {
		return language;
	}

	/** Asks the code of a new language and returns {@code languages} with it appended, or null if refused */
	public final Object[] addLanguage(Object[] languages) {
		JTextField languageField = new JTextField();
		if (!askOkCancel(languageField, messages.getString("Language"))) return null;
		String text = languageField.getText();
		// Only codes two characters long after trimming, such as "en", pass; the untrimmed text is
		// what gets compared and stored.
		if (text.trim().length() != 2) {
			showMessage(messages.getString("Language_len"));
			return null;
		}
		if (Arrays.stream(languages).anyMatch(item -> text.equals(item))) {
			showMessage(messages.getString("Language_exists"));
			return null;
		}
		Object[] array = Arrays.copyOf(languages, languages.length + 1);
		array[languages.length] = text;
		return array;
	}

	/**
	 * Loads bundleName and sets formats under the new language. The finally block puts the JVM
	 * default locale back even if loading throws, and printDocs, when present, gets the new
	 * bundle.
	 */
	public final ResourceBundle setLanguage(String lang,String bundleName) {
		ResourceBundle bb;
		Locale loc = Locale.getDefault();
		language=lang;
		Locale newLoc = new Locale(language);
		try {
			Locale.setDefault(newLoc);
			Utils.initFormats(newLoc);
			bb=ResourceBundle.getBundle(bundleName);
			if (printDocs != null) printDocs.setBundle(bb);
		} finally {Locale.setDefault(loc);}
		return bb;
	}

	/**
	 * Adds three actions: print setup on the current dialog, opening the print documents folder,
	 * and printing the current dialog when commit(true) succeeds.
	 */
	public final <T extends PrintableDialog> void addPrintButtons(DialogList<T> dialogs, JToolBar toolBar, ImageIcon customIcon) {
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.getUrl()),messages.getString("IMPOSTAZIONI_DI_STAMPA"),e-> dialogs.getCurrent().ifPresent(dlg->dlg.releaseArrange())));
		toolBar.add(new ConsumerAction(customIcon==null?new ImageIcon(ResourceHandler.Img.IMG_FOLDER.getUrl()):customIcon,messages.getString("DOCUMENTI_DI_STAMPA"),e-> printDocs.openFile()));
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT.getUrl()),messages.getString("STAMPA"),e-> dialogs.getCurrent().ifPresent(dlg->{if (dlg.commit(true)) {PrintableDialog.isPrintable(); dlg.print();}})));
	}

	/**
	 * Static variant for PrintPage collections; the documents action reaches printDocs through the
	 * last constructed instance.
	 */
	public static <T extends PrintPage> void addToolbarButtons(Collection2<T> dialogs, JToolBar toolBar, ImageIcon customIcon) {
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.getUrl()),messages.getString("IMPOSTAZIONI_DI_STAMPA"),e-> dialogs.getCurrent().ifPresent(dlg->dlg.flushArrange())));
		toolBar.add(new ConsumerAction(customIcon==null?new ImageIcon(ResourceHandler.Img.IMG_FOLDER.getUrl()):customIcon,messages.getString("DOCUMENTI_DI_STAMPA"),e-> instance.printDocs.openFile()));
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT.getUrl()),messages.getString("STAMPA"),e-> dialogs.getCurrent().ifPresent(dlg->{if (dlg.commit(true)) {PrintPage.canPrint(); dlg.print();}})));
	}

	/**
	 * Shows the frame maximized and closes the splash opened by initialize.
	 */
	public final void start(boolean fullScreen) {
		setExtendedState(Frame.MAXIMIZED_BOTH);
		pack();
		setVisible(true);
		if (splash != null) splash.close();
	}

	public final void setBackupFile(StorageItem backupFile) {
		this.backupFile = backupFile;
	}

	public final StorageItem getBackupFile() {
		return backupFile;
	}

	public final String getAppDir() {
		return appDir;
	}

	public final String getAppName() {
		return appName;
	}
	
	private File getJarFile() {
		// The code source location: a jar file when packaged, otherwise the file or folder the URL
		// names.
		final URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
		if (location == null) return null;
		try {
			// A location that is not a valid URI gives null, the same as no location.
			return new File(location.toURI());
		} catch (URISyntaxException e) {return null;}
	}

	public final String getVersion() {
		String ret = null;
		File file = getJarFile();
		if (file != null) ret = AppUtils.readJarVersion(file);
		// Falls back to "1.0" when there is no jar file or version, which initialize reads as
		// major version 1.
		return ret == null ? "1.0" : ret;
	}

	public final void setStatus(String s) {
		// statusLabel exists only after initialize, so this must not be called before it.
		statusLabel.setText(s);
		statusLabel.repaint();
	}

	/**
	 * localStore is saved whenever it exists, commonStore only when save is true and a data file
	 * is set. Errors are logged, and a failure in the first save skips the second.
	 */
	public final void saveStores(boolean save) {
		try {
			if (localStore != null) localStore.save(xmlFile);
			if (save && dataFile != null) commonStore.save(dataFile);
		}
		catch (Throwable e) { AppUtils.logError(e); }
	}

	public final void close() {
		for(CloseGuard guard:closeGuards) {
			if (!guard.canClose()) return;
		}
		// After all guards agree and canClose is true, a non-empty table store is written and the
		// JVM exits with status 0.
		if (canClose()) {
			try {
				if (!tableStore.isEmpty()) tableStore.save(tableFile);
			}
			catch (Throwable e) {}
			System.exit(0);
		}
	}

	/**
	 * Hook for subclasses; returning false keeps the application open.
	 */
	public boolean canClose() { return true; }

	public final Parameters getStore(boolean common) {
		if (common) return commonStore;
		return localStore;
	}

	public final Parameters getTableStore() {
		return tableStore;
	}

	public final Splash getSplash() {
		return splash;
	}

	public final boolean confirmDelete(String name, String type) {
		// The ConfirmDelete pattern receives name as {0} and type as {1}.
		return askYesNo(MessageFormat.format(messages.getString("ConfirmDelete"), name, type), appName);
	}

	public static void showComponent(String title, final JComponent c) {
		final JFrame f = new JFrame(title);
		f.getContentPane().add(new JScrollPane(c));
		f.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centering uses the packed size, then the window is resized to a quarter of the screen;
		// on a 1920x1080 screen it ends up 480x270.
		f.setLocation(screenSize.width / 2 - f.getSize().width / 2, screenSize.height / 2 - f.getSize().height / 2);
		f.setSize(new Dimension(screenSize.width / 4, screenSize.height / 4));
		f.setVisible(true);
	}

	public final boolean askOkCancel(Object req, String title) {
		if (req instanceof String) req = new JLabel((String) req);
		// JOptionPane gives OK_OPTION and YES_OPTION the same value 0, so this comparison detects
		// OK.
		if (JOptionPane.showConfirmDialog(this, req, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
			return true;
		} return false;
	}

	public final boolean askYesNo(Object req, String title) {
		if (req instanceof String) req = new JLabel((String) req);
		if (JOptionPane.showConfirmDialog(this, req, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			return true;
		} return false;
	}

	public final void showMessage(String msg) {
		JOptionPane.showMessageDialog(this, new JLabel(msg));
	}

	public final void error(String msg, String title) {
		JOptionPane.showMessageDialog(this, new JLabel(msg), title, JOptionPane.ERROR_MESSAGE);
	}

	public final void showException(Throwable e, String msg) {
		// Only unchecked exceptions and errors are logged; checked ones are only shown.
		if (e instanceof RuntimeException || e instanceof Error) AppUtils.logError(e);
		if (msg != null) msg += "\n" + e.getMessage();
		else msg = e.getMessage();
		JOptionPane.showMessageDialog(this, new JLabel(msg), appName, JOptionPane.ERROR_MESSAGE);
	}

	public final void showException(Throwable e) {
		showException(e, null);
	}
}

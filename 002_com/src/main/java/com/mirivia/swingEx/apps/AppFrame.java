/*
 * Builds the main application window and its startup sequence. The constructor sets the
 * cross-platform look and feel and resolves the preference location. initialize must come after it
 * and after any setUpgradeName or setPrintSource call: it creates the storage items, the optional
 * HwCard, the upgrade check, the splash, the loaded parameter maps, the print arrangement and the
 * status bar. Closing the window runs close, which asks each Dismissable and then canClose before
 * saving table data and exiting. The dialog helpers wrap JOptionPane with this frame as parent.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.crypto.HwCard;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.dialogs.Collection2;
import com.mirivia.swingEx.dialogs.PrintPage;
import com.mirivia.utils.AppLog;
import com.mirivia.utils.ParameterMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

public class AppFrame extends JFrame {
	/**
	 * Shared bundle for the labels and messages looked up by key below.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * Set by setPrintSource; only when it is non-null does initialize set up the print
	 * arrangement.
	 */
	private DocumentSource documentSource = null;
	/**
	 * Canonical path of the preference location; null when no pref file was given or resolving it
	 * failed, in which case no app storage is created and the document directory is the empty
	 * path.
	 */
	private String basePath = null;
	/**
	 * Static so that only the first initialize in the JVM registers the focus listener; the
	 * shutdown hook reads it.
	 */
	static AppFrame.FocusSelectListener focusSelector = null;
	private Splash splash;
	/**
	 * Created only when initialize gets a product; supplies the splash image.
	 */
	private HwCard card = null;
	private final String appName;
	private StorageItem commonStorage;
	private StorageItem appStorage = null;
	private StorageItem tableStorage = null;
	private StorageItem dataStorage = null;
	private String language;
	private String upgradeName = null;
	/**
	 * Set true in the constructor and not changed here; passed to the upgrader.
	 */
	private boolean forceUpgrade;
	private ParameterMap appData;
	private ParameterMap tableData = null;
	private ParameterMap commonData;
	private JLabel statusLabel;
	private JPanel statusPanel;
	private final ArrayList<Dismissable> closeListeners = new ArrayList();
	/**
	 * Most recently constructed frame; Splash uses it as its owner window.
	 */
	private static AppFrame instance = null;
	/**
	 * Non-null only on macOS when the static initializer obtained the application object; setIcon
	 * uses it for the dock icon.
	 */
	private static Object appleApplication;
	public Container contentPane;
	/**
	 * Returns null until a frame has been constructed.
	 */
	public static AppFrame getInstance() {
		return instance;
	}

	
	public AppFrame(String appName, String prefFile) {
		this(appName, prefFile, true);
	}

	private AppFrame(String appName, String prefFile, boolean flag) {
		super(appName);
		this.language = Locale.getDefault().getLanguage();
		this.forceUpgrade = true;
		this.contentPane = null;

		try {
			// Look-and-feel failures are ignored and the default stays; the OK and Cancel texts
			// become HTML images, which affects every later JOptionPane in the JVM.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			UIManager.put("OptionPane.cancelButtonText", "<html><img src=\"" + ResourceHandler.Img.IMG_CANCEL.getUrl() + "\"></html>");
			UIManager.put("OptionPane.okButtonText", "<html><img src=\"" + ResourceHandler.Img.IMG_APPROVE.getUrl() + "\"></html>");
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
		}

		// getCanonicalPath can throw; on failure basePath stays null and the frame runs without
		// app storage.
		try {
			if (prefFile != null) {
				this.basePath = AppLog.getPreferenceFile(prefFile).getCanonicalPath();
			}
		} catch (IOException e) {
		}

		this.contentPane = this.getContentPane();
		this.appName = appName;
		// Published last, so the Splash created later in initialize gets this frame as owner.
		instance = this;
	}

	/**
	 * Only takes effect if called before initialize, which reads the name once.
	 */
	public final void setUpgradeName(String upgradePath) {
		this.upgradeName = upgradePath;
	}

	public final void setPrintSource(URL url, ResourceBundle bundle, String remoteBase, boolean printFlag) {
		// Only takes effect if called before initialize, which reads documentSource once.
		this.documentSource = new DocumentSource(url, bundle, remoteBase, printFlag);
	}

	public final void setIcon(ImageIcon icon) {
		if (icon != null) {
			setIconImage(icon.getImage());
			// The dock icon is set by reflection so the class loads where the Apple classes are
			// absent; any failure leaves just the window icon set.
			if (appleApplication != null) {
				try {
					Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
					Method setIconMethod = applicationClass.getMethod("setDockIconImage", Image.class);
					setIconMethod.invoke(appleApplication, icon.getImage());
				} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				}
			}
		}

	}

	
	/**
	 * Runs in a fixed order: storage and logging first, then the card, which needs basePath and
	 * the version, then the upgrade check before the splash shows. After that each parameter map
	 * is loaded while the splash reports progress, and finally the status bar and focus listener
	 * are added. Most failures are swallowed, so startup continues with null or unloaded data.
	 */
	public final void initialize(StorageItem commonItem, HwCard.Product product, int[] codes) {
		StorageItem docDir = null;

		try {
			StorageFactory.StorageBuilder builder;
			// A file-type storage factory resolves the document directory, using the empty path
			// when basePath is null.
			docDir = (builder = new StorageFactory.StorageBuilder(StorageFactory.FactoryType.file, "", null))
					.create(null, false, 0, null).getItem(this.basePath == null ? "" : this.basePath);
			this.tableStorage = docDir.resolve("Table.xml");
			if (this.basePath != null) {
				if (!docDir.exists()) {
					docDir.mkdir();
				}

				// The per-app file is named after the app; for example, appName Shop gives
				// Shop.xml.
				this.appStorage = docDir.resolve(this.appName + ".xml");
			}

			this.commonStorage = commonItem;
			AppLog.setupLogFile(this.basePath, this.appName);
			ExceptionHandler.install();
		} catch (Exception e) {
		}

		if (product != null) {
			int majorVersion;
			String version;
			int dotIndex;
			// 46 is the '.' character, and the major version is the text before the first dot:
			// "3.12.1" gives 3, and the default "1.0" gives 1. A version without a dot stops
			// initialization.
			if ((dotIndex = (version = this.getVersion()).indexOf(46)) < 0) {
				throw new IllegalArgumentException("Invalid version number");
			}

			majorVersion = Integer.parseInt(version.substring(0, dotIndex));
			this.card = new HwCard(majorVersion, product, this.basePath, codes);
		}

		String versionText = " " + res.getString("Ver") + this.getVersion();
		ImageIcon imageIcon = null;
		if (this.card != null) {
			imageIcon = new ImageIcon(this.card.getSplashImage());
		}

		if (this.upgradeName != null) {
			try {
				File jarFile;
				if ((jarFile = this.getJarFile()) != null) {
					// The upgrade runs only when the code has a file location; its URL path is
					// built from the name set by setUpgradeName.
					Upgrader upgrader = new Upgrader(this);
					upgrader.upgrade(HwCard.buildUrl("Upgrade/" + this.upgradeName), jarFile, this.forceUpgrade);
				}
			} catch (IOException e) {
				this.handleError(e);
			}
		}

		String loadingText = res.getString("Caricamento");
		this.splash = new Splash(imageIcon, loadingText, this.appName + versionText + " ",
				Splash.Mode.center_up);
		this.splash.open();
		// 0 is DO_NOTHING_ON_CLOSE, so the window stays open unless close reaches System.exit.
		this.setDefaultCloseOperation(0);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent event) {
				AppFrame.this.close();
			}
		});
		if (this.commonStorage != null) {
			try {
				// The map is assigned before loading, so after a failed load the field still holds
				// the new map object; the field is null only when its storage item was null.
				this.commonData = new ParameterMap();
				this.commonData.load(this.commonStorage);
				this.splash.updateMessage(res.getString("LoadedCommon"));
			} catch (Exception e) {
			}
		}

		if (this.appStorage != null) {
			try {
				this.appData = new ParameterMap();
				this.appData.load(this.appStorage);
			} catch (Exception e) {
			}
		}

		if (this.documentSource != null && docDir != null) {
			try {
				// The layout file appName-P.xml is downloaded from remoteBase only when it is
				// missing locally, then handed to Arrange together with the doc folder under
				// basePath.
				StorageItem docStorage = docDir.resolve(this.appName + "-P.xml");
				if (this.documentSource.remoteBase != null && !docStorage.exists()) {
					docStorage.write((new URL(HwCard
							.buildUrl(this.documentSource.remoteBase + "/" + docStorage.getName())))
									.openStream());
				}

				Arrange.init(this, new File(this.basePath, "doc"), docStorage, this.documentSource.url,
						this.documentSource.bundle, this.documentSource.printFlag
						);
			} catch (Exception e) {
				AppLog.logError(e);
				this.handleError(e);
			}
		}

		this.splash.updateMessage(res.getString("LoadedLocal"));
		if (this.tableStorage != null) {
			try {
				this.tableData = new ParameterMap();
				this.tableData.load(this.tableStorage);
			} catch (Throwable e) {
			}
		}

		this.statusLabel = new JLabel();
		this.statusPanel = new JPanel();
		this.statusPanel.add(this.statusLabel);
		this.contentPane.add(this.statusPanel, BorderLayout.SOUTH);

		if (focusSelector == null) {
			focusSelector = new FocusSelectListener();
			KeyboardFocusManager kfm;
			(kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager())
					.addPropertyChangeListener("focusOwner", focusSelector);
			// Detaches the shared listener from the focus manager at JVM shutdown.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public final void run() {
					if (AppFrame.focusSelector != null) {
						KeyboardFocusManager kfm;
						(kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()).removePropertyChangeListener(
								"focusOwner", AppFrame.focusSelector);
					}

				}
			});
		}

	}

	public final HwCard getCard() {
		return this.card;
	}

	public final String getLanguage() {
		return this.language;
	}

	
	/**
	 * Returns a new array with the entered code appended, or null when the dialog is cancelled,
	 * the trimmed input is not two characters long, or an equal entry already exists. For example,
	 * ["it","en"] plus "de" gives ["it","en","de"].
	 */
	public final Object[] addLanguage(Object[] languages) {
		JTextField languageField = new JTextField();
		if (!this.askOkCancel(languageField, res.getString("Language"))) {
			return null;
		} else {
			String text;
			if ((text = languageField.getText()).trim().length() != 2) {
				this.showMessage(res.getString("Language_len"));

				return null;
			} else if (Arrays.<Object>stream(languages).anyMatch(item -> text.equals(item))) {
				this.showMessage(res.getString("Language_exists"));

				return null;
			} else {
				Object[] array = new Object[languages.length + 1];
				System.arraycopy(languages, 0, array, 0, languages.length);
				array[languages.length] = text;

				return array;
			}
		}
	}
	
	/**
	 * Adds three buttons that act on the collection's current page, if there is one. Print
	 * settings flushes the page's arrangement, the documents button opens the Arrange file, and
	 * print prints only when commit(true) succeeds. A null folderIcon falls back to the stock
	 * folder image.
	 */
	public static <T extends PrintPage> void addToolbarButtons(Collection2<T> collection, JToolBar toolBar, ImageIcon folderIcon) {
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.getUrl()), res.getString("IMPOSTAZIONI_DI_STAMPA"), (e) -> {
			collection.getCurrent().ifPresent((page) -> page.flushArrange());
		}));
		if (folderIcon == null) {
			folderIcon = new ImageIcon(ResourceHandler.Img.IMG_FOLDER.getUrl());
		}

		toolBar.add(new ConsumerAction(folderIcon, res.getString("DOCUMENTI_DI_STAMPA"), (e) -> Arrange.openFile()));
		toolBar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PRINT.getUrl()), res.getString("STAMPA"), (e) -> {
			collection.getCurrent().ifPresent((page) -> {
				if (page.commit(true)) {
					PrintPage.canPrint();
					page.print();
				}

			});
		}));
	}

	public final void setStorage(StorageItem dataStorage) {
		this.dataStorage = dataStorage;
	}

	public final StorageItem getStorage() {
		return this.dataStorage;
	}

	public final String getBasePath() {
		return this.basePath;
	}

	public final String getAppName() {
		return this.appName;
	}

	/**
	 * Returns null when the code source has no location or the location is not a valid URI.
	 */
	private File getJarFile() {
		URL location;
		if ((location = this.getClass().getProtectionDomain().getCodeSource().getLocation()) == null) {
			return null;
		} else {
			try {
				return new File(location.toURI());
			} catch (URISyntaxException e) {
				return null;
			}
		}
	}

	/**
	 * Falls back to "1.0" when there is no code location or no version can be read from it.
	 */
	public final String getVersion() {
		File jarFile;
		String version = null;
		if ((jarFile = this.getJarFile()) != null) {
			version = AppLog.readJarVersion(jarFile);
		}

		if (version == null) {
			version = "1.0";
		}

		return version;
	}

	/**
	 * Any Dismissable that refuses stops the close with nothing saved. Otherwise the overridable
	 * canClose decides, and table data is saved only when it is not empty. Save errors are
	 * ignored, so the exit still happens.
	 */
	public final void close() {
		Iterator<Dismissable> iterator = this.closeListeners.iterator();

		while (iterator.hasNext()) {
			Dismissable listener;
			if (!(listener = iterator.next()).canClose()) {
				return;
			}
		}

		if (this.canClose()) {
			try {
				if (!this.tableData.isEmpty()) {
					this.tableData.save(this.tableStorage);
				}
			} catch (Throwable e) {
			}

			System.exit(0);
		}

	}

	/**
	 * true gives the shared common map and false the per-app map; either may be null if its
	 * storage was missing.
	 */
	public final ParameterMap getData(boolean common) {
		if (common) {
			return this.commonData;
		} else {
			return this.appData;
		}
	}

	public final ParameterMap getTableData() {
		return this.tableData;
	}

	public final Splash getSplash() {
		return this.splash;
	}

	/**
	 * The pattern gets item as argument 0 and name as argument 1, and the app name is the title.
	 */
	public final boolean confirmDelete(String item, String name) {
		String pattern = res.getString("ConfirmDelete");
		return this.askYesNo(MessageFormat.format(pattern, new Object[] { item, name }), this.appName);
	}

	public boolean canClose() {
		return true;
	}

	/**
	 * String messages are wrapped in a JLabel; the result is true only for 0, which is OK_OPTION,
	 * so closing the dialog counts as cancel.
	 */
	public final boolean askOkCancel(Object message, String title) {
		if (message instanceof String) {
			message = new JLabel((String) message);
		}

		return 0 == JOptionPane.showConfirmDialog(this, message, title, JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Returns true only for 0, which is YES_OPTION; closing the dialog counts as no.
	 */
	public final boolean askYesNo(Object message, String title) {
		if (message instanceof String) {
			message = new JLabel((String) message);
		}

		return 0 == JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
	}

	public final void showMessage(String message) {
		JOptionPane.showMessageDialog(this, new JLabel(message));
	}

	public final void error(String message, String title) {
		JOptionPane.showMessageDialog(this, new JLabel(message), title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Only unchecked errors are logged; checked exceptions are only shown to the user, with the
	 * app name as title.
	 */
	public final void handleError(Throwable error) {
		String message;
		if (error instanceof RuntimeException || error instanceof Error) {
			AppLog.logError(error);
		}

		message = error.getMessage();
		JOptionPane.showMessageDialog(this, new JLabel(message), this.appName, JOptionPane.ERROR_MESSAGE);
	}

	// On macOS, make quitting close all windows through the normal close path
	static {
		if (Utils.getPlatform() == Utils.Platform.mac) {
			try {
				Class appClass = Class.forName("com.apple.eawt.Application");
				appleApplication = appClass.getMethod("getApplication").invoke(appClass);
				Class quitStrategyClass = Class.forName("com.apple.eawt.QuitStrategy");
				Enum quitStrategy = Enum.valueOf(quitStrategyClass, "CLOSE_ALL_WINDOWS");
				Method setQuitStrategyMethod = appClass.getMethod("setQuitStrategy", quitStrategyClass);
				setQuitStrategyMethod.invoke(appleApplication, quitStrategy);
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
			}
		}

	}

	/**
	 * Immutable holder for the print-source settings that initialize reads.
	 */
	final class DocumentSource {
		private final URL url;
		private final ResourceBundle bundle;
		private final String remoteBase;
		private final boolean printFlag;

		private DocumentSource(URL url, ResourceBundle bundle, String remoteBase, boolean printFlag) {
			this.url = url;
			this.bundle = bundle;
			this.remoteBase = remoteBase;
			this.printFlag = printFlag;
		}
	}


	// Selects the whole text of an editable field when it gains focus with the caret at the end
	static final class FocusSelectListener implements PropertyChangeListener {
		private FocusSelectListener() {
		}

		@Override
		public final void propertyChange(PropertyChangeEvent event) {
			JTextComponent component;
			if (event.getNewValue() instanceof JTextComponent && (component = (JTextComponent) event.getNewValue()).isEditable() && component.getDocument().getLength() == component.getCaretPosition()) {
				component.selectAll();
			}

		}
	}

}

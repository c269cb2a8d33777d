/*
 * Abstract application frame that runs startup. It picks the data folder from preferences or by
 * asking, sets up licence data and ciphers, lets the user choose a role, then calls loadDatabase,
 * loads the rule archive and finally initUi before showing the window maximized. Subclasses supply
 * loadDatabase and initUi and may open the component archive through openArchive, which needs the
 * active cipher set during initialize when encrypted. getStorage maps table names to folders under
 * the data folder, with optional overrides for project data and images taken from preferences. Any
 * failure escaping initialize shows the error and exits.
 */
package Comps;

import Comps.Discount.Discount;
import Comps.Scheme.SchemeArchive;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.IconLoader;

import com.mirivia.crypto.DesCipher;
import com.mirivia.crypto.HwCard;
import com.mirivia.dxf.DxfPathConverter;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageFilter;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.StorageChooser;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.RolePasswordPrompt;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class WinAidApp extends AppFrame {
    static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

    /**
     * Each role displays its localized name from the resource bundle.
     */
    public static enum Role {
        Guest, User, Admin;

        @Override
        public final String toString() {
            return res.getString(name());
        }

    };
    
    private final static int[] productIndexes = new int[]{7, 15, 26, 33, 34, 43, 51, 62, 72, 77, 79, 88, 94, 97, 102, 107, 112, 117, 122, 131, 0};

    private final RolePasswordPrompt<Role> roleManager = new RolePasswordPrompt<>(this);
    public static final String[] solutionNames = new String[]{"SoluzioniC", "SoluzioniP", "SoluzioniA"};

    /**
     * Hides lock files and backup copies: for example "a.xml.lck", "a.xml~" and "a.xml~2" are
     * excluded, and "a.xml" is kept.
     */
    private static StorageFilter fileFilter = new StorageFilter((StorageItem item) -> item.getName().endsWith(".lck") || item.getName().matches(".*~\\d*") ? false : true);

    public static ImageIcon printIcon;
    public static ImageIcon solutionIcon;

    public CompsArchive compsArchive = null;
    public SchemeArchive schemeArchive = null;
    /**
     * Cipher from the built-in key, used when the licence card gives no key data.
     */
    private DesCipher defaultCipher = null;
    private DesCipher activeCipher = null;
    /**
     * Optional folders from the "WinAidD" and "WinAidI" preferences; null means getStorage uses
     * the data folder.
     */
    private StorageItem dataStorage, imgStorage;

    static {
        new ImageIcon(WinAidApp.class.getResource("/Comps/img/Preferenze24.gif"));
        printIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/DocumentiStampa24.gif"));
        new ImageIcon(WinAidApp.class.getResource("/Comps/img/Wb2.png"));
        solutionIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/solution.gif"));
    }

    public Role m_role;
    private StorageFactory fileStorageFactory, storageFactory;

    public WinAidApp(String archive) {
        super(archive, "%HOME/WB");
    }

    protected boolean usesRoles() {
        return true;
    }

    protected abstract void initUi() throws Exception;

    /**
     * Checks the licence before the archive is opened; false sets the program in its demo mode.
     */
    protected boolean canStart() {
        return true;
    }

    protected abstract void loadDatabase() throws Exception;

    /**
     * Opens the archive with the active cipher when encrypted. If it opens, the archive is rebound
     * to an unencrypted factory on the same path. It returns false when CompsArchive.open gives
     * null.
     */
    protected final boolean openArchive(String archive, boolean encrypted, boolean readOnly, boolean checkVersion) throws StorageException {
        storageFactory = StorageFactory.create(encrypted ? activeCipher : null, true, 8, null);
        StorageItem item = storageFactory.itemAt(CompsArchive.dbPath(archive));
        if (readOnly) {
            item.setWritable(false);
        } else {
            // a new data folder has no archive folder yet
            storageFactory.itemAt(archive).mkdir();
        }
       compsArchive = (CompsArchive) CompsArchive.open(item);
        if (compsArchive != null && encrypted) {
            storageFactory = StorageFactory.create(null, true, 8, null);
            compsArchive.setStorage(storageFactory.itemAt(CompsArchive.dbPath(archive)));
        }
        return compsArchive != null;
    }

    /**
     * On a failure with a data folder set, it clears that folder, asks for a new one (which is
     * stored in preferences) and exits, so the next start uses the new folder.
     */
    private void loadRules() {
        try {
            StorageItem rules = getStorage("cfg").resolve("rules");
            // a new data folder has no rules yet: the program starts without any
            schemeArchive = rules.exists() ? SchemeArchive.fromStorage(rules) : new SchemeArchive();
        } catch (Exception e) {
            AppUtils.logError(e);
            if (getBackupFile() != null) {
                setBackupFile(null);
                selectDataPath();
                System.exit(0);
            }
        }
    }

    /**
     * Repeats the chooser until a folder is given, so cancelling only shows it again. The folder's
     * description is stored under "WinAid" for the next start.
     */
    private void selectDataPath() {

        while (getBackupFile() == null) {
            StorageChooser fileChooser = new StorageChooser();
            fileChooser.setup(fileStorageFactory, 1, 0);
            JOptionPane.showMessageDialog(null, fileChooser, res.getString("Path_insert"), JOptionPane.PLAIN_MESSAGE);
            setBackupFile(fileChooser.getValue());
        }
        Preferences.userRoot().put("WinAid", getBackupFile().description());
    }

    @Override
    public void setTitle(String title) {
        // Appends heap use as allocated over maximum memory; for example, 256 MB of 1024 MB shows
        // as 25% in the form Utils.formatPercent gives.
        super.setTitle(title + " (M:" + Utils.formatPercent(1. * Runtime.getRuntime().totalMemory() / Runtime.getRuntime().maxMemory()) + ")");
    }

    public final void initialize(boolean showAuth, ResourceBundle bundle) {
        try {
            URL iconURL;
            BufferedImage sealImg;
            AffineTransform sealTrf;
            // The file factory must exist before any folder from preferences or from the chooser
            // is resolved.
            StorageFactory.setup(StorageFactory.FactoryType.file, "", null);
            fileStorageFactory = StorageFactory.create(null, false, 4, fileFilter);
            String dataPath;
            if ((dataPath = Preferences.userRoot().get("WinAid", null)) != null) {
                setBackupFile(fileStorageFactory.itemAt(dataPath));
            } else {
                selectDataPath();
            }

            iconURL = WinAidApp.class.getResource("/Comps/img/Wb2.gif");
            setPrintSource(iconURL, bundle, null, false);

            if (bundle != null) {
                setUpgradePath("WB");
            }
            dataPath = "cfg";
            // Reads the configuration from cfg/WinAid.xml under the data folder chosen above, so
            // the data folder must be set first.
            initialize(getBackupFile().resolve(dataPath).resolve("WinAid.xml"), HwCard.Product.WinBuilder, productIndexes);
            StorageFactory.setVersion(44);
            // The card key is preferred; if it is missing or fails, the default cipher is used,
            // and activeCipher stays null only if both fail.
            try {
                defaultCipher = new SecretCipher(null);
            } catch (Throwable t) {
                AppUtils.logError(t);
            }
            if (getHwCard().hasCachedData()) {
                try {
                    activeCipher = new SecretCipher(getHwCard().getBuf());
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
            }
            if (activeCipher == null) {
                activeCipher = defaultCipher;
            }
            getSplash().updateMessage(res.getString("AuthChecked"));

            if ((dataPath = Preferences.userRoot().get("WinAidD", null)) != null) {
                dataStorage = fileStorageFactory.itemAt(dataPath);
            }
            if ((dataPath = Preferences.userRoot().get("WinAidI", null)) != null) {
                imgStorage = fileStorageFactory.itemAt(dataPath);
            }

            ImageIcon icon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/CE Stampa.gif"));
            Dimension sealMargin = new Dimension();
            if (icon != null && icon.getIconHeight() > 0 && icon.getIconWidth() > 0) {
                sealImg = new BufferedImage(icon.getIconWidth() + 2 * sealMargin.width, icon.getIconHeight() + 2 * sealMargin.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics2D = sealImg.createGraphics();
                graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                Color bgColor = Color.white;
                Color fgColor = Color.black;
                graphics2D.setBackground(bgColor);
                graphics2D.setColor(fgColor);
                graphics2D.clearRect(0, 0, sealImg.getWidth(), sealImg.getHeight());

                Point2D pnt = new Point2D.Double(sealMargin.width, sealMargin.height);
                sealTrf = AffineTransform.getTranslateInstance(sealMargin.width, sealMargin.height);
                graphics2D.drawImage(icon.getImage(), sealTrf, this);
            }

            // let's have a default.
            m_role = Role.Guest;
            if (bundle != null && usesRoles()) {
                // The predicate selects the roles that need a password; for User and Admin the
                // typed password is checked by SHA-1 against the bytes stored under "PasswordU" or
                // "PasswordA".
                m_role = roleManager.choose(Role.values(), null, role -> role != Role.Guest, (role, password) -> {
                    switch (role) {
                        case User:
                            return Utils.verifySha1(password, getStore(true).getBytes("PasswordU"));
                        case Admin:
                            return Utils.verifySha1(password, getStore(true).getBytes("PasswordA"));
                        default:
                            throw new UnsupportedOperationException("Not supported yet.");
                    }
                });
            }

            getSplash().updateMessage(res.getString("LoadDb"));
            StorageItem rootStorage;
            // The cfg folder serves as the DXF resource store and, with a bundle, as the root for
            // stored price variations.
            DxfPathConverter.resourceStore = rootStorage = getStorage("cfg");
            IconLoader.setStorage(this, getStorage("Img"));
            canStart();
            // A failing database load is only logged, so rules and UI still load.
            try {
                loadDatabase();
            } catch (Throwable t) {
                AppUtils.logError(t);
            }
            loadRules();
            getSplash().updateMessage(res.getString("EndLoadDb"));
            // Without a bundle Discount has no path, and its load and save actions throw.
            if (bundle != null) {
                Discount.setPath(rootStorage);
                // check license
                getHwCard().getState();
            }
            getSplash().updateMessage(res.getString("Initializing"));
            initUi();
            setExtendedState(JFrame.MAXIMIZED_BOTH);
            pack();
            setVisible(true);
            if (getSplash() != null) {
                getSplash().close();
            }
        } catch (Throwable t) {
            showException(t);
            AppUtils.logInfo(getAppName(), "init", t);
            System.exit(0);
        }
    }
    
    public final boolean hasLicenseFeature(short feature){
        return getHwCard().isFlagSet((short) 1);
    }

    /**
     * Any card state other than isOk counts as invalid.
     */
    public final boolean isLicenseInvalid() {
        return getHwCard().getState() != HwCard.State.isOk;
    }

    /**
     * Get storage from table name
     *
     * @param table the table name
     * @return the storage associated with this table
     */
    public final StorageItem getStorage(String table) {
        // A null table gives the data folder itself. "Img" gives the image folder itself rather
        // than a child of it. For example, getStorage("cfg") resolves "cfg" under the data folder.
        if (table == null) {
            return getBackupFile();
        }
        if (dataStorage != null && (table.equals("Tipologia") || table.equals("Commessa"))) {
            return dataStorage.resolve(table);
        }
        if (imgStorage != null && table.equals("Img")) {
            return imgStorage;
        }
        return getBackupFile().resolve(table);
    }

    @Override
    public boolean canClose() {
        try {
            // A failure to save the print arrangement is only logged, and closing is still
            // allowed.
            Arrange.save();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return true;
    }
}

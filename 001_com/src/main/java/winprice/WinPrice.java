/*
 * Main window and start-up sequence of the pricing application: main builds storage, reads
 * preferences and the hardware key level, asks for a role, opens and backs up the database, checks
 * a remote server for a newer price list, then builds the toolbar and the tabbed dialogs. Through
 * the implemented interfaces it patches print-layout XML documents (accept), unpacks an images/DXF
 * zip into local folders (describe and process), and hands its tab list to callers (getList,
 * getCurrent). State is kept in instance fields that main fills in a fixed order. Several of them,
 * such as keyLevel, dxfDir and dialogPanels, are null until their step has run.
 */
package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.crypto.HwCard;
import com.mirivia.dxf.DxfPathConverter;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.DocumentFilter2;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageFilter;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.MergeIf;
import com.mirivia.swingEx.MessageList;
import java.io.InputStream;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.apps.DocumentToolBar;
import com.mirivia.swingEx.apps.LoginPrompt;
import com.mirivia.swingEx.calendar.DateRangePanel;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.DialogTabs;
import com.mirivia.swingEx.dialogs.FrameDialog;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.dialogs.Validatable;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.DateSpan;
import com.mirivia.utils.HttpRequest;
import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.MultiValueMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WinPrice extends AppFrame implements DocumentFilter2, MergeIf, DialogList {

    /**
     * Section indexes passed to the application initializer
     */
    private static final int[] sectionIndexes = new int[]{
        2, 5, 6, 8, 9, 11, 13,
        16, 18, 19, 20, 22, 24, 25,
        26, 28, 31, 32, 35, 38, 0};

    /**
     * Resource strings
     */
    public final static ResourceBundle bundle = ResourceBundle.getBundle("winprice.Res");

    /**
     * Storage filter given to the factory in main: it hides names ending in ".lck" and names
     * matching ".*~\d*", so "wp.db.lck" and "wp.db~12" are hidden while "wp.db" is kept.
     */
    public static StorageFilter lockFilter = new StorageFilter((StorageItem f) -> !(f.getName().endsWith(".lck") || f.getName().matches(".*~\\d*")));
    /**
     * Font.decode parses these as Times New Roman, plain style, 12 and 48 points.
     */
    final static Font smallFont = Font.decode("Times New Roman-PLAIN-12");
    final static Font largeFont = Font.decode("Times New Roman-PLAIN-48");

    /**
     * Set only in main: dxfDir is m_path/dxf, imgDir is the "img" folder under the backup folder,
     * and jobDir is m_path/Commessa, which holds the admin "passwd" file; process and findImages
     * depend on dxfDir and imgDir being set first.
     */
    StorageItem imgDir, dxfDir, jobDir;

    /**
     * Role and key management
     */
    private LoginPrompt<Role> roleLogin = new LoginPrompt<>(this);

    /**
     * Read only when main builds the toolbar: if it is true at that moment, a Reload button is
     * added that reloads the database and recommits every tab.
     */
    boolean hasReloadAction = false;
    /** discount classes are exported with the archives */
    boolean useDiscounts;

    @Data(control = DataPanel.Ctrl.TextField, title = "Nome", group = "Name")
    public String m_name;
    @Data(control = DataPanel.Ctrl.TextField, title = "Address", group = "Address")
    public String m_address;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "DateMode", options = {"Current", "Creation", "LastModified"},
            group = "DataMode")
    public int m_dateMode;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "MISURE", options = {"ApproxInf", "ApproxSup"}, group = "Measure",
            description = "1")
    public int measureApprox;
    /**
     * Loaded into logoImage at start-up and again when it changes in the preferences; set to null
     * whenever Arrange.loadLogo fails with a DialogException.
     */
    @Data(control = DataPanel.Ctrl.File, title = "Logo", group = "Logo")
    public StorageItem m_logoPath;
    /**
     * Overwritten in main with the backup folder; when it is changed in the preferences, its
     * description is stored under the user preference key "WinPrice", which main reads on the next
     * start.
     */
    @Data(control = DataPanel.Ctrl.File, title = "Path")
    public StorageItem m_path;
    @Data(control = DataPanel.Ctrl.TextField, title = "Maggiorazione", group = "Multiple")
    public double defaultMul;
    @Data(control = DataPanel.Ctrl.TextField, title = "IVA", group = "IVA")
    public double defaultIVA;
    /**
     * Base address for the price-list check in main; a null or empty value skips that check.
     */
    @Data(control = DataPanel.Ctrl.TextField, title = "RemoteServer", group = "RemoteServer", required = true)
    public String m_remoteServer;
    /**
     * Number of months before the current one at which the calendar starts, always on day 1: with
     * 2, the start is the first day of the month two months back.
     */
    @Data(control = DataPanel.Ctrl.TextField, title = "StartingDate", group = "StartingDate", description = "2")
    public int m_startingDate;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "LockTree", group = "LockTree", span = 1, description = "true")
    public boolean m_bLockTree;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "Compact", group = "Compact", span = 1)
    public boolean m_bCompact;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "PrintZero", group = "PrintZero", span = 1)
    public boolean m_bPrintZero;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "ManualRef", group = "ManualRef", span = 1)
    public boolean m_bManualReference;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "Transport", group = "Transport", span = 1)
    public boolean m_bTransport;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "Finish", group = "Finish", span = 1)
    public boolean m_bFinishCode;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "ExportO", group = "ExportO", span = 1)
    public boolean m_bExportO;

    /**
     * Set from the local store in main; realMeasure and realGlass come from the negated keys
     * "NotRealMeasure" and "NotRealGlass", so both are true when the keys are absent.
     */
    boolean fillNodes = false, realMeasure, realGlass;
    /**
     * One flag per export type: flag i is true unless "ExportType" + i is stored as true.
     */
    boolean[] exportTypes = new boolean[4];

    /**
     * Last closing value passed to addItem; true until the first call.
     */
    boolean closing = true;

    /**
     * Applied to the Arrange of every tab when the logo preference changes.
     */
    BufferedImage logoImage;
    /**
     * Null until updateKeyLevel runs; hasKey reads it without refreshing, so main calls
     * updateKeyLevel right after initialize.
     */
    private RTKey keyLevel;
    /**
     * Created with the window; main initialises and loads it, while canClose and the admin-mode
     * exit close it.
     */
    public PriceDb database = new PriceDb();
    private JComboBox<String> languageCombo;

    /**
     * Settings checker
     */
    private MaintenancePanel settingsChecker = null;

    /**
     * Created near the end of main; getList, getCurrent, canClose and applyChangedSettings
     * dereference it, so they can only be used after start-up has built it.
     */
    private DialogTabs<PrintableDialog> dialogPanels;

    MultiValueMap printHelper;

    private final DocumentToolBar toolBar = new DocumentToolBar();

    /**
     * Created in main; setFilterText reads its date range into filteredItems.
     */
    DateRangePanel<PrintableDialog> calendarPanel;
    /**
     * Holds every Estimation.State; the selected state supplies the base filter in setFilterText,
     * and its listener in main recommits the current tab.
     */
    JComboBox<Estimation.State> stateCombo = new JComboBox<>(Estimation.State.values());
    private String filterText;
    DateSpan filteredItems;
    /**
     * Structure to filter elements in tree
     */
    StorageFilter filter;
    /**
     * True for every role except Admin; a read-only session skips the database backup and loadDb,
     * and its Reload action runs without a confirmation prompt.
     */
    boolean readOnly; // calculated when asking role
    private static final ImageIcon iconPrintDocs = new ImageIcon(WinPrice.class.getResource("/img/DocumentiStampa24.gif"));
    private static final ImageIcon iconPreferences = new ImageIcon(WinPrice.class.getResource("/img/Preferenze24.gif"));
    private static final ImageIcon iconAbout = new ImageIcon(ResourceHandler.Img.IMG_ABOUT.getUrl());
    static final ImageIcon iconChangeSeries = new ImageIcon(WinPrice.class.getResource("/img/CambiaSerie24.gif"));
    static final ImageIcon iconDuplicateEstimate = new ImageIcon(WinPrice.class.getResource("/img/DuplicaPreventivo24.gif"));
    static final ImageIcon iconDuplicate = new ImageIcon(WinPrice.class.getResource("/img/Duplica24.gif"));
    static final ImageIcon iconGroup = new ImageIcon(WinPrice.class.getResource("/img/Raggruppa24.gif"));
    static final ImageIcon iconExplodeGroup = new ImageIcon(WinPrice.class.getResource("/img/EsplodiGruppo24.gif"));
    static final ImageIcon iconVariant = new ImageIcon(WinPrice.class.getResource("/img/Var24.gif"));
    static final ImageIcon iconRestoreDefaults = new ImageIcon(WinPrice.class.getResource("/img/RipristinaDefaults24.gif"));
    static final ImageIcon iconFilter = new ImageIcon(WinPrice.class.getResource("/img/Filtra.gif"));
    static final ImageIcon iconDeleteOptionalType = new ImageIcon(WinPrice.class.getResource("/img/Cancella tipologia optional.gif"));
    static final ImageIcon iconChangeSection = new ImageIcon(WinPrice.class.getResource("/img/CambiaSez.gif"));
    static final ImageIcon iconDeleteEstimate = new ImageIcon(WinPrice.class.getResource("/img/Cancella preventivo.gif"));
    static final ImageIcon iconRtb = new ImageIcon(ResourceHandler.Img.IMG_RTB.getUrl());
    static final ImageIcon iconWp2 = new ImageIcon(WinPrice.class.getResource("/img/Wp2.png"));
    static final ImageIcon iconImportDescriptions = new ImageIcon(WinPrice.class.getResource("/img/Importa descrizioni.gif"));
    static final ImageIcon iconExportDescriptions = new ImageIcon(WinPrice.class.getResource("/img/Esporta descrizioni.gif"));
    static final ImageIcon iconExportArchive = new ImageIcon(WinPrice.class.getResource("/img/Esporta archivio.gif"));
    /**
     * Created in main with lockFilter; canClose asks the current tabs for confirmation and saves
     * the print documents only while it is writable.
     */
    StorageFactory storageFactory;
    /**
     * Set by an "admin" first argument; in that mode main skips the upgrade path and the role
     * prompt, loads the database, closes it and exits before any window is built.
     */
    private static boolean adminMode = false;

    /**
     * Only names the frame, gives its storage path and sets the icon; all real setup happens in
     * main after construction.
     */
    public WinPrice() {
        super("WinPrice", "%HOME/WP");
        setAppIcon(new ImageIcon(WinPrice.class.getResource("/img/WP.png")));
    }

    /**
     * Resolves the manual path through HwCard.buildUrl and opens it in the desktop browser; any
     * Throwable, including a platform without Desktop support, is only logged.
     */
    private static void openManual() {
        try {
            Desktop.getDesktop().browse(URI.create(HwCard.buildUrl("/Manuale/ManualeWP.html")));
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Opens the settings dialog and applies the changed preferences
     */
    private void applyChangedSettings() {
        if (settingsChecker == null) {
            settingsChecker = new MaintenancePanel();
        }

        Optional.ofNullable(editPreferences(this, settingsChecker)).ifPresent(changed -> {
            // A new data folder takes effect only after a restart: if it differs from the current
            // backup folder, the restart message is shown, the path is saved for main to read and
            // the window closes; on any Throwable the logo and measure handling is skipped.
            if (changed.contains("m_path")) {
                try {
                    if (!getBackupFile().equals(m_path)) {
                        JOptionPane.showMessageDialog(this, bundle.getString("Restart"));

                        Preferences.userRoot().put("WinPrice", m_path.description());
                        close();
                    }
                } catch (Throwable t) {
                    showException(t);
                    return;
                }
            }

            // The logo is reloaded once before the loop; each tab gets the new logo only if the
            // logo changed, while every EstimationPanel gets changePrefs whenever the logo or the
            // measure setting changed. If a DialogException escapes, m_logoPath is cleared and the
            // remaining tabs are not updated.
            if (changed.contains("m_logoPath") || changed.contains("measureApprox")) {
                try {
                    if (changed.contains("m_logoPath")) {
                        logoImage = Arrange.loadLogo(m_logoPath);
                    }

                    for (var p : dialogPanels.getList()) {
                        if (changed.contains("m_logoPath")) {
                            p.getArrange().setLogo(logoImage);
                        }

                        if (p instanceof EstimationPanel) {
                            ((EstimationPanel) p).broadcastUpdate(Estimation.UpdateMsg.changePrefs);
                        }
                    }

                } catch (DialogException dialogException) {
                    m_logoPath = null;
                    showException(dialogException);
                }

            }
        });
    }

    /**
     * Returns the instance of the application as a WinPrice type object
     *
     * @return the instance
     */
    public static WinPrice getInstance2() {
        // The cast throws ClassCastException if the running application instance is not a
        // WinPrice.
        return (WinPrice) getInstance();
    }

    /**
     * Filtra l'albero
     *
     * @param filterText nome da filtrare
     */
    public final void setFilterText(String filterText) {
        this.filterText = filterText;
        var state = (Estimation.State) stateCombo.getSelectedItem();

        // An empty text uses the state's filter unchanged; otherwise a case-insensitive substring
        // test on the item name is combined with it, so "Ros" matches "rossi.xml".
        filter = this.filterText.isEmpty() ? state.filter
                : new StorageFilter(state.filter,
                        f -> f.getName().toLowerCase().contains(this.filterText.toLowerCase()));

        filteredItems = calendarPanel.getDateRange(true, false);

    }

    /**
     * Fill prices into array
     *
     * @param designation designation
     * @param col column to refer from table
     * @param prices array of prices
     */
    public static void fillPrices(final String designation, final int col, double[] prices) {
        // Zeroing first means a null designation leaves every entry at 0.0, and entries that
        // loadDiscounts does not write stay at zero; the caller sets the array length.
        Arrays.fill(prices, 0.0);
        if (designation != null) {
            ((WinPrice) getInstance()).database.loadDiscounts(designation, col, prices);
        }
    }

    /**
     *
     * @param folderName name of folder
     * @param cod name of image
     * @param cut tipo di taglio
     * @param size size in pixel of the side of square enclosing image
     * @return A buffered image with the image
     */
    public static BufferedImage loadImage(String folderName, String cod, int cut, int size) {
        RealPoint regPoint = null;
        // Integer division: cut 0 and 1 give no registration point, cut 2 gives RealPoint(-1, 1,
        // true) and cut 3 gives RealPoint(-1, 1, false).
        if (cut / 2 != 0) {
            regPoint = new RealPoint(-1., 1., cut == 2);
        }

        // The image is rendered into a size by size square from the path folderName/cod.
        return ImageResources.renderImage(folderName + "/" + cod, new Dimension(size, size), 0., regPoint);
    }

    public final Stream<StorageItem> findImages(String folderName, String cod) {
        // Lists only the direct children of dxfDir/folderName/cod; dxfDir must already have been
        // set by main.
        return dxfDir.resolve(folderName).resolve(cod).listDirectChildren().stream();
    }

    /**
     *
     * @param imgCombo combo box to fill
     * @param cut tipo di taglio selezionato
     * @param dir directory where take images
     * @return stream of selectable items for the specified type of cut
     */
    public static Stream<SelectableItem<String>> buildImageCombo(SearchComboBox imgCombo, int cut, StorageItem dir) {

        // cut 0 selects folder "I", cut 2 selects "S", and every other value, 1 and 3 included,
        // selects "L".
        String folderName;
        switch (cut) {
            case 0:
                folderName = "I";
                break;
            case 2:
                folderName = "S";
                break;
            default:
                folderName = "L";
                break;

        }

        // Same registration rule as loadImage: only a cut whose integer half is non-zero gets a
        // point.
        final RealPoint regPoint = cut / 2 == 0 ? null : new RealPoint(-1., 1., cut == 2);

        // Keeps names ending in "dxf". For a file …/a/b/dxf/S/door.dxf, the item value is the path
        // relative to three parents up ("dxf/S/door.dxf"), the label is the base name, and the
        // icon path is relative to five parents up ("a/b/dxf/S/door.dxf"). The stream is lazy, so
        // nothing is listed until the caller consumes it.
        return dir.resolve(folderName).listDirectChildren().stream().filter(d -> d.getName().endsWith("dxf"))
                .map(d -> new SelectableItem<>(d.relativePath(d.getParent().getParent().getParent()),
                        StorageItem.baseName(d.getName()),
                        null,
                        ImageResources.dxfIcon(imgCombo, d.relativePath(d.getParent().getParent().getParent().getParent().getParent()), 80, regPoint)));

    }

    public final StorageItem getImageTempFile() throws StorageException {
        // Temporary file in imgDir with prefix "img" and the PNG extension from ImgWriter.
        return imgDir.createTempFile("img", "." + ImgWriter.Format.PNG.ext);
    }

    public static RealPoint scalePoint(RealPoint p, ScaleKind stretch) {
        // ScaleKind.no returns the same object p, not a copy, so the caller's point is returned as
        // it is.
        if (stretch.equals(ScaleKind.no)) {
            return p;
        }

        // noStretch keeps this fixed 120 by 120 box whatever the aspect ratio; only normal adjusts
        // the shorter side below.
        var rp = new RealPoint(120., 120.);

        // The longer side stays 120 and the other is scaled to match: (300,150) gives (120,60),
        // (100,200) gives (60,120), and equal sides give (120,120).
        if (stretch.equals(ScaleKind.normal)) {
            if (p.x > p.y) {
                rp.y = 120. * p.y / p.x;
            } else {
                rp.x = 120. * p.x / p.y;
            }
        }

        return rp;
    }

    private static Dimension scaledDimension(RealPoint p, ScaleKind stretch) {
        // A missing aspect ratio counts as 500 by 500: with normal or noStretch that becomes 120
        // by 120, and with no it stays 500 by 500.
        if (p == null) {
            p = new RealPoint(500., 500.);
        }
        final var rp = scalePoint(p, stretch);
        // Rounds up, so (700,300) with normal gives 120 by 51.43, which becomes a 120 by 52
        // Dimension.
        return new Dimension((int) Math.ceil(rp.x), (int) Math.ceil(rp.y));
    }

    /**
     * Loads an image resizing it to a given aspect ratio keeping dimensions
     * within 120x120 pixels
     *
     * @param s path of image
     * @param p aspect ratio
     * @param stretch scale kind
     * @return Image and dimensions
     */
    public final BufferedImage loadScaledImage(String s, RealPoint p, ScaleKind stretch) {
        // The regex "\\\\" matches one backslash, so Windows-style paths become forward-slash
        // paths before loading; with ScaleKind.no the size is p itself, not limited to 120.
        return ImageResources.loadImage(s.replaceAll("\\\\", "/"), scaledDimension(p, stretch));
    }

    /**
     * Loads an icon resizing it to a given aspect ratio keeping dimensions
     * within 120x120 pixels
     *
     * @param c component to which icon is used as a reference
     * @param s path of image
     * @param p aspect ratio
     * @param stretch scale kind
     * @return Icon and dimensions
     */
    public final ImageIcon loadScaledIcon(Component c, String s, RealPoint p, ScaleKind stretch) {
        // Same path normalisation and sizing as loadScaledImage; the component is passed on to
        // ImageResources.loadIcon.
        return ImageResources.loadIcon(c, s.replaceAll("\\\\", "/"), scaledDimension(p, stretch));
    }

    @Override
    public final boolean canClose() {
        if (storageFactory.isWritable()) {
            // anyMatch stops at the first tab that vetoes, so later tabs are not asked; a tab
            // vetoes when confirm() is false or, for an EstimationPanel, when its canClose() is
            // false.
            if (dialogPanels.getList().stream().anyMatch(p -> !p.confirm() || p instanceof EstimationPanel && !((EstimationPanel) p).canClose())) {
                return false;
            }

            try {
                // A failed save of the print documents is only logged and does not stop the close.
                getPrintDocs().save();
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }

        // Reached whenever no tab vetoed, including read-only storage where no tab was asked.
        if (database != null) {
            database.close();
        }
        return true;
    }

    /**
     * Folder of the exported archives: the local setting "ExportDir", else the program folder
     */
    final java.io.File getExportDir() {
        String dir = getStore(false).getString("ExportDir");
        return new java.io.File(dir == null ? getAppDir() : dir);
    }

    private void updateKeyLevel() {
        // Maps the card mode to a level by index: mode -1 gives noKey, 0 gives reductKey and 1
        // gives fullKey; any other mode throws ArrayIndexOutOfBoundsException.
        keyLevel = RTKey.values()[getHwCard().getMode() + 1];
    }

    public final boolean checkKey(final RTKey key
    ) {
        // Refreshes the level from the card on every call before comparing, unlike hasKey.
        updateKeyLevel();
        // Levels compare by declaration order, so requiring fullKey while holding reductKey gives
        // a negative result, shows the "RdKey" message and returns false.
        if (keyLevel.compareTo(key) < 0) {
            JOptionPane.showMessageDialog(null, bundle.getString("RdKey"));
            return false;
        }

        return true;
    }

    public final boolean hasKey(final RTKey key) {
        // Uses the level from the last refresh and shows no message.
        if (keyLevel.compareTo(key) >= 0) {
            return true;
        }

        return false;
    }

    public static void main(String[] args) {
        // Only the first argument is checked, ignoring case.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            adminMode = true;
        }

        WinPrice main = new WinPrice();

        try {
            main.setPageConfig(WinPrice.class.getResource("/img/Wp2.gif"), bundle);
            if (!adminMode) {
                main.setUpgradePath("WP");
            }

            StorageFactory.setup(StorageFactory.FactoryType.file, "", null);
            main.storageFactory = StorageFactory.create(null, true, 8, lockFilter);
            // The data folder is the path saved under the "WinPrice" user preference, or the
            // program folder when none is saved.
            main.setBackupFile(main.storageFactory.itemAt(Preferences.userRoot().get("WinPrice", main.getAppDir())));

            main.initialize(main.getBackupFile().resolve("common.xml"),
                    HwCard.Product.WinPrice, sectionIndexes);

            main.updateKeyLevel();
            StorageFactory.setVersion(25);

            // The @Data fields read below, such as m_startingDate, m_logoPath and m_remoteServer,
            // are used only after this call.
            DataPanel.applySettings(main);

            main.calendarPanel = new DateRangePanel<>(main, true);
            main.calendarPanel.setStartDate(LocalDate.now().withDayOfMonth(1).minusMonths(main.m_startingDate));

            main.realMeasure = !main.getStore(false).getBoolean("NotRealMeasure", false);
            main.fillNodes = main.getStore(false).getBoolean("FillNodes", false);
            main.realGlass = !main.getStore(false).getBoolean("NotRealGlass", false);
            for (int i = 0; i < main.exportTypes.length; i++) {
                main.exportTypes[i] = !main.getStore(false).getBoolean("ExportType" + i, false);
            }
            // Whatever the stored preference held, m_path is reset to the folder actually opened.
            main.m_path = main.getBackupFile();

            DxfPathConverter.resourceStore = main.m_path;
            main.dxfDir = main.m_path.resolve("dxf");

            // The "infoOpt" folder under dxf is created when missing.
            if (!main.dxfDir.resolve("infoOpt").exists()) {
                main.dxfDir.resolve("infoOpt").mkdir();
            }

            main.imgDir = StorageFactory.create(null, false, -1, null)
                    .itemAt(main.getBackupFile().description()).resolve("img");
            main.imgDir.mkdir();

            ImageResources.showWindow(main);

            try {
                // A failed logo load clears the path; the error is shown only outside admin mode.
                main.logoImage = Arrange.loadLogo(main.m_logoPath);
            } catch (DialogException e) {
                main.m_logoPath = null;
                if (!adminMode) {
                    main.showException(e);
                }
            }

            main.printHelper = new MultiValueMap();
            main.jobDir = main.m_path.resolve("Commessa");
            // Admin mode skips the prompt and takes Admin directly; otherwise askRole gets every
            // role with Admin as default.
            Role role = adminMode ? Role.Admin
                    : main.roleLogin.askRole(Role.values(), Role.Admin,
                            r -> r == Role.Admin,
                            (r, p) -> {
                                if (r == Role.Admin) {
                                    // Admin passwords are checked against the bytes of
                                    // jobDir/passwd; an empty file or a read error passes null as
                                    // the stored value to Utils.verifySha1.
                                    StorageItem passwd = main.jobDir.resolve("passwd");
                                    byte[] pwd = null;
                                    try {
                                        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                                            passwd.getInputStream().transferTo(out);
                                            pwd = out.toByteArray();
                                            if (pwd.length == 0) {
                                                pwd = null;
                                            }
                                        }
                                    } catch (StorageException | IOException e) {
                                    }
                                    return Utils.verifySha1(p, pwd);
                                }
                                throw new UnsupportedOperationException("Not supported yet.");
                            });
            main.getSplash().updateMessage(bundle.getString("STO CARICANDO L'ARCHIVIO"));
            main.readOnly = role != Role.Admin;

            // Database
            boolean updateNeeded, skipPrezzariCtl = false;

            StorageItem file = main.m_path.resolve("wp.db"), f;

            // Only writable sessions back up wp.db, and only when getBackup(5) returns null or a
            // backup whose length differs from the current file, so an unchanged length skips the
            // copy.
            if (!main.readOnly && ((f = file.getBackup(5)) == null || f.length() != file.length())) {
                file.backup(true, 5);
            }

            // initDb returning false marks an update, which later opens the manual and the
            // preferences dialog after start.
            updateNeeded = !main.database.initDb(file, main.getStore(true));

            if (main.database.hasError()) {
                // Thrown into the outer catch, which shows the error, logs it and exits.
                throw new IOException("Errore di inizializzazione!");
            }
            // Decides whether discount classes are exported with the archives.
            main.useDiscounts = main.database.hasAny(winprice.dao.DiscountClass.class);

            // check if a newer price list is available on the remote server
            skipPrezzariCtl = main.getStore(false).getBoolean("SkipPL", false);
            // Skipped when "SkipPL" is stored; otherwise it runs only if update.log exists in the
            // data folder and a remote server is configured.
            if (!skipPrezzariCtl) {
                final var db = main.database;
                StorageItem flag;
                if ((flag = ((WinPrice) getInstance()).getBackupFile().resolve("update.log")).exists()
                        && ((WinPrice) getInstance()).m_remoteServer != null && !((WinPrice) getInstance()).m_remoteServer.isEmpty()) {
                    String s = ((WinPrice) getInstance()).m_remoteServer;
                    // Splits the server value after "//": for A//host/dir, s becomes A//host and
                    // the request path becomes dir/wprep/ plus the database's file name; without a
                    // path after the host the request path is wprep/ plus the file name, and
                    // without "//" nothing is requested.
                    int l = s.indexOf("//");
                    if (l >= 0) {
                        int r = s.indexOf('/', l + 2);
                        StringBuilder p = new StringBuilder();
                        if (r >= 0) {
                            p.append(s.substring(r + 1)).append("/");
                            s = s.substring(0, r);
                        }
                        p.append("wprep/").append(db.describe(Strings.file));

                        try (HttpRequest hr = new HttpRequest(new URL(s), p.toString())) {
                            // A server copy newer than the local update.log produces the
                            // "PLToUpdate" message; network errors are ignored.
                            if (hr.getLastModified() > flag.lastModified()) {
                                ((WinPrice) getInstance()).showMessage(bundle.getString("PLToUpdate"));
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }

            main.setStatus(MessageFormat.format(bundle.getString("StatusDescr"), role.toString(), main.keyLevel.toString()));
            // The full database load needs both the full key and a writable role.
            if (main.hasKey(RTKey.fullKey) && !main.readOnly) {
                main.database.loadDb(main.getStore(true));
            }

            main.getSplash().updateMessage(bundle.getString("FINE CARICAMENTO ARCHIVIO"));

            // In admin mode start-up ends here, after the database has been loaded, with no
            // toolbar or tabs built.
            if (adminMode) {
                if (main.database != null) {
                    main.database.close();
                }

                System.exit(0);
            }

            main.contentPane.add(main.toolBar, BorderLayout.NORTH);

            main.addPrintButtons(main, main.toolBar, iconPrintDocs);

            main.toolBar.addItem(new ConsumerAction(iconPreferences, bundle.getString(
                    "PREFERENZE"), o -> main.applyChangedSettings()));

            if (main.hasReloadAction) {
                main.toolBar.addItem(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_UNDO.getUrl()),
                        bundle.getString("Reload"), o -> {
                            // Read-only sessions reload without asking; a reload then commits
                            // every tab with false.
                            if (main.readOnly || main.askYesNo(bundle.getString("Reload_l"), main.getAppName())) {
                                main.database.loadDb(main.getStore(true));
                                for (PrintableDialog dialog : main.dialogPanels.getList()) {
                                    dialog.commit(false);
                                }
                            }
                        }));
            }

            main.toolBar.addItem(null);
            main.toolBar.addItem(new ConsumerAction(iconAbout,
                    bundle.getString("Info"), o -> openManual()));

            main.toolBar.addItem(null);
            main.languageCombo = new JComboBox<>(new ItemListModel(PriceDb.languages));

            main.toolBar.addItem(main.languageCombo);

            // A ColorsPanel is committed before the language switch and committed again with false
            // afterwards; an EstimationPanel gets changePL instead. The null check on dialogPanels
            // matters because the selection made just below runs before the tabs exist.
            main.languageCombo.addActionListener(r -> {
                PrintableDialog p, l;
                p = main.dialogPanels == null ? null : main.dialogPanels.getCurrent().orElse(null);
                if (p != null && p instanceof ColorsPanel) {
                    ((ColorsPanel) p).commit(true);
                }

                main.setLanguage((String) main.languageCombo.getSelectedItem(), "winprice.Res");

                if ((l = p) != null) {
                    l.repaint();
                    if (l instanceof EstimationPanel) {
                        ((EstimationPanel) l).broadcastUpdate(Estimation.UpdateMsg.changePL);
                    } else if (l instanceof ColorsPanel) {
                        ((ColorsPanel) l).commit(false);
                    }
                }
            });

            main.languageCombo.setSelectedItem(main.getLocale().getLanguage());
            main.toolBar.markFixedComponents();

            // From here on getList, getCurrent and canClose can be used.
            main.dialogPanels = new WinPriceTabs(main, main);

            // One button per DialogTab constant, in declaration order.
            FrameDialog.addButtons(main.dialogPanels, DialogTab.values(), null);
            main.contentPane.add(main.dialogPanels, BorderLayout.CENTER);

            main.stateCombo.addActionListener(e -> {
                PrintableDialog d;
                // The second commit, with false, runs only when commit(true) succeeded; get()
                // throws NoSuchElementException if no tab is current.
                if ((d = main.dialogPanels.getCurrent().get()).commit(true)) {
                    d.commit(false);
                }
            });

            Estimation.configure(Estimation.defaultConfig);

            main.start(true);
            if (updateNeeded) {
                openManual();
                main.applyChangedSettings();
            }
        } catch (Throwable t) {
            main.showException(t);
            AppUtils.logError(t);
            System.exit(0);
        }
    }

    @Override
    public final List<PrintableDialog> getList() {
        // Delegates to the tab container, which is null until main has built it.
        return dialogPanels.getList();
    }

    @Override
    public final Optional<PrintableDialog> getCurrent() {
        return dialogPanels.getCurrent();
    }

    /**
     * Verifica e corregge i documenti di stampa
     *
     * @param document documento
     * @return true se il documento è stato modificato
     */
    @Override
    public final boolean accept(Document document) {
        // Four independent checks, each keyed on one marker searched across the whole document:
        // when the marker is missing, the matching elements are added and updated is set, even if
        // no target node exists, so such a document reports true on every call.
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            XPathExpression xPathExpression = xPath.compile("//Section[@title='Draw']");

            boolean updated = false;
            NodeList nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            // No Draw section anywhere: each Print titled 'Preventivi' gets a Draw section
            // (unbordered, no header, new page) with a centred Draw column, plus an Optionals
            // section with a header and a right-aligned Optionals column.
            if (nl.getLength() == 0) {
                updated = true;
                xPathExpression = xPath.compile("//Print[@title='Preventivi']");

                nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < nl.getLength(); i++) {
                    Element pr = (Element) nl.item(i), section, col, sec;
                    section = (Element) pr.appendChild(document.createElement("Section"));
                    section.setAttribute("title", "Draw");
                    section.setAttribute("tableType", "UnBordered");
                    section.setAttribute("withHeader", "false");
                    section.setAttribute("nextPage", "true");

                    col = (Element) section.appendChild(document.createElement("Column"));
                    col.setAttribute("title", "Draw");
                    col.setAttribute("align", "Center");

                    sec = (Element) pr.appendChild(document.createElement("Section"));
                    sec.setAttribute("title", "Optionals");
                    sec.setAttribute("withHeader", "true");

                    col = (Element) sec.appendChild(document.createElement("Column"));
                    col.setAttribute("title", "Optionals");
                    col.setAttribute("align", "Right");

                }
            }

            xPathExpression = xPath.compile("//Column[@title='Calcolato']");

            nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            // No Calcolato column anywhere: each Optional section directly under Print 'Listini'
            // gets left-aligned Calcolato, Hide and NoExport columns.
            if (nl.getLength() == 0) {
                updated = true;
                xPathExpression = xPath.compile("//Print[@title='Listini']/Section[@title='Optional']");

                nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < nl.getLength(); i++) {
                    final Element section = (Element) nl.item(i);
                    Element col;

                    col = (Element) section.appendChild(document.createElement("Column"));
                    col.setAttribute("title", "Calcolato");
                    col.setAttribute("align", "Left");

                    col = (Element) section.appendChild(document.createElement("Column"));
                    col.setAttribute("title", "Hide");
                    col.setAttribute("align", "Left");

                    col = (Element) section.appendChild(document.createElement("Column"));
                    col.setAttribute("title", "NoExport");
                    col.setAttribute("align", "Left");

                }
            }

            xPathExpression = xPath.compile("//Column[@title='Uw_d']");

            nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            if (nl.getLength() == 0) {
                updated = true;
                xPathExpression = xPath.compile("//Print[@title='Listini']/Section[@title='Listini']");

                nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < nl.getLength(); i++) {
                    final Element section = (Element) nl.item(i);

                    // Only Listini sections whose first child is a column titled MISURE get the
                    // Uw_u, Uw_d and Glass columns.
                    if ("MISURE".equals(((Element) section.getFirstChild()).getAttribute("title"))) {
                        Element col;

                        col = (Element) section.appendChild(document.createElement("Column"));
                        col.setAttribute("title", "Uw_u");
                        col.setAttribute("align", "Left");

                        col = (Element) section.appendChild(document.createElement("Column"));
                        col.setAttribute("title", "Uw_d");
                        col.setAttribute("align", "Left");

                        col = (Element) section.appendChild(document.createElement("Column"));
                        col.setAttribute("title", "Glass");
                        col.setAttribute("align", "Left");
                    }
                }
            }

            xPathExpression = xPath.compile("//Print[@title='Colore']//Section[@title='Optional']//Column[@title='Descrizione']");

            nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            // Colore Optional sections receive a left-aligned Descrizione column only when no such
            // column exists under any of them.
            if (nl.getLength() == 0) {
                updated = true;
                xPathExpression = xPath.compile("//Print[@title='Colore']//Section[@title='Optional']");

                nl = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
                if (nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        final Element section = (Element) nl.item(i);

                        Element col;

                        col = (Element) section.appendChild(document.createElement("Column"));
                        col.setAttribute("title", "Descrizione");
                        col.setAttribute("align", "Left");
                    }
                }
            }

            // Once the markers exist, a second call on the same document skips every block and
            // returns false, as long as the targets existed the first time.
            return updated;
        } catch (XPathExpressionException e) {
            AppUtils.logError(e);
        }
        return false;
    }

    @Override
    public final String describe(Strings property) {
        // Strings.file gives the archive name "img.zip", nodb gives the "NoImgUpdate" text and
        // every other key gives "UpdateImg"; main uses the same keys with database.describe to
        // build its request path.
        switch (property) {
            case file:
                return "img.zip";
            case nodb:
                return bundle.getString("NoImgUpdate");
        }
        return bundle.getString("UpdateImg");
    }

    @Override
    public final void process(InputStream remoteData) throws IOException {
        ZipInputStream zin = new ZipInputStream(remoteData);
        final MessageList nfe = new MessageList(bundle.getString("ImagesNotFound"));
        ZipEntry entry;
        StorageItem f, dxf;
        while ((entry = zin.getNextEntry()) != null) {
            // Entries under "img/" go to imgDir except names ending in ".db", entries under "dxf/"
            // go to dxfDir, and all others are skipped; both prefixes are four characters, which
            // the substring(4) calls below strip.
            boolean img = entry.getName().startsWith("img/") && !entry.getName().endsWith(".db"), dxf2;
            dxf2 = entry.getName().startsWith("dxf/");
            if (img) {
                dxf = imgDir;
            } else if (dxf2) {
                dxf = dxfDir;
            } else {
                dxf = null;
            }
            // Entries with any ".." path segment, after backslashes become slashes, are skipped:
            // "img/logo.png" is written to imgDir/logo.png, while "img/../x" is ignored.
            if (dxf != null && !Arrays.asList(entry.getName().replace('\\', '/').split("/")).contains("..")) {
                f = dxf.resolve(entry.getName().substring(4));
                if (entry.isDirectory()) {
                    // A DXF folder directly under dxfDir, such as "dxf/I/", is cleared before it
                    // is recreated, so its old contents are replaced by the archive's; image
                    // folders are never cleared.
                    if (!img && f.getParent().equals(dxf)) {
                        f.clear(null);
                    }
                    f.mkdir();
                } else {
                    try {
                        f.write(zin);
                    } catch (StorageException e) {
                        // Failed writes are collected and shown together after the whole archive
                        // has been read.
                        nfe.add(entry.getName().substring(4));
                    }

                }
            }
        }
        nfe.show(this);
        remoteData.close();
    }

    /**
     * Adds a new item to the dialog panel
     *
     * @param p panel corresponding to the new item
     * @param closing if it is closing the item or not
     * @return success
     */
    @Override
    public final boolean addItem(Validatable p, boolean closing) {
        // The closing flag is recorded even when nothing else happens; only a non-null item that
        // is not closing is committed, reloaded into the toolbar, and has its actions cleared.
        this.closing = closing;
        if (p != null && !closing) {
            ((PrintableDialog) p).commit(false);

            toolBar.reload((PrintableDialog) p);
            toolBar.clearActions();
            return true;
        }
        return false;
    }

    /**
     * Each constant pairs a tab label with its dialog class; the label is looked up in the bundle
     * by constant name, so a renamed constant needs a matching resource key.
     */
    enum DialogTab implements FrameDialog.ButtonSpec {

        Preventivi(EstimationPanel.class), Listini(PriceEstimationPanel.class),
        Serie(SeriesPanel.class), Colore(ColorsPanel.class);
        private final Class<? extends AbstractDialog> clazz;

        DialogTab(Class<? extends AbstractDialog> dialogClass) {
            clazz = dialogClass;
        }

        @Override
        public final String toString() {
            return bundle.getString(name());
        }

        @Override
        public final Class<? extends AbstractDialog> dialogClass() {
            return clazz;
        }
    }

    /**
     * Selects the sizing rule in scalePoint: no keeps the size, normal fits the longer side to
     * 120, noStretch forces 120 by 120.
     */
    public enum ScaleKind {

        no, normal, noStretch
    }

    /**
     * Labels come from the bundle by constant name; only Admin sessions are writable.
     */
    public enum Role {

        User, Admin;

        @Override
        public final String toString() {
            return bundle.getString(name());
        }

    }

    /**
     * Order matters: updateKeyLevel picks a constant by card mode plus one, and checkKey and
     * hasKey compare declaration order, so inserting or reordering constants changes which mode
     * grants which level.
     */
    public enum RTKey {

        noKey {
            @Override
            public final String toString() {
                return bundle.getString("KeyNo");
            }
        },
        reductKey {
            @Override
            public final String toString() {
                return bundle.getString("KeyRed");
            }
        },
        fullKey {
            @Override
            public final String toString() {
                return bundle.getString("KeyFull");
            }
        };
    }

}

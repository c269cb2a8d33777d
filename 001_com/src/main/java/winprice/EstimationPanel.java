/*
 * Hosts the estimation workspace: a tree of estimations, a tree of price-list items for the
 * current page, tabbed estimation pages and a toolbar built partly from the main window's calendar
 * panel. Mouse releases on the estimation tree set the enabled state and labels of the popup and
 * state actions before the popup shows, and double-clicks on the item tree insert types into the
 * open page. Export writes zip archives holding an "archive.wpe" support entry, estimation entries
 * and "img/" images. Import reads those archives back, choosing clients when the archive carries
 * none. Several static helpers take the panel as an explicit argument and share one lazily built
 * file chooser.
 */
package winprice;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.HidingPanel;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.apps.ModelDialog;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.apps.DocumentTabs;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.ExtensionFilter;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.dialogs.Validatable;
import com.mirivia.swingEx.tree.DragTree;
import com.mirivia.swingEx.tree.IconTreeModel;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import winprice.dao.Discounts;

/**
 * Acts as its own DialogList of estimation pages and as the mouse listener for both trees, so one
 * mouseReleased handler routes events by comparing the event source with each tree.
 */
public final class EstimationPanel extends PrintableDialog implements DialogList<EstimationPage>, MouseListener {
    /**
     * Popup actions, built once in the constructor; mouseReleased re-enables and renames them on
     * every right-click, so their state always reflects the last node clicked.
     */
    private Action deleteAction;
    private Action newAction;
    private Action editAction;
    private Action exportAction;
    private Action importAction;
    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * Seven toolbar entries returned by getItems: slots 0 to 3 take the first four calendar panel
     * components, slot 4 the state combo, slot 5 the back action and slot 6 the forward action.
     */
    private Object[] toolbarItems;
    /**
     * Open estimation pages; getList, getCurrent, print and broadcastUpdate all delegate here.
     */
    DocumentTabs<EstimationPage> pages;
    DragTree estimationTree;
    private final DragTree itemTree;
    /**
     * Move the selected estimation one state back or forward; they start disabled and are only
     * enabled by mouseReleased once an estimation node is clicked.
     */
    Action backAction;
    Action forwardAction;

    /**
     * Shared by every panel; the chooser built from it at the first import accepts only zip
     * archives.
     */
    static final ExtensionFilter[] zipFilters = {new ExtensionFilter("zip", WinPrice.bundle.getString("Export"))};
    static JFileChooser fileChooser;
    DatePicker calendar = new DatePicker();

    /**
     * Built once and reused by chooseClient as the body of its yes/no dialog, so the label and
     * combo keep their last contents between calls.
     */
    private JPanel clientPanel = new JPanel(new BorderLayout());
    private JLabel clientLabel = new JLabel();
    private SearchComboBox<Client> clientCombo = new SearchComboBox<>();

    /**
     * Bound to the Enter key for the whole window; only when the commit succeeds is the selection
     * cleared and the tree rebuilt, so a failed commit leaves the tree as it was.
     */
    private Action updateAction = new ConsumerAction(
            new ImageIcon(ResourceHandler.Img.IMG_UPDATE_S.getUrl()),
            WinPrice.bundle.getString("Update"),
            e -> {
                if (commit(true)) {
                    estimationTree.setSelectionPath(null);
                    refreshTree();
                }
            });

    public EstimationPanel() {
        setLayout(new BorderLayout());
        // WHEN_IN_FOCUSED_WINDOW makes Enter trigger the update even when the focus is inside a
        // page or a tree rather than on this panel.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "UPDATE");

        getActionMap().put("UPDATE", updateAction);
        Object[] calendarItems = WinPrice.getInstance2().calendarPanel.getComponents();
        toolbarItems = new Object[7];
        // Copies exactly four components, so the calendar panel must hold at least four or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(calendarItems, 0, toolbarItems, 0, 4);

        // With a length of 7 this is slot 4, just after the four calendar components.
        toolbarItems[toolbarItems.length - 3] = WinPrice.getInstance2().stateCombo;

        backAction = new PreviousStateAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_BACK.getUrl()));
        forwardAction = new NextStateAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_FWD.getUrl()));

        backAction.setEnabled(false);
        forwardAction.setEnabled(false);

        toolbarItems[toolbarItems.length - 2] = backAction;
        toolbarItems[toolbarItems.length - 1] = forwardAction;

        newAction = new NewNodeAction(this, WinPrice.bundle.getString("Nuovo"));
        popupMenu.add(newAction);

        editAction = new EditNodeAction(this, ResourceHandler.String.BTN_MOD.toString());
        popupMenu.add(editAction);

        deleteAction = new DeleteNodeAction(this, ResourceHandler.String.BTN_DEL.toString());
        popupMenu.add(deleteAction);

        exportAction = new ExportEstimationsAction(this, WinPrice.bundle.getString("Export"));
        popupMenu.add(exportAction);

        importAction = new ImportEstimationsAction(this, WinPrice.bundle.getString("Import"));
        popupMenu.add(importAction);

        pages = new EstimationTabs(this, this);

        JPanel treePanel = new JPanel(new BorderLayout());
        // Starts with a null model; refreshTree installs the real model on the first check2 call
        // or after an update.
        estimationTree = new DragTree(null, true, null);
        JScrollPane scroll = new JScrollPane(estimationTree);
        // With the lock flag set, both tree scroll panes get a preferred size of 200 by 500
        // pixels.
        if (WinPrice.getInstance2().m_bLockTree) {
            scroll.setPreferredSize(new Dimension(200, 500));
        }
        treePanel.add(new HidingPanel(this, scroll), BorderLayout.WEST);

        estimationTree.addMouseListener(this);

        // Starts with an empty price list; showPageItems replaces the model whenever a page is
        // added.
        itemTree = new DragTree(new IconTreeModel(new PriceTreeNode(null)));
        scroll = new JScrollPane(itemTree);
        if (WinPrice.getInstance2().m_bLockTree) {
            scroll.setPreferredSize(new Dimension(200, 500));
        }
        final JComponent scrollComp = new HidingPanel(this, scroll);

        itemTree.addMouseListener(this);

        treePanel.add(scrollComp, BorderLayout.EAST);

        add(treePanel, BorderLayout.WEST);
        add(EstimationNode.createToolbar(updateAction), BorderLayout.NORTH);
        add(pages, BorderLayout.CENTER);
        // The combo is placed below the label so chooseClient can show a not-found message above
        // the list of clients.
        clientPanel.setLayout(new BorderLayout());
        clientPanel.add(clientLabel, BorderLayout.NORTH);
        clientPanel.add(clientCombo, BorderLayout.CENTER);
    }

    /**
     * Builds a fresh model from a new root node instead of updating nodes in place, so the
     * expansion state of the tree is lost on each refresh.
     */
    private void refreshTree() {
        estimationTree.setModel(new IconTreeModel(new EstimationNode(null)));
    }

    /**
     * find the client of the estimation or let the user choose one
     */
    Client chooseClient(Estimation estimation) {
        if ((estimation != null)) {
            Optional<Client> client = estimation.findClient();
            if (client.isPresent()) {
                return client.get();
            }
            clientLabel.setText(MessageFormat.format(WinPrice.bundle.getString("ClientNotFound"),
                estimation.client));
        }

        clientCombo.setModel(new ItemListModel<>(WinPrice.getInstance2().database.queryClients(null).stream()));
        boolean answer = WinPrice.getInstance2().askYesNo(clientPanel, WinPrice.getInstance2().getAppName());
        if (!answer) {
            return null;
        }
        return (Client)clientCombo.getSelectedItem();
    }

    /**
     * print the estimation
     */
    @Override
    public void print() {
        // Does nothing when no page is open; arrange is passed through unchanged to the page.
        pages.getCurrent().ifPresent(p -> p.printPage(arrange));
    }

    @Override
    public void check2(boolean keepTree) throws DialogException {
        if (!keepTree) {
            if (!WinPrice.getInstance2().closing) {
                refreshTree();
            }
            WinPrice.getInstance2().closing = false;
        }
    }

    /**
     * A missing image adds no entry at all. A ZipException, which ZipOutputStream raises for a
     * name already written, drops the later copy, so an image used twice appears once in the
     * archive.
     */
    private static void addImage(ZipOutputStream zip, String fileName) throws IOException {
        StorageItem image = WinPrice.getInstance2().imgDir.resolve(fileName);
        if (image.exists()) {
            try {
                // Images sit under "img/", the prefix importArchive strips with substring(4) when
                // it restores them.
                zip.putNextEntry(new ZipEntry("img/" + fileName));
                image.writeTo(zip, false);
            } catch (StorageException | ZipException ex) {
                // the image is left out of the archive
            }
        }
    }

    /**
     * check that an image name stays below the image directory
     */
    private static boolean isRelativeImageName(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the images used by one estimation instance. For a grouped item only the first node of
     * its group writes the group drawing, so each group's image is added once per instance;
     * ungrouped items skip the drawing named after their type plus "/1.png", e.g. type "T" with
     * drawing "T/1.png" adds nothing.
     */
    private void addInstance(ZipOutputStream zip, EstimationInstance instance) throws IOException {
        for (Item item : instance.items) {
            Group group = item.getGroup();
            if (group != null) {
                if (group.nodes.get(0).item == item) {
                    addImage(zip, group.drawing);
                }
            } else {
                if (!item.drawing.equals(item.getType() + "/1.png")) {
                    addImage(zip, item.drawing);
                }
            }
        }
    }

    /**
     * update the actions for the selected estimation and show the popup menu
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        if (e.getSource() == estimationTree) {
            TreePath path = estimationTree.getPathForLocation(x, y);
            if (path == null) {
                return;
            }
            // The node under the pointer is selected first, so the actions and popup work on the
            // node the user clicked rather than on an older selection.
            estimationTree.setSelectionPath(path);
            estimationTree.scrollPathToVisible(path);

            EstimationNode node = (EstimationNode) DragTree.getNode(path);
            if (node.getType() == EstimationNode.Type.estimation) {
                Estimation.State state = node.getState();
                // States run preventivo, confermato, consegnato: forward is off only at the last
                // state and back only at the first, and the switch sets tooltips just for the
                // directions that are enabled.
                forwardAction.setEnabled(state != Estimation.State.consegnato);
                backAction.setEnabled(state != Estimation.State.preventivo);
                switch (state) {
                    case preventivo:
                        forwardAction.putValue(Action.SHORT_DESCRIPTION, WinPrice.bundle.getString("Conferma"));
                        break;
                    case confermato:
                        backAction.putValue(Action.SHORT_DESCRIPTION, WinPrice.bundle.getString("C_Conferma"));
                        forwardAction.putValue(Action.SHORT_DESCRIPTION, WinPrice.bundle.getString("Consegna"));
                        break;
                    case consegnato:
                        backAction.putValue(Action.SHORT_DESCRIPTION, WinPrice.bundle.getString("C_Consegna"));
                        break;
                }
            } else {
                // Non-estimation nodes have no state, so both moves are disabled and their
                // tooltips blanked.
                forwardAction.setEnabled(false);
                backAction.setEnabled(false);
                backAction.putValue(Action.SHORT_DESCRIPTION, "");
                forwardAction.putValue(Action.SHORT_DESCRIPTION, "");
            }

            if (e.getButton() != MouseEvent.BUTTON3) {
                return;
            }
            deleteAction.setEnabled(node.isContainer());
            if (node.getType() == EstimationNode.Type.estimation) {
                // On an estimation the new action is relabelled as rename; on other nodes it keeps
                // its "new" label and is enabled only for selectable nodes.
                newAction.putValue(Action.NAME, WinPrice.bundle.getString("Rename"));
                newAction.setEnabled(true);
            } else {
                newAction.putValue(Action.NAME, WinPrice.bundle.getString("Nuovo"));
                newAction.setEnabled(node.isSelectable());
            }
            exportAction.setEnabled(node.getType() != EstimationNode.Type.client);
            // Import is offered only on the root, only when at least one client exists and only
            // when the reductKey check passes.
            importAction.setEnabled(node.isRoot() &&
                    WinPrice.getInstance2().database.existsClient(null) &&
                    WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey));
            editAction.setEnabled(!node.isRoot());
            popupMenu.show(estimationTree, x, y);

        } else if (e.getSource() == itemTree) {
            // A left double-click on a type inserts that type into the current page; without an
            // open page, on empty space or on a non-Type node nothing happens.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() >= 2) {
                    TreePath path = itemTree.getPathForLocation(x, y);
                    if (path != null) {
                        if (pages.getCurrent().isPresent()) {
                            itemTree.setSelectionPath(path);
                            itemTree.scrollPathToVisible(path);
                            PriceTreeNode node = (PriceTreeNode) DragTree.getNode(path);
                            if (node.value instanceof Type) {
                                pages.getCurrent().get().insertType((Type) node.value);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Forwards the message to the Estimation behind every open page, not only the current one.
     */
    public void broadcastUpdate(Estimation.UpdateMsg m) {
        for (EstimationPage p : pages.getList()) {
            ((Estimation) p.getDocument()).update(m);
        }
    }

    @Override
    public Object[] getItems() {
        return toolbarItems;
    }
    /**
     * check the modifications on the current estimation
     */
    public boolean canClose() {
        return WinPrice.getInstance2().closing ? true : pages.canCloseAll();
    }

    /**
     * Replaces the item tree model with the price list of the page's estimation, so the item tree
     * always shows the prices of the last page added.
     */
    void showPageItems(EstimationPage p) {
        itemTree.setModel(new IconTreeModel(
            new PriceTreeNode(
                ((Estimation) p.getDocument()).getPriceList())));
    }

    @Override
    public List<EstimationPage> getList() {
        return pages.getList();
    }

    @Override
    public Optional<EstimationPage> getCurrent() {
        return pages.getCurrent();
    }

    @Override
    public boolean addItem(EstimationPage page, boolean closing) {
        if (page != null && !closing) {
            showPageItems(page);
            return true;
        }
        return false;
    }

    /**
     * find the child of the node holding the given value
     */
    static Optional findChild(EstimationPanel panel, EstimationNode node, Object value) {
        Predicate predicate = (Predicate<EstimationNode>) child -> child.value.equals(value);
        return Utils.streamOf(node.children()).filter(predicate).findFirst();
    }

    /**
     * open the estimation of the node, or a new one when the node is a client
     */
    static void openEstimation(EstimationPanel panel, EstimationNode node) {
        Optional optional = node.value instanceof Client ? Optional.of((Client) node.value) : Optional.empty();
        StorageItem file = optional.isPresent()
                ? Estimation.createFile(((Client) optional.get()).code, "")
                : (StorageItem) node.value;
        if (!optional.isPresent() && node.getState() != Estimation.State.preventivo) {
            JOptionPane.showMessageDialog(panel, WinPrice.bundle.getString("ReadOnly"),
                    WinPrice.getInstance2().getAppName(), JOptionPane.WARNING_MESSAGE);
            file.setWritable(false);
        }
        // Opens with the first document type; a null result means no page opened and nothing
        // further is done.
        EstimationPage page = panel.pages.open(Estimation.documentTypes[0], optional.orElse(null), file);
        if (page != null) {
            if (optional.isPresent()) {
                page.getDocument().update(Estimation.UpdateMsg.initEI);
                return;
            }
            Client client = (Client) ((EstimationNode) node.getParent()).value;
            client.showNotes();
        }
    }

    /**
     * export a single estimation, or the whole archive when no file is given
     */
    static void access$600(EstimationPanel panel, StorageItem file) {
        if (WinPrice.getInstance2().checkKey(WinPrice.RTKey.reductKey)) {
            export(panel, file);
        }
    }

    /** The export behind the licence gate of access$600 */
    static void export(EstimationPanel panel, StorageItem file) {
        if (WinPrice.getInstance2().m_name == null || WinPrice.getInstance2().m_name.isEmpty()) {
            JOptionPane.showMessageDialog(null, WinPrice.bundle.getString("InvName"));
        } else {
            if (panel.commit(true)) {
                ZipOutputStream stream = null;
                ArrayList<File> files = new ArrayList<>();
                // One factory serves every object written in this call.
                StorageFactory factory = new StorageFactory(null, true);
                try (Splash splash = new Splash(WinPrice.iconRtb, WinPrice.bundle.getString("Export"),
                        WinPrice.getInstance2().getAppName(), Splash.Mode.left_center)) {
                    splash.open();
                    ExportSupport support = new ExportSupport();
                    support.client = WinPrice.getInstance2().m_name;
                    if (file == null) {
                        StorageItem lastSave = WinPrice.getInstance2().getBackupFile().resolve("lastSave");
                        // The last-save mark's modification time sets the starting date; without
                        // the mark the time falls back to epoch zero, so no earlier date bounds
                        // the export.
                        LocalDate date = Instant.ofEpochMilli(lastSave.exists() ? lastSave.lastModified() : 0L)
                                .atZone(ZoneId.systemDefault()).toLocalDate();
                        HashMap<String, ZipOutputStream> streams = new HashMap<>();
                        HashMap<String, ExportSupport> supports = new HashMap<>();
                        // With fullKey each distinct non-empty agent gets its own archive: clients
                        // of agents "north", "north" and "south" give two zips and two supports,
                        // the first holding both "north" clients.
                        if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey)) {
                            // one archive for each agent
                            for (Client client : WinPrice.getInstance2().database.queryClients("agent <> ''")) {
                                ExportSupport clientSupport = supports.get(client.agent);
                                if (clientSupport == null) {
                                    File zipFile = new File(WinPrice.getInstance2().getExportDir(),
                                            Utils.toFileName(client.agent) + "-archive.zip");
                                    streams.put(client.agent, new ZipOutputStream(new FileOutputStream(zipFile)));
                                    // Only these per-agent files are recorded, so only they are
                                    // deleted when the export fails.
                                    files.add(zipFile);
                                    clientSupport = new ExportSupport();
                                    supports.put(client.agent, clientSupport);
                                    if (WinPrice.getInstance2().useDiscounts) {
                                        clientSupport.discountClasses = new HashMap<>();
                                        clientSupport.discounts = new HashMap<>();
                                    }
                                    clientSupport.clients = new ArrayList<>();
                                }
                                clientSupport.clients.add(client);
                                String className;
                                // A discount class is recorded once per agent and only when its
                                // description is non-null and non-empty, so classes without a
                                // description bring no discounts.
                                if (WinPrice.getInstance2().useDiscounts
                                        && !clientSupport.discountClasses.containsKey(client.discountClass)
                                        && (className = WinPrice.getInstance2().database.discountClassDescr(client.discountClass)) != null
                                        && !className.isEmpty()) {
                                    clientSupport.discountClasses.put(client.discountClass, className);
                                }
                                if (WinPrice.getInstance2().useDiscounts) {
                                    // Discount rows are grouped by series, and each Discount maps
                                    // the class id to its discounts, limited to the classes
                                    // recorded for this agent.
                                    for (Discounts discounts : WinPrice.getInstance2().database.findAll(Discounts.class)) {
                                        if (clientSupport.discountClasses.containsKey(discounts.classId)) {
                                            Discount discount = clientSupport.discounts.get(discounts.series);
                                            if (discount == null) {
                                                discount = new Discount();
                                                discount.sconti.clear();
                                                clientSupport.discounts.put(discounts.series, discount);
                                            }
                                            discount.sconti.put(discounts.classId, discounts.discounts);
                                        }
                                    }
                                }
                            }
                        } else {
                            // a single archive under a fixed key
                            streams.put("---", new ZipOutputStream(new FileOutputStream(new File(
                                    WinPrice.getInstance2().getExportDir(),
                                    WinPrice.getInstance2().m_name + "-archive.zip"))));
                            supports.put("---", support);
                        }
                        if (WinPrice.getInstance2().m_bExportO) {
                            // Images are added here only in the single-archive case; per-agent
                            // archives written through exportSince get no images from this method.
                            ArrayList estimations = Estimation.exportSince(date, streams);
                            if (!WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey)) {
                                stream = streams.get("---");
                                for (Object item : estimations) {
                                    Estimation estimation = (Estimation) item;
                                    for (EstimationInstance instance : estimation.instances) {
                                        panel.addInstance(stream, instance);
                                    }
                                }
                            }
                        }
                        for (String key : streams.keySet()) {
                            stream = streams.get(key);
                            ExportSupport keySupport = supports.get(key);
                            // Each archive gets its support as "archive.wpe", which importArchive
                            // needs or it rejects the file.
                            stream.putNextEntry(new ZipEntry("archive.wpe"));
                            factory.writeObject(keySupport, stream, true);
                            stream = null;
                        }
                        // Creating and touching the mark makes the next archive export start from
                        // this moment.
                        lastSave.create(false);
                        lastSave.touch();
                    } else {
                        Estimation estimation = Estimation.load(file);
                        estimation.check();
                        // A null client list marks a single-estimation archive; importArchive then
                        // asks for a client for each estimation.
                        support.clients = null;
                        stream = new ZipOutputStream(new FileOutputStream(new File(
                                WinPrice.getInstance2().getExportDir(), estimation.toString() + ".zip")));
                        // Entry order here is support, then estimation, then images; importArchive
                        // identifies entries by name, not by order.
                        stream.putNextEntry(new ZipEntry("archive.wpe"));
                        factory.writeObject(support, stream, false);
                        stream.putNextEntry(estimation.getZipEntry());
                        factory.writeObject(estimation, stream, false);
                        for (EstimationInstance instance : estimation.instances) {
                            panel.addInstance(stream, instance);
                        }
                    }
                } catch (Throwable ex) {
                    // Catches every Throwable so a failure deletes the per-agent files, is logged
                    // and is shown to the user instead of escaping to the Swing thread.
                    for (File created : files) {
                        created.delete();
                    }
                    AppUtils.logError(ex);
                    WinPrice.getInstance2().showException(ex);
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * import an exported archive
     */
    static void access$700(EstimationPanel panel) {
        if (WinPrice.getInstance2().checkKey(WinPrice.RTKey.reductKey)) {
            importArchive(panel);
        }
    }

    /** The import behind the licence gate of access$700 */
    static void importArchive(EstimationPanel panel) {
        try (Splash splash = new Splash(WinPrice.iconRtb, WinPrice.bundle.getString("Import"),
                WinPrice.getInstance2().getAppName(), Splash.Mode.left_center)) {
            // The chooser is built on the first import, starts in the export directory and offers
            // only the zip filters; later imports reuse it and its last directory.
            if (fileChooser == null) {
                fileChooser = new JFileChooser(WinPrice.getInstance2().getExportDir());
                fileChooser.setAcceptAllFileFilterUsed(false);
                for (ExtensionFilter filter : zipFilters) {
                    fileChooser.addChoosableFileFilter(filter);
                }
            }
            if (fileChooser.showOpenDialog(WinPrice.getInstance2()) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            ZipInputStream stream = new ZipInputStream(new FileInputStream(fileChooser.getSelectedFile()));
            ExportSupport support = null;
            StorageFactory factory = new StorageFactory(null, true);
            ArrayList<Estimation> estimations = new ArrayList<>();
            MessageList missingImages = new MessageList(WinPrice.bundle.getString("ImagesNotFound"));
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if (entry.getName().equals("archive.wpe")) {
                    support = (ExportSupport) factory.readObject(stream, false);
                    continue;
                }
                if (entry.getName().startsWith("img/")) {
                    // Image names outside the image directory are not written and are reported as
                    // missing instead.
                    if (!isRelativeImageName(entry.getName().substring(4))) {
                        missingImages.add(entry.getName().substring(4));
                        continue;
                    }
                    StorageItem image = WinPrice.getInstance2().imgDir.resolve(entry.getName().substring(4));
                    try {
                        image.write(stream);
                    } catch (StorageException ex) {
                        missingImages.add(entry.getName().substring(4));
                    }
                    continue;
                }
                // Any entry not named "archive.wpe" and not under "img/" must be an estimation
                // named with exactly two parts, e.g. "C01/P17" gives client "C01" and estimation
                // "P17"; names with more or fewer parts make the whole file invalid.
                Estimation estimation = (Estimation) factory.readObject(stream, false);
                // entries are named client/estimation
                String[] parts = entry.getName().split("/");
                if (parts.length != 2) {
                    throw new IllegalArgumentException(MessageFormat.format(WinPrice.bundle.getString("InvFile"),
                            fileChooser.getSelectedFile().getPath()));
                }
                // The entry's zip timestamp becomes the estimation's date in the system time zone.
                estimation.initImport(parts[1], parts[0],
                        Instant.ofEpochMilli(entry.getTime()).atZone(ZoneId.systemDefault()).toLocalDate());
                estimations.add(estimation);
            }
            // The missing-image list is shown before the support check, so image problems still
            // appear for a file later rejected.
            missingImages.show(WinPrice.getInstance2());
            if (support == null) {
                throw new IllegalArgumentException(MessageFormat.format(WinPrice.bundle.getString("InvFile"),
                        fileChooser.getSelectedFile().getPath()));
            }
            splash.open();
            // Single-estimation archive: clients not in the database are listed for confirmation,
            // then each estimation is assigned to a found or chosen client and skipped when the
            // user declines.
            if (support.clients == null) {
                MessageList missingClients = new MessageList(WinPrice.bundle.getString("ClientNotExists"));
                missingClients.addAll((Collection) estimations.stream()
                        .filter(estimation -> !WinPrice.getInstance2().database.existsClient("code=?", estimation.client))
                        .map(estimation -> estimation.client)
                        .collect(Collectors.toList()));
                if (!missingClients.confirm(WinPrice.getInstance2(), true)) {
                    return;
                }
                FileWriter writer = null;
                try {
                    for (Estimation estimation : estimations) {
                        Client client = panel.chooseClient(estimation);
                        if (client != null) {
                            // The log file is opened in append mode only when the first estimation
                            // gets a client, and the timestamp heading goes in once per import.
                            if (writer == null) {
                                writer = new FileWriter(new File(WinPrice.getInstance2().getAppDir(), "import.log"), true);
                                writer.write(Utils.formatDateTime(LocalDateTime.now()));
                            }
                            writer.write(MessageFormat.format("\t\t{0} {1} {2}  {3} {4} {5} ({6})\n",
                                    WinPrice.bundle.getString("Agent"), support.client,
                                    WinPrice.bundle.getString("Cliente"), client.name,
                                    WinPrice.bundle.getString("Preventivo"), estimation.toString(),
                                    estimation.getDescription().toString()));
                            estimation.assignTo(client, false, false);
                        }
                    }
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            } else {
                // A full archive needs fullKey; it then inserts or updates every client, assigns
                // only estimations whose client is found and saves the discount classes and
                // discounts.
                if (!WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey)) {
                    JOptionPane.showMessageDialog(WinPrice.getInstance2(), WinPrice.bundle.getString("RdKey"));
                    return;
                }
                for (Client client : support.clients) {
                    WinPrice.getInstance2().database.upsert(client);
                }
                for (Estimation estimation : estimations) {
                    estimation.findClient().ifPresent(client -> estimation.assignTo(client, true, false));
                }
                WinPrice.getInstance2().database.saveDiscounts(support.discountClasses, support.discounts);
            }
            // Reached after either branch so the imported estimations are committed; a return
            // above skips it.
            panel.commit(false);
        } catch (Throwable ex) {
            WinPrice.getInstance2().showException(ex);
        }
    }

    /**
     * Starts the duplication task only when checkKey accepts reductKey; the task runs on its own
     * after start returns.
     */
    static void access$1000(EstimationPanel panel) {
        if (WinPrice.getInstance2().checkKey(WinPrice.RTKey.reductKey)) {
            DuplicateEstimationTask task = new DuplicateEstimationTask(panel, WinPrice.getInstance2());
            task.start();
        }
    }

    /**
     * Always passes null, so the user is asked to pick from all clients without a not-found
     * message.
     */
    static Client askForClient(EstimationPanel panel, Estimation estimation) {
        return panel.chooseClient(null);
    }
}

/*
 * Abstract base for price-variation rules shown as table rows: each rule has a name, a creation
 * date and an array of variation values, and is serialized by writing those three fields in a
 * fixed order that subclasses extend. The static showDialog builds a tabbed dialog with load and
 * save actions when run is 3, and a single-page dialog otherwise. It adds the accessory page, the
 * section page or both, depending on the bits in run. The two editor pages are created once and
 * reused, with their item lists and archive replaced on every call. Loading and saving share one
 * storage chooser rooted at the path given to setPath, and both actions throw if that path is
 * still null.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;

import com.mirivia.storage.StorageChooser;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataDialog;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.SingleContentDialog;
import com.mirivia.swingEx.dialogs.TabbedDataDialog;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.Frame;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class Discount implements TableData, Externalizable, Cloneable {

    static final long serialVersionUID = 1L;
    final static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

    public static final int fin = 8;
    /**
     * Bit flags tested in showDialog's run argument; 3 (accessory | section) shows both editors as
     * tabs.
     */
    public static final int accessory = 1;
    public static final int section = 2;

    private static AccessoryDiscountEditor m_pageA;
    private static SectionDiscountEditor m_pageS;

    /**
     * Shared root for stored rule lists, used as the chooser's root and starting folder.
     */
    static StorageItem m_path;

    /**
     * Created on the first load or save from the factory of m_path and reused afterwards, so a
     * later setPath keeps the first factory but resets root and folder.
     */
    private static StorageChooser m_chooser = null;

    @Data(control = DataPanel.Ctrl.TextField, title = "Nome", required = true)
    String m_name;
    LocalDate m_time;
    @Data(control = DataPanel.Ctrl.TextField, title = "Variazione", multiline = true)
    double[] m_vars;

    /**
     * The field order here must match readExternal, and subclasses append their own fields after
     * calling super.
     */
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeObject(m_name);
        oo.writeObject(m_time);
        oo.writeObject(m_vars);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        m_name = (String) oi.readObject();
        m_time = (LocalDate) oi.readObject();
        m_vars = (double[]) oi.readObject();
    }

    /**
     * Externalizable reading calls this public no-argument constructor first, so a new rule starts
     * with three zero variations and today's date, and readExternal then replaces both.
     */
    public Discount() {
        if (m_vars == null) {
            m_vars = new double[3];
        }
        m_time = LocalDate.now();
    }

    public static void setPath(StorageItem path) {
        m_path = path;
    }

    public static int showDialog(Frame owner, CompsArchive archive, int run, java.util.List<DiscountSection> sectionDiscounts, java.util.List<DiscountAccessory> accessoryDiscounts) {
        DataDialog dlg;
        if (m_pageA == null) {
            m_pageA = new AccessoryDiscountEditor();
            // The constructor flag comes from the run of the first call only, since later calls
            // reuse this editor.
            m_pageS = new SectionDiscountEditor(run != 3);
        }
        if (run == 3) {
            dlg = new TabbedDataDialog(owner, res.getString("Variazioni"), 16) {
                @Override
                public final boolean canLoad() throws Exception {
                    // Load action for the tab in front: it asks before replacing existing rows,
                    // lets the user pick a stored item and copies its list into that editor's
                    // rows. It returns false on every path, including after a successful load.
                    if (m_path == null) {
                        throw new IllegalArgumentException("Call DiscountValue.init");
                    }
                    DiscountEditor editor = (DiscountEditor) getCurrent().get();
                    TableModelSb model = editor.getTableModel();
                    if (model.getRowCount() > 0 && JOptionPane.showConfirmDialog(null, res.getString("Delete_prezzi"), null, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return false;
                    }
                    prepareChooser(editor);
                    if (m_chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                        return false;
                    }
                    StorageItem item = m_chooser.getSelectedItem();
                    if (item == null) {
                        return false;
                    }
                    Object o = item.read();
                    // A stored Vector is converted to an ArrayList before the copy; any other
                    // stored object is cast directly and fails if it is not an ArrayList.
                    if (o instanceof Vector) {
                        o = new ArrayList((Vector) o);
                    }
                    DiscountValue.copyInto(model.getRows(), (ArrayList) o);
                    model.fireTableDataChanged();
                    return false;
                }

                @Override
                public final void save() throws Exception {
                    if (m_path == null) {
                        throw new IllegalArgumentException("Call DiscountValue.init");
                    }
                    // Saves only the rows of the editor in the visible tab.
                    DiscountEditor editor = (DiscountEditor) getCurrent().get();
                    TableModelSb mods = editor.getTableModel();
                    // Nothing is written for an empty table.
                    if (mods.getRowCount() == 0) {
                        return;
                    }
                    prepareChooser(editor);
                    if (m_chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    StorageItem item = m_chooser.getSelectedItem();
                    if (item == null) {
                        return;
                    }
                    // The extension test uses the same filter extension the chooser was set up
                    // with in prepareChooser.
                    if (!item.description().endsWith(editor.createFilter().ext)) {
                        item = item.child(editor.createFilter().ext);
                    }
                    if (!item.confirmOverwrite()) {
                        return;
                    }
                    item.writeObject(mods.getRows());
                }
            };
        } else {
            // The single page gets the accessory title whenever the accessory bit is set, and the
            // section title otherwise.
            dlg = new SingleContentDialog<>(owner, (run & accessory) != 0 ? res.getString("Variazioni_Prezzi_Accessori") : res.getString("Variazioni_Prezzi_Profili"));
        }

        // The static editors are reused, so their lists and archive are reassigned here on every
        // call before the page is added.
        if ((run & accessory) != 0) {
            m_pageA.items = accessoryDiscounts;
            m_pageA.archive = archive;
            dlg.addPage(m_pageA);
        }
        if ((run & section) != 0) {
            m_pageS.items = sectionDiscounts;
            m_pageS.archive = archive;
            dlg.addPage(m_pageS);
        }
        return dlg.showDialog();
    }

    /**
     * The filter is set on every call because the editor in front may differ between calls, and
     * the root and current folder are reset to m_path each time.
     */
    private static void prepareChooser(DiscountEditor editor) {
        if (m_chooser == null) {
            m_chooser = m_path.getFactory().createChooser();
        }
        m_chooser.setFilter(editor.createFilter(), editor.createFilter().ext);
        m_chooser.setRoot(m_path);
        m_chooser.setCurrentDirectory(m_path);
    }

}

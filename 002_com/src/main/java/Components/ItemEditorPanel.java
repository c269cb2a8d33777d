/*
 * Base for editor views that show a thumbnail list of archive items under a tabbed set of pages,
 * with a strip of filter controls above. Subclasses supply the current key, the tab pages, the
 * filter controls and the list contents. refreshList rebuilds the list from listItems and keeps
 * listReady false while it runs. A click in the list first goes through isSelectable, which
 * commits the open item through confirmSelection, and then through onSelection, which loads the
 * new item with selectItem. The editing flag, set only by setEditable2, controls which fields take
 * input and whether leaving an item asks to save.
 */
package Components;

import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.IconLoader;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordUse;
import Comps.compsarchive.ThumbnailList;

import com.beldenex.db.KeyEx;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.Collection2;
import com.mirivia.swingEx.dialogs.Committable;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.PrintPage;
import com.mirivia.swingEx.dialogs.TabbedDialogPane;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.BevelBorder;
import javax.xml.transform.TransformerException;

public abstract class ItemEditorPanel extends PrintPage implements Collection2 {

  /**
   * Section headings for print, used only when buildRows returns exactly four row sets.
   */
  private static final String[] seriesNames = new String[] {
      Components_2.resources.getString("Serie0"),
      Components_2.resources.getString("Serie1"),
      Components_2.resources.getString("Serie2"),
      Components_2.resources.getString("Serie3") };

  /**
   * False only while refreshList swaps the model, so selection events raised by the rebuild skip
   * confirmation and the filter handler does not start a nested rebuild.
   */
  boolean listReady = true;
  boolean editing;
  boolean dirty;
  private ThumbnailList<ListItem<KeyIconEx>> itemList = new ThumbnailList<ListItem<KeyIconEx>>(false) {
    @Override
    protected final boolean isSelectable() {
      // Selection is allowed without asking while the list is rebuilding, or when no item is
      // loaded and nothing is being edited; otherwise the open item is committed first and a
      // failed commit keeps the old selection.
      if (!listReady || currentKey() == null && !editing)
        return true;
      return confirmSelection();
    }

    @Override
    protected final void onSelection() {
      // An empty selection still calls selectItem, with null, which clears the current item.
      KeyIconEx sel = null;
      ListItem<KeyIconEx> selection = getList().getSelectedValue();
      if (selection != null)
        sel = selection.value;
      selectItem(sel);
    }
  };

  /**
   * Set by the first rebuildButtons or refreshOrReload; after that refreshOrReload no longer
   * rebuilds the list.
   */
  private boolean initialized = false;
  private DataPanel buttonPanel = new DataPanel(new GridLayout(1, 0, 8, 8));
  private SearchComboBox<ListItem<Integer>> classCombo = new SearchComboBox<>();
  ArrayList<Component> editableComponents = new ArrayList<>();
  /** The field groups that the pages of the view share out among them */
  final JPanel[] panels = new JPanel[6];
  /**
   * Page calls routed through the tabbed pane get an empty Optional while no item is loaded.
   */
  TabbedDialogPane<DataPage> tabbedPane = new TabbedDialogPane<DataPage>(this) {
    @Override
    public final Optional<DataPage> getCurrent() {
      return currentKey() == null ? Optional.empty() : super.getCurrent();
    }
  };

  /**
   * Given to the filter controls as their change callback; it is ignored during refreshList.
   */
  private final Consumer<JComponent> refreshHandler = cb -> { if (listReady) refreshList(); };

  private final Action updateAction = new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_UPDATE_S.getUrl())) {
    @Override
    public final void actionPerformed(ActionEvent ev) {
      refreshList();
    }
  };

  public ItemEditorPanel() {
    super(new BorderLayout());
    add(this.tabbedPane, BorderLayout.CENTER);
    add(this.itemList, BorderLayout.SOUTH);
    this.buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    add(this.buttonPanel, BorderLayout.NORTH);
  }

  public abstract KeyIconEx currentKey();
  public abstract void setKey(KeyIconEx k);

  @Override
  public final List<DataPage> getItems() {
    return this.tabbedPane.getItems();
  }

  @Override
  public final Optional<DataPage> getCurrent() {
    return this.tabbedPane.getCurrent();
  }

  /**
   * Create the list page specific filter panel
   */
  public boolean setupPanel(DataPanel panel, Consumer<JComponent> refreshHandlingDelegate) { return false; }

  /**
   * Run this page's filter panel and create the list
   */
  Stream<ListItem<KeyIconEx>> listItems(DataPanel panel, IconList iconList) throws ValidationException { return Stream.empty(); }

  /**
   * The strip is emptied and rebuilt on every call, and the update button is added only when
   * setupPanel returns true.
   */
  public final void rebuildButtons() {
    if (this.initialized == false) {
      this.initialized = true;
    }
    this.buttonPanel.removeAll();
    if (setupPanel(this.buttonPanel, this.refreshHandler))
      this.buttonPanel.add(new JButton(this.updateAction));
  }

  public final void reloadList() {
    rebuildButtons();
    refreshList();
  }

  final void setListIcon(Icon imgIcon) {
    ListItem<KeyIconEx> value = this.itemList.getList().getSelectedValue();
    if (value != null) {
      value.setIcon(imgIcon);
      this.itemList.repaint();
    }
  }

  /**
   * Remembers the current key, builds a new model from listItems, and then selects that key again
   * through a new ListItem wrapping it; if nothing ends up selected, the first entry is chosen.
   * With five listed items and a key that is no longer among them, index 0 is selected.
   */
  final void refreshList() {
    KeyIconEx selItem = currentKey();
    Components_2.instance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    listReady = false;
    try {
      // If listItems throws, setModel is not reached, so the old model stays and the error is only
      // logged.
      this.itemList.getList().setModel(new SelectableListModel<>(listItems(this.buttonPanel, this.itemList)));
      if (this.itemList.getList().getModel().getSize() > 0) {
        if (selItem != null)
          this.itemList.getList().setSelectedValue(new ListItem<KeyIconEx>(selItem), true);
        if (this.itemList.getList().getSelectedIndex() < 0)
          this.itemList.getList().setSelectedValue(this.itemList.getList().getModel().getElementAt(0), true);
      }
      validate();
      this.itemList.repaint();
      repaint();
    } catch (Exception ee) {
      AppUtils.logError(ee);
    }
    // Also reached after a logged exception, so the flag and the cursor are restored in that case
    // too.
    listReady = true;
    Components_2.instance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  final void reset() {
    // A subclass that asks for a reload gets its filter strip rebuilt as well as its list.
    if (needsReload()) {
      reloadList();
      return;
    }
    refreshList();
  }

  final String getID() {
    // With no item loaded the window title ends in " - " followed by nothing.
    if (currentKey() == null)
      return "";
    return currentKey().id();
  }

  public void deleteKey(KeyEx<CompsArchive.Idxs, CompsArchive.Sets> k) {
    k.unlink(Components_2.instance().compsArchive);
  }

  abstract DataPage[] createTabs();

  public void applyDiscounts(List<DiscountSection> list, List<DiscountAccessory> list2) {

  }

  public abstract void loadData();

  public abstract boolean validateInput();

  boolean canSave() {
    return false;
  }

  public final void refreshOrReload() {
    // The first call builds the strip and the list. Later calls only ask IconLoader to prioritize
    // this list's thumbnails.
    if (!this.initialized) {
      this.initialized = true;
      reloadList();
    } else
      IconLoader.prioritize(this.itemList);
  }

  /**
   * Invoked to initialize the tab pages and any other required resource
   */
  public final void init(String pageTitle) throws TransformerException {
    // Adds one tab per page from createTabs. selectItem and the page calls read from these tabs.
    for (DataPage item : createTabs())
      this.tabbedPane.addTab(item.getTitle(), item);
    setTitle(pageTitle);
    // The Arrange created here is the one print runs in the background.
    this.arrange = new Arrange(pageTitle) { };
    // Pages start out read-only.
    setEditable2(false);
  }

  public final void setEditable2(boolean val) {
    this.editing = val;
    for (int i = 0; i < this.editableComponents.size(); ++ i) {
      Component comp = this.editableComponents.get(i);
      // Text fields are made non-editable instead of disabled, so their text can still be read and
      // selected.
      if (comp instanceof JTextField)
        ((JTextField) comp).setEditable(val);
      else
        comp.setEnabled(val);
    }
    Components_2 comps = Components_2.instance();
    // The toolbar is refreshed so its buttons follow the new editing state.
    comps.toolbarManager.refreshAll();
  }

  public final void selectItem(KeyIconEx k) {
    // After setKey, a non-null key enables paste and copy according to what the current page can
    // apply, and then the view is committed with false.
    setKey(k);
    if (currentKey() != null) {
      DataPage current = this.tabbedPane.getCurrent().get();
      Components_2.instance().pasteButton.setEnabled(current.canApply(true));
      Components_2.instance().copyButton.setEnabled(current.canApply(false));
      commit(false);
    }
    // Outside edit mode the fields are locked again for the newly loaded item.
    if (!this.editing)
      setEditable2(false);
    Components_2.instance().setTitle(Components_2.instance().getAppName() + " - " + getID());
    Components_2 comps = Components_2.instance();
    comps.toolbarManager.refreshAll();
  }

  boolean needsReload() {
    return false;
  }

  public final boolean confirmSelection() {
    // With no item loaded there is nothing to commit, so leaving is always allowed.
    if (currentKey() == null)
      return true;
    if (Components_2.instance().csvTransformField != null)
      Components_2.instance().csvTransformField.setEnabled(true);
    KeyIconEx id = currentKey();
    // commit(true) is the step that can refuse; returning false keeps the user on this item.
    if (!commit(true))
      return false;
    // After a successful save in edit mode, edit mode ends and the list is refreshed. The saved
    // key is then selected again, since the list content may have changed.
    if (this.editing) {
      setEditable2(false);
      reset();
      this.itemList.getList().setSelectedValue(new ListItem<>(id), true);
    }
    return true;
  }

  /**
   * Assigns a class chosen by the user to every listed component or accessory
   */
  public final void navigate(boolean classT) {
    CompsArchive.Idxs it;
    CompsArchive archive = Components_2.instance().compsArchive;
    // A null index ends the method with no change.
    if ((it = CompsArchive.selectIdx(classT, this instanceof AccessoryView)) == null)
      return;
    this.classCombo.setModel(KeyR.buildCombo(Components_2.instance().compsArchive, false, it));
    // Cancelling the dialog leaves every record untouched.
    if (!Components_2.instance().askOkCancel(this.classCombo, Components_2.instance().getAppName()))
      return;
    final ListModel<ListItem<KeyIconEx>> lm = this.itemList.getList().getModel();
    final int newVal = (Integer) this.classCombo.getValue();
    for (int i = 0; i < lm.getSize(); ++ i) {
      KeyIconEx k = lm.getElementAt(i).value;
      // For components, the chosen class is written to m_classT of every usage record found
      // through KeyU, whatever the value of classT. For accessories, classT picks whether m_classT
      // or m_classC is written.
      if (k instanceof KeyP) {
        KeyP comp = (KeyP) k;
        Components_2.instance().compsArchive.iterate(new KeyU(comp.id())).forEachRemaining(usage -> {
          RecordUse us = (RecordUse) usage.getRecord(Components_2.instance().compsArchive);
          us.m_classT = newVal;
        });
      } else if (k instanceof KeyA){
        KeyA aks = (KeyA) k;
        RecordAccessory rc;
        rc = (RecordAccessory) aks.getRecord(Components_2.instance().compsArchive);
        if (classT)
          rc.m_classT = newVal;
        else
          rc.m_classC = newVal;
      }
    }
    // The view is committed with false only once, after every listed record has been updated.
    commit(false);
  }

  void validateName(String name) throws ValidationException {
  }

  boolean isReadOnly2() {
    return false;
  }

  public abstract ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> lst);

  @Override
  public final void print() {
    this.arrange.runInBackground(toString(), printer -> {
      printer.start();
      String secName = null;
      ArrayList<ArrayList<Object[]>> reportRowSets = buildRows(this.itemList.getList().getModel());
      for (int i = 0; i < reportRowSets.size(); ++ i) {
        // With four row sets the sections are titled Serie0 to Serie3. Any other count leaves
        // every section name null.
        if (reportRowSets.size() == 4)
          secName = seriesNames[i];
        // Rows are written only when the printer can print, but nextSection is still called
        // between sets; four sets give three nextSection calls.
        if (printer.canPrint()) {
          RowWriter sec = printer.addSection(secName);
          reportRowSets.get(i).forEach(row -> sec.addRow(row));
        }
        if (i < reportRowSets.size() - 1)
          printer.nextSection();
      }
    });
  }

  @Override
  public final void paste() {
    if (currentKey() != null)
      this.tabbedPane.getCurrent().get().paste();
  }

  @Override
  public final boolean isModified() {
    if (currentKey() != null)
      return this.tabbedPane.getCurrent().get().isModified();
    return false;
  }

  @Override
  public boolean tryCommit() {
    // While editing, the user is asked whether to save. Yes commits through confirmSelection, No
    // discards the changes with cancelEdit(false), and Cancel or closing the dialog refuses.
    if (this.editing) {
      switch (JOptionPane.showConfirmDialog(Components_2.instance(),
          MessageFormat.format(Components_2.resources.getString("Saving_Needed"), getID()), Components_2.instance().getAppName(), JOptionPane.YES_NO_CANCEL_OPTION)) {
        case JOptionPane.OK_OPTION:
          return confirmSelection();
        case JOptionPane.NO_OPTION:
          cancelEdit(false);
          break;
        case JOptionPane.CANCEL_OPTION:
          return false;
        default:
          return false;
      }
      return true;
    }
    // Outside edit mode there is no prompt; the item is just committed.
    return confirmSelection();
  }

  public void undo() {

  }

  final boolean cancelEdit(boolean prompt) {
    if (!prompt || Components_2.instance().askOkCancel(MessageFormat.format(Components_2.resources.getString("Confirm_Cancel"), getID()), Components_2.instance().getAppName())) {
      // In edit mode the key is cleared before reset, so refreshList finds no key to select again
      // and picks the first entry.
      if (this.editing) {
        setKey((KeyIconEx) null);
        setEditable2(false);
        reset();
      } else
        commit(false);
      return true;
    }
    return false;
  }

  public final List<ListItem<KeyIconEx>> getSelectedItems() {
    return this.itemList.getList().getSelectedValuesList();
  }

  public void deleteSelected() {
    // Deleting is blocked while editing, with an empty selection, and when the user declines the
    // prompt.
    if (this.editing)
      return;
    List<ListItem<KeyIconEx>> selection = getSelectedItems();
    if (selection.isEmpty())
      return;
    if (!Components_2.instance().askOkCancel(Components_2.resources.getString("Sei_sicuro"), Components_2.instance().getAppName()))
      return;
    for (ListItem<KeyIconEx> item : selection)
      deleteKey((KeyEx<CompsArchive.Idxs, CompsArchive.Sets>) item.value);
    // Clearing the current item before reset makes the refreshed list fall back to its first
    // entry.
    selectItem(null);
    reset();
  }

  final boolean enterEditMode() {
    // Edit mode starts only after the open item has been committed and validateInput accepts it.
    if (!confirmSelection())
      return false;
    if (!validateInput())
      return false;
    setEditable2(true);
    // Editing always starts on the first tab. The page being left is read-only during the switch
    // and is made writable again afterwards.
    if (this.tabbedPane.getSelectedIndex() != 0) {
      DataPage current = this.tabbedPane.getCurrent().get();
      current.setReadOnly(true);
      this.tabbedPane.setSelectedIndex(0);
      current.setReadOnly(false);
    }
    commit(false);
    return true;
  }

  public static boolean activatePage(DataPage current, boolean confirm) {
    // Only a non-null page with confirm false is committed and used to update paste and copy;
    // every other case returns false without any action.
    if (current != null && confirm == false) {
      current.commit(false);
      Components_2.instance().pasteButton.setEnabled(current.canApply(true));
      Components_2.instance().copyButton.setEnabled(current.canApply(false));
      return true;
    }
    return false;
  }

  @Override
  public final boolean commit(Committable ct, boolean valid) {
    // Interface callback routed to activatePage, so a call with valid true does nothing and
    // returns false.
    return activatePage((DataPage) ct, valid);
  }

  /**
   * Creates a copy of the current item under a new code; views that can't duplicate ignore it
   */
  void duplicate(String code) throws ValidationException {
  }

  /**
   * Shows the list and the current item again, e.g. after a change of language or price list
   */
  public final void refresh(boolean reload) {
    if (reload)
      reloadList();
    else
      refreshList();
  }

  /**
   * Shows the values of the current item again in the current page
   */
  final void refreshView(boolean save) {
    try {
      // A validation failure is shown to the user and not passed on to the caller.
      commitCurrent(save);
    } catch (ValidationException e) {
      Components_2.instance().showException(e);
    }
  }

  /**
   * The current page, as the field that takes the focus
   */
  final Optional<Component> currentField() {
    return this.tabbedPane.getCurrent().map(page -> (Component) page);
  }

  static void selectField(Component field, boolean scroll) {
    // Only a JComponent can be scrolled into view; any component is asked for focus.
    if (scroll && field instanceof JComponent)
      ((JComponent) field).scrollRectToVisible(field.getBounds());
    field.requestFocusInWindow();
  }

}

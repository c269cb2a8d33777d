/*
 * Runs a Swing desktop editor over a components archive: it checks the license, opens the archive
 * and, with a full hardware card, audits every index for missing records and shared offsets, then
 * builds a toolbar of actions above a card panel of editor documents. Each toolbar action reads
 * the current document from docPanel, and its enabling predicate is re-evaluated by
 * ActionRegistry.refreshAll after the UI is built and after each commit. The demoMode flag, set by
 * canStart and loadDatabase, disables saving, stops access$600 from copying files and makes
 * canClose warn instead of asking how to exit. A merge goes through mergeDatabase, the
 * MergeOptions dialog and a background MergeDatabaseTask, and process unpacks a zip of images into
 * the "Img" storage. The static helpers importFinishes and changeCodes apply semicolon-separated
 * files to the archive and to the stored solutions.
 */
package Components;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoices;
import Comps.WinAidApp;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyAH;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeySA;
import Comps.compsarchive.KeyT;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.Range;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordUse;

import com.mirivia.crypto.HwCard;
import com.mirivia.storage.ResourceRegistry;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import java.io.InputStream;
import com.mirivia.swingEx.MergeIf;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.PlayList;
import com.mirivia.swingEx.ProgressDialog;
import com.mirivia.swingEx.apps.ActionRegistry;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.apps.PredicateAction;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.CardPanel;
import com.mirivia.swingEx.dialogs.Collection2;
import com.mirivia.swingEx.dialogs.Committable;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataDialog;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.EditPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.MultiValueMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.xml.transform.TransformerException;

public class Components_2 extends WinAidApp
  implements
    MergeIf,
    Collection2
{
  /**
   * Holds every user-visible string for this class, its nested dialogs and its static helpers. It
   * is loaded once in the static block below, so a missing bundle makes class initialization fail.
   */
  static final ResourceBundle resources;
  static
  {
    resources = ResourceBundle.getBundle("Components.Res");
  }
  /**
   * View classes passed to DataDialog.addTabs with the ArchiveIf.DocType values in initUi to build
   * the document tabs.
   */
  private static final Class[] viewClasses =
    new Class[]
    {
      SectionPanel.class,
      AccessoryView.class,
      SeriesView.class,
      WorkView.class,
      CEView.class,
      FinishEditor.class
    };
  /**
   * The icons are loaded from the classpath when the class initializes. appIcon goes on the window
   * in the constructor, and the others decorate toolbar actions in initUi.
   */
  private static ImageIcon appIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Components.png"));
  private static ImageIcon duplicateIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Duplica24.gif"));
  private static ImageIcon shutterIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Shutter.gif"));
  private static ImageIcon assemblyIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Montaggio.gif"));
  private static ImageIcon newSystemIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Nuovo Sis.gif"));
  private static ImageIcon replaceIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Sostituisci.gif"));
  private static ImageIcon pricesIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Prezzi.gif"));
  private static ImageIcon importDescIcon =
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Importa descrizioni.gif"));
  /**
   * Assigned in the static block below and used by the merge toolbar action.
   */
  private static ImageIcon mergeIcon;
  static
  {
    new ImageIcon(
      Components_2.class.getResource("/Components/img/Esporta descrizioni.gif"));
    mergeIcon =
      new ImageIcon(
        Components_2.class.getResource("/Components/img/Unisci Db.gif"));
  }
  /**
   * True when the license lacks feature 1, the role is not Admin, or the archive is not open after
   * loading. It is passed to openArchive, disables the save action, makes canClose only warn, and
   * makes access$600 copy nothing.
   */
  boolean demoMode;
  /**
   * Index of the selected price list, from 0 to 9, taken from priceListCombo. It stays 0 for
   * guests, who get no combo.
   */
  @Data(control = DataPanel.Ctrl.Indirect)
  public int currPrice = 0;
  /**
   * Holds the open editor documents; getItems and getCurrent delegate to it. Every toolbar handler
   * and predicate reads its current item, so it must exist before any action runs or refreshAll is
   * called.
   */
  private CardPanel<ItemEditorPanel> docPanel;
  ProgressDialog progressDialog;
  /**
   * Created with the application and reused by every canClose call; its exit field chooses the
   * branch taken there.
   */
  private final ExitOptions exitDialog =
    new ExitOptions();
  /**
   * Built on the first mergeDatabase call, so the storage setup runs only once; initUi sets it to
   * null first.
   */
  MergeOptions mergeDialog;
  private JComboBox<String> priceListCombo;
  JComboBox<Object> languageCombo;
  private JPopupMenu priceMenu;
  private JPopupMenu descMenu;
  JButton pasteButton;
  JButton copyButton;
  MultiValueMap toolBarHelper;
  /**
   * Collects every PredicateAction added in initUi so that refreshAll can re-evaluate all their
   * enabling predicates together.
   */
  ActionRegistry toolbarManager;
  /**
   * Stays null unless the license has feature 1 and the card is full; canClose checks for null
   * before closing it.
   */
  PlayList<TransformCsv> csvTransformField;
  /**
   * Filter used by process: a zip entry is written only when its ArchiveIf.prefix is in this set.
   */
  final HashSet<String> imageNames =
    new HashSet<>();

  /**
   * Only sets the application name and icon; the archive and the UI are set up later by
   * loadDatabase and initUi.
   */
  public Components_2()
  {
    super("Components");
    setAppIcon(appIcon);
  }

  /**
   * Check license and set demo mode.
   *
   * @return true if the license is valid and has the full feature
   */
  @Override
  final protected boolean canStart()
  {
    // On return demoMode is true exactly when the method returns false, meaning the license is
    // invalid or lacks feature 1.
    demoMode = false;
    if (!isLicenseInvalid() && hasLicenseFeature((short)1))
    {
      return true;
    }
    demoMode = true;
    return false;
  }

  /**
   * Disable writing if not admin.
   * Open the archive described by the "cfg" storage, retrying with
   * the alternate mode, then check the indexes for consistency.
   *
   * @throws Exception
   */
  @Override
  final protected void loadDatabase()
    throws Exception
  {
    // Non-admin roles run in demo mode, and that flag is passed to openArchive below.
    if (m_role != Role.Admin)
    {
      demoMode = true;
    }
    // The first attempt passes false as the second flag and the retry passes true; the application
    // exits only when both attempts fail.
    String url = getStorage("cfg").description();
    if (!openArchive(url, false, demoMode, false)
      && !openArchive(url, true, demoMode, false))
    {
      JOptionPane.showMessageDialog(this, "Database error!!!!!!");
      System.exit(0);
    }
    // The integrity audit runs only with a full hardware card. Each index loop adds codes to errs:
    // a bare prefix such as "P" marks a key whose record slot is null, and a "Coll" prefix marks a
    // key whose offset was already used by another key in the same index.
    if (getHwCard().isFull())
    {
      try
      {
        CompsArchive archive = compsArchive;
        ArrayList<String> errs = new ArrayList<>();
        ArrayList<String> sections = new ArrayList<>();
        // Offsets seen in the index being scanned. It is cleared between indexes, so a shared
        // offset is only detected within a single index.
        HashSet<Object> aIds = new HashSet<>();
        // A single buffer that ka.update refills for each accessory in the loop below.
        RecordAccessory rA = new RecordAccessory();
        for (Iterator<?> kpIt = archive.entriesOf(CompsArchive.Idxs.Sections);
          kpIt.hasNext();)
        {
          KeyP kp = (KeyP)kpIt.next();
          if (kp.getRecordSet(archive).get(kp.getOffset()) == null)
          {
            errs.add("P " + kp.id());
          }
          else if (!aIds.add(kp.getOffset()))
          {
            errs.add("Coll P " + kp.id());
          }
        }
        aIds.clear();
        // Besides missing and shared records, every range of an accessory must name a son that
        // exists as an accessory key; a son X with no KeyA entry adds "A I <id> X".
        for (Iterator<?> kaIt = archive.entriesOf(CompsArchive.Idxs.Accs);
          kaIt.hasNext();)
        {
          KeyA ka = (KeyA)kaIt.next();
          if (ka.getRecordSet(archive).get(ka.getOffset()) == null)
          {
            errs.add("A " + ka.id());
          }
          else if (!aIds.add(ka.getOffset()))
          {
            errs.add("Coll A " + ka.id());
          }
          else
          {
            ka.update(archive, rA);
            if (rA.m_ranges != null)
            {
              for (Range it : rA.m_ranges)
              {
                if (!new KeyA(it.m_son).isIn(archive))
                {
                  errs.add("A I " + ka.id() + " " + it.m_son);
                }
              }
            }
          }
        }
        aIds.clear();
        // Every AF key's suffix must match a finish key through findIdentical. Matched finish ids
        // are gathered in sections without repeats. The suffix check runs even when the AF record
        // itself was reported.
        for (Iterator<?> kaFIt = archive.entriesOf(CompsArchive.Idxs.AF);
          kaFIt.hasNext();)
        {
          KeyAF kF = (KeyAF)kaFIt.next();
          if (kF.getRecordSet(archive).get(kF.getOffset()) == null)
          {
            errs.add("AF " + kF.id());
          }
          else if (!aIds.add(kF.getOffset()))
          {
            errs.add("Coll AF " + kF.id());
          }
          KeyF kA = (KeyF)new KeyF(kF.suffix).findIdentical(archive);
          if (kA == null)
          {
            errs.add("F AF " + kF.id() + " " + kF.suffix);
            kF.suffix = kF.suffix.toUpperCase();
          }
          else if (!sections.contains(kA.id()))
          {
            sections.add(kA.id());
          }
        }
        // PF keys get only the suffix-to-finish check, with no record or offset check.
        for (Iterator<?> pfIt = archive.entriesOf(CompsArchive.Idxs.PF);
          pfIt.hasNext();)
        {
          KeyPF kF = (KeyPF)pfIt.next();
          KeyF kA = (KeyF)new KeyF(kF.suffix).findIdentical(archive);
          if (kA == null)
          {
            errs.add("F PF " + kF.id() + " " + kF.suffix);
            kF.suffix = kF.suffix.toUpperCase();
          }
          else if (!sections.contains(kA.id()))
          {
            sections.add(kA.id());
          }
        }
        aIds.clear();
        // Use records are read whole. Each coupled item must name an existing section key through
        // m_profilo, and a fixed finish code other than "-" must exist as a finish key.
        for (Iterator<?> uIt = archive.entriesOf(CompsArchive.Idxs.Use); uIt.hasNext();)
        {
          KeyU ku = (KeyU)uIt.next();
          RecordUse rU = (RecordUse)ku.getRecord(archive);
          if (rU == null)
          {
            errs.add("U " + ku.id());
          }
          else if (!aIds.add(ku.getOffset()))
          {
            errs.add("Coll U " + ku.id());
          }
          else
          {
            for (Coupled it : rU.m_composite)
            {
              if (new KeyP(it.m_profilo).findIdentical(archive) == null)
              {
                errs.add("F PC " + ku.id() + " " + it.m_profilo);
              }
              if (it.m_tipoFinitura == Coupled.Type.fix
                && !it.m_codiceFinitura.equals("-")
                && !new KeyF(it.m_codiceFinitura).isIn(archive))
              {
                errs.add("F PC " + ku.id() + " " + it.m_codiceFinitura);
                it.m_codiceFinitura = it.m_codiceFinitura.toUpperCase();
              }
            }
          }
        }
        aIds.clear();
        // Series and finish keys get only the missing-record and shared-offset checks.
        for (Iterator<?> kSIt = archive.entriesOf(CompsArchive.Idxs.Series);
          kSIt.hasNext();)
        {
          KeyS kS = (KeyS)kSIt.next();
          if (kS.getRecordSet(archive).get(kS.getOffset()) == null)
          {
            errs.add("S " + kS.id());
          }
          else if (!aIds.add(kS.getOffset()))
          {
            errs.add("Coll S " + kS.id());
          }
        }
        aIds.clear();
        for (Iterator<?> kFIt = archive.entriesOf(CompsArchive.Idxs.Finish);
          kFIt.hasNext();)
        {
          KeyF kF = (KeyF)kFIt.next();
          if (kF.getRecordSet(archive).get(kF.getOffset()) == null)
          {
            errs.add("F " + kF.id());
          }
          else if (!aIds.add(kF.getOffset()))
          {
            errs.add("Coll F " + kF.id());
          }
        }
        // Maps each offset to the last AS key stored at it, so the SA loop can check that the key
        // sharing its offset has the same id and series.
        HashMap<Object,
          KeyAS> seriesMap = new HashMap<>();
        for (Iterator<?> asIt = archive.entriesOf(CompsArchive.Idxs.AS);
          asIt.hasNext();)
        {
          KeyAS as = (KeyAS)asIt.next();
          // Pads the record set with nulls up to the key's offset so the get below cannot run past
          // the end. A padded slot then reads as null and is reported as "AS".
          while (as.getOffset() >= as.getRecordSet(archive).size())
          {
            as.getRecordSet(archive).add(null);
          }
          if (as.getRecordSet(archive).get(as.getOffset()) == null)
          {
            errs.add("AS " + as.id());
            continue;
          }
          else if (seriesMap.containsKey(as.getOffset()))
          {
            errs.add("Coll AS " + as.id());
            // When an offset is shared, a new empty RecordAccSeries is written for this key, and
            // the key then replaces the earlier one in seriesMap.
            as.set(archive, new RecordAccSeries(), null, false);
          }
          seriesMap.put(as.getOffset(), as);
        }
        // Set when any SA key has a null record or disagrees with the AS key at the same offset.
        boolean res = false;
        for (Iterator<?> saIt = archive.entriesOf(CompsArchive.Idxs.SA);
          saIt.hasNext();)
        {
          KeySA sa = (KeySA)saIt.next();
          while (sa.getOffset() >= sa.getRecordSet(archive).size())
          {
            sa.getRecordSet(archive).add(null);
          }
          if (sa.getRecordSet(archive).get(sa.getOffset()) == null)
          {
            errs.add("SA " + sa.id());
            res = true;
          }
          else
          {
            KeyAS as = seriesMap.get(sa.getOffset());
            if (as != null
              && (!as.id().equals(sa.id()) || !as.series.equals(sa.series)))
            {
              errs.add("Coll SA " + sa.id());
              res = true;
            }
          }
        }
        // Any SA problem leads to a removeKey call with a default KeyAS.
        if (res)
        {
          archive.removeKey(new KeyAS());
        }
        System.out.println(archive);
        // All errors are logged together and shown in one scrollable list instead of one dialog
        // each.
        if (!errs.isEmpty())
        {
          AppUtils.logInfo("Db corrupt : {0}", errs.toString());
          JOptionPane.showMessageDialog(this,
            new JScrollPane(new JList(new SelectableListModel(errs))));
        }
      }
      catch (Throwable ex)
      {
        // A failure during the audit is shown, and startup continues with the checks below.
        showException(ex);
      }
    }
    // An archive that is not open after loading is reported with LockDB and forces demo mode,
    // which the warning below then announces.
    if (!demoMode && !compsArchive.isOpen())
    {
      JOptionPane.showMessageDialog(this, resources.getString("LockDB"),
        getAppName(), JOptionPane.ERROR_MESSAGE);
      demoMode = true;
    }
    if (demoMode)
    {
      JOptionPane.showMessageDialog(this,
        resources.getString("DemoWarning"));
    }
  }

  /**
   * @return
   * the application instance
   */
  static Components_2 instance()
  {
    // Casts the shared WinAidApp instance, so it throws ClassCastException if the running
    // application is not a Components_2.
    return (Components_2)getInstance();
  }

  /**
   * Purge the database and clear each document.
   */
  final void purge()
  {
    // Shows the wait cursor during the purge. Afterwards every document's key is set to null and
    // the document is reset.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    compsArchive.purge();
    docPanel.getItems().forEach((ItemEditorPanel doc) ->
    {
      doc.setKey((KeyIconEx)null);
      doc.reset();
    });
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Check all docs for validity.
   *
   * @return
   * true if all docs are valid
   */
  final boolean allDocsValid()
  {
    // anyMatch stops at the first document whose tryCommit fails, so later documents are not
    // tried. With no documents the result is true.
    return !docPanel.getItems().stream().anyMatch((ItemEditorPanel doc) ->
    {
      return !doc.tryCommit();
    });
  }

  /**
   * Override to check all docs for validity.
   * In demo mode only warn the user.
   * If not ask the user what to do and act accordingly.
   *
   * @return
   * true if the application can close
   */
  @Override
  final public boolean canClose()
  {
    // A document that cannot commit blocks closing before any prompt is shown.
    if (!allDocsValid())
    {
      return false;
    }
    if (demoMode)
    {
      JOptionPane.showMessageDialog(this,
        resources.getString("DemoWarningX"),
        getAppName(), JOptionPane.WARNING_MESSAGE);
    }
    else
    {
      // Cancelling the exit dialog keeps the application open.
      if (!exitDialog.editWithPrompt(getAppName(),
        exitDialog, false))
      {
        return false;
      }
      // Option 2 releases the archive and closes without calling closeDatabase. Option 1 purges
      // and then joins option 0 at closeDatabase. Any other value closes at once.
      switch (exitDialog.exit)
      {
        case 2:
          {
            compsArchive.release();
          }
          return super.canClose();
        case 1:
          purge();
          break;
        case 0:
          break;
        default:
        {
          return super.canClose();
        }
      }
      // A failed close keeps the application open; closeDatabase has already shown the error.
      if (!closeDatabase())
      {
        return false;
      }
      // The CSV playlist exists only with a full card. A StorageException while closing it does
      // not stop the exit.
      try
      {
        if (csvTransformField != null)
        {
          csvTransformField.close();
        }
      }
      catch (StorageException ex)
      {
      }
    }
    return super.canClose();
  }

  /**
   * @return
   * true on success
   */
  final boolean closeDatabase()
  {
    // The finally block restores the default cursor whether the close succeeds or fails.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    {
      // A null archive makes the process exit after the Inv_db message is logged and shown.
      if (compsArchive == null)
      {
        AppUtils.logInfo(resources.getString("Inv_db"));
        JOptionPane.showMessageDialog(this,
          resources.getString("Inv_db"));
        System.exit(0);
      }
      compsArchive.close();
      return true;
    }
    catch (Throwable ex)
    {
      // Any Throwable, not only storage errors, is shown and turned into false, so canClose keeps
      // the application open.
      showException(ex);
      return false;
    }
    finally
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Get the list of open documents.
   *
   * @return
   * the collection of open documents
   */
  @Override
  public final List<ItemEditorPanel> getItems()
  {
    return docPanel.getItems();
  }

  /**
   * Get the current document.
   *
   * @return
   * the current document
   */
  @Override
  public final Optional<ItemEditorPanel> getCurrent()
  {
    return docPanel.getCurrent();
  }

  /**
   * Preparing the UI.
   *
   * @throws TransformerException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  @Override
  final protected void initUi()
    throws TransformerException, InstantiationException,
    IllegalAccessException
  {
    // Builds the toolbar in order: edit actions, the price menu, actions for particular views,
    // licensed description, merge and save tools, then the document tabs and the language and
    // price-list combos. The action lambdas read docPanel only when they run, so creating docPanel
    // after them works as long as none runs before it is assigned.
    toolBarHelper = new MultiValueMap();
    JToolBar toolBar = new JToolBar();
    toolbarManager = new ActionRegistry();
    priceMenu = new JPopupMenu();
    descMenu = new JPopupMenu();
    addToolbarButtons(this, toolBar, printIcon);
    toolBar.addSeparator();
    // Copy starts disabled. When it runs, it only enables the paste button, and only if the
    // current document is modified.
    ConsumerAction copyAction =
      new ConsumerAction(
        new ImageIcon(ResourceHandler.Img.IMG_COPY.getUrl()),
        ResourceHandler.String.BTN_COPY.toString(), (ActionEvent event) ->
      {
        docPanel.getCurrent().ifPresent((ItemEditorPanel item) ->
        {
          if (item.isModified())
          {
            pasteButton.setEnabled(true);
          }
        });
      });
    copyAction.setEnabled(false);
    copyButton = new JButton(copyAction);
    toolBar.add(copyButton);
    // Paste also starts disabled, and the copy action is the only code here that enables it.
    ConsumerAction pasteAction =
      new ConsumerAction(
        new ImageIcon(ResourceHandler.Img.IMG_PASTE.getUrl()),
        ResourceHandler.String.BTN_PASTE.toString(), (ActionEvent event) ->
      {
        docPanel.getCurrent().ifPresent((ItemEditorPanel item) -> item.paste());
      });
    pasteAction.setEnabled(false);
    pasteButton = new JButton(pasteAction);
    toolBar.add(pasteButton);
    // Each PredicateAction pairs a handler with an enabling test on the current document, and the
    // test yields false when there is no current document. Insert is enabled while the document is
    // not editing.
    PredicateAction insertAction =
      new PredicateAction(
        resources.getString("Insert"),
        new ImageIcon(ResourceHandler.Img.IMG_ADD.getUrl()), (ActionEvent event) ->
        {
          docPanel.getCurrent().ifPresent(
            (ItemEditorPanel item) -> item.enterEditMode());
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> !item.editing).orElse(false);
        });
    toolBar.add(insertAction);
    toolbarManager.add(insertAction);
    // Asks for a new code in a text field. Cancel does nothing, requireText reports an empty
    // field, and a ValidationException from checkValidText is caught by the outer handler. Enabled
    // only for a read-only document that has a current key.
    PredicateAction duplicateAction =
      new PredicateAction(resources.getString("Duplicate"), duplicateIcon,
        (ActionEvent event) ->
        {
          docPanel.getCurrent().ifPresent((ItemEditorPanel item) ->
          {
            try
            {
              JTextField textField = new JTextField();
              if (!askOkCancel(textField,
                resources.getString("Codice")))
              {
                return;
              }

              try
              {
                DataPanel.requireText(textField);
              }
              catch (ValidationException ex)
              {
                showException(ex);
                return;
              }
              item.duplicate(DataPanel.checkValidText(textField.getText()));
              item.reset();
            }
            catch (ValidationException ex)
            {
              showException(ex);
            }
          });
        }, action ->
        {
          return docPanel.getCurrent().map((ItemEditorPanel item) ->
          {
            return item.isReadOnly2() && item.currentKey() != null;
          }).orElse(false);
        });
    toolBar.add(duplicateAction);
    toolbarManager.add(duplicateAction);
    // Cancel, like Update below, is enabled whenever the document has a current key.
    PredicateAction cancelAction =
      new PredicateAction(resources.getString("Cancel"),
        new ImageIcon(ResourceHandler.Img.IMG_EDIT_CANCEL.getUrl()),
        (ActionEvent event) -> docPanel.getCurrent().ifPresent(
          (ItemEditorPanel item) -> item.cancelEdit(true)), action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item.currentKey() != null).orElse(false);
        });
    toolBar.add(cancelAction);
    toolbarManager.add(cancelAction);
    // Delete needs a current key and a document that is neither dirty nor editing, so it is
    // unavailable while unsaved edits exist.
    PredicateAction deleteAction =
      new PredicateAction(resources.getString("Delete"),
        new ImageIcon(ResourceHandler.Img.IMG_DELETE.getUrl()),
        (ActionEvent event) -> docPanel.getCurrent().ifPresent(
          (ItemEditorPanel item) -> item.deleteSelected()),
        action -> docPanel.getCurrent().map(
          (ItemEditorPanel item) -> !item.dirty && !item.editing
            && item.currentKey() != null).orElse(false));
    toolBar.add(deleteAction);
    toolbarManager.add(deleteAction);
    PredicateAction updateAction =
      new PredicateAction(resources.getString("Update"),
        new ImageIcon(ResourceHandler.Img.IMG_UPDATE.getUrl()),
        (ActionEvent event) -> docPanel.getCurrent().ifPresent(
          (ItemEditorPanel item) -> item.confirmSelection()), action ->
      {
        return docPanel.getCurrent().map(
          (ItemEditorPanel item) -> item.currentKey() != null).orElse(false);
      });
    toolBar.add(updateAction);
    toolbarManager.add(updateAction);
    // Undo is enabled whenever the document is not editing.
    PredicateAction undoAction =
      new PredicateAction(resources.getString("Undo"),
        new ImageIcon(ResourceHandler.Img.IMG_UNDO.getUrl()),
        (ActionEvent event) -> docPanel.getCurrent().ifPresent(
          (ItemEditorPanel item) -> item.undo()), action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> !item.editing).orElse(false);
        });
    toolBar.add(undoAction);
    toolbarManager.add(undoAction);
    toolBar.addSeparator();
    // The price actions go into a popup menu instead of the toolbar; variationsAction shows that
    // menu.
    ChangePricesAction priceMenuItem =
      new ChangePricesAction(this, resources.getString("Cambia_prezzi"));
    priceMenu.add(priceMenuItem);
    UpdateDiscountsAction variationsMenuItem =
      new UpdateDiscountsAction(this, resources.getString("Aggiorna_sconti"));
    priceMenu.add(variationsMenuItem);
    CopyPriceListAction transferMenuItem =
      new CopyPriceListAction(this, resources.getString("TransferP"));
    priceMenu.add(transferMenuItem);
    ClearPriceListAction clearMenuItem =
      new ClearPriceListAction(this, resources.getString("ClearP"));
    priceMenu.add(clearMenuItem);
    ImportPricesAction importPricesMenuItem =
      new ImportPricesAction(this, resources.getString("ImportaP"));
    priceMenu.add(importPricesMenuItem);
    ExportPricesAction exportPricesMenuItem =
      new ExportPricesAction(this, resources.getString("EsportaP"));
    priceMenu.add(exportPricesMenuItem);
    AssignTimeClassAction trelliMenuItem =
      new AssignTimeClassAction(this, resources.getString("ClasseT"));
    priceMenu.add(trelliMenuItem);
    AssignCostClassAction scatolaMenuItem =
      new AssignCostClassAction(this, resources.getString("ClasseC"));
    priceMenu.add(scatolaMenuItem);
    // Shows priceMenu just below the clicked button, at x 0 and y equal to the button's height.
    // Enabled when the document can save and is not editing.
    PredicateAction variationsAction =
      new PredicateAction(
        resources.getString("Variazioni"), pricesIcon,
        (ActionEvent event) ->
        {
          Component comp =
            (Component)event.getSource();
          priceMenu.show(comp, 0, comp.getHeight());
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item.canSave()
              && !item.editing).orElse(false);
        });
    toolBar.add(variationsAction);
    toolbarManager.add(variationsAction);
    toolBar.addSeparator();
    // Actions for particular views cast the current document without checking. Their predicates
    // enable them only when the document has that type and is not editing, so the get and the cast
    // hold whenever the action is enabled.
    PredicateAction shutterAction =
      new PredicateAction(
        resources.getString("Blocco_Persiana"),
        shutterIcon,
        (ActionEvent event) ->
        {
          ((SectionPanel)docPanel.getCurrent().get()).showShutterDialog();
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item instanceof SectionPanel
              && !item.editing)
            .orElse(false);
        });
    toolBar.add(shutterAction);
    toolbarManager.add(shutterAction);
    PredicateAction newSystemAction =
      new PredicateAction(
        resources.getString("Nuovo_Sistema"),
        newSystemIcon,
        (ActionEvent event) ->
        {
          ((AccessoryView)docPanel.getCurrent().get()).createSystem();
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item instanceof AccessoryView
              && !item.editing)
            .orElse(false);
        });
    toolBar.add(newSystemAction);
    toolbarManager.add(newSystemAction);
    // Finds the accessory-series keys for the shown accessory's id and offers choices built by
    // KeyT.loadOptions. On OK it passes the current id, the chosen value and those keys to
    // replaceSon, then refreshes the view; a failure is shown.
    PredicateAction changeAccAction =
      new PredicateAction(
        resources.getString("Change_accx"),
        replaceIcon,
        (ActionEvent event) ->
        {
          AccessoryView av =
            ((AccessoryView)docPanel.getCurrent().get());
          SearchComboBox opts =
            new SearchComboBox<>();
          List kSS =
            ((Components_2)getInstance()).compsArchive.findAll(new KeyAS(av.m_id.id()));
          opts.setModel(
            new KeyT(av.m_id.m_type)
              .loadOptions(((Components_2)getInstance()).compsArchive, kSS,
              av.m_id.id()));
          if (((Components_2)getInstance()).askOkCancel(opts,
            Components_2.resources.getString("Change_acc")))
          {
            try
            {
              String newKa = (String)opts.getValue();
              ((Components_2)getInstance()).compsArchive.replaceSon(av.m_id.id(), newKa,
                kSS);
              av.refresh(false);
            }
            catch (Exception ex)
            {
              ((Components_2)getInstance()).showException(ex);
            }
          }
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item instanceof AccessoryView
              && !item.editing)
            .orElse(false);
        });
    toolBar.add(changeAccAction);
    toolbarManager.add(changeAccAction);
    // Clears the scheme selection and asks for a scheme and a time. On OK, every accessory that
    // has a KeyAH entry for the chosen scheme index gets that time in m_montaggio. The open view's
    // own record is also set when its id is among them, so the view matches the archive record.
    PredicateAction assemblyAction =
      new PredicateAction(
        resources.getString("Tempo_di_montaggio"), assemblyIcon,
        (ActionEvent event) ->
        {
          AccessoryView av =
            ((AccessoryView)docPanel.getCurrent().get());
          av.schemeForm.setSelection((List)null);
          if (av.schemeForm.editWithPrompt(
            resources.getString("Tempi_di_montaggio"),
            av.schemeForm, false))
          {
            Iterator<?> kaIt =
              ((Components_2)getInstance()).compsArchive.entriesOf(CompsArchive.Idxs.Accs);
            while (kaIt.hasNext())
            {
              KeyA ka = (KeyA)kaIt.next();
              String aId = ka.id();
              KeyAH kAH =
                new KeyAH(aId, av.schemeForm.scheme.m_idx);
              if (kAH.isIn(((Components_2)getInstance()).compsArchive))
              {
                RecordAccessory rA =
                  (RecordAccessory)ka.getRecord(((Components_2)getInstance()).compsArchive);
                rA.m_montaggio = av.schemeForm.time;
                if (aId.equals(av.getID()))
                {
                  av.m_record.m_montaggio = av.schemeForm.time;
                }
              }
            }
          }
        }, action ->
        {
          return docPanel.getCurrent().map(
            (ItemEditorPanel item) -> item instanceof AccessoryView
              && !item.editing)
            .orElse(false);
        });
    toolBar.add(assemblyAction);
    toolbarManager.add(assemblyAction);
    // Reset to null so canClose finds no playlist when the licensed block below does not build
    // one.
    csvTransformField = null;
    // The description tools need feature 1 and a full card, while merge and save need only feature
    // 1.
    if (hasLicenseFeature((short)1))
    {
      if (getHwCard().isFull())
      {
        ImportDescriptionsAction descMenuItem =
          new ImportDescriptionsAction(this, "Importa Descrizioni");
        descMenu.add(descMenuItem);
        ExportDescriptionsAction eXportMenuItem =
          new ExportDescriptionsAction(this, "Esporta Descrizioni");
        descMenu.add(eXportMenuItem);
        TransformCsvAction trImpMenuItem =
          new TransformCsvAction(this, "Trasforma CSV");
        descMenu.add(trImpMenuItem);
        ImportTransformedCsvAction imImpMenuItem =
          new ImportTransformedCsvAction(this, "Importa da CSV trsf.");
        descMenu.add(imImpMenuItem);
        ImportFinishesAction importFinishesMenuItem =
          new ImportFinishesAction(this, "Importa Finiture");
        descMenu.add(importFinishesMenuItem);
        ChangeCodesAction modifyCodesMenuItem =
          new ChangeCodesAction(this, "Modifica codici");
        descMenu.add(modifyCodesMenuItem);
        PredicateAction descOptionsAction =
          new PredicateAction(
            "Opzioni avanzate", importDescIcon,
            (ActionEvent event) ->
            {
              try
              {
                Component comp =
                  (Component)event.getSource();
                descMenu.show(comp, 0, comp.getHeight());
              }
              catch (Exception ex)
              {
                showException(ex);
              }
            }, action ->
            {
              return docPanel.getCurrent().map(
                (ItemEditorPanel item) -> !item.editing).orElse(false);
            });
        toolBar.add(descOptionsAction);
        toolbarManager.add(descOptionsAction);
        csvTransformField =
          new TransformCsvPlayList(this);
        // A fixed size of 160 by 32 keeps the playlist from stretching across the toolbar.
        csvTransformField.setMinimumSize(new Dimension(160, 32));
        csvTransformField.setMaximumSize(new Dimension(160, 32));
        toolBar.add(csvTransformField);
      }
      PredicateAction mergeAction =
        new PredicateAction(
          resources.getString("Merge"), mergeIcon,
          (ActionEvent event) ->
          {
            mergeDatabase();
          }, action ->
          {
            return docPanel.getCurrent().map(
              (ItemEditorPanel item) -> !item.editing).orElse(false);
          });
      toolBar.add(mergeAction);
      toolbarManager.add(mergeAction);
      PredicateAction saveAction =
        new PredicateAction(resources.getString("SaveDb"),
          new ImageIcon(ResourceHandler.Img.IMG_SAVE.getUrl()),
          (ActionEvent event) ->
          {
            // The license is checked again when the action runs, not only when the toolbar is
            // built.
            if (hasLicenseFeature((short)1))
            {
              SaveDatabaseTask updateThread =
                new SaveDatabaseTask(this, this);
              updateThread.start();
            }
          }, action ->
          {
            // Save is enabled only outside demo mode and while the document is not editing.
            return docPanel.getCurrent().map(
              (ItemEditorPanel item) -> !demoMode && !item.editing).orElse(
                false);
          });
      toolBar.add(saveAction);
      toolbarManager.add(saveAction);
    }
    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.addSeparator();
    // docPanel is created here, after all the actions; their handlers and predicates read it only
    // when they run.
    docPanel =
      new EditorCardPanel(this, this);

    // Adds the document tabs from the DocType values and viewClasses, with the toolbar passed
    // along.
    DataDialog.addTabs(docPanel, ArchiveIf.DocType.values(),
      viewClasses, toolBar);
    getSplash().updateMessage(resources.getString("InitView"));
    // The language list comes from the archive, so loadDatabase must already have opened it.
    languageCombo =
      new JComboBox<>(compsArchive.getLanguages());
    // A language change first asks the current document to confirm its selection; if it refuses,
    // the archive language is left unchanged.
    languageCombo.addActionListener((ActionEvent event) ->
    {
      docPanel.getCurrent().ifPresent((ItemEditorPanel item) ->
      {
        if (!item.confirmSelection())
        {
          return;
        }
        String language =
          (String)languageCombo.getSelectedItem();
        compsArchive.setLanguage(language, true);
        item.refresh(false);
      });
    });
    languageCombo.setSelectedItem(getLocale().getLanguage());
    // Assumes addTabs left a current document; Optional.get throws when there is none.
    ItemEditorPanel doc =
      (ItemEditorPanel)docPanel.getCurrent().get();
    doc.refreshOrReload();
    doc.currentField().ifPresent(curr -> ItemEditorPanel.selectField(curr, false));
    contentPane.add(docPanel, BorderLayout.CENTER);
    toolBar.add(languageCombo);
    toolBar.add(
      new AddLanguageAction(this, "", new ImageIcon(ResourceHandler.Img.IMG_WEB.getUrl())));
    // Guests get no price-list combo. The ten entries are formatted from the Listino pattern with
    // the numbers 1 to 10, and the selected index becomes currPrice, so choosing the third entry
    // sets currPrice to 2.
    if (m_role != Role.Guest)
    {
      MessageFormat mF =
        new MessageFormat(resources.getString("Listino"));
      String[] listi = new String[10];
      Arrays.setAll(
        listi, i -> mF.format(new Object[]
        {
          i + 1
        }));
      priceListCombo =
        new JComboBox<>(listi);
      toolBar.add(priceListCombo);
      // As with the language combo, the price list changes only after the current document
      // confirms its selection.
      priceListCombo.addActionListener((ActionEvent event) ->
      {
        docPanel.getCurrent().ifPresent((ItemEditorPanel item) ->
        {
          if (!item.confirmSelection())
          {
            return;
          }
          currPrice = priceListCombo.getSelectedIndex();
          item.refresh(false);
        });
      });
    }
    // Evaluates every action predicate now that docPanel and a current document exist.
    toolbarManager.refreshAll();
    mergeDialog = null;
    // An empty Sections index opens the merge dialog at once.
    if (compsArchive.isIndexEmpty(CompsArchive.Idxs.Sections))
    {
      mergeDatabase();
    }
  }

  /**
   * The first call registers the update source and builds the progress dialog, the dialog and both
   * storage roots; later calls reuse them. Every call reopens the zip archive, so the series list
   * is rebuilt each time.
   */
  private void mergeDatabase()
  {
    if (mergeDialog == null)
    {
      try
      {
        // A malformed URL is ignored, and the storage factory below is built anyway.
        ResourceRegistry.register("dbUpdate",
          new URL(HwCard.buildUrl("Archivi") + '/'), "Files.xml");
      }
      catch (MalformedURLException ex)
      {
      }
      // Created with a range of 0 to 1, and its progress is reset to 0 before each merge starts.
      progressDialog =
        new ProgressDialog(this, "", "",
          0, 1);
      mergeDialog = new MergeOptions();
      StorageFactory.FactoryCreator sB =
        new StorageFactory.FactoryCreator(StorageFactory.FactoryType.url,
          "dbUpdate", null);
      // Two storages are built from the same creator: the first, with true and 0, gives
      // archiveDir, and the second, with false and -1, gives localDir.
      mergeDialog.storageFactory =
        sB.create(null, true, 0, null);
      mergeDialog.archiveDir =
        mergeDialog.storageFactory.itemAt("");
      mergeDialog.localDir =
        sB.create(null, false, -1, null)
          .itemAt("");
    }
    try
    {
      // The zip named after CompsArchive.dbPath with an empty argument is opened read-only. A null
      // archive ends the call without any message.
      StorageItem zipItem =
        mergeDialog.archiveDir.child(CompsArchive.dbPath("") + ".zip");
      zipItem.setWritable(false);
      mergeDialog.archive =
        (CompsArchive)CompsArchive.open(zipItem);
      if (mergeDialog.archive == null)
      {
        return;
      }
      List options =
        (List)mergeDialog.archive.seriesChoices()
          .collect(Collectors.toList());
      // The extMode checklist starts disabled and is enabled only while the third mode, index 2,
      // is selected.
      mergeDialog.addActionHandler("mode",
        component -> mergeDialog.setEnabledByName("extMode",
          ((RadioList)component).findSelectedIndex() == 2));
      mergeDialog.setListModel("series", new SelectableListModel(options));
      mergeDialog.setEnabledByName("extMode", false);
    }
    catch (StorageException ex)
    {
      showException(ex);
      return;
    }
    // Cancelling leaves the dialog built for the next call. On OK the progress dialog waits 100 ms
    // before deciding whether to appear and 200 ms before appearing, then MergeDatabaseTask
    // starts.
    if (mergeDialog.editWithPrompt(resources.getString("Merge"),
      mergeDialog, false))
    {
      progressDialog.setMillisToDecideToPopup(100);
      progressDialog.setMillisToPopup(200);
      progressDialog.setProgress(0);
      MergeDatabaseTask updateThread =
        new MergeDatabaseTask(this, this);
      updateThread.start();
    }
  }

  public static void main(String[] args)
  {
    new Components_2().initialize(true, resources);
  }

  /**
   * Answers MergeIf: the file case names the images zip, nodb returns the NoImgUpdate message, and
   * every other case returns UpdateImg.
   */
  @Override
  final public String describe(MergeIf.Strings id)
  {
    switch (id)
    {
      case file:
        return "Img.zip";
      case nodb:
        return resources.getString("NoImgUpdate");
      default:
        return resources.getString("UpdateImg");
    }
  }

  /**
   * Unpacks image entries from the zip stream into the "Img" storage. Each entry name loses its
   * first four characters, must pass isWithinFolder and must have its prefix in imageNames; other
   * entries are skipped. Write failures are collected and shown together at the end, and then the
   * input is closed.
   */
  @Override
  final public void process(InputStream input)
    throws IOException
  {
    ZipInputStream inStream =
      new ZipInputStream(input);
    ZipEntry entry;
    MessageList saicMsg =
      new MessageList(resources.getString("ImagesNotFound"));
    while ((entry = inStream.getNextEntry()) != null)
    {
      // Looked up again for each entry; when the storage is missing, the entry is skipped.
      StorageItem dir = getStorage("Img");
      if (dir != null)
      {
        dir.mkdir();
        String name =
          entry.getName().substring(4);
        if (isWithinFolder(name)
          && imageNames.contains(ArchiveIf.prefix(name)))
        {
          StorageItem entryFile =
            dir.resolve(name);
          // Directory entries become directory items, and file entries are written from the
          // current position of the zip stream.
          if (entry.isDirectory())
          {
            entryFile.create(true);
          }
          else
          {
            try
            {
              entryFile.write(inStream);
            }
            catch (StorageException ex)
            {
              saicMsg.add(entry.getName().substring(4));
            }
          }
        }
      }
    }
    saicMsg.show(this);
    input.close();
  }

  /**
   * Backslashes become slashes before normalizing, so "a\b.png" is checked as "a/b.png". After
   * normalizing, "x/../../y" becomes "../y" and is refused, as are absolute or rooted paths. A
   * name the platform cannot parse returns false.
   */
  private static boolean isWithinFolder(String name)
  {
    try
    {
      Path path = Paths.get(name.replace('\\', '/')).normalize();
      return !path.isAbsolute() && path.getRoot() == null
        && !path.startsWith("..");
    }
    catch (InvalidPathException ex)
    {
      return false;
    }
  }

  /**
   * A commit without reset reloads and refreshes the document, re-evaluates the toolbar and
   * returns true. A null document or a reset returns false without refreshing anything.
   */
  @Override
  public final boolean commit(Committable doc,
    boolean reset)
  {
    ItemEditorPanel item =
      (ItemEditorPanel)doc;
    if (item != null && !reset)
    {
      item.refreshOrReload();
      item.refresh(false);
      toolbarManager.refreshAll();
      return true;
    }
    return false;
  }

  /**
   * Import finishes from a semicolon separated file
   * (code;description;price per kg).
   */
  static void importFinishes(Components_2 app)
  {
    // Each line becomes a new finish: the first field is the code, the second the description, and
    // the third the price stored in the first m_priceKg slot. An existing code shows Code_exists
    // and that line is skipped. A line with fewer than three fields throws, and the catch reports
    // it, which ends the import at that line while earlier lines stay stored.
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(app) == JFileChooser.APPROVE_OPTION)
    {
      File selectedFile = chooser.getSelectedFile();
      try (BufferedReader reader =
        new BufferedReader(new FileReader(selectedFile)))
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          String[] fields = line.split(";");
          RecordFinish finish = new RecordFinish();
          finish.m_priceKg[0] = Utils.parseDouble(fields[2].trim());
          KeyF kF = new KeyF(fields[0], Color.red, (byte)7);
          if (kF.isIn(app.compsArchive))
          {
            JOptionPane.showMessageDialog(app,
              resources.getString("Code_exists"));
            continue;
          }
          kF.set(app.compsArchive, finish, fields[1], true);
        }
      }
      catch (Throwable ex)
      {
        app.showException(ex);
      }
    }
  }

  /**
   * Change section and accessory codes read from a semicolon
   * separated file (type;old code;new code), updating the stored
   * solutions accordingly.
   */
  static void changeCodes(Components_2 app)
  {
    // Loads every stored solution file into memory first, then applies each line to the archive
    // and to those objects, and writes all loaded files back at the end.
    HashMap<StorageItem,
      AccChoices> choicesMap = new HashMap<>();
    HashMap<StorageItem,
      CompsSolution[]> solutionsMap = new HashMap<>();
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(app) == JFileChooser.APPROVE_OPTION)
    {
      String[] dirs = Components_2.solutionNames;
      // Only the first three names in solutionNames are scanned. Files under "SoluzioniP" hold
      // CompsSolution arrays and files under "SoluzioniA" hold AccChoices; other folders are read
      // past, and unreadable files are logged and left out.
      for (int i = 0; i < 3; i++)
      {
        String dirName = dirs[i];
        ArrayList<StorageItem> files =
          ((Components_2)getInstance()).getStorage(dirName).listAll(true);
        for (StorageItem file : files)
        {
          if (!file.isDirectory())
          {
            try
            {
              switch (dirName)
              {
                case "SoluzioniP":
                {
                  CompsSolution[] solutions =
                    (CompsSolution[])file.read();
                  if (solutions != null)
                  {
                    solutionsMap.put(file, solutions);
                  }
                  break;
                }
                case "SoluzioniA":
                {
                  AccChoices choices = (AccChoices)file.read();
                  if (choices != null)
                  {
                    choicesMap.put(file, choices);
                  }
                  break;
                }
                default:
                  break;
              }
            }
            catch (StorageException ex)
            {
              AppUtils.logError(ex);
            }
          }
        }
      }
      // This string is put in front of both the old and the new code, so a line "P;100;200"
      // renames section prefix+"100" to prefix+"200".
      String prefix = "DOM";
      File selectedFile = chooser.getSelectedFile();
      try (BufferedReader reader =
        new BufferedReader(new FileReader(selectedFile)))
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          String[] fields = line.split(";");
          // Lines that do not have exactly three fields are ignored, and so are types other than P
          // and A.
          if (fields.length == 3)
          {
            switch (fields[0])
            {
              // A section rename also updates the solution descriptions and renames series in the
              // choices with true; an accessory rename only touches the choices, with false.
              case "P":
                app.compsArchive.renameSection(app.getStorage("Img"),
                  new KeyP(prefix + fields[1]), prefix + fields[2]);
                for (CompsSolution[] solutions : solutionsMap.values())
                {
                  for (CompsSolution solution : solutions)
                  {
                    solution.setDescriptions(prefix + fields[1],
                      prefix + fields[2]);
                  }
                }
                for (AccChoices choices : choicesMap.values())
                {
                  choices.renameSeries(prefix + fields[1],
                    prefix + fields[2], true);
                }
                break;
              case "A":
                app.compsArchive.renameAccessory(app.getStorage("Img"),
                  new KeyA(prefix + fields[1]), prefix + fields[2]);
                for (AccChoices choices : choicesMap.values())
                {
                  choices.renameSeries(prefix + fields[1],
                    prefix + fields[2], false);
                }
                break;
              default:
                break;
            }
          }
        }
        // Every loaded file is written back, whether it changed or not, and only when every line
        // was applied without an exception.
        for (StorageItem file : solutionsMap.keySet())
        {
          file.writeObject(solutionsMap.get(file));
        }
        for (StorageItem file : choicesMap.keySet())
        {
          file.writeObject(choicesMap.get(file));
        }
      }
      catch (Throwable ex)
      {
        app.showException(ex);
      }
    }
  }

  /**
   * Copy the files named name from the data folders of source
   * into the local data folders, according to the merge mode.
   */
  static void access$600(Components_2 app, int mode,
    StorageItem source, String name)
  {
    // Demo mode copies nothing. For each of the first three solution folders, files directly under
    // source/folder/name are copied into the local folder's name subfolder, which is created only
    // when there is something to copy. CompsArchive.applyMode decides from the mode and from
    // whether the target exists if a file is skipped. A failing file is ignored and the rest
    // continue.
    if (!app.demoMode)
    {
      String[] dirs = Components_2.solutionNames;
      for (int i = 0; i < 3; i++)
      {
        String dirName = dirs[i];
        StorageItem srcDir = source.resolve(dirName + '/' + name);
        StorageItem destDir = app.getStorage(dirName).resolve(name);
        ArrayList<StorageItem> files = srcDir.listDirectChildren();
        if (!files.isEmpty())
        {
          destDir.mkdir();
          for (StorageItem file : files)
          {
            try
            {
              StorageItem dest = destDir.resolve(file.getName());
              if (CompsArchive.applyMode(mode, dest.exists()))
              {
                continue;
              }
              dest.copyTo(file, false);
            }
            catch (StorageException ex)
            {
            }
          }
        }
      }
    }
  }

  /**
   * Dialog for the MergeDatabase option.
   *
   * @see StorageFactory.StorageBuilder
   */
  final class MergeOptions
    extends
      EditPanel<MergeOptions>
  {
    /**
     * List of series for merging.
     */
    @Data(control = DataPanel.Ctrl.CheckList,
      toggles =
      {
        Data.Toggle.selectAll,
        Data.Toggle.inPane
      })
    List<String> series =
      new ArrayList<>();
    /**
     * Merge options.
     */
    @Data(control = DataPanel.Ctrl.RadioList, toggles = Data.Toggle.inPane,
      options =
      {
        "OverwriteNo",
        "Overwrite",
        "Update"
      },
      span = 1)
    int mode;
    /**
     * Six data categories. This control is enabled only while mode is index 2, as set up in
     * mergeDatabase.
     */
    @Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.inPane,
      required = true, options =
      {
        "Disegni",
        "Dati_tecnici",
        "Dati_commerciali",
        "Finiture",
        "Vetri",
        "Soluzioni"
      },
      span = 1)
    int extMode;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "Scratch",
      span = 2)
    boolean m_scratch;
    /**
     * The storage factory of the update source.
     */
    StorageFactory storageFactory;
    /**
     * The StorageItem where the archive is.
     */
    StorageItem archiveDir;
    /**
     * The root item of the second storage built from the same source.
     */
    StorageItem localDir;
    /**
     * The archive to get the list of series.
     */
    CompsArchive archive;

    /**
     * The controls are created into three panels, which are placed west, east and south in the
     * dialog.
     */
    public MergeOptions()
    {
      super(new BorderLayout());
      JPanel radioPanel =
        new JPanel();
      JPanel extPanel =
        new JPanel();
      JPanel scratchPanel =
        new JPanel();
      createControlsIn(getClass(), Components_2.resources,
        radioPanel, extPanel, scratchPanel);
      this.add(radioPanel, BorderLayout.WEST);
      this.add(extPanel, BorderLayout.EAST);
      this.add(scratchPanel, BorderLayout.SOUTH);
    }
  }

  /**
   * Dialog to decide whether to exit without saving or not.
   */
  final class ExitOptions
    extends
      EditPanel<ExitOptions>
  {
    /**
     * <ul>
     * <li>0 : save before exiting
     * <li>1 : compress before exiting
     * <li>2 : don't save before exiting
     * </ul>
     */
    @Data(control = DataPanel.Ctrl.RadioList, toggles = Data.Toggle.inPane,
      options =
      {
        "SaveDb",
        "Compatta_il_database",
        "DontSave"
      })
    int exit;

    /**
     * The controls are built straight into this panel, and the exit index chosen here drives the
     * switch in canClose.
     */
    public ExitOptions()
    {
      createControlsIn(getClass(), Components_2.resources, this);
    }
  }
}

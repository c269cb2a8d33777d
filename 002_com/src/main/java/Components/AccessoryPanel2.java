/*
 * Builds the accessory editing panel: the form's shared tab panel sits on top, with a series table
 * above a schemes table underneath. Each of the three table models reads the current accessory key
 * and ID from the owning form on every call. When rq is false they clear and reload their rows
 * from the archives; when rq is true they validate and write links back. onCommit is the single
 * entry point: on the load path it chooses which model the lower table shows and fills the combo
 * lists, then it transfers fields and syncs all three tables in a fixed order.
 */
package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAH;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyY;
import Comps.compsarchive.RecordAccSeries;

import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Couple;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class AccessoryPanel2 extends DataTableDialog
{
  /**
   * Column headers for the schemes table, used only while the accessory type is Automatico.
   */
  private static final ColumnSpec macroColumns[]		=
  {
    new ColumnSpec(Components_2.resources.getString("MacroA"),		100, JLabel.LEFT),
    new ColumnSpec(Components_2.resources.getString("Descrizione"),	100, JLabel.LEFT)
  };

  /**
   * Accessory/series pair columns, shown in the lower table in place of the schemes for every
   * non-Automatico type.
   */
  private static final ColumnSpec accessoryColumns[]		=
  {
    new ColumnSpec(Components_2.resources.getString("Accessori"),		100, JLabel.LEFT),
    new ColumnSpec(Components_2.resources.getString("Serie"),			100, JLabel.LEFT)
  };
  
  private static ColumnSpec		seriesColumns[]	=
  {
    new ColumnSpec(Components_2.resources.getString("Serie"),			80, JLabel.LEFT)
  };

  private final DataTable			schemesView;
  private final SchemesTableModel		schemesModel;
  private final CoupleTableModel		coupleModel;
  private final AccessorySeriesTableModel	seriesModel	= new AccessorySeriesTableModel(seriesColumns);
  private final DataTable	seriesView		= new DataTable(seriesModel);

  /**
   * Edits the set of series linked to the current accessory through KeyAS records.
   */
  final class  AccessorySeriesTableModel	extends SeriesTableModel
  {
    private AccessoryPanel2	owner	= AccessoryPanel2.this;

    public AccessorySeriesTableModel(ColumnSpec[] columns)
    {
      super(columns);

      // Rows can be inserted or deleted only when a key is loaded and the type combo is not on
      // Vetratura; otherwise no edits are allowed.
      setModifyPolicy(col -> {
          if (owner.form.currentKey() != null && ((JComboBox<String>)owner.findTypedComponent("m_idm_type")).getSelectedIndex() != KeyA.AccType.Vetratura.ordinal()) return insertDeleteModes;
          return EnumSet.noneOf(TableModelSb.Modify.class);
        });
    }

    @Override
    public final void onEditStart(boolean rq) throws ValidationException
    {
      KeyA		xa		= (KeyA)owner.form.currentKey();
      String	xA = owner.form.getID();

      if ( rq )
      {
        // Automatico and Ausiliare accessories must keep at least one series row before the save
        // can continue.
        if (xa.m_type == KeyA.AccType.Automatico || xa.m_type == KeyA.AccType.Ausiliare) if (getRowCount() == 0) throw new ValidationException(Components_2.resources.getString("No_Ass"));

        Iterator<KeyS>	li = Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Series);
        
        // Reconciles the archive with the table for every archived series. A series that is in the
        // table but has no link gets a new empty RecordAccSeries, and a link whose series is no
        // longer in the table is removed. For example, with table rows {S1} and only S2 linked, S1
        // is created and S2 is unlinked.
        li.forEachRemaining((item) ->
          {
            KeyAS xas = (KeyAS)new KeyAS(xA, item.id()).findIdentical(Components_2.instance().compsArchive);

            if (getRows().contains(new TableData.Wrapper<String>(item.id())))
            {
              if (xas == null) new KeyAS(xA, item.id()).set(Components_2.instance().compsArchive, new RecordAccSeries(), null, true);
            }
            else if (xas != null) xas.unlink(Components_2.instance().compsArchive);
          });
      }
      else
      {
        clearRows();

        // A new, unsaved accessory has no ID yet, so it keeps an empty table.
        if (xA == null || xA.isEmpty()) return;

        fillTable(this, new KeyAS(xA), mb -> mb.series);
      }
    }

  }

  /**
   * Lists the macro schemes attached to an Automatico accessory through KeyAH records; rows are
   * changed only through the scheme editor.
   */
  final class  SchemesTableModel extends TableModelSb
  {
    private AccessoryPanel2			owner		= AccessoryPanel2.this;

    public SchemesTableModel(ColumnSpec[] columns)
    {
      super(columns);

      setModifyPolicy((int col) ->
      {
        if (owner.form.currentKey() == null) return EnumSet.noneOf(Modify.class);
        return insertDeleteModes;
      });
    }

    @Override
    public final boolean isCellEditable(int row, int col)	{ return false;  }

    @Override
    public final void onEditStart(boolean rq) throws ValidationException
    {
      KeyA xa = (KeyA)owner.form.currentKey();
      String		xA = owner.form.getID();

      // Other types do not use schemes, so both the load and the save path are skipped.
      if (xa.m_type != KeyA.AccType.Automatico) return;

      if ( rq )
      {
        if (getRowCount() == 0)		throw new ValidationException(Components_2.resources.getString("Almeno_macro"));

        // Null slots in the scheme archive are filtered out before each scheme is compared with
        // the table rows.
        Components_2.instance().schemeArchive.getSchemes().stream().filter((item) -> { return item != null; }).forEach((item) ->
        {
          KeyAH	xah = (KeyAH)new KeyAH(xA, item.m_idx).findIdentical(Components_2.instance().compsArchive);

          if (getRows().contains(new AccessoryView.SchemesData(item)))
          {
            if (xah == null) new KeyAH(xA, item.m_idx).isRegistered(Components_2.instance().compsArchive);
          }
          else if (xah != null) xah.unlink(Components_2.instance().compsArchive);
        });
      }
      else
      {
        clearRows();

        if (xA == null || xA.isEmpty()) return;

        Components_2.instance().compsArchive.iterate(new KeyAH(xA)).forEachRemaining((mb) ->
        {
          // Each stored link keeps its scheme index in sortIndex, which is used to rebuild the row
          // from the scheme archive.
          AccessoryView.SchemesData xd  = new AccessoryView.SchemesData(Components_2.instance().schemeArchive.getScheme(mb.sortIndex));

          addRow(xd);
        });
      }
    }

    @Override
    public final TableData	createRow() throws ValidationException	{ return new AccessoryView.SchemesData();  }

    @Override
    public final void		showEditor(boolean rq, TableData data) throws ValidationException
    {
      AccessoryView.SchemesData	xd = (AccessoryView.SchemesData)data;
      AccessoryView	xf = (AccessoryView)owner.form;

      // On the load path the scheme form receives the current rows before it loads.
      if (!rq) xf.schemeForm.setTableRows(getRows());
      
      xf.schemeForm.load(rq, xf.schemeForm);
      // On confirm the scheme picked in the form is copied into the edited row.
      if ( rq )	xd.m_scheme = xf.schemeForm.scheme;
    }
  }

  /**
   * Read-only view of accessory/series pairs streamed from the archive; it has no save branch.
   */
  final class  CoupleTableModel extends TableModelSb<Couple<String, String>>
  {
    private AccessoryPanel2			owner		= AccessoryPanel2.this;

    public CoupleTableModel(ColumnSpec[] columns)	{ super(columns); }

    @Override
    public final void onEditStart(boolean rq) throws ValidationException
    {
      if (!rq)
      {
        String xA = owner.form.getID();

        clearRows();

        if(!xA.isEmpty()) replaceRows(Components_2.instance().compsArchive.streamAccessorySeries(xA).map((i) -> new Couple<String, String>(i.id(), i.series)));
      }
    }

  }
    
  /**
   * The series table model is created with its field, and the schemes and couple models are
   * created here; all of them must exist before onCommit swaps models or syncs tables.
   */
  public AccessoryPanel2(AccessoryView form)
  {
    super(new BorderLayout(5, 5));
    this.form	= form;
    
    setTitle(Components_2.resources.getString("Accessori"));
    add(form.tabPanels[0], BorderLayout.NORTH);
    
    this.form.editableComponents.add(findComponent("m_system"));
    this.form.editableComponents.add(findComponent("m_code"));
    this.form.editableComponents.add(findComponent("m_idm_um"));
    this.form.editableComponents.add(findComponent("m_idm_type"));

    // Choosing Ausiliare forces m_appl to no on the current key. The pair checkbox can be used
    // only with Automatico and is cleared for any other type.
    addActionHandler("m_idm_type", (JComponent jc) ->
    {
      int xsi;

      if ((xsi = ((JComboBox<String>)jc).getSelectedIndex()) == KeyA.AccType.Ausiliare.ordinal())((KeyA)this.form.currentKey()).m_appl = KeyA.Appl.no;

      final JCheckBox	pf = (JCheckBox)findTypedComponent("m_recordm_coppia");

      if (xsi != KeyA.AccType.Automatico.ordinal()) pf.setSelected(false);

      pf.setEnabled(xsi == KeyA.AccType.Automatico.ordinal());
    });

    // The alternate combo's options depend on the value chosen in m_system.
    bindComboBox("m_recordm_alternate", "m_system", (part) ->
        new KeyA((String)part, null).streamOptions(Components_2.instance().compsArchive, EnumSet.of(CompsArchive.Defaults.rough2), null));
    
    setEditableByName("m_recordm_classT", true);

    JPanel xJTablePanels = new JPanel();

    xJTablePanels.setLayout(new BoxLayout(xJTablePanels, BoxLayout.Y_AXIS));
    xJTablePanels.add(new JScrollPane(seriesView));

    schemesModel = new SchemesTableModel(macroColumns);
    schemesView	= new DataTable(schemesModel);
    coupleModel = new CoupleTableModel(accessoryColumns);

    xJTablePanels.add(new JScrollPane(schemesView));

    add(xJTablePanels, BorderLayout.CENTER);
  }

  @Override
  public final void onCommit(boolean rq) throws ValidationException
  {
    AccessoryView	f = (AccessoryView)form;
    KeyA			ta = (KeyA)form.currentKey();

    if (!rq)
    {
      // The lower table shares one view and shows either schemes or accessory pairs, depending on
      // the type of the loaded key.
      if (ta.m_type == KeyA.AccType.Automatico) schemesView.setModel(schemesModel);
      else schemesView.setModel(coupleModel);

      schemesModel.setDataPanel(((AccessoryView)form).schemeForm);

      setListModel("m_system", new KeyY().loadSystemOptions(Components_2.instance().compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class), null));
      setListModel("m_recordm_classT", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.CTA));
    }

    transferFields(rq, form);
    
    // A new code is prepared only on the save path, after the fields have been transferred.
    if (rq) f.prepareNewCode();

    syncTable(coupleModel, rq);
    syncTable(schemesModel, rq);
    syncTable(seriesModel, rq);
  }
}

/*
 * Edits the use record of the profile shown in a SectionPanel form, together with a table of
 * coupled rows for that profile. The constructor builds grouped field panels from RecordUse and a
 * row editor from Coupled. It also links the row editor's profile options to the chosen use and to
 * the checkbox. On a non-add commit, onCommit reloads option lists and loads the RecordUse of the
 * selected use. It then shows, hides or enables fields before transferFields moves the data. The
 * inner table model reads the same form to allow editing only while a key is current.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordUse;

import com.mirivia.swingEx.combo.ConfirmingComboModel;
import com.mirivia.swingEx.combo.DependentComboBox;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class CoupledPanel extends DataTableDialog {
	
	/**
	 * Titles for the six titled group panels built in the constructor, matched by index; the
	 * fourth entry gives its panel an empty title.
	 */
	private static String[ ] groupNames = { 
		Components_2.resources.getString("Geometria")
		, Components_2.resources.getString("Spostamenti")
		, Components_2.resources.getString("Varie")
		, ""
		, Components_2.resources.getString("Macchine")
		, Components_2.resources.getString("Dxf") 
	};

	/**
	 * Column order matters: isCellEditable locks columns 0, 1 and the last (index 9), and
	 * onCellChanged clamps columns 2, 3 and 7 by position.
	 */
	public static final ColumnSpec[ ] columns = {
		new ColumnSpec(Components_2.resources.getString("Descrizione"), 160, 2 )
		, new ColumnSpec(Components_2.resources.getString("Impiego"), 80, 2 )
		, new ColumnSpec(Components_2.resources.getString("Angolo_SX"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Angolo_DX"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Diff_H"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Diff_L"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Battuta"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Quantit_"), 80, 4 )
		, new ColumnSpec(Components_2.resources.getString("Lavorazioni"), 80 )
		, new ColumnSpec(Components_2.resources.getString("Finitura"), 80, 2 )
	};

	/**
	 * Lists the uses stored for the form's ID; onCommit replaces its model while the current one
	 * is unconfirmed.
	 */
	private final SearchComboBox<ListItem<KeyU>> profileCombo= new SearchComboBox<>();
		
	private final JCheckBox useCheckBox = new JCheckBox(Components_2.resources.getString("Impiego"));
	private final CoupledTableModel tableModel= new CoupledTableModel(columns);
	/**
	 * Loaded in onCommit from the selected use key; an added commit reuses the record from the
	 * last non-add commit, which is null before any.
	 */
	private RecordUse recordUse;
	
	
	public CoupledPanel( SectionPanel form ) {
		super(new BorderLayout());
		
		setTitle(Components_2.resources.getString("Impiego"));
		this.form= form;

		profileCombo.setModel( new ConfirmingComboModel<>() );
		add( new JScrollPane( profileCombo ), BorderLayout.NORTH);
				
		JPanel pnl= new JPanel();
		pnl.setBorder( new javax.swing.border.EmptyBorder(4,4,4,4) );
		pnl.setLayout( new GridLayout(2,3) );
		// Seven panels: the first six fill the 2x3 grid, the seventh is placed south, and
		// createControlsIn receives all seven.
		JPanel[] panelArr= new JPanel[ 7 ];
		for(int i= 0; i< 6; i++) {
			panelArr[ i ]= new JPanel(new GroupedFlowLayout(5, 2));
			setTitledBorder( panelArr[ i ], groupNames[ i ]);
			
			pnl.add(panelArr[ i ]);
		}
		panelArr[ 6 ]= new JPanel(new GroupedFlowLayout());
		add( pnl, BorderLayout.CENTER );
		// Must run before setFieldVisible and setTableModel, which look the created controls up by
		// name.
		createControlsIn( RecordUse.class
				, Components_2.resources
				, panelArr
		);

		add(panelArr[ 6 ], BorderLayout.SOUTH);

		setFieldVisible("m_classT", true);
						
		setTableModel("m_composite", tableModel);
		
		DataPanel dp= tableModel.getDataPanel();
		DataPanel.createControlsIn( Coupled.class, Components_2.resources, dp );
		DependentComboBox f1 = (DependentComboBox) dp.findTypedComponent( "m_profilo" );
		// The forward converter builds profile options from KeySP, filtered by the chosen use only
		// when the checkbox is ticked, else by Use.Empty; the reverse converter turns null or an
		// empty string into null.
		dp.bindComboBoxWithConverters( "m_profilo", "m_profilo_IN", s-> new KeySP( (String) s )
	    		.streamOptions( Components_2.instance().compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class)
	    				, useCheckBox.isSelected()? (ArchiveIf.Use) ((SearchComboBox) dp.findTypedComponent("m_use") ).getValue(): ArchiveIf.Use.Empty
	    				, f1 )
			, s-> (s!= null && !(( String ) s ).isEmpty()? 
					new KeyPS( (String) s ).findLabel( Components_2.instance().compsArchive ): null) );
		dp.setListModel( "m_use", new ItemListModel( Arrays.stream( ArchiveIf.Use.values() )
				.map(use-> new ListItem<>( use, use.toString() ) ) ) );
	  	// Changing the use, or toggling the checkbox below, reinitializes the profile combo so its
	  	// options are rebuilt with the new filter.
	  	dp.addActionHandler( "m_use", c-> {f1.initialize(); } );
	    useCheckBox.addActionListener(event->f1.initialize() );
	    dp.add( useCheckBox );
	}

	
	@Override
	public final void onCommit(boolean added)  throws ValidationException {
		if (!added) {
			tableModel.getDataPanel().setListModel ( "m_profilo_IN", new ItemListModel(
					new KeyS().buildSeriesItems( Components_2.instance().compsArchive, EnumSet.noneOf( CompsArchive.Defaults.class ), false ) )  );
		    SearchComboBox f= (SearchComboBox) tableModel.getDataPanel().findTypedComponent( "m_codiceFinitura" );
		    f.setModel( new KeyF((byte) 3).buildOptions( Components_2.instance().compsArchive, EnumSet.noneOf( CompsArchive.Defaults.class ),  f ) );
			// The new model lists one item per use key found under the form's ID and uses this
			// panel as its confirmer.
			if( !((ConfirmingComboModel<ListItem<KeyU>>)profileCombo.getModel()).confirmed ) {					
				ConfirmingComboModel<ListItem<KeyU>> m= new ConfirmingComboModel(
						Utils.streamOf( Components_2.instance().compsArchive.iterate( new KeyU(form.getID()) ))
						.map(v-> new ListItem(v, v.m_use.toString() ) ));
				m.setConfirmer(this);
				profileCombo.setModel( m );
			}
			KeyU ku= (KeyU) profileCombo.getValue();
			recordUse= (RecordUse) ku.getRecord( Components_2.instance().compsArchive );
			// Field names come from ordinals, so value 0 maps to m_values_0; each is shown only if
			// the selected use supports it.
			for(RecordUse.Values v: RecordUse.Values.values() ) {
				setFieldVisible(new StringBuilder("m_values_").append(v.ordinal()).toString(), ku.m_use.supports(v));
			}
			BitSet flags= ((KeyP) form.currentKey()).flagSet;
			// Enabled only for Sash use when none of the five listed kind flags is set in the
			// form's current key.
			setEnabledByName("m_preCamera", ku.m_use==ArchiveIf.Use.Sash &&
				!flags.get(ArchiveIf.Kind.Lift.ordinal()) &&
				!flags.get(ArchiveIf.Kind.Slide.ordinal()) &&
				!flags.get(ArchiveIf.Kind.UpAndDown.ordinal()) &&
				!flags.get(ArchiveIf.Kind.SwingDoor.ordinal()) &&
				!flags.get(ArchiveIf.Kind.WindDoor.ordinal())
			);
			setListModel("m_classT", KeyR.buildCombo(
		    		Components_2.instance().compsArchive, false, CompsArchive.Idxs.CTS ) );
		}
		// Runs for both added and non-added commits, always with recordUse.
		transferFields( added, recordUse, new String[0] );
	}

	final class CoupledTableModel extends TableModelSb {
		private CoupledPanel owner;
		
		public CoupledTableModel( ColumnSpec[ ] cs) {
			super(cs, Coupled.class);
			owner = CoupledPanel.this;
			// With no current key in the form, no row may be inserted, deleted or edited.
			setModifyPolicy(row-> {
					if(owner.form.currentKey()==null)
						return EnumSet.noneOf( Modify.class );
					return insertDeleteEditModes;
			});
		}
		
		@Override
		public final boolean isCellEditable( int row, int col) {
			// Same key rule as the modify policy, plus the fixed column locks.
			if(owner.form.currentKey()==null ||col<=1 ||col >=columns.length-1) return false;
			return true;
		}
					
		@Override
		public final void validateRow( boolean rowModified, TableData currentTableData ) throws ValidationException {
			Coupled r= (Coupled) currentTableData;
			super.validateRow( rowModified, r);
			// Only modified rows are checked. An empty use demands a selection. A fix type needs a
			// finishing code, and any other type has its code set to "-". A quantity below 1
			// becomes 1.
			if(rowModified) {
				if(r.m_use==ArchiveIf.Use.Empty) {
					getDataPanel().requireSelection( "m_use" );
				}
				if(r.m_tipoFinitura==Coupled.Type.fix) {
					if(r.m_codiceFinitura==null)
						getDataPanel().requireSelection( "m_codiceFinitura" );
				}
				else
					r.m_codiceFinitura= "-";
				if(r.m_howmany< 1)
					r.m_howmany= 1;
			}
		}
		
		@Override
		protected final void onCellChanged(int row, int col, TableData tableData) {
			Coupled r= (Coupled)tableData;
			switch( col ) {
			// Clamps the left angle to 0..90, so 120 becomes 90 and -5 becomes 0.
			case 2:
				r.m_aL= Math.min( r.m_aL, 90.0 );
				r.m_aL= Math.max( r.m_aL, 0.0 );
				break;
			// Same 0..90 clamp for the right angle.
			case 3:
				r.m_aR= Math.min( r.m_aR, 90.0 );
				r.m_aR= Math.max( r.m_aR, 0.0 );
				break;
			// Clamps quantity to 1..100, so 0 becomes 1 and 150 becomes 100.
			case 7:
				r.m_howmany= (byte) Math.min( r.m_howmany, 100 );
				r.m_howmany= (byte) Math.max( r.m_howmany, 1 );
				break;
			}
		}
	}

	/** Shows or hides a control together with the label before it */
	private void setFieldVisible(String name, boolean visible) {
		java.awt.Component c = findComponent(name);
		// A name with no matching control is ignored silently.
		if (c == null)
			return;
		c.setVisible(visible);
		java.awt.Container parent = c.getParent();
		// Only the immediately preceding sibling is checked, so a control at index 0 never has its
		// label toggled.
		int i = java.util.Arrays.asList(parent.getComponents()).indexOf(c);
		if (i > 0 && parent.getComponent(i - 1) instanceof javax.swing.JLabel)
			parent.getComponent(i - 1).setVisible(visible);
	}
}

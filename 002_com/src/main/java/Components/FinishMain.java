/*
 * Provides one tab of the finish editor. It binds the editor's code fields and offers a colour
 * chooser that sets the key's RGB colour and list swatch. A table maps each use of the main range
 * to a finish stored in the UF index. onCommit(false) refills the shared colour combo before
 * syncTable loads the rows; onCommit(true) syncs the rows back into the UF index and then
 * transfers the fields to the editor.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyR;

import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.dxficon.ColorSwatchIcon;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;

public final class FinishMain extends DataPage {

    /**
     * A static combo shared by all instances serves as the editor of the Colore column; its
     * options are refilled on each load.
     */
    private final static SearchComboBox<ListItem<String>> colorModel = new SearchComboBox<>();
    private static ColumnSpec[] columns = {
        new ColumnSpec(Components_2.resources.getString("Impiego"), 100, 2),
        new ColumnSpec(Components_2.resources.getString("Colore"), 100, 2, colorModel)
    };

    final class FinishTableModel extends TableModelSb<FinishData> {

        public FinishTableModel(ColumnSpec[] cols) {
            super(cols);
        }

        @Override
        public final void onEditStart(boolean edit) throws ValidationException {
            
            if (edit) {
                // Aggiorna il record delle finiture
                Components_2.instance().compsArchive.clearIndex(CompsArchive.Idxs.UF);
                // The UF index is cleared and rebuilt from the rows, so a use whose row holds "()"
                // ends up with no entry.
                for (FinishData row:this.getRows()) {
                   
                    if(!row.fin.equals("()")){
                        // Picks the Use value, other than Empty, whose text equals the row's use
                        // label, and stores its ordinal with the finish text as a KeyR.
                        Arrays.stream(ArchiveIf.Use.values())
                                .filter(u -> !(u==ArchiveIf.Use.Empty||!u.toString().equals(row.descr))).findFirst()
                                .ifPresent(u -> Components_2.instance().compsArchive.add(CompsArchive.Idxs.UF,
                                            new KeyR((byte)u.ordinal(), row.fin)));
                   }
                }
            } else {
               // Builds one row per Use in mainRange. A use with no UF entry or a null description
               // shows "()", which the save branch skips.
               replaceRows(ArchiveIf.Use.mainRange().stream()
                        .map(u -> { KeyR finish = (KeyR)Components_2.instance().compsArchive.find(CompsArchive.Idxs.UF, new KeyR((byte)u.ordinal()));
                                    return new FinishData(u.toString(), 
                                        finish == null || finish.m_descr==null ? "()" : finish.m_descr);} ));
                sortColumn = 0;
                sortRows();
            }
        }

        @Override
        public final boolean isCellEditable(int row, int col) {
            // Only the colour column can be edited; the use labels stay fixed.
            if(col ==  1)
                 return true;
                return false;
        }
    }

    class FinishData implements TableData {

        FinishData(String descr, String fin) {
            this.descr = descr;
            this.fin = fin;
        }
        String descr;
        String fin;
    }

    private FinishTableModel tableModel = new FinishTableModel(columns);
    private DataTable table = new DataTable(tableModel);
    private FinishEditor editor;
    private JButton colorButton;

    public FinishMain(FinishEditor editor) {
        super(new GroupedFlowLayout(10,10));
        this.colorButton = new JButton(Components_2.resources.getString("Scegli_Colore"));
        setTitle(Components_2.resources.getString("Finiture"));
        this.editor = editor;
        createControlsIn(FinishEditor.class, Components_2.resources, this);
        // The m_code control is registered among the editor's editable components.
        this.editor.editableComponents.add(this.findComponent("m_code"));
        this.add(colorButton);
        colorButton.addActionListener(e -> {
            Color color = 
            JColorChooser.showDialog(Components_2.instance(), Components_2.resources.getString("Colore"),
                    this.editor.m_id.m_rgb == null ? Color.black : editor.m_id.m_rgb);
                    // A cancelled chooser returns null and leaves the colour unchanged.
                    if(color == null)
                        return;
                    // The chosen colour, alpha included, is copied into a new Color and shown in
                    // the list as a swatch icon built with size 60.
                    editor.m_id.m_rgb = new Color(color.getRed(), 
                            color.getGreen(), color.getBlue(), color.getAlpha());
                    editor.setListIcon(new ColorSwatchIcon(editor.m_id.m_rgb, 60));
                });
        this.add(new JScrollPane(table));
    }

    @Override
    public final void onCommit(boolean commit) throws ValidationException {
        if (!commit) {
            // Options come from KeyF entries of kind 7, including the def and rough defaults.
            colorModel.setModel(new KeyF((byte) 7).
                    buildOptions(Components_2.instance().compsArchive, 
                            EnumSet.of(CompsArchive.Defaults.def, CompsArchive.Defaults.rough), colorModel));
        }
        syncTable(tableModel, commit);
        transferFields(commit, editor);
    }
}

/*
 * Dialog for editing the IntColor, ExtColor and AccColor colour sets kept in the database, plus
 * the TlColors rows linked to a chosen colour. Each set has its own table model and view, but all
 * three share one data panel, built on the IntColor model, which also embeds the linked TlColors
 * table. Picking a row in any set table stores that colour in the TlColors model and reloads its
 * rows, so the linked table follows the last colour picked. check2 resynchronises the set tables,
 * and print lists every set straight from the database.
 */
package winprice;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.dbLib.DbTableModel;
import com.mirivia.swingEx.dialogs.DialogException;

import java.util.ArrayList;
import java.util.EnumSet;

import javax.swing.BoxLayout;
import javax.swing.JScrollPane;

import winprice.dao.Colors;
import winprice.dao.TlColors;

public final class ColorsPanel extends PrintableDialog {

    /**
     * Headers are read from the resource bundle once, when the class loads; each set table shows a
     * set-specific column and a description column.
     */
    private static ColumnSpec[] intColumns = {
        new ColumnSpec(WinPrice.bundle.getString("Int"), 100, 2),
        new ColumnSpec(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnSpec[] extColumns = {
        new ColumnSpec(WinPrice.bundle.getString("Ext"), 100, 2),
        new ColumnSpec(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnSpec[] accColumns = {
        new ColumnSpec(WinPrice.bundle.getString("Acc"), 100, 2),
        new ColumnSpec(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnSpec[] tlColumns = {
        new ColumnSpec(WinPrice.bundle.getString("Tipo"), 100, 2)
    };

    /**
     * One model per colour set; each is bound to the Colors.Sets value that new rows receive and
     * that onEditStart reloads.
     */
    private final ColorSetTable intTable = new ColorSetTable(intColumns, Colors.Sets.IntColor);
    private final ColorSetTable extTable = new ColorSetTable(extColumns, Colors.Sets.ExtColor);
    private final ColorSetTable accTable = new ColorSetTable(accColumns, Colors.Sets.AccColor);
    private final TlColorTable tlTable = new TlColorTable(tlColumns);

    private final DataTable intView = new DataTable(intTable);
    private final DataTable extView = new DataTable(extTable);
    private final DataTable accView = new DataTable(accTable);
    private final DataTable tlView = new DataTable(tlTable);

    /**
     * Holds the TlColors rows tied to the colour last picked in a set table; selectedColor is
     * written by ColorSetTable's modify policy, not by this class.
     */
    final class TlColorTable extends DbTableModel {

        Colors selectedColor;

        public TlColorTable(ColumnSpec[] cd) {
            super(WinPrice.getInstance2().database, cd, TlColors.class);
            // Two rows are reported as duplicates when their idTL values are equal.
            setDuplicateTest((a, b) -> {
                if (((TlColors) a).idTL == ((TlColors) b).idTL) {
                    return true;
                }
                return false;
            });
            // Insert and delete are offered only while a colour is selected; with none selected,
            // no change is allowed.
            setModifyPolicy((int r) -> {
                if (selectedColor != null) {
                    return insertDeleteModes;
                } else {
                    return EnumSet.noneOf(TableModelSb.Modify.class);
                }
            });
        }

        @Override
        public final void showEditor(boolean addChoice, TableData data) throws com.mirivia.swingEx.dialogs.ValidationException {
            TlColors c = (TlColors) data;
            super.showEditor(addChoice, c);
            // After the base editor runs, a new row is stamped with the selected colour's text and
            // type, which links it to that colour; insert is only allowed while selectedColor is
            // set.
            if (addChoice) {
                c.color = selectedColor.toString();
                c.type = selectedColor.type;
            }
        }
    }

    final class ColorSetTable extends DbTableModel {

        private Colors.Sets sets;

        public ColorSetTable(ColumnSpec[] cd, Colors.Sets sets) {
            super(WinPrice.getInstance2().database, cd, Colors.class);
            this.sets = sets;
            // The policy for row r also drives the linked table: it records the picked colour,
            // toggles the color control and reloads the TlColors rows before returning the allowed
            // modes.
            setModifyPolicy((int r) -> {
                // Without the full key, or in read-only mode, nothing can be changed and the
                // linked table keeps its previous rows.
                if (!WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey) || WinPrice.getInstance2().readOnly) {
                    return EnumSet.noneOf(TableModelSb.Modify.class);
                }
                tlTable.selectedColor = (Colors) getRow(r);
                // The color control is enabled only when getRow gave null, so the colour of an
                // existing row is not editable through the form.
                getDataPanel().setEnabledByName("color", tlTable.selectedColor == null);
                // Linked rows are fetched by colour text and the ordinal of the colour's set; with
                // no colour the linked table is emptied.
                tlTable.setRows(tlTable.selectedColor != null
                    ? WinPrice.getInstance2().database.findWhere(TlColors.class, "color=? and type=?",
                        tlTable.selectedColor.toString(), tlTable.selectedColor.type.ordinal())
                    : new ArrayList<>());
                return this.insertDeleteEditModes;
            });
        }

        @Override
        public final void onEditStart(boolean addChoice) throws DialogException {
            // When editing rather than adding, the rows are replaced with this set's colours as
            // currently stored in the database.
            if (!addChoice) {
                replaceRows(WinPrice.getInstance2().database.colorsOf(sets));
            }
        }

        @Override
        public final boolean isCellEditable(int r, int c) {
            // Only column 1, the description, is editable in the grid, and only with the full key
            // outside read-only mode.
            if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey) && !WinPrice.getInstance2().readOnly && c == 1) {
                return true;
            }
            return false;
        }

        @Override
        public final void showEditor(boolean addChoice, TableData data) throws com.mirivia.swingEx.dialogs.ValidationException {
            Colors c = (Colors) data;
            super.showEditor(addChoice, c);
            // A new colour is assigned this model's set after the base editor has filled it.
            if (addChoice) {
                c.type = sets;
            }
        }
    }

    public ColorsPanel() {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JScrollPane(intView));
        add(new JScrollPane(extView));
        add(new JScrollPane(accView));
        // Controls are built once, on the IntColor model's panel, which also hosts the linked
        // TlColors view.
        intTable.getDataPanel().createControls(Colors.class, WinPrice.bundle);
        tlTable.getDataPanel().createControls(TlColors.class, WinPrice.bundle);
        intTable.getDataPanel().add(new JScrollPane(tlView));
        // ExtColor and AccColor reuse that panel, so all three sets edit through the same form and
        // the same linked table.
        accTable.setDataPanel(intTable.getDataPanel());
        extTable.setDataPanel(intTable.getDataPanel());
    }

    @Override
    public final void print() {
        arrange.print(getTitle(), (Arrange.PrintJob page) -> {
            // If the print job does not begin, nothing is printed.
            if (!page.begin()) {
                return;
            }
            // Titles are indexed by set ordinal, so Colors.Sets must keep the order IntColor,
            // ExtColor, AccColor, and a fourth set would overrun this array.
            String titles[] = {"Int", "Ext", "Acc"};
            for (Colors.Sets set : Colors.Sets.values()) {
                RowWriter k = page.addSection(WinPrice.bundle.getString(titles[set.ordinal()]));
                WinPrice.getInstance2().database.colorsOf(set).forEach((Colors c) -> {
                    k.addRow(c.toString(), c.getDescription());
                });
            }
        });
    }

    @Override
    public final void check2(boolean addChoice) throws com.mirivia.swingEx.dialogs.ValidationException {
        syncTable(intTable, addChoice);
        syncTable(extTable, addChoice);
        syncTable(accTable, addChoice);
        // The idTL choice list is refreshed only when not adding.
        if (!addChoice) {
            tlTable.getDataPanel().setListModel("idTL", WinPrice.getInstance2().database.tipoListinoCombo());
        }
    }
}

package winprice;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.table.ColumnDef;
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

    private static ColumnDef[] intColumns = {
        new ColumnDef(WinPrice.bundle.getString("Int"), 100, 2),
        new ColumnDef(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnDef[] extColumns = {
        new ColumnDef(WinPrice.bundle.getString("Ext"), 100, 2),
        new ColumnDef(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnDef[] accColumns = {
        new ColumnDef(WinPrice.bundle.getString("Acc"), 100, 2),
        new ColumnDef(WinPrice.bundle.getString("Descrizione"), 100, 2)
    };

    private static ColumnDef[] tlColumns = {
        new ColumnDef(WinPrice.bundle.getString("Tipo"), 100, 2)
    };

    private final ColorSetTable intTable = new ColorSetTable(intColumns, Colors.Sets.IntColor);
    private final ColorSetTable extTable = new ColorSetTable(extColumns, Colors.Sets.ExtColor);
    private final ColorSetTable accTable = new ColorSetTable(accColumns, Colors.Sets.AccColor);
    private final TlColorTable tlTable = new TlColorTable(tlColumns);

    private final DataTable intView = new DataTable(intTable);
    private final DataTable extView = new DataTable(extTable);
    private final DataTable accView = new DataTable(accTable);
    private final DataTable tlView = new DataTable(tlTable);

    final class TlColorTable extends DbTableModel {

        Colors selectedColor;

        public TlColorTable(ColumnDef[] cd) {
            super(WinPrice.getInstance2().db, cd, TlColors.class);
            setDuplicateChecker((TableData a, TableData b) -> {
                if (((TlColors) a).idTL == ((TlColors) b).idTL) {
                    return true;
                }
                return false;
            });
            setModesProvider((int r) -> {
                if (selectedColor != null) {
                    return insertDeleteModes;
                } else {
                    return EnumSet.noneOf(TableModelSb.Modify.class);
                }
            });
        }

        @Override
        public final void showDialog(boolean addChoice, TableData data) throws DialogException {
            TlColors c = (TlColors) data;
            super.showDialog(addChoice, c);
            if (addChoice) {
                c.color = selectedColor.toString();
                c.type = selectedColor.type;
            }
        }
    }

    final class ColorSetTable extends DbTableModel {

        private Colors.Sets sets;

        public ColorSetTable(ColumnDef[] cd, Colors.Sets sets) {
            super(WinPrice.getInstance2().db, cd, Colors.class);
            this.sets = sets;
            setModesProvider((int r) -> {
                if (!WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey) || WinPrice.getInstance2().readOnly) {
                    return EnumSet.noneOf(TableModelSb.Modify.class);
                }
                tlTable.selectedColor = (Colors) getRow(r);
                getDialog().setComponentEnabled("color", tlTable.selectedColor == null);
                tlTable.setRows(tlTable.selectedColor != null
                    ? WinPrice.getInstance2().db.query(TlColors.class, "color=? and type=?",
                        tlTable.selectedColor.toString(), tlTable.selectedColor.type.ordinal())
                    : new ArrayList<>());
                return this.editableModes;
            });
        }

        @Override
        public final void prepare(boolean addChoice) throws DialogException {
            if (!addChoice) {
                loadRows(WinPrice.getInstance2().db.colorsOf(sets));
            }
        }

        @Override
        public final boolean isCellEditable(int r, int c) {
            if (WinPrice.getInstance2().hasKey(WinPrice.RTKey.fullKey) && !WinPrice.getInstance2().readOnly && c == 1) {
                return true;
            }
            return false;
        }

        @Override
        public final void showDialog(boolean addChoice, TableData data) throws DialogException {
            Colors c = (Colors) data;
            super.showDialog(addChoice, c);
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
        intTable.getDialog().buildControls(Colors.class, WinPrice.bundle);
        tlTable.getDialog().buildControls(TlColors.class, WinPrice.bundle);
        intTable.getDialog().add(new JScrollPane(tlView));
        accTable.setDialog(intTable.getDialog());
        extTable.setDialog(intTable.getDialog());
    }

    @Override
    public final void print() {
        arrange.print(getTitle(), (Arrange page) -> {
            if (!page.begin()) {
                return;
            }
            String titles[] = {"Int", "Ext", "Acc"};
            for (Colors.Sets set : Colors.Sets.values()) {
                RowWriter k = page.addSection(WinPrice.bundle.getString(titles[set.ordinal()]));
                WinPrice.getInstance2().db.colorsOf(set).forEach((Colors c) -> {
                    k.addRow(c.toString(), c.getDescription());
                });
            }
        });
    }

    @Override
    public final void commit(boolean addChoice) throws DialogException {
        saveTable(intTable, addChoice);
        saveTable(extTable, addChoice);
        saveTable(accTable, addChoice);
        if (!addChoice) {
            tlTable.getDialog().setChoices("idTL", WinPrice.getInstance2().db.tlChoices());
        }
    }
}

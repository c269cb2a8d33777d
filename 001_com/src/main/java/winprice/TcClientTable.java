/*
 * Table model for TcClient rows with Tipo, percentage, Transport and Payment columns, where only
 * the last three can be edited.
 */
package winprice;

import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.ResourceHandler;

import winprice.dao.TcClient;

final class TcClientTable extends TableModelSb<TcClient> {

    private final static ColumnSpec[] columns = new ColumnSpec[]{
        new ColumnSpec(WinPrice.bundle.getString("Tipo"), 100, 2),
        new ColumnSpec(ResourceHandler.String.CMN_UNIT_PERC.toString(), 100),
        new ColumnSpec(WinPrice.bundle.getString("Transport"), 100, 2),
        new ColumnSpec(WinPrice.bundle.getString("Payment"), 100, 2)};

    public TcClientTable() {
        super(columns, TcClient.class);
    }

    @Override
    public final boolean isCellEditable(int r, int c) {
        // Columns 1 to 3 are editable only when there is no reload action and the program is not
        // read-only; column 0 is never editable.
        if (!WinPrice.getInstance2().hasReloadAction
            && !WinPrice.getInstance2().readOnly && (c == 1 || c == 2 || c == 3)) {
            return true;
        }
        return false;

    }

}

package winprice;

import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.ResourceHandler;

import winprice.dao.TcClient;

final class TcClientTable extends TableModelSb<TcClient> {

    private final static ColumnDef[] columns = new ColumnDef[]{
        new ColumnDef(WinPrice.bundle.getString("Tipo"), 100, 2),
        new ColumnDef(ResourceHandler.String.CMN_UNIT_PERC.toString(), 100),
        new ColumnDef(WinPrice.bundle.getString("Transport"), 100, 2),
        new ColumnDef(WinPrice.bundle.getString("Payment"), 100, 2)};

    public TcClientTable() {
        super(columns, TcClient.class);
    }

    @Override
    public final boolean isCellEditable(int r, int c) {
        if (!WinPrice.getInstance2().hasReloadAction
            && !WinPrice.getInstance2().readOnly && (c == 1 || c == 2 || c == 3)) {
            return true;
        }
        return false;

    }

}

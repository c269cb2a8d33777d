package winprice;

import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.DialogTabs;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.dialogs.Validatable;

/**
 * Tab container that initialises each tab as a PrintableDialog bound to the main WinPrice
 * instance.
 */
final class WinPriceTabs extends DialogTabs {

    private WinPrice winPrice;

    WinPriceTabs(WinPrice winPrice, DialogList target) {
        super(target);
        this.winPrice = winPrice;
    }

    @Override
    public final void setTabTitle(Validatable c, String fl) {
        PrintableDialog pd = (PrintableDialog) c;
        // Each tab must be a PrintableDialog; modified is cleared after init so setup does not
        // count as an edit.
        pd.init(winPrice, fl, winPrice.logoImage);
        pd.setModified(false);
    }

}

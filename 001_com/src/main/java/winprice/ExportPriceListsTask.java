/*
 * Runs as a background worker that gathers the rows selected in the panel's table into a bit set,
 * exports those price lists through the database and then refreshes the panel.
 */
package winprice;

import com.mirivia.swingEx.Worker;

import java.awt.Component;
import java.util.BitSet;

final class ExportPriceListsTask extends Worker 
{
	private PriceEstimationPanel panel;

	ExportPriceListsTask(PriceEstimationPanel panel, Component component)
	{
		super(component);
		this.panel = panel;
	}

	@Override
	public final void work()
	{
		BitSet bS = new BitSet();
		panel.table.collectSelected(bS, true);
		WinPrice.getInstance2().database.exportPriceLists(bS);
		panel.refresh();
	}
	
}

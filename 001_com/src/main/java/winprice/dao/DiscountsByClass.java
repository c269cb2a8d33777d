/*
 * Form holding a row of three discount values for each of Discount.VALUE_COUNT entries, edited as
 * a multiline text field; the constructor allocates every row.
 */
package winprice.dao;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import winprice.Discount;

public class DiscountsByClass {
	@Data(control=Ctrl.TextField, enumType=Discount.Values.class, maximum=10, multiline=true)
	public double[][] discount = new double[Discount.VALUE_COUNT][];

	public DiscountsByClass() {
		for (int i = 0; i < Discount.VALUE_COUNT; i++)
			discount[i] = new double[3];
	}
}

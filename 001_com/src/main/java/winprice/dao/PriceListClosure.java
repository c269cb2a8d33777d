package winprice.dao;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.Data.Ctrl;

import winprice.Discount;

public class PriceListClosure {
	@Data(control=Ctrl.TextField, enumClass=Discount.Values.class, maxValue=10, tableLayout=true, decimals=1)
	public double[][] discount = new double[Discount.tierCount][];

	public PriceListClosure() {
		for (int i = 0; i < Discount.tierCount; i++)
			discount[i] = new double[3];
	}
}

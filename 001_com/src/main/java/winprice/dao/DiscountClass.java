/*
 * Discount class with an integer key mapped to column "id" and a description, which is also its
 * display text.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.table.Column;

@DbMapping
public class DiscountClass {
	
	@Column(name="id", key=Column.Key.key)
	public int idD;
	public String descr;

	public DiscountClass() {}

	public DiscountClass(int idD, String descr) {
		this.idD = idD;
		this.descr = descr;
	}

	@Override
	public String toString() {
		return descr;
	}
}

/*
 * Discount values for one class id and series pair, both of which are keys. The constructor stores
 * the caller's array itself, not a copy.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;

@DbMapping
public class Discounts {
	
	@Column(key=Key.key)
	public int classId;
	@Column(key=Key.key)
	public String series;
	@Column(name="vals", process=Column.Process.doubleArr)
	public double[] discounts = new double[3];
	
	public Discounts() {}

	public Discounts(int id, String str, double[] value) {
		classId = id;
		series = str;
		discounts = value;
	}

}

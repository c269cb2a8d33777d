package winprice;

import com.mirivia.swingEx.table.TableData;

/** A row of an estimation page: an item or one of its optionals */
public interface EstimationItem extends TableData {

	@Override
	Object getValue(int column) throws NoSuchMethodException;

	/** @return true if the row can be edited by the user */
	boolean isSelectable();
}

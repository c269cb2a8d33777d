/*
 * Icon list whose cells are fixed at 60 by 80 pixels, so every thumbnail gets an equal,
 * taller-than-wide slot.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.IndentedItem;

public class ThumbnailList<T extends IndentedItem> extends IconList<T> {

	public ThumbnailList(boolean withAllColumn) {
		super(withAllColumn);
		
		getList().setFixedCellWidth(60);
		getList().setFixedCellHeight(80);
	}
	
}

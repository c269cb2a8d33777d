/*
 * Record type that can also copy a chosen subset of its fields, selected by a flag.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;

public interface RecordCT extends RecordItem {
	void copyPart(RecordItem to, boolean bAllCosts);
}

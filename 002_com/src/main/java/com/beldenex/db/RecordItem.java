/*
 * Record held in a RecordSet; KeyEx.update passes the incoming record to accept.
 */
package com.beldenex.db;

public interface RecordItem {
	public void accept(RecordItem context);
}

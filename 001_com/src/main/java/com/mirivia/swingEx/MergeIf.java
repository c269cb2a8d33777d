/*
 * Contract: consume an input stream and describe each Strings constant.
 */
package com.mirivia.swingEx;

import java.io.IOException;

public interface MergeIf {
	enum Strings {
		file, nodb, update
	}
	void process(java.io.InputStream arg0) throws IOException;
	String describe(Strings arg0);
}

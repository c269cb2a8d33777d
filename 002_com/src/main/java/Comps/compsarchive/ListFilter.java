/*
 * Accepts or rejects lists of item names, optionally excluding, and exposes a title.
 */
package Comps.compsarchive;

import java.util.List;

public interface ListFilter {
	boolean accept(List<String> itemNames, boolean exclude);
	String getTitle();
}

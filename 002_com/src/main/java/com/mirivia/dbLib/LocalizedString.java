/*
 * Maps language keys to text; toString returns the entry for the running application's language,
 * or null when that language has none.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;

import java.util.HashMap;

public class LocalizedString extends HashMap<String, String> {

	static final long serialVersionUID = 1L;
	/**
	 * Restituisce la stringa in lingua dell'applicazione.
	 */
	@Override
	public String toString() {
		return get(AppFrame.getInstance().getLanguage());
	}
}

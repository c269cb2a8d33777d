/*
 * Keeps one dictionary per language code, each mapping internal text to displayed text, with a
 * selected language that translate, setText and load use. save walks the "it" dictionary and
 * writes each key, its "it" text and its selected-language translation as a tab-separated line,
 * with newlines swapped for a marker character; load reads that layout back.
 */
package com.beldenex.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class In18Description extends HashMap<String, HashMap<String, String>> {
	
	static final long serialVersionUID = 4536338074355382431L;
	private static final String lineSeparator = System.getProperty("line.separator");
	private static final String RETORNO_DE_CARRO = new Character((char) 182).toString();

	/**
	 * Starts as "it", the dictionary createDefault inserts.
	 */
	private String language = "it";
	
	public static In18Description createDefault() {
		In18Description result = new In18Description();
		result.put("it", new HashMap<String, String>());
		return result;
	}

	/**
	 * An absent language is added empty when createIfNotExists; otherwise selection falls back to
	 * "en" if present, else "it". Example: "fr" with neither "fr" nor "en" stored ends on "it".
	 */
	public final void selectLanguage(String sel, boolean createIfNotExists) {
		this.language = sel;
		if (!containsKey(language)) {
			if (createIfNotExists)
				put(sel, new HashMap<String, String>());
			else if (containsKey("en"))
				language = "en";
			else
				language = "it";
		}
	}


	public final void load(String path) throws IOException {
		HashMap<String, String> dic = get(language);
		try (FileReader fr = new FileReader(path); BufferedReader br = new BufferedReader(fr)) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] value = line.split("\t");
				// Lines lacking exactly three fields are skipped; the third field becomes the
				// value for the first, and the middle one is ignored.
				if (value.length == 3) {
					dic.put(value[0], value[2].replaceAll(RETORNO_DE_CARRO, "\n"));
				}
			}
		}
		put(language, dic);
	}
	
	public final void save(String path, Condition condition) throws IOException {
		try (FileWriter fw = new FileWriter(path, false)) {
			String internal;
			String external;
			HashMap<String, String> dic = get("it");
			for (Map.Entry<String, String> entry : dic.entrySet()) {
				internal = entry.getKey();
				external = entry.getValue();
				// Null values become empty fields so each line keeps three columns.
				external = (external==null? "" : external.replaceAll("\n", RETORNO_DE_CARRO));
				String translation = translate(internal);
				translation = (translation==null? "" : translation.replaceAll("\n", RETORNO_DE_CARRO));
				fw.write(internal + "\t" + external + "\t" + translation + lineSeparator);
			}
		}
	}

	
	/** 
	 * Solicitud de traducción de un item escrito originalmente en italiano.
	 */
	public final String translate(String text) {
		HashMap<String, String> dic = get(language);
		String internal = text;
		String external = dic.get(internal);
		// A missing entry yields an empty string, not null.
		if (external == null) {
			external = "";
		}
		
		return external;
	}
	
	/**
	 * Establece la conversión del texto de entrada al texto del lenguaje actual
	 * @param internal
	 * @param external
	 */
	public final void setText(String internal, String external) {
		HashMap<String, String> dic = get(language);
		
		dic.put(internal, external);
	}

	/**
	 * copia los valores de la clave de una storage externo
	 * @param key
	 * @param storage
	 */
	public final void copyKey(String key, In18Description storage) {
		
		for (Map.Entry<String, HashMap<String, String>> langData : storage.entrySet()) {
			if(get(langData.getKey()) == null) {
				put(langData.getKey(), new HashMap<String, String>());
			}
			
			get(langData.getKey()).put(key, langData.getValue().get(key));
		}
	}

}

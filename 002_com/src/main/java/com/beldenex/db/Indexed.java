package com.beldenex.db;

/** 
 * Elemento comparable que se registra en un index del database; puede tener un
 * elemento vinculado en otro index de agrupación.
 */
public interface Indexed<K extends Enum<K>> extends Comparable<Indexed<K>> {
	
	/**
	 * @return el elemento vinculado, o null
	 */
	default Indexed<K> getLinked() {
		// Default: no linked item, so only the item's own index is touched.
		return null;
	}


	/**
	 * Retorna el index de agrupación del registro linked, se retorna null si no tiene linked registros
	 * @return K el index de agrupación
	 */
	default K getGroupKey() {
		return null;
	}


}

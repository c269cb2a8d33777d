package com.mirivia.swingEx.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Descrive come un campo appare nelle colonne di una tabella
 * ({@link TableModelSb}) e di un database ({@link com.mirivia.dbLib.DbTable}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * Ruolo del campo nella chiave del record
	 */
	enum Key {
		/** non fa parte della chiave */
		none,
		/** parte della chiave */
		key,
		/** chiave generata dal database (autoincrement) */
		generated,
		/** versione del record: non viene riscritta */
		version
	}

	/**
	 * Conversione del valore del campo nella colonna del database
	 */
	enum Process {
		/** nessuna conversione */
		no,
		/** {@link com.mirivia.dbLib.DbDescription} come testo */
		descr,
		/** oggetto serializzato */
		objects,
		/** long[] come blob */
		longArr,
		/** double[] come blob */
		doubleArr,
		/** double[][] come blob */
		doubleMat
	}

	/**
	 * Nome della colonna nel database; per default il nome del campo
	 */
	String name() default "";

	Key key() default Key.none;

	/**
	 * Il campo non appare fra le colonne della tabella
	 */
	boolean hidden() default false;

	/**
	 * Numero di colonne della tabella occupate dal campo: un array ne occupa
	 * una per elemento
	 */
	int size() default 1;

	Process process() default Process.no;

	/**
	 * Il campo è un insieme di flag
	 */
	boolean flagList() default false;
}

package com.beldenex.db;

import java.util.ArrayList;

/** 
 * Referencia a la estructura genérica de almacenamiento de registros.
 */
public class RecordSet extends ArrayList<RecordItem> {
	static final long serialVersionUID = 1L;
	
}

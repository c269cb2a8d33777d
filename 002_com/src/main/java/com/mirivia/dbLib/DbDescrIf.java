package com.mirivia.dbLib;

import com.mirivia.swingEx.table.TableData;

/**
 * Interfaccia dei {@link TableData} che hanno una descrizione.
 */
public interface DbDescrIf extends TableData
{
}

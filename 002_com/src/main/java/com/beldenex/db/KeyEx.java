package com.beldenex.db;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Key that also points at a record, by position offset, in the record set for recordType().
 */
public abstract class KeyEx<K extends Enum<K>, R extends Enum<R>> extends KeyId<K, R> {
	static final long serialVersionUID = 1L;

	private int offset;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Offset is written before the superclass fields; readExternal must read in the same
		// order.
		out.writeInt(offset);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		offset = in.readInt();
		super.readExternal(in);
	}

	
	/**
	 * @return the Offset
	 */
	public final int getOffset() {
		return this.offset;
	}

	/**
	 * @param offset The Offset to set
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}


	/** 
	 * Agrega el record al recordset y guarda su posición como offset.
	 */
	public final void store(Database<K, R> database, RecordItem record) {
		// Offset comes from indexOf, which uses equals, so an equal record already in the set
		// makes offset point at that earlier one.
		getRecordSet(database).add(record);
		offset = getRecordSet(database).indexOf(record);
	}
	
	/**
	 * Resuelve el nombre de un objeto modelo de datos, que puede estar en referencia.<br>
	 * Es un nombre que debe estar en el idioma actual.
	 */
	public final String displayName(Database<K, R> database) {
		if (this instanceof TextKeyed) {
			return database.translate(((TextKeyed) this).getTextKey());
		} else {
			return id();
		}
	}

	
	/** 
	 * Aplica el record al record item actual y retorna el nombre a mostrar.
	 */
	public final String update(Database<K, R> database, RecordItem record) {
		// aplica el item
		getRecordSet(database).get(offset).accept(record);
		return displayName(database);
	}
	
	/**
	 * Desvincula del database, borrando el registro externo.<br>
	 * @param database
	 * @param remove Indica si el descendiente debe además desvincularse de los indices,
	 * 	ya que el orígen de la descendencia ha sido removido.
	 */
	final void detach(Database<K, R> database, boolean remove) {
		if (this instanceof TextKeyed) {
			// remueve el texto asociado
			String internal = ((TextKeyed) this).getTextKey();
			In18Description storage = database.translations;
			
			for (Map.Entry<String, HashMap<String, String>> langData : storage.entrySet()) {
				// The text key is removed from every language.
				langData.getValue().remove(internal);
			}

		}
		RecordSet recordSet = getRecordSet(database);
		// The slot is nulled rather than removed so later offsets keep their positions; the set is
		// shortened only when this was the last slot, and purge trims other trailing nulls.
		recordSet.set(offset, null);
		while (offset == recordSet.size()-1)
			recordSet.remove(offset);
		

		// With remove false the caller has already taken the key out of its index.
		if (remove)
			database.remove2(getIndexKind(), this);
	}
	
	@Override
	public final void unlink(Database<K, R> database) {
		detach(database, true);
	}

	/**
	 * Retorna el recordSet en el que consta el record item actual
	 * @param database el Database
	 * @return RecordSet el recordset del record item
	 */
	public final RecordSet getRecordSet(Database<K, R> database) {
		return database.records[recordType().ordinal()];
	}
	
	/**
	 * Retorna el record item actual
	 * @param database el Database
	 * @return RecordItem el record item
	 */
	public final RecordItem getRecord(Database<K, R> database) {
		return database.records[recordType().ordinal()].get(offset);
	}


	/**
	 * Indica el tipo de record item asociado a la cabeza
	 */
	@SuppressWarnings("rawtypes")
	protected abstract R recordType();


	
	/**
	 * Setea el recItem dentro de la key
	 * @param database el Database
	 * @param record el RecordItem que será asignado a la key
	 * @param text el texto con la traducción en el idioma actual, o null
	 * @param nuevo true si la key es nueva
	 */
	public final void set(Database<K, R> database, RecordItem record, String text, boolean nuevo) {
		// configuración de texto
		if (text != null)
			database.translations.setText(((TextKeyed) this).getTextKey(), text);
		
		// A new key is stored at the end of the record set and registered; an existing key
		// overwrites its slot in place.
		if (nuevo) {
			// apuntador
			store(database, record);
			// agrega el marcador
			database.addIfAbsent(getIndexKind(), this); 
		} else {
			getRecordSet(database).set(offset, record);
		}
	}




	
	
}

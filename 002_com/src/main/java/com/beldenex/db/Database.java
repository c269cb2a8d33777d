package com.beldenex.db;

import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Indexes and record sets live in arrays indexed by enum ordinal: an index for K lives at
 * indexes[k.ordinal()] and records for R at records[r.ordinal()]. The arrays must therefore be
 * sized to the enum constants given to create.
 */
public class Database<K extends Enum<K>, R extends Enum<R>> implements Externalizable {
	static final long serialVersionUID = 1L;
	
	Index<K>[] indexes;
	RecordSet[] records;
	public In18Description translations;

	/**
	 * Storage asociado a la database (persistencia)
	 */
	private transient StorageItem storage;	
	
	/**
	 * @return el Storage
	 */
	public final StorageItem getStorage() {
		return this.storage;
	}

	/**
	 * @param storage The Storage to set
	 */
	public final void setStorage(StorageItem storage) {
		this.storage = storage;
	}


	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(indexes);
		out.writeObject(records);
		out.writeObject(translations);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// Fields are read in the same order writeExternal wrote them; changing one order without
		// the other breaks existing files.
		indexes = (Index<K>[]) StorageFactory.readValue(in);
		records = (RecordSet[]) StorageFactory.readValue(in);
		translations = (In18Description) StorageFactory.readValue(in);
	}


	public final void setLanguage(String language, boolean createIfNotExists) {
		translations.selectLanguage(language, createIfNotExists);
	}
	
	public final Object[] getLanguages() {
		return translations.keySet().toArray();
	}

	/**
	 * Abre un storage para trabajar sobre el db
	 * Si el storage está siendo usado por otra instancia lo carga en read-only
	 * @throws StorageException
	 */
	public static Database open(StorageItem storage) throws StorageException {
		try {
			// When the storage is writable but the lock is held by another instance, it is opened
			// read-only instead of failing.
			if (storage.isWritable() && !storage.tryLock2()) {
				storage.setWritable(false);	// logra la apertura en read-only
			}
			Database result = (Database) storage.read();
			// storage.lastModified() is called here after reading, before the storage is attached
			// to the result.
			storage.lastModified();

			result.storage = storage;
			// An empty language is never present, so with createIfNotExists false this selects
			// "en" if present, else "it".
			result.setLanguage("", false);
			return result;
		} catch (StorageException de) {
			// Only a writable storage holds our lock, so only that one is unlocked before
			// rethrowing.
			if (storage.isWritable())
				storage.unlock();
			throw de;
		}
	}
	/**
	 * Indica true si la database está open en modo writable para esta instancia
	 */
	public final boolean isOpen() {
		// True only for a storage that is writable for this instance; a database opened read-only
		// reports false.
		return storage != null && storage.isWritable();
	}
	
	public final void create(StorageItem storage, K[] classes, R[] records) {
		this.storage = storage;
		try {
			if (this.storage.isWritable() && !this.storage.tryLock2()) {
				this.storage.setWritable(false);	// logra la apertura en read-only
			}
		} catch (StorageException de) {
			// If locking throws, the storage is unlocked and then forced read-only.
			this.storage.unlock();
			this.storage.setWritable(false);	// sin lock queda en read-only
		}

		// One empty index per K constant and one empty record set per R constant; the arrays are
		// filled in place.
		this.indexes = new Index[classes.length];
		this.records = new RecordSet[records.length];
		
		Arrays.setAll(indexes, i->new Index<K>());
		Arrays.setAll(this.records, i->new RecordSet());
		translations = In18Description.createDefault();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		
		int counter = 0;
		for (Index index: indexes) {
			s.append("Index ").append(counter).append(" ")
				.append(index.size()).append(System.lineSeparator());
			
			counter++;
		}
		
		counter = 0;
		for (RecordSet rs: records) {
			s.append("Record ").append(counter).append(" ")
				.append(rs.size()).append(System.lineSeparator());
			
			counter++;
		}
		
		return s.toString();
	}
	

	/**
	 * Vacía totalmente la base de datos, para poder recomezar la carga
	 */
	public final void release() {
		if (storage != null) {		// es posible no tener storage
			storage.unlock();
		}
		
		for (Index<K> r: indexes) {
			Index<K> index = r;
			index.clear();
		}

		for (RecordSet r: records) {
			RecordSet rs = r;
			rs.clear();
			// trimToSize releases the backing capacity of each emptied record set.
			rs.trimToSize();
		}
		
		translations.clear();
	}
	

	/** 
	 * Solicitud de traducción de un item escrito originalmente en italiano.
	 */
	public final String translate(String text) {
		return translations.translate(text);
	}

	
	/**
	 * Renombra la clave en todos los lenguajes manteniendo el texto previo.
	 * @param newKey
	 * @param oldKey
	 */
	public final void renameKey(String newKey, String oldKey) {
		for (Map.Entry<String, HashMap<String, String>> langData : translations.entrySet()) {
			if (translations.get(langData.getKey()) == null) {
				translations.put(langData.getKey(), new HashMap<String, String>());
			}
			// If oldKey is absent in a language, newKey is stored there with a null value.
			translations.get(langData.getKey()).put(newKey, translations.get(langData.getKey()).remove(oldKey));
		}
	}

	/**
	 * Establece el texto de la clave en todos los lenguajes.
	 */
	public final void addTranslation(String originText, String newText) {
		// The same text is stored under originText in every language.
		for (Map.Entry<String, HashMap<String, String>> langData : translations.entrySet()) {
			if (translations.get(langData.getKey()) == null) {
				translations.put(langData.getKey(), new HashMap<String, String>());
			}
			translations.get(langData.getKey()).put(originText, newText);
		}
	}
	
	/** 
	 * Realiza el proceso de grabación de datos.
	 * @throws StorageException 
	 */
	public final void close() throws StorageException {
		// A read-only or storage-less database writes nothing; the object is written before the
		// lock is released.
		if (storage != null && storage.isWritable()) {		// es posible no tener storage
			storage.writeObject(this);
			storage.unlock();
		}
	}
	
	/**
	 * Vacía el index de agrupación de la clave y lo vuelve a cargar con los
	 * items vinculados de los registros indexados.
	 * @param key
	 */
	public final void removeKey(KeyId<K, R> key) {
		// Rebuilds the group index from scratch: cleared first, then refilled from the linked
		// items of every entry in the key's index kind.
		K keyType = key.getGroupKey();
		clearIndex(keyType);
		
		// cicla en los items indexados y registra sus vinculados
		Iterator<Indexed<K>> iterator = entriesOf(key.getIndexKind());
		while (iterator.hasNext()) {
			Indexed<K> item = iterator.next();
			indexes[keyType.ordinal()].addIfAbsent(item.getLinked());
		}
	}
	
	/**
	 * The linked item goes into the index named by the item's group key, not into type; both
	 * entries replace equal ones already present.
	 */
	public final void add(K type, Indexed<K> item) {
		Indexed<K> linked;
		if ((linked = item.getLinked()) != null)
			indexes[item.getGroupKey().ordinal()].replace(linked);
		
		indexes[type.ordinal()].replace(item);
	}
	
	/**
	 * Returns only whether the item itself was new; whether the linked item was already present is
	 * not reported.
	 */
	public final boolean addIfAbsent(K type, Indexed<K> item) {
		Indexed<K> linked;
		if ((linked = item.getLinked()) != null)
			indexes[item.getGroupKey().ordinal()].addIfAbsent(linked);
		
		return indexes[type.ordinal()].addIfAbsent(item);
	}
	
	public final <T extends KeyId<K, R>> Iterator<T> search(T lookup, Comparator<? super Indexed<K>> comparator) {
		// all iterates the whole index; restrict stops at the first entry the given comparator
		// does not match; any other mode stops using the index's own comparator.
		switch (lookup.lookupMode()) {

		case all:
			return entriesOf(lookup.getIndexKind());
		case restrict:
			Index<K> index = indexes[lookup.getIndexKind().ordinal()];
			return index.new KeyMatchIterator<T>(lookup, comparator);
		default: //one
			index = indexes[lookup.getIndexKind().ordinal()];
			return index.new KeyMatchIterator<T>(lookup, index.comparator());
		}
	}
	
	public final <T extends KeyId<K, R>> Iterator<T> iterate(T key) {
		return search(key, key.getComparator());
	}
	
	public final Indexed<K> find(K type, Indexed<K> item) {
		Index<K> index = indexes[type.ordinal()];
		return index.find(item, index.comparator());
	}
	
	public final <T extends KeyId<K, R>> List<T> findAll(T key) {
		List<T> list = new ArrayList<>();
		indexes[key.getIndexKind().ordinal()].collectMatches(key, list, key.getComparator());
		return list;
		}
	
	@SuppressWarnings("unchecked") 
	public final <T extends Indexed<K>> Iterator<T> entriesOf(K kind) {
		return (Iterator<T>)indexes[kind.ordinal()].iterator();
	}
	
	public final void remove2(K key, Indexed<K> indexed) {
		indexes[key.ordinal()].remove(indexed);
		
		Indexed<K> linked;
		if ((linked = indexed.getLinked()) != null)
			indexes[indexed.getGroupKey().ordinal()].remove(linked);
	}
	
	/**
	 * Indica si el index está vacío, sin visitar registros
	 * @param kind
	 */
	public final boolean isIndexEmpty(K kind) {
		return indexes[kind.ordinal()].isEmpty();
	}

	/**
	 * Indica la cantidad de items de un tipo en la base de datos.
	 */
	public final int sizeOf(K kind) {
		return indexes[kind.ordinal()].size();
	}
	
	public final void clearIndex(K key) {
		indexes[key.ordinal()].clear();
	}

	/**
	 * Vacía la lista de los registros de headers libres del final. Para el caso en que los 
	 * headers nunca se eliminaron porque todavía había registros activos por debajo.
	 */
	public void purge() {
		for (RecordSet rs: records) {
			// Walks back from the end and stops at the first non-null slot, so null slots in the
			// middle keep their positions and offsets stay valid.
			for (int i=rs.size()-1; i>=0 && rs.get(i)==null; i--)
				rs.remove(i);
		}
	}
}

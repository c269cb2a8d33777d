package com.beldenex.db;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class KeyId<K extends Enum<K>, R extends Enum<R>> implements Indexed<K>, Externalizable {
	static final long serialVersionUID = 1L;
	
    /**
     * Compares only by id; it casts both arguments to KeyId, so it works only on KeyId entries.
     */
    private static Comparator<Indexed> ID_COMPARATOR = (e1, e2)-> {
		KeyId p1 = (KeyId) e1;
		KeyId p2 = (KeyId) e2;
		return p1.m_id.compareTo(p2.m_id);
	};
	
	private String m_id;

	
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_id);
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		m_id = (String) in.readObject();
	}

	
	/**
	 * @return el id
	 */
	public final String id() {
		return m_id;
	}

	/**
	 * Retorna el id; un descendiente puede redefinirlo.
	 */
	public String getRawId() {
		return m_id;
	}
	
	/**
	 * @param m_id el id
	 */
	public final void setId(String m_id) {
		this.m_id = m_id;
	}

	
	public int compareId(Indexed<K> other) {
    	KeyId otherKeyId = (KeyId) other;
		return m_id.compareTo(otherKeyId.m_id);
	}
	/**
	 * Modo de búsqueda: restrict si hay id, all si no lo hay.
	 */
	protected Get lookupMode() {
		// A null or empty id means no filter, so search returns every entry of the index.
		return (m_id == null || m_id.isEmpty())? Get.all : Get.restrict;
	}

	protected Comparator<? super Indexed<K>> getComparator() {
		return ID_COMPARATOR;
	}

	public final Indexed findFirst2(Database<K, R> database) {
		return findWith(database, ID_COMPARATOR);
	}
	
	public final void renameAll(Database<K, R> database, String toId) {
		List<? extends Indexed<K>> list = database.findAll(this);
		for (Indexed<K> indexed : list) {
			KeyId<K, R> lookup = (KeyId<K, R>) indexed;
			// Taken out before the id changes, since the TreeSet position depends on it; it is
			// then added back under the new id.
			database.remove2(getIndexKind(), lookup);
			lookup.m_id = toId;
			lookup.isRegistered(database);
		}
	}
	
	/**
	 * Obtiene el primer elemento en la db que compara igual con this según el comparator.
	 * @param database
	 * @param comparator
	 */
	public final Indexed findWith(Database<K, R> database, Comparator<? super Indexed<K>> comparator) {
		return database.indexes[getIndexKind().ordinal()].find(this, comparator);
	}
	
	/**
	 * Obtiene un elemento exactamente idéntico
	 * @param database
	 */
	public final Indexed findIdentical(Database<K, R> database) {
		return database.find(getIndexKind(), this);
	}
	
	/**
        * Establece el registro en el repository correspondiente
        */
	public final boolean isRegistered(Database<K, R> database) {
		return database.addIfAbsent(getIndexKind(), this);
	}
	
	/**
	 * Desvincula del database, pero no afecta ningún descendiente.
	 * @param database
	 */
	public void unlink(Database<K, R> database) {
		database.remove2(getIndexKind(), this);
	}
	
	/**
	 * Retira de la db todos los elementos que comparan igual con this
	 */
	public final void removeAll(Database<K, R> database) {
		Indexed<K> todelete;
		// Repeats until find reports no match, removing each one with its linked item and, for
		// KeyEx, its record slot.
		while ((todelete = database.indexes[getIndexKind().ordinal()].find(this, getComparator())) != null) {
			database.indexes[getIndexKind().ordinal()].remove(todelete);
			if (todelete instanceof KeyEx) {
				KeyEx<K, R> descendiente = (KeyEx<K, R>) todelete;
				// desvincula el descendiente del database, pronunciándolo en desuso
				descendiente.detach(database, false);
			}
			Indexed<K> linked = todelete.getLinked();
			if (linked != null)
				database.indexes[todelete.getGroupKey().ordinal()].remove(linked);
		}
	}
	
	public final boolean isIn(Database<K, R> database) {
		return database.indexes[getIndexKind().ordinal()].contains(this);
	}

	
	/**
	 * Indica el index en el que se registra la clave.
	 */
	public abstract K getIndexKind();

	/**
	 * Natural order delegates to compareId, so a subclass that overrides compareId changes where
	 * entries sort.
	 */
	@Override
	public int compareTo(Indexed<K> o) {
		return compareId(o);
	}

	public enum Get {
		all,
		restrict,
		one;
	}

}

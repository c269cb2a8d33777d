package com.mirivia.swingEx.table;

import com.mirivia.swingEx.dialogs.ValidationException;

import java.util.Objects;

/**
 * Dato di una riga di {@link TableModelSb}.
 * Le colonne che la classe non gestisce da sé (i metodi lanciano
 * {@link NoSuchMethodException}) sono lette e scritte nei campi per
 * riflessione, vedi {@link FieldsInfo}.
 */
public interface TableData {
	/**
	 * @param col colonna desiderata
	 * @return valore da visualizzare nella colonna
	 * @throws NoSuchMethodException se la colonna va letta dai campi
	 */
	default Object getValue(int col) throws NoSuchMethodException {
		throw new NoSuchMethodException();
	}

	/**
	 * @param col colonna modificata
	 * @param value nuovo valore
	 * @throws NoSuchMethodException se la colonna va scritta nei campi
	 * @throws ValidationException valore non valido
	 */
	default void setValue(int col, Object value) throws NoSuchMethodException, ValidationException {
		throw new NoSuchMethodException();
	}

	/**
	 * Riga formata da un solo valore, visualizzato nella colonna 0.
	 * Due righe sono uguali se i loro valori sono uguali.
	 */
	class Wrapper<T> implements TableData {
		private T value;

		public Wrapper(T value) {
			this.value = value;
		}

		public final T get() {
			return value;
		}

		public final void set(T value) {
			this.value = value;
		}

		@Override
		public Object getValue(int col) throws NoSuchMethodException {
			if (col != 0)
				throw new NoSuchMethodException();
			return value;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void setValue(int col, Object value) throws NoSuchMethodException {
			if (col != 0)
				throw new NoSuchMethodException();
			this.value = (T) value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Wrapper && Objects.equals(value, ((Wrapper<?>) o).value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}
	}
}

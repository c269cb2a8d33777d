package com.mirivia.swingEx.table;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.utils.Utils;

import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Campi di una classe di dati visti come colonne: quelle di una tabella
 * (i campi non nascosti, nell'ordine di dichiarazione, prima quelli della
 * classe e poi quelli delle superclassi; un campo occupa {@link Column#size()}
 * colonne) e quelle di un database (tutti i campi, prima quelli visibili,
 * vedi {@link ColumnInfo}).
 * I campi statici, sintetici e transient non sono colonne.
 */
public final class FieldsInfo {
	/**
	 * One description per class, built once; computeIfAbsent stops concurrent first calls from
	 * building it twice.
	 */
	private static final Map<Class<?>, FieldsInfo> cache = new ConcurrentHashMap<>();

	/**
	 * Tipo del valore di un campo
	 */
	public enum Classes {
		BOOL, INTEGER, DOUBLE, SHORT, BYTE, LONG, DATE, LDATETIME, LDATE, POINT, RPOINT, ENUM, OTHER;

		/**
		 * @param c classe del campo
		 * @return tipo corrispondente; i tipi numerici e booleani sono solo quelli primitivi
		 */
		public static Classes fromClass(Class<?> c) {
			// A null class falls through to OTHER, and so do boxed types such as Integer.
			if (c == boolean.class)
				return BOOL;
			else if (c == int.class)
				return INTEGER;
			else if (c == double.class)
				return DOUBLE;
			else if (c == short.class)
				return SHORT;
			else if (c == byte.class)
				return BYTE;
			else if (c == long.class)
				return LONG;
			else if (c == Date.class)
				return DATE;
			else if (c == LocalDateTime.class)
				return LDATETIME;
			else if (c == LocalDate.class)
				return LDATE;
			else if (c == Point.class)
				return POINT;
			else if (c == RealPoint.class)
				return RPOINT;
			else if (c != null && c.isEnum())
				return ENUM;
			return OTHER;
		}
	}

	/**
	 * Un campo come colonna del database
	 */
	public static final class ColumnInfo {
		private final Field field;
		private final Column column;
		private final boolean ignored;

		ColumnInfo(Field field, boolean ignored) {
			this.field = field;
			this.column = field.getAnnotation(Column.class);
			this.ignored = ignored;
			// Lets get and set reach the private fields of the data class.
			field.setAccessible(true);
		}

		public Field getField() {
			return field;
		}

		/**
		 * @return nome della colonna: {@link Column#name()} o il nome del campo
		 */
		public String getName() {
			// An empty name in the annotation means the field name is used.
			return column == null || column.name().isEmpty() ? field.getName() : column.name();
		}

		private Column.Key key() {
			return column == null ? Column.Key.none : column.key();
		}

		public boolean isKey() {
			// A generated key also counts as a key, so it appears in getKeys.
			return key() == Column.Key.key || key() == Column.Key.generated;
		}

		public boolean isAutoIncrement() {
			return key() == Column.Key.generated;
		}

		public boolean isVersion() {
			return key() == Column.Key.version;
		}

		/**
		 * @return true se il campo non è una colonna propria (campo di join)
		 */
		public boolean isIgnored() {
			return ignored;
		}

		boolean isHidden() {
			return column != null && column.hidden();
		}

		/**
		 * @return numero di colonne della tabella occupate dal campo
		 */
		int span() {
			return column == null ? 1 : column.size();
		}

		public Classes getKind() {
			return Classes.fromClass(field.getType());
		}

		public Column.Process getProcess() {
			return column == null ? Column.Process.no : column.process();
		}

		/**
		 * @return numero di colonne del database occupate dal campo
		 */
		public int size() {
			return getKind() == Classes.POINT || getKind() == Classes.RPOINT ? 2 : 1;
		}

		/**
		 * Aggiunge i nomi delle colonne del database: un punto ne ha due, con
		 * suffisso x e y.
		 */
		public void addColumnNames(List<String> names) {
			// Example: a Point field named pos gives the columns posx and posy.
			if (size() == 2) {
				names.add(getName() + "x");
				names.add(getName() + "y");
			} else
				names.add(getName());
		}
	}

	/**
	 * Un campo che contiene i record di un'altra tabella, marcato da
	 * {@link TableField}: la sua label è la colonna di collegamento.
	 */
	public static final class JoinInfo {
		private final Field field;
		private final String joinColumn;

		JoinInfo(Field field, TableField tf) {
			this.field = field;
			this.joinColumn = tf.label();
			field.setAccessible(true);
		}

		public boolean isList() {
			return List.class.isAssignableFrom(field.getType());
		}

		public boolean isSingle() {
			return !isList();
		}

		public String getJoinColumn() {
			return joinColumn;
		}

		/**
		 * @return classe dei record collegati: quella degli elementi per una lista
		 */
		public Class<?> getType() {
			if (isList()) {
				Type t = field.getGenericType();
				if (t instanceof ParameterizedType) {
					// A raw List, or a wildcard or type-variable argument, falls back to the
					// field's own type.
					Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
					if (arg instanceof Class)
						return (Class<?>) arg;
				}
			}
			return field.getType();
		}

		public Field getField() {
			return field;
		}
	}

	private final List<ColumnInfo> columns = new ArrayList<>();
	private final List<ColumnInfo> visible = new ArrayList<>();
	private final List<ColumnInfo> keys = new ArrayList<>();
	private JoinInfo join;

	private FieldsInfo(Class<?> clazz) {
		final List<ColumnInfo> others = new ArrayList<>();
		// i campi delle classi del JDK (Object, collezioni...) non sono colonne
		for (Class<?> c = clazz; c != null && !c.getName().startsWith("java."); c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic())
					continue;
				TableField tf = f.getAnnotation(TableField.class);
				// Only the first field marked TableField becomes the join; any later ones stay as
				// ignored columns.
				if (tf != null && join == null)
					join = new JoinInfo(f, tf);
				ColumnInfo ci = new ColumnInfo(f, tf != null);
				// Keys are collected whether they are visible or not.
				if (ci.isKey())
					keys.add(ci);
				if (!ci.isIgnored() && !ci.isHidden())
					visible.add(ci);
				else
					others.add(ci);
			}
		// le colonne della tabella vengono per prime, così l'indice di una
		// colonna della tabella è anche quello della sua colonna nel database
		columns.addAll(visible);
		columns.addAll(others);
	}

	/**
	 * @param clazz classe dei dati
	 * @return descrizione dei campi della classe
	 */
	public static FieldsInfo of(Class<?> clazz) {
		// A null class returns null rather than failing, because ConcurrentHashMap rejects null
		// keys.
		if (clazz == null)
			return null;
		return cache.computeIfAbsent(clazz, FieldsInfo::new);
	}

	/**
	 * @return tutti i campi: prima quelli delle colonne della tabella, poi quelli nascosti
	 */
	public List<ColumnInfo> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	/**
	 * @return i campi della chiave, nell'ordine di dichiarazione
	 */
	public List<ColumnInfo> getKeys() {
		return Collections.unmodifiableList(keys);
	}

	/**
	 * @return campo di join, o null
	 */
	public JoinInfo getJoin() {
		return join;
	}

	public Optional<ColumnInfo> getGeneratedKey() {
		// Only the first generated key in column order is returned.
		return columns.stream().filter(c -> c.isAutoIncrement()).findFirst();
	}

	/**
	 * @param col colonna della tabella
	 * @param index riceve l'indice dell'elemento per un campo array su più colonne, se no -1
	 * @return campo della colonna, o null
	 */
	private ColumnInfo visibleColumn(int col, int[] index) {
		// Example: visible fields with spans 1, 3 and 1 cover table columns 0, 1 to 3 and 4; col 2
		// gives the second field with index 1 if it is an array, and col 5 gives null.
		int start = 0;
		for (ColumnInfo ci : visible) {
			if (col < start + ci.span()) {
				// A multi-column field that is not an array reports -1, so each of its columns
				// uses the whole value.
				index[0] = ci.span() > 1 && ci.getField().getType().isArray() ? col - start : -1;
				return ci;
			}
			start += ci.span();
		}
		return null;
	}

	/**
	 * @param row dato della riga
	 * @param col colonna della tabella
	 * @return valore della colonna: quello dato da {@link TableData#getValue(int)}, se no quello del campo
	 */
	public Object getValue(Object row, int col) throws IllegalAccessException {
		// A TableData row answers for the column itself; NoSuchMethodException means it leaves
		// that column to the field.
		if (row instanceof TableData)
			try {
				return ((TableData) row).getValue(col);
			} catch (NoSuchMethodException e) {
				// valore letto dal campo
			}
		final int[] index = new int[1];
		final ColumnInfo ci = visibleColumn(col, index);
		if (ci == null)
			return null;
		Object v = ci.getField().get(row);
		if (index[0] >= 0)
			return v == null || index[0] >= Array.getLength(v) ? null : Array.get(v, index[0]);
		return v;
	}

	/**
	 * Scrive il valore di una colonna: con {@link TableData#setValue(int, Object)},
	 * se no nel campo, convertendo il testo in numero o booleano.
	 * @return false se la colonna non corrisponde ad alcun campo
	 */
	public boolean setValue(Object row, Object value, int col) throws IllegalAccessException, ValidationException {
		if (row instanceof TableData)
			try {
				((TableData) row).setValue(col, value);
				return true;
			} catch (NoSuchMethodException e) {
				// valore scritto nel campo
			}
		final int[] index = new int[1];
		final ColumnInfo ci = visibleColumn(col, index);
		if (ci == null)
			return false;
		final Field f = ci.getField();
		if (index[0] >= 0) {
			Object array = f.get(row);
			// A missing array or an index past its end reports false; the array is never grown.
			if (array == null || index[0] >= Array.getLength(array))
				return false;
			// Array elements are converted to the component type, not to the array type.
			Array.set(array, index[0], convert(value, f.getType().getComponentType()));
		} else
			f.set(row, convert(value, f.getType()));
		return true;
	}

	private static Object convert(Object value, Class<?> type) throws ValidationException {
		// Only strings are converted; any other value is stored as given, and a mismatched type
		// fails in Field.set.
		if (!(value instanceof String))
			return value;
		// Text is trimmed first, so " 12 " becomes 12.
		final String s = ((String) value).trim();
		try {
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(s);
			else if (type == short.class || type == Short.class)
				return Short.valueOf(s);
			else if (type == byte.class || type == Byte.class)
				return Byte.valueOf(s);
			else if (type == long.class || type == Long.class)
				return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// Text that does not parse, or a number out of range for the type, becomes a
			// ValidationException.
			throw new ValidationException(e.getMessage());
		}
		// Boolean.valueOf never fails: any text other than "true", ignoring case, gives false.
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s);
		else if (type == double.class || type == Double.class)
			try {
				return Utils.parseDouble(s);
			} catch (ParseException e) {
				throw new ValidationException(e.getMessage());
			}
		// Other types, strings and enums among them, receive the text unchanged.
		return value;
	}
}

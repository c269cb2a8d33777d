/*
 * Maps one Java class to one SQL table, using the column metadata from FieldsInfo to build INSERT,
 * UPDATE, DELETE and SELECT statements. bindColumn writes entity fields into statement parameters
 * and readColumns reads result columns back into fields. Both share an AtomicInteger position with
 * their caller and advance it past each column, so a POINT or RPOINT field takes two positions.
 * store prepares its insert and update statements once and reuses them until a failure clears
 * them. queryList can join a related class's table through connection.mapperFor and folds
 * consecutive rows with the same key into one item.
 */
package com.mirivia.dbLib;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.json.ReflectUtils;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.FieldsInfo;
import com.mirivia.utils.AppUtils;

import java.awt.Color;
import java.awt.Point;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Column order from FieldsInfo drives everything here: the SQL column lists and the bind and read
 * loops all walk fields.getColumns() in the same order, so parameter positions line up.
 */
public final class DbTable {
    private final Class<?> clazz;
    /**
     * Taken from a non-empty DbMapping alias and appended as ORDER BY in queryList; null means no
     * ordering clause.
     */
    private String orderBy;
    private final DbConnection connection;
    /**
     * Prepared lazily by store and reused on later calls; store sets both back to null when a call
     * fails, so they are prepared again next time.
     */
    private PreparedStatement insertStatement = null;
    private PreparedStatement updateStatement = null;
    private final String tableName;
    private final FieldsInfo fields;

    /**
     * The table name is the class's simple name unless DbMapping gives a non-empty name; a
     * non-empty alias becomes the default ordering.
     */
    DbTable(DbConnection connection, Class<?> clazz) {
	DbMapping m;
	String tName;
        this.connection = connection;
	this.clazz = clazz;
	if ((m = clazz.getAnnotation(DbMapping.class)) != null) {
	    tName = clazz.getSimpleName();
	    if (!m.name().isEmpty()) {
		tName = m.name();
	    }
	    if (!m.alias().isEmpty()) {
		orderBy = m.alias();
	    }
	} else {
	    tName = clazz.getSimpleName();
	}
	this.tableName = tName;
	this.fields = FieldsInfo.of(this.clazz);
    }

    /**
     * Reads only the first key field; returns null when there is no key or reflection access
     * fails.
     */
    private Object keyValue(Object entity) {
	return fields.getKeys().stream().map(f -> {
	    try {
		f.getField().setAccessible(true);
		return f.getField().get(entity);
	    } catch (IllegalArgumentException | IllegalAccessException ex) {
		return null;
	    }
	}).findFirst().orElse(null);
    }

    /**
     * Each key field appends its own column names, so one field may add more than one name.
     */
    private List<String> keyColumns() {
	List<String> l = new ArrayList<>();
	fields.getKeys().forEach(f -> f.addColumnNames(l));
	return l;
    }

    /**
     * Ignored columns are always left out, and the flags also drop keys, auto-increment or version
     * columns. With appendJoin, a single join adds its join column last, which matches store
     * binding the related key after the regular columns.
     */
    private List<String> columnNames(boolean appendJoin, boolean excludeKey, boolean excludeAutoKey, boolean excludeVersion) {
	final List<String> l = new ArrayList<>();
	fields.getColumns().stream().filter(f -> !(f.isIgnored() || (excludeKey && f.isKey()) || (excludeAutoKey && f.isAutoIncrement()) || (excludeVersion && f.isVersion()))).forEach(f -> f.addColumnNames(l));
	if (appendJoin) {
	    Optional.ofNullable(fields.getJoin()).ifPresent(join -> {
		if (join.isSingle()) {
		    l.add(join.getJoinColumn());
		}
	    });
	}
	return l;
    }

    /**
     * Binds one field at the caller's position and then advances the shared counter, so the next
     * column lands on the next placeholder. Example: a POINT at position 3 binds x at 3 and y at
     * 4, leaving the counter at 5. When reflection fails, the counter still advances, so later
     * parameters keep their positions.
     */
    private void bindColumn(PreparedStatement stmt, AtomicInteger ind, Object entity, FieldsInfo.ColumnInfo column) throws SQLException {
	try {
	    final Field f;
	    (f = column.getField()).setAccessible(true);
	    switch (column.getKind()) {
		case BOOL -> stmt.setBoolean(ind.get(), f.getBoolean(entity));
		case INTEGER -> stmt.setInt(ind.get(), f.getInt(entity));
		case DOUBLE -> stmt.setDouble(ind.get(), f.getDouble(entity));
		case SHORT -> stmt.setShort(ind.get(), f.getShort(entity));
		case BYTE -> stmt.setByte(ind.get(), f.getByte(entity));
		case LONG -> stmt.setLong(ind.get(), f.getLong(entity));
		// Dates go in as Timestamps, and a null field stays SQL NULL.
		case DATE -> {
		    Date d;
		    d = (Date) f.get(entity);
		    stmt.setTimestamp(ind.get(), d == null ? null : new Timestamp(d.getTime()));
		}
		case LDATETIME -> {
		    LocalDateTime d;
		    d = (LocalDateTime) f.get(entity);
		    stmt.setTimestamp(ind.get(), d == null ? null : Timestamp.valueOf(d));
		}
		case LDATE -> {
		    LocalDate d;
		    d = (LocalDate) f.get(entity);
		    // A LocalDate is stored as a Timestamp at midnight of that day.
		    stmt.setTimestamp(ind.get(), d == null ? null : Timestamp.valueOf(d.atStartOfDay()));
		}
		case POINT -> {
		    Point p;
		    if ((p = (Point) f.get(entity)) == null) {
			stmt.setInt(ind.getAndIncrement(), 0);
			stmt.setInt(ind.get(), 0);
		    } else {
			stmt.setInt(ind.getAndIncrement(), p.x);
			stmt.setInt(ind.get(), p.y);
		    }
		}
		case RPOINT -> {
		    RealPoint p;
		    if ((p = (RealPoint) f.get(entity)) == null) {
			stmt.setDouble(ind.getAndIncrement(), 0.0);
			stmt.setDouble(ind.get(), 0.0);
		    } else {
			stmt.setDouble(ind.getAndIncrement(), p.x);
			stmt.setDouble(ind.get(), p.y);
		    }
		}
		// Stores the ordinal; a null enum is written as 0, which reads back as the first constant.
		case ENUM -> {
		    Enum<?> v;
		    v = (Enum<?>) f.get(entity);
		    stmt.setInt(ind.get(), v == null ? 0 : v.ordinal());
		}
		default -> {
		    if (f.getType().equals(Color.class)) {
			stmt.setObject(ind.get(), ((Color) f.get(entity)).getRGB());
		    } else if (f.getType().equals(BitSet.class)) {
			byte[] bytes;
			bytes = ((BitSet) f.get(entity)).toByteArray();
			// Without processing, the BitSet is packed little-endian into a 4-byte int, so it
			// holds up to 32 bits. Example: bits 0 and 9 give bytes {1,2}, which is 1 + 2*256 =
			// 513.
			if (column.getProcess() == Column.Process.no) {
			    byte[] by;
			    by = new byte[4];
			    System.arraycopy(bytes, 0, by, 0, bytes.length);
			    ByteBuffer bb;
			    bb = ByteBuffer.wrap(by);
			    bb.order(ByteOrder.LITTLE_ENDIAN);
			    stmt.setInt(ind.get(), bb.getInt());
			} else {
			    stmt.setObject(ind.get(), DbConnection.convert(column.getProcess(), bytes, false));
			}
		    } else if (f.getType().equals(EnumSet.class)) {
			// stocker le bitmask comme INTEGER
			EnumSet<?> enumSet = (EnumSet<?>) f.get(entity);
			// Each ordinal sets its own bit, so summing gives the mask. Example: ordinals 0 and 2
			// give 1 + 4 = 5.
			int bitmask = enumSet.stream().mapToInt(e -> 1 << ((Enum<?>) e).ordinal()).sum();
			stmt.setInt(ind.get(), bitmask);
		    } else {
			// Autres types
			stmt.setObject(ind.get(), DbConnection.convert(column.getProcess(), f.get(entity), false));
		    }
		}
	    }
	} catch (IllegalArgumentException | IllegalAccessException ignored) {
	}
	ind.incrementAndGet();
    }

    /**
     * Reads columns in FieldsInfo order starting at the shared position. When fName is given, only
     * that field is read, and the position moves only for that field. It returns false as soon as
     * a key column or the keyName column was SQL NULL. queryList uses this to tell that a LEFT
     * JOIN found no child row.
     */
    private boolean readColumns(AtomicInteger ind, ResultSet rs, Object entity, String fName, String keyName) throws SQLException {
	for (FieldsInfo.ColumnInfo column : fields.getColumns()) {
	    try {
		final Field f;
		if (column.isIgnored()) {
		    continue;
		}
		f = column.getField();
		if (fName != null && !f.getName().equals(fName)) {
		    continue;
		}
		// The position is taken before the field is set, so a failed column still uses up its
		// slot.
		int iP = ind.getAndIncrement();
		f.setAccessible(true);
		switch (column.getKind()) {
		    case BOOL -> f.setBoolean(entity, rs.getBoolean(iP));
		    case INTEGER -> f.setInt(entity, rs.getInt(iP));
		    case DOUBLE -> f.setDouble(entity, rs.getDouble(iP));
		    case SHORT -> f.setShort(entity, rs.getShort(iP));
		    case BYTE -> f.setByte(entity, rs.getByte(iP));
		    case LONG -> f.setLong(entity, rs.getLong(iP));
		    case DATE -> {
			Timestamp d;
			d = rs.getTimestamp(iP);
			f.set(entity, d == null ? null : new Date(d.getTime()));
		    }
		    case LDATETIME -> {
			Timestamp d;
			d = rs.getTimestamp(iP);
			f.set(entity, d == null ? null : d.toLocalDateTime());
		    }
		    case LDATE -> {
			java.sql.Date d;
			d = rs.getDate(iP);
			f.set(entity, d == null ? null : d.toLocalDate());
		    }
		    // Java evaluates the arguments left to right, and the counter is already past iP, so y
		    // comes from iP+1.
		    case POINT -> f.set(entity, new Point(rs.getInt(iP), rs.getInt(ind.getAndIncrement())));
		    case RPOINT ->
			f.set(entity, new RealPoint(rs.getDouble(iP), rs.getDouble(ind.getAndIncrement())));
		    case ENUM -> f.set(entity, f.getType().getEnumConstants()[rs.getInt(iP)]);
		    default -> {
			if (f.getType().equals(Color.class)) {
			    f.set(entity, new Color(rs.getInt(iP)));
			} else if (f.getType().equals(BitSet.class)) {
			    if (column.getProcess() == Column.Process.no) {
				ByteBuffer bb;
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				// This reverses the packing in bindColumn: the int 513 restores bits 0 and 9.
				bb.putInt(rs.getInt(iP));
				f.set(entity, BitSet.valueOf(bb.array()));
			    } else {
				// The converter is expected to return a long[] for BitSet.valueOf.
				f.set(entity, BitSet.valueOf((long[]) DbConnection.convert(column.getProcess(), rs.getObject(iP), true)));
			    }
			} else if (f.getType().equals(EnumSet.class)) {
			    int bitmask = rs.getInt(iP); // Lire comme INTEGER
			    @SuppressWarnings("unchecked")
			    Optional<Class<Enum>> enumClass = (Optional<Class<Enum>>) (Optional<?>) ReflectUtils.getGenericClass(f);
			    if (enumClass.isPresent()) {
				Class<Enum> enumType = enumClass.get();
				EnumSet enumSet = EnumSet.noneOf(enumType);
				int i = 0;
				// Walks the mask from the lowest bit: 5 (binary 101) adds constants 0 and 2.
				while (bitmask > 0) {
				    if ((bitmask & 1) != 0) {
					enumSet.add(enumType.getEnumConstants()[i]);
				    }
				    bitmask >>= 1;
				    i++;
				}
				f.set(entity, enumSet);
			    }
			} else {
			    f.set(entity, DbConnection.convert(column.getProcess(), rs.getObject(iP), true));
			}
		    }
		}
		// wasNull refers to the last column read; for a point, that is the y column.
		if ((column.isKey() || column.getName().equals(keyName)) && rs.wasNull()) {
		    return false;
		}
	    } catch (IllegalArgumentException | IllegalAccessException ex) {
		throw new SQLException(ex);
	    }
	}
	return true;
    }

    /**
     * Uses its own counter starting at ind, so the caller must pass the position that follows all
     * earlier parameters.
     */
    private void bindKey(PreparedStatement stmt, int ind, Object entity) throws SQLException {
	AtomicInteger ai;
	ai = new AtomicInteger(ind);
	for (FieldsInfo.ColumnInfo column : fields.getKeys()) {
	    bindColumn(stmt, ai, entity, column);
	}
    }

    /**
     * Example: keys id and lang on table T give " WHERE T.id=? AND T.lang=?".
     */
    private void appendKeyCondition(StringBuilder sb, boolean withWhere) {
	if (withWhere) {
	    sb.append(" WHERE ");
	}
	sb.append(keyColumns().stream().map(k -> tableName + "." + k + "=?").collect(Collectors.joining(" AND ")));
    }

    /**
     * iField counts placeholder positions over the non-version, non-ignored columns, and updateSql
     * picks the name at the same index. The loop subtracts each column's size until it reaches
     * zero, then binds that column. Example: a(1), p(POINT, 2), b with iField=3 gives 3-1=2, then
     * 2-2=0, so b is bound. The key starts at position 2, so the chosen column is expected to use
     * one placeholder.
     */
    final boolean updateColumn(Object entity, int iField) throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return false;
	}
	try (PreparedStatement stmt = connection.prepareStatement(updateSql(iField))) {
	    int iP;
	    boolean bRes;
	    iP = 1;
	    // only the selected column is bound, then the key
	    for (FieldsInfo.ColumnInfo column : fields.getColumns()) {
		if ((column.isVersion()) || column.isIgnored()) {
		    continue;
		}
		if (iField != 0) {
		    iField -= column.size();
		    continue;
		}
		bindColumn(stmt, new AtomicInteger(iP), entity, column);
		break;
	    }
	    bindKey(stmt, iP + 1, entity);
	    bRes = stmt.executeUpdate() != 0;
	    return bRes;
	}
    }

    /**
     * Selects only the named field's columns for the entity's key and loads them into the entity.
     * It returns false when no row matches; get() throws if no field has that name.
     */
    @SuppressWarnings("empty-statement")
    final boolean loadByField(Object entity, String fName) throws SQLException {
	if (connection.isClosed()) {
	    return false;
	}
	FieldsInfo.ColumnInfo column;
	column = fields.getColumns().stream().filter(f -> f.getField().getName().equals(fName)).findFirst().get();
	List<String> cols;
	cols = new ArrayList<>();
	column.addColumnNames(cols);
	StringBuilder sb;
	sb = new StringBuilder("SELECT ").append(cols.stream().collect(Collectors.joining(","))).append(" FROM ").append(tableName);
	appendKeyCondition(sb, true);
	try (PreparedStatement stmt = connection.prepareStatement(sb.toString())) {
	    bindKey(stmt, 1, entity);
	    try (ResultSet rs = stmt.executeQuery()) {
		if (rs.next()) {
		    readColumns(new AtomicInteger(1), rs, entity, fName, null);
		} else {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * Example insert for field f and key id: "INSERT INTO T (f,id) VALUES (?,?)". The value is
     * always parameter 1 and the key follows from 2. fieldName goes into the SQL as written.
     */
    final boolean writeColumn(Object entity, String fieldName, Object value, boolean isInsert) throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return false;
	}
	StringBuilder sb;
	sb = new StringBuilder(isInsert ? "INSERT INTO " : "UPDATE ").append(tableName);
	if (isInsert) {
	    sb.append(" (").append(fieldName);
	    for (String col : keyColumns()) {
		sb.append(',').append(col);
	    }
	    sb.append(") VALUES (?");
	    for (Object col : keyColumns()) {
		sb.append(",?");
	    }
	    sb.append(')');
	} else {
	    sb.append(" SET ").append(fieldName).append("=?");
	    appendKeyCondition(sb, true);
	}
	try (PreparedStatement stmt = connection.prepareStatement(sb.toString())) {
	    stmt.setObject(1, value);
	    bindKey(stmt, 2, entity);
	    return stmt.executeUpdate() != 0;
	}
    }

    /**
     * Inserts skip auto-increment columns and updates skip key columns. Binding order is the
     * regular columns, then the single-join key, then the key condition for updates, and it must
     * match the columnNames order used in the cached SQL.
     */
    final boolean store(Object entity, boolean isInsert) throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return false;
	}
	final PreparedStatement stmt;
	if (isInsert) {
	    if (insertStatement == null) {
		insertStatement = connection.prepareStatement(insertSql(columnNames(true, false, true, false)), Statement.RETURN_GENERATED_KEYS);
	    }
	    stmt = insertStatement;
	} else {
	    if (updateStatement == null) {
		StringBuilder sb = new StringBuilder(columnNames(true, true, true, false).stream()
			.map(c -> c + "=?").collect(Collectors.joining(",",
			"UPDATE " + tableName + " SET ",
			"")));
		appendKeyCondition(sb, true);
		updateStatement = connection.prepareStatement(sb.toString());
	    }
	    stmt = updateStatement;
	}
	try {
	    AtomicInteger iP;
	    iP = new AtomicInteger(1);
	    for (FieldsInfo.ColumnInfo column : fields.getColumns()) {
		if (column.isIgnored() || (isInsert ? column.isAutoIncrement() : column.isKey())) {
		    continue;
		}
		bindColumn(stmt, iP, entity, column);
	    }
	    // For a single join, the related object's first key column is bound in the join-column
	    // placeholder.
	    if (fields.getJoin() != null && fields.getJoin().isSingle()) {
		FieldsInfo.JoinInfo joinColumn;
		final DbTable table;
		joinColumn = fields.getJoin();
		table = connection.mapperFor(joinColumn.getType());
                try {
                    bindColumn(stmt, iP, entity.getClass().getField(joinColumn.getField().getName()).get(entity), table.fields.getColumns().stream().filter(c -> c.getName().equals(table.keyColumns().get(0))).findFirst().get());
                } catch (NoSuchFieldException | SecurityException | IllegalAccessException e) {
                }
	    }
	    if (!isInsert) {
		bindKey(stmt, iP.get(), entity);
	    }
	    final boolean bRes = stmt.executeUpdate() != 0;
	    if (isInsert) {
		// After an insert, the first generated key is read as an int and stored in the entity's
		// generated-key field.
		fields.getGeneratedKey().ifPresent(c -> {
		    try {
			final ResultSet rs;
			if ((rs = stmt.getGeneratedKeys()).next()) {
			    c.getField().setAccessible(true);
			    c.getField().set(entity, rs.getInt(1));
			}
		    } catch (SQLException | IllegalArgumentException | IllegalAccessException ex) {
                    }
		});
	    }
	    // For a list join, each child row gets the parent's key in its join field and is inserted
	    // through the child table's own store.
	    if (fields.getJoin() != null && fields.getJoin().isList()) {
		FieldsInfo.JoinInfo joinColumn;
		DbTable table;
		Object keyValue;
		joinColumn = fields.getJoin();
		table = connection.mapperFor(joinColumn.getType());
		keyValue = keyValue(entity);
                joinColumn.getField().setAccessible(true);
                if (!isInsert) {
                    // On update, the old linked rows are deleted first, so the list is written
                    // again from scratch.
                    table.deleteWhere(joinColumn.getJoinColumn(), keyValue); //effacer les previous linked
                }
                for (Object row : (List) joinColumn.getField().get(entity)) {
                    final FieldsInfo.ColumnInfo column;
		    column = table.fields.getColumns().stream().filter(c -> c.getField().getName().equals(joinColumn.getJoinColumn())).findFirst().get();
                    column.getField().setAccessible(true);
                    column.getField().set(row, keyValue);
                    table.store(row, true);
                }

            }
            return bRes;
        } catch (SQLException ex) {
	    // Clearing both cached statements makes the next store prepare them again.
	    insertStatement = updateStatement = null;
	    AppUtils.logInfo(stmt.toString());
	    throw ex;
	} catch (IllegalArgumentException | IllegalAccessException ex) {
	    insertStatement = updateStatement = null;
	    AppUtils.logInfo(stmt.toString());
	    throw new SQLException(ex.getMessage());
	}
    }

    final void delete(Object entity) throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return;
	}
	// updateSql(-1) produces "DELETE FROM T WHERE <key condition>".
	try (PreparedStatement stmt = connection.prepareStatement(updateSql(-1))) {
	    bindKey(stmt, 1, entity);
	    stmt.executeUpdate();
	}
    }

    final void deleteAll() throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return;
	}
	connection.executeUpdate("DELETE FROM " + tableName);
    }

    final void deleteWhere(String column, Object key) throws SQLException {
	if (connection.isClosed() || connection.getMetaData().isReadOnly()) {
	    return;
	}
	// The column name is placed into the SQL text, while the key value is bound as a parameter.
	connection.executeUpdate("DELETE FROM " + tableName + " WHERE " + column + "=?", key);
    }

    /**
     * Values must be given in the same order as the key columns.
     */
    final <T> Optional<T> findByKey(Object... values) {
	StringBuilder sb;
	sb = new StringBuilder();
	appendKeyCondition(sb, false);
	return findFirst2(sb.toString(), values);
    }

    /**
     * Runs the whole query and keeps the first row. An error also gives empty, because queryList
     * returns an empty list on failure.
     */
    final <T> Optional<T> findFirst2(String sql, Object... args) {
	final ArrayList<T> lRes;
	if ((lRes = queryList(sql, args)).isEmpty()) {
	    return Optional.empty();
	}
	return Optional.of(lRes.get(0));
    }

    /**
     * Includes keys, auto-increment and version columns, which matches what readColumns reads with
     * no field filter.
     */
    private String qualifiedColumns() {
	return columnNames(false, false, false, false).stream()
		.map(s -> tableName + "." + s)
		.collect(Collectors.joining(","));
    }

    /**
     * The query selects this table's columns, then the joined table's columns. A single join adds
     * "JOIN B ON B.key=A.joinColumn", and a list join adds "LEFT JOIN B ON A.key=B.joinColumn",
     * but only when the key side has exactly one column. The where text is appended as given.
     */
    final <T> ArrayList<T> queryList(String sql, Object... args) {
	final ArrayList<T> lRes;
	lRes = new ArrayList<>();
	final StringBuilder sb = new StringBuilder("SELECT ").append(qualifiedColumns());
	try {
	    DbTable tableA;
	    tableA = (DbTable) Optional.ofNullable(fields.getJoin())
		    .map(j -> connection.mapperFor(j.getType()))
		    .orElse(null);
	    if (tableA != null) {
		sb.append(",").append(tableA.qualifiedColumns());
	    }
	    sb.append(" FROM ").append(tableName);
	    if (tableA != null) {
		FieldsInfo.JoinInfo fb;
		boolean b1n;
		List<String> kA;
		fb = fields.getJoin();
		b1n = !fb.isSingle();
		kA = b1n ? keyColumns() : tableA.keyColumns();
		if (kA.size() == 1) {
		    if (b1n) {
			sb.append(" LEFT");

		    }
		    sb.append(" JOIN ").append(tableA.tableName);
		    sb.append(" ON ").append(b1n ? tableName : tableA.tableName).append('.').append(kA.get(0));
		    sb.append('=').append(b1n ? tableA.tableName : tableName).append('.').append(fb.getJoinColumn());
		}
	    }
	    if (sql != null && !sql.isEmpty()) {
		sb.append(" WHERE ").append(sql);
	    }
	    // expand the placeholder after " IN" for list arguments
	    int iStart = 0;
	    // Each List argument widens the next "?" after " IN" by adding size-1 more placeholders.
	    // Example: a 3-element list turns "IN (?)" into "IN (?,?,?)"; an empty list leaves one
	    // placeholder.
	    for (Object arg : args) {
		if (arg instanceof List) {
		    iStart = sb.indexOf(" IN", iStart);
		    sb.insert(sb.indexOf("?", iStart) + 1, new String(new char[Math.max(0, ((List) arg).size() - 1)]).replace("\0", ",?"));
		    iStart = sb.indexOf("?", iStart) + 1;
		}
	    }
	    if (orderBy != null) {
		sb.append(" ORDER BY ").append(orderBy);
	    }
	    try (PreparedStatement stmt = connection.prepareWithArgs(sb.toString(), args)) {
		try (ResultSet rs = stmt.executeQuery()) {
		    Object prevItem = null;
		    while (rs.next()) {
			Object item;
			item = clazz.newInstance();
			AtomicInteger ind;
			ind = new AtomicInteger(1);
			readColumns(ind, rs, item, null, null);
			if (tableA != null) {
			    boolean b;
			    FieldsInfo.JoinInfo fb;
			    // Only consecutive rows with the same key merge into the previous item, so rows of
			    // one parent must come out adjacent.
			    if (b = prevItem != null && keyValue(item).equals(keyValue(prevItem))) {
				item = prevItem;
			    } else {
				prevItem = item;
			    }
			    fb = fields.getJoin();
			    Object itemS;
			    itemS = tableA.clazz.newInstance();
			    // With the join column treated as a key, a NULL there means the outer join found
			    // no child, so nothing is attached.
			    if (tableA.readColumns(ind, rs, itemS, null, fb.getJoinColumn())) {
				fb.getField().setAccessible(true);
				if (fb.isSingle()) {
				    fb.getField().set(item, itemS);
				} else {
				    ((List) fb.getField().get(item)).add(itemS);
				}
			    }
			    // A merged row has already been added, so it is skipped here.
			    if (b) {
				continue;
			    }
			}
			lRes.add((T) item);
		    }
		}
	    }
	} catch (IllegalAccessException | IllegalArgumentException | InstantiationException | SQLException ex) {
	    // On any failure, the SQL is logged, the error is shown if an AppFrame exists, and an
	    // empty list is returned, just as when no rows match.
	    AppUtils.logInfo(sb.toString());
	    AppUtils.logError(ex);

            if (AppFrame.getInstance() != null) {
                AppFrame.getInstance().showException(ex);
            }
            lRes.clear();
	}
	return lRes;
    }

    /**
     * Example: [a,b] gives "INSERT INTO T (a,b) VALUES (?,?)", with one placeholder for each
     * non-null name.
     */
    private String insertSql(List<String> colNames) {
	StringBuilder sb;
	sb = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
	sb.append(colNames.stream().collect(Collectors.joining(",")));
	sb.append(") VALUES (");
	sb.append(colNames.stream().filter(c -> c == null ? false : true).map(c -> "?").collect(Collectors.joining(",")));
	sb.append(')');
	return sb.toString();
    }

    /**
     * Copies rows of this table into the same table on destConnection as one batch, reading each
     * column by name. The WHERE filter applies only when keyName, oldKey and newKey are all
     * non-null.
     */
    final void copyTo(DbConnection destConnection, String keyName, Object oldKey, Object newKey) throws SQLException {
	final List<String> lCols;
	final String sqlInsert;
	lCols = columnNames(true, false, true, false);
	sqlInsert = insertSql(lCols);
	final StringBuilder sb = new StringBuilder("SELECT * FROM ").append(tableName);
	if (keyName != null && oldKey != null && newKey != null) {
	    sb.append(" WHERE ").append(keyName).append("=?");
	}
	try (final PreparedStatement src = connection.prepareStatement(sb.toString())) {
	    try (final PreparedStatement dest = destConnection.prepareStatement(sqlInsert)) {
		if (keyName != null && oldKey != null && newKey != null) {
		    src.setObject(1, oldKey);
		}
		try (ResultSet rs = src.executeQuery()) {
		    while (rs.next()) {
			for (int i = 0; i < lCols.size(); i++) {
			    dest.setObject(i + 1, rs.getObject(lCols.get(i)));
			}
			if (keyName != null) {
			    // The key column gets newKey when one is given; otherwise it keeps the source
			    // value.
			    dest.setObject(lCols.indexOf(keyName) + 1, (newKey == null ? rs.getObject(keyName) : newKey)); //get key
			}
			dest.addBatch();
		    }
		}
		dest.executeBatch();
	    }
	}
    }

    final boolean exists(Object entity) throws SQLException {
	StringBuilder sb;
	// Only the presence of a row matters, so the select list is just NULL.
	sb = new StringBuilder("SELECT NULL FROM ").append(tableName);
	appendKeyCondition(sb, true);
	try (PreparedStatement stmt = connection.prepareStatement(sb.toString())) {
	    bindKey(stmt, 1, entity);
	    try (ResultSet rs = stmt.executeQuery()) {
		return rs.next();
	    }
	}
    }

    /**
     * SQL errors are logged and reported as false.
     */
    final boolean existsWhere(String where, Object... params) {
	final StringBuilder sb;
	sb = new StringBuilder("SELECT NULL FROM ").append(tableName);
	if (where != null) {
	    sb.append(" WHERE ").append(where);
	}
	try {
	    try (PreparedStatement stmt = connection.prepareWithArgs(sb.toString(), params)) {
		try (ResultSet rs = stmt.executeQuery()) {
		    return rs.next();

		}
	    }
	} catch (SQLException ex) {
	    AppUtils.logError(ex);
	}
	return false;
    }

    /**
     * A negative forField builds a DELETE. Otherwise it builds an UPDATE of the column at that
     * index among names that include keys and auto-increment columns, exclude version columns, and
     * end with the single-join column.
     */
    private String updateSql(int forField) throws SQLException {
	StringBuilder sb;
	sb = new StringBuilder(forField < 0 ? "DELETE FROM " : "UPDATE ").append(tableName);
	if (forField >= 0) {
	    sb.append(" SET ").append(columnNames(true, false, false, true).get(forField)).append("=?");
	}
	appendKeyCondition(sb, true);
	return sb.toString();
    }
}

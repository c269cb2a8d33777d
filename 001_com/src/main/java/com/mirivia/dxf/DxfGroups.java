package com.mirivia.dxf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Reads a DXF file as a sequence of groups (group code + value) and builds the entities and
 * tables from them: an entity or table named NAME becomes an instance of the class DxfNAME of
 * this package, which receives the following values through its setters.
 */
public final class DxfGroups {
	private final DxfTokenReader reader;
	private final DxfFile file;
	/** group code of the current group */
	short code;
	/** the same as {@link #code} */
	short groupCode;

	public DxfGroups(BufferedInputStream is, DxfFile file) throws DxfException {
		reader = new DxfTokenReader(is);
		this.file = file;
	}

	/**
	 * Type of the value of a group code: 1 string, 3 double, 2 16-bit int, 4 32-bit int,
	 * 6 8-bit int or boolean, 0 unknown (the value is skipped).
	 *
	 * @param code group code
	 * @return value type
	 */
	public static int getValueType(short code) {
		if (code < 0)
			return 0;
		if (code < 10 || code == 100 || code == 102 || code == 105 || code == 999)
			return 1;
		if (code < 60 || (code >= 110 && code < 150) || (code >= 210 && code < 240)
				|| (code >= 460 && code < 470) || (code >= 1010 && code < 1060))
			return 3;
		if (code < 80 || (code >= 170 && code < 180) || (code >= 270 && code < 280)
				|| (code >= 370 && code < 390) || (code >= 400 && code < 410) || (code >= 1060 && code <= 1070))
			return 2;
		if ((code >= 90 && code < 100) || (code >= 420 && code < 430) || (code >= 440 && code < 450)
				|| code == 1071)
			return 4;
		if (code >= 280 && code < 300)
			return 6;
		if ((code >= 300 && code < 370) || (code >= 390 && code < 400) || (code >= 410 && code < 420)
				|| (code >= 430 && code < 440) || (code >= 470 && code < 482) || (code >= 1000 && code < 1010))
			return 1;
		return 0;
	}

	/** Reads the next group */
	public void next() throws DxfException {
		try {
			groupCode = code = reader.readGroupCode();
		} catch (NumberFormatException e) {
			throw new DxfException("err!Format", new String[] { String.valueOf(reader.getLineNumber()) });
		} catch (IOException e) {
			throw new DxfException("err!EOF", new String[] { String.valueOf(reader.getLineNumber()) });
		}
	}

	/** The same as {@link #next()} */
	public void readGroup() throws DxfException {
		next();
	}

	public String getString() throws DxfException {
		return reader.getString();
	}

	/** The same as {@link #getString()} */
	public String getStringValue() throws DxfException {
		return getString();
	}

	public double getDouble() throws DxfException {
		try {
			return reader.getDouble();
		} catch (NumberFormatException e) {
			throw new DxfException("err!Format", new String[] { String.valueOf(reader.getLineNumber()) });
		}
	}

	public int getInt() throws DxfException {
		return reader.getInt();
	}

	public int getLineNumber() {
		return reader.getLineNumber();
	}

	/**
	 * Hands the values of the groups up to the next group of code 0 to the target (to none if null).
	 * The group of code 0 stays the current one.
	 */
	void readValues(DxfInterface target) throws DxfException {
		for (next(); code != 0; next()) {
			if (target == null)
				continue;
			switch (getValueType(code)) {
			case 1:
				target.setString(code, getString());
				break;
			case 3:
				target.setDouble(code, getDouble());
				break;
			case 2:
			case 4:
			case 6:
				int v = getInt();
				if (!target.setShort(code, (short) v))
					target.setInt(code, v);
				break;
			default:
				break;
			}
		}
	}

	/** Creates an instance of DxfNAME if it is a subclass of the given type, else null */
	static <T> T create(String name, Class<T> type) {
		try {
			Class<?> cl = Class.forName(DxfGroups.class.getPackage().getName() + ".Dxf" + name);
			if (type.isAssignableFrom(cl) && !cl.isInterface())
				return type.cast(cl.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | LinkageError | SecurityException e) {
		}
		return null;
	}

	/**
	 * Reads the entities of a section up to its ENDSEC into the set. The entities that collect
	 * others (POLYLINE, INSERT with attributes, BLOCK) receive the following ones up to their end
	 * marker (SEQEND, ENDBLK).
	 */
	public void readEntities(DxfEntitySet set) throws DxfException {
		ArrayDeque<DxfEntityCollector> stack = new ArrayDeque<>();
		stack.push(set);
		next();
		for (;;) {
			if (code != 0)
				throw new DxfException("err!Syntax", new String[] { String.valueOf(getLineNumber()) });
			String name = getString();
			if ("ENDSEC".equals(name))
				return;
			DxfEntity entity = create(name, DxfEntity.class);
			readValues(entity);
			if (entity == null)
				continue;
			entity.assignLayer(file);
			boolean taken = false;
			while (!taken) {
				taken = stack.peek().add(entity);
				if (!taken) {
					if (stack.size() == 1)
						break;
					stack.pop();
					if (entity.isEnd())
						break;
				}
			}
			DxfEntityCollector c;
			if (taken && !entity.isEnd() && (c = entity.getEntityCollector()) != null)
				stack.push(c);
		}
	}
}

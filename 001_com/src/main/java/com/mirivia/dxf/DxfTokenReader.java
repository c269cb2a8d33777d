package com.mirivia.dxf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lexical analyzer for DXF group codes and values, operating on 8-bit
 * characters.
 *
 */

public final class DxfTokenReader {

	private final InputStream input;

	/**
	 * Bytes are read from the stream in blocks of up to 64 KiB; pos indexes the next unread byte.
	 */
	private final byte buffer[] = new byte[65536];
	private long bufferOffset = 0;
	private int pos = 0;
	private int bufferLength = 0;
	private char charBuffer[] = new char[256];

    private int lineNumber = 0;

	private short groupCode;
	private String value;

	private int parseInt() throws DxfException {
		switch (DxfGroups.getValueType(groupCode)) {
			// Value types 2, 4 and 6 are integral; any other type is a format error.
			case 2:  // fall thru to numeric
			case 4:	 // fall thru to numeric
			case 6:
				try {
					return Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					throw new DxfException("err!Format",
							new String[] { String.valueOf(lineNumber) });
				}
			default:  
				throw new DxfException("err!Format",
						new String[] { String.valueOf(lineNumber) });
		}
	}

	public DxfTokenReader(BufferedInputStream _input) throws DxfException {
        input = _input;
	}

	private boolean fillBuffer() throws IOException {
		if (pos < bufferLength) return true;
		// Once read has returned -1 the length stays -1, so later calls report the end without
		// reading the stream again.
		if (bufferLength == -1) return false;
		// Counts the bytes of every earlier block.
		bufferOffset += bufferLength;
		bufferLength = input.read(buffer);
		pos = 0;
		if (bufferLength == -1) return false;
		return true;
	}

	private byte readByte() throws IOException, DxfException {
		if (fillBuffer()) return buffer[pos++];
		throw new DxfException("err!EOF",
				new String[] { String.valueOf(lineNumber) });
	}

	private String decodeBytes(byte[] rgb, int offset, int length) {
        if (length > charBuffer.length)
			charBuffer = new char[2 * length];
		for (int k = 0; k < length; k++) {
			byte c = rgb[offset + k];
			// Each byte maps to the char of the same unsigned value, 0 to 255, so byte -1 becomes
			// char 255.
			charBuffer[k] = c < 0 ? (char) (c + 256) : (char) c;
        }
        return new String(charBuffer, 0, length);
    }

	private String readLine() throws IOException, DxfException {
		byte c;
		int start;
		while (true) {
			c = 0;
			start = pos;
			// Scans to CR or LF within the current block only.
			while (pos < bufferLength) {
				if ((c = buffer[pos]) == '\n' || c == '\r') break;
				pos++;
			}
			if (c == '\n' || c == '\r') break;
			if (pos - start > 0) {
				String ret = decodeBytes(buffer, start, pos - start);
				// A line split across two blocks is joined by reading the rest from the next
				// block.
				if (fillBuffer()) 
					return ret + readLine();
				return ret;
			}
			// Null only at the end of input with no bytes left for this line.
			if (!fillBuffer()) return null;
		}
        pos++;
        String value =  decodeBytes(buffer, start, pos - start - 1);
        try {
            byte d = readByte();
            // CR and LF add up to 23, so a CR LF or LF CR pair counts as one line end. Any other
            // byte is put back.
            if ( c + d != '\r' + '\n' ) {
                if (pos > 0) pos--;
            }
		} catch (DxfException ignore) {}
        return value;
    }

    final int getLineNumber() {
        return lineNumber;
    }
    
    /**
     * Fetch the current string value.
     *
     * @return	String value at the current parse position.
     * @throws DxfException	if value not a string.
     */
    final String getString() throws DxfException {
    	// Type 1 is the only string type; any other type is a format error.
    	if (DxfGroups.getValueType(groupCode) == 1) return value;
    	throw new DxfException("err!Format",
    			new String[] { String.valueOf(lineNumber) });
    }
    
    /**
     * Fetch the current double value.
     *
     * @return	double value at the current parse position.
     * @throws DxfException	if value not a double.
     */
    final double getDouble() throws DxfException {
    	if (DxfGroups.getValueType(groupCode) == 3)
    		return Double.valueOf(value.trim()).doubleValue();
    	throw new DxfException("err!Format",
    			new String[] { String.valueOf(lineNumber) });
    }
    
    /**
     * Fetch the current int value.
     *
     * @return	int value at the current parse position.
     * @throws DxfException	if value not a format that can be converted to int.
     */
    final int getInt() throws DxfException {
    	return parseInt();
    }

    final short getShortValue() throws DxfException {
        // The int is cut to 16 bits, so 70000 becomes 4464.
        return (short) parseInt();
    }

    /**
     * DXF convention is to begin each group with a String representation of a small
     * non-negative int, the "group code", on its own line. The known values
     * in this code will implicitly determine the type of the remainder of the line,
     * i.e. whether it's an int, float, or String.
     * <p>
     * readGroupCode reads a line at the current position and converts
     * it to a group code, then reads the following value line.
     *
     * @return the group code that was read.
     * @throws DxfException if read error encountered.
     */
    final short readGroupCode() throws NumberFormatException, IOException, DxfException {

    	// Counted once for the code line and again for the value line, so every group adds two
    	// lines.
    	lineNumber++;

		byte c;

        // skip leading whitespace
        while ((c = readByte()) == ' ' || c == '\t') {
        }

        int gc = 0;

		if (c < '0' || c > '9') {
			if (c == -1)
				throw new DxfException("err!EOF",
						new String[] { String.valueOf(lineNumber) });
			// The code must begin with a digit after optional spaces or tabs.
			throw new NumberFormatException();
		}

        do {
            gc = gc * 10 + (c - '0');
        } while ((c = readByte()) >= '0' && c <= '9');

        // ignore trailing whitespace before the line end
        while (c == ' ' || c == '\t') {
            c = readByte();
        }

        // Only spaces or tabs may follow the digits.
        if (c != '\n' && c != '\r') throw new NumberFormatException();

        byte d = readByte();
        if ( c + d != '\r' + '\n' ) {
            if (pos > 0) pos--;
        }

        // Group codes above 32767 do not fit the short and are rejected.
        if (gc > Short.MAX_VALUE) throw new NumberFormatException();
        groupCode = (short) gc;
        lineNumber++;
        value = readLine();
        return groupCode;
    }

}

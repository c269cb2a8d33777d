package com.mirivia.dxf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Text helpers for the DXF fonts, whose glyphs are indexed by the 8-bit codes of the file's code page.
 */
public final class TextUtil {
	/** Java names of the DXF code pages, in the order of {@link DxfFile#getCodePage()} */
	private static final String[] charsets = { "ISO-8859-1", "ISO-8859-2", "IBM437", "IBM850", "IBM852", "IBM855",
			"IBM857", "IBM860", "IBM861", "IBM863", "IBM864", "IBM865", "IBM869", "x-MacRoman" };

	private TextUtil() {
	}

	/**
	 * Encodes a text in a DXF code page: the characters below 256 are already codes of the page (as the
	 * file is read byte by byte) and stay; the others are encoded in the page, or replaced by
	 * <code>repl</code> when the page has no single-byte code for them.
	 *
	 * @param text the text
	 * @param codePage index of the code page (0..13)
	 * @param repl replacement for characters that cannot be encoded
	 * @return one character (0..255) per input character
	 */
	public static String encodeText(CharSequence text, int codePage, char repl) {
		CharsetEncoder encoder = null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch < 256) {
				out.append(ch);
				continue;
			}
			if (encoder == null)
				encoder = encoder(codePage);
			try {
				ByteBuffer b = encoder.encode(CharBuffer.wrap(new char[] { ch }));
				out.append(b.remaining() == 1 ? (char) (b.get() & 0xff) : repl);
			} catch (CharacterCodingException e) {
				out.append(repl);
			}
		}
		return out.toString();
	}

	private static CharsetEncoder encoder(int codePage) {
		Charset cs;
		try {
			cs = Charset.forName(charsets[codePage >= 0 && codePage < charsets.length ? codePage : 2]);
		} catch (RuntimeException e) {
			cs = Charset.forName("ISO-8859-1");
		}
		return cs.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
	}
}

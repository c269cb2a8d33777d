package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Styled text is a simple class which can be used to deliver special style instructions to xsec arrangement display or printing
 *
 */
public final class StyledText {
	
	public enum Style {
		boldStyle,
		italicStyle,
		underlineStyle,
		continueStyle,
		lightShade,
		darkShade,
	}
	
	EnumSet<Style> styles = EnumSet.noneOf(Style.class);
	private final String text;
	
	public	StyledText(Object text, Style style) {
		this(text, EnumSet.of(style));
	}
	
	public	StyledText(Object text, EnumSet<Style> styles) {
		this.text = Utils.toDisplayString(text);
		// The given set is kept as is, so later changes by the caller show here.
		this.styles = styles;
	}
	
	@Override
	public final String toString() {
		return text;
	}
	
	/**
	 * Returns the first non-empty style set found depth-first through nested arrays. A
	 * StyledText's own set is returned, not a copy.
	 */
	static EnumSet<Style> collectStyles(Object item) {
		if (item instanceof StyledText)
			return ((StyledText)item).styles;
		if (item instanceof Object[])
			return Arrays.stream((Object[])item)
					.map(x -> collectStyles(x))
					.filter(s -> !s.isEmpty())
					.findFirst()
					.orElse(EnumSet.noneOf(Style.class));
		return EnumSet.noneOf(Style.class);
	}
}

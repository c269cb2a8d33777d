/*
 * Connects a JFormattedTextField to LocalDate values through one formatter that is created on
 * first request and then reused. Parsing tries the default locale's FULL, LONG, MEDIUM and SHORT
 * date styles in that order. The style that succeeds is remembered, so valueToString shows the
 * date again in the style the user typed. Before any successful parse, SHORT is used.
 */
package com.mirivia.swingEx.calendar;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import javax.swing.JFormattedTextField;

public final class DateFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	private JFormattedTextField.AbstractFormatter formatter = null;

	public DateFormatterFactory() {}

	/**
	 * The field argument is not used, so every field that asks this factory gets the same
	 * formatter and shares its remembered style.
	 */
	public final JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		if (formatter == null)
			formatter = new LocalDateFormatter();
		return formatter;
	}

	final class LocalDateFormatter extends JFormattedTextField.AbstractFormatter{
		private final DateTimeFormatter[] formatters = new DateTimeFormatter[] { 
				DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault())
		};

		private int formatIndex = 3; // SHORT

		public LocalDateFormatter() {}

		public final Object stringToValue(String text) throws ParseException {
			if (text == null || text.trim().length() == 0)
				return null;
			
			Object result = null;
			ParseException pe = null;

			// If all four styles fail, the exception from the last one (SHORT) is thrown. A
			// success clears it.
			for (int i = 0; i < 4; i++) {
				try {
					result = formatters[i].parse(text, LocalDate::from);
					formatIndex = i;
					pe = null;
					break;
				} catch (DateTimeParseException e) {
					// Carries the failing text and the parser's error offset over into the checked
					// ParseException that JFormattedTextField expects.
					pe = new ParseException(e.getParsedString(), e.getErrorIndex());	
				}
			}
			if (pe != null)
				throw pe;
			return result;
		}

		public final String valueToString(Object value) throws ParseException {
			if (value == null)
				return null;
			// The value must be a TemporalAccessor such as LocalDate, or the cast throws.
			return formatters[formatIndex].format((TemporalAccessor) value);
		}
	}
}

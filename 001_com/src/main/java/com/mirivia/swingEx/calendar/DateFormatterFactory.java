package com.mirivia.swingEx.calendar;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/** Auxiliary factory for date formatting, to guess date format at edit and select appropriate formatting */
public final class DateFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	
	/**
	 * Parses text with the first localized style that accepts it and remembers which one matched,
	 * so the committed value is shown again in the style the user typed.
	 */
	final class DateFormatter extends JFormattedTextField.AbstractFormatter {
		
		/** List of available date formatters, tried in this order when parsing */ 
		final private DateTimeFormatter[] formatters = {
				DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault())
		};
		
		/** Formatter index at list used by parse operation (this is used to store current selected
		 *  formatter when parsing a given date and use the same at valueToString method). 
		 */
		private int formatIndex = 3;

		public DateFormatter() { }

		@Override
		public final Object stringToValue(String text) throws ParseException {
			// Trying with all available formatters
			Object value = null;
			ParseException exp = null;
			
			// Blank or null text gives a null value, which empties the field instead of failing.
			if (text == null || text.trim().equals(""))
				return null;
			
			// Styles are tried from FULL to SHORT, and the first one that parses wins.
			for (int i = 0; i < formatters.length; i++)
				try { 
					value = formatters[i].parse(text, LocalDate::from);
					formatIndex = i;
					// Clears any failure left by an earlier style, so a later success is not
					// thrown away.
					exp = null;
					
					// Break on first success
					break;
				}
				catch (DateTimeParseException tpe) { 
					// Only the last failure is kept. The error index refers to the SHORT attempt.
					exp = new ParseException(tpe.getParsedString(), tpe.getErrorIndex()); 
				}
			
			// If no formatter was able to obtain a value, throw the last parse exception
			if (exp != null)
				throw exp;
			
			return value;
		}

		@Override
		public final String valueToString(Object value) throws ParseException {
			// Try to apply date formatter
			if (value != null)
				return formatters[formatIndex].format((TemporalAccessor) value);

			return null;
		}
	};
	
	private JFormattedTextField.AbstractFormatter formatter = null;
	
	/** Returns the shared date formatter, created on first use */
	@Override
	public final JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField p) {
		// One formatter per factory, created on first use. Every call shares it, and with it the
		// remembered style index.
		if (formatter == null)
			formatter = new DateFormatter();
		
		return formatter;
	}
};

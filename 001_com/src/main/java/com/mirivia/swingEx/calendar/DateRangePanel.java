package com.mirivia.swingEx.calendar;

import com.mirivia.swingEx.buttons.TooltipToggleButton;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.swingEx.dialogs.Validatable;
import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.WeekdayTest;

import java.awt.event.ActionListener;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/** Panel elements to filter items by date interval */
public final class DateRangePanel<T extends Validatable> {
	
	/** Filters out saturdays and Sundays when selecting dates */
	private WeekdayTest weekdayFilter = date -> {
			// Accepts Monday to Friday and rejects Saturday and Sunday.
			DayOfWeek dow = DayOfWeek.from(date);
			if (dow == DayOfWeek.SATURDAY)
				return false;
	
			if (dow == DayOfWeek.SUNDAY)
				return false;
			
			return true;
		};
	
	
	/** Button for enabling/disabling time-based filter */
	private final TooltipToggleButton enableCheck = new TooltipToggleButton(new ImageIcon(ResourceHandler.Img.IMG_TIME.getUrl()));
	
	/** Date picker for selecting start date */
	private final DatePicker startDate = new DatePicker(null, weekdayFilter);
	
	/** Date picker for selecting end date */
	private final DatePicker endDate = new DatePicker(null, weekdayFilter);
	
	/** Years involved at selection */
	private JComboBox<Integer> yearCombo;
	
	/** Listener to capture state change, delegating to parent component if required */
	private ActionListener changeListener = e -> {
			// Does nothing when the source has no current element. The call with false runs only
			// when the call with true returned true.
			this.source.getCurrent().ifPresent(editor -> {
				if (editor.commit(true))
					editor.commit(false);
			});
		};
	
	/** Enabled state map for each of the filtered elements registered at source */
	private HashMap<T, Boolean> enabledMap = new HashMap<>();
	
	/** List of elements to be filtered */
	private DialogList<T> source;

	/**
	 * Full constructor, specifying list of items to be filtered by date
	 * 
	 * @param source list of items to be filtered by date interval
	 * @param switchable currently not used
	 */
	public DateRangePanel(final DialogList<T> source, boolean switchable) {
		this.source = source;
		
		// Offer years around the current one
		int year = LocalDate.now().getYear();
		// Offers five years, from three before the current year to one after. For current year Y
		// the list is Y-3 to Y+1.
		yearCombo = new JComboBox<Integer>(new Integer[] { year-3, year-2, year-1, year, year + 1});
		yearCombo.setSelectedItem(year);
		
		// Listeners to update filter on any change
		startDate.addActionListener(changeListener);
		
		endDate.addActionListener(changeListener);
		yearCombo.addActionListener(changeListener);
		enableCheck.addActionListener(changeListener);
		// Records the toggle state for the current item. get() throws if there is no current item.
		enableCheck.addActionListener(e -> { enabledMap.put(source.getCurrent().get(), enableCheck.isSelected()); });
		
		// setSelected fires no action event, so the change listeners are not run here.
		enableCheck.setSelected(true);
	}
	
	/**
	 * Sets given date as Start date
	 * 
	 * @param date date to define start date interval
	 */
	public final void setStartDate(LocalDate date) {
		if (date != null)
			startDate.setDate(date);		
	}
	
	/**
	 * @return date filter panel elements
	 */
	public final Object[] getComponents() {
		return new Object[] {enableCheck, yearCombo, startDate, endDate};
	}
	
	/**
	 * Helper function to restore states acording to item enabled state
	 * 
	 * @param item item to obtain state from
	 */
	public final void restoreState(T item) {
		Boolean state = enabledMap.get(item);
		// Items never toggled count as enabled.
		enableCheck.setSelected(state == null || state);
	}
	
	/**
	 * @param ignoreFilter currently not used
	 * @param filterDates currently not used
	 * @return active filter dates, or null if the filter is disabled
	 */
	public final DateSpan getDateRange(boolean ignoreFilter, boolean filterDates) {
		if (!enableCheck.isSelected())
			return null;

		int year = (Integer) yearCombo.getSelectedItem();
		
		LocalDateTime start;
		LocalDate day = startDate.getDate();
		if (day != null) {
			start = day.atStartOfDay();
		}
		else {
			// An empty start falls back to 1 January of the chosen year, and an empty end to 31
			// December.
			start = LocalDateTime.of(year, Month.JANUARY, 1, 0, 0);
		}
		
		LocalDateTime end;
		day = endDate.getDate();
		if (day != null) {
			end = day.atStartOfDay().withHour(23).withMinute(59).withSecond(59);
		}
		else {
			end = LocalDateTime.of(year, Month.DECEMBER, 31, 23, 59, 59);
		}
	
		// Times of day are dropped here, so the span always covers whole days from start to end.
		return new DateSpan(start.toLocalDate(), end.toLocalDate());
	}
}

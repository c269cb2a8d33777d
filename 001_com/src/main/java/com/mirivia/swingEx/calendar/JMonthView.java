/*
 * One-month calendar grid. showMonth clears and rebuilds the whole grid on every change: a row of
 * weekday names, blank cells that shift day 1 into its weekday column, then one toggle button per
 * day. A day click stores a one-day DateSpan, rebuilds the grid so only the new day shows as
 * selected, and sends a "selectionChanged" ActionEvent to the listeners held in listenerList. Days
 * refused by the WeekdayTest are disabled, so they can't be clicked.
 */
package com.mirivia.swingEx.calendar;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.WeekdayTest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Calendar grid of one month; a click on a day selects it and notifies the action listeners.
 * Days refused by the filter can't be selected.
 */
public class JMonthView extends JComponent {
	private final WeekdayTest filter;
	private YearMonth month;
	private DateSpan selection;
	private final JLabel title = new JLabel("", SwingConstants.CENTER);
	/**
	 * Seven columns and as many rows as the cells need.
	 */
	private final JPanel grid = new JPanel(new GridLayout(0, 7));

	public JMonthView(LocalDate date, WeekdayTest filter) {
		this.filter = filter;
		// A null date opens on the current month.
		month = YearMonth.from(date == null ? LocalDate.now() : date);
		setLayout(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		JButton prev = new JButton("<");
		// The arrows only change the displayed month; the selection is kept and stays highlighted
		// when its month is shown again.
		prev.addActionListener(e -> showMonth(month.minusMonths(1)));
		JButton next = new JButton(">");
		next.addActionListener(e -> showMonth(month.plusMonths(1)));
		head.add(prev, BorderLayout.WEST);
		head.add(title, BorderLayout.CENTER);
		head.add(next, BorderLayout.EAST);
		add(head, BorderLayout.NORTH);
		add(grid, BorderLayout.CENTER);
		// a press-drag-release started elsewhere (DatePicker button) selects the day under the release point
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				Component c = SwingUtilities.getDeepestComponentAt(JMonthView.this, e.getX(), e.getY());
				// doClick runs the day button's listener and so select; disabled buttons and
				// non-button cells are ignored.
				if (c instanceof AbstractButton && c.isEnabled()) ((AbstractButton) c).doClick();
			}
		});
		showMonth(month);
	}

	private void showMonth(YearMonth m) {
		month = m;
		title.setText(m.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + m.getYear());
		grid.removeAll();
		for (DayOfWeek d : DayOfWeek.values())
			grid.add(new JLabel(d.getDisplayName(TextStyle.SHORT, Locale.getDefault()), SwingConstants.CENTER));
		// DayOfWeek values run from Monday (1) to Sunday (7), matching the header row. A month
		// starting on Wednesday (3) gets 2 blank cells.
		for (int i = 1; i < m.atDay(1).getDayOfWeek().getValue(); i++)
			grid.add(new JLabel());
		for (int day = 1; day <= m.lengthOfMonth(); day++) {
			LocalDate date = m.atDay(day);
			JToggleButton b = new JToggleButton(Integer.toString(day));
			// Every day the span contains is highlighted, so a multi-day span given to
			// setSelection marks several buttons, while a click always stores a single day.
			b.setSelected(selection != null && selection.contains(date));
			b.setEnabled(filter == null || filter.isWeekday(date));
			b.addActionListener(e -> select(date));
			grid.add(b);
		}
		grid.revalidate();
		grid.repaint();
	}

	private void select(LocalDate date) {
		selection = new DateSpan(date, date);
		// The rebuild clears the previously selected button before listeners see the new
		// selection.
		showMonth(month);
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectionChanged");
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	public final DateSpan getSelection() { return selection; }

	public final void setSelection(DateSpan span) {
		selection = span;
		showMonth(month);
	}

	/** Shows the month of {@code date} */
	public final void ensureDateVisible(LocalDate date) {
		// Changes the displayed month only; the selection is left as it is.
		showMonth(YearMonth.from(date));
	}

	public final void addActionListener(ActionListener l) { listenerList.add(ActionListener.class, l); }

	public final void removeActionListener(ActionListener l) { listenerList.remove(ActionListener.class, l); }
}

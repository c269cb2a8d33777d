package com.mirivia.swingEx.calendar;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.WeekdayTest;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;
import java.time.LocalDate;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Date component with an editable text field and a popup calendar to select a day.
 */
public class DatePicker extends JComponent {
	
	/** Popup menu showing a month calendar to pick a date */
	final class CalendarPopup extends JPopupMenu implements ActionListener {
		private DatePicker owner = DatePicker.this;
		
		public CalendarPopup() {
			super();
			
			// The month view exists only once the popup has been built. Until then owner.monthView
			// is null, so code that uses it must run after togglePopup.
			owner.monthView = new JMonthView(LocalDate.now(), filter);
			owner.monthView.addActionListener(this);
			add(owner.monthView);
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Only the start of the selected span is used as the picked date.
			DateSpan range = owner.monthView.getSelection();
			owner.dateField.setValue(range.getStart());
			owner.popup.setVisible(false);
			owner.fireActionPerformed();
		}
	}
	
	/** Auxiliary class for handling pseudo-button mouse events */
	final class PopupHandler implements MouseListener, MouseMotionListener {
		private DatePicker owner = DatePicker.this;
		
		/** true if mouse was dragged while pressed on the button */ 
		private boolean dragged = false;
		
		@Override
		public final void mouseClicked(MouseEvent e) { /* unimplemented */ }

		@Override
		public final void mousePressed(MouseEvent e) {
			if (!owner.isEnabled())
				return;
			
			// Commits text that parses before opening, so the calendar centres on what was typed.
			// Text that does not parse is left uncommitted, and the field keeps its previous
			// value.
			if (owner.dateField.isEditValid())
				try { owner.dateField.commitEdit(); } catch (ParseException ex) { /* nothing to do */ } 
			
			togglePopup();
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			// If button was pressed, dragged and released, dispatch mouse event to the month view
			if (!dragged)
				return;
			
			MouseEvent event = SwingUtilities.convertMouseEvent(owner.popupButton, e, owner.monthView);
			owner.monthView.dispatchEvent(event);
			dragged = false;
		}

		@Override
		public final void mouseEntered(MouseEvent e) { /* unimplemented */ }

		@Override
		public final void mouseExited(MouseEvent e) { /* unimplemented */ }

		@Override
		public final void mouseDragged(MouseEvent e) {
			// Register mouse drag while pressed on the button
			dragged = true;
			
			if (!owner.popup.isShowing())
				return;
			
			MouseEvent event = SwingUtilities.convertMouseEvent(owner.popupButton, e, owner.monthView);
			owner.monthView.dispatchEvent(event);
		}

		@Override
		public final void mouseMoved(MouseEvent e) { /* unimplemented */ }
		
		/** Toggle popup calendar visibility */
		public final void togglePopup() {
			// The popup and its month view are built on the first toggle, not in the constructor.
			if (owner.popup == null)
				owner.popup = new CalendarPopup();
		
			// If popup is closed when button is pressed, show it and center it on the selected date. Otherwise close it
			if (!owner.popup.isVisible()) {
				if (owner.dateField.getValue() != null) {
					LocalDate selected = (LocalDate) owner.dateField.getValue();
					DateSpan range = new DateSpan(selected, selected);
					owner.monthView.setSelection(range);
					owner.monthView.ensureDateVisible(selected);
				}
				else
					owner.monthView.ensureDateVisible(LocalDate.now());
				
				// Shown directly below the picker, aligned to its left edge.
				owner.popup.show(owner, 0, owner.getHeight());
			} else 
				owner.popup.setVisible(false);
		}
	}
	
	private String actionCommand = "selectionChanged";
	private PopupHandler popupHandler;
	
	/** calendar popup */
	private CalendarPopup popup;
	
	/** Component controlling popup display and hiding on mouse click/release */
	private JButton popupButton;
	
	/** Text field showing selected date and allowing edition */
	protected JFormattedTextField dateField;
	
	/** calendar grid */
	private JMonthView monthView = null;
	
	/** Optional filter to exclude some days */ 
	private WeekdayTest filter = null;
	
	/** Default constructor, using current date */
	public DatePicker() { 
		this(LocalDate.now());
	}
	
	/** Simple constructor, with no weekday filter 
	 * 
	 * @param date date to initialize selected day
	 */
	private DatePicker(LocalDate date) {  
		this(date, null); 
	}
	
	/**
	 * Full constructor
	 * 
	 * @param date initial date
	 * @param filter optional day filter passed to the month view
	 */
	public DatePicker(LocalDate date, WeekdayTest filter) {
		this.filter = filter;
		
		// Text field using the date formatter factory
		dateField = new JFormattedTextField(new DateFormatterFactory());
		dateField.setName("dateField");
		
		// Remove border at date field
		dateField.setBorder(null);
		
		popupHandler = new PopupHandler();
		
		// Listener to show popup calendar
		popupButton = new JButton();
		popupButton.setName("popupButton");
		popupButton.setRolloverEnabled(false);
		popupButton.addMouseListener(popupHandler);
		popupButton.addMouseMotionListener(popupHandler);
				
		// Map commit action to return key
		KeyStroke commit = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		InputMap iMap = dateField.getInputMap(JComponent.WHEN_FOCUSED);
		iMap.put(commit, "COMMIT_EDIT");
		ActionMap aMap = dateField.getActionMap();
		aMap.put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				try {
					dateField.commitEdit();
					// Setting the committed value again reformats the text in the style that
					// parsed it. On a parse failure the text stays as typed and no event is fired.
					dateField.setValue(dateField.getValue());
					fireActionPerformed();
				} catch (ParseException pe) { /* nothing to do */ }
			}
		});
		
		// Map popup menu action to spacebar
		KeyStroke popupKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
		iMap = popupButton.getInputMap(JComponent.WHEN_FOCUSED);
		iMap.put(popupKey, "TOGGLE_POPUP");
		aMap = popupButton.getActionMap();
		aMap.put("TOGGLE_POPUP", new AbstractAction("TogglePopup") {
			@Override
			public final void actionPerformed(ActionEvent e) { popupHandler.togglePopup(); }
		});
		
		add(dateField);
		add(popupButton);
		// JComponent does not call updateUI on its own. It must run after dateField and
		// popupButton exist, because it uses both.
		updateUI();
		
		dateField.setValue(date);
	}
	
	@Override
	public void updateUI() {
		// Set text column number for date field
		int cols = UIManager.getInt("JDatePicker.numColumns");		
		// A missing UI key reads as 0, which falls back to 10 columns.
		if (cols <= 0) cols = 10;
		dateField.setColumns(cols);
		
		Icon icon = UIManager.getIcon("JDatePicker.arrowDown.image");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_DOWN.getUrl());
		
		popupButton.setIcon(icon);
		
		// Set border for date field
		Border border = UIManager.getBorder("JDatePicker.border");
		if (border == null)
			border = BorderFactory.createCompoundBorder(LineBorder.createGrayLineBorder(), 
					BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		dateField.setBorder(border);
	}
	
	/** 
	 * Set selected date
	 * 
	 * @param date selected date
	 */
	public final void setDate(LocalDate date) { 
		dateField.setValue(date);
	}

	/** 
	 * get selected date
	 * 
	 * @return selected date
	 */
	public final LocalDate getDate() { return (LocalDate) dateField.getValue(); }
	
	@Override
	public void setEnabled(boolean enabled) {
		// Does nothing when the state is unchanged.
		if (isEnabled() == enabled)
			return;
		
		super.setEnabled(enabled);
		dateField.setEnabled(enabled);
		popupButton.setEnabled(enabled);
	}

	/**
	 * Add a listener for date selection actions
	 * 
	 * @param l listener to add
	 */
	public final void addActionListener (ActionListener l) {
		listenerList.add (ActionListener.class, l);
	}
	
	/** Fire an action event to all registered listeners */
	protected final void fireActionPerformed () {
		Object[] listeners = listenerList.getListenerList ();
		ActionEvent actionEvent = null;
		
		// Notify listeners from last to first
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != ActionListener.class)
				continue;
			
			// One event is created, only when a matching listener exists, and is shared by all
			// listeners.
			if (actionEvent == null)
				actionEvent = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, actionCommand);
         
			((ActionListener) listeners[i+1]).actionPerformed (actionEvent);
		}
	}
	
	@Override
	public void doLayout() {
		int w = getWidth();
		int h = getHeight();
		
		Insets ins = getInsets();
		
		// Place date field at left and the popup button right joined to it
		dateField.setBounds(ins.left, ins.bottom, w-20, h);
		popupButton.setBounds(w-20+ins.left, ins.bottom, 20, h);
	}
	
	@Override
	public Dimension getMinimumSize() {
		// The minimum equals the preferred size, so layouts cannot shrink the picker below it.
		return getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Determine preferredSize based on date text field size and pop-up popupButton
		Dimension d = dateField.getPreferredSize();
		// Widths are added side by side. The height comes from the text field alone.
		d.width += popupButton.getPreferredSize().width;
		
		Insets insets = getInsets ();
		d.width += insets.left + insets.right;
		d.height += insets.top + insets.bottom;
		return d;
	}
}

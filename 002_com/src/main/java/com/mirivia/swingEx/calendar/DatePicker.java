/*
 * Combines a date text field with a 20-pixel arrow button that opens a popup JMonthView. In the
 * field, Enter commits the typed text and notifies the ActionListeners. On the button, a press or
 * Space toggles the popup, which is preset to the field's date, or to today if the field is empty.
 * Choosing a date in the month view writes the start of its selection into the field, hides the
 * popup and notifies the listeners. A drag that starts on the button is forwarded to the month
 * view, so press, drag and release can pick a date in one gesture. The popup and month view are
 * built on the first toggle.
 */
package com.mirivia.swingEx.calendar;

import com.beldenex.db.Condition;
import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ResourceHandler;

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

public final class DatePicker extends JComponent {

	/**
	 * Passed to the JMonthView when the popup is first built; the constructor sets it to null.
	 */
	private Condition monthViewStyle;
	public DatePicker() {
		this(LocalDate.now());
	}

	private DatePicker(LocalDate initialDate) {
		this(initialDate, null);
	}

	private DatePicker(LocalDate initialDate, Condition style) {
		monthViewStyle = null;
		// The factory makes the field's value a LocalDate, which getDate and togglePopup rely on
		// when they cast it.
		textField = new JFormattedTextField(new DateFormatterFactory());
		textField.setName("dateField");
		textField.setBorder(null);
		mouseHandler = new DatePickerMouseHandler();

		toggleButton = new JButton();
		toggleButton.setName("popupButton");
		toggleButton.setRolloverEnabled(false);

		toggleButton.addMouseListener(mouseHandler);
		toggleButton.addMouseMotionListener(mouseHandler);
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		InputMap im = textField.getInputMap(JComponent.WHEN_FOCUSED);
		// Binds Enter in the field's focused input map to the commit action below.
		im.put(enterKey, "COMMIT_EDIT");

		ActionMap actions = textField.getActionMap();
		actions.put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") {
			public final void actionPerformed(ActionEvent ev) {
				try {
					textField.commitEdit();
					// Setting the committed value again makes the field redisplay it through the
					// formatter, in the style it was parsed with. If parsing fails, the text stays
					// as typed and no event is fired.
					textField.setValue(textField.getValue());
					fireActionPerformed();
				} catch (ParseException e) {}
			}
		});

		// The variable is reused for the Space key, which toggles the popup from the button.
		enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
		im = toggleButton.getInputMap(JComponent.WHEN_FOCUSED);
		im.put(enterKey, "TOGGLE_POPUP");

		actions = toggleButton.getActionMap();
		actions.put("TOGGLE_POPUP", new AbstractAction("TogglePopup") {
			public final void actionPerformed(ActionEvent ev) {
				mouseHandler.togglePopup();
			}
		});

		this.add(textField);
		this.add(toggleButton);
		// updateUI configures textField and toggleButton, so it must run after both have been
		// created.
		this.updateUI();

		textField.setValue(initialDate);
	}

	public final void updateUI() {
		int n = UIManager.getInt("JDatePicker.numColumns");
		// A column count of -1 from the look and feel becomes 10 columns.
		if (n == -1)
			n = 10;
		textField.setColumns(n);

		Icon downArrow = UIManager.getIcon("JDatePicker.arrowDown.image");
		if (downArrow == null)
			downArrow = new ImageIcon(ResourceHandler.Img.IMG_DOWN.getImage());
		toggleButton.setIcon(downArrow);

		Border b = UIManager.getBorder("JDatePicker.border");
		// Default border: a gray line around 3 pixels of padding on each side.
		if (b == null)
			b = BorderFactory.createCompoundBorder(LineBorder.createGrayLineBorder(), 
					BorderFactory.createEmptyBorder(3, 3, 3, 3));
		textField.setBorder(b);
	}

	public final void setDate(LocalDate date) {
		textField.setValue(date);
	}

	public final LocalDate getDate() {
		return (LocalDate) textField.getValue();
	}

	public final void setEnabled(boolean enabled) {
		// Skips the update when the state does not change; otherwise it reaches the field and the
		// button as well.
		if (isEnabled() == enabled)
			return;
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
		toggleButton.setEnabled(enabled);
	}

	public final void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	protected final void fireActionPerformed() {
		ActionEvent actionEvent = null;
		Object[] l = listenerList.getListenerList();
		// The listener array stores (class, listener) pairs, so the loop steps by 2 from the end
		// and the listener added last is called first. A single event is created lazily and shared
		// by all listeners.
		for (int i = l.length - 2; i >= 0; i -= 2) {
			if (l[i] == ActionListener.class) {
				if (actionEvent == null)
					actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
				((ActionListener) l[i + 1]).actionPerformed(actionEvent);
			}
		}
	}

	public final void doLayout() {
		int totalWidth = this.getWidth();
		int totalHeight = this.getHeight();
		Insets insets = this.getInsets();
		// The button always gets 20 pixels and the field takes the rest. For example, a width of
		// 120 with left inset 2 puts the field at x=2 with width 100 and the button at x=102. Both
		// use the full component height.
		int leftWidth = totalWidth - 20;
		textField.setBounds(insets.left, insets.bottom, leftWidth, totalHeight);
		toggleButton.setBounds(leftWidth + insets.left, insets.bottom, 20, totalHeight);
	}

	public final Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public final Dimension getPreferredSize() {
		// Preferred width is the field's width plus the button's width plus the left and right
		// insets; height is the field's height plus the top and bottom insets.
		Dimension result = textField.getPreferredSize();
		result.width += toggleButton.getPreferredSize().width;
		Insets insets = getInsets();
		result.width += insets.left + insets.right;
		result.height += insets.top + insets.bottom;
		return result;
	}

	private String actionCommand = "selectionChanged";
	protected JFormattedTextField textField;
	private DatePickerPopup popup;
	private JButton toggleButton;
	private JMonthView monthView;
	private DatePickerMouseHandler mouseHandler;

	final class DatePickerPopup extends JPopupMenu implements ActionListener {

		private DatePicker owner;

		public DatePickerPopup() {
			super();
			owner = DatePicker.this;
			// Shows today's month at first; togglePopup moves it to the field's date before each
			// showing.
			monthView = new JMonthView(LocalDate.now(), monthViewStyle);
			monthView.addActionListener(this);
			this.add(monthView);
		}

		public final void actionPerformed(ActionEvent ev) {
			// Only the start of the selected span becomes the field's value.
			DateSpan span = owner.monthView.getSelection();
			owner.textField.setValue(span.getStart());
			popup.setVisible(false);
			owner.fireActionPerformed();
		}
	}

	final class DatePickerMouseHandler implements MouseListener, MouseMotionListener {

		private DatePicker owner;
		/**
		 * Set by any drag over the button; cleared once the matching release has been forwarded to
		 * the month view.
		 */
		private boolean dragged;

		private DatePickerMouseHandler() {
			this.owner = DatePicker.this;
			dragged = false;
		}

		public final void mouseClicked(MouseEvent ev) {}

		public final void mousePressed(MouseEvent ev) {
			if (!owner.isEnabled()) {
				return;
			}
			// Commits valid typed text before opening, so the popup shows what the user typed
			// rather than the last committed value.
			if (owner.textField.isEditValid()) {
				try {
					owner.textField.commitEdit();
				} catch (ParseException e) {}
			}
			togglePopup();
		}

		public final void mouseReleased(MouseEvent ev) {
			if (dragged) {
				// Converts the event into month-view coordinates so the release lands on the day
				// under the pointer.
				ev = SwingUtilities.convertMouseEvent(owner.toggleButton, ev, owner.monthView);
				owner.monthView.dispatchEvent(ev);
				dragged = false;
			}
		}

		public final void mouseEntered(MouseEvent e) {}

		public final void mouseExited(MouseEvent e) {}

		public final void mouseDragged(MouseEvent ev) {
			dragged = true;
			if (!popup.isShowing()) {
				return;
			}
			ev = SwingUtilities.convertMouseEvent(owner.toggleButton, ev, owner.monthView);
			owner.monthView.dispatchEvent(ev);
		}

		public final void mouseMoved(MouseEvent e) {}

		/**
		 * On the first call this builds the popup, which also creates monthView. When opening, a
		 * field date is selected as a one-day span and scrolled into view. The popup appears just
		 * below the component's bottom edge.
		 */
		public final void togglePopup() {
			if (popup == null)
				popup = new DatePickerPopup();
			if (!popup.isVisible()) {
				if (textField.getValue() != null) {
					LocalDate date = (LocalDate) textField.getValue();
					DateSpan span = new DateSpan(date, date);
					monthView.setSelection(span);
					monthView.ensureDateVisible(date);
				} else {
					monthView.ensureDateVisible(LocalDate.now());
				}
				popup.show(owner, 0, owner.getHeight());
			} else
				popup.setVisible(false);
		}
	}
}

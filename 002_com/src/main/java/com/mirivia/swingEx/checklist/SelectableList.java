package com.mirivia.swingEx.checklist;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This class implements an JList that supports RadioButtons,
 * JCheckBoxes or toggle buttons as its items, (only one kind).  Each item is controlled by
 * a Selectable interface.  The renderer queries each item via this
 * interface to see if it is "selected" or not.
 */
public abstract class SelectableList<T extends Selectable> extends JList<T> implements KeyListener, MouseListener {

    /**
     * Render modes for setRenderMode; SINGLE_RADIOBUTTON and MULTIPLE_CHECKBOX are aliases of the
     * same values.
     */
    public static final int RADIOBUTTON = 1;
    public static final int SINGLE_RADIOBUTTON = RADIOBUTTON;
    public static final int CHECKBOX = 2;
    public static final int MULTIPLE_CHECKBOX = CHECKBOX;
	public static final int TOGGLEBUTTON = 0;
    

    /**
     * larghezza, dal bordo sinistro della cella, della zona in cui un click attiva l'elemento.
     */
    private static final int BORDER_INSETS = 18;

	private static final Border emptyBorder = new EmptyBorder(5, 5, 5, 5);

    private static final Border unselectedBorder = BorderFactory.createCompoundBorder(emptyBorder, BorderFactory.createSoftBevelBorder(BevelBorder.RAISED));
    private static final Border selectedBorder = BorderFactory.createCompoundBorder(emptyBorder, BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));

    private int mode;

    public SelectableList(int renderMode) {
    	super();
        initialize(renderMode);
    }

    public SelectableList(Stream<T> items, int renderMode) {
    	super(new SelectableListModel<T>(items));
        initialize(renderMode);
    }

    private void initialize(int renderMode) {
        addMouseListener(this);
        addKeyListener(this);
        setRenderMode(renderMode);
        // The JList selection only marks the current item for mouse and keyboard; the checked
        // state is kept by each item.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * A value other than 0, 1 or 2 keeps whatever renderer was set before.
     */
    public final void setRenderMode(int m) {
    	mode = m;
    	switch (mode) {
    	case TOGGLEBUTTON:
    		setCellRenderer(new ToggleRenderer());
    		break;
    	case RADIOBUTTON:
    		setCellRenderer(new RadioRenderer());
    		break;
    	case CHECKBOX:
    		setCellRenderer(new CheckBoxRenderer());
    		break;
    	}
    }

    /**
     * Invoked when the mouse button has been clicked (pressed
     * and released) on a component.
     */
    public void mouseClicked(MouseEvent e) {
    	// In check and radio modes a click counts only within BORDER_INSETS of the cell's left
    	// edge, e.g. x from r.x to r.x + 18; r is null when the point maps to no cell. Toggle mode
    	// accepts the whole cell.
    	if (mode!=TOGGLEBUTTON) {
    		SelectableList source = (SelectableList) e.getSource();
    		int index = source.locationToIndex(e.getPoint());
    		Rectangle r = source.getCellBounds(index, index);
    		if ( r==null || e.getX() < r.x || e.getX() > r.x + BORDER_INSETS) {
    			return;
    		}
    	}
		// Acts on the JList's selected index, not on the index computed above.
		activateSelected();
    }

    /**
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent e) {
    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent e) {
    }


    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent e) {
		// Space activates the item under the list selection.
		if ( e.getKeyChar()==' ') {
			activateSelected();
		}
    }

    /**
     * Invoked when a key has been typed.
     * This event occurs when a key press is followed by a key release.
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Invoked when a key has been released.
     */
    public void keyReleased(KeyEvent e) {
    }


	private void activateSelected() {
    	int index = getSelectedIndex();
    	// Nothing is selected yet, so no item changes.
    	if ( index<0) {
    		return;
    	}
		activateItem(index);
    	repaint();
	}

	protected abstract void activateItem(int index);


	/**
	 * One button paints every cell, so each property is set on every call or it would carry over
	 * from the previous cell. A null item returns the button as last set.
	 */
	static Component prepareRenderer(JToggleButton abstractButton, JList list, Selectable t, boolean isSelected, boolean hasFocus) {
		if ( t==null) {
			return abstractButton;
		}
		abstractButton.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		abstractButton.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		// Must come before the border choice below, which reads the button's selected state.
		abstractButton.setSelected(t.isSelected());
		// Shown disabled when either the list or the item is disabled.
		abstractButton.setEnabled(list.isEnabled() && t.isSelectable());
		abstractButton.setToolTipText(t.getTooltip());
		Icon icon = t.getIcon();
		if ( icon==null) {
			abstractButton.setText(t.toString());
		} else {
			// With an icon the text is cleared so only the icon shows.
			abstractButton.setText("");
		}
		abstractButton.setBorder(hasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : ( abstractButton.isSelected() ? selectedBorder: unselectedBorder));
		abstractButton.setIcon(icon);
		abstractButton.setFont(list.getFont());
		return abstractButton;
	}


    final class ToggleRenderer extends JToggleButton implements ListCellRenderer {
		
    	private SelectableList owner;

        public ToggleRenderer() {
            super();
            this.owner = SelectableList.this;
            // Opaque so the background set in prepareRenderer is actually painted.
            setOpaque(true);
        }

        /*
         * This method sets up this button with the text or image
         * of the given value and returns it.
         */
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			return prepareRenderer(this, list, (Selectable) value, isSelected, hasFocus);
        }
    }



    final class RadioRenderer extends JRadioButton implements ListCellRenderer {

    	private SelectableList owner;

        public RadioRenderer() {
            super();
            this.owner = SelectableList.this;
            setOpaque(true);
        }

        /*
         * This method sets up this button with the text or image
         * of the given value and returns it.
         */
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			return prepareRenderer(this, list, (Selectable) value, isSelected, hasFocus);
        }
    }


    final class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {

    	private SelectableList owner;

        public CheckBoxRenderer() {
            super();
            this.owner = SelectableList.this;
            setOpaque(true);
        }

        /*
         * This method sets up this button with the text or image
         * of the given value and returns it.
         */
        public final   Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			return prepareRenderer(this, list, (Selectable) value, isSelected, hasFocus);
        }
    }
}

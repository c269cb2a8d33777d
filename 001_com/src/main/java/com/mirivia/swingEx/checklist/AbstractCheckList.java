package com.mirivia.swingEx.checklist;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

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

//CheckList - a general purpose selectable list.
//******************************************************************************
//** Class: AbstractCheckList
//******************************************************************************
public abstract class AbstractCheckList<T extends CheckItem> extends JList<T> implements KeyListener, MouseListener {
	
  /**
   * CHECKBOXES mode uses JCheckBox for selections.
   */
  public final static int CHECKBOXES= 2;
  /**
   * TOGGLE mode uses JToggleButton for selections.
   */
  public final static int TOGGLE    = 0;
  /**
   * SINGLE_SELECTION mode uses JRadioButton for selections.
   */
  public final static int SINGLE_SELECTION    = 1;
  
  /**
   * Shared by every list; the outer padding keeps the bevel off the cell edges.
   */
  private static final Border paddingBorder        = new EmptyBorder( 5, 5, 5, 5);
  private static final Border unselectedBorder     = BorderFactory.createCompoundBorder(paddingBorder,      BorderFactory.createSoftBevelBorder(BevelBorder.RAISED));
  private static final Border selectedBorder     = BorderFactory.createCompoundBorder(paddingBorder,    BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
  /**
   * One of TOGGLE, SINGLE_SELECTION or CHECKBOXES; mouseClicked reads it to decide where a click
   * counts.
   */
  private int mode;
  
  // ==========================================================================
  /** Constructor
   * @param mode One of CHECKBOXES, TOGGLE or SINGLE_SELECTION.
   */
  public AbstractCheckList(final int mode) {
    this.init(mode);
  } // end of ctor  
  
  /** Constructor
   * @param items the list of elements managed in this list.
   * @param mode ignored; the list always uses CHECKBOXES.
   */
  public AbstractCheckList(final List<T> items, final int mode) {
  super(new CheckListModel(items)); 
    this.init(CHECKBOXES);
  } // end of ctor  
  
  
  // ==========================================================================
  // Initialize the Checklist object.
  private void init(final int mode) {
    this.addMouseListener(this);
    this.addKeyListener(this);
    this.setRenderMode(mode);
    // Only one row can be highlighted, so getSelectedIndex names the row to activate.
    this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  } // end of init()
  
  
  // Change the renderer.
  // ==========================================================================
  // @param mode The new rendering mode.
  public final void setRenderMode(final int mode) {
	// A mode outside the three constants keeps the current renderer but still stores the mode, so
	// clicks are then filtered as in a non-TOGGLE mode.
	ListCellRenderer renderer = null;
    this.mode = mode;
    switch (mode) {
      case TOGGLE:
        renderer = new ToggleRenderer();
        this.setCellRenderer(renderer);
        break;
      case SINGLE_SELECTION:
        renderer = new RadioRenderer();
        this.setCellRenderer(renderer);
        break;
      case CHECKBOXES:
        renderer = new CheckBoxRenderer();
        this.setCellRenderer(renderer);
        break;
    } //end of switch
  } // end of setRenderMode()
  
  
  // Detect user selection.
  // ==========================================================================
  /**
   * Monitor mouse clicks to detect and activate corresponding entry.
   * <br>SideEffect: Fire an event.
   */
  public void mouseClicked(final MouseEvent event) {
    final AbstractCheckList source;
    Rectangle bounds;
    int index;    
    // Outside TOGGLE mode only the box area counts. With bounds.x = 0, a click at x = 10 toggles
    // the row, while x = 40 only highlights it.
    if (this.mode != TOGGLE) {
      source= (AbstractCheckList)event.getSource();
      index= source.locationToIndex(event.getPoint());
      bounds = source.getCellBounds(index, index);
      // Null when the point maps to no cell, as on an empty list where the index is -1.
      if (bounds == null)
        return;
      if (event.getX() < bounds.x || event.getX() > bounds.x + 18)
        return;
    }
    // Uses the highlighted row, which the list's own mouse handling has already set by the earlier
    // press.
    this.activateSelected();
  } // end of mouseClicked()
  
  /**
   * Process event to mouseListener interface.
   */
  public void mousePressed(final MouseEvent event) {}
  public void mouseReleased(final MouseEvent event) {}
  public void mouseEntered(final MouseEvent event) {}
  public void mouseExited(final MouseEvent event) {}
  
  // ==========================================================================
  /**
   * Monitor key event to detect when the space bar is pressed to toggle
   * the selection of the highlighted item.
   * <br>SideEffect: Fire an event.
   */
  public void keyPressed(final KeyEvent event) {
    // Only the space key toggles; other keys keep the list's normal navigation.
    if (event.getKeyChar() == ' ')
      this.activateSelected();
  } // end of keyPressed()
  
  /**
   * Process event to KeyListener interface.
   */
  public void keyTyped(final KeyEvent event) {}
  public void keyReleased(final KeyEvent event) {}
  
  
  // Activate the element under the cursor (if any).
  // ==========================================================================
  private void activateSelected() {
    int index;
    // With no row highlighted there is nothing to toggle.
    if ((index= this.getSelectedIndex()) < 0)
      return;
    this.activate(index);
    this.repaint();
  } // end of activateSelected()
  
  // Abstract method. Subclasses must implement this method to activate
  // the corresponding element in their domain.
  // ==========================================================================
  protected abstract void activate(int index);
  
  
  // Placed here to remove duplicate code.
  static Component configureRenderer(final JToggleButton button, final JList list, final CheckItem item, final boolean selected, final boolean hasFocus) {
	// Shared by the three renderers. Each renderer returns one button for every cell, so every
	// property must be set on each call, or values from the previous cell carry over.
	Icon icon;
	// A null value returns the button as it was last set up.
	if(item==null) return button;
    button.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    button.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    // Must come before the border line, which reads the checked state back from the button.
    button.setSelected(item.isSelected());
    button.setEnabled(list.isEnabled() && item.isSelectable());
    button.setToolTipText(item.getTooltip());
    
    // An item with an icon shows no text; without one its toString() is the label.
    if ((icon= (item.getIcon())) == null)
      button.setText(item.toString());
    else button.setText("");
    
    // The focus border takes precedence; otherwise the bevel shows the item's checked state, not
    // whether the row is highlighted.
    button.setBorder(hasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : button.isSelected()?selectedBorder:unselectedBorder);
    button.setIcon(icon);
    button.setFont(list.getFont());
    return button;
  }
  
  
  // Custom renderer.
  // ==========================================================================
  /**
   * <p>CheckBoxRenderer.</p>
   * <p> A cell-renderer that displays the selectable behaviour as a CheckBoxList, i.e.
   * a checkmark when selected.
   */
  final class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {
	  
	private AbstractCheckList owner = AbstractCheckList.this;
    public CheckBoxRenderer() {
      super();
      this.setOpaque(true);
    }
    
    public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean selected, final boolean hasFocus) {
      return configureRenderer(this, list, (CheckItem)value, selected, hasFocus);
    }// end of getListCellRendererComponent()
    
  } // end of CheckBoxRenderer class definition
  
  
  // ==========================================================================
  /**
   * RadioRenderer.
   * A cell-renderer that displays the selectable behaviour as a radio button.
   */
  final class RadioRenderer extends JRadioButton implements ListCellRenderer {
    
	private AbstractCheckList owner = AbstractCheckList.this;
	  
    public RadioRenderer() {
      super();
      this.setOpaque(true);
    }
    public final Component getListCellRendererComponent(final JList   list, final Object  value, final int  index, final boolean selected, final boolean  hasFocus) {
      return configureRenderer(this, list, (CheckItem)value, selected, hasFocus);
    } // end of getListCellRendererComponent()
    
  } // end of RadioRenderer class definition
  
  
  // ==========================================================================
  /**
   * ToggleRenderer.
   * A cell-renderer that displays the selectable behaviour as a togglebutton.
   */
  final class ToggleRenderer extends JToggleButton implements ListCellRenderer {
	  
	private AbstractCheckList owner = AbstractCheckList.this;
    public ToggleRenderer() {
      super();
      this.setOpaque(true);
    } // end of ctor
    
    public final Component getListCellRendererComponent(final JList   list, final Object  value, final int   index, final boolean selected, final boolean hasFocus) {
      return configureRenderer(this, list, (CheckItem)value, selected, hasFocus);
    } // end of getListCellRendererComponent()
    
  } // end of ToggleRenderer class definition
  
} // end of AbstractCheckList class definition

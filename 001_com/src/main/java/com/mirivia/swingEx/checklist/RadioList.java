package com.mirivia.swingEx.checklist;

import java.util.stream.IntStream;

import javax.swing.ListModel;

/**
 * RadioList.
 * <p>
 * This class implements a <code>JList</code> that uses <code>CheckItems</code> as elements 
 * and behaves like a <code>JRadioButton</code>. In other words, only one element is 
 * <code>SELECTED</code> at a time.
 * <p>
 * <b>RadioList</b> acts on the <code>CheckItem</code>
 * <code>SELECTED</code> property, setting it when the user selects an entry.
 * The <code>renderer</code> uses this property to show the check mark, and shows the
 * icon of the item (if any). If no icon is provided by the entry, it uses the
 * <code>toString()</code> method to show its text.
 */
public class RadioList<T extends CheckItem> extends AbstractCheckList<T>
{
  
  private RadioList(final boolean dummy) {
    super(SINGLE_SELECTION);
  }// end of private ctor
  
  /**
   * Constructor
   */
  public RadioList() {
    this(false);
  } // end of ctor
  
 public final void select(final int index) {
    // Same rules as a user click: a non-selectable index changes nothing.
    activate(index);
    repaint();
  }// end of select()
  
  /**
   * Search the zero-based index of the selected entry or return <code>-1</code> if no entry was selected.
   *
   */
  public final int findSelectedIndex() {
	  final ListModel model = this.getModel();
    return IntStream.range(0, model.getSize())
      .filter((final int index) -> {
        // Returns the first checked item, or -1 on an empty list or when nothing is checked.
        return ((CheckItem)model.getElementAt(index)).isSelected();
      }).findFirst().orElse(-1);
  }
  
  // Overrides AbstractCheckList abstract method.
  @Override
  protected final void activate(final int index) {
    final ListModel model;
    final CheckItem item;
    int i;
    
    model = this.getModel();
    item  = (CheckItem)model.getElementAt(index);
    // A non-selectable target leaves every item as it was, including the current choice.
    if (!item.isSelectable())
      return;
    
    // Checks the target and unchecks all others, so at most one item stays checked.
    for (i= 0; i < model.getSize(); ++i) {
      final CheckItem item1 = (CheckItem)model.getElementAt(i);
      item1.setSelected(i == index)
      ;
    } // end of for()
    fireSelectionValueChanged(index, index, false);
  } // end of activate()
  
} // end of RadioList class definition

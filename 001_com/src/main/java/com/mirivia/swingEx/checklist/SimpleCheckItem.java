package com.mirivia.swingEx.checklist;

import javax.swing.Icon;

/**
 * SimpleCheckItem.
 * A selectable item that can be added to a checkboxlist or a radiolist.
 */    
public final class SimpleCheckItem implements CheckItem {
  
  private String m_name;
  private String tooltip;
  private Icon   icon;
  /**
   * Package-visible so CheckListModel.setItemEnabled can write these fields directly.
   */
  boolean        selected;
  boolean        selectable = true;
  
  private SimpleCheckItem(final String m_name, final String tooltip, final boolean sel, final Icon  icon) {
    this.m_name= m_name; this.tooltip = null; this.icon = null;
    selected = sel;
  } // end of ctor
  
  public SimpleCheckItem(final String name, final boolean selected) {
    this(name, null, selected, null)
    ;
  } // end of ctor
  
  public SimpleCheckItem(final String name) {
    this(name, null, false, null)
    ;
  } // end of ctor
  
  public final void setSelected(final boolean b) {this.selected = b;}
  public final void toggle()            {this.selected = !this.selected;} 
  public final boolean isSelected()     {return this.selected;}
  public final boolean isSelectable()   {return this.selectable;}
  public final Icon    getIcon()        {return this.icon;}
  @Override
  public final String toString()        {return m_name;}
@Override
  public final String getTooltip()      {
    // With no tooltip, the name is used as the tooltip.
    if(this.tooltip==null) {
      return this.toString();
    } else {
      return tooltip;
    }
  }
  
} // end of SimpleCheckItem class definition

/*
 * A named Selectable whose label is its name, with an optional icon and tooltip; it starts
 * unselected. The selected and selectable fields are package-visible so
 * SelectableListModel.setItemEnabled can change them directly.
 */
package com.mirivia.swingEx.checklist;

import javax.swing.Icon;

/**
 * Stringa selezionabile.
 */
public class SelectableItem implements Selectable {

	private String m_name;
	private String tooltip;
    private Icon icon;
    boolean selected;
	boolean selectable = true;

	private SelectableItem(String name, String tooltip, boolean selectable, Icon icon) {
		m_name = name;
		this.tooltip = tooltip;
		this.icon = icon;
		selected = false;
	}

	public SelectableItem(String name, Icon icon) {
		this(name, (String)null, false, icon);
	}

	public SelectableItem(String name) {
		this(name, (String)null, false, null);
	}

	public SelectableItem(String name, String tooltip) {
		this(name, tooltip, false, null);
	}

    public final void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Flips the flag whatever selectable says; the lists check isSelectable before calling it.
     */
    public final void toggleSelected() {
        selected = !selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final boolean isSelectable() {
        return selectable;
    }

    public final Icon getIcon() {
        return icon;
    }

    public String toString() {
        return m_name;
    }

    public final String getTooltip() {
        // Without its own tooltip the item shows its name, as returned by toString.
        if ( tooltip==null) {
            return toString();
        }
        return tooltip;
    }
}

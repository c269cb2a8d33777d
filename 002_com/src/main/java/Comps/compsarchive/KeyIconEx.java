/*
 * Base for archive keys that render as combo items carrying an icon; each subclass supplies
 * createIcon.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.combo.ListItem;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class KeyIconEx extends KeyEx<CompsArchive.Idxs,CompsArchive.Sets> {
    static final long serialVersionUID = -7103332972235914954L;
    abstract Icon createIcon(JComponent control,int height);
    public final ListItem<KeyIconEx> toKeyComboItem(CompsArchive appArch,JComponent control) {
        return new ListItem<>(
            this,getRawId(),displayName(appArch),createIcon(control,60)
        );
    }
    /**
     * These items carry the id string as their value, and a null control means no icon is created.
     * toKeyComboItem instead carries the key itself and always requests a 60-pixel icon.
     */
    public final ListItem<String> toComboItem(CompsArchive appArch,JComponent control,int cellHeight) {
        return new ListItem<>(
            id(),getRawId(),displayName(appArch),(control == null)?null:createIcon(control,cellHeight)
        );
    }

}

/*
 * Finish record key that carries a display color and a use bitmask edited as a three-option check
 * list; the color is serialized as an object and the mask as a byte after the inherited fields.
 * createIcon draws a swatch of the color. buildOptions turns archive finishes whose use bits
 * overlap this key's bits into an item list model for a combo.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dxficon.ColorSwatchIcon;
import com.mirivia.utils.Utils;

import com.beldenex.db.TextKeyed;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyF extends KeyIconEx  implements TextKeyed {
    static final long serialVersionUID = 1L;
    public Color m_rgb;
    @Data(control=DataPanel.Ctrl.CheckList,toggles={Data.Toggle.horz,Data.Toggle.inPane},required=true,options={"Fin_Int","Fin_Ext","Fin_Acc"})
    public byte m_use;

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(m_rgb);
        oo.writeByte(m_use);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        m_rgb = (Color) oi.readObject();
        m_use = oi.readByte();
    }

    public KeyF() {}
    public KeyF(String key) {
        // Use 7 sets the low three bits, so under the overlap test in buildOptions this default
        // matches any finish that has any of those bits set.
        this(key,Color.gray,(byte)7);
    }
    public KeyF(String key,Color c,byte use) {
        setId(key);
        m_rgb = c;
        m_use = use;
    }
    public KeyF(byte use) {
        // The id and color stay null; the filter in buildOptions reads only this key's m_use.
        this(null,null,use);
    }
    @Override
    final Icon createIcon(JComponent control, int height) {
        return new ColorSwatchIcon(m_rgb,height);
    }
    @Override
    public final String getTextKey() {
        return "F$" + id();
    }
    public final ItemListModel<ListItem<String>>
    buildOptions(CompsArchive appArch,EnumSet<CompsArchive.Defaults> defaults,JComponent control) {
        // The control is dereferenced here, so it must be non-null, unlike in toComboItem; the
        // font height sets the swatch size.
        final int cellHeight = control.getFontMetrics(control.getFont()).getHeight();
        return new ItemListModel<> (
            Stream.concat(
                CompsArchive.defaultCombos(defaults),
                Utils
                  .streamOf(
                      appArch.iterate(this)
                  )
                  .filter((f) -> {
                      // This is an overlap test: mask 1 accepts a finish with use 3 (1 & 3 = 1)
                      // but rejects one with use 2 (1 & 2 = 0).
                      return ((f.m_use & m_use) != 0);
                  })
                  .map((f) -> {
                      return f.toComboItem(appArch,control,cellHeight);
                  })
            )
        );
    }
    @Override
    final protected CompsArchive.Sets recordType() {
        return CompsArchive.Sets.finishSet;
    }
    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.Finish;
    }

}

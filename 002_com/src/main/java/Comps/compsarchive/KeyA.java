/*
 * Describes one accessory record in the components archive: its id plus a type, an application
 * mode, a unit of measure and a thickness, edited through @Data-annotated combo boxes and a text
 * field. writeExternal and readExternal extend the inherited stream format with these four values
 * in a fixed order, so the two methods must change together. The record belongs to the Accs index
 * and links to a KeyT built from it under the Type group. streamOptions turns matching archive
 * records into combo items for selection lists.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.TextKeyed;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyA extends KeyIconEx implements ListFilter,TextKeyed {
    static final long serialVersionUID = 1L;
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    static {
        // Because the key is read in the static initializer, a bundle that lacks it throws
        // MissingResourceException as soon as KeyA is initialized.
        res.getString("Tipo");
    }
    public enum AccType {
        Automatico, Ausiliare, Vetratura ;
        /**
         * Each label is looked up by the constant's own name, so renaming a constant needs a
         * matching bundle key.
         */
        private final String descr = res.getString(name());
        @Override
        public final String toString() {
            return descr;
        }
    }
    public enum Appl {
        no, len, dlen, ac ;
        /**
         * Renaming a constant needs a matching appl_-prefixed bundle key, or enum initialization
         * throws MissingResourceException.
         */
        private final String descr = res.getString("appl_" + name() );
        @Override
        public final String toString() {
            return descr;
        }
    }
    public enum UM {
        pezzo(ResourceHandler.String.CMN_UNIT_PIECES.toString()),
        ml(ResourceHandler.String.CMN_UNIT_LENGTH.toString()),
        mq(ResourceHandler.String.CMN_UNIT_SURFACE.toString()),
        wk(res.getString("work"));
        private UM(String  desc) {
            descr = desc;

        }
        private final String descr ;
        @Override
        public final String toString() {
            return descr;
        }
    }

    @Data(control=DataPanel.Ctrl.ComboBox,title="Tipo",nullable=true)
    public AccType m_type = AccType.Automatico;
    @Data(control=DataPanel.Ctrl.ComboBox,title="Applicazione",nullable=true,span=2)
    public Appl m_appl = Appl.no;
    @Data(control=DataPanel.Ctrl.ComboBox,title="Unit_di_misura_al",nullable=true)
    public UM m_um = UM.pezzo;
    @Data(control=DataPanel.Ctrl.TextField,title="Spessore",span=1)
    public double m_tickness;

    /**
     * Orders keys only by ArchiveIf.prefix of their ids, so two ids with the same prefix compare
     * as equal; both arguments are cast to KeyA.
     */
    public static Comparator<Indexed> idComparator = (Indexed k1,Indexed k2) -> {
        return ArchiveIf.prefix(((KeyA)k1).id()).compareTo(ArchiveIf.prefix(((KeyA)k2).id()));
    };

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        // Enums are stored as one-byte ordinals, so reordering or inserting constants changes what
        // already stored records decode to.
        oo.writeByte(m_type.ordinal());
        oo.writeByte(m_appl.ordinal());
        oo.writeByte(m_um.ordinal());
        oo.writeDouble(m_tickness);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        // values()[byte] throws ArrayIndexOutOfBoundsException if a stored ordinal lies outside
        // the current enum.
        m_type = AccType.values()[oi.readByte()];
        m_appl = Appl.values()[oi.readByte()];
        m_um = UM.values()[oi.readByte()];
        m_tickness = oi.readDouble();
    }

    public KeyA() {}
    public KeyA(String key) {
        this(key,AccType.Automatico,Appl.no,UM.pezzo,0d,-1);
    }
    public KeyA(String key,AccType typ) {
        this(key,typ,Appl.no,UM.pezzo,0d,-1);
    }
    public KeyA(String key,AccType typ,Appl appl,UM um,double tickness,int offset) {
        setId(key);
        m_type = typ;
        m_appl = appl;
        m_um = um;
        m_tickness = tickness;
        setOffset(offset);
    }
    @Override
    public final String getRawId() {
        return ArchiveIf.suffix(id());
    }
    @Override
    public final boolean accept(List<String> lst,boolean impblock) {
        // Vetratura accessories ignore the list and follow impblock alone; every other type passes
        // only when its exact id is in lst.
        if(m_type == AccType.Vetratura) {
            return impblock;
        } else {
            return lst.contains(id());
        }
    }
    public CompsArchive.Idxs getAccsIndex() {
        return CompsArchive.Idxs.Accs;
    }
    public CompsArchive.Idxs getTypeIndex() {
        return CompsArchive.Idxs.Type;
    }
    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyT(this);
    }

    @Override
    public final String getTitle() {
        return id();
    }
    @Override
    final Icon createIcon(JComponent control,int height) {
        return IconLoader.loadIcon(control,id(),height);
    }
    @Override
    public final String getTextKey() {
        return "A$" + id();
    }
    public final Stream<ListItem<String>>
    streamOptions(CompsArchive appArch,EnumSet<CompsArchive.Defaults> defaults,JComponent control) {
        // Default entries from CompsArchive come first, then the matches from search(this,
        // idComparator). A null m_type keeps every result, otherwise only results of the same type
        // are kept. Items are built with a null control, so toComboItem attaches no icon.
        return Stream.concat(
            CompsArchive.defaultCombos(defaults),
            Utils.streamOf(appArch.search(this,idComparator))
            .filter((k) -> {
                return (m_type == null || k.m_type == m_type);
            })
            .map((k) -> {
                return k.toComboItem(appArch,null,-1);
            })
        );
    }
    @Override
    final protected CompsArchive.Sets recordType() {
        return CompsArchive.Sets.accsSet;
    }
    @Override
    public CompsArchive.Idxs getIndexKind() {
        return getAccsIndex();
    }
    @Override
    public CompsArchive.Idxs getGroupKey() {
        return getTypeIndex();
    }
}

/*
 * Holds one series record: a bit set of options indexed by Flags ordinals, a quote reference and a
 * box type. writeExternal packs the quote reference and box type into one byte after the base
 * record, and readExternal unpacks it. The icon is always the Serie document icon, and the text
 * key is the id prefixed with "Z$". buildSeriesItems turns archive series into combo items after
 * the default entries, and t2cpOptions lists the T2cp choices with their images. The record
 * belongs to seriesSet and the Series index.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.TextKeyed;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class KeyS extends KeyIconEx implements ListFilter, TextKeyed {

    static final long serialVersionUID = 1L;
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    
    /**
     * Each constant's ordinal is its bit position in m_flags, so reordering the constants changes
     * what stored flags mean. The descriptions are built from resource strings when the class is
     * loaded.
     */
    public static enum Flags {
        
        T2cps(res.getString("Accoppiamento") + ArchiveIf.Sof.antaSormonto.getLabel()),
        T2cpc(res.getString("Accoppiamento") + ArchiveIf.Sof.antaComplanare.getLabel()),
        T2cpds(res.getString("Accoppiamento") + ArchiveIf.Sof.antaDoppioSormonto.getLabel()),
        rrSD(res.getString("Inversione_PB")),
        rpScor(res.getString("Usa_riporto_per")),
        rpPI(ArchiveIf.Kind.InternalDoor.toString()),
        preCamera(res.getString("Tipo_giunto")),
        termico(res.getString("Termico")),
        ignoreAc(res.getString("IgnoreAc")),
        woodOrPVC(res.getString("Material")),
        diffSide(res.getString("DiffSide"));
        
        private final String descr;

        private Flags(String descr) {
            this.descr = descr;
        }
        
        @Override
        public final String toString() {
            return descr;
        }
    }

    /**
     * The images are loaded from the classpath when the enum is initialized; Default reuses the
     * shared default icon.
     */
    public static enum T2cp {

        Default(ArchiveIf.defaultIcon), RiportoT(new ImageIcon(KeyS.class.getResource("/Comps/img/T2A.gif"))),
        Riporto(new javax.swing.ImageIcon(KeyS.class.getResource("/Comps/img/Rip.gif")));
        private final ImageIcon icon;

        private T2cp(ImageIcon icon) {
            this.icon = icon;
        }

        @Override
        public final String toString() {
            return res.getString(this.name());
        }
    }

    public static enum Cassonetto {

        No, Squadrato_a_90_, Squadrato_a_45_, Bombato;

        @Override
        public final String toString() {
            return res.getString(this.name());
        }
    }

    @Data(control = DataPanel.Ctrl.ComboBoxEx, enumType = Flags.class)
    private BitSet m_flags;
    @Data(title = "Riferimento_quota", control = DataPanel.Ctrl.ComboBoxEx)
    public ArchiveIf.Quote m_qAcc = ArchiveIf.Quote.Qt1;
    @Data(title = "Cassonetto", control = DataPanel.Ctrl.ComboBoxEx)
    public Cassonetto m_cassType = Cassonetto.No;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The box-type ordinal goes in bit 2 and up, and the quote ordinal minus one goes in the
        // low two bits. For example, box ordinal 2 with quote ordinal 2 gives 2<<2 | 1 = 9;
        // reading back gives 9>>2 = 2 and (9&3)+1 = 2. Only quote ordinals 1 to 4 survive the
        // round trip.
        output.writeByte(m_cassType.ordinal() << 2 | m_qAcc.ordinal() - 1);
        output.writeObject(m_flags);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        byte b = input.readByte();
        m_cassType = Cassonetto.values()[(byte) (b >> 2)];
        m_qAcc = ArchiveIf.Quote.values()[(b & 3) + 1];
        m_flags = (BitSet) input.readObject();
    }

    public KeyS() {}

    public KeyS(String id) {
        // The defaults are quote Qt1, no box, no flags and offset -1.
        this(id, ArchiveIf.Quote.Qt1, Cassonetto.No, null, -1);
    }

    private KeyS(String id, ArchiveIf.Quote qAcc, Cassonetto casType, BitSet flags, int offset) {
        setId(id);
        setOffset(-1);
        this.m_qAcc = qAcc;
        this.m_cassType = casType;
        // The record always starts with an empty flag set sized to the Flags constants.
        this.m_flags = new BitSet(Flags.values().length);
    }

    public final boolean hasFlag(Flags flag) {
        // m_flags stays null after the no-arg constructor until readExternal assigns it.
        return this.m_flags.get(flag.ordinal());
    }

    @Override
    public final String getRawId() {
        return ArchiveIf.suffix(id());
    }

    @Override
    public final boolean accept(List<String> keySet, boolean part) {
        return keySet.contains(id());
    }

    @Override
    public final String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    final Icon createIcon(JComponent comp, int mode) {
        return ArchiveIf.DocType.Serie.getIconImage();
    }

    public static Stream<ListItem<String>> t2cpOptions() {
        // Default is left out; each item uses the localized name both as its value and as its
        // text.
        return Arrays.stream(T2cp.values()).filter((t2cp) -> (t2cp != T2cp.Default))
                .map((t2cp) -> new ListItem<>(t2cp.toString(), "", t2cp.toString(), t2cp.icon));
    }

    public final Stream<ListItem<String>> buildSeriesItems(CompsArchive archive, EnumSet<CompsArchive.Defaults> ds, boolean ida) {
        // One RecordSeries is shared by the whole stream: each update call refills it, and its
        // m_system is read right after, in the same lambda.
        final RecordSeries info = new RecordSeries();
        return Stream.concat(CompsArchive.defaultCombos(ds), Utils.streamOf(archive.iterate(this)).map((ks) -> {
            String descr = ks.update(archive, info);
            // With ida, the key is the id prefix and the label is the system alone; otherwise the
            // key is the full id and the label is the system plus the description.
            return ida ? new ListItem<>(ArchiveIf.prefix(ks.id()), info.m_system) 
                    : new ListItem<>(ks.id(), info.m_system + ' ' + descr);
        }).distinct());
    }

    @Override
    public final String getTextKey() {
        return "Z$" + id();
    }

    @Override
    protected final CompsArchive.Sets recordType() {
        return CompsArchive.Sets.seriesSet;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.Series;
    }
}

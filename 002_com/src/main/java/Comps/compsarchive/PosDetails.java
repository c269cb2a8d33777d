/*
 * Holds one work position as a table row and as an editable form. The fields marked with @Data
 * describe the form controls. It is saved through Externalizable with a fixed field order, and
 * older stored versions are read by skipping the fields they do not contain. loadRecord must
 * succeed before getValue is asked for columns 7 or 8, because it is what fills m_record, along
 * with the macro and use descriptions. The from/to method pair converts m_sections to and from the
 * table wrappers used by the Table control.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Database;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.function.Function;

public class PosDetails implements TableData, Utils.Duplicable , Externalizable {

    static final long serialVersionUID = 1L;
    /**
     * Used by Section.toString, so every Section constant name must be a key in this bundle.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

    @Data(title = "Codice", control = DataPanel.Ctrl.ComboBoxI, pattern = "Gruppo", required = true)
    public String m_work;
    @Data(title = "Note", control = DataPanel.Ctrl.TextField)
    public String m_note;
    @Data(title = "Offset", control = DataPanel.Ctrl.TextField)
    public double m_offset;

    public enum Section {
        me, adj, out;
        @Override
        public final String toString() {
            return res.getString(this.name());
        }
    }
    @Data(title = "Section", control = DataPanel.Ctrl.ComboBox, nullable = true)
    public Section m_section = Section.me;
    /**
     * m_macro and m_use are not written by writeExternal. They are filled again by loadRecord from
     * the record's macro and use codes.
     */
    String m_macro;
    @Data(title = "Posizione", control = DataPanel.Ctrl.ComboBox, nullable = true)
    public ArchiveIf.Handle m_verse = ArchiveIf.Handle.anyway;
    String m_use;
    /**
     * Stays null until loadRecord finds the work. Columns 7 and 8 of getValue read it directly.
     */
    public RecordWorks m_record;
    @Data(title = "Inc_exc", control = DataPanel.Ctrl.ComboBox, options = {"Exclude", "Include"})
    public boolean m_bInclude;
    @Data(control = DataPanel.Ctrl.Table, methods = Data.MethodType.fromTo)
    private ArrayList<String> m_sections;

    /**
     * Returns false when no work matches m_work exactly, and then leaves m_record and the
     * descriptions unchanged. A description is set to null when its code is missing from the M or
     * U index.
     */
    public final boolean loadRecord(CompsArchive cp) {
        KeyW w;
        if ((w = (KeyW) new KeyW(m_work).findIdentical((Database) cp)) != null) {
            m_record = new RecordWorks();
            w.update(cp, m_record);
            KeyR r = (KeyR) cp.find(CompsArchive.Idxs.M, new KeyR(m_record.m_macro));
            m_macro = r != null ? r.m_descr : null;
            r = (KeyR) cp.find(CompsArchive.Idxs.U, new KeyR(m_record.m_use));
            m_use = r != null ? r.m_descr : null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Enum values are stored as byte ordinals, and the write order must match the order
        // readExternal uses, including which fields come after the version checks.
        out.writeByte(m_section.ordinal());
        out.writeDouble(m_offset);
        out.writeObject(m_work);
        out.writeByte(m_verse.ordinal());
        out.writeBoolean(m_bInclude);
        out.writeObject(m_sections);
        out.writeObject(m_note);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_section = Section.values()[in.readByte()];
        m_offset = in.readDouble();
        m_work = (String) in.readObject();
        // Streams older than version 19 have no position byte, so the default anyway is used.
        // Include and sections are present from version 32 and the note from version 33. Fields
        // absent from older streams keep the values set by the constructor.
        if (StorageFactory.readVersion() < 19)
            m_verse = ArchiveIf.Handle.anyway;
        else
            m_verse = ArchiveIf.Handle.values()[in.readByte()];
        if (StorageFactory.readVersion() >= 32) {
            m_bInclude = in.readBoolean();
            m_sections = (ArrayList) StorageFactory.readValue(in);
        }
        if (StorageFactory.readVersion() >= 33) {
            m_note = (String) in.readObject();
        }
    }

    /**
     * Serialization uses this constructor first, so strings start empty and the section list
     * starts empty and non-null.
     */
    public PosDetails() {
        m_work = new String();
        m_note = new String();
        m_sections = new ArrayList<>();
        m_verse = ArchiveIf.Handle.anyway;
    }

    /**
     * Makes a shallow clone in which only m_sections is copied into a new list, so m_record is
     * still shared with the original. Returns null when clone throws.
     */
    @Override
    public final Utils.Duplicable duplicate() {
        try {
            PosDetails pd = (PosDetails) this.clone();
            pd.m_sections = new ArrayList<>(this.m_sections);
            return pd;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Only columns 7, 8 and 9 are handled, and any other column throws NoSuchMethodException.
     * Column 9 shows the include flag only when there are sections. Otherwise it is an empty
     * string.
     */
    @Override
    public Object getValue(int col) throws NoSuchMethodException {
        switch (col) {
            case 7:
                return m_record.m_lValue;
            case 8:
                return m_record.m_hValue;
            case 9:
                if (m_sections.isEmpty())
                    return "";
                else
                    return m_bInclude;
        }
        throw new NoSuchMethodException();
    }

    @Data(control = DataPanel.Ctrl.Indirect)
    public Function fromM_sections() {
        return (Object s) -> {
            return new TableData.Wrapper<>(s);
        };
    }

    @Data(control = DataPanel.Ctrl.Indirect)
    public Function toM_sections() {
        return (Object pn) -> {
            return ((TableData.Wrapper) pn).get();
        };
    }

}

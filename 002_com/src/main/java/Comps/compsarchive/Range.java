/*
 * Extends a variable item with a code and a quantity, which it appends to the superclass's
 * externalized fields as a short followed by the code string.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Range extends VariableItem implements Utils.Duplicable {
    static final long serialVersionUID   = 1L;
    @Data(control = Ctrl.ComboBoxEx, title = "Codice")
    public String m_son;
    /**
     * Transient and set only through setDescr, so readExternal never restores it.
     */
    private transient String m_descr;
    @Data(control = Ctrl.TextField, title = "Quantit_", prefix = "1")
    public short m_howMany;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeShort(m_howMany);
        out.writeObject(m_son);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_howMany = in.readShort();
        m_son =  (String) in.readObject();
    }

    @Override
    public final Utils.Duplicable duplicate() {
        try {
            return (Range) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public final void setDescr(final String descr)
    {this.m_descr = descr;}
}

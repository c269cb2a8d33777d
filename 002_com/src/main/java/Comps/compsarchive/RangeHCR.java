/*
 * Extends a variable item with one double, written after the superclass fields and read back in
 * the same order; duplicate hands out a clone of it.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RangeHCR extends VariableItem implements Utils.Duplicable {
    static final long serialVersionUID   = 1L;
    @Data(control = Ctrl.TextField, title = "Maniglia", prefix = "1")
    public double m_hcr;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeDouble(m_hcr);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_hcr = in.readDouble();
    }

    @Override
    public final Utils.Duplicable duplicate() {
        try {
            return (RangeHCR) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}

/*
 * Accessory price variation that matches one system, or every system when its system is "()", and
 * only the accessory groups whose bits are set. It serializes those two fields after the base ones
 * and scales a price by the factor derived from its variations.
 */
package Comps.Discount;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;

public class DiscountAccessory extends Discount implements Utils.Duplicable {

    static final long serialVersionUID = 1L;

    @Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Sistema")
    String m_ss;
    @Data(control = DataPanel.Ctrl.CheckList, required = true, title = "ClassC", toggles = Data.Toggle.selectAll)
    @Column(hidden = true)
    BitSet m_groups;

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(m_ss);
        oo.writeObject(m_groups);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        m_ss = (String) StorageFactory.readValue(oi);
        m_groups = (BitSet) oi.readObject();
    }

    /**
     * The clone shares arrays and sets with this rule, so the variation array and group bits are
     * cloned again to keep edits on the copy separate. The shared string cannot change. Discount
     * is Cloneable, so the catch is not expected to run.
     */
    @Override
    public final Utils.Duplicable duplicate() {
        try {
            DiscountAccessory cp = (DiscountAccessory) clone();
            cp.m_vars = m_vars.clone();
            cp.m_groups = (BitSet) m_groups.clone();
            cp.m_ss = m_ss;
            return cp;
        } catch (CloneNotSupportedException c) {
        }
        return null;
    }

    public DiscountAccessory() {
        m_groups = new BitSet();
        m_ss = "()";
    }

    /**
     * Example: with m_ss "()" and bit 5 set, abbr 5 matches for any criteria system, while abbr 6
     * never matches.
     */
    public final boolean isApplicable(String criteriaSs, int abbr) {
        return (m_ss.equals("()") || criteriaSs.equals(m_ss)) && m_groups.get(abbr);
    }

    /**
     * Returns price times the factor Utils.applyDiscounts computes from m_vars with a starting
     * value of 1.
     */
    public final double applyVariation(double price) {
        return price *= Utils.applyDiscounts(m_vars, 1);
    }

    @Override
    public Object getValue(int col) throws NoSuchMethodException {
        switch (col) {
            case 0:
                return m_name;
            case 1:
                return m_ss;
            case 2:
                return m_time;
            case 3:
                return DataPanel.formatDiscounts(m_vars);
        }
        throw new NoSuchMethodException();
    }

}

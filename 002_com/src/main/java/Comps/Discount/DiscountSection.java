/*
 * Profile price variation matched against a list of systems, a material with a thermal flag, and a
 * use. When it matches, it shifts a rate by a fixed amount or replaces it, then scales the result
 * by the variation factor. Only the systems, amount, use index and type index are serialized after
 * the base fields. The apply mask and the absolute flag are transient and return to their
 * defaults, 15 and false, after loading.
 */
package Comps.Discount;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyP;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

public class DiscountSection extends Discount implements Utils.Duplicable {

    static final long serialVersionUID = 1L;
    /**
     * Labels for m_tipo; index 4 ("----") is the default and, having no case in isApplicable,
     * matches any material.
     */
    static final String[] m_typeS = {res.getString("Termico"), KeyP.Material.normal.toString(), KeyP.Material.wood.toString(), KeyP.Material.others.toString(), "----"};
    /**
     * Labels for m_kind: 0 to 2 match the use at that index of ArchiveIf.presetUses, 3 matches any
     * use outside presetUses, and 4 matches every use.
     */
    static final String[] m_uses = {res.getString("Blind_"), res.getString("CT"), res.getString("Rinf_"), res.getString("Normali"), "----"};

    @Data(control = DataPanel.Ctrl.CheckList, required = true, toggles = Data.Toggle.inPane)
    java.util.List<String> m_ss;
    @Data(control = DataPanel.Ctrl.TextField, title = "Currency")
    double m_var;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "Impiego")
    short m_kind;
    @Data(control = DataPanel.Ctrl.ComboBox, title = "Tipo")
    short m_tipo;
    /**
     * 15 has the four low bits set; applyPrice leaves a rate unchanged when a nonzero abbr shares
     * no bit with this mask.
     */
    @Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.inPane, required = true,
            options = {"ml", "kg", "kgt", "fin"})
            transient short m_apply = 15;
    @Data(control = DataPanel.Ctrl.CheckBox, title = "Assoluto")
    transient boolean m_bAbs;

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(m_ss);
        oo.writeDouble(m_var);
        oo.writeShort(m_kind);
        oo.writeShort(m_tipo);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        m_ss = (java.util.List<String>) StorageFactory.readValue(oi);
        m_var = oi.readDouble();
        m_kind = oi.readShort();
        m_tipo = oi.readShort();
    }

    @Override
    public final Utils.Duplicable duplicate() {
        try {
            DiscountSection cp = (DiscountSection) clone();
            cp.m_vars = m_vars.clone();
            // A fresh list keeps the copy's systems separate from this rule's list.
            cp.m_ss = new ArrayList(m_ss);
            return cp;
        } catch (CloneNotSupportedException c) {
        }
        return null;
    }

    public DiscountSection() {
        m_ss = new ArrayList<>();
        // Index 4 means no filter for both use and material.
        m_kind = m_tipo = 4;
    }

    /**
     * The rule needs at least one shared system name, then a material test by m_tipo, then a use
     * test by m_kind. Example: m_tipo 1 passes only normal material with bThermal false, and
     * m_kind 0 then needs useType == presetUses[0].
     */
    public final boolean isApplicable(java.util.List<String> criteriaSS, KeyP.Material phisicType, boolean bThermal, ArchiveIf.Use useType) {
        // An empty system list never matches.
        if (!m_ss.stream().anyMatch(s -> criteriaSS.stream().anyMatch(x -> s.equals(x)))) {
            return false;
        }
        switch (m_tipo) {
            case 0:
                if (phisicType != KeyP.Material.normal || !bThermal) {
                    return false;
                }
                break;
            case 1:
                if (phisicType != KeyP.Material.normal || bThermal) {
                    return false;
                }
                break;
            case 2:
                if (phisicType != KeyP.Material.wood) {
                    return false;
                }
                break;
            case 3:
                if (phisicType != KeyP.Material.others) {
                    return false;
                }
                break;
        }
        return m_kind == 3 ? !Arrays.stream(ArchiveIf.presetUses).anyMatch(u -> u == useType)
                : (m_kind < 3 ? useType == ArchiveIf.presetUses[m_kind] : true);
    }

    /**
     * Example: abbr 2, mask 15, not absolute, m_var 1.5, rate 10 gives 11.5 times the variation
     * factor. An absolute rule returns m_var unscaled.
     */
    public final double applyPrice(double rate, boolean b625F, int abbr) {

        if (abbr != 0
                && ((m_apply & abbr) == 0)) {
            return rate;
        }
        if (m_bAbs) {
            return m_var;
        }
        // With abbr 0 a rate near zero is not shifted, so the result stays zero instead of
        // becoming m_var times the factor.
        if (abbr != 0 || !Utils.nearlyEqual(rate, 0.0)) {
            rate += m_var;
        }
        return Utils.applyDiscounts(m_vars, 1) * rate;
    }

    @Override
    public Object getValue(int col) throws NoSuchMethodException {
        switch (col) {
            case 0:
                return m_name;
            case 1:
                return m_ss.get(0);
            case 2:
                return m_time;
            case 3:
                return DataPanel.formatDiscounts(m_vars);
            case 4:
                return Utils.formatCurrency(m_var);
            case 5:
                return m_uses[m_kind];
            case 6:
                return m_typeS[m_tipo];
        }
        throw new NoSuchMethodException();
    }

}

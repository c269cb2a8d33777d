/*
 * Dialog page for accessory data: it shows the form's panels[4] and a checklist with one entry per
 * RulesG.Pos value, and onCommit moves fields between this dialog and the form.
 */
package Components;

import Comps.Scheme.RulesG;

import com.mirivia.swingEx.checklist.SelectableItem;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.dialogs.ValidationException;

import java.awt.BorderLayout;
import java.util.Arrays;

public final class AccessoryPanel extends DataTableDialog {

    public AccessoryPanel(SectionPanel form){
        super(new BorderLayout());
        setTitle(Components_2.resources.getString("Dati_Accessori"));
        this.form=form;
        add(form.panels[4]);
        // Each checklist entry is labelled with the toString of its position value.
        setListModel("m_recordm_flagAcc", new SelectableListModel(Arrays.stream(RulesG.Pos.values()).map(p -> new SelectableItem(p.toString()))));
    }
    
    @Override
    public final void onCommit(boolean commit) throws ValidationException {

        transferFields(commit, this.form);
    }
}

/*
 * Pairs a main Position with a list of dependent Positions identified by their code strings.
 * copyInto hands both to another record in one of two ways. It either rebuilds the target list,
 * optionally dropping codes missing from the archive, or it refreshes only the target entries
 * whose code also appears here. accept is the unfiltered rebuild.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Vector;

public class RecordAccSeries implements RecordItem, Externalizable {
    static final long serialVersionUID   = 1L;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(m_me);
        out.writeObject(m_dependents);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_me = (Position) in.readObject();
        Object ar;
        // Older streams hold a Vector, which is appended to the constructor's list; a null leaves
        // that list empty.
        if((ar = in.readObject()) instanceof Vector) {
            m_dependents.addAll((Vector<Position>)ar);
        } else if(ar != null) {
            m_dependents = (ArrayList<Position>) ar;
        }
    }

    @Data(control = Ctrl.Indirect)
    public Position m_me;
    @Data(control = Ctrl.Table, asToggle = true, span = 2, maximum = 480, minimum = 240)
    public ArrayList<Position> m_dependents;

    public RecordAccSeries() {
        m_me = new Position();
        m_dependents = new ArrayList<>();
    }

    public final void copyInto(RecordAccSeries tgt, CompsArchive ca, boolean all, final String catAcc, boolean force, final MessageList missing) {
        tgt.m_me = new Position(m_me);
        // Each dependent is copied unless all is false and its KeyAS is not in the archive.
        // Skipped ones are reported as category plus code when missing is given.
        if(force) {
            tgt.m_dependents.clear();
            for (Position pos : m_dependents) {
                if (all || new KeyAS(pos.m_son, catAcc).isIn(ca)) {
                    tgt.m_dependents.add(new Position(pos));
                } else {
                    if(missing != null) {
                        missing.add(catAcc + " " + pos.m_son);
                    }
                }
            }
        } else {
            // For example, target codes A, B and source codes B, C leave A as it is and replace B
            // with a copy of the source's first B.
            for (int i = 0; i < tgt.m_dependents.size(); i++) {
                final String son = tgt.m_dependents.get(i).m_son;
                final Optional<Position> s = m_dependents.stream().filter(q -> q.m_son.equals(son)).findFirst();
                if(s.isPresent()) {
                    tgt.m_dependents.set(i, new Position(s.get()));
                }
            }
        }
    }

    @Override
    public final void accept(RecordItem ri) {
        copyInto((RecordAccSeries)ri, null, true, null,true, null);
    }
}

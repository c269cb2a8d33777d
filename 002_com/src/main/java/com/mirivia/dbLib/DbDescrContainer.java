package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

public abstract class DbDescrContainer implements DbDescrIf, Comparable {
    /**
     * Per la generazione della colonna automaticamente dentro la presentazione
     * dati (tabella, etc...).
     */
    @Column(name = "descr", process = Column.Process.descr)
    @Data(title = "Descrizione", control = DataPanel.Ctrl.TextArea, methodType = Data.MethodType.getSet)
    public LocalizedString description = new LocalizedString();

    /**
     * Ordina per descrizione, senza distinguere maiuscole e minuscole; le
     * descrizioni mancanti vengono prima.
     */
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not a DbDescrContainer.
        DbDescrContainer o1 = (DbDescrContainer) o;

        // A description counts as missing when it has no text for the application language,
        // because toString returns only that language's entry.
        int i = description == null || description.toString() == null ? 1 : 0;
        int j = o1.description == null || o1.description.toString() == null
                ? 1 : 0;

        if ((i == 0) && (j == 0)) {
            return description.toString().compareToIgnoreCase(o1.description.toString());
        } else if ((i != 0) && (j != 0)) {
            return 0;
        } else if (i != 0) {
            return -1;
        }
        return 1;
    }
}

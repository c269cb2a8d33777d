package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.DataPresenter;
import com.mirivia.swingEx.dialogs.PrintPage;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Presenta le schede di dati: alla chiusura verifica che tutte le schede
 * possano essere chiuse e, all'aggiunta di una scheda, ne segnala il
 * caricamento sullo splash.
 */
public final class DialogLoader<T extends PrintPage> extends DataPresenter<T> {

    static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

    @Override
    public final boolean canClose() {
        // Each tab is asked to commit. If one fails, the user is asked whether to exit anyway, and
        // a no stops the close before the superclass check runs.
        for (final PrintPage p : tabs.getItems()) {
            if (!p.commit(true))
                if (!app.askYesNo(res.getString("Exit"), null))
                    return false;
        }
        return super.canClose();
    }

    /**
     * Aggiunge la scheda e ne segnala il caricamento.
     */
    @Override
    public final boolean commit(final T p, final boolean forChanges) {
        // A tab rejected by the superclass is neither committed nor reported on the splash.
        if (!super.commit(p, forChanges))
            return false;
        if (app.getSplash().isVisible()) {
            // The tab is argument {0}, so its toString appears in the message.
            final MessageFormat mf = new MessageFormat(res.getString("Loading"));
            app.getSplash().updateMessage(mf.format(new Object[]{p}));
        }
        // The tab's own commit runs between the Loading and Loaded messages.
        p.commit(false);
        if (app.getSplash().isVisible()) {
            final MessageFormat mf = new MessageFormat(res.getString("Loaded"));
            app.getSplash().updateMessage(mf.format(new Object[]{p}));
        }
        return true;
    }

}

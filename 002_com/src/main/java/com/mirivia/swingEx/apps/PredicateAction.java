package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Azione implementata di attivazione o meno.
 */
public final class PredicateAction extends AbstractAction
{
    /** Condizione di attivazione */
    private final Predicate<PredicateAction> enabledTest;
    /** Gestione dell'azione */
    private final Consumer<ActionEvent> handler;

    /**
     * Costruisce un'azione con un eventuale adattamento iconico.
     * @param name nome dell'azione eseguita
     * @param icon oggetto disegno iconico
     * @param description descrizione informativa dell'azione
     * @param handler gestione dell'azione
     * @param enabledTest funzione di controllo attiva-passiva
     */
    private PredicateAction(String name, Icon icon, String description, Consumer<ActionEvent> handler, Predicate<PredicateAction> enabledTest) {
        super(name, icon);
        this.enabledTest = enabledTest;
        this.handler = handler;
        this.putValue(SHORT_DESCRIPTION, description);
    }

    /**
     * Inviluppa una azione con un controllo di attivazione 
     * @param name nome dell'azione eseguita
     * @param icon oggetto disegno iconico
     * @param handler consumatore di messaggi
     * @param enabledTest funzione di controllo attiva-passiva
     */
    public PredicateAction(String name, Icon icon, Consumer<ActionEvent> handler, Predicate<PredicateAction> enabledTest) {
        // The name also serves as the tooltip text.
        this(name, icon, name, handler, enabledTest);
    }

    /**
     * Gestisce l'evento d'azione, deglegando il consumatore.
     * @param evt oggetto specificatore dell'evento d'azione
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        // The predicate is tested again here, so the handler never runs when the condition fails,
        // whatever the current enabled state.
        if (enabledTest.test(this)) {
            handler.accept(evt);
        }
    }

    /** Aggiornamento delle condizioni di esecuzione */
    final void updateEnabled() {
        // The predicate receives this action. The enabled state changes only when this runs, for
        // example through ActionRegistry.refreshAll.
        setEnabled(enabledTest.test(this));
    }
}

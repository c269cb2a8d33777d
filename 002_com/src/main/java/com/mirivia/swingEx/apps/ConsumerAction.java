package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Azione semplificata.
 */
public final class ConsumerAction extends AbstractAction
{
    /** Gestione dell'azione */
    private final Consumer<ActionEvent> handler;

    /**
     * Costruisce un'azione con un eventuale adattamento iconico.
     * @param icon oggetto disegno iconico
     * @param description descrizione informativa dell'azione
     * @param handler gestione dell'azione
     */
    public ConsumerAction(Icon icon, String description, Consumer<ActionEvent> handler) {
        // The empty name keeps buttons icon-only. The description goes into SHORT_DESCRIPTION,
        // which Swing shows as the tooltip.
        super("", icon);
        this.handler = handler;
        this.putValue(SHORT_DESCRIPTION, description);
    }

    /**
     * Gestisce l'evento d'azione, deglegando il consumatore.
     * @param evt oggetto specificatore dell'evento d'azione
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        handler.accept(evt);
    }
}

package com.mirivia.swingEx.apps;

import java.util.ArrayList;

/**
 * Raccolta di azioni implementate nei controlli di attivazione.
 */
public final class ActionRegistry
{
    /** Lista di tutte le istanze di azioni definite */
    private final ArrayList<PredicateAction> actions = new ArrayList<>();
        
    /**
     * Aggiorna le condizioni di attivazione o meno.
     */
    public final void refreshAll() {
        // Each action re-tests its own predicate, so call this after any change to the state those
        // predicates read.
        actions.stream().forEach((action) -> action.updateEnabled());
    }

    /**
     * Aggiunge l'azione al registro.
     * @param action azione da aggiungere
     */
    public final void add(PredicateAction action) {
        actions.add(action);
    } 
}

package com.mirivia.swingEx.checklist;

import javax.swing.Icon;

/**
 * Items keep their own checked state; the lists read it when painting and change it only through
 * setSelected and toggleSelected. With no icon the label is toString.
 */
public interface Selectable {
    
    void setSelected(boolean b);
    
    void toggleSelected();

    boolean isSelected();


    /**
     * L'oggetto viene visualizzato abilitato se è attivo.
     * In caso contrario viene visualizzato disabilitato;
     * inoltre non può essere selezionato.
     * @return true se l'oggetto è attivo.
     */
    boolean isSelectable();
    
    /**
     * Restituisce l'icona da usare per l'etichetta o null se si vuole una stringa
     * @return l'icona da usare per l'etichetta o null
     */
	Icon getIcon();
    
    /**
     * Restituisce la stringa che può apparire nel tooltiptext
     * @return la stringa che può apparire nel tooltiptext
     */
    String getTooltip();
}

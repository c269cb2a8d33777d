package com.mirivia.swingEx.apps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Icona di attesa.
 */
public final class BusyIcon implements Icon
{
    /** Dimensione dell'oggetto di attesa */
    private final Dimension size;
    /** Passo corrente dell'animazione di attesa */
    private int tick;
    /** Temporizzatore di attesa */
    private Timer timer = null;
    /** Collegamento del componente con l'oggetto di attesa */
    private JComponent component;

    /**
     * Costruisce l'icona con la dimensione indicata.
     * @param size finestra della dimensione
     */
    public BusyIcon(Dimension size) {
        this.size = size; 
    }

    /**
     * Imposta il componente di pertinenza dell'icona.
     * @param component oggetto interfacciato dall'icona
     */
    public final void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Attiva il temporizzatore per il riordino dell'oggetto impegnato.
     */
    public final void start() {
        // The phase advances every 100 ms. Without setComponent the tick still advances, but
        // nothing is repainted.
        timer = new Timer(100, (evt) -> {
            tick += 1;
            if (component != null) {
                component.repaint();
            }
        });
        timer.start();
    }

    /**
     * Ferma il temporizzatore dell'animazione.
     */
    public final void stop() {
        // Does nothing if start was never called.
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Disegna l'icona con colori variabili.
     * @param c componente di implementazione della rappresentazione
     * @param g oggetto del contesto grafico
     * @param x direzione della posizione nell'asse x
     * @param y direzione della posizione nell'asse y
     */
    @Override
    public final void paintIcon(Component c, Graphics g, int x, int y)  {         
        // The width is split into 48 equal bars, and the remainder becomes equal side margins. For
        // example, width 200 gives dx 4 and tx (200-192)/2 = 4.
        int dx = size.width / 48;
        int tx = (size.width - dx * 48) / 2;
        for (int i = 0; i < 48; ++i) {
            // Adding 48 keeps the modulo non-negative, since i never exceeds 47. The blue level
            // runs from 63 to 63+47*4 = 251, and the brightest bar shifts one place right per
            // tick.
            g.setColor(new Color(0, 0, 63 + (((tick - i + 48) % 48) << 2), 200));
            // Each bar leaves 3 pixels free at the top and bottom.
            g.fillRect(x + dx * i + tx, y + 3, dx, size.height - 6);
        }
    }

    /**
     * Ritorna la larghezza assoluta dell'oggetto di attesa.
     * @return larghezza assoluta dell'oggetto di attesa
     */
    @Override
    public final int getIconWidth() {
        return size.width;
    }

    /**
     * Ritorna la altezza assoluta dell'oggetto di attesa.
     * @return altezza assoluta dell'oggetto di attesa
     */
    @Override
    public final int getIconHeight()  {
        return size.height;
    }
}

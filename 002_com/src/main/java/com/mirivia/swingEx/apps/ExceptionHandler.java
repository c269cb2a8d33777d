package com.mirivia.swingEx.apps;

import com.mirivia.utils.AppUtils;

import javax.swing.SwingUtilities;

/**
 * Gestione delle eccezioni inattese.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Costruisce ed installa il gestore di eccezioni inattese.
     * @throws Exception errori da thread di presentazione
     */
    public static void install() throws Exception {
        // The handler is set only on the event dispatch thread, so it covers exceptions thrown
        // from Swing callbacks. invokeAndWait blocks until it is installed and cannot be called
        // from that thread.
        SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler()));
    }

    /**
     * Registra un'eccezione inattesa nel log della applicazione.
     * @param t oggetto vettore dell'errore
     * @param e eccezione accaduta
     */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        AppUtils.logError(e);
    }
}

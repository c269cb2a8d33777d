package com.mirivia.dxf;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DxfException extends Exception {


    private final String messageKey;
    /**
     * Valori che andranno sostituiti dentro i simboli '{}[0-9]' nel messaggio.
     */
    private final Object[] args;

    @Override
    public String getMessage()
    {
        // The message is looked up in the bundle on every call, so a missing key throws
        // MissingResourceException. With args, {0}, {1} and so on are replaced in order.
        return args != null ? MessageFormat.format(res.getString(messageKey), args) : res
                .getString(messageKey);
    }

    private static ResourceBundle res = ResourceBundle
            .getBundle("com.mirivia.utils.Res");

    public DxfException(String key) {
        messageKey = key;
        args = null;
    }

    /**
     * I valori di args andranno collocati nelle posizioni
     * contrassegnate dal messaggio.
     */
    public DxfException(String key, String[] args) {
        messageKey = key;
        this.args = args;
    }

}

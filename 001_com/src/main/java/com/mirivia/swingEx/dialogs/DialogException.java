/*
 * Validation exception that also carries an index, set to -1 by both constructors.
 */
package com.mirivia.swingEx.dialogs;

public class DialogException extends ValidationException
{
    int index;

    public DialogException()
    {	super();
        index = -1;
    }

    public DialogException(String msg)
    {	super(msg);
        index = -1;
    }
}

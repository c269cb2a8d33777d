/*
 * Action for the Cancel button: it sets result to 0 and disposes the owning dialog without
 * committing anything.
 */
package com.mirivia.swingEx.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class CancelAction extends AbstractAction
{
    private FrameDialog owner;

    CancelAction(FrameDialog parent, String name, Icon icon)
    {	super(name, icon);
        owner = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {	owner.result = 0;
        owner.dispose();
    }
}

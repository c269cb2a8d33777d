/*
 * Action for the OK button: it commits the owner's current dialog with validation, and only if
 * that succeeds does it set result to 1 and dispose the owner.
 */
package com.mirivia.swingEx.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class ApproveAction extends AbstractAction
{
    private FrameDialog owner;

    ApproveAction(FrameDialog  parent, String name, Icon icon)
    {	super(name, icon);
        owner = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {	if (((AbstractDialog) owner.getCurrent().get()).commit(true))
        {	owner.result = 1;
            owner.dispose();
        }
    }
}

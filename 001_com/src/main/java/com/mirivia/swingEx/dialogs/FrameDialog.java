/*
 * Base for modal dialogs whose button bar is built from bit flags; the value of result tells which
 * button closed the dialog. showDialog presets result to 12, and Cancel, OK, << and >> set it to
 * 0, 1, 2 and 3 before disposing. Most actions reach the current AbstractDialog through
 * getCurrent().get(), and a successful commit(true) is required before OK, save, << or >> act.
 * buildButtons must run before showDialog, or the dialog has no buttons.
 */
package com.mirivia.swingEx.dialogs;

import com.mirivia.utils.ResourceHandler;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.ConsumerAction;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public abstract class FrameDialog<T extends AbstractDialog> extends JDialog
     implements DialogList<T>
{
    private static ResourceBundle bundle =
        ResourceBundle.getBundle("com.mirivia.utils.Res");
    /**
     * Button slots: 0 cancel, 1 OK, 2 <<, 3 >>, 4 copy, 5 paste, 6 load, 7 save, 8 new, 9 delete,
     * 10 copy all, 11 cut. A slot whose flag is not set stays null.
     */
    private final JButton[] buttons = new JButton[12];
    /**
     * Package-private so that ApproveAction and CancelAction can write it; showDialog reads it
     * after the modal setVisible returns.
     */
    int result = 0;
    /**
     * The << and >> actions read bit 0x1000 from this field each time they fire.
     */
    private int flags = 0;

    public FrameDialog(Frame f, String title)
    {	super(f, title, true);
        setResizable(false);
    }
    /**
===================================================
 * mostra il dialogo modale e ritorna il codice del pulsante premuto
 * (12 se chiuso senza pulsanti)
 */
    public int showDialog()
    {	
        result = 12;
        pack();
        Dimension size = this.getSize();
        //  centra la finestra
        Container parent = getParent();
        Dimension pSize =
            (parent.isShowing()) ? parent.getSize() :
                Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(Math.max((pSize.width-size.width)/2,0),
                Math.max((pSize.height-size.height)/2, 0),
                size.width, size.height);
        setVisible(true);
        return(result);
    }
    /**
     * Empty method called by << and >> when bit 0x1000 keeps the dialog open.
     */
    public static void noop(){}
   /**
===================================================
* crea i pulsanti specificati nel flag
****/
    final void buildButtons(int f)
    {//	creo il panel dei bottoni
        flags = f;
        // With HIDE_ON_CLOSE, closing the window returns showDialog with the preset result 12.
        setDefaultCloseOperation((flags&0x80) != 0 ?
                WindowConstants.DO_NOTHING_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE);
        JPanel bp = new JPanel();
        if ((f&1) != 0)
        {	Action copyAct =   new ConsumerAction(
                new ImageIcon(ResourceHandler.Img.IMG_COPY_S.getUrl()),
                ResourceHandler.String.BTN_COPY.toString(),
                event ->
                {
                    getCurrent().get();
                    AbstractDialog.isModified();
                });
            buttons[4] = new JButton(copyAct);
            bp.add(buttons[4]);
            // WHEN_IN_FOCUSED_WINDOW makes Ctrl+C work anywhere in the dialog, not only on the
            // button.
            buttons[4].registerKeyboardAction(copyAct,
                    KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.CTRL_MASK),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        //----------------------CUT CUT CUT -----------------------------
        if ((f&2) != 0)
        {	Action cutAct =   new ConsumerAction(
                new ImageIcon(ResourceHandler.Img.IMG_CUT.getUrl()),
                bundle.getString("Cut"),
                event ->
                {
                    AbstractDialog dlg = (AbstractDialog) getCurrent().get();
                    // buttons[5] is assigned later in this method, but the lambda runs only on a
                    // click after the build; bit 2 also makes f&3 non-zero, so the slot is filled.
                    if (dlg.isDirty())
                        buttons[5].setEnabled(true);
                });
            buttons[11] = new JButton(cutAct);
            bp.add(buttons[11]);
            buttons[11].registerKeyboardAction(cutAct,
                    KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        // For example, f=1 gives copy and paste, f=2 gives cut and paste, and f=3 gives all three.
        if ((f&3) != 0)
        {	Action pasteAct =   new ConsumerAction(
                    new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getUrl()),
                    ResourceHandler.String.BTN_PASTE.toString(),
                    event ->
                    {
                        AbstractDialog dlg = (AbstractDialog) getCurrent().get();
                        dlg.paste();
                    });
            buttons[5] = new JButton(pasteAct);
            bp.add(buttons[5]);
            buttons[5].registerKeyboardAction(pasteAct,
                KeyStroke.getKeyStroke(KeyEvent.VK_V,KeyEvent.CTRL_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Both 0x200 and 1 are required: 0x200 alone adds no copy-all button. The reused
            // variable does not affect Ctrl+V, which is already bound to the paste action.
            if ((f&0x201) == 0x201)
            {	pasteAct =   new ConsumerAction(
                        new ImageIcon(ResourceHandler.Img.IMG_COPY_ALL_S.getUrl()),
                        bundle.getString("CopyAll"),
                        event ->
                        {
                            getCurrent().get();
                            List list = getList();
                            if (list.size() == 1)
                                AbstractDialog.reset();
                            else
                                AbstractDialog.isModified();
                        });
               buttons[10] = new JButton(pasteAct);
               bp.add(buttons[10]);
            }
        }
        //--------------- load / save -------------------------------------------
        if ((f&0x850) != 0)
        {	Action loadAct =   new ConsumerAction(
                    new ImageIcon(((f&0x800) != 0) ?
                        ResourceHandler.Img.IMG_RESTORE_S.getUrl() :
                            ResourceHandler.Img.IMG_OPEN_S.getUrl()),
                    bundle.getString(((f&0x800) != 0) ?
                        "Restore" : "Load"),
                    event ->
                    {
                        try
                        {
                            // The base canLoad returns false, so load does nothing unless a
                            // subclass overrides it; a failure is shown with the "LoadFail"
                            // message.
                            if (canLoad())
                                ((AbstractDialog) getCurrent().get()).commit(false);
                        }
                        catch(Exception e)
                        {	AppFrame.getInstance().error(
                                bundle.getString("LoadFail"), e.getMessage());
                        }
                    });
            buttons[6] = new JButton(loadAct);
            bp.add(buttons[6]);
            Action saveAct =   new ConsumerAction(
                new ImageIcon(((f&0x40) != 0) ?
                    ResourceHandler.Img.IMG_UNDO_S.getUrl() :
                        ResourceHandler.Img.IMG_SAVE_S.getUrl()),
                bundle.getString(((f&0x40) != 0) ?
                    "Restore" : "Save"),
                event ->
                {
                    try{
                        // save runs only after validation succeeds; an exception from either step
                        // is shown with the "SaveFail" message.
                        if ((getCurrent().get()).commit(true))
                            save();
                    }
                    catch(Exception e)
                    {	AppFrame.getInstance().error(
                            bundle.getString("SaveFail"), e.getMessage());
                    }
                });

            buttons[7] = new JButton(saveAct);
            bp.add(buttons[7]);
        }
        //	se ci sono, aggiungo i bottoni new/delete
        if ((f&0x100) != 0)
        {	Action newAct =   new ConsumerAction(
                    new ImageIcon(ResourceHandler.Img.IMG_ADD_S.getUrl()),
                    bundle.getString("New"),
                    event -> getCurrent().get());
            buttons[8] = new JButton(newAct);
            bp.add(buttons[8]);
            Action delAct =   new ConsumerAction(
                    new ImageIcon(ResourceHandler.Img.IMG_DELETE_S.getUrl()),
                    bundle.getString("Delete"),
                    event -> getCurrent().get());
            buttons[9] = new JButton(delAct);
            bp.add(buttons[9]);
        }
        //	se ci sono, aggiungo i bottoni avanti/indietro
        if ((f&0x20) != 0)
        {	AbstractAction prevAct = new AbstractAction("<<")
                {
                    @Override
                    public final void actionPerformed(ActionEvent e)
                    {
                        // With 0x1000 set the dialog stays open after a successful commit;
                        // otherwise it closes with result 2.
                        if ((getCurrent().get()).commit(true))
                        {	if ((flags&0x1000) != 0)
                                noop();
                            else
                            {	result = 2;
                                dispose();
                            }
                        }
                    }
                };
            buttons[2] = new JButton(prevAct);
            bp.add(buttons[2]);
            AbstractAction nextAct = new AbstractAction(">>")
            {	@Override
                public final void actionPerformed(ActionEvent e)
                {
                    // Same as <<, but it closes with result 3.
                    if ((getCurrent().get()).commit(true))
                    {	if ((flags&0x1000) != 0)
                            noop();
                        else
                        {	result = 3;
                            dispose();
                        }
                    }
                }
            };
            buttons[3] = new JButton(nextAct);
            bp.add(buttons[3]);
            if ((flags&0x1000) != 0)
            {	buttons[2].setEnabled(false);
                buttons[3].setEnabled(false);
            }
        }
        // Cancel is built inside this branch, so 0x400 removes it together with OK; 0x80 removes
        // Cancel only. Escape is bound to Cancel.
        if ((flags&0x400) == 0)
        {	ApproveAction ok = new ApproveAction(this, "",
                new ImageIcon(ResourceHandler.Img.IMG_APPROVE.getUrl()));
            buttons[1] = new JButton(ok);
            bp.add(buttons[1]);
            if ((flags&0x80) == 0)
            {	CancelAction cancel = new CancelAction(this, "",
                    new ImageIcon(ResourceHandler.Img.IMG_CANCEL.getUrl()));
                buttons[0] = new JButton(cancel);
                buttons[0].
                    registerKeyboardAction(cancel, 
                            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                            JComponent.WHEN_IN_FOCUSED_WINDOW );
                bp.add(buttons[0]);
            }
        }
        //  aggiungo il pannello dei bottoni
        getContentPane().add(bp, BorderLayout.SOUTH);
        // Boolean.valueOf is true only for "true" in any case; if the property cannot be read, the
        // default true is kept.
        boolean useDefaultButton = true;
        try
        {	useDefaultButton = Boolean.valueOf(System.
                getProperty("UseDefaultButton", "true"));
        }
        catch (Exception ex)
        {
        }
        // With a default button, Enter triggers OK; there is none when 0x400 left slot 1 empty.
        if (useDefaultButton && (buttons[1] != null))
            getRootPane().setDefaultButton(buttons[1]);
    }

    /**
     * Hook that gates the load button; it must return true for load to commit.
     */
    public boolean canLoad() throws Exception
    {
        return(false);
    }

    /**
     * Hook run after a validated commit when save is pressed; it does nothing here.
     */
    public void save() throws Exception
    {
    }

    /**
     * Accepts an item only when it is non-null and hasPrev is false. It then commits the item
     * without validation and sets paste and copy to the value of AbstractDialog.isModified().
     */
    @Override
    public final boolean addItem(T item, boolean hasPrev)
    {
        if (item != null && (!hasPrev))
        {
            item.commit(false);
            setButtonEnabled(5, AbstractDialog.isModified());
            setButtonEnabled(4, AbstractDialog.isModified());
            return(true);
        }
        else
            return(false);
    }

    /**
     * Tolerates slots that were never built.
     */
    private void setButtonEnabled(int i, boolean flag)
    {
        if (buttons[i] != null)
            buttons[i].setEnabled(flag);
    }

    public static interface ButtonSpec
    {
        Class<? extends AbstractDialog> dialogClass();
        String name();
    }

    /**
     * Each spec's dialog is built with newInstance, so it needs an accessible no-argument
     * constructor; its tab gets the spec's name() as title and is added under b.toString(), in
     * array order.
     */
    public static void addButtons(TabAdder adder, ButtonSpec[] buttons, JToolBar toolBar)
        throws InstantiationException, IllegalAccessException
    {
        AbstractDialog dlg;
        for (ButtonSpec b : buttons)
        {   dlg = (AbstractDialog)b.dialogClass().newInstance();
            adder.setTabTitle(dlg, b.name());
            adder.addDialogTab(b.toString(),null,dlg);
        }
    }
}

package com.mirivia.swingEx.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

/**
 * Base panel for dialogs whose data can be checked and committed.<br>
 * Subclasses override {@link #check2(boolean)} to validate the data entered;
 * {@link #commit(boolean)} reports a failed check to the user. */
public abstract class AbstractDialog extends DataPanel implements Validatable
 {

   static {
     // Loading the bundle when the class is initialized makes a missing resource fail here with a
     // MissingResourceException rather than at first use.
     ResourceBundle.getBundle("com.mirivia.utils.Res");
   }

   /** Description of dialog items */
   public Object[] getItems() { return null; }

   /** Restore default parameters */
   public static void reset() { }

   /** Constructor with a FlowLayout.
    * @see #AbstractDialog(LayoutManager)*/
   public AbstractDialog() { this(new FlowLayout()); }

   /** Constructor with desired layout
    * @param mgr layout manager
    * @see #AbstractDialog()*/
    public AbstractDialog(final LayoutManager mgr) {
     super(mgr);
     // Every dialog gets a 4-pixel empty margin on all sides.
     setBorder( new EmptyBorder(4,4,4,4));
   }
   /** Runs the check and rethrows the {@link DialogException} it raises */
   public final void validateStrict() throws ValidationException { check2(true); }

   /** Whether the dialog has unsaved changes (default implementation: never)
    * @return false */
   public boolean isDirty() { return false; }

   /** Request for item to regain data after a failed dialog interaction (default implementation does nothing) */
   public void paste() { }

   /** Runs {@link #check2(boolean)}; if the check fails, the error message is shown to the user.
    * @see Validatable#commit(boolean)
    * @see Validatable */
   @Override public final boolean commit(final boolean show) {
     try {
       // The show flag only reaches check2; a failed check is reported below whatever its value.
       check2(show);
       return true;
     } catch(ValidationException ex) {
       // The dialog's title, through toString, is the caption of the error message.
       com.mirivia.swingEx.apps.AppFrame.getInstance().error(ex.getMessage(), toString());
       return false;
     }
   }

   /** Enable or disable all components below the container.
    * Panels, scroll panes and viewports are descended into; scroll bars are left unchanged. */
   public static void setEnabledRecursively(Container container, boolean enabled) {
     // Only panels, scroll panes and viewports are descended into; any other container is enabled
     // or disabled as a whole. Scroll bars keep their state, so disabled content can still be
     // scrolled.
     for(Component comp: container.getComponents()) {
       if ((comp instanceof JPanel) || (comp instanceof JScrollPane) || (comp instanceof JViewport)) {
         setEnabledRecursively((Container) comp,enabled);
       } else if (!(comp instanceof JScrollBar))
         comp.setEnabled(enabled);
     }
   }

   /** Confirm the data entered in the dialog. This is shorthand for {@code commit(true)}
    * @return true if the data entered are confirmed */
   @Override public boolean confirm() { return commit(true); }

   /** @return false */
   public static boolean isModified() { return false; }

   /** @return false */
   public static boolean hasHelp() { return false; }

   /**
    * May return null when no title was set.
    */
   @Override public String toString() {return getTitle();}


}

package com.mirivia.swingEx.dialogs;

import com.mirivia.printing.Arrange;
import com.mirivia.utils.AppUtils;

import java.awt.image.BufferedImage;

/** Implements the basic usage to incorporate a dialog into
 * the pile of documents and print over. */
public abstract class PrintableDialog extends AbstractDialog {

 /** The print document object for this dialog, created by {@link #init(com.mirivia.swingEx.apps.AppFrame, String, BufferedImage)}. */
 protected Arrange arrange;

  /** Return true if this dialog can be printed */
  public static boolean isPrintable() { return true; }

  /** Prints the dialog */
  public abstract void print();

  /** Initialize this dialog for use
   * @param frame is the application frame
   * @param title is the title to give to this viewer.
   * @param logo image to use as logo, may be <code>null</code> */
  public final void init(final com.mirivia.swingEx.apps.AppFrame frame, final String title, final BufferedImage logo) {
    Arrange prDoc=null;
    // A failure is only logged; arrange then stays null, so getArrange can return null.
    try { prDoc = new Arrange(frame.getPrintDocs(), title);
    } catch(Exception ex) { AppUtils.logError(ex); }
    // The title is set even when the print document could not be created.
    setTitle(title);
    arrange = prDoc;
    // The logo is applied only when both the logo and the print document exist.
    if(logo != null && arrange != null)
      arrange.setLogo(logo);
  }

  /**
   * Does nothing if init was not called or failed.
   */
  public final void releaseArrange() { if (arrange!=null) arrange.showNoteDialog(); }

  /**
   * false until setModified(true); isDirty reports it.
   */
  private boolean modified;

  /** Marks the data of this dialog as changed or saved */
  public final void setModified(boolean modified) { this.modified = modified; }

  /** @return whether the data were marked as changed */
  @Override public boolean isDirty() { return modified; }

  /** Return the print document object of this dialog */
  public final Arrange getArrange() { return arrange; }
}

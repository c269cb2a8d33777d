/*
 * Checked exception whose message is the string form of the detail object it carries, or an empty
 * string when no detail was given.
 */
package Comps;

import java.util.ResourceBundle;

public final class ArchiveException extends Exception {
    private Object detail = null;
    static {
        ResourceBundle.getBundle("Comps.Res");
    }

    public ArchiveException() {
    }

   public ArchiveException(ArchiveIf.Kind theKind, Object theDetail) {
       detail = theDetail;
    }


    @Override
    public final String getMessage() {
        return detail == null ? "" : detail.toString();
    }
}

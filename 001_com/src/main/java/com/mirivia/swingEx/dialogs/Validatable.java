package com.mirivia.swingEx.dialogs;

/** A class that supports validations and commit operations */
public interface Validatable {

 /** Verifies that the displayed data is correct (default implementation: always true)
  * @param showWarnings true to display warnings to the user
  * @return true if the data is valid, false otherwise*/
   default boolean commit(boolean showWarnings) { return true; }

   /** Checks that the displayed data is correct (default implementation does nothing)
    * @param showErrors true to display warnings to the user
    * @throws DialogException if the data is not valid.
    * @see Validatable#commit(boolean) */
   default void check2(final boolean showErrors) throws ValidationException { }

   /** Confirm the data is correct.
    * @return true if the data is validated, false otherwise
    * @see #commit(boolean) */
   boolean confirm();

}

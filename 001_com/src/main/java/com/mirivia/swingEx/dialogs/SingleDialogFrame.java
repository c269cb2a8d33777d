package com.mirivia.swingEx.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SingleDialogFrame<T extends AbstractDialog> extends FrameDialog<T> {

  private Optional<T> content = Optional.empty();

  public SingleDialogFrame(final Frame frame, final String name, final int buttons) {
    super(frame, name);

    // Buttons are built only after the frame itself is initialized.
    buildButtons(buttons);
  }


  /** Displays the dialog with its content; the content is removed from the frame afterwards.
   * @return the dialog result */
  @Override public final int showDialog() {
    // The content is added before showing and removed from the content pane after closing, so each
    // call starts from the same state.
    content.ifPresent(t -> addItem(t, false));
    final var result = super.showDialog();
    content.ifPresent(t -> getContentPane().remove(t));
    return result;
  }

  /** Sets the dialog shown in the center; its title is used if this frame has none */
  public final void setContent(final T dialog) {
    getContentPane().add(dialog, BorderLayout.CENTER);
    content = Optional.of(dialog);
    // A title already set on the frame is kept.
    if (getTitle() == null) this.setTitle(dialog.getTitle());
  }

  /**
   * return the single object hold by this implementation */
  @Override public final List<T> getList() { return Arrays.asList(content.orElse(null)); }

  /**
   * Empty until setContent is called.
   */
  @Override public final Optional<T> getCurrent() { return content; }
}

/*
 * Hosts a single page in the centre of a DataDialog. addPage places, attaches and records the
 * page; showDialog commits it to the dialog before showing and takes it out of the content pane
 * after the dialog closes, and the item queries report that page.
 */
package com.mirivia.swingEx.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SingleContentDialog<T extends DataPage> extends DataDialog<T> {
    private Optional<T> content = Optional.empty();

    public SingleContentDialog(Frame parent, String title) {
        this(parent, title, 0);
    }

    public SingleContentDialog(Frame parent, String title, int style) {
        super(parent, title);
        buildButtons(style);
    }

    @Override
    public final int showDialog() {
        content.ifPresent(page -> commit(page, false));

        int rc = super.showDialog();

        // remove the content once the dialog has closed
        content.ifPresent(page -> getContentPane().remove(page));
        return rc;
    }

    @Override
    public final void addPage(T item) {
        getContentPane().add(item, BorderLayout.CENTER);
        item.attach(this);
        // A later addPage replaces this reference, so getCurrent and showDialog use only the
        // newest page.
        this.content = Optional.of(item);

        // The page's title is used only when the dialog was built with a null title.
        if (getTitle() == null)
            setTitle(item.getTitle());
    }

    @Override
    public final List<T> getItems() {
        // With no page added, the list holds one null element rather than being empty.
        return Arrays.asList(content.orElse(null));
    }

    @Override
    public final Optional<T> getCurrent() {
        return content;
    }
}

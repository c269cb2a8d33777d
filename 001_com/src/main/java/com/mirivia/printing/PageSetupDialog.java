/*
 * Edits the page settings of an Xprint through controls generated from the Xprint class, plus a
 * button that opens its page setup; printSettings and repository must be set before the dialog is
 * used.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.layout.AdaptiveLayout;
import com.mirivia.utils.ResourceHandler;

import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class PageSetupDialog extends AbstractDialog {
  private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
  Xprint printSettings;
  PrintConfig repository;

  PageSetupDialog() {
    super(new AdaptiveLayout());
    createControls(Xprint.class, bundle);
    add(new JButton(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_PAGE_SETUP_S.getUrl()), bundle.getString("Imposta_pagina"),
      e->printSettings.showPageSetup())));
  }

  @Override
  public final void check2(boolean from) throws ValidationException {
    if(!from) {
      // When from is false, enables the hdLeft control only if the configuration uses a header;
      // transferFields then moves values in the direction given by from.
      DataPanel.findByName((Container)this, "hdLeft").setEnabled(repository.withHeader);
    }
    transferFields(from, printSettings);
  }
}

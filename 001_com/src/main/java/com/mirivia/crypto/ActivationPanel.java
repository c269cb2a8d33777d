/*
 * Builds a Swing panel with two buttons that act on the shared AppFrame instance: one saves the
 * log, the other toggles activation of the hardware card. The toggle's label is chosen once, when
 * the panel is built, from whether the card's state is isOk.
 */
package com.mirivia.crypto;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import com.mirivia.swingEx.apps.AppFrame;

public final class ActivationPanel extends JPanel {

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

	public ActivationPanel() {
		boolean isActive = AppFrame.getInstance().getHwCard().getState() == HwCard.State.isOk;
		add(new JButton(new AbstractAction(bundle.getString("SendLog")) {
			@Override
			public final void actionPerformed(ActionEvent ae) {
				AppFrame.getInstance().saveLog();
			}
		}));
		add(new JButton(new AbstractAction(bundle.getString(isActive ? "Disattiva" : "Attiva")) {
			@Override
			public final void actionPerformed(ActionEvent ae) {
				AppFrame.getInstance().getHwCard().toggleActivation();
			}
		}));
	}
}

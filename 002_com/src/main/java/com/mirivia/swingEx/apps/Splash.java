/*
 * Shows an undecorated window centred on the screen, owned by the current AppFrame, with an
 * optional image and a status line of the form "text : message". The Mode picks the BorderLayout
 * regions for the image and the message. With left_center and an image, a BusyIcon bar four images
 * wide is added at the bottom and animates between open and close. updateMessage rewrites the
 * status line, close hides the window, and AutoCloseable allows try-with-resources.
 */
package com.mirivia.swingEx.apps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;

public final class Splash extends JWindow implements AutoCloseable {
	public enum Mode {
		center_up(new String[]{"Center", "North"}),
		left_center(new String[]{"Center", "North"});

		/**
		 * Index 0 is the image's region and index 1 the message's.
		 */
		private final String[] disp;

		Mode(String[] disp) {
			this.disp = disp;
		}
	}

	private final JLabel messageLabel;
	private final JPanel contentPanel;
	private final String text;
	private BusyIcon progress = null;

	public Splash(ImageIcon icon, String message, String text, Mode mode) {
		super(AppFrame.getInstance());
		CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(Color.gray, 2));
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(border);
		if (icon != null) {
			JLabel label;
			(label = new JLabel(icon)).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			contentPanel.add(label, mode.disp[0]);
		}

		this.text = text;
		messageLabel = new JLabel(this.text + " : " + message);
		// 0 is SwingConstants.CENTER.
		messageLabel.setHorizontalAlignment(0);
		contentPanel.add(messageLabel, mode.disp[1]);
		if (mode == Mode.left_center && icon != null) {
			progress = new BusyIcon(new Dimension(4 * icon.getIconWidth(), 20));
			JLabel label = new JLabel(progress);
			progress.setComponent(label);
			contentPanel.add(label, BorderLayout.SOUTH);
		}

		contentPanel.updateUI();
		getContentPane().add(contentPanel);
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centring uses the packed size, so pack must run first; a 300x100 window on a 1920x1080
		// screen goes to 810,490.
		setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
	}

	public final void updateMessage(String message) {
		messageLabel.setText(this.text + " : " + message);
	}

	/**
	 * The animation starts only after the window is shown, and only when a progress bar was built.
	 */
	public final void open() {
		setVisible(true);
		if (progress != null) {
			progress.start();
		}

	}

	@Override
	public final void close() {
		if (progress != null) {
			progress.stop();
		}

		setVisible(false);
	}
}

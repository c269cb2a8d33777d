/*
 * Undecorated window, owned by the AppFrame instance, that shows an optional icon and a "text :
 * title" message centred on the screen, and can be closed by try-with-resources. Both layout modes
 * put the icon in the centre and the message at the top; left_center also adds an animated
 * ProgressAnimator strip at the bottom when an icon is given. open shows the window and starts any
 * animator, close stops it and hides the window, and setStatus replaces the part after the colon.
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Simge, mesaj ve çubuk ile pencere sınıfı
 */
public final class Splash extends JWindow implements AutoCloseable {

    /**
     * Layout option
     *
     */
    public enum Mode {
        /**
         * text ve Icon mode
         */
        center_up(new String[]{"Center", "North"}),

        /**
         * Animated text mode
         */
        left_center(new String[]{"Center", "North"});

        Mode(String[] s) {
            this.disp = s;
        }

        /**
         * BorderLayout constraints: the first is for the icon, the second for the message.
         */
        private final String[] disp;
    }

    private ProgressAnimator animator = null;

    /**
     * Splasher yöntemi
     * @param icon Simge
     * @param title Başlık
     * @param text Yazı mesajı
     * @param mode animated or just Constructors
     */
    public Splash(ImageIcon icon, String title, String text, final Mode mode) {
        super(AppFrame.getInstance());

        Border paddingBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border lineBorder = BorderFactory.createLineBorder(Color.gray, 2);
        Border compoundBorder = BorderFactory.createCompoundBorder(paddingBorder, lineBorder);
        this.contentPanel = new JPanel(new BorderLayout());
        this.contentPanel.setBorder(compoundBorder);

        if (icon != null) {
            JLabel iconLabel;
            (iconLabel = new JLabel(icon)).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            this.contentPanel.add(iconLabel, mode.disp[0]);
        }
        this.text = text;
        // text is kept so that setStatus can rebuild the message with the same prefix.
        this.messageLabel = new JLabel(this.text + " : " + title);
        this.messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.contentPanel.add(this.messageLabel, mode.disp[1]);

        if (mode == Mode.left_center) {
            if (icon != null) {
                // The strip is four icon widths wide and 20 pixels high, and the label that
                // carries it is handed to the animator as its target.
                animator = new ProgressAnimator(new Dimension(4 * icon.getIconWidth(), 20));
                JLabel refLabel = new JLabel(animator);
                animator.setTarget(refLabel);
                this.contentPanel.add(refLabel, BorderLayout.SOUTH);
            }
        }

        this.contentPanel.updateUI();
        this.getContentPane().add(this.contentPanel);         // Paneli Frame'e ekle
        this.pack();                                                // Pencere boyutlandır

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();  //Set Center
        // For example, a 1920x1080 screen and a 400x200 window give the position (760, 440).
        setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);  
    }

    private final JLabel messageLabel;
    private final JPanel contentPanel;
    private final String text;

    public final void setStatus(String process) {
        this.messageLabel.setText(this.text + " : " + process);
    }

    public final void open() {

        this.setVisible(true);
        if (animator != null) {
            animator.start();
        }

    }

    @Override
    public final void close() {

        // The window is hidden, not disposed, so open can show the same window again.
        if (animator != null) {
            animator.stop();
        }
        setVisible(false);

    }
}

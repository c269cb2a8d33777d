/*
 * Places components on a panel through one shared GridBagConstraints, after installing a
 * GridBagLayout on that panel when it is built. Each add call overwrites position, span, anchor
 * and fill in that object, sets the weights from the fill, and passes it to panel.add, which
 * copies the constraints for that component.
 */
package com.mirivia.swingEx.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class GridBagHelper {
    /**
     * Reused by every placement, so the insets chosen in the constructor apply to every component.
     */
    private GridBagConstraints gbc = new GridBagConstraints();
    private JPanel panel;

    public GridBagHelper(JPanel panel) {
        this(panel, new Insets(2, 2, 2, 2));
    }

    public GridBagHelper(JPanel panel, Insets insets) {
        // placeComponent replaces this anchor with the value its callers pass, which is WEST in
        // all three add methods.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;

        this.panel = panel;
        this.panel.setLayout(new GridBagLayout());
    }

    // place component c in the first row at column x; y is not used
    public final void add(JComponent c,
            int y, int x) {
        placeComponent(c, 0, x, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    }

    // like add, but filling horizontally; y is not used
    public final void addHorizontal(JComponent c,
            int y, int x) {
        placeComponent(c, 0, x, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    }

    public final void addSpanning(JComponent c,
            int y, int x, int fillX, int fillY, int fill) {
        placeComponent(c, y, x, fillX, fillY, GridBagConstraints.WEST, fill);
    }

    private void placeComponent(final JComponent c, int y, int x, int fillX, int fillY, int align,
            int fill) {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = fillX;
        gbc.gridheight = fillY;
        gbc.anchor = align;

        // Weights follow the fill: each stretched direction gets weight 1 so it takes a share of
        // extra space, the others get 0; any other fill value keeps the weights left by the
        // previous placement.
        switch (fill) {
        case GridBagConstraints.NONE:
            gbc.weightx = 0;
            gbc.weighty = 0;
            break;

        case GridBagConstraints.HORIZONTAL:
            gbc.weightx = 1;
            gbc.weighty = 0;
            break;

        case GridBagConstraints.VERTICAL:
            gbc.weighty = 1;
            gbc.weightx = 0;
            break;

        case GridBagConstraints.BOTH:
            gbc.weightx = 1;
            gbc.weighty = 1;
            break;

        default:
            break;
        }

        gbc.fill = fill;

        panel.add(c, gbc);
    }
}

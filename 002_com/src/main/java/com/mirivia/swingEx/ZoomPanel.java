/*
 * An abstract zoom-and-pan viewer. A subclass supplies the content size through getImageSize and
 * draws through paintContent. A top row of 32-pixel buttons, zoom in and zoom out plus rotate
 * buttons when present, and an optional tool component sits above a canvas filling the rest.
 * Before painting, the canvas applies getTransform: it fits the content to the canvas, multiplies
 * by the current zoom factor, rotates about the canvas centre and shifts by the pan offset. It
 * then clears the content area to white and calls paintContent. The zoom buttons and the mouse
 * wheel step zoomIndex through scales and reset the pan, and dragging on the canvas moves the
 * offset.
 */
package com.mirivia.swingEx;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.ResourceHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class ZoomPanel extends JComponent implements MouseWheelListener {
	/**
	 * Angles selected by rotationIndex. Indices 1 and 3 are quarter turns, so getTransform
	 * exchanges the dimensions used for fitting.
	 */
	private final static double[] rotations = {0.0,-Math.PI/2.,Math.PI,Math.PI/2.};
	private final JPanel canvas;
	private final JComponent toolComponent;
	private JButton rotateLeftButton;
	private JButton rotateRightButton;
	private final JButton zoomInButton;
	private final JButton zoomOutButton;
	/**
	 * (-1, -1) marks that no drag is in progress. mouseDragged pans only once dragStart.x is
	 * positive, so the first drag event just records the start point.
	 */
	private Point dragStart = new Point(-1, -1);
	/**
	 * The pan amount in canvas pixels, applied as a negative translation.
	 */
	private final Point offset = new Point(0, 0);
	/**
	 * Must be non-empty, because getScale reads scales[zoomIndex] and zoomIndex starts at 0.
	 */
	private final double[] scales;
	private int zoomIndex = 0;
	private int rotationIndex = 0;

	public ZoomPanel(JComponent toolComponent, double[] scales) {
		this(toolComponent,scales,false);
	}

	private ZoomPanel(JComponent toolComponent, final double[] scales, boolean supportRotate) {
		this.scales = scales;
		this.toolComponent = toolComponent;
		if (toolComponent!=null)
			add(toolComponent);
		canvas = new JPanel() {
			@Override
			protected final void paintComponent(Graphics g) {
				super.paintComponent(g);
				// When no size is available, only the panel background is painted.
				RealPoint imageSize = getImageSize();
				if (imageSize!=null) {
					Graphics2D g2d = (Graphics2D)g;
					g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
					// Concatenates onto the existing graphics transform, so paintContent draws in
					// content coordinates.
					g2d.transform(getTransform());
					g2d.setBackground(Color.white);
					// The white rectangle is in content coordinates, so it follows the zoom,
					// rotation and pan.
					g.clearRect(0, 0, (int)imageSize.x, (int)imageSize.y);
					paintContent(g2d);
				}
			}
		};
		add(canvas);
		zoomInButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Stops at the last scale. clearDrag both resets the pan and queues the repaint
				// that shows the new zoom.
				if (zoomIndex < scales.length - 1)
					zoomIndex++;
				clearDrag();
			}
		});
		zoomInButton.setName("zoomIn");
		add(zoomInButton);
		zoomOutButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				if (zoomIndex > 0)
					zoomIndex--;
				clearDrag();
			}
		});
		zoomOutButton.setName("zoomOut");
		add(zoomOutButton);
		canvas.addMouseWheelListener(this);
		canvas.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public final void mouseDragged(MouseEvent me) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				Point dragEnd = me.getPoint();
				if (dragStart.x > 0) {
					// Dragging right moves the offset left, so the content follows the pointer.
					offset.x += dragStart.x - dragEnd.x;
					offset.y += dragStart.y - dragEnd.y;
					// keep the offset inside the zoomed area when the view is not rotated
					if (rotationIndex <= 0) {
						if (offset.x < 0)
							offset.x = 0;
						// The fitted content is at most scale × canvas size, so the largest pan is
						// (scale − 1) × size. Example: scale 2 on a 400-pixel-wide canvas allows
						// offsets 0–400; at scale 1 the pan is pinned to 0.
						Point maxOffset = new Point((int) ((getScale() - 1) * canvas.getWidth()),
								(int) ((getScale() - 1) * canvas.getHeight()));
						if (offset.x > maxOffset.x)
							offset.x = maxOffset.x;
						if (offset.y > maxOffset.y)
							offset.y = maxOffset.y;
						if (offset.y < 0)
							offset.y = 0;
					}
					canvas.repaint();
				}
				// The start moves to each new point, so the offset builds up from small per-event
				// steps.
				dragStart = dragEnd;
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// Resets the marker so the next drag starts fresh instead of jumping from the old
				// point.
				dragStart.move(-1, -1);
				endDrag();
			}
		});
		updateUI();
	}
	
	public static void endDrag() {
	}

	/**
	 * Requires a non-null getImageSize. Each canvas side is divided by an image dimension, chosen
	 * with swap for quarter turns, and multiplied by the zoom factor. The operations act on points
	 * in reverse order: scale, then rotate about the canvas centre, then translate by the pan.
	 */
	public final AffineTransform getTransform() {
		RealPoint imageSize = getImageSize();
		boolean swap = rotationIndex == 1 || rotationIndex == 3;
		AffineTransform t = new AffineTransform();
		t.translate(-offset.x, -offset.y);
		RealPoint scale = new RealPoint(getScale() * canvas.getWidth() / imageSize.getComponent(swap),
				getScale() * canvas.getHeight() / imageSize.getComponent(!swap));
		// uniform scaling: use the smaller of both factors
		if (scale.x < scale.y)
			scale.y = scale.x;
		else 
			scale.x = scale.y;
		if (rotationIndex != 0)
			t.rotate(rotations[rotationIndex], canvas.getWidth() / 2.0, canvas.getHeight() / 2.0);
		t.scale(scale.x, scale.y);				
		return t;
	}

	@Override
	public void updateUI() {
		Icon icon = UIManager.getIcon("DraggablePanel.imageZoomIn");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_ZOOM_IN.getUrl());
		zoomInButton.setIcon(icon);
		icon = UIManager.getIcon("DraggablePanel.imageZoomOut");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_ZOOM_OUT.getUrl());
		zoomOutButton.setIcon(icon);
		if (rotateRightButton!=null) {
			icon = UIManager.getIcon("DraggablePanel.imageRotateL");
			if (icon == null)
				icon = new ImageIcon(ResourceHandler.Img.IMG_UNDO.getUrl());
			rotateLeftButton.setIcon(icon);
			icon = UIManager.getIcon("DraggablePanel.imageRotateR");
			if (icon == null)
				icon = new ImageIcon(ResourceHandler.Img.IMG_REDO.getUrl());
			rotateRightButton.setIcon(icon);
		}
	}

	@Override
	public void doLayout() {
		int w = getWidth();
		int h = getHeight();
		Insets insets = getInsets();
		// The buttons occupy fixed slots 0, 32, 64 and 96 from the left inset; the tool component
		// always starts at 128, whether or not the rotate buttons exist.
		zoomInButton.setBounds(insets.left, insets.top, 32, 32);
		zoomOutButton.setBounds(insets.left + 32, insets.top, 32, 32);
		if (rotateLeftButton!=null) {
			rotateLeftButton.setBounds(insets.left + 64, insets.top, 32, 32);
			rotateRightButton.setBounds(insets.left + 96, insets.top, 32, 32);
		}
		if (toolComponent != null)
			toolComponent.setBounds(insets.left + 128, insets.top, toolComponent.getPreferredSize().width, 32);
		// The canvas takes the full width below the 32-pixel toolbar row.
		canvas.setBounds(insets.left, insets.top + 32, w, h - 32);
	}

	public final void reset() {
		// The repaint that clearDrag queues runs after the indices below are reset, so it shows
		// the unrotated, unzoomed view.
		clearDrag();
		rotationIndex = 0;
		zoomIndex = 0;
	}
	
	public final void clearDrag() {
		dragStart.move(-1, -1);
		offset.move(0, 0);
		canvas.repaint();
	}

	public abstract void paintContent(Graphics2D g2d);

	public abstract RealPoint getImageSize();

	private double getScale() {
		return scales[zoomIndex];
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each wheel notch moves one scale step, and scrolling toward the user zooms in. An
		// out-of-range result is ignored rather than clamped: at index 0, a notch of -1 does
		// nothing.
		int index = zoomIndex + e.getWheelRotation();
		if (index >= 0 && index < scales.length) {
			zoomIndex = index;
			clearDrag();
		}
	}
}

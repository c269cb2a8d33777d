/*
 * Shows a subclass-drawn image in a zoomable, pannable viewport below a 32-pixel button row. The
 * subclass supplies getImageSize and paintImage. The inner image panel installs the transform from
 * getTransform, built from the pan offset, the current entry of scales and the rotation. It then
 * clears the image area and calls paintImage. Zoom buttons and the mouse wheel move zoomIndex and
 * call refresh, which drops the pan offset; mouse drags on the image panel shift offset and
 * repaint.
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

abstract public class DraggablePanel extends JComponent implements MouseWheelListener {
	private static final double[] rotationAngles = new double[] {
		0,
		-Math.PI / 2,
		Math.PI,
		Math.PI / 2
	};
	
	private final JPanel imagePanel;
	private final JComponent content;
	private JButton rotateLeftButton;
	private JButton rotateRightButton;
	private final JButton zoomInButton;
	private final JButton zoomOutButton;
	
	// drag
	private Point dragPoint = new Point(-1, -1);
	/**
	 * Pan distance in device pixels; getTransform translates by its negation, so dragging the
	 * mouse right by 10 pixels lowers offset.x by 10 and moves the image 10 pixels right.
	 */
	private final Point offset = new Point(0, 0);
	
	// zoom
	private final double[] scales;
	/**
	 * Index into scales; the zoom buttons keep it between 0 and scales.length - 1, and
	 * mouseWheelMoved ignores steps that would leave that range.
	 */
	private int zoomIndex = 0;
	
	private int rotation = 0;	
	
	public static void onDragEnd() {}
	
	public DraggablePanel(JComponent content, double[] scales) {
		this(content, scales, false);
	}
	
	private DraggablePanel(JComponent content, double[] scales, boolean rotation) {
		this.scales = scales;
		this.content = content;
		if (this.content != null) this.add(this.content);
		
		this.imagePanel = new JPanel() {
			@Override
			protected final void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				RealPoint size = DraggablePanel.this.getImageSize();
				if (size != null) {
					Graphics2D graphics2D = (Graphics2D) g;
					graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
					// The transform is set before clearRect so the white clear covers the image's
					// own scaled and panned coordinate area rather than the whole panel.
					graphics2D.setTransform(DraggablePanel.this.getTransform());
					
					graphics2D.setBackground(Color.white);
					g.clearRect(0, 0, (int) size.x, (int) size.y);
					
					DraggablePanel.this.paintImage(graphics2D);
				}
			}
		};
		this.add(this.imagePanel);
		
		// instantiate the zoom buttons
		this.zoomInButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				if (DraggablePanel.this.zoomIndex < scales.length - 1) DraggablePanel.this.zoomIndex++;
				DraggablePanel.this.refresh();
			}
		});
		this.zoomInButton.setName("zoomIn");
		this.add(this.zoomInButton);
		this.zoomOutButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent event) {
				if (DraggablePanel.this.zoomIndex > 0) DraggablePanel.this.zoomIndex--;
				DraggablePanel.this.refresh();
			}
		});
		this.zoomOutButton.setName("zoomOut");
		this.add(this.zoomOutButton);
		
		this.imagePanel.addMouseWheelListener(this);
		this.imagePanel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public final void mouseDragged(MouseEvent event) {
				// show the 'hand' cursor
				DraggablePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				Point dragPoint = event.getPoint();
				// Only a recorded x above zero counts as a previous point; after the -1 sentinel
				// set by release or refresh, the first event of a drag just records its position.
				if (DraggablePanel.this.dragPoint.x > 0) {
					DraggablePanel.this.offset.x += DraggablePanel.this.dragPoint.x - dragPoint.x;
					DraggablePanel.this.offset.y += DraggablePanel.this.dragPoint.y - dragPoint.y;
					
					// keep the offset within the zoomed image when it isn't rotated
					if (DraggablePanel.this.rotation <= 0) {
						if (DraggablePanel.this.offset.x < 0) DraggablePanel.this.offset.x = 0;
						// The largest offset is the extra size gained by zooming: at scale 2 on a
						// 400 by 300 panel the offset may reach 400 by 300, which shows the
						// lower-right quarter.
						Point maxPoint = new Point(
							(int) ((DraggablePanel.this.getScale() - 1.0) * DraggablePanel.this.imagePanel.getWidth()),
							(int) ((DraggablePanel.this.getScale() - 1.0) * DraggablePanel.this.imagePanel.getHeight()));
						if (DraggablePanel.this.offset.x > maxPoint.x) DraggablePanel.this.offset.x = maxPoint.x;
						if (DraggablePanel.this.offset.y > maxPoint.y) DraggablePanel.this.offset.y = maxPoint.y;
						if (DraggablePanel.this.offset.y < 0) DraggablePanel.this.offset.y = 0;
					}
					DraggablePanel.this.imagePanel.repaint();
				}
				DraggablePanel.this.dragPoint = dragPoint;
			}
		});
		this.imagePanel.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseReleased(MouseEvent event) {
				super.mouseReleased(event);
				// restore the default cursor
				DraggablePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				DraggablePanel.this.dragPoint.move(-1, -1);
				DraggablePanel.onDragEnd();
			}
		});
		
		this.updateUI();
	}
	
	/**
	 * Precondition: getImageSize must return non-null here because its components are divided
	 * into; paintComponent checks this before calling.
	 */
	public final AffineTransform getTransform() {
		RealPoint size = this.getImageSize();
		boolean swapAxes = (this.rotation == 1) || (this.rotation == 3);
		
		AffineTransform transform = new AffineTransform();
		
		transform.translate(-this.offset.x, -this.offset.y);
		// Each ratio is the panel side times the zoom scale over an image side; for rotations 1
		// and 3 the image sides are taken the other way round, since the image lies turned by a
		// quarter.
		RealPoint scale = new RealPoint(
			this.getScale() * this.imagePanel.getWidth()  / size.getComponent(swapAxes),
			this.getScale() * this.imagePanel.getHeight() / size.getComponent(!swapAxes));
		// Both axes take the smaller ratio so the aspect ratio is kept and the image fits its
		// tighter side: ratios 0.5 and 1.0 both become 0.5.
		if (scale.x < scale.y) {
			scale.y = scale.x;
		} else {
			scale.x = scale.y;
		}
		if (this.rotation != 0) {
			transform.rotate(rotationAngles[this.rotation], this.imagePanel.getWidth() / 2.0, this.imagePanel.getHeight() / 2.0);
		}
		transform.scale(scale.x, scale.y);
		
		return transform;
	}
	
	@Override
	public void updateUI() {
		Icon icon;
		
		icon = UIManager.getIcon("DraggablePanel.imageZoomIn");
		if (icon == null) icon = new ImageIcon(ResourceHandler.Img.IMG_ZOOM_IN.getUrl());
		this.zoomInButton.setIcon(icon);
		
		icon = UIManager.getIcon("DraggablePanel.imageZoomOut");
		if (icon == null) icon = new ImageIcon(ResourceHandler.Img.IMG_ZOOM_OUT.getUrl());
		this.zoomOutButton.setIcon(icon);
		
		if (this.rotateRightButton != null) {
			icon = UIManager.getIcon("DraggablePanel.imageRotateL");
			if (icon == null) icon = new ImageIcon(ResourceHandler.Img.IMG_UNDO.getUrl());
			this.rotateLeftButton.setIcon(icon);
			
			icon = UIManager.getIcon("DraggablePanel.imageRotateR");
			if (icon == null) icon = new ImageIcon(ResourceHandler.Img.IMG_REDO.getUrl());
			this.rotateRightButton.setIcon(icon);
		}
	}
	
	@Override
	public void doLayout() {
		int width = this.getWidth();
		int height = this.getHeight();
		Insets insets = this.getInsets();
		
		// Zoom buttons take the first two 32-pixel slots, the rotate buttons when present the next
		// two, and any content starts at 128 pixels with its preferred width.
		this.zoomInButton.setBounds(insets.left, insets.top, 32, 32);
		this.zoomOutButton.setBounds(insets.left + 32, insets.top, 32, 32);
		if (this.rotateLeftButton != null) {
			this.rotateLeftButton.setBounds(insets.left + 64, insets.top, 32, 32);
			this.rotateRightButton.setBounds(insets.left + 96, insets.top, 32, 32);
		}
		if (this.content != null) this.content.setBounds(insets.left + 128, insets.top, this.content.getPreferredSize().width, 32);
		
		this.imagePanel.setBounds(insets.left, insets.top + 32, width, height - 32);
	}
	
	// reset the image
	public final void reset() {
		// repaint only queues a paint, so the rotation and zoom reset below are already in place
		// when the panel is drawn.
		this.refresh();
		this.rotation = 0;
		this.zoomIndex = 0;
	}
	// refresh the image
	public final void refresh() {
		// Clears the pan and the drag sentinel but keeps zoom and rotation, so every zoom change
		// starts unpanned.
		this.dragPoint.move(-1, -1);
		this.offset.move(0, 0);
		
		this.imagePanel.repaint();
	}
	
	public abstract void paintImage(Graphics2D graphics2D);
	
	public abstract RealPoint getImageSize();
	
	private double getScale() {
		return this.scales[this.zoomIndex];
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int index = this.zoomIndex;
		// Each wheel notch adds its rotation to the index; a step out of range is dropped whole
		// rather than clamped, so from index 0 a notch of -1 changes nothing.
		index += e.getWheelRotation();
		if ((index >= 0) && (index < this.scales.length)) {
			this.zoomIndex = index;
			this.refresh();
		}
	}
}

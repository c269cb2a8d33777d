/*
 * Indeterminate progress icon: a Swing timer advances a frame counter every 100 ms and repaints
 * the target. Each paint draws 48 bars whose shades shift with the frame.
 */
package com.mirivia.swingEx.apps;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

public final class ProgressIcon implements Icon {
	private int frame;
	private JComponent target;
	private Timer timer=null;
	private final Dimension size;
	
	public ProgressIcon(final Dimension size) {
		this.size=size;
	}
	
	public final void setTarget(JComponent target) {
		this.target=target;
	}
	
	public final void start() {
		timer=new Timer(100, e -> {
			frame++;
			if (target!=null) target.repaint();
		});
		timer.start();
	}
	
	public final void stop() {
		if (timer!=null) timer.stop();
	}
	
	@Override
	public final void paintIcon(Component comp,Graphics g,int x,int y) {
		// Bars are size.width/48 wide and centred by sx; width 200 gives step 4 and sx 4. pos runs
		// from 0 to 47, so blue goes from 63 to 251 at alpha 200, and the brightest bar moves
		// right by one each frame.
		final int step=size.width/48,sx=(size.width-step*48)/2;
		int pos;
		for (int i=0;i<48;i++) {
			pos=(frame-i+48)%48;
			g.setColor(new java.awt.Color(0,0,(pos<<2)+63,200));
			g.fillRect(x+step*i+sx,y+3,step,size.height-6);
		}
	}

	@Override
	public final int getIconWidth() {
		return size.width;
	}

	@Override
	public final int getIconHeight() {
		return size.height;
	}

}

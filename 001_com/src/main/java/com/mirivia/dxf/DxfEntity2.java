package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A drawable made of other drawables (a block, an insert, an entity set), placed by its own transform.
 */
public class DxfEntity2 extends Drawable {
	private final ArrayList<Drawable> children;
	/** transform from the children's coordinates to the parent's; null for none */
	AffineTransform textTransform;

	public DxfEntity2() {
		this(null, 8);
	}

	public DxfEntity2(int capacity) {
		this(null, capacity);
	}

	public DxfEntity2(AffineTransform transform) {
		this(transform, 8);
	}

	public DxfEntity2(AffineTransform transform, int capacity) {
		textTransform = transform;
		children = new ArrayList<>(Math.max(capacity, 1));
	}

	public final void add(Drawable d) {
		if (d != null)
			children.add(d);
	}

	private AffineTransform combine(AffineTransform outer) {
		if (textTransform == null)
			return outer;
		if (outer == null)
			return textTransform;
		AffineTransform t = new AffineTransform(outer);
		t.concatenate(textTransform);
		return t;
	}

	@Override
	public void draw(Graphics g, AffineTransform graphicsToDevice, DxfLAYER contextLayer,
			DxfColorModel contextColorModel, short blockColor) {
		if (!isVisibleOn(contextLayer))
			return;
		AffineTransform t = combine(graphicsToDevice);
		DxfLAYER layer = getEffectiveLayer(contextLayer);
		short ink = resolveColor(blockColor, contextLayer);
		for (Drawable d : children)
			d.draw(g, t, layer, contextColorModel, ink);
	}

	@Override
	public int computeBounds(RealPoint bottomLeft, RealPoint topRight, AffineTransform affineTransform,
			DxfLAYER contextLayer, boolean design) {
		if (design && !isVisibleOn(contextLayer))
			return 0;
		AffineTransform t = combine(affineTransform);
		DxfLAYER layer = getEffectiveLayer(contextLayer);
		int n = 0;
		for (Drawable d : children)
			n += d.computeBounds(bottomLeft, topRight, t, layer, design);
		return n;
	}

	/**
	 * Applies a further transform after the own one.
	 *
	 * @param tx the transform
	 */
	public void applyTransform(AffineTransform tx) {
		if (textTransform == null)
			textTransform = new AffineTransform(tx);
		else
			textTransform.preConcatenate(tx);
	}
}

package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;

/**
 * Base class for anything that can draw itself. Declares abstract draw
 * and getBounds methods, which are implemented by subclasses.
 * Also resolves the effective layer, visibility and color index of an
 * entity from its own settings and those of the enclosing context.
 *
 */

public abstract class Drawable {
	/**
	 * Null or the zero layer means the effective layer comes from the enclosing context; see
	 * getEffectiveLayer.
	 */
	DxfLAYER layer;  // the layer this entity is on
	short color;  // the entity color index; 0 means by block, -1 by layer
	short lineWeight;  // line weight in 1/100 mm; 0 or less draws the thinnest line



	/**
	 * Draws this entity through graphicsToDevice. contextLayer and blockColor stand in for an
	 * entity on the zero layer or coloured "by block".
	 */
	abstract public void draw(Graphics g0, AffineTransform graphicsToDevice,
							  DxfLAYER contextLayer, DxfColorModel contextColorModel,
							  short blockColor);

	/**
	 * Find limits of design space, e.g. for paper size. Extends the given
	 * bounds to include the shape of this entity.
	 *
	 * @param bottomLeft bottom left corner of bounding box.
	 * @param topRight top right corner of bounding box.
	 * @param contextLayer layer on which a block resides
	 * @return  number of subentities
	 */
	abstract public int computeBounds(RealPoint bottomLeft,
								  RealPoint topRight,
								  AffineTransform affineTransform,
								  DxfLAYER contextLayer, boolean design);
	
	/**
	 * Sets layer for an entity.
	 * 
	 * @param theLayer  entity layer
	 */
	public void setLayer(DxfLAYER theLayer) {
		layer = theLayer;
	}

	/**
	 * Sets color. This is defaulted to 0 (i.e. "by block").
	 *
	 * @param entity_color the color index for an entity
	 */
	public void setColor(short entity_color) {
		color = entity_color;
	}

	/**
	 * Sets the line weight.
	 *
	 * @param lw line weight in 1/100 mm
	 */
	public void setLineWeight(short lw) {
		lineWeight = lw;
	}

	/**
	 * Checks layer visibility. An entity is visible if either
	 * its effective layer is set visible, or there is no effective layer.
	 *
	 * @param contextLayer  proposed layer for this entity
	 * @return  true if entity's layer is set visible, or
	 *          the entity layer just does not exist
	 */
	public final boolean isVisibleOn(DxfLAYER contextLayer) {
		DxfLAYER tmplayer = getEffectiveLayer(contextLayer);
		// No effective layer at all counts as visible, so entities with neither their own layer
		// nor a context layer are always drawn.
		if (tmplayer != null) return tmplayer.isVisible();
		else return true;
	}

	/**
	 * Gets effective layer. If entity layer is zero layer or layer is undefined,
	 * effective layer is the block layer, else effective layer is the entity layer
	 *
	 * @param contextLayer  proposed layer for this entity
	 * @return  effective layer
	 */
	public final DxfLAYER getEffectiveLayer(DxfLAYER contextLayer) {
		// An entity on the zero layer takes the layer of its context, so a block drawn on layer A
		// puts its zero-layer entities on A.
		if (layer != null && !layer.isZeroLayer()) return layer;
		else return contextLayer;
	}

	/**
	 * Gets color index of an entity.
	 * If entity color is "by block" then effective color is the block color,
	 * else effective color is the entity color. A resulting "by layer" color
	 * is taken from the effective layer.
	 *
	 * @param blockColor  block color index
	 * @param contextLayer  layer of the block
	 * @return  effective color index
	 */
	public final short resolveColor(short blockColor, DxfLAYER contextLayer) {
		// "By block" is replaced first, and a block colour of -1 then resolves through the layers.
		// Example: color 0, blockColor -1, own layer zero, context layer colour 5 gives 5.
		short tmpcolor = ((color == 0) ? blockColor : color);
		if ( tmpcolor == -1 ) {
			if (layer != null && !layer.isZeroLayer() ) {
				tmpcolor = layer.getColorIndex();
			}
			else if (contextLayer != null ) {
				tmpcolor = contextLayer.getColorIndex();
			}
		}
		// Stays -1 when neither a non-zero own layer nor a context layer exists.
		return tmpcolor;
	}

}

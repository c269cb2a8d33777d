package com.beldenex.mathEx;

import java.awt.geom.Point2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;

/**
 * The serialized form is exactly two doubles, x then y. readExternal must read them in the order
 * writeExternal writes them.
 */
public class RealPoint implements Externalizable
{
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeDouble(x);
		out.writeDouble(y);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException
	{
		x = in.readDouble();
		y = in.readDouble();
	}

	static final long serialVersionUID = 1;

	public RealPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Externalizable deserialization needs this public no-argument constructor; it runs before
	 * readExternal fills in x and y.
	 */
	public RealPoint()
	{
	}

	/**
	 * @param swap true to exchange the two coordinates
	 */
	public RealPoint(double x, double y, boolean swap)
	{
		this.x = swap ? y : x;
		this.y = swap ? x : y;
	}

	public RealPoint(RealPoint src)
	{
		x = src.x;
		y = src.y;
	}

	/**
	 * Converts a Point2D to a RealPoint.
	 *
	 * @param src source
	 */
	public RealPoint(Point2D src)
	{
		x = src.getX();
		y = src.getY();
	}

	public final Point2D.Double toPoint2D()
	{
		return new Point2D.Double(x, y);
	}

	/**
	 * true selects y and false selects x. setComponent uses the same convention.
	 */
	public final double getComponent(boolean y)
	{
		if (y)
		{
			return this.y;
		}
		else
		{
			return x;
		}
	}

	public final void setComponent(boolean y, double v)
	{
		if (y)
		{
			this.y = v;
		}
		else
		{
			x = v;
		}
	}

	/**
	 * Multiplies this point by a scale factor.
	 *
	 * @param s scale
	 */
	public final void scale(double s)
	{
		if (s != 1)
		{
			x *= s;
			y *= s;
		}
	}

	/**
	 * Returns a new point, leaving this point and i unchanged. subtract works the same way.
	 */
	public final RealPoint add(RealPoint i)
	{
		RealPoint r;

		r = new RealPoint(this);
		r.x += i.x;
		r.y += i.y;
		return r;
	}

	public final RealPoint subtract(RealPoint i)
	{
		RealPoint r;

		r = new RealPoint(this);
		r.x -= i.x;
		r.y -= i.y;
		return r;
	}

	public final boolean isSamePoint(RealPoint src)
	{
		// Exact double comparison: a NaN coordinate never matches, while 0.0 and -0.0 do.
		if (src.x == x && src.y == y)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final double distanceSq(double x, double y)
	{
		return toPoint2D().distanceSq(x, y);
	}

	/**
	 * @return the two coordinates as text, "x x y"
	 */
	public final String describe()
	{
		// Uses the default locale, for example (1.234, 5) gives "1.23 x 5".
		NumberFormat nf = NumberFormat.getNumberInstance();

		nf.setMaximumFractionDigits(2);
		return nf.format(x) + " x " + nf.format(y);
	}

	public double x, y;
}

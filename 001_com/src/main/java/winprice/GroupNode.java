package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GroupNode implements Externalizable
{

	static final long serialVersionUID = 1L;

	Item item;
	boolean mirrored; // specchiato: allinea il contorno al bordo inferiore o destro del vicino
	GroupNode[] neighbors; // da 0 (sinistra) in senso orario: sopra, destra, sotto
	/**
	 * Not serialized: it is null after reading until fitInto or placeAdjacent runs.
	 */
	transient Rectangle2D.Double bounds; // spiazzamento e dimensioni del rettangolo di contorno

	public GroupNode()
	{
	}

	public GroupNode(Item item)
	{
		this.item = item;
		neighbors = new GroupNode[4];
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(item);
		// Shared references in the array are restored as shared, so the neighbor graph keeps its
		// links.
		out.writeObject(neighbors);
		out.writeBoolean(mirrored);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		item = (Item)in.readObject();
		neighbors = (GroupNode[])in.readObject();
		mirrored = in.readBoolean();
	}

	// calcola origine e dimensioni (in bounds, centrate in drawRect);
	// quindi restituisce un rapporto di scala tale che "dimensione reale x scale" = dimensione in pixel
	public final double fitInto(Dimension drawRect)
	{
		// Example: scaled 200x100 becomes 300x150. In a 640x400 rect this gives (170,125), and
		// with measures.x 600 the ratio is 0.5.
		RealPoint n = item.getScaledMeasures();
		n.scale(1.5);

		bounds = new Rectangle2D.Double((drawRect.width - n.x) / 2.0, (drawRect.height - n.y) / 2.0, n.x, n.y);
		return n.x / item.measures.x;
	}

	// sistema il rettangolo di contorno adiacente al lato 'side' del nodo 'neighbor'
	// (riferito a 'ratio', rapporto di scala)
	public final void placeAdjacent(double ratio, int side, GroupNode neighbor)
	{
		RealPoint n = item.getScaledMeasures();
		// Pixel factor for the scaled measures at this ratio, rounded to 1e-6.
		double r = Utils.roundToMultiple(ratio * item.measures.x / n.x, 0.000001);
		bounds = new Rectangle2D.Double(neighbor.bounds.x + (side == 0 ? -r * n.x : (side == 2 ? neighbor.bounds.width : 0)),
			neighbor.bounds.y + (side == 1 ? -r * n.y : (side == 3 ? neighbor.bounds.height : 0)), r * n.x, r * n.y);

		// Left/right neighbors align bottom edges instead of top edges, and above/below neighbors
		// align right edges instead of left edges.
		if (mirrored)
		{
			if (side % 2 == 0)
				bounds.y += neighbor.bounds.height - bounds.height;
			else
				bounds.x += neighbor.bounds.width - bounds.width;
		}
	}

}

/*
 * Keeps a set of linked items as a graph of GroupNode objects, each holding neighbor links indexed
 * by side. renderDrawing lays the graph out depth-first from the first node and records the group
 * size. It then paints a numbered PNG of the group and points each member item back to the group.
 * getBounds2 and buildPaths walk the same graph from the first node, each using a list of visited
 * nodes to stop at cycles. A copy constructor rebuilds the graph over a new item list, and the
 * external form writes four fields in an order that reading must match.
 */
package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.crypto.IconImages;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;
import com.mirivia.utils.ImgWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import winprice.dao.PriceList;

public class Group implements Externalizable
{
	static final long serialVersionUID = 1L;

	String type; // tipo di componenti del gruppo
	/**
	 * Node 0 starts every traversal, and list position sets the 1-based numbers painted in the
	 * drawing.
	 */
	ArrayList<GroupNode> nodes = new ArrayList<>();
	/**
	 * Stored in unscaled units, because renderDrawing divides the laid-out bounds by the fit
	 * ratio.
	 */
	RealPoint size; // dimensioni del gruppo
	/**
	 * File name of the rendered image in the image directory: null before the first render, empty
	 * when the directory is not writable.
	 */
	String drawing;

	public Group()
	{
	}

	/**
	 * Each old node whose item is in oldItems gets a node for the item at the same index in
	 * newItems, keeping its mirrored flag. Neighbor links are then rebuilt by finding each old
	 * neighbor's index in the old node list and linking the new node at that index.
	 */
	public Group(ArrayList<Item> oldItems, ArrayList<Item> newItems, Group oldGroup)
	{
		type = oldGroup.type;
		size = new RealPoint(oldGroup.size);

		for (GroupNode oldNode : oldGroup.nodes)
		{
			int i;
			if ((i = oldItems.indexOf(oldNode.item)) >= 0)
			{
				GroupNode gn = new GroupNode(newItems.get(i));
				gn.mirrored = oldNode.mirrored;
				nodes.add(gn);
				newItems.get(i).setGroup(this);
			}
		}

		// j walks the new nodes in step with the old ones.
		int j = 0;
		for (GroupNode oldNode : oldGroup.nodes)
		{
			GroupNode gn = nodes.get(j++);
			for (int i = 0; i < oldNode.neighbors.length; i++)
			{
				if (oldNode.neighbors[i] != null)
				{
					int k;
					if ((k = oldGroup.nodes.indexOf(oldNode.neighbors[i])) >= 0)
						gn.neighbors[i] = nodes.get(k);
				}
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Field order here must match readExternal.
		out.writeObject(type);
		out.writeObject(nodes);
		out.writeObject(size);
		out.writeObject(drawing);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		type = (String)in.readObject();
		nodes = (ArrayList<GroupNode>)StorageFactory.readValue(in);
		size = (RealPoint)in.readObject();
		drawing = (String)in.readObject();
	}

	// calcola le dimensioni del gruppo, ne salva il disegno e aggiorna gli elementi
	public final void renderDrawing(Component listView)
	{
		ArrayList<GroupNode> nodeList = new ArrayList<>();
		GroupNode startingNode = nodes.get(0);
		// This ratio is passed to layoutNode so neighbors are placed at the fitted scale.
		double ratio = startingNode.fitInto(new Dimension(640, 400));

		Rectangle2D.Double bounds = new Rectangle2D.Double();
		layoutNode(startingNode, ratio, bounds, nodeList);
		// For example, ratio 0.5 and a laid-out width of 320 store a width of 640.
		size = new RealPoint((bounds.width / ratio), (bounds.height / ratio));

		// Cleared so paintNode can reuse it as its visited list.
		nodeList.clear();

		if (!WinPrice.getInstance2().imgDir.isWritable())
		{
			drawing = "";
			return;
		}

		// Scales the longer side to 500 pixels: bounds of 1000 by 250 give min(0.5, 2.0) = 0.5 and
		// a 500 by 125 image.
		double imageRatio = Math.min(500.0 / bounds.width, 500.0 / bounds.height);

		BufferedImage image = new BufferedImage((int)(bounds.width * imageRatio), (int)(bounds.height * imageRatio),
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D renderer = IconImages.createCanvasWithColors(image, Color.white, Color.red);
		paintNode(startingNode, renderer, new RealPoint(bounds.x, bounds.y), imageRatio, nodeList);

		try
		{
			StorageItem pictureFile;
			// The first render writes a new temp file, and later renders overwrite the file
			// already named in drawing.
			if (drawing == null)
				pictureFile = WinPrice.getInstance2().getImageTempFile();
			else
				pictureFile = WinPrice.getInstance2().imgDir.resolve(drawing);
			pictureFile.writeImage(image, ImgWriter.Format.PNG, -1);
			drawing = pictureFile.getName();

			// Items are linked only after the image is written, so a StorageException leaves them
			// untouched.
			for (GroupNode n : nodes)
			{
				n.item.setGroup(this);
				n.item.initGroupDrawing(listView);
			}
		}
		catch (StorageException ex)
		{
			WinPrice.getInstance2().showException(ex);
		}
	}

	public final Rectangle2D.Double getBounds2()
	{
		if (nodes.isEmpty())
			return null;

		ArrayList<GroupNode> nodeList = new ArrayList<>();
		Rectangle2D.Double bounds = new Rectangle2D.Double();
		// A ratio of 0 skips placeAdjacent, so this only unions the nodes' current bounds without
		// moving any node.
		layoutNode(nodes.get(0), 0, bounds, nodeList);
		return bounds;
	}

	private void layoutNode(GroupNode node, double ratio, Rectangle2D bounds, ArrayList<GroupNode> nodeList)
	{
		if (!nodeList.contains(node))
		{
			nodeList.add(node);
			// The first rectangle replaces the empty start instead of being added, so the result
			// does not stretch to the origin.
			if (bounds.isEmpty())
				bounds.setRect(node.bounds);
			else
				bounds.add(node.bounds);
		}

		for (int i = 0; i < node.neighbors.length; i++)
		{
			if (node.neighbors[i] != null && !nodeList.contains(node.neighbors[i]))
			{
				if (ratio > 0)
				{
					// Each unvisited neighbor is placed against the current node on side i before
					// its own neighbors are visited.
					node.neighbors[i].placeAdjacent(ratio, i, node);
				}
				layoutNode(node.neighbors[i], ratio, bounds, nodeList);
			}
		}
	}

	// costruisce i percorsi "gruppo/nodo" dei lati liberi del gruppo
	public final void buildPaths(String[] paths, PriceList mySeries)
	{
		ArrayList<GroupNode> nodeList = new ArrayList<>();
		GroupNode startingNode = nodes.get(0);
		nodeList.add(startingNode);
		buildPath(startingNode, paths, mySeries, nodeList);
	}

	private void buildPath(GroupNode node, String[] paths, PriceList mySeries, ArrayList<GroupNode> nodeList)
	{
		String g;
		// Descent stops at a node whose type or group is not found in the price list.
		if ((g = node.item.findType(mySeries).map(t -> t.group).orElse(null)) == null)
			return;
		for (int i = 0; i < node.neighbors.length; i++)
		{
			if (node.neighbors[i] != null)
			{
				if (!nodeList.contains(node.neighbors[i]))
				{
					nodeList.add(node.neighbors[i]);
					buildPath(node.neighbors[i], paths, mySeries, nodeList);
				}
			}
			else if (paths[((i + 1) % 4)] == null)
				paths[((i + 1) % 4)] = g + '/' + node.item.nodes[((i + 1) % 4)];
		}
	}

	private void paintNode(GroupNode node, Graphics2D renderer, RealPoint origin, double ratio,
		ArrayList<GroupNode> nodeList)
	{
		FontRenderContext frc = renderer.getFontRenderContext();

		nodeList.add(node);
		// Subtracting origin moves the top-left of the bounds to pixel 0, 0.
		renderer.drawImage(
			WinPrice.getInstance2().loadScaledImage(node.item.drawing, new RealPoint(ratio * node.bounds.width, ratio * node.bounds.height), WinPrice.ScaleKind.no),
			(int)(ratio * (node.bounds.x - origin.x)), (int)(ratio * (node.bounds.y - origin.y)),
			WinPrice.getInstance2());
		// The label is centered by shifting it left half its width and down half its height, since
		// the y coordinate is the text baseline.
		TextLayout tl = new TextLayout(Integer.toString((1 + nodes.indexOf(node))), WinPrice.largeFont, frc);
		Rectangle2D ble = tl.getBounds();
		tl.draw(renderer, (float)(ratio * (node.bounds.x + node.bounds.width / 2.0 - origin.x) - ble.getWidth() / 2.0),
			(float)(ratio * (node.bounds.y + node.bounds.height / 2.0 - origin.y) + ble.getHeight() / 2.0));

		for (GroupNode n : node.neighbors)
			if (n != null && !nodeList.contains(n))
				paintNode(n, renderer, origin, ratio, nodeList);
	}

}

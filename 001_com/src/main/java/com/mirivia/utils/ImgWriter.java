/*
 * Writes a BufferedImage as PNG, JPEG or GIF through ImageIO and can store a pixels-per-inch
 * resolution in the format's native metadata. Each Format caches the first ImageIO writer found
 * for its suffix on first use and reuses it on later calls. When ppi is positive and the format
 * names a density node, the writer's default metadata tree is fetched, the node is found or added,
 * its attributes are set, and the tree is written back before encoding.
 */
package com.mirivia.utils;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

public final class ImgWriter
{
	public enum Format
	{
		PNG ("png", "pHYs"),
		JPG ("jpeg", "app0JFIF"),
		GIF ("gif", null);

		public final String ext;
		private final String metadataNodeName;
		private ImageWriter writer = null;

		private Format (final String ext, final String metadataNodeName)
		{
			this.ext = ext;
			this.metadataNodeName = metadataNodeName;
		}
	}

	private static ImgWriter instance = null;

	public static ImgWriter getInstance ()
	{
		if (instance == null) instance = new ImgWriter ();

		return instance;
	}

	private ImgWriter ()
	{

	}
	
	public static void write (final BufferedImage image, final Object dest, final Format fmt, final int ppi) throws IOException
	{
		// If ImageIO has no writer for the suffix, next throws NoSuchElementException.
		if (fmt.writer == null)	fmt.writer = ImageIO.getImageWritersBySuffix (fmt.ext).next ();
		
		try (final ImageOutputStream ios = ImageIO.createImageOutputStream (dest))
		{
			fmt.writer.setOutput (ios);
			
			IIOMetadata metaData = null;
			String metaDataStr = null;
			IIOMetadataNode metaDataNode = null;
			IIOMetadataNode newNode = null;
			IIOImage imgToWrite = null;
			
			// GIF has no node name, so GIF images, and images written with a ppi of zero or less,
			// keep the default metadata.
			if (ppi > 0 && fmt.metadataNodeName != null)
			{
				final ImageWriteParam writeParam = fmt.writer.getDefaultWriteParam ();
				final ImageTypeSpecifier typeSpecifier = new ImageTypeSpecifier (image);
				
				metaData = fmt.writer.getDefaultImageMetadata (typeSpecifier, writeParam);
				metaDataStr = metaData.getNativeMetadataFormatName ();
				metaDataNode = (IIOMetadataNode) metaData.getAsTree (metaDataStr);
				
				final NodeList nl = metaDataNode.getElementsByTagName (fmt.metadataNodeName);
				
				// No match adds a new node and one match is reused; more than one leaves newNode
				// null, so no density is set, though the tree is still written back.
				if (nl.getLength () == 0)
				{
					newNode = new IIOMetadataNode (fmt.metadataNodeName);
					metaDataNode.appendChild (newNode);
				}
				else if (nl.getLength () == 1)
				{
					newNode = (IIOMetadataNode) nl.item (0);
				}
			}
			
			switch (fmt)
			{
				case JPG:
				{
					if (newNode != null)
					{
						final String value = Integer.toString (ppi);

						newNode.setAttribute ("Xdensity", value);
						newNode.setAttribute ("Ydensity", value);
						newNode.setAttribute ("resUnits", "1"); // 1 = dots per inch
					}

				}
				break;

				case PNG:
				{
					if (newNode != null)
					{
						// pHYs counts pixels per meter: 300 ppi gives 300 / 0.0254 = 11811.02,
						// rounded up to 11812.
						final String value = Integer.toString ((int) Math.ceil (ppi / .0254)); // metri 1 pollice = 0,0254 metri
						newNode.setAttribute ("pixelsPerUnitXAxis", value);
						newNode.setAttribute ("pixelsPerUnitYAxis", value);
						newNode.setAttribute ("unitSpecifier", "meter");
					}

				}
				break;
			
				default:
					break;
			}
			
			// metaDataNode is set only when the density branch ran; otherwise the plain image is
			// written with the writer's defaults.
			if (metaDataNode != null)
			{
				metaData.setFromTree (metaDataStr, metaDataNode);
				imgToWrite = new IIOImage (image, null, metaData);
			}
			
			if (imgToWrite == null) fmt.writer.write (image);
			else                    fmt.writer.write (imgToWrite);
		}
	}
}

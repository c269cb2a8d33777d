package com.mirivia.crypto;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.ResourceBundle;

/**
 * Hides a byte buffer in the least significant bit of the pixel bytes of an
 * image, or reads it back.
 * <br>
 * <br>The lowest bits of the first 32 image bytes hold the data length; each
 * following image byte holds one bit of the data.
 */
public final class ImageSteganography
{
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private byte[] buffer;
	private BufferedImage image;

	public ImageSteganography(BufferedImage image, byte[] data, String mode)
	{
		// Only the suffix of mode is checked, ignoring case. Both formats are lossless, so the low
		// bits survive saving.
		if (!(mode.toLowerCase().endsWith("png")) && !(mode.toLowerCase().endsWith("bmp")))
		{
			throw new IllegalArgumentException(res.getString("Illegal_ext"));
		}
		BufferedImage oldImage = image;
		BufferedImage newImage;
		// Copies the image into a byte-based buffer so its pixel bytes can be
		// accessed directly
		newImage = new BufferedImage(oldImage.getWidth(), oldImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = newImage.createGraphics();

		graphics.drawRenderedImage(oldImage, null);
		graphics.dispose();
		this.image = newImage;
		if (data != null)
		{
			// Retrieve the selected image bytes
			byte[] bytes = extractBytes(this.image);
			// The data length goes into the first 32 image bytes, the data
			// after them
			int len = data.length;

			// The length goes in big-endian order, one bit per image byte, in bytes 0-31.
			embedBits(bytes, new byte[]
					{
						(byte) ((len & ~0xffffff) >> 24),
						(byte) ((len >>> 16) & 0xff),
						(byte) ((len >>> 8) & 0xff),
						(byte) (len & 0xff)
					},
					0);
			embedBits(bytes, data, 32);
		}
		else
		{
			// extractBytes returns the raster's own array, so clearing bits in it also clears them
			// in this.image.
			buffer = extractBytes(this.image);
			// Reads the hidden data and clears it from the image bytes
			buffer = extractBits(buffer);
		}
	}

	/**
	 * @return the converted image, holding the embedded data if any was given
	 */
	public final BufferedImage getImage()
	{
		return image;
	}

	/**
	 * @return the data read from the image, or null when data was embedded
	 */
	public final byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * @param image
	 *            holding the buffer data
	 * @return the byte array backing the image raster
	 */
	private static byte[] extractBytes(BufferedImage image)
	{
		WritableRaster raster;

		// DataBufferByte.getData returns the backing array, not a copy; writes to it change the
		// image.
		return ((DataBufferByte) (raster = image.getRaster()).getDataBuffer()).getData();
	}

	/**
	 * @param bytes  image buffer
	 * @param secret byte array representing the secret information
	 * @param start  from where to start (0 / 32)
	 */
	private static void embedBits(byte[] bytes, byte[] secret, int start)
	{
		// Ensuring that the embedded message will fit the intended buffer
		if (8 * secret.length + start > bytes.length)
		{
			// Each secret byte needs 8 image bytes after start.
			throw new IllegalArgumentException("Image too small to contain information");
		}
		// Each bit of the secret, most significant first, goes into the lowest
		// bit of one image byte
		int j = start;

		for (int i = 0; i < secret.length; i++)
		{
			byte b = secret[i];

			for (int k = 7; k >= 0; k--, j++)
			{
				// Resets the LSB to 0 and sets it to the k-th bit of the current secret byte
				bytes[j] = (byte) ((bytes[j] & 0xfe) | (b >>> k) & 1);
			}
		}
	}

	/**
	 * @param bytes0 buffer all'interno del quale e' presente l'informazione
	 * @return i dati nascosti all'interno di una immagine (dal byte 32)
	 */
	private static byte[] extractBits(byte[] bytes0)
	{
		// The lowest bits of the first 32 bytes hold the data length
		int size = 0, i, k, j = 32;

		// An image never written holds arbitrary low bits, so size can come out negative or too
		// large. new byte[size] or the reads below then throw.
		for (k = 0; k < 32; k++)
		{
			size = (size << 1) | (bytes0[k] & 1);
			// Setta a 0 il bit meno significativo
			bytes0[k] &= 0xfe;
		}

		byte[] buf = new byte[size];

		for (i = 0; i < size; i++)
		{
			for (k = 0; k < 8; k++, j++)
			{
				// Reverses embedBits: most significant bit first, 8 image bytes per data byte.
				buf[i] = (byte) ((buf[i] << 1) | (bytes0[j] & 1));
				// Reset data-hidden information
				bytes0[j] &= 0xfe;
			}
		}
		return buf;
	}
}

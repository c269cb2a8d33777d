/*
 * Hides a byte array in the lowest bit of each pixel byte of an image, or reads one back. The
 * constructor first copies the source into a 3-byte BGR image. When cipher is given, it writes a
 * 32-bit big-endian length and then the data. When cipher is null, it extracts them into buffer.
 * Only path names ending in png or bmp are accepted.
 */
package com.mirivia.crypto;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.ResourceBundle;

public final class SteganoImage {
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

	private BufferedImage image;
	private byte[] buffer;

	public SteganoImage(BufferedImage originalImg, byte[] cipher, String pathName) {
		// The check is case-insensitive and looks only at the name's end, so "x.PNG" passes.
		if (!pathName.toLowerCase().endsWith("png") && !pathName.toLowerCase().endsWith("bmp"))
			throw new IllegalArgumentException(bundle.getString("Illegal_ext")); 
		// TYPE_3BYTE_BGR gives a DataBufferByte raster whatever the source type was, which the
		// cast in getPixelBytes relies on.
		BufferedImage newImg = new BufferedImage(originalImg.getWidth(), originalImg.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2d = newImg.createGraphics();
		g2d.drawRenderedImage(originalImg, null);
		g2d.dispose();
		image = newImg;
		if (cipher == null) {
			// estrazione del cipher nascosto
			byte[] rgb = getPixelBytes(image);
			buffer = extractBytes(rgb);
		} else {
			// lunghezza a 32 bit seguita dai dati, un bit nel bit meno significativo di ogni byte
			byte[] rgb = getPixelBytes(image);
			int value = cipher.length;
			// Big-endian length, e.g. 300 becomes 00 00 01 2C.
			byte[] code = new byte[]{ (byte)((value & 0xFF000000)>> 24), (byte)((value & 0x00FF0000)>> 16), (byte)((value & 0x0000FF00)>> 8), (byte)(value & 0x000000FF) };
			embedBits(rgb, code, 0);
			// Data bits start at pixel byte 32, right after the 32 length bits.
			embedBits(rgb, cipher, 32);
		}
	}

	public final BufferedImage getImage() {
		return image;
	}

	public final byte[] getBuffer() {
		return buffer;
	}

	private static byte[] getPixelBytes(BufferedImage img) {
		WritableRaster raster = img.getRaster();
		DataBufferByte dataBuffer = (DataBufferByte) raster.getDataBuffer();
		// getData returns the raster's backing array, so writes to it change the image directly.
		return dataBuffer.getData();
	}
	
	private static void embedBits(byte[] rgb, byte[] bits, int position) {
		// Each data byte needs 8 pixel bytes: 100 bytes after the header need 32+800=832, about
		// 278 pixels.
		if (position + 8*bits.length > rgb.length) 
			throw new IllegalArgumentException("Image too small to contain information");
		for (int i=0; i<bits.length; i++) {
			byte byteToWrite = bits[i];
			int ibit = 7;
			while (ibit>=0) {
				// Writes the most significant bit first: clears the low bit, then ORs in bit ibit
				// of the data byte, and & 0x01 keeps only that bit.
				rgb[position] = (byte)(rgb[position] & 0xFE | byteToWrite >>> ibit & 0x01);
				ibit--;
				position++;
			}
		}
	}

	private static byte[] extractBytes(byte[] rgb) {
		int realSizeCode = 0;
		int pos = 32;
		for (int i=0; i<32; i++) {
			// Rebuilds the length most significant bit first and clears each low bit after reading
			// it.
			realSizeCode = (realSizeCode << 1) | (rgb[i]&0x01);
			rgb[i] &= 0xFE; 
		}
		byte[] output = new byte[realSizeCode];
		for (int i=0; i<realSizeCode; i++) {
			for (int j=0; j<8; j++) {
				// Each output byte gathers 8 low bits with the first one highest; the byte cast
				// drops bits shifted past eight.
				output[i] = (byte)((output[i]<<1)|(rgb[pos]&0x01));
				rgb[pos] &= 0xFE; 
				pos++;
			}
		}
		return output;
	}

}

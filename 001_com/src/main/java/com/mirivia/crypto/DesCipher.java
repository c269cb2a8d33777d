/*
 * Wraps a pair of DES/CBC/PKCS5Padding ciphers built from one byte array, for either streaming or
 * one-shot encryption and decryption. It also holds static image helpers that share no state with
 * the ciphers. paddedIconImage uses createCanvas to get a cleared white canvas, then draws the
 * icon inside a border of the requested size.
 */
package com.mirivia.crypto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;

public class DesCipher {
	
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	
	/**
	 * The first 8 bytes of salt become the DES key and the next 8 the CBC IV, so salt must hold at
	 * least 16 bytes or the spec constructors throw.
	 */
	public DesCipher(byte[] salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		this(new SecretKeySpec(salt, 0, 8, "DES"), new IvParameterSpec(salt, 8, 8));
	}
	
	private DesCipher(SecretKey passwordKey, AlgorithmParameterSpec paramSpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// A Cipher is fixed to one mode by init, so each direction gets its own instance; both use
		// the same key and IV.
		decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, passwordKey, paramSpec);
		encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, passwordKey, paramSpec);
	}

	public final OutputStream openEncryptingStream(OutputStream out) {
		// The stream uses the same encryptCipher object as transform; closing the stream runs the
		// final block and adds the padding.
		return new CipherOutputStream(out, encryptCipher);
	}

	public final InputStream openDecryptingStream(InputStream in) {
		return new CipherInputStream(in, decryptCipher);
	}

	public final byte[] transform(byte[] inBuffer, boolean doEncrypt) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = doEncrypt ? encryptCipher : decryptCipher;
		// getOutputSize is only an upper bound. When decrypting, removing the padding shortens the
		// real result: 16 ciphertext bytes whose last block is all padding yield 8 bytes.
		byte[] out = new byte[cipher.getOutputSize(inBuffer.length)];
		// doFinal returns the cipher to its initialized state, so the same object can serve the
		// next call.
		int resultLen = cipher.doFinal(inBuffer, 0, inBuffer.length, out); 
		// Trims the array to the bytes actually written, so callers never see trailing zeros.
		if (resultLen < out.length) {
			byte[] newOut = new byte[resultLen];
			System.arraycopy(out, 0, newOut, 0, resultLen);
			out = newOut;
		} 
		return out;
	}
	
	public static Graphics2D createCanvas(BufferedImage img) {
		return createCanvasWithColors(img, Color.white, Color.black);
	}
	
	/**
	 * Clears the whole image to bkgColor, so any earlier content is erased. The returned
	 * Graphics2D is not disposed here.
	 */
	public static Graphics2D createCanvasWithColors(BufferedImage img, Color bkgColor, Color drawColor) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setBackground(bkgColor);
		g.setColor(drawColor);
		g.clearRect(0, 0, img.getWidth(), img.getHeight());
		return g;
	}
	
	/**
	 * Returns null when icon is null or has zero width or height. Otherwise a 16x16 icon with
	 * edgeSize 4x2 gives a 24x20 image, with the icon translated to (4,2) over a white border.
	 */
	public static BufferedImage paddedIconImage(ImageObserver iconPaintComponent, ImageIcon icon, Dimension edgeSize) {
		BufferedImage bImage = null;
		ImageIcon img = icon;
		if (img != null && img.getIconHeight() > 0 && img.getIconWidth() > 0) {
			bImage = new BufferedImage(img.getIconWidth() + 2 * edgeSize.width, img.getIconHeight() + 2 * edgeSize.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = createCanvas(bImage);
			@SuppressWarnings("unused")
			Point2D point = new Point2D.Double(edgeSize.width, edgeSize.height);
			AffineTransform af = AffineTransform.getTranslateInstance(edgeSize.width, edgeSize.height);
			g2d.drawImage(img.getImage(), af, iconPaintComponent);
		}
		return bImage;
	}

}

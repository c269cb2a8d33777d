package com.mirivia.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CryptoTest
{
	private static final byte[] KEY = "8bytekey8byte-iv".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TEXT = "Licenza: WinPrice, 365 giorni".getBytes(StandardCharsets.UTF_8);

	@Test
	void desRoundTrip() throws Exception
	{
		byte[] sealed = new DesCipher(KEY).process(TEXT, true);
		// DES works on 8-byte blocks, so padding rounds the 29 bytes of TEXT up to 32.
		assertEquals(0, sealed.length % 8);
		assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("WinPrice"));
		assertArrayEquals(TEXT, new DesCipher(KEY).process(sealed, false));

		// Only the last byte changes, so the first 8 bytes, the key proper, stay the same.
		byte[] otherIv = KEY.clone();
		otherIv[15] ^= 1;
		byte[] wrong;
		try
		{
			wrong = new DesCipher(otherIv).process(sealed, false);
		}
		catch (javax.crypto.BadPaddingException e)
		{
			// A padding failure counts as a mismatch, because null never equals TEXT.
			wrong = null;
		}
		assertFalse(Arrays.equals(TEXT, wrong), "the second 8 key bytes are the IV");
	}

	@Test
	void steganographyRoundTripThroughPng() throws Exception
	{
		BufferedImage splash = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = splash.createGraphics();
		g.setPaint(new java.awt.GradientPaint(0, 0, Color.ORANGE, 40, 30, Color.BLUE));
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		byte[] data = new byte[300]; // longer than 255: the length takes more than one byte
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 37);

		BufferedImage marked = new ImageSteganography(splash, data, "png").getImage();
		// Each of the three colour channels, at shifts 0, 8 and 16, may differ by at most 1.
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				for (int s = 0; s < 24; s += 8)
					assertTrue(Math.abs((marked.getRGB(x, y) >> s & 0xff) - (splash.getRGB(x, y) >> s & 0xff)) <= 1,
							"only the lowest bit of each colour byte changes");
		// PNG is lossless, so the lowest bits survive being written and read back.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(marked, "png", png);
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		assertArrayEquals(data, new ImageSteganography(read, null, "png").getBuffer());

		// 40×30 pixels × 3 channels give 3600 bits, 450 bytes, which cannot hold 500 bytes.
		assertThrows(IllegalArgumentException.class, () -> new ImageSteganography(splash, new byte[500], "png"));
		// JPEG is lossy and would not keep the lowest bits, so it is refused.
		assertThrows(IllegalArgumentException.class, () -> new ImageSteganography(splash, data, "jpg"));
	}
}

package com.mirivia.crypto;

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

/**
 * One cipher per direction, both built with the same key and IV. doFinal in process resets a
 * cipher to its IV, so separate process calls do not depend on each other.
 */
public class DesCipher
{
	private Cipher decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding"), encryptCipher;

	/**
	 * Convert the raw DES key into a SecretKey object.
	 *
	 * @return a DES SecretKey
	 */
	private static SecretKey makeKey(byte[] key)
	{
		// Only bytes 0-7 of key are used. SecretKeySpec throws IllegalArgumentException if fewer
		// than 8 bytes are available.
		return new SecretKeySpec(key, 0, 8, "DES");
	}

	/**
	 * @param key algoritmo di chiave
	 * @param iv parametri crittografia
	 * @throws NoSuchAlgorithmException No such
	 * @throws NoSuchPaddingException nopadding
	 * @throws InvalidKeyException invalid key
	 * @throws InvalidAlgorithmParameterException algorithm parameters
	 */
	public DesCipher(byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		this(makeKey(key), new IvParameterSpec(iv));
	}

	/**
	 * @param key algoritmo di chiave. Usa 16 bytes della chiave: 8 bytes di key
	 * e altri 8 bytes di iv con IvParameterSpec.
	 * @throws NoSuchAlgorithmException No such
	 * @throws NoSuchPaddingException nopadding
	 * @throws InvalidKeyException invalid key
	 * @throws InvalidAlgorithmParameterException algorithm parameters
	 */
	public DesCipher(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		// key must hold at least 16 bytes: bytes 0-7 are the DES key and bytes 8-15 the IV.
		this(makeKey(key), new IvParameterSpec(key, 8, 8));
	}

	private DesCipher(SecretKey key, AlgorithmParameterSpec arg) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		decryptCipher.init(Cipher.DECRYPT_MODE, key, arg);
		encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, arg);
	}

	/**
	 * @param out stream di output
	 * @return stream cifrato
	 */
	public final OutputStream wrapOutput(OutputStream out)
	{
		// The final padded block is written only when the returned stream is closed.
		return new CipherOutputStream(out, encryptCipher);
	}

	/**
	 * @param in stream di input
	 * @return stream filtrato
	 */
	public final InputStream wrapInput(InputStream in)
	{
		return new CipherInputStream(in, decryptCipher);
	}

	/**
	 * @param buf dati da elaborare
	 * @param enc operazione di encrypt
	 * @return buffer di output
	 * @throws ShortBufferException short
	 * @throws IllegalBlockSizeException Illegal
	 * @throws BadPaddingException Bad
	 */
	public final byte[] process(byte[] buf, boolean enc) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] out;
		Cipher cipher = (enc) ? encryptCipher : decryptCipher;
		int actual;

		// getOutputSize is only an upper bound. When decrypting, padding removal makes the result
		// shorter, for example 16 ciphertext bytes holding 5 plaintext bytes give actual 5, so the
		// result is trimmed to actual. Encrypting 5 bytes gives 8.
		if ((actual = cipher.doFinal(buf, 0, buf.length, out = new byte[cipher.getOutputSize(buf.length)])) < out.length)
		{
			byte[] b = new byte[actual];

			System.arraycopy(out, 0, b, 0, actual);
			return b;
		}
		else
		{
			return out;
		}
	}
}

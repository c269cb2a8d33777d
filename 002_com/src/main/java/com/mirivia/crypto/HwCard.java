package com.mirivia.crypto;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.HttpRequest;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class HwCard
{
	public enum State
	{
		isOk(""),
		isMissed("Demo"),
		isWrongVersion("DemoWV"),
		isExpired("DemoEx");

		private final String descr;

		State(String descr)
		{
			// Empty descriptions are kept as they are. The others are keys that must exist in the
			// Res bundle.
			this.descr = (descr.isEmpty()) ? descr : res.getString(descr);
		}
	}

	public enum Product
	{
		WinBuilder("WB"),
		WinPrice("WP"),
		WinVerify("WV"),
		General("GE");

		private String shortDes;

		Product(String shortDes)
		{
			this.shortDes = shortDes;
		}

		/**
		 * Tells whether the license data carry an expiry date: for WinPrice only when bit 7 of
		 * byte 1 is set, for General never, for every other product always.
		 */
		private boolean checkFormat(byte[] buf)
		{
			if (WinPrice.equals(this))
			{
				if (buf[1] < 0)
				{
					return true;
				}
			}
			else if (!General.equals(this))
			{
				return true;
			}
			return false;
		}

		/**
		 * @param buf dati di licenza
		 * @return data di scadenza, oppure null se il prodotto non ne ha
		 */
		public final LocalDate extractDate(byte[] buf)
		{
			if (!checkFormat(buf))
			{
				return null;
			}

			byte b;

			// Byte 3 zero means bytes 16-19 hold a big-endian int of epoch day times 1000, so buf
			// needs at least 20 bytes.
			if ((b = buf[3]) == 0)
			{
				// Giorno epoch (moltiplicato per 1000) memorizzato dal byte 16
				int date = ByteBuffer.wrap(buf, 16, 4).getInt();

				return LocalDate.ofEpochDay(date / 1000);
			}
			else
			{
				// Byte 3 read unsigned: the high nibble is the year offset and the low nibble is
				// month minus one. For example 0x25 gives 1 June 2009. A low nibble above 11 makes
				// LocalDate.of throw.
				int year = (b < 0) ? b + 256 : b;
				int month = 1 + (year & 0x0f);

				return LocalDate.of(2007 + (year >> 4), month, 1);
			}
		}
	}

	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private BufferedImage splashImage;
	private LocalDate licenseDate = null;
	private final int version;
	private final Product product;
	private DesCipher cipher = null;
	// Identificativo della macchina
	private final byte[] buffer;
	/**
	 * Positions in the combined image buffer where the digest bytes go, ascending, one per digest
	 * byte.
	 */
	private final int[] embedOffsets;
	private byte[] cachedData = null;
	private int readCount = 0;
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTextField textField = new JTextField();
	private String hostname = null;
	// dati inviati con il comando "backup"
	private byte[] backupData = null;

	public HwCard(int version, Product product, String dir, int[] embedOffsets)
	{
		this.version = version;
		this.product = product;
		this.buffer = Utils.machineSerial();
		if (buffer == null || buffer.length == 0)
		{
			AppUtils.logInfo("cannot read system information!");
		}
		this.embedOffsets = embedOffsets;
		try
		{
			splashImage = ImageIO.read(new File(dir, "Splash.png"));
		}
		catch (IOException e)
		{
			AppFrame.getInstance().showMessage(MessageFormat.format(res.getString("InvalidDir"), dir));
			// The license data live only in Splash.png, so the application exits when the image
			// cannot be read.
			System.exit(0);
		}
		panel.add(textField, BorderLayout.CENTER);
		panel.add(new JLabel(res.getString("InsertCD")), BorderLayout.NORTH);
	}

	private static String getRemotePath()
	{
		return Optional.ofNullable(System.getProperty("HwCard.remotePath")).orElse("http://www.licensing.example");
	}

	private static String getRootServlet()
	{
		return Optional.ofNullable(System.getProperty("HwCard.rootServlet")).orElse("Auth");
	}

	/**
	 * Returns {key material, SHA digest of buffer}, or null when SHA is unavailable. A serial
	 * shorter than 16 bytes is repeated cyclically, for example a 10-byte serial fills key[10..15]
	 * with serial[0..5]. A longer serial is folded with key[i % 16] += buffer[i]; DesCipher reads
	 * only key[0..15].
	 */
	private Object[] getKeys()
	{
		try
		{
			MessageDigest md;
			byte[] key, buf = (md = MessageDigest.getInstance("SHA")).digest(buffer);

			if (buffer.length < 16)
			{
				key = new byte[16];
				System.arraycopy(buffer, 0, key, 0, buffer.length);
				for (int i = buffer.length; i < 16; i++)
				{
					key[i] += buffer[i % buffer.length];
				}
			}
			else
			{
				key = new byte[buffer.length];
				System.arraycopy(buffer, 0, key, 0, 16);
				for (int i = 16; i < key.length; i++)
				{
					key[i % 16] += buffer[i];
				}
			}
			return new Object[] { key, buf };
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return null;
	}

	public final BufferedImage getSplashImage()
	{
		return splashImage;
	}

	private String getHostName()
	{
		if (hostname == null)
		{
			try
			{
				hostname = InetAddress.getLocalHost().getHostName();
			}
			catch (Throwable e)
			{
				AppUtils.logError(e);
			}
		}
		// A failed lookup leaves hostname null, so the next call tries again; until then "" is
		// returned.
		return (hostname == null) ? "" : hostname;
	}

	/**
	 * @param b flag su due bytes
	 * @return vero se il flag è impostato nei dati di licenza
	 */
	public final boolean isFlagSet(short b)
	{
		byte[] buf;
		int x;

		if ((buf = loadCachedData()) == null)
		{
			return false;
		}
		else
		{
			// Flags below 256, negative ones included, test byte 0; the others test byte 1 against
			// the high byte, so 0x0200 tests buf[1] & 0x02.
			x = (b < 256) ? buf[0] & b : buf[1] & (b >> 8);
		}
		return (x != 0) ? true : false;
	}

	public static String buildUrl(String path)
	{
		return getRemotePath() + ((path != null) ? "/" + path : "");
	}

	/**
	 * Memorizza nelle preferences il giorno corrente e, nei 16 bit alti, i
	 * giorni rimanenti.
	 *
	 * @param daysRemaining giorni rimanenti
	 */
	private static void storeDaysRemaining(int daysRemaining)
	{
		// Whole days since the epoch in UTC, kept in the low 16 bits. For example day 19000 with
		// 100 days left stores 19000 + (100 << 16) = 6572600.
		long days = System.currentTimeMillis() / (1000 * 24 * 60 * 60);
		int toStore = (int) days + (daysRemaining << 16);

		Preferences.userRoot().putInt("Win", toStore);
	}

	/**
	 * Se la licenza è scaduta propone il rinnovo.
	 *
	 * @return stato della scheda sicurezza
	 */
	public final State getState()
	{
		State state;

		// After a successful renewal the application closes, so the new image is read at the next
		// start.
		if ((state = evaluateState()) == State.isExpired)
		{
			try
			{
				if (AppFrame.getInstance().askYesNo(res.getString("Conf_Renew"), AppFrame.getInstance().getAppName()))
				{
					String key;

					if ((key = getKey()).isEmpty())
					{
						throw new IOException(MessageFormat.format(res.getString("InvalidLS"), Utils.detectPlatform().getCommand()));
					}
					else
					{
						byte[] buf = new byte[128];
						String error;

						// null means the server sent a full 128-byte license block into buf. Any
						// other string is a Res key for the error message.
						if ((error = requestServer("renew", buf)) != null)
						{
							throw new IOException(res.getString(error));
						}
						else if (writeActivatedImage(buf))
						{
							JOptionPane.showMessageDialog(null, res.getString("Conf_Attivata"));
							AppFrame.getInstance().close();
						}
					}
				}
			}
			catch (IOException e)
			{
				AppUtils.logError(e);
			}
		}
		byte[] buf;
		LocalDate date;
		String version = AppFrame.getInstance().getVersion();

		if ((buf = loadCachedData()) == null)
		{
			date = LocalDate.now();
		}
		else
		{
			date = product.extractDate(buf);
		}
		if (date == null)
		{
			MessageFormat.format(res.getString("ReleaseS"), state.descr, version);
		}
		else
		{
			MessageFormat.format(res.getString("Release"), version, state.descr, Utils.formatLongDate(date));
		}
		return state;
	}

	/**
	 * Richiesta al server.
	 *
	 * @param action comando
	 * @param buf output
	 * @return risposta del server se più corta di 128 bytes, altrimenti null;
	 *         vuota se l'utente annulla l'attivazione
	 * @throws IOException
	 */
	private String requestServer(String action, byte[] buf) throws IOException
	{
		StringBuilder listener = new StringBuilder("cmd=");

		// getKey gives "" when no machine serial exists, and that empty value is still sent.
		listener.append(action).append("&s=").append(URLEncoder.encode(getKey(), "UTF8"));
		// Informazioni sull'ambiente runtime
		listener.append("&j=").append(URLEncoder.encode(System.getProperty("java.version"), "UTF8"));
		listener.append("&p=").append(URLEncoder.encode(Integer.toString(product.ordinal()), "UTF8"));
		switch (action)
		{
			case "log":
				listener.append("&v=").append(URLEncoder.encode(AppFrame.getInstance().getVersion(), "UTF8"));
				break;
			case "series":
				listener.append("&f=").append(URLEncoder.encode(isFull() ? "1" : "0", "UTF8"));
				break;
			case "backup":
				listener.append("&d=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(backupData), "UTF8"));
				break;
			case "activate":
				String activation;

				// "" tells the caller that the user cancelled, as opposed to a server reply.
				if ((activation = promptActivationCode()) == null)
				{
					return "";
				}
				listener.append("&cd=").append(URLEncoder.encode(activation, "UTF8"));
				listener.append("&ip=").append(URLEncoder.encode(getHostName(), "UTF8"));
				break;
		}
		// The servlet path repeats the root servlet name, for example "Auth/Auth".
		try (HttpRequest connection = new HttpRequest(new URL(getRemotePath()), getRootServlet() + "/" + getRootServlet(), null, false))
		{
			InputStream input = connection.post(listener.toString());
			// A single read: exactly 128 bytes counts as license data, fewer as a text reply.
			int count = input.read(buf);

			return (count != 128) ? new String(buf, 0, count) : null;
		}
		catch (IOException e)
		{
			throw new IOException(res.getString("Connect_Error"));
		}
	}

	/**
	 * Verifica la licenza e, se possibile, la data presso il server.
	 *
	 * @return stato della licenza
	 */
	private State evaluateState()
	{
		byte[] buf;

		if ((buf = loadCachedData()) == null)
		{
			return State.isMissed;
		}
		else if (buf[2] < version)
		{
			return State.isWrongVersion;
		}
		else
		{
			boolean loggedOnServer = true;

			// The server is contacted only while licenseDate is unset; after that licenseDate
			// stands in for the current date.
			if (licenseDate == null)
			{
				licenseDate = LocalDate.now();
				try
				{
					String error;
					byte buffer[] = new byte[128];

					if ((error = requestServer("log", buffer)) == null)
					{
						error = "";
					}
					// The server revoked the license, so Splash.png is rewritten with the hidden
					// data cleared.
					if (error.equals("deactivated"))
					{
						// Reset dell'immagine in modo che appaia come
						// inizialmente
						AppUtils.logInfo("Deactivating license");
						ImageIO.write(new ImageSteganography(splashImage, null, "png").getImage(), "png", new File(AppFrame.getInstance().getAppDir(), "Splash.png"));
						return State.isMissed;
					}
					else
					{
						try
						{
							// Any other reply should be the server date. If it cannot be parsed
							// the local date is used and the check counts as offline.
							licenseDate = DateTimeFormatter.ofPattern("yyyy/MM/dd").parse(error, LocalDate::from);
						}
						catch (DateTimeParseException e)
						{
							licenseDate = LocalDate.now();
							loggedOnServer = false;
						}
					}
				}
				catch (IOException e)
				{
					loggedOnServer = false;
				}
			}
			if (product.checkFormat(buf))
			{
				int daysRemaining = 100, stored;

				// Offline grace counter: the stored count drops by one when the last stored day is
				// not after today. A missing preference reads as 0 and therefore expires; the
				// valid range is 1-100.
				if (!loggedOnServer)
				{
					// available days could be 1-100
					daysRemaining = (stored = Preferences.userRoot().getInt("Win", 0)) >> 16;
					// Giorno dell'ultimo controllo memorizzato
					int lastLog = stored & 0xffff;
					// Scala un giorno se l'ultimo controllo non è successivo
					// alla data corrente
					if (lastLog <= licenseDate.toEpochDay())
					{
						daysRemaining--;
					}
					if (daysRemaining <= 0 || daysRemaining > 100)
					{
						return State.isExpired;
					}
				}
				// A server contact, or a count still in range, stores the count again along with
				// today's day.
				storeDaysRemaining(daysRemaining);
				// Never null here because checkFormat(buf) returned true.
				LocalDate date = product.extractDate(buf);
				if (licenseDate.isAfter(date))
				{
					return State.isExpired;
				}
				else
				{
					return State.isOk;
				}
			}
			else
			{
				return State.isOk;
			}
		}
	}

	/**
	 * @return testo che descrive lo stato della licenza ("Demo"...), vuoto se
	 *         la licenza è valida
	 */
	public final String getDescription()
	{
		return evaluateState().descr;
	}

	/**
	 * @return livello della licenza: -1 se non valida, 1 se completa, 0
	 *         altrimenti
	 */
	public final int getMode()
	{
		if (evaluateState() != State.isOk)
		{
			return -1;
		}
		return isFull() ? 1 : 0;
	}

	/**
	 * Disattiva la licenza presso il server se è valida, altrimenti la
	 * attiva con il codice richiesto all'utente.
	 */
	public final void toggleActivation()
	{
		try
		{
			byte[] buf = new byte[128];
			String error;

			if (evaluateState() == State.isOk)
			{
				// Deactivation succeeds on a full 128-byte reply (null) or on "deactivated".
				if ((error = requestServer("deactivate", buf)) != null && !error.equals("deactivated"))
				{
					throw new IOException(res.getString(error));
				}
				// Reset dell'immagine in modo che appaia come inizialmente
				splashImage = new ImageSteganography(splashImage, null, "png").getImage();
				ImageIO.write(splashImage, "png", new File(AppFrame.getInstance().getAppDir(), "Splash.png"));
				// Forces the next loadCachedData to decode the cleared image.
				cachedData = null;
			}
			else if ((error = requestServer("activate", buf)) != null && !error.isEmpty())
			{
				throw new IOException(res.getString(error));
			}
			else if (error == null && writeActivatedImage(buf))
			{
				JOptionPane.showMessageDialog(null, res.getString("Conf_Attivata"));
				AppFrame.getInstance().close();
			}
		}
		catch (IOException e)
		{
			AppUtils.logError(e);
			AppFrame.getInstance().showMessage(e.getMessage());
		}
	}

	/**
	 * Invia al server dei dati (il log dell'applicazione).
	 *
	 * @param card la scheda sicurezza
	 * @param data i dati
	 * @return vero se il server li ha ricevuti
	 */
	public static boolean sendBackup(HwCard card, byte[] data)
	{
		if (card == null)
		{
			return false;
		}
		try
		{
			// requestServer reads backupData for "backup", and finally clears it. The server's
			// reply is ignored: only a connection failure returns false.
			card.backupData = data;
			card.requestServer("backup", new byte[128]);
			return true;
		}
		catch (IOException e)
		{
			AppUtils.logError(e);
			return false;
		}
		finally
		{
			card.backupData = null;
		}
	}

	public final boolean hasCachedData()
	{
		return (loadCachedData() != null) ? true : false;
	}

	public final byte[] getBuf()
	{
		byte[] buf2 = new byte[8], buf;

		if ((buf = loadCachedData()) == null)
		{
			return null;
		}
		// License data bytes 4-11.
		System.arraycopy(buf, 4, buf2, 0, 8);
		return buf2;
	}

	public final boolean isFull()
	{
		byte[] buf;

		// Bit 0 of byte 12 marks a full license.
		return (((buf = loadCachedData()) != null) && ((buf[12] & 1) != 0)) ? true
				: false;
	}

	/**
	 * Cifra i dati di licenza, vi inserisce l'hash della chiave hardware alle
	 * posizioni previste e li scrive nell'immagine Splash.png.
	 *
	 * @param buf15 dati di licenza ricevuti dal server
	 * @return successo
	 * @throws IOException
	 */
	private boolean writeActivatedImage(byte[] buf15) throws IOException
	{
		try
		{
			byte buf8[], buf[] = buf15;
			Object[] keys;

			if (buffer != null && embedOffsets != null)
			{
				keys = getKeys();
				cipher = new DesCipher((byte[]) keys[0]);
				buf15 = cipher.process(buf, true);
				buf = (byte[]) keys[1];

				// Output length is ciphertext plus digest. Each embedOffsets position takes the
				// next digest byte, and every other position takes the next ciphertext byte, for
				// example offsets {1,3} give c0,d0,c1,d1,c2...
				byte[] buffer = new byte[buf15.length + buf.length];
				int j = 0;

				for (int i = 0; i < buffer.length; i++)
				{
					if (i == embedOffsets[j])
					{
						buffer[i] = buf[j++];
					}
					else
					{
						buffer[i] = buf15[i - j];
					}
				}
				buf8 = buffer;
			}
			else
			{
				AppUtils.logInfo("Invalid key parameters!");
				// A null buffer makes ImageSteganography read and clear instead of embed, so the
				// written image holds no license.
				buf8 = null;
			}
			// Scrive nel file Splash.png l'informazione codificata.
			BufferedImage img;

			ImageIO.write((img = new ImageSteganography(splashImage, buf8, "png").getImage()), "png", new File(AppFrame.getInstance().getAppDir(), "Splash.png"));
			storeDaysRemaining(100);
			return true;
		}
		catch (IOException ie)
		{
			// IOException reaches the caller; any other failure is logged and reported as false.
			throw ie;
		}
		catch (Throwable e)
		{
			AppUtils.logError(e);
			return false;
		}
	}

	/**
	 * @return chiave dell'hardware come stringa, vuota se non disponibile
	 */
	private String getKey()
	{
		if (buffer == null)
		{
			return "";
		}
		else
		{
			// Decoded with the platform default charset.
			return new String(buffer);
		}
	}

	/**
	 * @return dati di licenza letti dall'immagine Splash e decifrati; vengono
	 *         riletti ogni 10 chiamate
	 */
	private byte[] loadCachedData()
	{
		// Decodes again on every tenth call even when data are cached. While cachedData is null it
		// decodes on every call, and a thrown failure keeps the previous value.
		if ((cachedData == null) || (++readCount >= 10))
		{
			try
			{
				// Legge dall'immagine l'informazione codificata.
				int j;
				readCount = 0;
				// ImageSteganography draws into its own copy, so clearing the hidden bits leaves
				// splashImage unchanged.
				byte[] b, buf = new ImageSteganography(splashImage, null, "png").getBuffer();
				Object[] keys;

				if (buffer != null && embedOffsets != null && buf.length != 0)
				{
					b = ((byte[]) (keys = getKeys())[1]);
					for (j = 0; j < b.length; j++)
					{
						// Each digest byte must sit at its offset. A mismatch means the image was
						// written for a different machine serial.
						if (buf[embedOffsets[j]] != b[j])
						{
							AppUtils.logInfo("Invalid key contents!");
							cachedData = null;
							return null;
						}
					}

					byte[] buffer = new byte[buf.length - b.length];
					j = 0;

					for (int i = 0; i < buf.length; i++)
					{
						if (i == embedOffsets[j])
						{
							j++;
						}
						else
						{
							buffer[i - j] = buf[i];
						}
					}
					cipher = new DesCipher((byte[]) keys[0]);
					cachedData = cipher.process(buffer, false);
				}
				else
				{
					AppUtils.logInfo("Invalid key parameters!");
					cachedData = null;
				}
			}
			catch (Throwable e)
			{
				AppUtils.logError(e);
			}
		}
		return cachedData;
	}

	/**
	 * @return richiesta del codice di attivazione o null per l'abbandono.
	 */
	private String promptActivationCode()
	{
		try
		{
			String code;
			// Richiede il codice finché non viene inserito un valore
			for (code = ""; code.isEmpty(); code = textField.getText())
			{
				if (!AppFrame.getInstance().askOkCancel(panel, AppFrame.getInstance().getAppName()))
				{
					return null;
				}
			}
			return code;
		}
		catch (Throwable ie)
		{
			AppUtils.logError(ie);
		}
		return null;
	}
}

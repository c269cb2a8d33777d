/*
 * Tests storage items over three back ends: files, a folder served over HTTP and listed from an
 * index file, and a database table. factory(backups) builds a file factory with a DES cipher; the
 * tests show -1 keeps no backup, 0 keeps one "~" copy, and a larger count keeps that many numbered
 * copies, each new one replacing the oldest. The file tests cover encryption over compression, the
 * previous version surviving a failed write, and a .lck file that holds a lock. The remaining
 * tests list a folder from an HTTP index and rename a folder kept in a database table.
 */
package com.mirivia.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirivia.crypto.DesCipher;

class StorageTest
{
	@TempDir
	Path dir;

	private static StorageFactory factory(int backups) throws Exception
	{
		return new StorageFactory.FactoryCreator(StorageFactory.FactoryType.file, "", null)
				.create(new DesCipher("01234567abcdefgh".getBytes()), true, backups, null);
	}

	@Test
	void objectWrittenCompressedAndEncryptedReadsBack() throws Exception
	{
		StorageItem item = factory(-1).itemAt(dir.resolve("doc.dat").toString());
		// A mix of String, Integer and double[] checks that each type reads back as itself.
		List<Object> doc = new ArrayList<>(Arrays.asList("Preventivo 12", 42, new double[] { 1.5, 2.5 }));

		item.writeObject(doc);
		byte[] raw = Files.readAllBytes(dir.resolve("doc.dat"));
		assertFalse(new String(raw, "ISO-8859-1").contains("Preventivo"), "the content is encrypted");
		// 0x1f 0x8b is the gzip signature; it must not appear at the start, since the compressed
		// data is encrypted.
		assertFalse(raw[0] == (byte) 0x1f && raw[1] == (byte) 0x8b, "the compression is under the cipher");
		// DES works on 8-byte blocks, so the file length is a multiple of 8.
		assertEquals(0, raw.length % 8);
		List<Object> back = item.read();
		assertEquals(doc.get(0), back.get(0));
		assertEquals(42, back.get(1));
		assertArrayEquals((double[]) doc.get(2), (double[]) back.get(2));
		assertFalse(dir.resolve("doc.dat~").toFile().exists(), "no backup when the factory keeps none");
	}

	@Test
	void backupsRotateOverTheOldest() throws Exception
	{
		File file = dir.resolve("doc.dat").toFile();
		StorageFactory f = factory(2);
		for (int v = 1; v <= 5; v++)
		{
			f.itemAt(file.getPath()).writeObject("v" + v);
			// Each version gets a modification time a minute later than the previous one, so the
			// backups' ages are in write order.
			assertTrue(file.setLastModified(1_600_000_000_000L + v * 60_000L));
		}
		// v1 -> ~1, v2 -> ~2, v3 -> ~1 (over v1), v4 -> ~2 (over v2)
		assertEquals("v5", f.itemAt(file.getPath()).read());
		assertEquals("v3", f.itemAt(file.getPath() + "~1").read());
		assertEquals("v4", f.itemAt(file.getPath() + "~2").read());
		assertFalse(new File(file.getPath() + "~3").exists());

		// With 0 backups a single copy named with a trailing ~ takes the previous version.
		StorageFactory single = factory(0);
		single.itemAt(file.getPath()).writeObject("v6");
		assertEquals("v5", single.itemAt(file.getPath() + "~").read());
	}

	@Test
	void failedWriteLeavesThePreviousVersion() throws Exception
	{
		StorageItem item = factory(1).itemAt(dir.resolve("doc.dat").toString());
		item.writeObject("v1");
		// A plain Object is not Serializable, so the write fails partway.
		assertThrows(StorageException.class, () -> item.writeObject(new Object()));
		assertEquals("v1", item.read(), "the backup is put back");
	}

	@Test
	void lockFileRefusesASecondLock() throws Exception
	{
		String path = dir.resolve("doc.dat").toString();
		// Two factories on one path act as separate users of the file.
		StorageItem first = factory(-1).itemAt(path), second = factory(-1).itemAt(path);

		assertTrue(first.tryLock2());
		assertTrue(new File(path + ".lck").exists());
		assertFalse(second.tryLock2(), "a second lock is refused while the first is held");
		// Locking again while already holding the lock succeeds.
		assertTrue(first.tryLock2(), "the holder may lock again");
		first.unlock();
		// unlock deletes the lock file, which lets the second item lock.
		assertFalse(new File(path + ".lck").exists());
		assertTrue(second.tryLock2());
		second.unlock();
	}

	@Test
	void remoteFolderIsListedFromItsIndex() throws Exception
	{
		Files.createDirectories(dir.resolve("SoluzioniP/SER"));
		Files.writeString(dir.resolve("SoluzioniP/SER/S1"), "uno");
		// The index lists Db.zip, which has no file behind it, and the nested file; listings come
		// from this index.
		Files.writeString(dir.resolve("Files.xml"), "<files><file name=\"Db.zip\"/><file name=\"SoluzioniP/SER/S1\"/></files>");
		// The JDK's built-in server on loopback with port 0, so the system picks a free port; each
		// request path is served from the temporary folder.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] body = Files.readAllBytes(dir.resolve(x.getRequestURI().getPath().substring(1)));
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try
		{
			ResourceRegistry.register("listTest", new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "Files.xml");
			// The url factory refers to the registered name; itemAt("") is the root of the served
			// folder.
			StorageItem root = new StorageFactory.FactoryCreator(StorageFactory.FactoryType.url, "listTest", null).create(null, true, 0, null).itemAt("");
			List<StorageItem> files = root.resolve("SoluzioniP/SER").listDirectChildren();
			assertEquals(1, files.size());
			assertEquals("S1", files.get(0).getName());
			assertEquals("uno", new String(files.get(0).getInputStream().readAllBytes()));
			assertEquals(1, root.listDirectChildren().size(), "only the index's top-level file is a direct child of the root");
		}
		finally
		{
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	void folderRenamedInTheDatabaseTakesItsFilesAndLeavesItsNeighbour() throws Exception
	{
		com.mirivia.dbLib.DbConnection db = new com.mirivia.dbLib.DbConnection();
		db.connect2("jdbc:sqlite:" + dir.resolve("store.db"), "org.sqlite.JDBC", false);
		// The storage table is created here by hand: id, path, a dir flag, modification time and
		// the data.
		db.prepareStatement("CREATE TABLE files (id integer PRIMARY KEY AUTOINCREMENT, path text, dir boolean, lastmodified timestamp, data blob)").execute();
		StorageFactory f = new StorageFactory.FactoryCreator(StorageFactory.FactoryType.db, "files", db).create(null, false, -1, null);
		f.itemAt("/prev").mkdir();
		f.itemAt("/prev2").mkdir();
		f.itemAt("/prev/a.dat").writeBytes(new byte[] { 1 });
		f.itemAt("/prev2/b.dat").writeBytes(new byte[] { 2 });

		// Renaming /prev must move /prev/a.dat with it.
		assertTrue(f.itemAt("/prev").renameTo(f.itemAt("/next")));
		assertTrue(f.itemAt("/next").isDirectory());
		assertTrue(f.itemAt("/next/a.dat").exists());
		// /prev2 begins with the text /prev, so a match on the path text alone would also have
		// taken b.dat.
		assertTrue(f.itemAt("/prev2/b.dat").exists(), "a folder whose name starts with the same text stays");
		db.close();
	}
}

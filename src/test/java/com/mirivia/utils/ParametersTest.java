package com.mirivia.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;

class ParametersTest
{
	@TempDir
	Path dir;

	@Test
	void savedAsXmlAndLoadedBack() throws Exception
	{
		// A file storage item inside the JUnit temporary folder, deleted after the test.
		StorageItem file = new StorageFactory.FactoryCreator(StorageFactory.FactoryType.file, "", null)
				.create(null, false, 0, null).itemAt(dir.resolve("Table.xml").toString());
		Parameters store = new Parameters(), table = new Parameters();
		// The value holds the XML-special characters <, &, > and double quotes, plus a non-ASCII
		// letter, so it checks escaping and encoding on the round trip.
		store.put("lang", "it <&> \"perch\u00e9\"");
		store.put("maximized", true);
		store.put("zoom", 1.25);
		table.setInt("Col0", 120);
		// 0xff is the negative byte -1, which checks that signed bytes survive the round trip.
		table.put("ColPos", new byte[] { 1, 0, (byte) 0xff });
		store.put("PriceTable", table);

		store.save(file);
		// A nested Parameters is written as its own element, named after its key.
		assertTrue(Files.readString(dir.resolve("Table.xml")).contains("<Params Name=\"PriceTable\">"));
		Parameters back = new Parameters();
		back.load(file);

		assertEquals("it <&> \"perch\u00e9\"", back.getString("lang"));
		assertTrue(back.getBoolean("maximized", false));
		assertEquals(1.25, back.get("zoom"));
		assertEquals(120, back.getChild("PriceTable").getInt("Col0", 0));
		assertArrayEquals(new byte[] { 1, 0, (byte) 0xff }, back.getChild("PriceTable").getBytes("ColPos"));
		// Four keys at the top level: lang, maximized, zoom and PriceTable. The child's two
		// entries are not counted here.
		assertEquals(4, back.size());
		assertEquals(2, back.getChild("PriceTable").size());
	}
}

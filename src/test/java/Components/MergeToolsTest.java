package Components;

import static Components.ComponentsFixture.edt;
import static Components.ComponentsFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyP;

import com.mirivia.storage.ResourceRegistry;
import com.mirivia.swingEx.checklist.SelectableItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Merge from the remote archive: {@code HwCard.remotePath} points at the stand-in of the maker's server
 * ({@code stubs/serve.sh} over {@code stubs/server}, on a free loopback port), whose {@code Archivi/Db.zip}
 * the program saved and whose {@code Archivi/Img.zip} holds the image of profile DOMP01.
 */
@Timeout(120)
class MergeToolsTest {
	/** The threads of the earlier tests, left out of the waits */
	private final java.util.Set<Thread> earlier = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

	@Test
	void mergeBringsTheRemoteArchiveAndItsImages() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server script can bind that same port.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Both streams go to /dev/null, so the script can never block on a full output pipe.
		Process server = new ProcessBuilder("stubs/serve.sh", Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		try (ComponentsFixture f = ComponentsFixture.start()) {
			// The server starts asynchronously: the test polls until a connection succeeds.
			waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			joinWorkers();
			// the start's own merge tried the unreachable default server: point the program at the stand-in
			System.setProperty("HwCard.remotePath", "http://127.0.0.1:" + port);
			// The registry map is private and static, so it is reached by reflection; removing
			// "dbUpdate" and the start's merge dialog lets the second merge begin like the first.
			Field registry = ResourceRegistry.class.getDeclaredField("registry");
			registry.setAccessible(true);
			((Map<?, ?>) registry.get(null)).remove("dbUpdate");
			f.app.mergeDialog = null;
			f.answer(selectAllSeries(f));
			// mergeDatabase is private: it is called by reflection, and on the event thread like a
			// menu action.
			Method merge = Components_2.class.getDeclaredMethod("mergeDatabase");
			merge.setAccessible(true);
			edt(() -> merge.invoke(f.app));
			joinWorkers();
			assertTrue(new KeyP(CompsSeed.PROFILE).isIn(f.archive()));
			assertTrue(new KeyA(CompsSeed.ACCESSORY).isIn(f.archive()));
			assertTrue(Files.exists(f.dataRoot.resolve("Img/DOM/P01.gif")));
			// the merged profile shows its system by the name its series gives it
			ItemEditorPanel profiles = f.show(ArchiveIf.DocType.Profili);
			assertEquals("Sistema prova",
					edt(() -> String.valueOf(((JComboBox<?>) profiles.findTypedComponent("m_system")).getSelectedItem())));
			// the user goes through each page of the merged profile, accessory and series, and leaves each tab
			ItemEditorPanel left = null;
			// EnumSet.range takes both ends, so this covers every DocType from Profili to Serie in
			// enum order.
			for (ArchiveIf.DocType type : EnumSet.range(ArchiveIf.DocType.Profili, ArchiveIf.DocType.Serie)) {
				ItemEditorPanel view = f.show(type);
				// Each tab must give a view other than the one just left.
				assertNotSame(left, view, f.messages.toString());
				assertTrue(List.of(CompsSeed.PROFILE, CompsSeed.ACCESSORY, CompsSeed.SERIES).contains(view.getID()), view.getID());
				// Page 0 is already showing, so the walk starts at page 1.
				for (int page = 1; page < view.tabbedPane.getTabCount(); page++) {
					int p = page;
					assertEquals(p, (int) edt(() -> { view.tabbedPane.setSelectedIndex(p); return view.tabbedPane.getSelectedIndex(); }),
							f.messages.toString());
				}
				left = view;
			}
			// After all the tabs were left, the profiles' tab still gives its own panel.
			assertTrue(f.show(ArchiveIf.DocType.Profili) instanceof SectionPanel, f.messages.toString());
		} finally {
			// In finally, so the server process stops even when an assertion fails.
			server.destroy();
		}
	}

	/** Ticks every series of the merge dialog; a dialog of an earlier start that shows first passes the answer on */
	private static Consumer<JOptionPane> selectAllSeries(ComponentsFixture f) {
		return p -> {
			// The answer was taken by another dialog: it is registered again for the merge dialog.
			if (!(p.getMessage() instanceof Components_2.MergeOptions)) {
				f.answer(selectAllSeries(f));
				return;
			}
			for (JList<?> list : find(p, JList.class)) {
				ListModel<?> m = list.getModel();
				for (int i = 0; i < m.getSize(); i++)
					if (m.getElementAt(i) instanceof SelectableItem)
						((SelectableItem) m.getElementAt(i)).setSelected(true);
			}
		};
	}

	/** Waits for the merge and the image download the program runs in the background */
	private void joinWorkers() throws InterruptedException {
		// Two rounds, because a worker started by one that ends during the first round is only
		// joined in the second; each join waits at most 30 s.
		for (int round = 0; round < 2; round++)
			for (Thread t : Thread.getAllStackTraces().keySet())
				if ((t instanceof MergeDatabaseTask || t instanceof com.mirivia.swingEx.MergeTask) && !earlier.contains(t))
					t.join(30000);
	}

	/**
	 * At most 200 tries of 100 ms, about 20 s; the last check fails the test if the condition
	 * never held.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}

package Components;

import Comps.ArchiveIf;
import Comps.WinAidApp;
import Comps.compsarchive.CompsArchive;

import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.DataTable;

import com.mirivia.swingEx.SwingTests;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Starts Components as its users start it: a user.home whose program folder {@code WB} holds the blank
 * {@code Splash.png} (no licence data) and the print layouts {@code Components-P.xml}, as the installer leaves
 * them, no data folder chosen yet (the user types it in the first start's prompt), the
 * licence server unreachable ({@code HwCard.remotePath} on a closed port), then {@code Components_2.main}.
 * The program therefore runs in its demo mode. Its modal dialogs are answered as {@link SwingTests} says (the
 * role chooser's OK picks Guest).
 */
public final class ComponentsFixture extends SwingTests implements AutoCloseable {
	/** The user.home of the run; its {@code WB} folder is the program folder */
	public final Path home;
	/** The data root the user chose */
	public final Path dataRoot;
	/** The program as main started it */
	public Components_2 app;

	/**
	 * Picked in the role chooser at every launch and kept, so restart comes back in the same role.
	 */
	private final WinAidApp.Role role;

	private ComponentsFixture(Path home, Path dataRoot, WinAidApp.Role role) {
		this.home = home;
		this.dataRoot = dataRoot;
		this.role = role;
	}

	/** Starts the program on a new user.home and a new, empty data root; the user takes the role Guest */
	public static ComponentsFixture start() throws Exception {
		return start(WinAidApp.Role.Guest);
	}

	/**
	 * Starts the program on a new user.home and a new, empty data root; the user takes the given role in the
	 * role chooser (a new data root has no passwords yet)
	 */
	public static ComponentsFixture start(WinAidApp.Role role) throws Exception {
		// A new temporary folder at each start, so no run sees an earlier run's archive or
		// settings.
		Path home = Files.createTempDirectory("comps-home");
		Path dataRoot = Files.createDirectories(home.resolve("WinAidData"));
		Files.createDirectories(home.resolve("WB"));
		// Read from the install folder under the working directory, so the tests must run from the
		// project root.
		for (String file : new String[] { "Splash.png", "Components-P.xml" })
			Files.copy(Paths.get("install", file), home.resolve("WB").resolve(file), StandardCopyOption.REPLACE_EXISTING);
		ComponentsFixture fixture = new ComponentsFixture(home, dataRoot, role);
		// Drops the stored WinAid value, so no data folder is carried over and the start asks for
		// it.
		Preferences.userRoot().remove("WinAid");
		// the first start asks for the data folder: the user types it and presses Enter
		fixture.answer(pane -> {
			JTextField field = find(pane, JTextField.class).get(0);
			field.setText(dataRoot.toString());
			// Runs the action the field binds to Enter, as the key press would.
			field.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).actionPerformed(null);
		});
		fixture.launch();
		return fixture;
	}

	/** Closes this start's window (the archive is left as it is) and starts the program again on the same folders */
	public ComponentsFixture restart() throws Exception {
		// Closing releases the archive's lock, so the new start can open the same data root.
		close();
		// Unlike start, no data-folder answer is queued.
		ComponentsFixture fixture = new ComponentsFixture(home, dataRoot, role);
		fixture.launch();
		return fixture;
	}

	/**
	 * The fixture launched most recently. It is static, so the next test can close a start that an
	 * earlier test left open.
	 */
	private static ComponentsFixture last;

	private void launch() throws Exception {
		// a test that failed before closing its start leaves it open: it stops answering now
		if (last != null)
			last.close();
		last = this;
		// Set before main runs, so the program finds its folder under this home and the licence
		// check meets a closed local port.
		System.setProperty("user.home", home.toString());
		System.setProperty("HwCard.remotePath", "http://127.0.0.1:9");
		// The role chooser is answered with this fixture's role; a new start and a restart both
		// get the answer.
		answer(pane -> {
			find(pane, JComboBox.class).get(0).setSelectedItem(role);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		edt(() -> { answerer.start(); return null; });
		startRefusingExit(() -> Components_2.main(new String[0]), messages);
		app = Components_2.instance();
		// the merge the start offers runs on in the background: wait until its dialogs are over
		for (int n = -1; n != messages.size();) {
			n = messages.size();
			Thread.sleep(1500);
		}
	}

	/** The archive the program has open */
	public CompsArchive archive() {
		return app.compsArchive;
	}

	/**
	 * Opens the gate that the demo mode keeps shut, as a licensed Admin's start does: the archive is opened
	 * again writable and the program leaves the demo mode.
	 */
	public void unlock() throws Exception {
		// Role and demo flag are set before loadDatabase, so the archive is opened again writable.
		edt(() -> {
			app.m_role = WinAidApp.Role.Admin;
			app.demoMode = false;
			app.loadDatabase();
			return null;
		});
	}

	/** Saves the archive as the toolbar's save button does (the button the demo mode hides) */
	public void save() throws Exception {
		edt(() -> {
			// work runs straight on the EDT, so the save is over when this returns.
			new SaveDatabaseTask(app, app).work();
			return null;
		});
	}

	/** Shows the tab of the given document type, as its toolbar button does, and returns its view */
	public ItemEditorPanel show(ArchiveIf.DocType type) throws Exception {
		return edt(() -> {
			for (AbstractButton tab : find(app.getContentPane(), JToggleButton.class)) {
				// Tabs are matched by the very Icon instance of the type. Only an unselected tab
				// is clicked, so a tab already shown is not toggled off.
				if (tab.getIcon() == type.getIcon() && !tab.isSelected())
					tab.doClick();
			}
			return app.getCurrent().get();
		});
	}

	/**
	 * Presses the toolbar button whose tooltip is the text of the given {@code Components.Res} key (or the
	 * given text), on the EDT; the dialogs it opens are answered meanwhile
	 */
	public void press(String key) throws Exception {
		press(key, null);
	}

	/** Presses the toolbar button of the key, as {@link #press}, then the item of its menu that has the item key's text */
	public void menu(String key, String item) throws Exception {
		String label = Components_2.resources.getString(item);
		press(key, () -> {
			// The popup the button opened is the first element of the selected path. Clearing the
			// path closes it before the item is clicked.
			Container menu = (Container) MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent();
			MenuSelectionManager.defaultManager().clearSelectedPath();
			find(menu, JMenuItem.class).stream().filter(i -> label.equals(i.getText())).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no menu item " + label)).doClick();
		});
	}

	private void press(String key, Runnable then) throws Exception {
		// A key missing from the resources is taken as the tooltip text itself.
		String label = Components_2.resources.containsKey(key) ? Components_2.resources.getString(key) : key;
		edt(() -> {
			for (AbstractButton b : find(app.getContentPane(), AbstractButton.class)) {
				if (b.getAction() != null && label.equals(b.getAction().getValue(Action.SHORT_DESCRIPTION))) {
					// Calls the action directly, so it works whether or not the button is visible.
					// The first match wins.
					b.getAction().actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
					// Runs in the same EDT call, while the popup the action opened is still up.
					if (then != null)
						then.run();
					return null;
				}
			}
			throw new IllegalArgumentException("no toolbar button " + label);
		});
	}

	/** Queues the choice of the file in the next file chooser */
	public void choose(File file) {
		answerDialog(d -> {
			JFileChooser chooser = find(d, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** An answer that types the texts into the dialog's text fields, in order, and presses OK (its first button) */
	public static Consumer<JOptionPane> typing(String... texts) {
		return pane -> {
			List<JTextComponent> fields = find(pane, JTextComponent.class);
			// More texts than fields makes get throw.
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
			// A pane with its own options is answered with the first one, any other with
			// OK_OPTION.
			pane.setValue(pane.getOptions() == null ? JOptionPane.OK_OPTION : pane.getOptions()[0]);
		};
	}

	/** Right-clicks the header of the named table of the panel, as the user adds a row; the row's form is answered meanwhile */
	public static void addRow(DataPanel panel, String table) throws Exception {
		edt(() -> {
			JTableHeader header = ((DataTable) panel.findTypedComponent(table)).getTableHeader();
			// A single right click at (5,5) sent straight to the header, as the mouse would send
			// it.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			return null;
		});
	}

	/** The first row of the named table of the panel, each cell under its column's title: "title=value ..." */
	public static String firstRow(DataPanel panel, String table) throws Exception {
		TableModel m = ((DataTable) panel.findTypedComponent(table)).getModel();
		return edt(() -> IntStream.range(0, m.getColumnCount()).mapToObj(c -> m.getColumnName(c) + "=" + m.getValueAt(0, c))
				.collect(Collectors.joining(" ")));
	}

	/** Sets the text of the named text control of the panel, as the user types it */
	public static void type(DataPanel panel, String name, String text) throws Exception {
		edt(() -> {
			JTextComponent field = panel.findTypedComponent(name);
			field.setText(text);
			return null;
		});
	}

	/** Stops answering and closes the window without the exit dialog; the archive's lock is released */
	@Override
	public void close() throws Exception {
		edt(() -> {
			// Answering stops first, so no queued answer goes to a dialog that closing opens.
			answerer.stop();
			if (app != null) {
				// Null checks let close run after a start that failed before the window or the
				// archive existed.
				if (app.compsArchive != null && app.compsArchive.getStorage() != null)
					app.compsArchive.getStorage().unlock();
				app.dispose();
			}
			return null;
		});
	}
}

package winprice;

import com.mirivia.swingEx.SwingTests;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.mirivia.swingEx.dialogs.DialogTabs;
import com.mirivia.swingEx.dialogs.PrintableDialog;

/**
 * Starts WinPrice as its users start it (README): a new user.home whose program folder {@code WP} holds
 * {@code install/Splash.png} (no licence data) and {@code install/WinPrice-P.xml}, {@code HwCard.remotePath}
 * on this machine (by default a closed port: the licence server refuses), then {@code WinPrice.main}.
 * Every modal option dialog is answered on the EDT: by the next queued answer, else with OK (the role
 * prompt's OK picks its default, Administrator, with no password set); other modal dialogs by the next
 * queued dialog answer, else closed without a button (the preferences the first start opens get a name and
 * the update server, then OK, for that session); the texts (titles) go to {@link #messages}. Answers still
 * queued at {@link #restart()} carry over to the new start.
 * A {@code System.exit} during the start fails the start instead of ending the JVM.
 */
public final class WinPriceFixture extends SwingTests implements AutoCloseable {
	/** The user.home of the run */
	public final Path home;
	/** The program folder {@code ~/WP}, also the data folder (wp.db, common.xml, Commessa...) */
	public final Path appDir;
	private final String remotePath;
	/** The program as main started it */
	public WinPrice app;

	private WinPriceFixture(Path home, String remotePath) {
		this.home = home;
		this.appDir = home.resolve("WP");
		this.remotePath = remotePath;
	}

	/** Starts the program on a new user.home, the licence server refusing */
	public static WinPriceFixture start() throws Exception {
		return start("http://127.0.0.1:9");
	}

	/** Starts the program on a new user.home with the given {@code HwCard.remotePath} */
	public static WinPriceFixture start(String remotePath) throws Exception {
		Path home = Files.createTempDirectory("wp-home");
		Files.createDirectories(home.resolve("WP"));
		for (String f : new String[] {"Splash.png", "WinPrice-P.xml"})
			Files.copy(Paths.get("install", f), home.resolve("WP").resolve(f), StandardCopyOption.REPLACE_EXISTING);
		Preferences.userRoot().remove("WinPrice");
		WinPriceFixture fixture = new WinPriceFixture(home, remotePath);
		fixture.launch();
		return fixture;
	}

	/** Closes this start's window and starts the program again on the same folders; answers still queued carry over */
	public WinPriceFixture restart() throws Exception {
		close();
		WinPriceFixture fixture = new WinPriceFixture(home, remotePath);
		fixture.answers.addAll(answers);
		fixture.dialogAnswers.addAll(dialogAnswers);
		fixture.launch();
		return fixture;
	}

	private void launch() throws Exception {
		System.setProperty("user.home", home.toString());
		System.setProperty("HwCard.remotePath", remotePath);
		edt(() -> { answerer.start(); return null; });
		if (!Files.exists(appDir.resolve("wp.db")))
			answerDialog(this::firstSettings);
		startRefusingExit(() -> WinPrice.main(new String[0]), messages);
		app = WinPrice.getInstance2();
	}

	/** The preferences of the first start: the user types a name and the update server, then OK */
	private void firstSettings(JDialog d) {
		List<Component> all = find(d, Component.class);
		String[] labels = {WinPrice.bundle.getString("Nome"), WinPrice.bundle.getString("RemoteServer")};
		String[] values = {"Serramenti Test", remotePath};
		for (int i = 0; i < all.size(); i++)
			for (int k = 0; k < labels.length; k++)
				if (all.get(i) instanceof JLabel && labels[k].equals(((JLabel) all.get(i)).getText()))
					for (int j = i + 1; j < all.size(); j++)
						if (all.get(j) instanceof JTextComponent) {
							((JTextComponent) all.get(j)).setText(values[k]);
							break;
						}
		SwingUtilities.invokeLater(d.getRootPane().getDefaultButton()::doClick);
	}

	/** The database the program has open */
	public PriceDb db() {
		return app.database;
	}

	/** Selects the main window's tab that holds a panel of the given class and returns the panel */
	public <T extends PrintableDialog> T tab(Class<T> type) throws Exception {
		return edt(() -> {
			DialogTabs<?> tabs = find(app.getContentPane(), DialogTabs.class).get(0);
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (type.isInstance(tabs.getComponentAt(i))) {
					tabs.setSelectedIndex(i);
					return type.cast(tabs.getComponentAt(i));
				}
			throw new AssertionError("no tab " + type.getSimpleName());
		});
	}

	/** Stops answering and closes the window and the database (no exit) */
	@Override
	public void close() throws Exception {
		edt(() -> {
			answerer.stop();
			if (app != null) {
				if (app.database != null)
					app.database.close();
				app.dispose();
			}
			return null;
		});
	}

	/** The language combo of the main window (it, fr, en) */
	public JComboBox<?> languageCombo() {
		return find(app.getContentPane(), JComboBox.class).stream()
				.filter(c -> c.getItemCount() == 3 && "fr".equals(c.getItemAt(1))).findFirst().get();
	}

	/** Clicks the button of the container whose text or tool tip is the given one */
	public static void click(Container c, String text) {
		for (javax.swing.AbstractButton b : find(c, javax.swing.AbstractButton.class))
			if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Types the text into the field of the preferences' panel */
	public static void setText(MaintenancePanel p, String field, String text) {
		((JTextComponent) p.findComponent(field)).setText(text);
	}
}

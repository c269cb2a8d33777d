package com.mirivia.printing;

import static com.mirivia.swingEx.SwingTests.edt;
import static com.mirivia.swingEx.SwingTests.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirivia.storage.StorageFactory;

class PageSetupTest
{
	@TempDir
	Path dir;

	/** The shipped layout of Components' Finiture tab: its print setup, left as it is with OK, then a print */
	@Test
	void setupLeftAsItIsKeepsTheRowsOfTheNextPrint() throws Exception
	{
		// The dialog works on a copy, so whatever OK saves never touches the file under install.
		Path cfg = Files.copy(Paths.get("install/Components-P.xml"), dir.resolve("Components-P.xml"));
		PrintConfig config = new PrintConfig(null, dir.resolve("doc").toFile(),
				new StorageFactory.FactoryCreator(StorageFactory.FactoryType.file, "", null)
						.create(null, false, -1, null).itemAt(cfg.toString()),
				null, ResourceBundle.getBundle("com.mirivia.utils.Res"), false);
		Arrange arrange = new Arrange(config, "Finiture");
		arrange.setDocType(Arrange.DocType.rtf);
		// showDialog blocks in a modal loop, so this timer, firing on the EDT, presses OK in every
		// showing option pane.
		Timer ok = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					find((JDialog) w, JOptionPane.class).forEach(p -> p.setValue(JOptionPane.OK_OPTION));
		});
		edt(() -> {
			ok.start();
			try
			{
				arrange.showDialog();
			}
			finally
			{
				// The timer is stopped even on failure, so it can't go on pressing OK in later
				// dialogs.
				ok.stop();
			}
			return null;
		});
		Arrange.PrintJob job = arrange.new PrintJob("Finiture", null, null);
		assertTrue(job.start2());
		job.writeCurrent("").addRow("F01", "Anodizzato", "1,00", "2,00", "3,00");
		job.finish(false);
		String rtf = Files.readString(dir.resolve("doc/Finiture.rtf"), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(rtf.contains("Anodizzato"), rtf);
	}
}

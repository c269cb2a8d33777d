package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.WinPriceFixture.edt;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirivia.printing.PrintFileChooser;

/** Print of an estimate from the main toolbar, and its preview */
class PrintTest {
	static WinPriceFixture fx;
	static EstimationPanel panel;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		Client c = EstimateData.newClient(panel, "Rossi");
		EstimateData.newEstimate(fx, panel, c, false);
		EstimateData.insertItem(fx, panel, "F1", 1000, 1000);
		EstimateData.insertItem(fx, panel, "F2", 1000, 1000);
		EstimateData.groupFirstTwo(fx, panel.getCurrent().get());
		EstimateData.insertItem(fx, panel, "F1", 1000, 1000);
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	/** The print button of the main toolbar; the print chooser is answered with an HTML file */
	@Test
	void estimatePrintsToHtml() throws Exception {
		String html = printToHtml(fx);
		assertTrue(html.contains("Rossi") && html.contains("Finestra F1"), html);
		// the style codes of the text become tags, and a group whose types have no glass prints none
		assertTrue(html.contains("<b>" + WinPrice.getInstance2().translate("Spett", "winprice.Res") + "</b>"), html);
		assertFalse(html.contains("null"), html);
	}

	/** Prints the current estimate as the user does and returns the HTML file it makes; no error is shown */
	static String printToHtml(WinPriceFixture fx) throws Exception {
		fx.tab(EstimationPanel.class);
		File out = fx.home.resolve("preventivo.html").toFile();
		int shown = fx.messages.size();
		fx.answerDialog(d -> {
			PrintFileChooser c = WinPriceFixture.find(d, PrintFileChooser.class).get(0);
			for (FileFilter f : c.getChoosableFileFilters())
				if (f.getDescription().startsWith("html"))
					c.setFileFilter(f);
			c.setSelectedFile(out);
			c.approveSelection();
		});
		edt(() -> {
			String label = ResourceBundle.getBundle("com.mirivia.utils.Res").getString("STAMPA");
			for (AbstractButton b : WinPriceFixture.find(fx.app.getContentPane(), AbstractButton.class))
				if (b.getAction() != null && label.equals(b.getAction().getValue(Action.SHORT_DESCRIPTION) == null
						? b.getAction().getValue(Action.NAME) : b.getAction().getValue(Action.SHORT_DESCRIPTION))) {
					b.doClick();
					return null;
				}
			throw new AssertionError("no print button");
		});
		for (int i = 0; i < 100 && !(out.exists() && out.length() > 0); i++)
			Thread.sleep(200);
		Thread.sleep(1000);
		// the chooser, then at most the viewer this machine lacks ("Failed to show URI"): no error of the print
		assertTrue(fx.messages.subList(shown + 1, fx.messages.size()).stream().allMatch(m -> m.contains("Failed to show")),
				String.valueOf(fx.messages));
		return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
	}

	@Test
	void estimatePreviewShowsItsPages() throws Exception {
		fx.tab(EstimationPanel.class);
		String tip = ResourceBundle.getBundle("com.mirivia.utils.Res").getString("Print_Preview");
		fx.answerDialog(d -> {
			for (AbstractButton b : WinPriceFixture.find(d, AbstractButton.class))
				if (tip.equals(b.getToolTipText()))
					b.doClick();
		});
		java.util.List<com.mirivia.printing.PrintPreview> previews = new java.util.ArrayList<>();
		fx.answerDialog(d -> {
			previews.addAll(WinPriceFixture.find(d, com.mirivia.printing.PrintPreview.class));
			d.dispose();
		});
		int shown = fx.messages.size();
		edt(() -> {
			fx.app.getCurrent().get().print();
			return null;
		});
		for (int i = 0; i < 50 && previews.isEmpty(); i++)
			Thread.sleep(200);
		assertEquals(1, previews.size(), String.valueOf(fx.messages.subList(shown, fx.messages.size())));
	}
}

package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static winprice.WinPriceFixture.click;
import static winprice.WinPriceFixture.edt;
import static winprice.WinPriceFixture.find;
import static winprice.WinPriceFixture.setText;

import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import com.mirivia.crypto.ActivationPanel;

/** The preferences and their MaintenancePanel: settings kept for the next start, admin password, activation refused */
class SettingsTest {
	static final java.util.ResourceBundle RES = java.util.ResourceBundle.getBundle("com.mirivia.utils.Res");

	/** Opens the preferences from the toolbar, fills the MaintenancePanel, saves the settings and closes with OK */
	static void editPreferences(WinPriceFixture wp, Consumer<MaintenancePanel> fill) throws Exception {
		wp.answerDialog(d -> {
			fill.accept(find(d, MaintenancePanel.class).get(0));
			click(d, RES.getString("Save"));
			for (AbstractButton b : find(d, AbstractButton.class))
				if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals("ApproveAction"))
					b.doClick();
		});
		edt(() -> { click(wp.app.getContentPane(), WinPrice.bundle.getString("PREFERENZE")); return null; });
	}

	@Test
	void settingsAppliedAtNextStart() throws Exception {
		WinPriceFixture wp = WinPriceFixture.start();
		try {
			editPreferences(wp, p -> {
				setText(p, "m_name", "Serramenti Rossi");
				setText(p, "m_remoteServer", "http://127.0.0.1:8765");
				setText(p, "defaultIVA", "10");
			});
			assertEquals("Serramenti Rossi", wp.app.m_name, wp.messages.toString());
		} catch (Throwable t) {
			wp.close();
			throw t;
		}
		try (WinPriceFixture again = wp.restart()) {
			assertEquals("Serramenti Rossi", again.app.m_name);
			assertEquals("http://127.0.0.1:8765", again.app.m_remoteServer);
			assertEquals(10.0, again.app.defaultIVA);
		}
	}

	@Test
	void adminPasswordAskedAtNextStart() throws Exception {
		WinPriceFixture wp = WinPriceFixture.start();
		wp.answerDialog(d -> {
			MaintenancePanel p = find(d, MaintenancePanel.class).get(0);
			wp.answer(pd -> {
				for (JPasswordField f : find(pd, JPasswordField.class))
					f.setText("segreta");
			});
			click(p, WinPrice.bundle.getString("Modifica_parola_dA"));
			d.setVisible(false);
		});
		try {
			edt(() -> { click(wp.app.getContentPane(), WinPrice.bundle.getString("PREFERENZE")); return null; });
			assertTrue(wp.app.jobDir.resolve("passwd").exists(), wp.messages.toString());
		} catch (Throwable t) {
			wp.close();
			throw t;
		}
		wp.answer(p -> find(p, JPasswordField.class).get(0).setText("sbagliata"));
		wp.answer(p -> { });
		wp.answer(p -> find(p, JPasswordField.class).get(0).setText("segreta"));
		try (WinPriceFixture again = wp.restart()) {
			assertFalse(again.app.readOnly);
			assertTrue(again.messages.toString().contains(RES.getString("InvalidPasswd")),
					again.messages.toString());
		}
	}

	@Test
	void activationRefusedStaysWithoutKey() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			wp.answer(p -> find(p, JTextComponent.class).get(0).setText("AB12-CD34"));
			wp.answerDialog(d -> {
				click(find(d, ActivationPanel.class).get(0), RES.getString("Attiva"));
				d.setVisible(false);
			});
			edt(() -> { click(wp.app.getContentPane(), WinPrice.bundle.getString("PREFERENZE")); return null; });
			assertFalse(wp.app.hasKey(WinPrice.RTKey.reductKey));
			assertTrue(wp.messages.get(wp.messages.size() - 1).endsWith(RES.getString("Connect_Error")), wp.messages.toString());
		}
	}
}

package com.mirivia.crypto;

import static com.mirivia.swingEx.SwingTests.edt;
import static com.mirivia.swingEx.SwingTests.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mirivia.swingEx.SwingTests;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import winprice.WinPriceFixture;

class ActivationTest
{
	@Test
	void cancelledActivationCodeLeavesTheLicenceAndTheProgram() throws Exception
	{
		try (WinPriceFixture wp = WinPriceFixture.start())
		{
			Path splash = wp.appDir.resolve("Splash.png");
			// The splash image is read before and compared after, to show the cancel rewrote
			// nothing.
			byte[] before = Files.readAllBytes(splash);
			// the machine's serial number, which lshw gives on Linux and Utils.machineSerial leaves out there
			SwingTests.set(wp.app.getHwCard(), "buffer", "SN-0001".getBytes());
			// Registered before the click, so the activation prompt is cancelled.
			wp.answer(p -> p.setValue(JOptionPane.CANCEL_OPTION));
			// "Attiva", as the preferences show it; an exit is thrown instead
			SwingTests.startRefusingExit(() -> {
				try
				{
					// Button index 1 of the activation panel.
					edt(() -> { find(new ActivationPanel(), JButton.class).get(1).doClick(); return null; });
				}
				catch (Exception e)
				{
					// The runnable cannot throw checked exceptions, so they are wrapped.
					throw new IllegalStateException(e);
				}
			}, wp.messages);
			assertArrayEquals(before, Files.readAllBytes(splash));
			// No "Conf_Attivata" message may appear after the cancel.
			assertFalse(wp.messages.toString().contains(HwCard.res.getString("Conf_Attivata")), wp.messages.toString());
		}
	}
}

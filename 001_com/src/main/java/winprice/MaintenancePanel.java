/*
 * Builds the maintenance dialog: form controls generated from WinPrice fields, two storage
 * choosers for the logo and the data path, and buttons that start merge updates or change the
 * password. The update buttons first validate this dialog and commit the current component, and
 * they start a merge task only when that commit succeeds. check2 moves field values between the
 * dialog and the WinPrice instance and enables the buttons according to the read-only flag.
 */
package winprice;

import com.mirivia.crypto.ActivationPanel;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.MergeTask;
import com.mirivia.swingEx.MergeIf;
import com.mirivia.swingEx.StorageChooser;
import com.mirivia.swingEx.apps.PasswordChangeDialog;
import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.dialogs.Validatable;
import com.mirivia.swingEx.layout.AdaptiveLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.utils.Utils;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

final public class MaintenancePanel extends AbstractDialog {

	static {
		ColumnSpec[] col=new ColumnSpec[1];
		col[0] = new ColumnSpec(WinPrice.bundle.getString("HF"), 100, 2);
	}

	public MaintenancePanel() {
		setLayout(new AdaptiveLayout());
		JPanel makes = new JPanel(new GridLayout(2, 4));
		// The storage choosers below are looked up by name, so they exist only once this call has
		// created the controls.
		createControlsIn(WinPrice.class, WinPrice.bundle, this, makes);
		add(makes);
		((StorageChooser) findComponent("m_logoPath")).setup(com.mirivia.storage.FileStorageFactory.getInstance(), 0, 0);
		((StorageChooser) findComponent("m_path")).setup(
				WinPrice.getInstance2().storageFactory, 1, 0);
		// The button fields are already set here because instance field initializers run before
		// the constructor body.
		buttonGroup = new ActivationPanel();
		buttonGroup.add(updatePriceListButton);
		updatePriceListButton.addActionListener(al -> startUpdateTask(WinPrice
				.getInstance2().database));
		buttonGroup.add(updateImageButton);
		updateImageButton.addActionListener(al -> startUpdateTask(WinPrice
				.getInstance2()));
		buttonGroup.add(changePasswordButton);
		// Stores only the SHA-1 hash of the new password in the passwd item, creating the job
		// directory first.
		changePasswordButton.addActionListener(al -> {
			String psw = PasswordChangeDialog.askNewPassword();
			StorageItem sf = WinPrice.getInstance2().jobDir.resolve("passwd");
			WinPrice.getInstance2().jobDir.mkdir();
			try {
				sf.writeBytes(Utils.sha1(psw));
			} catch (StorageException e) {
			}
		});
		add(buttonGroup);
	}

	private void startUpdateTask(MergeIf mi) {
		try {
			// Throws when the dialog is invalid, so no commit or merge happens; any error,
			// including a current component that is not Validatable, is shown through
			// showException.
			validateStrict();
			Validatable comp = (Validatable) WinPrice.getInstance2().getCurrent()
					.orElse(null);
			if (comp != null && comp.commit(true)) {
				new MergeTask(mi, this, "wprep",
						WinPrice.getInstance2().m_remoteServer).start();
			}
		} catch (Throwable e) {
			WinPrice.getInstance2().showException(e);
		}
	}

	final private JButton updatePriceListButton = new JButton(
			WinPrice.bundle.getString("UpdatePL"));

	final private JButton updateImageButton = new JButton(
			WinPrice.bundle.getString("UpdateImg"));

	final private JButton changePasswordButton = new JButton(
			WinPrice.bundle.getString("Modifica_parola_dA"));

	final private ActivationPanel buttonGroup;

	@Override
	public final void check2(boolean test) throws com.mirivia.swingEx.dialogs.ValidationException {
		// Buttons are enabled only outside the test pass and only when the application is not
		// read-only.
		if (!test) {
			AbstractDialog.setEnabledRecursively(buttonGroup, !WinPrice.getInstance2().readOnly);
		}
		transferFields(test, WinPrice.getInstance2(),
				new String[0]);
		// The logo is reloaded from the path after the test pass.
		if (test) {
			Arrange.loadLogo(WinPrice.getInstance2().m_logoPath);
		}
	}

}

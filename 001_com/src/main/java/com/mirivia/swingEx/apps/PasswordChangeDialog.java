/*
 * Dialog of three required password fields built from the @Data annotations. askNewPassword hides
 * the old-password field and asks for a new password typed twice.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.RetryingDialog;
import com.mirivia.swingEx.layout.AdaptiveLayout;

import java.util.ResourceBundle;

public class PasswordChangeDialog extends RetryingDialog<PasswordChangeDialog> {
	private static ResourceBundle resources=ResourceBundle.getBundle("com.mirivia.utils.Res");

	@Data(control = DataPanel.Ctrl.Password, title = "oldPasswd", required = true)
	private String oldPasswd;

	@Data(control = DataPanel.Ctrl.Password, title = "Passwd", required = true)
	private String passwd;

	@Data(control = DataPanel.Ctrl.Password, title = "Passwd2", required = true)
	private String passwd2;

	/**
	 * Private, so instances come only from askNewPassword.
	 */
	private PasswordChangeDialog() {
		super(new AdaptiveLayout());
		createControls(PasswordChangeDialog.class,resources);
	}

	@Override
	public String toString() {
		return resources.getString("Passwd");
	}
	
	public static String askNewPassword() {
		PasswordChangeDialog dialog=new PasswordChangeDialog();
		dialog.hideControl("oldPasswd");
		while (true) {
			// Returns null when the user abandons the dialog; on a mismatch the user is told and
			// the same dialog is shown again.
			if (!dialog.showWithRetry(dialog.toString(), dialog, false)) return null;
			if (dialog.passwd.equals(dialog.passwd2)) return dialog.passwd;
			AppFrame.getInstance().showMessage(resources.getString("InvalidPasswd"));
		}
	}
}

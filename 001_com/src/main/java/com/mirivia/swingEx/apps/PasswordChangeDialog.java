package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.RetryingDialog;
import com.mirivia.swingEx.layout.AdaptiveLayout;

import java.util.ResourceBundle;

public class PasswordChangeDialog extends RetryingDialog<PasswordChangeDialog> {
	private static ResourceBundle resources=ResourceBundle.getBundle("com.mirivia.utils.Res");

	@Data(ctrl = Data.Ctrl.Password, key = "oldPasswd", required = true)
	private String oldPasswd;

	@Data(ctrl = Data.Ctrl.Password, key = "Passwd", required = true)
	private String passwd;

	@Data(ctrl = Data.Ctrl.Password, key = "Passwd2", required = true)
	private String passwd2;

	private PasswordChangeDialog() {
		super(new AdaptiveLayout());
		buildControls(PasswordChangeDialog.class,resources);
	}

	@Override
	public String toString() {
		return resources.getString("Passwd");
	}
	
	public static String askNewPassword() {
		PasswordChangeDialog dialog=new PasswordChangeDialog();
		dialog.hideComponent("oldPasswd");
		while (true) {
			if (!dialog.showWithRetry(dialog.toString(), dialog, false)) return null;
			if (dialog.passwd.equals(dialog.passwd2)) return dialog.passwd;
			AppFrame.getInstance().showMessage(resources.getString("InvalidPasswd"));
		}
	}
}

/*
 * Modal prompt that asks the user to pick a role from an enum and, for roles that have a password,
 * to enter it. It loops until a valid choice is made.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.layout.AdaptiveLayout;

import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class LoginPrompt<T extends Enum<T>> {
	private static ResourceBundle resources=ResourceBundle.getBundle("com.mirivia.utils.Res");
	private final JPanel panel=new JPanel(new AdaptiveLayout());
	private final JComboBox<T> roleCombo=new JComboBox<>();
	private final JPasswordField passwordField=new JPasswordField(16);
	private final AppFrame host;
	
	public LoginPrompt(AppFrame host) {
		new JTextField();
		this.host=host;
	}
	
	private T selectedRole() {
		return (T)roleCombo.getSelectedItem();
	}
	
	/**
	 * hasPassword decides both whether the password field is editable and whether check is
	 * consulted; a role without a password is returned as soon as it is selected.
	 */
	public final T askRole(T[] roles,T defaultRole,Predicate<T> hasPassword,BiPredicate<T,String> check) {
		panel.removeAll();
		roleCombo.setModel(new DefaultComboBoxModel<>(roles));
		passwordField.setEditable(false);
		passwordField.setText("");
		roleCombo.addActionListener(e -> {
		    T role = selectedRole();
		    passwordField.setEditable(role != null && hasPassword.test(role)); 
		});
		if (defaultRole!=null) roleCombo.setSelectedItem(defaultRole);
		panel.add(new JLabel(resources.getString("Role")));
		panel.add(roleCombo);
		panel.add(new JLabel(resources.getString("Passwd")));
		panel.add(passwordField);
		// The answer of askOkCancel is not read. The loop ends only when a role is selected and,
		// where required, check accepts the password; otherwise the panel is shown again.
		while(true) {
			host.askOkCancel(panel, host.getAppName());
			T role;
			if ((role=selectedRole())!=null) {
				String passwd=new String(passwordField.getPassword());
				if (hasPassword.test(role) && !check.test(role,passwd)) host.showMessage(resources.getString("InvalidPasswd"));
				else return role;
			}
		}
	}
}

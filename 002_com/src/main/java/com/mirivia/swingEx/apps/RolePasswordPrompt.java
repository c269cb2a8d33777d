package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.editor.GroupedFlowLayout;

import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Classe finale per l'interazione su parola chiave con la tipizzazione
 * dei ruoli di accesso all'applicazione.
 * @param <T> tipizzazione dei ruoli di accesso
 */
public final class RolePasswordPrompt<T extends Enum<T>>
{
    /** Selezione della tipologia di accesso  */ 
    private final JComboBox<T> roleBox = new JComboBox<>();
    /** Pannello principale di interazione sulla parola chiave */
    private final JPanel panel =  new JPanel(new GroupedFlowLayout());
    /** Oggetto di immissione parola chiave */
    private final JPasswordField passwordField = new JPasswordField(16);
    /** Risorse linguistiche */
    private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
    /** Finestra di appartenenza della finestra di dialogo */
    private final AppFrame owner;

    /**
     * Costruisce un messaggio di iterazione con librerie di dialogo.
     * @param owner finestra di appartenenza
     */
    public RolePasswordPrompt(AppFrame owner) {
        JTextField passwordField = new JTextField();
        this.owner = owner;
    }

    /**
     * Definisce il ruolo selezionato.
     * @return recupero del ruolo di accesso
     */
    private T selectedRole() {
        // The model is filled only from the roles array of type T.
        return (T) roleBox.getSelectedItem();
    }

    /**
     * Interagisce con l'utente fino alla definizione di un ruolo valido.
     * @param roles elenco dei ruoli immettibili
     * @param defRole ruolo di default
     * @param activePassword predicato per l'autenticazione del ruolo
     * @param validPassword controllo di validità della parola chiave
     * @return istanza di tipizzazione d'interazione con l'utente
     */
    public final T choose(T[] roles, T defRole, Predicate<T> activePassword, BiPredicate<T,String> validPassword) {
        T selectRole = null;
        // The panel is rebuilt on each call with the current roles.
        panel.removeAll();
        roleBox.setModel(new DefaultComboBoxModel<>(roles));
        if (defRole != null) {
            roleBox.setSelectedItem(defRole);
        }
        // The password can be typed only for roles whose activePassword test is true. Other roles
        // need no password.
        passwordField.setEditable(selectedRole() != null && activePassword.test(selectedRole()));
        passwordField.setText("");
        // Keeps the field's editability in step with the role selection.
        roleBox.addActionListener((evt) -> {
            T selectedRole = selectedRole();
            passwordField.setEditable(selectedRole != null && activePassword.test(selectedRole));
        });
        panel.add(new JLabel(res.getString("Role")));
        panel.add(roleBox);
        panel.add(new JLabel(res.getString("Passwd")));
        panel.add(passwordField);
       // Repeats the dialog until the selected role is accepted.
       do {
            owner.askOkCancel(panel, owner.getAppName());
            // With no role selected, the dialog is simply shown again.
            if ((selectRole = selectedRole()) != null) {
                String password = new String(passwordField.getPassword());
                // A role without an active password passes whatever was typed. Otherwise
                // validPassword must accept the text.
                if (!activePassword.test(selectRole) || validPassword.test(selectRole, password)) {
                    break;
                }
                // A rejected password shows a message, then the same panel again.
                owner.showMessage(res.getString("InvalidPasswd"));
            }
        } while (true);
        return selectRole;
    }
}

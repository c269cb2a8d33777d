package com.mirivia.swingEx;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Collects messages (missing items, warnings) and shows them to the user in one list.
 */
public class MessageList {
	private final String title;
	private final ArrayList<String> messages = new ArrayList<>();

	public MessageList(String title) {
		this.title = title;
	}

	public final void add(String message) {
		messages.add(message);
	}

	public final void addAll(Collection<String> list) {
		messages.addAll(list);
	}

	public final boolean isEmpty() {
		return messages.isEmpty();
	}

	private JScrollPane listPane() {
		return new JScrollPane(new JList<>(messages.toArray(new String[0])));
	}

	/** Shows the messages, if there are any */
	public final void show(Component parent) {
		if (!messages.isEmpty())
			JOptionPane.showMessageDialog(parent, listPane(), title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows the messages, if there are any, and asks whether to go on.
	 * @param cancelable whether the user may refuse
	 * @return false if the user refused
	 */
	public final boolean confirm(Component parent, boolean cancelable) {
		if (messages.isEmpty()) return true;
		if (!cancelable) {
			show(parent);
			return true;
		}
		return JOptionPane.showConfirmDialog(parent, listPane(), title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}
}

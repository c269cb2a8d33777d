package com.mirivia.swingEx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * What the programs' test fixtures share: calls on the EDT, the search of components, and the answerer of
 * the modal dialogs. While {@link #answerer} runs, each modal dialog shown for 150 ms is answered on the EDT:
 * an option pane by the next queued {@link #answer}, then with OK if that left it open (a prompt that keeps
 * coming back unanswered is closed after a while, so that a test can't hang); another dialog by the next
 * queued {@link #answerDialog}, else closed without a button (as its window's close box). The texts go to
 * {@link #messages}.
 */
public abstract class SwingTests {
	/** The texts of the dialogs answered, in order */
	public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Each queue is guarded by its own lock: answers are added from the test thread while the
	 * timer reads them on the EDT.
	 */
	protected final Deque<Consumer<JOptionPane>> answers = new ArrayDeque<>();
	protected final Deque<Consumer<JDialog>> dialogAnswers = new ArrayDeque<>();
	/**
	 * With 50 ms ticks a dialog is first seen on one tick and answered on a tick at least 150 ms
	 * later.
	 */
	protected final Timer answerer = new Timer(50, e -> answerDialogs());
	/**
	 * Weak keys, so dialogs that are dropped leave no entry.
	 */
	private final Map<Window, Long> shown = new WeakHashMap<>();
	/**
	 * Dialogs whose answer is queued with invokeLater are skipped until it runs, so they are not
	 * answered twice.
	 */
	private final Set<Window> answering = new HashSet<>();
	/**
	 * Option panes closed in a row with no queued answer; past 20 they are closed instead.
	 */
	private int unanswered;

	public interface EdtCall<T> {
		T call() throws Exception;
	}

	/** Runs the call on the EDT and returns its result; what it throws is thrown here */
	public static <T> T edt(EdtCall<T> call) throws Exception {
		// A lambda can't assign a local, so the result goes through a one-element array.
		Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					// A Runnable can't throw checked exceptions. The wrap is removed below, so an
					// IllegalStateException around an Exception from the call is unwrapped too.
					throw new IllegalStateException(e);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() instanceof IllegalStateException && e.getCause().getCause() instanceof Exception
					? e.getCause().getCause() : e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw (Error) cause;
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Runs a program's start; a System.exit during it is thrown instead, with the texts of the dialogs answered
	 * so far
	 */
	@SuppressWarnings("removal")
	public static void startRefusingExit(Runnable main, List<String> messages) {
		SecurityManager old = System.getSecurityManager();
		// The empty checkPermission lets everything through except exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ") during the start: " + messages);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			main.run();
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** The components of the given type inside the container, in depth-first order */
	public static <T> List<T> find(Container root, Class<T> type) {
		// The root itself is never included.
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** The named field of the object (declared in its class or above), made accessible */
	public static Field field(Object o, String name) {
		// The search starts at the subclass, so a field hides one of the same name above it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields())
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
		throw new IllegalArgumentException(name);
	}

	/** Sets the named field of the object to the value */
	public static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Queues the answer to the next option dialog (e.g. {@code p -> p.setValue(JOptionPane.NO_OPTION)}) */
	public void answer(Consumer<JOptionPane> answer) {
		synchronized (answers) {
			answers.add(answer);
		}
	}

	/** Queues the answer to the next modal dialog that is not an option pane (e.g. a file chooser) */
	public void answerDialog(Consumer<JDialog> answer) {
		synchronized (dialogAnswers) {
			dialogAnswers.add(answer);
		}
	}

	private void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal()
					|| answering.contains(w) || shown.computeIfAbsent(w, k -> System.currentTimeMillis()) > System.currentTimeMillis() - 150)
				continue;
			// The entry is removed, so a dialog shown again waits another 150 ms.
			shown.remove(w);
			List<JOptionPane> panes = find((JDialog) w, JOptionPane.class);
			// A null title becomes "null".
			StringBuilder text = new StringBuilder(String.valueOf(((JDialog) w).getTitle()));
			if (panes.isEmpty()) {
				messages.add(text.toString());
				Consumer<JDialog> answer;
				synchronized (dialogAnswers) {
					answer = dialogAnswers.poll();
				}
				// run later: the answer may open a dialog of its own
				answering.add(w);
				SwingUtilities.invokeLater(() -> {
					try {
						if (answer != null)
							run(() -> answer.accept((JDialog) w));
						else
							w.setVisible(false);
					} finally {
						answering.remove(w);
					}
				});
				continue;
			}
			// Only the first option pane in the dialog is read and answered.
			JOptionPane pane = panes.get(0);
			Object msg = pane.getMessage();
			if (msg instanceof JLabel)
				text.append(" | ").append(((JLabel) msg).getText());
			else if (msg instanceof Container)
				for (JLabel l : find((Container) msg, JLabel.class))
					text.append(" | ").append(l.getText());
			else
				text.append(" | ").append(msg);
			for (JTextComponent t : find(pane, JTextComponent.class))
				if (!t.getText().isEmpty())
					text.append(" | ").append(t.getText());
			messages.add(text.toString());
			Consumer<JOptionPane> answer;
			synchronized (answers) {
				answer = answers.poll();
			}
			if (answer != null)
				run(() -> answer.accept(pane));
			// An answer that left no value is followed by OK. After more than 20 unanswered panes
			// in a row, CLOSED_OPTION is used, so a returning prompt can't hang the run.
			if (pane.getValue() == null || pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
				pane.setValue(answer == null && ++unanswered > 20 ? JOptionPane.CLOSED_OPTION : JOptionPane.OK_OPTION);
			if (answer != null)
				unanswered = 0;
		}
	}

	/** Runs a queued answer; an answer that fails goes to the messages */
	private void run(Runnable answer) {
		try {
			answer.run();
		} catch (RuntimeException | AssertionError e) {
			messages.add("answer failed: " + e);
		}
	}
}

package com.mirivia.swingEx;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/** What the programs' test fixtures share: calls on the EDT and the search of components */
public abstract class SwingTests {
	public interface EdtCall<T> {
		T call() throws Exception;
	}

	/** Runs the call on the EDT and returns its result; what it throws is thrown here */
	public static <T> T edt(EdtCall<T> call) throws Exception {
		Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = call.call();
				} catch (Exception e) {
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
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}
}

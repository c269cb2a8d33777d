/*
 * Checked exception for failed storage operations, built from a message, a cause, or both.
 */
package com.mirivia.storage;

/**
 * Signals a failure of a storage operation.
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}

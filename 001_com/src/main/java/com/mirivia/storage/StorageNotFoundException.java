package com.mirivia.storage;

/**
 * Signals that a storage item does not exist.
 */
public class StorageNotFoundException extends StorageException {
	private static final long serialVersionUID = 1L;

	public StorageNotFoundException(String message) {
		super(message);
	}

	public StorageNotFoundException(Throwable cause) {
		super(cause);
	}
}

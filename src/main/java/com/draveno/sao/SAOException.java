/*
 * Carries a message and the original cause up from the system access objects as a checked
 * exception that callers must handle.
 */
package com.draveno.sao;

/**
 * Checked exception of the system access objects (location and Geocoder calls).
 */
public class SAOException extends Exception {
	private static final long serialVersionUID = -2781604413902581736L;

	public SAOException(String message, Throwable cause) {
		super(message, cause);
	}
}

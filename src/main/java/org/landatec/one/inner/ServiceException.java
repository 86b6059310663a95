/*
 * Checked exception pairing a failure reason with its underlying cause.
 */
package org.landatec.one.inner;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String reason, Exception cause) {
		super(reason, cause);
	}
}

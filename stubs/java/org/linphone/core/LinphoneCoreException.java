/*
 * Stand-in for the SIP/media engine's exception.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneCoreException(String message) {
		super(message);
	}
}

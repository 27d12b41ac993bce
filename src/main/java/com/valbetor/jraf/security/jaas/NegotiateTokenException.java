package com.valbetor.jraf.security.jaas;

/**
 * Exception when server not authorized or received invalid token.
 */
public class NegotiateTokenException extends Exception {

	private static final long serialVersionUID = 5810992726987964094L;

	/**
	 * Checked, so callers must catch or declare it; each constructor just forwards to the matching
	 * Exception one.
	 */
	public NegotiateTokenException() {
		super();
	}

	/**
	 * @param message
	 */
	public NegotiateTokenException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public NegotiateTokenException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public NegotiateTokenException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Unchecked base exception that the file-type and validation exceptions extend, so one catch of
 * this type handles all three.
 */
package de.lanritro.x4.server.exceptions;

public class XsltException extends RuntimeException {
	private static final long serialVersionUID = 1954412791759640041L;

	public XsltException() {
	}

	public XsltException(String message, Throwable cause) {
		super(message, cause);
	}

	public XsltException(String message) {
		super(message);
	}

	public XsltException(Throwable cause) {
		super(cause);
	}
}

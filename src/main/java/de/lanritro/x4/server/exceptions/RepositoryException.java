/*
 * Used by the repository classes to wrap an IOException as the cause; the not-found cases pass a
 * null cause instead.
 */
package de.lanritro.x4.server.exceptions;

/**
 * Unchecked failure of a repository operation: reading or writing a file, or an unknown repository
 * or project.
 */
public class RepositoryException extends RuntimeException {
	private static final long serialVersionUID = 3502214857402712437L;

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

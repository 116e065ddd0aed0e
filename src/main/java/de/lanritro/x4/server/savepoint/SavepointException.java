/*
 * Unchecked wrapper that carries I/O and XML parse failures out of the savepoint storage code.
 */
package de.lanritro.x4.server.savepoint;

public class SavepointException extends RuntimeException {
    private static final long serialVersionUID = -1666942544052133309L;

    public SavepointException(Throwable cause) {
        super(cause);
    }

}

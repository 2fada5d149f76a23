/*
 * Checked exception wrapping the cause of a failed write through an OutputProtocol.
 */
package org.zennonor.protocol;

public class OutputProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public OutputProtocolException(final Throwable cause) {
        super(cause);
    }
}

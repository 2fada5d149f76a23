/*
 * Checked exception for a failed input or output operation, with a message and optionally its
 * cause.
 */
package org.zennonor.waf.api.services;

public class IoException extends Exception {
    private static final long serialVersionUID = 1L;

    public IoException(final String message) {
        super(message);
    }

    public IoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

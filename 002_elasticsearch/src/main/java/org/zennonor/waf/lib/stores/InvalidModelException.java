/*
 * Checked exception for stored content that cannot be turned into a valid model.
 */
package org.zennonor.waf.lib.stores;

public class InvalidModelException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidModelException(final String message) {
        super(message);
    }
}

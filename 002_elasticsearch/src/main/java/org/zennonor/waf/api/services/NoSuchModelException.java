/*
 * Checked exception for a model id that has no stored model.
 */
package org.zennonor.waf.api.services;

public class NoSuchModelException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchModelException(final String message) {
        super(message);
    }
}

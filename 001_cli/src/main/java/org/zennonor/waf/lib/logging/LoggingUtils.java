/*
 * Gives a class a slf4j marker named by its fully qualified class name.
 */
package org.zennonor.waf.lib.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class LoggingUtils {
    public static Marker getMarker(final Class<?> class_) {
        return MarkerFactory.getMarker(class_.getName());
    }

    private LoggingUtils() {
    }
}

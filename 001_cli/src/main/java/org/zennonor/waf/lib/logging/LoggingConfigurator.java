/*
 * Installs a logback configuration, read from a file or a class path resource, on the running
 * logback context in place of whatever was configured before. Both public methods end in
 * __configureLogging, which resets the context and runs Joran on a URL; Joran errors come out as
 * IOException.
 */
package org.zennonor.waf.lib.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * Replaces the logback configuration with the one in a logback.xml file.
 */
public final class LoggingConfigurator {
    /**
     * Looks for fileName in ~/.projectName, then in /etc/projectName, then on callerClass's class
     * path.
     */
    public static void configureLoggingFromFileName(final String fileName,
                                                    final Class<?> callerClass,
                                                    final String projectName) throws IOException {
        // First regular file wins, e.g. projectName backend-test and fileName x.xml tries
        // ~/.backend-test/x.xml, then /etc/backend-test/x.xml.
        for (final File directory : new File[] { new File(System.getProperty("user.home"), '.' + projectName), new File("/etc", projectName) }) {
            final File file = new File(directory, fileName);
            if (file.isFile()) {
                configureLoggingFromFilePath(file);
                return;
            }
        }
        // The leading slash makes the lookup absolute rather than relative to callerClass's
        // package.
        final URL url = callerClass.getResource('/' + fileName);
        if (url == null) {
            throw new IOException(String.format("%s not found in ~/.%s, /etc/%s or on the class path", fileName, projectName, projectName));
        }
        __configureLogging(url);
    }

    public static void configureLoggingFromFilePath(final File filePath) throws IOException {
        __configureLogging(filePath.toURI().toURL());
    }

    private static void __configureLogging(final URL url) throws IOException {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting first drops the existing appenders, so the file replaces the old setup; if
        // configuring then fails, the old setup is still gone.
        loggerContext.reset();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        try {
            configurator.doConfigure(url);
        } catch (final JoranException e) {
            throw new IOException("error configuring logging from " + url, e);
        }
    }

    private LoggingConfigurator() {
    }
}

/*
 * Provides the shared startup path for command-line tools. _main parses argv into the Args object
 * and picks a command, then sets up Logback from the chosen file. Next it lets subclasses adjust
 * the args, builds a Guice injector from the subclass modules plus MetricsModule, and injects this
 * object. Finally it runs the command, with or without a scheduled metrics reporter, and always
 * ends by calling _closeResources.
 */
package org.zennonor.waf.cli;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.codahale.metrics.ScheduledReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.zennonor.waf.lib.logging.LoggingConfigurator;
import org.zennonor.waf.lib.logging.LoggingUtils;
import org.zennonor.waf.lib.metrics.MetricsModule;
import org.zennonor.waf.lib.metrics.MetricsReporterFactory;

public abstract class AbstractCliMain<ArgsT extends AbstractCliMain.Args> {
    public static class Args {
        @Parameter(names = { "-e", "--environment" })
        public String environment = null;

        @Parameter(names = { "-h", "--help" }, help = true)
        private boolean help;

        @Parameter(names = { "-ln", "--logback-xml-file-name" }, description = "name of logback.xml in /etc/notablist or ~/.notablist")
        public String logbackXmlFileName = null;

        @Parameter(names = { "-lp", "--logback-xml-file-path" }, converter = FileParameterConverter.class, description = "path to logback.xml")
        public File logbackXmlFilePath = null;

        @Parameter(names = "--report-metrics", arity = 1)
        public boolean reportMetrics = true;

        @Parameter(names = "--report-metrics-every-s")
        public int reportMetricsEveryS = 0;
    }

    /**
     * Checks the path when parsing, so a missing path or a directory fails as a ParameterException
     * instead of failing later during logging setup.
     */
    public final static class FileParameterConverter implements IStringConverter<File> {
        @Override
        public File convert(final String value) {
            final File file = new File(value);
            if (!file.isFile()) {
                throw new ParameterException(String.format("'%s' is not a valid file path", value));
            }
            return file;
        }
    }

    private final ArgsT args;
    private final Command<?>[] commands;
    private final Logger logger;
    private final Marker logMarker;

    /**
     * Stays null until _main calls injector.injectMembers(this), so _createMetricsReporter can
     * only be used after that point.
     */
    @Inject
    @Nullable
    private final MetricsReporterFactory metricsReporterFactory = null;

    private final String projectName;

    protected AbstractCliMain(final ArgsT args, final String projectName, final Command<?>... commands) {
        this.args = Preconditions.checkNotNull(args);
        this.commands = Preconditions.checkNotNull(commands);
        this.logger = LoggerFactory.getLogger(getClass());
        this.logMarker = LoggingUtils.getMarker(getClass());
        this.projectName = Preconditions.checkNotNull(projectName);
    }

    protected void _closeResources() {

    }

    /**
     * Builds a log reporter that writes to the command's own logger and marker, so metric lines
     * appear with that command's output.
     */
    protected ScheduledReporter _createMetricsReporter(final Command<?> command) {
        return metricsReporterFactory.createLogReporter(command.getLogger(), command.getLogMarker());
    }

    protected abstract ImmutableList<Module> _createModules();

    protected final ArgsT _getArgs() {
        return args;
    }

    protected final Logger _getLogger() {
        return logger;
    }

    protected final Marker _getLogMarker() {
        return logMarker;
    }

    protected final void _main(final String[] argv) throws Exception {
        final CommandParser argParser = new CommandParser(args, commands);
        argParser.parse(argv);

        final Command<?> command = argParser.getCommand();

        // Runs after parsing so the -ln or -lp value from argv decides the config; it must come
        // before any subclass hook that might log.
        __configureLogging(args, projectName);

        // Runs before _createModules so a subclass can check or adjust args that its modules then
        // read.
        _processArgs(args);

        final ImmutableList<Module> modules = _createModules();
        final List<Module> finalModules = new ArrayList<>();
        finalModules.addAll(modules);
        finalModules.add(new MetricsModule());
        final Injector injector = Guice.createInjector(finalModules);
        injector.injectMembers(this);

        if (args.reportMetrics) {
            try {
                try (ScheduledReporter metricsReporter = _createMetricsReporter(command)) {
                    // A value of zero or below, including the default 0, falls back to 300
                    // seconds; for example --report-metrics-every-s 60 reports every minute.
                    metricsReporter.start(args.reportMetricsEveryS > 0 ? args.reportMetricsEveryS : 300L, TimeUnit.SECONDS);
                    command.run(injector);
                    // Forces one last report so counts gathered since the last scheduled tick are
                    // not lost; if run throws, this is skipped, but the reporter is still closed.
                    metricsReporter.report();
                }
            } finally {
                _closeResources();
            }
        } else {
            try {
                command.run(injector);
            } finally {
                _closeResources();
            }
        }
    }

    protected void _processArgs(final ArgsT args) {

    }

    private final void __configureLogging(final Args args, final String projectName) {
        try {
            // An explicit file name wins over an explicit path, and with neither given
            // "cli-logback.xml" is looked up by name.
            if (args.logbackXmlFileName != null) {
                LoggingConfigurator.configureLoggingFromFileName(args.logbackXmlFileName, getClass(), projectName);
            } else if (args.logbackXmlFilePath != null) {
                LoggingConfigurator.configureLoggingFromFilePath(args.logbackXmlFilePath);
            } else {
                LoggingConfigurator.configureLoggingFromFileName("cli-logback.xml", getClass(), projectName);
            }
        } catch (final IOException e) {
            // Wrapped so startup fails with an unchecked exception that keeps the original I/O
            // cause.
            throw new IllegalArgumentException(e);
        }
    }
}

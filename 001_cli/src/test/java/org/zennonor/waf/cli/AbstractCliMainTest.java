/*
 * Exercises AbstractCliMain through TestMain, which offers two TestCommand instances named first
 * and second and a module binding a greeting. Most tests run _main in process with a temporary
 * logback file, then read the log back to see which command ran, what it logged and which metrics
 * were reported. Other tests cover argument errors, help in a child JVM, lookup of a named logback
 * file, and whether _closeResources ran.
 */
package org.zennonor.waf.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ObjectArrays;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class AbstractCliMainTest {
    /**
     * --fail makes run throw after its work, --sleep-ms keeps run going so interval reports can
     * fire, and --text is echoed in the log line.
     */
    public static final class TestArgs {
        @Parameter(names = "--fail")
        public boolean fail;

        @Parameter(names = "--sleep-ms")
        public long sleepMs;

        @Parameter(names = "--text")
        public String text = "";
    }

    /**
     * Counts a pass over 4 models: 2 valid, 1 invalid, 2 changed, 1 already changed, 1 deleted.
     */
    public static final class TestCommand extends Command<TestArgs> {
        public TestCommand(final String name) {
            super(new TestArgs(), name);
        }

        @Override
        public void run(final Injector injector) throws Exception {
            final ModelMetrics modelMetrics = new ModelMetrics(injector.getInstance(MetricRegistry.class), TestCommand.class);
            // With 4 in total the test expects ratios 2/4 = 0.5 changed, 1/4 = 0.25 already
            // changed, 1/4 = 0.25 deleted, and 0.75 visited.
            modelMetrics.setTotalModelsCount(4);
            modelMetrics.incValidModels();
            modelMetrics.incValidModels();
            modelMetrics.incInvalidModels();
            modelMetrics.incChangedModels();
            modelMetrics.incChangedModels();
            modelMetrics.incAlreadyChangedModels();
            modelMetrics.incDeletedModels();
            // Logger and marker both come from TestCommand, so with the test pattern a run of
            // second with --text world logs 'COMMAND COMMAND second hello world'.
            getLogger().info(getLogMarker(), "{} {} {}", getName(), injector.getInstance(Key.get(String.class, Names.named("greeting"))), _getArgs().text);
            Thread.sleep(_getArgs().sleepMs);
            if (_getArgs().fail) {
                throw new IllegalStateException("failed");
            }
        }
    }

    /**
     * Project name backend-test is why the home lookup uses ~/.backend-test; main lets the help
     * test start it in a child JVM.
     */
    public static final class TestMain extends AbstractCliMain<AbstractCliMain.Args> {
        public static void main(final String[] argv) throws Exception {
            new TestMain()._main(argv);
        }

        /**
         * Set by _closeResources so tests can see whether cleanup ran.
         */
        boolean closed = false;

        public TestMain() {
            super(new Args(), "backend-test", new TestCommand("first"), new TestCommand("second"));
        }

        @Override
        protected void _closeResources() {
            closed = true;
        }

        @Override
        protected ImmutableList<Module> _createModules() {
            // Binds the named greeting constant that TestCommand reads from the injector.
            return ImmutableList.of(binder -> binder.bindConstant().annotatedWith(Names.named("greeting")).to("hello"));
        }
    }

    /**
     * Used as both logger name and marker name, since both derive from TestCommand's class name.
     */
    private static final String COMMAND = TestCommand.class.getName();

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void badArgumentsAreParameterExceptions() {
        assertTrue(assertThrows(ParameterException.class, () -> new TestMain()._main(new String[0])).getMessage().contains("no command given"));
        // An unknown global option and an unknown command name both fail parsing.
        assertThrows(ParameterException.class, () -> new TestMain()._main(new String[] { "--unknown", "first" }));
        assertThrows(ParameterException.class, () -> new TestMain()._main(new String[] { "third" }));
        final String directory = temporaryFolder.getRoot().getPath();
        // A directory given to -lp is rejected as not a valid file path.
        assertTrue(assertThrows(ParameterException.class, () -> new TestMain()._main(new String[] { "-lp", directory, "first" })).getMessage()
                .contains("is not a valid file path"));
    }

    @Test
    public void closesResourcesWhenTheCommandThrows() throws Exception {
        // With and without metric reporting, a throwing command must still let resources be
        // closed.
        for (final String reportMetrics : new String[] { "true", "false" }) {
            final TestMain main = new TestMain();
            assertThrows(IllegalStateException.class, () -> __run(main, "--report-metrics", reportMetrics, "first", "--fail"));
            assertTrue(main.closed);
        }
    }

    @Test
    public void helpPrintsTheUsageAndExits() throws Exception {
        // A child JVM, because help ends with System.exit(0), which would stop the test runner.
        final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), TestMain.class.getName(), "-h", "first").redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        // Usage lists global options and every command; no hello shows the command never ran.
        assertTrue(output, output.contains("--report-metrics-every-s") && output.contains("second"));
        assertFalse(output, output.contains("hello"));
    }

    @Test
    public void logbackXmlIsLookedUpByNameInHomeThenOnTheClassPath() throws Exception {
        final String userHome = System.getProperty("user.home");
        // Points the home lookup at the empty temp folder; the real value is restored in finally.
        System.setProperty("user.home", temporaryFolder.getRoot().getPath());
        try {
            new TestMain()._main(new String[] { "--report-metrics", "false", "first" });
            // No logback option and nothing in home, so the class path's default file is used.
            assertTrue(__mainLoggingUrl().endsWith("/classes/cli-logback.xml"));

            final File homeLogbackXml = new File(temporaryFolder.newFolder(".backend-test"), "named.xml");
            Files.copy(Paths.get(getClass().getResource("/cli-logback.xml").toURI()), homeLogbackXml.toPath());
            // -ln names a file, found here in ~/.backend-test before the class path.
            new TestMain()._main(new String[] { "-ln", "named.xml", "first" });
            assertEquals(homeLogbackXml.toURI().toString(), __mainLoggingUrl());

            final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new TestMain()._main(new String[] { "-ln", "missing.xml", "first" }));
            assertTrue(e.getMessage().contains("missing.xml"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void metricsAreReportedEveryIntervalAndAtTheEndUnlessTurnedOff() throws Exception {
        // One report at the end; with a 1 s interval and a 1500 ms command, one interval report
        // plus the final one makes 2; turning reporting off gives 0.
        assertEquals(1, __countTotalModelsReports(__run(new TestMain(), "first")));
        assertEquals(2, __countTotalModelsReports(__run(new TestMain(), "--report-metrics-every-s", "1", "first", "--sleep-ms", "1500")));
        assertEquals(0, __countTotalModelsReports(__run(new TestMain(), "--report-metrics", "false", "first")));
    }

    @Test
    public void modelMetricsReportCountsAndRatios() throws Exception {
        final String log = __run(new TestMain(), "first");
        for (final String metric : new String[] { "totalModels, count=4", "validModels, count=2", "invalidModels, count=1", "changedModels, count=2",
                "changedModelsRatio, value=0.5", "alreadyChangedModelsRatio, value=0.25", "deletedModelsRatio, value=0.25", "visitedModelsRatio, value=0.75" }) {
            // Each line starts with logger and marker, and metric names are prefixed with
            // TestCommand's class name.
            assertTrue(log, log.contains(COMMAND + " " + COMMAND + " type=") && log.contains("name=" + COMMAND + '.' + metric));
        }
    }

    @Test
    public void runsTheNamedCommandWithItsOptionsAndTheModules() throws Exception {
        final TestMain main = new TestMain();
        final String log = __run(main, "second", "--text", "world");
        assertTrue(log, log.contains(COMMAND + " " + COMMAND + " second hello world"));
        assertFalse(log, log.contains("first"));
        assertTrue(main.closed);
    }

    @Test
    public void unparsableLogbackXmlStopsTheStart() throws Exception {
        final File logbackXml = temporaryFolder.newFile();
        Files.writeString(logbackXml.toPath(), "<configuration>");
        final TestMain main = new TestMain();
        assertThrows(IllegalArgumentException.class, () -> main._main(new String[] { "-lp", logbackXml.getPath(), "first" }));
        // Start stops at the bad file, before any command, and the test expects _closeResources
        // not to have run.
        assertFalse(main.closed);
    }

    private static int __countTotalModelsReports(final String log) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences, e.g. two
        // matches give three pieces.
        return log.split(Pattern.quote("name=" + COMMAND + ".totalModels,"), -1).length - 1;
    }

    private static String __mainLoggingUrl() {
        // The context's main watch URL is the file its last configuration was loaded from.
        return ConfigurationWatchListUtil.getMainWatchURL((LoggerContext) LoggerFactory.getILoggerFactory()).toString();
    }

    /**
     * Runs main with logging to a file, and returns what was logged, each line as
     * "logger marker message".
     */
    private String __run(final TestMain main, final String... argv) throws Exception {
        final File log = temporaryFolder.newFile();
        final File logbackXml = temporaryFolder.newFile();
        // Pattern '%logger %marker %msg' makes each line logger, marker, message, which the
        // assertions match against.
        Files.writeString(logbackXml.toPath(), "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\"><file>" + log
                + "</file><encoder><pattern>%logger %marker %msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"FILE\" /></root></configuration>");
        // -lp is put before argv so it is read as a global option ahead of the command name.
        main._main(ObjectArrays.concat(new String[] { "-lp", logbackXml.getPath() }, argv, String.class));
        return Files.readString(log.toPath());
    }
}

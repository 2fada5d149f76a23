/*
 * Runs one command, "index", which reads a text file, stores each non-empty line as a model in an
 * Elasticsearch index on a node started in this JVM, and prints the model count, the lines that
 * match a query and the query's tokens. _createModules starts the node and binds a client to it
 * for Guice. IndexCommand gets that client from the injector built from those modules. Exceptions
 * turns Elasticsearch, I/O and protocol failures into IoException for the index, and
 * _closeResources closes the node.
 */
package org.zennonor.waf.example;

import com.beust.jcommander.Parameter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse.AnalyzeToken;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.zennonor.protocol.OutputProtocolException;
import org.zennonor.waf.api.services.IoException;
import org.zennonor.waf.api.services.NoSuchModelException;
import org.zennonor.waf.cli.AbstractCliMain;
import org.zennonor.waf.cli.Command;
import org.zennonor.waf.cli.ModelMetrics;
import org.zennonor.waf.lib.clients.elasticsearch.ElasticSearchClient;
import org.zennonor.waf.lib.stores.elasticsearch.ElasticSearchIndex;

/**
 * Indexes the lines of a text file in an Elasticsearch node started in this JVM, then searches
 * them: "index -f FILE -q QUERY".
 */
public final class ExampleMain extends AbstractCliMain<AbstractCliMain.Args> {
    /**
     * Options of the index command, filled by JCommander; both are required, so a call without -f
     * or -q is rejected before run.
     */
    static final class IndexArgs {
        @Parameter(names = "-f", required = true, converter = FileParameterConverter.class, description = "text file, one model a line")
        File file;

        @Parameter(names = "-q", required = true, description = "query on the lines' text")
        String query;
    }

    static final class IndexCommand extends Command<IndexArgs> {
        IndexCommand() {
            super(new IndexArgs(), "index");
        }

        @Override
        public void run(final Injector injector) throws Exception {
            final ModelMetrics modelMetrics = new ModelMetrics(injector.getInstance(MetricRegistry.class), IndexCommand.class);
            final ElasticSearchClient client = injector.getInstance(ElasticSearchClient.class);
            final ElasticSearchIndex<IoException, Line, Line, Line.Number, NoSuchModelException> index = new ElasticSearchIndex<>(client, "line", new Exceptions(), "lines");
            index.createIndex(getLogMarker());
            // Blocks until the index reaches at least yellow health, so its primary shards are
            // allocated before any model is written.
            client.admin().cluster().prepareHealth(index.getIndexName()).setWaitForYellowStatus().get();

            // Every line counts toward the total, empty ones included: for the text "a\n\nb\n" the
            // total is 3.
            final List<String> texts = Files.readAllLines(_getArgs().file.toPath());
            modelMetrics.setTotalModelsCount(texts.size());
            final ImmutableList.Builder<Line> linesBuilder = ImmutableList.builder();
            for (int i = 0; i < texts.size(); ++i) {
                // Empty lines are counted invalid and skipped, but i still advances, so numbers
                // keep the file's positions: with an empty third line, the next line is numbered
                // 4.
                if (texts.get(i).isEmpty()) {
                    modelMetrics.incInvalidModels();
                } else {
                    modelMetrics.incValidModels();
                    linesBuilder.add(new Line(new Line.Number(Integer.toString(i + 1)), texts.get(i)));
                }
            }
            final ImmutableList<Line> lines = linesBuilder.build();
            // All lines go in one call; the changed count is raised only after it returns, so a
            // failed put leaves it at zero.
            index.putModels(getLogMarker(), lines);
            lines.forEach(line -> modelMetrics.incChangedModels());
            // Refreshes so that the count and the search below see the lines just put.
            index.refresh();

            System.out.println("models in the index: " + index.countModels(getLogMarker()));
            // A match query on the text field, keyed by the same name Line writes and reads; each
            // hit is rebuilt by Line.deserialize.
            for (final Line line : index.getModels(getLogMarker(), Line::deserialize,
                    index.prepareSearchModels().setQuery(QueryBuilders.matchQuery(Line.TEXT.getThriftProtocolKey(), _getArgs().query)))) {
                System.out.println("match, line " + line.getId() + ": " + line.text());
            }
            // Prints the terms the text field's analyzer makes of the query; the test expects
            // "Quick Fox" to give [quick, fox].
            System.out.println("tokens of the query: " + index.analyze(Line.TEXT, _getArgs().query).stream().map(AnalyzeToken::getTerm).toList());
        }
    }

    /**
     * Maps each kind of failure the index reports to IoException, keeping the original exception
     * as the cause where there is one.
     */
    static final class Exceptions implements ElasticSearchIndex.ExceptionFactory<IoException, Line.Number, NoSuchModelException> {
        @Override
        public IoException newIoException(final ElasticsearchException ex, final String logMessage) {
            return new IoException(logMessage, ex);
        }

        @Override
        public IoException newIoException(final IOException ex, final String logMessage) {
            return new IoException(logMessage, ex);
        }

        @Override
        public IoException newIoException(final OutputProtocolException ex, final String logMessage) {
            return new IoException(logMessage, ex);
        }

        @Override
        public IoException newIoException(final String logMessage) {
            return new IoException(logMessage);
        }

        @Override
        public NoSuchModelException newNoSuchModelException(final Line.Number modelId) {
            return new NoSuchModelException("no line " + modelId);
        }
    }

    public static void main(final String[] argv) throws Exception {
        new ExampleMain()._main(argv);
    }

    /**
     * Set by _createModules; _closeResources dereferences it, so it needs _createModules to have
     * run first.
     */
    private Node node = null;

    private ExampleMain() {
        super(new Args(), "backend-example", new IndexCommand());
    }

    @Override
    protected void _closeResources() {
        node.close();
    }

    /**
     * Starts the node, whose data lives in a temporary folder.
     */
    @Override
    protected ImmutableList<Module> _createModules() {
        try {
            // A local node with HTTP off, homed in a fresh temporary directory, so each run starts
            // with no data from earlier runs.
            node = NodeBuilder.nodeBuilder().local(true)
                    .settings(Settings.settingsBuilder().put("path.home", Files.createTempDirectory("backend-example").toString()).put("http.enabled", false)).node();
        } catch (final IOException e) {
            // The checked exception from createTempDirectory can't pass through this signature, so
            // it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        final ElasticSearchClient client = new ElasticSearchClient(node.client());
        // The only binding: the client wrapping the node, which commands get through the injector.
        return ImmutableList.of(binder -> binder.bind(ElasticSearchClient.class).toInstance(client));
    }
}

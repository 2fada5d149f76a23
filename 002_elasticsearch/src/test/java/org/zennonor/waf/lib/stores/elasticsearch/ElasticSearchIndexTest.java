/*
 * Runs ElasticSearchIndex against an Elasticsearch node started once inside this JVM, each test on
 * its own index name so data doesn't carry over between tests. TestModel writes text and tag
 * through OutputProtocol, DESERIALIZER turns a stored document back into a TestEntry, and
 * TestExceptionFactory maps failures into IoException or NoSuchModelException so the tests can
 * check which error each operation gives. Searches and counts are preceded by refresh, because
 * Elasticsearch shows newly written documents to them only after one.
 */
package org.zennonor.waf.lib.stores.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse.AnalyzeToken;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.zennonor.CompoundType.FieldMetadata;
import org.zennonor.protocol.OutputProtocol;
import org.zennonor.protocol.OutputProtocolException;
import org.zennonor.waf.api.models.Model;
import org.zennonor.waf.api.models.ModelEntry;
import org.zennonor.waf.api.models.ModelId;
import org.zennonor.waf.api.services.IoException;
import org.zennonor.waf.api.services.NoSuchModelException;
import org.zennonor.waf.lib.clients.elasticsearch.ElasticSearchClient;
import org.zennonor.waf.lib.stores.InvalidModelException;
import org.zennonor.waf.lib.stores.elasticsearch.ElasticSearchIndex.ExceptionFactory;
import org.zennonor.waf.lib.stores.elasticsearch.ElasticSearchIndex.ModelEntryDeserializer;

public class ElasticSearchIndexTest {
    /**
     * Its string form is the document id used in the index.
     */
    record TestId(String id) implements ModelId {
        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Writes a null text as null, which the deserializer rejects.
     */
    record TestModel(String text, String tag) implements Model {
        @Override
        public void writeAsStruct(final OutputProtocol oprot) throws OutputProtocolException {
            oprot.writeStructBegin();
            // Fields go out in the fixed order text, tag, under the protocol keys 'text' and 'tag'
            // that DESERIALIZER reads back.
            for (final FieldMetadata field : new FieldMetadata[] { TEXT, TAG }) {
                oprot.writeFieldBegin(field);
                // Comparing by identity works because the loop only yields the two constants.
                oprot.writeString(field == TEXT ? text : tag);
                oprot.writeFieldEnd();
            }
            oprot.writeStructEnd();
        }
    }

    /**
     * Components named getId and getModel provide the accessors ModelEntry requires.
     */
    record TestEntry(TestId getId, TestModel getModel) implements ModelEntry<TestModel, TestId> {
    }

    /**
     * Every failure kind becomes IoException with message and cause kept; a missing id becomes
     * NoSuchModelException carrying the id's string.
     */
    static final class TestExceptionFactory implements ExceptionFactory<IoException, TestId, NoSuchModelException> {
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
        public NoSuchModelException newNoSuchModelException(final TestId modelId) {
            return new NoSuchModelException(modelId.toString());
        }
    }

    static final FieldMetadata TAG = new FieldMetadata("tag");
    static final FieldMetadata TEXT = new FieldMetadata("text");
    static final ModelEntryDeserializer<TestEntry> DESERIALIZER = (docId, docContent) -> {
        final Map<String, Object> source = XContentHelper.convertToMap(docContent, false).v2();
        // Null covers a missing text field and one stored as null, such as entry d in
        // searchesAndCountsModels.
        if (source.get("text") == null) {
            throw new InvalidModelException("no text in " + docId);
        }
        return new TestEntry(new TestId(docId), new TestModel((String) source.get("text"), (String) source.get("tag")));
    };
    static final Marker MARKER = MarkerFactory.getMarker("test");

    private static ElasticSearchClient client;
    private static Node node;

    @BeforeClass
    public static void startNode() throws IOException {
        // local(true) keeps the node in this JVM; a fresh temp path.home and disabled HTTP keep it
        // from sharing a data directory or opening an HTTP port.
        node = NodeBuilder.nodeBuilder().local(true)
                .settings(Settings.settingsBuilder().put("path.home", Files.createTempDirectory("es").toString()).put("http.enabled", false)).node();
        client = new ElasticSearchClient(node.client());
        // Waiting for yellow means the cluster can take requests before any test starts.
        client.admin().cluster().prepareHealth().setWaitForYellowStatus().get();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    private static ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> __index(final String indexName) {
        // Every index here uses type doc; only the index name changes.
        return new ElasticSearchIndex<>(client, "doc", new TestExceptionFactory(), indexName);
    }

    /**
     * Creates the index and waits for its shards, which analyze needs.
     */
    private static void __createIndex(final ElasticSearchIndex<?, ?, ?, ?, ?> index) throws Exception {
        index.createIndex(MARKER);
        client.admin().cluster().prepareHealth(index.getIndexName()).setWaitForYellowStatus().get();
    }

    private static TestEntry __entry(final String id, final String text) {
        return new TestEntry(new TestId(id), new TestModel(text, "tag-" + id));
    }

    @Test
    public void administersIndexes() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("admin-1");
        // The template matches admin-*, so admin-1 gets the keyword analyzer on text and analyze
        // returns the whole input as one term.
        index.putTemplate("admin", "{\"template\": \"admin-*\", \"mappings\": {\"doc\": {\"properties\": {\"text\": {\"type\": \"string\", \"analyzer\": \"keyword\"}}}}}");
        // The test expects the template to be stored under the given name plus _template.
        assertEquals(1, client.admin().indices().prepareGetTemplates("admin_template").get().getIndexTemplates().size());
        __createIndex(index);
        assertEquals(ImmutableList.of("Quick Fox"), __terms(index.analyze(TEXT, "Quick Fox")));

        // -1 turns periodic refresh off, so the put stays out of the count until refresh.
        index.setRefreshInterval(MARKER, "-1");
        assertEquals("-1", client.admin().indices().prepareGetSettings("admin-1").get().getSetting("admin-1", "index.refresh_interval"));
        index.putModel(MARKER, __entry("a", "one"));
        assertEquals(0, index.countModels(MARKER));
        index.refresh();
        assertEquals(1, index.countModels(MARKER));

        index.deleteIndex(MARKER);
        assertFalse(client.admin().indices().prepareExists("admin-1").get().isExists());
        // A second delete of an index already gone must not throw.
        index.deleteIndex(MARKER);
    }

    @Test
    public void analyzesWithTheFieldsAnalyzer() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("analyze");
        __createIndex(index);
        // Without a template the default analyzer lowercases and drops punctuation; a
        // FieldMetadata and its plain key give the same result.
        assertEquals(ImmutableList.of("quick", "fox"), __terms(index.analyze(TEXT, "Quick, Fox!")));
        assertEquals(ImmutableList.of("quick", "fox"), __terms(index.analyze("text", "Quick, Fox!")));
    }

    @Test
    public void deletesModels() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("delete");
        final List<TestEntry> entries = new ArrayList<>();
        // 1500 entries: ids 0 to 1199 have text many, 1200 to 1499 have few.
        for (int i = 0; i < 1500; ++i) {
            entries.add(__entry(Integer.toString(i), i < 1200 ? "many" : "few"));
        }
        index.putModels(MARKER, ImmutableList.copyOf(entries));
        // Same index, other type, also holding id 0, to show that deletes stay within type doc.
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> otherType = new ElasticSearchIndex<>(client, "other", new TestExceptionFactory(), "delete");
        otherType.putModel(MARKER, __entry("0", "many"));
        index.refresh();

        index.deleteModelById(new TestId("0"), MARKER);
        // Deleting an id that is already gone is NoSuchModelException.
        assertThrows(NoSuchModelException.class, () -> index.deleteModelById(new TestId("0"), MARKER));
        index.refresh();
        // 1200 many minus the deleted id 0 leaves 1199 to delete; 1500 − 1 − 1199 = 300 remain.
        assertEquals(1199, index.deleteModels(MARKER, QueryBuilders.matchQuery("text", "many")));
        index.refresh();
        assertEquals(300, index.countModels(MARKER));
        // Without a query every doc of type doc is deleted, while the other type's copy keeps a
        // count of 1.
        index.deleteModels(MARKER);
        index.refresh();
        assertEquals(0, index.countModels(MARKER));
        assertEquals(1, otherType.countModels(MARKER));
    }

    @Test
    public void elasticsearchFailuresAreIoExceptions() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("errors");
        index.createIndex(MARKER);
        // Creating an index that exists fails in Elasticsearch, which the factory turns into
        // IoException.
        assertThrows(IoException.class, () -> index.createIndex(MARKER));
    }

    @Test
    public void makesTokenizablePaths() {
        // Expected: a slash is added where missing and the empty path dropped, so {a, /b, ''}
        // gives {/a, /b}; {a, /a} merge into {/a}.
        assertEquals(ImmutableSet.of("/a", "/b"), ElasticSearchIndex.makeTokenizablePaths(ImmutableSet.of("a", "/b", "")));
        assertEquals(ImmutableSet.of("/a"), ElasticSearchIndex.makeTokenizablePaths(ImmutableSet.of("a", "/a")));
        final ImmutableSet<String> paths = ImmutableSet.of("/a", "");
        // When every non-empty path already starts with a slash, the very same set instance comes
        // back, empty path included.
        assertSame(paths, ElasticSearchIndex.makeTokenizablePaths(paths));
    }

    @Test
    public void missingIndexIsNoModelsNoCountAndNoSuchModel() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("missing");
        // Putting nothing creates no index.
        index.putModels(MARKER, ImmutableList.of());
        assertFalse(client.admin().indices().prepareExists("missing").get().isExists());
        // With no index: count 0, batch get empty, and single lookups NoSuchModelException.
        assertEquals(0, index.countModels(MARKER));
        assertEquals(ImmutableList.of(), index.getModelsByIds(ImmutableList.of(new TestId("a")), MARKER, DESERIALIZER));
        assertThrows(NoSuchModelException.class, () -> index.getModelById(new TestId("a"), MARKER, DESERIALIZER));
        assertThrows(NoSuchModelException.class, () -> index.getModelFields(new TestId("a"), MARKER, "text"));
    }

    @Test
    public void postsAndReadsModels() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("post");
        final TestModel model = new TestModel("posted", "t");
        // The id is the one the store assigns, turned into a TestId by the factory passed in.
        final TestId id = index.postModel(MARKER, model, TestId::new);
        // getModelById yields the model itself, so it equals the posted TestModel.
        assertEquals(model, index.getModelById(id, MARKER, DESERIALIZER));
        assertThrows(NoSuchModelException.class, () -> index.getModelById(new TestId("nothing"), MARKER, DESERIALIZER));
    }

    @Test
    public void putsAndReadsManyModels() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("put");
        index.putModels(MARKER, ImmutableList.of(__entry("a", "first"), __entry("b", "second")));
        index.putModel(MARKER, __entry("a", "replaced"));
        // Results follow the requested order with the missing id left out, and the later put over
        // a has replaced its content.
        assertEquals(ImmutableList.of(__entry("a", "replaced"), __entry("b", "second")),
                index.getModelsByIds(ImmutableList.of(new TestId("a"), new TestId("missing"), new TestId("b")), MARKER, DESERIALIZER));
        // Only the requested field is returned.
        assertEquals(ImmutableSet.of("tag"), index.getModelFields(new TestId("b"), MARKER, "tag").keySet());
        assertEquals("tag-b", index.getModelFields(new TestId("b"), MARKER, "tag").get("tag").getValue());

        client.admin().indices().prepareCreate("put-rejected").addMapping("doc", "text", "type=integer").get();
        // text mapped as integer takes '1' but not 'two', and that one rejected item makes the
        // whole putModels an IoException.
        assertThrows(IoException.class, () -> __index("put-rejected").putModels(MARKER, ImmutableList.of(__entry("a", "1"), __entry("b", "two"))));
    }

    @Test
    public void searchesAndCountsModels() throws Exception {
        final ElasticSearchIndex<IoException, TestModel, TestEntry, TestId, NoSuchModelException> index = __index("search");
        index.putModels(MARKER, ImmutableList.of(__entry("a", "red fox"), __entry("b", "red hen"), __entry("c", "blue fox"), __entry("d", null)));
        index.refresh();
        assertEquals(ImmutableList.of(__entry("c", "blue fox")),
                index.getModels(MARKER, DESERIALIZER, index.prepareSearchModels().setQuery(QueryBuilders.matchQuery("text", "blue"))));
        // Four documents, three results: DESERIALIZER throws for d, whose text is null, and the
        // list leaves it out, while countModels below still counts 4.
        assertEquals(3, index.getModels(MARKER, DESERIALIZER, index.prepareSearchModels()).size());
        // Without a deserializer the raw SearchResponse comes back; red matches a and b.
        assertEquals(2, index.getModels(MARKER, index.prepareSearchModels().setQuery(QueryBuilders.matchQuery("text", "red"))).getHits().getTotalHits());

        // One response per request, in request order: fox matches a and c, hen only b.
        final ImmutableList<SearchResponse> responses = index.getModels(MARKER,
                ImmutableList.of(index.prepareSearchModels().setQuery(QueryBuilders.matchQuery("text", "fox")), index.prepareSearchModels().setQuery(QueryBuilders.matchQuery("text", "hen"))));
        assertEquals(2, responses.get(0).getHits().getTotalHits());
        assertEquals(1, responses.get(1).getHits().getTotalHits());

        assertEquals(4, index.countModels(MARKER));
        // A count with a query: fox in a and c.
        assertEquals(2, index.countModels(MARKER, index.prepareSearchModels().setQuery(QueryBuilders.matchQuery("text", "fox"))));
    }

    private static ImmutableList<String> __terms(final ImmutableList<AnalyzeToken> tokens) {
        return tokens.stream().map(AnalyzeToken::getTerm).collect(ImmutableList.toImmutableList());
    }
}

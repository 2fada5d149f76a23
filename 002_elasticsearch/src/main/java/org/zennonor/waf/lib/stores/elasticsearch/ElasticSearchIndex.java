/*
 * Wraps one Elasticsearch index and document type as a typed store of models. Models are written
 * as Smile-encoded sources through a ModelSerializer, and read back through a caller-supplied
 * ModelEntryDeserializer. Every Elasticsearch, I/O and serialization failure is turned into the
 * caller's own exception types by the ExceptionFactory given at construction. Index administration
 * (create, delete, refresh, settings, templates) sits beside document operations (get, search,
 * count, index, bulk put, scroll delete). All of them share the same client, index name and
 * document type. A missing index is mostly treated as empty or absent rather than as an error,
 * though each method chooses its own policy.
 */
package org.zennonor.waf.lib.stores.elasticsearch;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse.AnalyzeToken;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.MultiSearchResponse.Item;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.get.GetField;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.zennonor.CompoundType.FieldMetadata;
import org.zennonor.protocol.OutputProtocolException;
import org.zennonor.waf.api.models.Model;
import org.zennonor.waf.api.models.ModelEntry;
import org.zennonor.waf.api.models.ModelId;
import org.zennonor.waf.api.services.IoException;
import org.zennonor.waf.api.services.NoSuchModelException;
import org.zennonor.waf.lib.clients.elasticsearch.ElasticSearchClient;
import org.zennonor.waf.lib.protocols.elasticsearch.ElasticSearchOutputProtocol;
import org.zennonor.waf.lib.stores.InvalidModelException;
import org.zennonor.waf.lib.stores.StringModelIdFactory;

public class ElasticSearchIndex<IoExceptionT extends IoException, ModelT extends Model, ModelEntryT extends ModelEntry<ModelT, ModelIdT>, ModelIdT extends ModelId, NoSuchModelExceptionT extends NoSuchModelException> {
    /**
     * Lets callers choose the checked exception types this index throws. Each newIoException
     * overload receives the underlying cause, when there is one, together with a message naming
     * the failed operation and index; newNoSuchModelException receives the requested id.
     */
    public static interface ExceptionFactory<IoExceptionT extends Exception, ModelIdT extends ModelId, NoSuchModelExceptionT extends Exception> {
        IoExceptionT newIoException(ElasticsearchException ex, String logMessage);

        IoExceptionT newIoException(IOException ex, String logMessage);

        IoExceptionT newIoException(OutputProtocolException ex, String logMessage);

        IoExceptionT newIoException(String logMessage);

        NoSuchModelExceptionT newNoSuchModelException(ModelIdT modelId);
    }

    /**
     * Serializes a model by writing its struct through an ElasticSearchOutputProtocol bound to the
     * given builder. Any OutputProtocolException raised during writing propagates to the caller.
     */
    public static class DefaultModelSerializer<ModelT extends Model, ModelEntryT extends ModelEntry<ModelT, ?>> implements ModelSerializer<ModelT, ModelEntryT> {
        @Override
        public void serializeModel(final XContentBuilder modelContentBuilder, final ModelT model) throws OutputProtocolException {
            model.writeAsStruct(new ElasticSearchOutputProtocol(modelContentBuilder));
        }

        /**
         * Only the entry's model is written; the entry's id is not part of the source, because
         * __prepareIndex sets it separately as the document id.
         */
        @Override
        public void serializeModelEntry(final XContentBuilder modelContentBuilder, final ModelEntryT modelEntry) throws OutputProtocolException {
            serializeModel(modelContentBuilder, modelEntry.getModel());
        }
    }
    
    /**
     * Rebuilds an entry from a stored document, given the document id and its raw source bytes.
     * Throwing InvalidModelException marks that one document as unreadable; the bulk readers in
     * this class log and skip it.
     */
    public static interface ModelEntryDeserializer<ModelEntryT extends ModelEntry<?, ?>> {
        ModelEntryT deserializeModelEntry(String docId, BytesReference docContent) throws InvalidModelException;
    }

    /**
     * Strategy used by __prepareIndex to fill a content builder. serializeModel is used for posts
     * where Elasticsearch assigns the id, and serializeModelEntry is used for puts that carry
     * their own id.
     */
    public static interface ModelSerializer<ModelT extends Model, ModelEntryT extends ModelEntry<ModelT, ?>> {
        void serializeModel(XContentBuilder modelContentBuilder, ModelT model) throws OutputProtocolException;
        
        void serializeModelEntry(XContentBuilder modelContentBuilder, ModelEntryT modelEntry) throws OutputProtocolException;
    }

    public static final int SEARCH_REQUEST_SIZE_MAX = 10000;

    /**
     * Makes sure every non-empty fragment starts with '/'. If every non-empty fragment already
     * does, the same set is returned unchanged, including any empty strings. Otherwise a new set
     * is built with empty strings dropped and '/' prefixed where missing, keeping insertion order.
     * For example, {"a", "/b", ""} becomes {"/a", "/b"}, and {"a", "/a"} collapses to the single
     * element {"/a"}.
     */
    public static ImmutableSet<String> makeTokenizablePaths(final ImmutableSet<String> fragments) {
        for (final String fragment : fragments) {
            if (fragment.isEmpty()) {
                continue;
            }
            // The first non-slash fragment triggers the rebuild; the inner loop then starts over
            // from the beginning, so fragments checked earlier are copied as well.
            if (fragment.charAt(0) != '/') {
                final ImmutableSet.Builder<String> newFragmentsBuilder = ImmutableSet.builder();
                for (final String f : fragments) {
                    if (f.isEmpty()) {
                        continue;
                    }
                    if (f.charAt(0) == '/') {
                        newFragmentsBuilder.add(f);
                    } else {
                        newFragmentsBuilder.add('/' + f);
                    }
                }
                return newFragmentsBuilder.build();
            }
        }
        return fragments;
    }

    private final ElasticSearchClient client;

    private final String documentType;

    private final ExceptionFactory<IoExceptionT, ModelIdT, NoSuchModelExceptionT> exceptionFactory;

    private final String indexName;
    /**
     * Created from the runtime class, so subclasses log under their own name.
     */
    protected final Logger logger;
    private final ModelSerializer<ModelT, ModelEntryT> modelSerializer;

    /**
     * Uses DefaultModelSerializer, so models are written exactly as their own struct writers emit
     * them.
     */
    public ElasticSearchIndex(final ElasticSearchClient client,
                              final String documentType,
                              final ExceptionFactory<IoExceptionT, ModelIdT, NoSuchModelExceptionT> exceptionFactory,
                              final String indexName) {
        this(client, documentType, exceptionFactory, indexName, new DefaultModelSerializer<ModelT, ModelEntryT>());
    }

    /**
     * All arguments are required; checkNotNull fails fast with a NullPointerException at
     * construction instead of at first use.
     */
    public ElasticSearchIndex(final ElasticSearchClient client,
                              final String documentType,
                              final ExceptionFactory<IoExceptionT, ModelIdT, NoSuchModelExceptionT> exceptionFactory,
                              final String indexName,
                              final ModelSerializer<ModelT, ModelEntryT> modelSerializer) {
        this.client = checkNotNull(client);
        this.documentType = checkNotNull(documentType);
        this.exceptionFactory = checkNotNull(exceptionFactory);
        this.indexName = checkNotNull(indexName);
        this.logger = LoggerFactory.getLogger(getClass());
        this.modelSerializer = checkNotNull(modelSerializer);
    }

    /**
     * Analyzes the text with the field's thrift protocol key used as the field name.
     */
    public final ImmutableList<AnalyzeToken> analyze(final FieldMetadata field, final String text) throws IoExceptionT {
        return analyze(field.getThriftProtocolKey(), text);
    }

    /**
     * Runs the analyzer mapped to the named field on this index and returns the tokens it
     * produces, copied into an immutable list. Elasticsearch failures are wrapped as IoExceptionT.
     */
    public final ImmutableList<AnalyzeToken> analyze(final String fieldThriftProtocolKey,
                                                     final String text) throws IoExceptionT {
        final AnalyzeResponse response;
        try {
            response = client.admin().indices().prepareAnalyze(text).setField(fieldThriftProtocolKey).setIndex(indexName).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error analyzing text with index %s", indexName));
        }
        return ImmutableList.copyOf(response.getTokens());
    }

    /**
     * Counts every document of this type, using the default search built by prepareSearchModels.
     */
    public final long countModels(final Marker logMarker) throws IoExceptionT {
        return countModels(logMarker, prepareSearchModels());
    }

    /**
     * Setting the size to 0 means no hits are fetched and only the total hit count comes back. The
     * caller's builder is modified by this call. A missing index counts as 0 documents, with a
     * warning logged, rather than raising an error.
     */
    public final long countModels(final Marker logMarker,
                                  final SearchRequestBuilder requestBuilder) throws IoExceptionT {
        logger.debug(logMarker, "counting documents in index {} with request {}", indexName, requestBuilder);
        try {
            return requestBuilder.setSize(0).execute().actionGet().getHits().getTotalHits();
        } catch (final IndexNotFoundException e) {
            logger.warn(logMarker, "tried to count documents in missing index {}", indexName);
            return 0;
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error counting documents in index %s", indexName));
        }
    }

    public final void createIndex(final Marker logMarker) throws IoExceptionT {
        logger.debug(logMarker, "creating index {}", indexName);
        try {
            client.admin().indices().prepareCreate(indexName).execute().actionGet();
            logger.info(logMarker, "created index {}", indexName);
        } catch (final IndexNotFoundException e) {
            logger.debug(logMarker, "tried to delete non-existent index {}", indexName);
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error creating index %s", indexName));
        }
    }

    /**
     * Deleting an index that does not exist is not treated as an error; it is logged at debug
     * level and the method returns normally.
     */
    public final void deleteIndex(final Marker logMarker) throws IoExceptionT {
        logger.debug(logMarker, "deleting index {}", indexName);
        try {
            client.admin().indices().prepareDelete(indexName).execute().actionGet();
            logger.info(logMarker, "deleted index {}", indexName);
        } catch (final IndexNotFoundException e) {
            logger.debug(logMarker, "tried to delete non-existent index {}", indexName);
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error deleting index %s", indexName));
        }
    }

    /**
     * Deletes one document by the id's string form. If Elasticsearch reports that no such document
     * existed, the caller's no-such-model exception is thrown.
     */
    public final void deleteModelById(final ModelIdT id, final Marker logMarker) throws IoExceptionT, NoSuchModelExceptionT {
        logger.debug(logMarker, "deleting model {} from index {}", id, indexName);
        try {
            final DeleteResponse response = client.prepareDelete(indexName, documentType, id.toString()).execute().actionGet();
            if (!response.isFound()) {
                throw exceptionFactory.newNoSuchModelException(id);
            }
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error deleting model %s from index %s", id, indexName));
        }
    }

    public final void deleteModels(final Marker logMarker) throws IoExceptionT {
        deleteModels(logMarker, QueryBuilders.matchAllQuery());
    }

    /**
     * Deletes every document of this type that matches the query. It scrolls through the matches
     * in pages of 1000 and issues one bulk delete per page. It returns the number of documents
     * deleted; for example, 2500 matches give pages of 1000, 1000 and 500, then an empty page ends
     * the loop with a count of 2500. A missing index returns 0.
     */
    public final long deleteModels(final Marker logMarker,
                                   final QueryBuilder query) throws IoExceptionT {
        logger.debug(logMarker, "deleting models from index {} with query {}", indexName, query);

        try {
            final int BULK_REQUEST_SIZE = 1000;
            long count = 0;
            // The scroll is kept alive for 300000 ms, which is five minutes, between page
            // requests. The timeout is renewed on each scroll call, so only the time spent on a
            // single page matters.
            final TimeValue scrollTimeout = new TimeValue(300000);
            SearchResponse searchResponse = client.prepareSearch(indexName).setTypes(documentType).setQuery(query).setScroll(scrollTimeout).setSize(BULK_REQUEST_SIZE).execute().actionGet();
            // A scroll reads from the snapshot taken by the first search, so deleting documents
            // between pages does not shift or skip the remaining hits. The loop ends on the first
            // empty page.
            while (searchResponse.getHits().getHits().length > 0) {
                final BulkRequestBuilder bulkRequest = client.prepareBulk();
                for (final SearchHit hit : searchResponse.getHits()) {
                    bulkRequest.add(client.prepareDelete(indexName, documentType, hit.getId()));
                }
                final BulkResponse bulkResponse = bulkRequest.execute().actionGet();
                // Bulk requests are not atomic. Pages that were already deleted stay deleted when
                // a later page fails, and the partial count is lost because an exception is thrown
                // instead.
                if (bulkResponse.hasFailures()) {
                    throw exceptionFactory.newIoException("error deleting models from index " + indexName + ": " + bulkResponse.buildFailureMessage());
                }
                count += searchResponse.getHits().getHits().length;
                searchResponse = client.prepareSearchScroll(searchResponse.getScrollId()).setScroll(scrollTimeout).execute().actionGet();
            }
            // Releases the server-side scroll context once the pages are exhausted, instead of
            // leaving it alive until its timeout.
            client.prepareClearScroll().addScrollId(searchResponse.getScrollId()).execute().actionGet();
            return count;
        } catch (final IndexNotFoundException e) {
            logger.warn(logMarker, "tried to delete models from missing index {}", indexName);
            return 0;
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, "error deleting models from index " + indexName);
        }
    }

    public final ElasticSearchClient getClient() {
        return client;
    }

    public final String getDocumentType() {
        return documentType;
    }

    public ExceptionFactory<IoExceptionT, ModelIdT, NoSuchModelExceptionT> getExceptionFactory() {
        return exceptionFactory;
    }

    public final String getIndexName() {
        return indexName;
    }

    /**
     * Fetches one document by id and returns only the model from the deserialized entry. A missing
     * document and a missing index both raise the caller's no-such-model exception. An
     * InvalidModelException from the deserializer propagates to the caller unchanged.
     */
    public final ModelT getModelById(final ModelIdT id,
                                     final Marker logMarker,
                                     final ModelEntryDeserializer<ModelEntryT> modelEntryDeserializer) throws InvalidModelException, IoExceptionT, NoSuchModelExceptionT {
        logger.debug(logMarker, "getting model {} from index {}", id, indexName);
        try {
            final GetResponse getResponse = client.prepareGet(indexName, documentType, id.toString()).execute().actionGet();
            if (getResponse.isExists()) {
                return modelEntryDeserializer.deserializeModelEntry(getResponse.getId(), getResponse.getSourceAsBytesRef()).getModel();
            } else {
                throw exceptionFactory.newNoSuchModelException(id);
            }
        } catch (final IndexNotFoundException e) {
            logger.warn(logMarker, "tried to get model {} from missing index {}", id, indexName);
            throw exceptionFactory.newNoSuchModelException(id);
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error getting model %s from index %s", id, indexName));
        }
    }

    /**
     * Fetches only the named fields of one document rather than its source, keyed by field name. A
     * missing document or index is treated the same way as in getModelById.
     */
    public final Map<String, GetField> getModelFields(final ModelIdT id,
            final Marker logMarker, final String... fieldNames)
            throws IoExceptionT, NoSuchModelExceptionT {
        logger.debug(logMarker, "getting model {} from index {}", id, indexName);
        try {
            final GetResponse getResponse = client.prepareGet(indexName,
                    documentType, id.toString()).setFields(fieldNames)
                    .execute().actionGet();
            if (getResponse.isExists()) {
                return getResponse.getFields();
            } else {
                throw exceptionFactory.newNoSuchModelException(id);
            }
        } catch (final IndexNotFoundException e) {
            logger.warn(logMarker, "tried to get model {} from missing index {}", id, indexName);
            throw exceptionFactory.newNoSuchModelException(id);
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error getting model %s from index %s", id, indexName));
        }
    }

    /**
     * Runs several searches and returns their responses in the same order as the requests. An
     * empty list returns immediately without any call. A single request goes through the plain
     * search path, where a missing index propagates as IndexNotFoundException. Two or more are
     * sent as one multi-search, and the first item that failed throws IoExceptionT with that
     * item's failure message.
     */
    public final ImmutableList<SearchResponse> getModels(final Marker logMarker,
                                                         final ImmutableList<SearchRequestBuilder> requestBuilders) throws IndexNotFoundException, IoExceptionT {
        checkNotNull(requestBuilders);
        if (requestBuilders.isEmpty()) {
            return ImmutableList.of();
        }
        if (requestBuilders.size() == 1) {
            return ImmutableList.of(getModels(logMarker, requestBuilders.get(0)));
        }
        final MultiSearchRequestBuilder multiSearchRequestBuilder = client.prepareMultiSearch();
        for (final SearchRequestBuilder requestBuilder : requestBuilders) {
            multiSearchRequestBuilder.add(requestBuilder);
        }
        logger.debug(logMarker, "searching index {} with {}", indexName, requestBuilders);
        final MultiSearchResponse multiSearchResponse;
        try {
            multiSearchResponse = multiSearchRequestBuilder.execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, "error executing bulk request");
        }
        // The multi-search response must hold exactly one item per request; otherwise the
        // index-based pairing below would match responses to the wrong requests.
        checkState(multiSearchResponse.getResponses().length == requestBuilders.size());
        final ImmutableList.Builder<SearchResponse> responsesBuilder = ImmutableList.builder();
        for (int i = 0; i < requestBuilders.size(); ++i) {
            final SearchRequestBuilder request = requestBuilders.get(i);
            final Item responseItem = multiSearchResponse.getResponses()[i];
            if (responseItem.isFailure()) {
                logger.error(logMarker, "error searching models on index {} with {}: {}", indexName, request, responseItem.getFailureMessage());
                throw exceptionFactory.newIoException(responseItem.getFailureMessage());
            } else {
                responsesBuilder.add(responseItem.getResponse());
            }
        }
        return responsesBuilder.build();
    }

    /**
     * Executes the search and deserializes each hit from its id and source. Hits that fail
     * deserialization are logged and left out, so the result can be shorter than the hit list.
     * IndexNotFoundException escapes unwrapped so that callers can tell a missing index apart from
     * other failures.
     */
    public final ImmutableList<ModelEntryT> getModels(final Marker logMarker,
                                                      final ModelEntryDeserializer<ModelEntryT> modelEntryDeserializer,
                                                      final SearchRequestBuilder requestBuilder) throws IoExceptionT {
        checkNotNull(requestBuilder);
        // IndexNotFoundException is a subclass of ElasticsearchException, so it must be caught and
        // rethrown first; otherwise the general handler would wrap it as IoExceptionT.
        try {
            logger.debug(logMarker, "searching index {} with {}", indexName, requestBuilder);
            final SearchResponse searchResponse = requestBuilder.execute().actionGet();
            final ImmutableList.Builder<ModelEntryT> modelsBuilder = ImmutableList.builder();
            for (final SearchHit searchHit : searchResponse.getHits()) {
                try {
                    final ModelEntryT modelEntry = modelEntryDeserializer.deserializeModelEntry(searchHit.getId(),
                            searchHit.getSourceRef());
                    modelsBuilder.add(modelEntry);
                } catch (final InvalidModelException e) {
                    logger.error(logMarker, "invalid model {} from index, ignoring: ", searchHit.getId(), e);
                }
            }
            return modelsBuilder.build();
        } catch (final IndexNotFoundException e) {
            throw e;
        } catch (final ElasticsearchException e) {
            logger.error(logMarker, "error searching models on index {} with {}: ", indexName, requestBuilder, e);
            throw exceptionFactory.newIoException(e, String.format("error searching models on index %s with '%s'", indexName, requestBuilder));
        }
    }

    /**
     * Executes the caller's search as-is and returns the raw response. A missing index is rethrown
     * unwrapped, while other Elasticsearch errors are logged and wrapped.
     */
    public final SearchResponse getModels(final Marker logMarker,
                                          final SearchRequestBuilder requestBuilder) throws IndexNotFoundException, IoExceptionT {
        checkNotNull(requestBuilder);
        try {
            logger.debug(logMarker, "searching index {} with {}", indexName, requestBuilder);
            return requestBuilder.execute().actionGet();
        } catch (final IndexNotFoundException e) {
            throw e;
        } catch (final ElasticsearchException e) {
            logger.error(logMarker, "error searching models on index {} with {}: ", indexName, requestBuilder, e);
            throw exceptionFactory.newIoException(e, String.format("error searching models on index %s with '%s'", indexName, requestBuilder));
        }
    }

    /**
     * @return entries for the subset of ids that exist on this index
     * @throws IoExceptionT
     */
    public final ImmutableList<ModelEntryT> getModelsByIds(final ImmutableList<ModelIdT> ids,
                                                           final Marker logMarker,
                                                           final ModelEntryDeserializer<ModelEntryT> modelEntryDeserializer) throws IoExceptionT {
        // An empty id list returns an empty result without sending a multi-get.
        if (ids.isEmpty()) {
            logger.info(logMarker, "no model ids requested from index {}", indexName);
            return ImmutableList.of();
        }
        logger.debug(logMarker, "getting models {} from index {}", ids, indexName);
        try {
            final MultiGetRequestBuilder multiGetRequestBuilder = client.prepareMultiGet();
            for (final ModelId id : ids) {
                multiGetRequestBuilder.add(indexName, documentType, id.toString());
            }
            // One multi-get fetches all ids in a single round trip. Results follow the response
            // order, and items that failed are skipped silently, as are documents that are not
            // found.
            final MultiGetResponse multiGetResponse = multiGetRequestBuilder.execute().actionGet();
            final ImmutableList.Builder<ModelEntryT> modelsBuilder = ImmutableList.builder();
            for (final MultiGetItemResponse getResponse : multiGetResponse.getResponses()) {
                if (getResponse.isFailed()) {
                    continue;
                }
                final BytesReference source;
                try {
                    // A NullPointerException while reading the source is treated as the document
                    // being absent: it is logged at debug level and skipped.
                    source = getResponse.getResponse().getSourceAsBytesRef();
                } catch (final NullPointerException e) {
                    logger.debug(logMarker, "model {} actually missing, but hipsters don't know that", getResponse.getId());
                    continue;
                }
                try {
                    final ModelEntryT modelEntry = modelEntryDeserializer.deserializeModelEntry(getResponse.getId(), source);
                    modelsBuilder.add(modelEntry);
                } catch (final InvalidModelException e) {
                    logger.error(logMarker, "invalid model {} from index, ignoring: ", getResponse.getId(), e);
                }
            }
            return modelsBuilder.build();
        } catch (final IndexNotFoundException e) {
            logger.warn(logMarker, "tried to get models {} from missing index {}", ids, indexName);
            return ImmutableList.of();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error getting models %s from index %s", ids, indexName));
        }
    }

    public final ModelSerializer<ModelT, ModelEntryT> getModelSerializer() {
        return modelSerializer;
    }

    /**
     * Indexes the model without an id, so Elasticsearch assigns one. The id string from the
     * response is then turned into a ModelIdT by the given factory. A serialization failure throws
     * before any request is sent.
     */
    public final ModelIdT postModel(final Marker logMarker,
                                    final ModelT model,
                                    final StringModelIdFactory<ModelIdT> modelIdFactory) throws IoExceptionT {
        logger.debug(logMarker, "posting {} model to index {}", model.getClass().getCanonicalName(), indexName);
        final IndexResponse response;
        try {
            response = __prepareIndex(model).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e,
                    String.format("error posting %s model to index %s", model.getClass().getCanonicalName(), indexName));
        }
        return modelIdFactory.createModelId(response.getId());
    }

    /**
     * Builds the base search used across this class: restricted to this index and document type,
     * and using DFS_QUERY_THEN_FETCH, which gathers term statistics from all shards before
     * scoring. Callers add their query, size and sorting to the returned builder.
     */
    public final SearchRequestBuilder prepareSearchModels() {
        return client.prepareSearch(indexName).setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setTypes(documentType);
    }

    /**
     * Indexes the entry under its own id, which replaces any existing document with that id.
     */
    public final void putModel(final Marker logMarker,
                               final ModelEntryT modelEntry) throws IoExceptionT {
        logger.debug(logMarker, "putting model {} to index {}", modelEntry.getId(), indexName);
        try {
            __prepareIndex(modelEntry).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e,
                    String.format("error putting model %s (%s) to index %s", modelEntry.getId(), modelEntry.getModel().getClass().getCanonicalName(), indexName));
        }
    }

    /**
     * Every entry is serialized before anything is sent, so a serialization failure throws with
     * nothing written. Once the bulk request runs, items that succeeded stay indexed even if
     * others fail and this method throws. An empty list returns without a request.
     */
    public final void putModels(final Marker logMarker,
                                final ImmutableList<ModelEntryT> models) throws IoExceptionT {
        if (models.isEmpty()) {
            return;
        }
        logger.debug(logMarker, "putting {} models to index {}", models.size(), indexName);
        final BulkRequestBuilder bulkRequest = client.prepareBulk();
        for (final ModelEntryT model : models) {
            bulkRequest.add(__prepareIndex(model));
        }
        try {
            final BulkResponse bulkResponse = bulkRequest.execute().actionGet();
            if (bulkResponse.hasFailures()) {
                throw exceptionFactory.newIoException("error executing bulk request: " + bulkResponse.buildFailureMessage());
            }
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, "error executing bulk request");
        }
    }

    /**
     * The stored template name gets a "_template" suffix; for example, "models" is stored as
     * "models_template". The JSON source is passed to Elasticsearch without any checks.
     */
    public final void putTemplate(final String templateName,
                                  final String jsonTemplate) throws IoExceptionT {
        try {
            client.admin().indices().preparePutTemplate(templateName + "_template").setSource(jsonTemplate).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, "error putting template");
        }
    }

    /**
     * Forces a refresh, so documents written since the last refresh become visible to search and
     * count.
     */
    public final void refresh() throws IoExceptionT {
        try {
            client.admin().indices().prepareRefresh(indexName).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error refreshing index %s", indexName));
        }
    }

    /**
     * Updates the index.refresh_interval setting with the given value as-is. For example, "-1"
     * turns off periodic refresh and "1s" refreshes every second.
     */
    public final void setRefreshInterval(final Marker logMarker,
                                         final String refreshInterval) throws IoExceptionT {
        logger.debug(logMarker, "setting refresh_interval on index {} to {}", indexName, refreshInterval);
        try {
            client.admin().indices().prepareUpdateSettings(indexName).setSettings(ImmutableMap.of("index.refresh_interval", refreshInterval)).execute().actionGet();
        } catch (final ElasticsearchException e) {
            throw exceptionFactory.newIoException(e, String.format("error setting refresh interval on index %s", indexName));
        }
        logger.info(logMarker, "set refresh_interval on index {} to {}", indexName, refreshInterval);
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this).add("indexName", indexName).add("documentType", documentType).toString();
    }

    /**
     * Each indexed document gets a new Smile builder; Smile is the binary JSON encoding, so stored
     * sources are Smile rather than text JSON.
     */
    private XContentBuilder __newModelContentBuilder() throws IoExceptionT {
        try {
            return XContentFactory.smileBuilder();
        } catch (final IOException e) {
            throw exceptionFactory.newIoException(e, "error creating content factory");
        }
    }

    /**
     * Prepares an index request whose document id is the entry id's string form. Putting the same
     * entry twice therefore overwrites the same document instead of creating a second one.
     */
    private IndexRequestBuilder __prepareIndex(final ModelEntryT modelEntry) throws IoExceptionT {
        final XContentBuilder modelContentBuilder = __newModelContentBuilder();
        try {
            modelSerializer.serializeModelEntry(modelContentBuilder, modelEntry);
        } catch (final OutputProtocolException e) {
            throw exceptionFactory.newIoException(e, String.format("error serializing model %s", modelEntry.getModel().getClass().getCanonicalName()));
        }
        return client.prepareIndex(indexName, documentType).setSource(modelContentBuilder).setId(modelEntry.getId().toString());
    }
    
    /**
     * Prepares an index request with no id set, leaving Elasticsearch to generate one; this is
     * used only by postModel.
     */
    private IndexRequestBuilder __prepareIndex(final ModelT model) throws IoExceptionT {
        final XContentBuilder modelContentBuilder = __newModelContentBuilder();
        try {
            modelSerializer.serializeModel(modelContentBuilder, model);
        } catch (final OutputProtocolException e) {
            throw exceptionFactory.newIoException(e, String.format("error serializing model %s", model.getClass().getCanonicalName()));
        }
        return client.prepareIndex(indexName, documentType).setSource(modelContentBuilder);
    }
}

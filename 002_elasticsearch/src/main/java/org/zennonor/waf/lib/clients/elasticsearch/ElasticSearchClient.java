package org.zennonor.waf.lib.clients.elasticsearch;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.FilterClient;

/**
 * The Elasticsearch client that the stores use, over the node's or transport's client.
 */
public class ElasticSearchClient extends FilterClient {
    public ElasticSearchClient(final Client in) {
        super(in);
    }
}

package org.zennonor.waf.api.models;

public interface ModelId {
    /**
     * The id as stored, e.g. the document id in an index.
     */
    @Override
    String toString();
}

/*
 * Adapts OutputProtocol calls onto an Elasticsearch XContentBuilder: struct begin and end open and
 * close an object, field begin writes the field name and writeString its value, so a model's
 * writeAsStruct yields one object per call. The builder belongs to the caller, who reads the
 * result from it afterwards. Every IOException from the builder is rethrown wrapped in
 * OutputProtocolException.
 */
package org.zennonor.waf.lib.protocols.elasticsearch;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.zennonor.CompoundType.FieldMetadata;
import org.zennonor.protocol.OutputProtocol;
import org.zennonor.protocol.OutputProtocolException;

/**
 * Writes a struct as one object into an XContentBuilder, with a field per protocol key.
 */
public final class ElasticSearchOutputProtocol implements OutputProtocol {
    private final XContentBuilder builder;

    public ElasticSearchOutputProtocol(final XContentBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void writeFieldBegin(final FieldMetadata field) throws OutputProtocolException {
        try {
            builder.field(field.getThriftProtocolKey());
        } catch (final IOException e) {
            throw new OutputProtocolException(e);
        }
    }

    @Override
    public void writeFieldEnd() {
    }

    @Override
    public void writeString(final String value) throws OutputProtocolException {
        try {
            builder.value(value);
        } catch (final IOException e) {
            throw new OutputProtocolException(e);
        }
    }

    @Override
    public void writeStructBegin() throws OutputProtocolException {
        try {
            builder.startObject();
        } catch (final IOException e) {
            throw new OutputProtocolException(e);
        }
    }

    @Override
    public void writeStructEnd() throws OutputProtocolException {
        try {
            builder.endObject();
        } catch (final IOException e) {
            throw new OutputProtocolException(e);
        }
    }
}

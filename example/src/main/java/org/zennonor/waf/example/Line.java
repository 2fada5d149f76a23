/*
 * Represents one numbered line as a record that is both the model and its own entry. It has a
 * string id, one text field written as a struct, and a deserializer that reads that same field
 * back from a stored document.
 */
package org.zennonor.waf.example;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.zennonor.CompoundType.FieldMetadata;
import org.zennonor.protocol.OutputProtocol;
import org.zennonor.protocol.OutputProtocolException;
import org.zennonor.waf.api.models.Model;
import org.zennonor.waf.api.models.ModelEntry;
import org.zennonor.waf.api.models.ModelId;
import org.zennonor.waf.lib.stores.InvalidModelException;

/**
 * One line of a text file, numbered from 1: the model, its own entry and the deserializer of its
 * documents.
 */
record Line(Line.Number getId, String text) implements Model, ModelEntry<Line, Line.Number> {
    record Number(String number) implements ModelId {
        @Override
        public String toString() {
            return number;
        }
    }

    static final FieldMetadata TEXT = new FieldMetadata("text");

    /**
     * Rebuilds a line from a stored document: the doc id becomes the number and the text comes
     * from the TEXT key; a missing or non-string value raises InvalidModelException.
     */
    static Line deserialize(final String docId, final BytesReference docContent) throws InvalidModelException {
        final Object text = XContentHelper.convertToMap(docContent, false).v2().get(TEXT.getThriftProtocolKey());
        if (!(text instanceof String)) {
            throw new InvalidModelException("line " + docId + " has no text");
        }
        return new Line(new Number(docId), (String) text);
    }

    /**
     * A line is its own entry, so the model is this record.
     */
    @Override
    public Line getModel() {
        return this;
    }

    @Override
    public void writeAsStruct(final OutputProtocol oprot) throws OutputProtocolException {
        oprot.writeStructBegin();
        oprot.writeFieldBegin(TEXT);
        oprot.writeString(text);
        oprot.writeFieldEnd();
        oprot.writeStructEnd();
    }
}

package org.zennonor.protocol;

import org.zennonor.CompoundType.FieldMetadata;

/**
 * Writes a struct: its fields, each by its protocol key, and their values.
 */
public interface OutputProtocol {
    void writeFieldBegin(FieldMetadata field) throws OutputProtocolException;

    void writeFieldEnd() throws OutputProtocolException;

    void writeString(String value) throws OutputProtocolException;

    void writeStructBegin() throws OutputProtocolException;

    void writeStructEnd() throws OutputProtocolException;
}

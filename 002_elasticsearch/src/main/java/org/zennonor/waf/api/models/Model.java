/*
 * Something that can write itself as one struct through an OutputProtocol.
 */
package org.zennonor.waf.api.models;

import org.zennonor.protocol.OutputProtocol;
import org.zennonor.protocol.OutputProtocolException;

public interface Model {
    void writeAsStruct(OutputProtocol oprot) throws OutputProtocolException;
}

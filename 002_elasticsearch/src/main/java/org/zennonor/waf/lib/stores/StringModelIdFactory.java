package org.zennonor.waf.lib.stores;

import org.zennonor.waf.api.models.ModelId;

/**
 * Turns an id given as a string, such as one a store assigned, into the caller's id type.
 */
public interface StringModelIdFactory<ModelIdT extends ModelId> {
    ModelIdT createModelId(String id);
}

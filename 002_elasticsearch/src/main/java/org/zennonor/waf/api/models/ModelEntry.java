package org.zennonor.waf.api.models;

/**
 * A model together with its id.
 */
public interface ModelEntry<ModelT extends Model, ModelIdT extends ModelId> {
    ModelIdT getId();

    ModelT getModel();
}

package org.zennonor;

/**
 * A type made of named fields.
 */
public interface CompoundType {
    public static final class FieldMetadata {
        private final String thriftProtocolKey;

        public FieldMetadata(final String thriftProtocolKey) {
            this.thriftProtocolKey = thriftProtocolKey;
        }

        /**
         * The field's name when written through an OutputProtocol.
         */
        public String getThriftProtocolKey() {
            return thriftProtocolKey;
        }
    }
}

/**
 * Makes parameters, returns and fields in this package non-null unless annotated otherwise.
 */
@EverythingIsNonnullByDefault
package org.zennonor.waf.cli;

import org.zennonor.annotation.EverythingIsNonnullByDefault;

package org.zennonor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

/**
 * Applied to a package, makes fields, methods' return values and parameters non-null unless they
 * are annotated @Nullable.
 */
@Documented
@Nonnull
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierDefault({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
public @interface EverythingIsNonnullByDefault {
}

package org.zennonor.waf.lib.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;

/**
 * Binds one MetricRegistry for the whole run.
 */
public final class MetricsModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
    }
}

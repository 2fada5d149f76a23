/*
 * Builds slf4j reporters over the one injected MetricRegistry, so every reporter made here logs
 * all metrics registered there, through the caller's logger and tagged with its marker.
 */
package org.zennonor.waf.lib.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Slf4jReporter;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class MetricsReporterFactory {
    private final MetricRegistry metricRegistry;

    @Inject
    public MetricsReporterFactory(final MetricRegistry metricRegistry) {
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
    }

    public ScheduledReporter createLogReporter(final Logger logger, final Marker logMarker) {
        // Returned unstarted; the caller starts and stops it.
        return Slf4jReporter.forRegistry(metricRegistry).outputTo(logger).markWith(logMarker).build();
    }
}

/*
 * Tracks the progress of a pass over models and exposes it through a Dropwizard MetricRegistry
 * under names prefixed by the owner class. Callers report the expected total once, then mark each
 * model as valid, invalid, changed, already changed or deleted. Four ratio gauges divide those
 * counts by the total each time they are read. Registering fails if the same owner class is
 * already registered in that registry, so it allows one instance per owner and registry.
 */
package org.zennonor.waf.cli;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.RatioGauge;

@SuppressWarnings("synthetic-access")
public final class ModelMetrics {
    /**
     * Field initializers run before this body, so the meters and counters exist when they are
     * registered, even though they are declared below.
     */
    public ModelMetrics(final MetricRegistry metricRegistry, final Class<?> ownerClass) {
        metricRegistry.register(MetricRegistry.name(ownerClass, "alreadyChangedModels"), alreadyChangedModelsMeter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "alreadyChangedModelsRatio"), new RatioGauge() {
            @Override
            protected Ratio getRatio() {
                // With a total of 0 the ratio reads as NaN; with 5 of 20 it reads 0.25.
                return Ratio.of(alreadyChangedModelsMeter.getCount(), totalModelsCounter.getCount());
            }
        });
        metricRegistry.register(MetricRegistry.name(ownerClass, "changedModels"), changedModelsMeter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "changedModelsRatio"), new RatioGauge() {
            @Override
            protected Ratio getRatio() {
                return Ratio.of(changedModelsMeter.getCount(), totalModelsCounter.getCount());
            }
        });
        metricRegistry.register(MetricRegistry.name(ownerClass, "deletedModels"), deletedModelsMeter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "deletedModelsRatio"), new RatioGauge() {
            @Override
            protected Ratio getRatio() {
                return Ratio.of(deletedModelsMeter.getCount(), totalModelsCounter.getCount());
            }
        });
        metricRegistry.register(MetricRegistry.name(ownerClass, "invalidModels"), invalidModelsCounter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "totalModels"), totalModelsCounter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "validModels"), validModelsCounter);
        metricRegistry.register(MetricRegistry.name(ownerClass, "visitedModelsRatio"), new RatioGauge() {
            @Override
            protected Ratio getRatio() {
                // Counts every model that was checked either way; for example 3 invalid plus 7
                // valid out of 20 gives 0.5.
                return Ratio.of(invalidModelsCounter.getCount() + validModelsCounter.getCount(), totalModelsCounter.getCount());
            }
        });
    }

    public void incAlreadyChangedModels() {
        alreadyChangedModelsMeter.mark();
    }

    public void incChangedModels() {
        changedModelsMeter.mark();
    }

    public void incDeletedModels() {
        deletedModelsMeter.mark();
    }

    public void incInvalidModels() {
        invalidModelsCounter.inc();
    }

    public void incValidModels() {
        validModelsCounter.inc();
    }

    /**
     * Adds to the counter instead of replacing it, so calling it twice with 10 leaves a total of
     * 20.
     */
    public void setTotalModelsCount(final long totalModelsCount) {
        totalModelsCounter.inc(totalModelsCount);
    }

    private final Meter alreadyChangedModelsMeter = new Meter();
    private final Meter changedModelsMeter = new Meter();
    private final Meter deletedModelsMeter = new Meter();
    private final Counter invalidModelsCounter = new Counter();
    private final Counter totalModelsCounter = new Counter();
    private final Counter validModelsCounter = new Counter();
}

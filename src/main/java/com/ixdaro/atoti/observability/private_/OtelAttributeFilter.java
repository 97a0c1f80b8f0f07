/*
 * Hooks into OpenTelemetry SDK autoconfiguration by adding a meter provider customizer, which
 * reads the configured attribute list and registers a single view over all instruments that drops
 * those keys.
 */
package com.ixdaro.atoti.observability.private_;

import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.metrics.InstrumentSelector;
import io.opentelemetry.sdk.metrics.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

// OpenTelemetry extension that drops, from every metric, the attributes listed
// (comma-separated) in the property ATTRIBUTES_TO_FILTER_PROPERTY_NAME.
public class OtelAttributeFilter implements AutoConfigurationCustomizerProvider {

  public static final String ATTRIBUTES_TO_FILTER_PROPERTY_NAME =
      "otel.metric.provider.filtered.attributes";

  @Override
  public void customize(final AutoConfigurationCustomizer autoConfiguration) {
    autoConfiguration.addMeterProviderCustomizer(
        (meterProviderBuilder, configProperties) -> {

          final String attributesProp =
              configProperties.getString(ATTRIBUTES_TO_FILTER_PROPERTY_NAME);

          // With the property unset, the builder is returned unchanged and no view is registered.
          if (attributesProp == null) {
            return meterProviderBuilder;
          }

          // Keys are trimmed, so "a, b" yields {"a", "b"}. Duplicates collapse in the set.
          final Set<String> attrToFilter =
              Arrays.stream(attributesProp.split(","))
                  .map(String::trim)
                  .collect(Collectors.toCollection(HashSet::new));

          // The "*" selector matches every instrument, and the filter keeps a key only when it is
          // absent from the set; for example "http.route, host" removes both keys from all
          // metrics.
          return meterProviderBuilder.registerView(
              InstrumentSelector.builder().setName("*").build(),
              View.builder().setAttributeFilter(k -> !attrToFilter.contains(k)).build());
        });
  }
}

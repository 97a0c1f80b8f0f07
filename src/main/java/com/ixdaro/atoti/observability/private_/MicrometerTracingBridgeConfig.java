package com.ixdaro.atoti.observability.private_;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;
import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;

import java.util.Set;

import org.springframework.boot.micrometer.observation.autoconfigure.ObservationRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.graphql.observation.DefaultDataFetcherObservationConvention;
import org.springframework.graphql.observation.DefaultExecutionRequestObservationConvention;
import org.springframework.http.server.observation.DefaultServerRequestObservationConvention;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;

/**
 * Disables Micrometer observations which the configured OTel agent already captures as spans.
 *
 * <p>When the OTel Java agent is attached, Spring Boot's observation API would otherwise create a
 * second span for each observed operation (e.g. {@link DefaultDataFetcherObservationConvention}).
 * These duplicated spans are too noisy.
 */
@Configuration
public class MicrometerTracingBridgeConfig {

  /**
   * Exposes the global OpenTelemetry instance as the Spring bean, so beans that need one get that
   * instance.
   */
  @Bean
  public OpenTelemetry openTelemetry() {
    return GlobalOpenTelemetry.get(); // resolves to the Otel agent's SDK at runtime
  }

  /**
   * Removes {@link Observation}s that the OTel Java agent handles automatically.
   *
   * <p>Spring's {@link ObservationRegistryCustomizer} is picked up by Spring Boot's autoconfigured
   * {@code ObservationRegistry}, so this filter applies to every observation created from
   * auto-configured connectors (HTTP server and client, GraphQL execution and data fetchers).
   */
  @Bean
  public ObservationRegistryCustomizer<ObservationRegistry>
      suppressObservationsDuplicatedByOtelAgent() {
    // resolve names from the conventions themselves so they never drift with Spring versions
    final Set<String> duplicated =
        Set.of(
            new DefaultServerRequestObservationConvention().getName(), // HTTP server
            new DefaultClientRequestObservationConvention().getName(), // HTTP client
            new DefaultExecutionRequestObservationConvention().getName(), // GraphQL QueryExecution
            new DefaultDataFetcherObservationConvention().getName() // GraphQL each resolver
            );
    // Only observations whose name exactly equals one of the four convention names are dropped.
    // The context is ignored and all other observations are kept.
    return registry ->
        registry.observationConfig().observationPredicate((name, ctx) -> !duplicated.contains(name));
  }
}

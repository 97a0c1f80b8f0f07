/*
 * Builds a bare ObservationRegistry and applies the suppression customizer from
 * MicrometerTracingBridgeConfig. It then starts observations by name to see which come back as
 * no-ops.
 */
package com.ixdaro.atoti.observability.private_;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import org.junit.jupiter.api.Test;

/** Job 13: the observations that the OpenTelemetry agent already records are dropped. */
class MicrometerTracingBridgeConfigTest {

  @Test
  void dropsTheFourDuplicatedObservationsOnly() {
    final ObservationRegistry registry = ObservationRegistry.create();
    // A registry with no handler returns a no-op for every name, which would make the last check
    // fail. This handler accepts every context, so only the customizer can turn an observation
    // into a no-op.
    registry.observationConfig().observationHandler(context -> true);
    new MicrometerTracingBridgeConfig().suppressObservationsDuplicatedByOtelAgent().customize(registry);

    assertThat(Observation.start("http.server.requests", registry).isNoop()).isTrue();
    assertThat(Observation.start("http.client.requests", registry).isNoop()).isTrue();
    assertThat(Observation.start("graphql.request", registry).isNoop()).isTrue();
    assertThat(Observation.start("graphql.datafetcher", registry).isNoop()).isTrue();
    // A name outside the four suppressed ones shows that the filter does not drop everything.
    assertThat(Observation.start("query.history", registry).isNoop()).isFalse();
  }
}

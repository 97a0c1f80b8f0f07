package com.ixdaro.query.history.private_.config;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.server.impl.private_.rest.query.impl.JsonQueryService;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Internal configuration providing the JSON query service used by the query history.
 *
 */
@Configuration
public class InternalQueryHistoryConfiguration {
    /**
     * Provides a fallback {@link IJsonQueryService} bean when none is defined in the application.
     *
     * <p>This method is only invoked if no other bean of type {@link IJsonQueryService} is defined.
     * If a user has already defined a custom bean, it will be used instead of creating a new one.
     *
     * @param apManager the AtoTi active pivot manager, used as a dependency for {@link
     *     JsonQueryService}
     * @return a fallback instance of {@link JsonQueryService}
     */
    @Bean
    @ConditionalOnMissingBean
    public IJsonQueryService jsonQueryService(IActivePivotManager apManager) {
        // Only created when no other IJsonQueryService bean exists. The controller treats this
        // service as nullable and fails only the query-plan endpoint without it, so this default
        // keeps plans available whenever a pivot manager exists.
        return new JsonQueryService(apManager);
    }
}

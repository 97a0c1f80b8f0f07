/*
 * Imports the query history controller, exception handler and configuration beans in one step, so
 * applications need not scan their packages. The set loads when the enabled property is "true" or
 * absent, and any other value leaves all of it out.
 */
package com.ixdaro.springboot.query.history.starter.private_;

import static com.ixdaro.springboot.query.history.starter.api.PropertiesNames.QUERY_HISTORY_ENABLED_PROPERTY;

import com.ixdaro.query.history.private_.config.InternalQueryHistoryConfiguration;
import com.ixdaro.query.history.private_.config.QueryEventHandlerRegistrar;
import com.ixdaro.query.history.private_.config.QueryHistoryConfig;
import com.ixdaro.query.history.private_.controller.QueryHistoryController;
import com.ixdaro.query.history.private_.controller.QueryHistoryRestResponseExceptionHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

/**
 * Import the beans of the QueryHistory.
 *
 * <p>This will prevent from having to set the packages up.
 */
@AutoConfiguration
@ConditionalOnProperty(
    value = QUERY_HISTORY_ENABLED_PROPERTY,
    havingValue = "true",
    matchIfMissing = true
)
@Import({
    // Every class listed here shares that one condition, and any class added is skipped along with
    // the rest.
    QueryEventHandlerRegistrar.class,
    QueryHistoryConfig.class,
    QueryHistoryController.class,
    InternalQueryHistoryConfiguration.class,
    QueryHistoryRestResponseExceptionHandler.class
})
public class QueryHistoryAutoConfiguration {
}

package com.ixdaro.tech.observability.internal.query;

import java.util.Map;

/**
 * Metadata of a started query.
 *
 * @param queryType the label of the query type, such as {@code MDX}
 * @param userDefinedMetadata the metadata the user attached to the query
 */
public record QueryMetadata(String queryType, Map<String, String> userDefinedMetadata) {}

// Stand-in for the cube engine's query plan answer (the engine cannot be had here).
package com.ixdaro.activepivot.server.json.api.queryplan;

import java.util.List;
import java.util.Map;

/**
 * The plan of a query that ran.
 *
 * @param cube the cube the query ran on
 * @param measures the measures the query names
 * @param context the context the query ran with
 * @param elapsedTime the time the query took, in ms
 */
public record JsonQueryPlanData(
    String cube, List<String> measures, Map<String, String> context, long elapsedTime) {}

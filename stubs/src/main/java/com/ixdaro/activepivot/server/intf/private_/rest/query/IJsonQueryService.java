// Stand-in for the cube engine's JSON query service (the engine cannot be had here).
package com.ixdaro.activepivot.server.intf.private_.rest.query;

import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;

import java.util.List;
import java.util.Map;

/** Runs queries and answers their plans. */
public interface IJsonQueryService {

  /**
   * Runs an MDX query and answers its plan.
   *
   * @param context the query context values, e.g. {@code queriesTimeLimit} in seconds
   * @param mdx the MDX query
   * @return the query plans
   */
  List<JsonQueryPlanData> executeMdxQueryWithPlan(Map<String, String> context, String mdx);
}

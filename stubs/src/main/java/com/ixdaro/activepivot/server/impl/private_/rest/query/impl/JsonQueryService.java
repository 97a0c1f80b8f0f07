// Stand-in for the cube engine's JSON query service (the engine cannot be had here).
package com.ixdaro.activepivot.server.impl.private_.rest.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;

import java.util.List;
import java.util.Map;

/** Runs MDX queries on the cubes of a manager. */
public class JsonQueryService implements IJsonQueryService {

  /** The cubes the queries run on. */
  private final IActivePivotManager manager;

  /**
   * Creates the service.
   *
   * @param manager the cubes the queries run on
   */
  public JsonQueryService(final IActivePivotManager manager) {
    this.manager = manager;
  }

  @Override
  public List<JsonQueryPlanData> executeMdxQueryWithPlan(
      final Map<String, String> context, final String mdx) {
    throw new UnsupportedOperationException("Running queries is not yet supported.");
  }
}

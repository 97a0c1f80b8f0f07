// Stand-in for the cube engine's JSON query service (the engine cannot be had here). It runs an
// MDX query on the cube its FROM clause names.
package com.ixdaro.activepivot.server.impl.private_.rest.query.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs MDX queries on the cubes of a manager. */
public class JsonQueryService implements IJsonQueryService {

  /** The cube an MDX query runs on. */
  private static final Pattern FROM_CUBE =
      Pattern.compile("\\bFROM\\s+\\[([^]]+)]", Pattern.CASE_INSENSITIVE);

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
    final Matcher cubeName = FROM_CUBE.matcher(mdx);
    if (!cubeName.find()) {
      throw new IllegalArgumentException("The MDX query names no cube: " + mdx);
    }
    if (!(manager.getActivePivot(cubeName.group(1)) instanceof MultiVersionActivePivot cube)) {
      throw new IllegalArgumentException("No cube named " + cubeName.group(1) + ".");
    }
    return List.of(cube.execute(context, mdx));
  }
}

// Stand-in for the cube engine's manager of cubes (the host server's engine cannot be had here).
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

import java.util.Map;

/** Holds a fixed set of cubes, by name. */
public class ActivePivotManager implements IActivePivotManager {

  /** The cubes by name. */
  private final Map<String, IMultiVersionActivePivot> pivots;

  /**
   * Creates the manager.
   *
   * @param pivots the cubes by name
   */
  public ActivePivotManager(final Map<String, IMultiVersionActivePivot> pivots) {
    this.pivots = Map.copyOf(pivots);
  }

  @Override
  public IMultiVersionActivePivot getActivePivot(final String name) {
    return pivots.get(name);
  }

  @Override
  public Map<String, IMultiVersionActivePivot> getActivePivots() {
    return pivots;
  }
}

// Stand-in for the cube engine's manager of cubes (the host server's engine cannot be had here).
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Map;

/** Holds the cubes of the server, by name. */
public interface IActivePivotManager {

  /**
   * Returns a cube.
   *
   * @param name the cube name
   * @return the cube, or {@code null} if there is none of that name
   */
  IMultiVersionActivePivot getActivePivot(String name);

  /**
   * Returns all the cubes.
   *
   * @return the cubes by name
   */
  Map<String, IMultiVersionActivePivot> getActivePivots();
}

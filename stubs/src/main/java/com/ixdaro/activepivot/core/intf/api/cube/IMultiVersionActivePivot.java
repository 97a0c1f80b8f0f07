// Stand-in for the cube engine's cube type (the host server's engine cannot be had here).
package com.ixdaro.activepivot.core.intf.api.cube;

/** A cube. */
public interface IMultiVersionActivePivot {}

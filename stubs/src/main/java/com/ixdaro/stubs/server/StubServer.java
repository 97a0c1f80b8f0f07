// Stand-in for the host server that loads this module (the host cannot be had here): it starts
// Spring Boot with a stand-in engine holding the cubes named in the setting "stubs.cubes".
package com.ixdaro.stubs.server;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotManager;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.impl.private_.rest.query.impl.JsonQueryService;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/** The host server: its Spring configuration and its start. */
@SpringBootApplication
public class StubServer {

  /**
   * Starts the server.
   *
   * @param args the command line arguments, passed on to Spring Boot
   */
  public static void main(final String[] args) {
    SpringApplication.run(StubServer.class, args);
  }

  /**
   * The engine's cubes.
   *
   * @param cubeNames the names of the cubes
   * @param nodeName the name of this node
   * @return the manager of the cubes
   */
  @Bean
  public IActivePivotManager activePivotManager(
      @Value("${stubs.cubes:Cube}") final List<String> cubeNames,
      @Value("${atoti.server.node.instance.name:atoti}") final String nodeName) {
    final Map<String, IMultiVersionActivePivot> cubes = new LinkedHashMap<>();
    for (final String cubeName : cubeNames) {
      cubes.put(cubeName, new MultiVersionActivePivot(cubeName, nodeName));
    }
    return new ActivePivotManager(cubes);
  }

  /**
   * The engine's MDX query service.
   *
   * @param activePivotManager the cubes
   * @return the query service
   */
  @Bean
  public IJsonQueryService jsonQueryService(final IActivePivotManager activePivotManager) {
    return new JsonQueryService(activePivotManager);
  }

  /**
   * Cancels the running queries of every cube when the server shuts down, before beans are
   * destroyed.
   *
   * @param event the event of the context closing
   */
  @EventListener
  public void cancelRunningQueries(final ContextClosedEvent event) {
    final IActivePivotManager manager =
        event.getApplicationContext().getBean(IActivePivotManager.class);
    for (final IMultiVersionActivePivot cube : manager.getActivePivots().values()) {
      ((MultiVersionActivePivot) cube).cancelRunningQueries();
    }
  }
}

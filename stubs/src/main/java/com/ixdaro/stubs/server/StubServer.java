// Stand-in for the host server that loads this module (the host cannot be had here): it installs
// the contributed plugins, sets them up with the session stand-in, starts Spring Boot with a
// stand-in engine holding the cubes named in the setting "stubs.cubes", then tells the core
// plugins that it has started.
package com.ixdaro.stubs.server;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotManager;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.impl.private_.rest.query.impl.JsonQueryService;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePlugin;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.logging.logback.spring.private_.LoggingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/** The host server: its Spring configuration and its start. */
@SpringBootApplication
@Import(LoggingConfig.class)
public class StubServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(StubServer.class);

  /**
   * Starts the server: the host's part around the plugins, and Spring Boot.
   *
   * @param args the command line arguments, passed on to Spring Boot
   */
  public static void main(final String[] args) {
    installContributedPlugins();
    final StubSession session =
        new StubSession(
            System.getProperty("stubs.content-server.url", "jdbc:h2:file:./target/content-server"),
            System.getProperty("stubs.content-server.driver", "org.h2.Driver"));
    setupCorePlugins(session);

    final SpringApplication application = new SpringApplication(StubServer.class);
    final Map<String, Object> pluginProperties = new HashMap<>();
    for (final SpringSourcePlugin plugin : SpringSourcePluginRegistry.getPlugins()) {
      application.addPrimarySources(plugin.getAdditionalSources(session));
      pluginProperties.putAll(plugin.getAdditionalSpringProperties(session));
    }
    application.setDefaultProperties(pluginProperties);
    application.run(args);

    for (final CorePlugin plugin : CorePluginRegistry.getPlugins()) {
      plugin.afterStart(session);
      plugin.updateRegistry();
    }
  }

  /**
   * Creates and installs the plugins contributed through {@link IRegistryContributor}.
   *
   * @return the installed plugins
   */
  public static List<Plugin> installContributedPlugins() {
    final List<Plugin> plugins = new ArrayList<>();
    for (final IRegistryContributor contributor : ServiceLoader.load(IRegistryContributor.class)) {
      for (final IPluginValueContribution contribution :
          contributor.getPluginValueContributions()) {
        if (contribution.pluginType() == Plugin.class) {
          final Plugin plugin;
          try {
            plugin = (Plugin) contribution.implementation().getDeclaredConstructor().newInstance();
          } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + contribution.implementation(), e);
          }
          plugin.install();
          LOGGER.info("Plugin {} found and installed.", plugin.getName());
          plugins.add(plugin);
        }
      }
    }
    return plugins;
  }

  /**
   * Sets up the registered core plugins; one that needs an enterprise licence is uninstalled.
   *
   * @param session the session of the application
   */
  public static void setupCorePlugins(final ICoreSession session) {
    for (final CorePlugin plugin : CorePluginRegistry.getPlugins()) {
      try {
        plugin.setup(session);
      } catch (final EnterpriseOnlyFeatureException e) {
        LOGGER.warn("Plugin {} refused: {} It is uninstalled.", plugin.getName(), e.getMessage());
        plugin.uninstall();
      }
    }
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

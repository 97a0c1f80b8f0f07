package com.ixdaro.tech.logging.logback.spring.private_;

import com.ixdaro.tech.logging.logback.api.LogInstanceConverter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/** Configuration bean related to atoti logging. */
@Configuration
public class LoggingConfig {

  /**
   * Define the name of the instance. This instance name will be set in a static variable and will
   * be used in the logback {@link LogInstanceConverter} converter to prepend log lines with useful
   * information. If no name given, set a default value with <em>atoti</em>.
   *
   * <p>The instance name is a variable with the placeholder {@code ${atoti.server.node.instance.name:atoti}}.
   *
   * @param instanceName the instance name to set for log lines
   */
  @Value("${atoti.server.node.instance.name:atoti}")
  public void setNodeInstanceName(String instanceName) {
    // Spring calls this setter while creating the bean. Log lines formatted before that show a
    // null instance name, and "atoti" is used only when the property is absent.
    LogInstanceConverter.setServiceName(instanceName);
  }
}

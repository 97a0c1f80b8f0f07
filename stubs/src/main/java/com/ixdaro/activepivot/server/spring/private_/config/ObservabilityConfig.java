// Stand-in for the host server's own observability configuration (the host cannot be had here).
package com.ixdaro.activepivot.server.spring.private_.config;

import org.springframework.context.annotation.Configuration;

/** The host server's observability configuration; the stand-in adds nothing. */
@Configuration
public class ObservabilityConfig {}

package com.ixdaro.tech.logging.common.internal;

/** MDC constants that are used internally by the logging extension. */
public class MdcConstants {

  /** Thread name context for logging. */
  public static final String THREAD_NAME_MDC_PROP = "thread_name";

  /** User name context for logging. */
  public static final String USER_NAME_MDC_PROP = "user_name";

  /** User name when no user identified in context. */
  public static final String NO_USER_DEFAULT = "NO_USER";

  /** Private constructor to prevent instantiation. */
  private MdcConstants() {}
}

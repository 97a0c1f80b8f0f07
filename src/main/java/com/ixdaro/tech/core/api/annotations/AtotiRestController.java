package com.ixdaro.tech.core.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes the REST API a controller belongs to: its namespace, versions and revision. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AtotiRestController {

  /**
   * Returns the namespace of the REST API.
   *
   * @return the namespace, e.g. {@code ixdaro/query-history}
   */
  String namespace();

  /**
   * Returns the versions of the REST API served by the controller.
   *
   * @return the versions
   */
  String[] versions();

  /**
   * Returns the last revision of the namespace.
   *
   * @return the revision
   */
  int revision();
}

package com.ixdaro.tech.core.api.exceptions.service;

/** The requested resource does not exist (HTTP 404). */
public class NotFoundException extends ServiceException {

  /** HTTP status of a missing resource. */
  private static final int NOT_FOUND = 404;

  /**
   * Creates the exception.
   *
   * @param message the detail message
   */
  public NotFoundException(final String message) {
    super(NOT_FOUND, message);
  }
}

package com.ixdaro.tech.core.api.exceptions.service;

/** The request conflicts with the stored state (HTTP 409). */
public class ConflictException extends ServiceException {

  /** HTTP status of a conflict. */
  private static final int CONFLICT = 409;

  /**
   * Creates the exception.
   *
   * @param cause the cause
   */
  public ConflictException(final Throwable cause) {
    super(CONFLICT, cause);
  }

  /**
   * Creates the exception.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public ConflictException(final String message, final Throwable cause) {
    super(CONFLICT, message, cause);
  }
}

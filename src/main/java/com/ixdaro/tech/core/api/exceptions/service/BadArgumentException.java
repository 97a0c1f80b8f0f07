package com.ixdaro.tech.core.api.exceptions.service;

/** A request argument is invalid (HTTP 400). */
public class BadArgumentException extends ServiceException {

  /** HTTP status of a bad argument. */
  private static final int BAD_REQUEST = 400;

  /**
   * Creates the exception.
   *
   * @param message the detail message
   */
  public BadArgumentException(final String message) {
    super(BAD_REQUEST, message);
  }

  /**
   * Creates the exception.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public BadArgumentException(final String message, final Throwable cause) {
    super(BAD_REQUEST, message, cause);
  }
}

package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Exception raised by a service, carrying the HTTP status a REST layer answers with. */
public abstract class ServiceException extends IxdaRoRuntimeException {

  /** HTTP status code of the answer. */
  private final int status;

  /**
   * Creates a service exception with a message.
   *
   * @param status the HTTP status code
   * @param message the detail message
   */
  protected ServiceException(final int status, final String message) {
    super(message);
    this.status = status;
  }

  /**
   * Creates a service exception wrapping a cause.
   *
   * @param status the HTTP status code
   * @param cause the cause
   */
  protected ServiceException(final int status, final Throwable cause) {
    super(cause);
    this.status = status;
  }

  /**
   * Creates a service exception with a message and a cause.
   *
   * @param status the HTTP status code
   * @param message the detail message
   * @param cause the cause
   */
  protected ServiceException(final int status, final String message, final Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  /**
   * Returns the HTTP status code a REST layer answers with.
   *
   * @return the HTTP status code
   */
  public int getStatus() {
    return status;
  }
}

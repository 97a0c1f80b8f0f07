package com.ixdaro.tech.core.api.exceptions;

/** Base unchecked exception of the server. */
public class IxdaRoRuntimeException extends RuntimeException {

  /**
   * Creates an exception with a message.
   *
   * @param message the detail message
   */
  public IxdaRoRuntimeException(final String message) {
    super(message);
  }

  /**
   * Creates an exception wrapping a cause.
   *
   * @param cause the cause
   */
  public IxdaRoRuntimeException(final Throwable cause) {
    super(cause);
  }

  /**
   * Creates an exception with a message and a cause.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public IxdaRoRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }
}

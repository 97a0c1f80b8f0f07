package com.ixdaro.web.spring.internal.rest;

import com.ixdaro.tech.core.api.exceptions.service.ServiceException;

import java.time.DateTimeException;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Base of the REST exception handlers: answers a {@link ProblemDetail} with the status of a
 * {@link ServiceException}, 400 for bad arguments and dates, and 500 for any other exception.
 * Spring MVC's own exceptions keep their standard answers.
 */
public abstract class ARestResponseExceptionHandler extends ResponseEntityExceptionHandler {

  /**
   * Returns the logger the handled errors are logged to.
   *
   * @return the logger of the REST API
   */
  protected abstract Logger getLogger();

  /**
   * Answers a service exception with its own status.
   *
   * @param exception the exception
   * @return the error answer
   */
  @ExceptionHandler(ServiceException.class)
  public ResponseEntity<ProblemDetail> handleServiceException(final ServiceException exception) {
    return answer(HttpStatus.valueOf(exception.getStatus()), exception);
  }

  /**
   * Answers an invalid argument, such as a bad number, status, type or date, with 400.
   *
   * @param exception the exception
   * @return the error answer
   */
  @ExceptionHandler({IllegalArgumentException.class, DateTimeException.class})
  public ResponseEntity<ProblemDetail> handleBadArgument(final RuntimeException exception) {
    return answer(HttpStatus.BAD_REQUEST, exception);
  }

  /**
   * Answers any other exception with 500.
   *
   * @param exception the exception
   * @return the error answer
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<ProblemDetail> handleOtherException(final Exception exception) {
    return answer(HttpStatus.INTERNAL_SERVER_ERROR, exception);
  }

  private ResponseEntity<ProblemDetail> answer(final HttpStatus status, final Exception exception) {
    if (status.is5xxServerError()) {
      getLogger().error("REST request failed: {}", exception.getMessage(), exception);
    } else {
      getLogger().warn("REST request refused ({}): {}", status.value(), exception.getMessage());
    }
    return ResponseEntity.status(status)
        .body(ProblemDetail.forStatusAndDetail(status, exception.getMessage()));
  }
}

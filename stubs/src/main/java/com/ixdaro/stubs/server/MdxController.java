// Stand-in for the host server's query endpoint (the host cannot be had here).
package com.ixdaro.stubs.server;

import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.queryplan.JsonQueryPlanData;
import com.ixdaro.tech.logging.common.internal.MdcConstants;

import java.util.List;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** Runs MDX queries on the engine, as the given user. */
@RestController
public class MdxController {

  private final IJsonQueryService queryService;

  /**
   * Creates the endpoint.
   *
   * @param queryService the engine's query service
   */
  public MdxController(final IJsonQueryService queryService) {
    this.queryService = queryService;
  }

  /**
   * An MDX query to run.
   *
   * @param mdx the MDX query
   * @param context the query context, e.g. {@code stubs.duration} or {@code metadata.<key>}
   * @param user the user running the query
   */
  public record MdxRequest(String mdx, Map<String, String> context, String user) {}

  /**
   * Runs an MDX query.
   *
   * @param request the query
   * @return the query plans
   */
  @PostMapping("/stubs/mdx")
  public List<JsonQueryPlanData> runMdx(@RequestBody final MdxRequest request) {
    if (request.user() != null) {
      MDC.put(MdcConstants.USER_NAME_MDC_PROP, request.user());
    }
    try {
      return queryService.executeMdxQueryWithPlan(
          request.context() == null ? Map.of() : request.context(), request.mdx());
    } finally {
      MDC.remove(MdcConstants.USER_NAME_MDC_PROP);
    }
  }

  /**
   * Answers a failed query with its message: 400 for a bad query, else 500.
   *
   * @param exception the failure
   * @return the answer
   */
  @ExceptionHandler(RuntimeException.class)
  public ProblemDetail handleFailure(final RuntimeException exception) {
    final HttpStatus status =
        exception instanceof IllegalArgumentException
            ? HttpStatus.BAD_REQUEST
            : HttpStatus.INTERNAL_SERVER_ERROR;
    return ProblemDetail.forStatusAndDetail(status, exception.getMessage());
  }
}

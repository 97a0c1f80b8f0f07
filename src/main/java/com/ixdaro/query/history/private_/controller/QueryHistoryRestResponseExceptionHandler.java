/*
 * Applies the shared REST error handling of ARestResponseExceptionHandler to controllers in the
 * package of QueryHistoryControllerPackageMarker, and supplies the query history logger that
 * handling uses.
 */
package com.ixdaro.query.history.private_.controller;

import com.ixdaro.query.history.private_.QueryHistoryLogger;
import com.ixdaro.web.spring.internal.rest.ARestResponseExceptionHandler;

import org.slf4j.Logger;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * {@link ControllerAdvice} for dealing with errors for the Query History API.
 *
 */
@ControllerAdvice(basePackageClasses = QueryHistoryControllerPackageMarker.class)
public class QueryHistoryRestResponseExceptionHandler extends ARestResponseExceptionHandler {

	@Override
	protected Logger getLogger() {
		return QueryHistoryLogger.LOGGER;
	}
}

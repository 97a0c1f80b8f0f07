package com.ixdaro.tech.observability.internal.query;

/**
 * Id of a query.
 *
 * @param value the decimal form of the engine's numeric query id
 */
public record QueryId(String value) {}

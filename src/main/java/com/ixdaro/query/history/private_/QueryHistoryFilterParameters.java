package com.ixdaro.query.history.private_;

import com.ixdaro.query.history.private_.model.QueryType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.observability.internal.query.QueryStatus;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import tools.jackson.core.type.TypeReference;

/** Filter object for retrieving query history records. */
public record QueryHistoryFilterParameters(
    @Nullable List<String> users,
    @Nullable List<QueryStatus> statuses,
    @Nullable ZonedDateTime startedAfter,
    @Nullable ZonedDateTime startedBefore,
    @Nullable ZonedDateTime endedAfter,
    @Nullable ZonedDateTime endedBefore,
    @Nullable Long maxDuration,
    @Nullable Long minDuration,
    @Nullable List<QueryType> types,
    int pageNumber,
    int numberOfItemsPerPage,
    @Nullable MultiValueMap<String, String> metadata) {

  /**
   * Used when no page_size parameter is given. The page number defaults to 0.
   */
  private static final int DEFAULT_PAGE_SIZE = 10;

  /**
   * Returns true if no filter field is set (paging fields are not considered). An empty filter
   * means no filtering is applied.
   *
   * @return true if all filter fields are empty, false otherwise
   */
  public boolean isEmpty() {
    // Paging fields are ignored, so a filter with only page and page_size counts as empty.
    return isEmpty(users)
        && isEmpty(statuses)
        && startedAfter == null
        && startedBefore == null
        && endedAfter == null
        && endedBefore == null
        && maxDuration == null
        && minDuration == null
        && isEmpty(types)
        && !hasMetadataFilters();
  }

  private static boolean isEmpty(final @Nullable Collection<?> values) {
    return values == null || values.isEmpty();
  }

  public boolean hasMetadataFilters() {
    return metadata != null && !metadata.isEmpty();
  }

  /**
   * For single-valued parameters only the first value is used. Bad dates, integers, statuses or
   * types throw the parser's own exception; only durations are wrapped in BadArgumentException.
   */
  public static QueryHistoryFilterParameters from(MultiValueMap<String, String> params) {
    final List<String> users = normalizeAndMapParam(params.get("user"));
    final List<QueryStatus> statuses = normalizeAndMapParam(params.get("status"), QueryStatus::valueOf);
    final List<QueryType> types = normalizeAndMapParam(params.get("type"), QueryType::valueOf);
    final ZonedDateTime startedAfter = parseZonedDateTime(params.getFirst("started_after"));
    final ZonedDateTime startedBefore = parseZonedDateTime(params.getFirst("started_before"));
    final ZonedDateTime endedAfter = parseZonedDateTime(params.getFirst("ended_after"));
    final ZonedDateTime endedBefore = parseZonedDateTime(params.getFirst("ended_before"));
    final Long maxDuration = parseDurationParamToLong(params.getFirst("max_duration"));
    final Long minDuration = parseDurationParamToLong(params.getFirst("min_duration"));
    final int pageNumber = parseIntegerWithDefault(params.getFirst("page"), 0);
    final int numberOfItemsPerPage = parseIntegerWithDefault(params.getFirst("page_size"), DEFAULT_PAGE_SIZE);

    // from() always builds a non-null map, which is empty when no "metadata." parameter is
    // present. For example, "metadata.team" filters on the attribute "team".
    final MultiValueMap<String, String> metadata = new LinkedMultiValueMap<>();
    final String metadataPrefix = "metadata.";

    params.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith(metadataPrefix))
        .forEach(
            entry -> {
              final String attributeName = entry.getKey().substring(metadataPrefix.length());
              metadata.put(attributeName, normalizeAndMapParam(entry.getValue()));
            });

    return new QueryHistoryFilterParameters(
        users,
        statuses,
        startedAfter,
        startedBefore,
        endedAfter,
        endedBefore,
        maxDuration,
        minDuration,
        types,
        pageNumber,
        numberOfItemsPerPage,
        metadata);
  }

  private static @Nullable ZonedDateTime parseZonedDateTime(final @Nullable String value) {
    return value != null ? ZonedDateTime.parse(value) : null;
  }

  private static int parseIntegerWithDefault(final @Nullable String value, final int defaultValue) {
    return value != null ? Integer.parseInt(value) : defaultValue;
  }

  /**
   * Parses a string input as a duration and converts it to milliseconds. The input string can be
   * either a long or an ISO-8601 duration string. If the input is {@code null}, {@code null} is
   * returned. If the input string is a long, it is directly parsed to a long. Otherwise, it is
   * parsed as an ISO-8601 duration string, and the resulting duration is converted to milliseconds.
   *
   * @param value the string input to parse
   * @return the duration in milliseconds, or {@code null} if the input is {@code null}
   * @throws BadArgumentException if the input string cannot be parsed as a long or ISO-8601
   *     duration
   */
  private static @Nullable Long parseDurationParamToLong(final @Nullable String value) {
    if (value == null) {
      return null;
    }

    try {
      // A plain digit string is taken as milliseconds. Anything else must be an ISO-8601 duration,
      // so "PT1.5S" gives 1500, while "-5" fails both forms.
      if (value.matches("\\d+")) {
        return Long.parseLong(value);
      } else {
        return Duration.parse(value).toMillis();
      }
    } catch (DateTimeParseException | NumberFormatException ex) {
      throw new BadArgumentException(
          "Could not parse duration as long or ISO-8601 duration: " + value, ex);
    }
  }

  private static @Nullable List<String> normalizeAndMapParam(
      final @Nullable List<String> paramList) {
    return normalizeAndMapParam(paramList, value -> value);
  }

  private static <T> @Nullable List<T> normalizeAndMapParam(
      final @Nullable List<String> paramList,
      final Function<String, T> mapper) {
    // A missing or empty parameter gives null, which means no filter on that field.
    if (paramList == null || paramList.isEmpty()) {
      return null;
    }

    // A single value can carry several values as a JSON array, for example ["a","b"] gives a and
    // b. Repeated parameters are taken as given and are not decoded as JSON.
    if (paramList.size() == 1) {
      final String param = paramList.getFirst();
      final List<String> params;

      // A single value written as a JSON array holds several values
      if (param.startsWith("[") && param.endsWith("]")) {
        try {
          params = JacksonSerializer.deserialize(new TypeReference<List<String>>() {}, param);
        } catch (Exception e) {
          // A value that starts with "[" and ends with "]" but is not a JSON string array is
          // rejected.
          throw new IxdaRoRuntimeException(
              "Could not properly deserialize the parameters: " + param, e);
        }
      } else {
        params = List.of(param);
      }

      return params.stream().map(mapper).toList();
    } else {
      return paramList.stream().map(mapper).toList();
    }
  }
}

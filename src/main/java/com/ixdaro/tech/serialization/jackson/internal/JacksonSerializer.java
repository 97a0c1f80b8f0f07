package com.ixdaro.tech.serialization.jackson.internal;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/** JSON serialization helpers, on one shared Jackson mapper. */
public final class JacksonSerializer {

  /** Shared mapper; Jackson mappers are thread-safe once built. */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private JacksonSerializer() {}

  /**
   * Reads a JSON text as a value of the given type.
   *
   * @param type the type to read
   * @param json the JSON text
   * @param <T> the type of the value
   * @return the value read
   */
  public static <T> T deserialize(final TypeReference<T> type, final String json) {
    return MAPPER.readValue(json, type);
  }
}

/*
 * Holds one shared Jackson ObjectMapper with Java time types supported, handed out by
 * getObjectMapper so callers reuse a single configured instance.
 */
package com.zenmedex.tex.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class TexUtils {

  private static final ObjectMapper objectMapper = new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .findAndRegisterModules()
      .disable(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS);

  public static ObjectMapper getObjectMapper() {
    return objectMapper;
  }
}

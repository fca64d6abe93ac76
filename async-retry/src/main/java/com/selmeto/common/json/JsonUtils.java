/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper, and rethrows
 * Jackson's checked processing errors as IllegalArgumentException.
 */
package com.selmeto.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具，代替 selmeto 公共库中的同名类，由 Jackson 完成转换
 */
public class JsonUtils {

    /**
     * A configured ObjectMapper is thread-safe, so one static instance can serve every call.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String toJsonString(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

package com.quabelor.epic.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;

/**
 * Ensures timestamps are written out as long strings instead of objects.
 * The deserialization side ensures that the long strings get turned back into timestamps.
 *
 */
public class SqlObjectAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

    private static final String TIMESTAMP_PREFIX = "_T";

    @Override
    public JsonElement serialize(Object src, Type srcType, JsonSerializationContext context) {
        if (src instanceof Boolean) {
            Boolean b = (Boolean) src;
            return new JsonPrimitive(b);
        } else if (src instanceof String) {
            String st = (String) src;
            // A string of one or more underscores then "T" gets one more leading underscore, so
            // "_T_x" is written as "__T_x" and does not look like a timestamp; reading drops it.
            return new JsonPrimitive(st.matches("(?s)_*" + TIMESTAMP_PREFIX + ".*") ? "_" + st : st);  // escape '_T'
        } else if (src instanceof Long) {
            return new JsonPrimitive((Number) src);
        } else if (src instanceof Timestamp) {
            Timestamp t = (Timestamp) src;
            // A timestamp is written as the prefix plus epoch milliseconds: getTime() of 1000
            // gives "_T1000".
            return new JsonPrimitive(TIMESTAMP_PREFIX + t.getTime());
        } else {
            // Only Boolean, String, Long and Timestamp are handled. Integer, Double and other
            // types throw.
            throw new RuntimeException("Cannot serialize object of type " + src.getClass());
        }
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = (JsonPrimitive) json;
            if (primitive.isBoolean()) {
                return json.getAsBoolean();
            } else if (primitive.isNumber()) {
                // Every JSON number comes back as a Long, whatever type was written.
                return json.getAsLong();
            } else if (primitive.isString()) {
                String s = json.getAsString();
                // The two characters of the prefix are stripped: "_T1000" becomes a Timestamp at
                // epoch millisecond 1000.
                if (s.startsWith(TIMESTAMP_PREFIX)) {
                    // timestamp
                    return new Timestamp(Long.parseLong(s.substring(2)));
                } else if (s.matches("(?s)_+" + TIMESTAMP_PREFIX + ".*")) {
                    // an escaped string
                    return s.substring(1);
                } else {
                    return s;
                }
            } else {
                throw new RuntimeException("Cannot deserialize object " + json);
            }
        } else {
            throw new RuntimeException("Cannot deserialize object of type " + json.getClass());
        }
    }
}

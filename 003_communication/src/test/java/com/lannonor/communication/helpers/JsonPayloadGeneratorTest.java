/*
 * Checks the compact and pretty output of the builder for each kind of value, the round trip
 * through toJson and fromJson, and the exception on truncated input.
 */
package com.lannonor.communication.helpers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonPayloadGeneratorTest {

    @Test
    void builderPutsValuesNestedObjectsAndArraysInOrder() {
        JsonPayloadGenerator.Builder builder = JsonPayloadGenerator.builder()
                .put("stop", "A").put("count", 2).put("time", 3L).put("radius", 1.5).put("open", true)
                .put("none", (String) null).putNull("empty")
                .putObject("position", Map.of("lat", 50))
                .putPOJO("route", Map.of("place", "B"));
        // array adds to the same builder, so the array comes last in the output, after route,
        // holding mixed element types.
        builder.array("stops").add("A").add(1);

        String json = builder.build();
        // Keys appear in insertion order; put with a null String and putNull both write null, and
        // 3L prints as plain 3.
        assertThat(json).isEqualTo("{\"stop\":\"A\",\"count\":2,\"time\":3,\"radius\":1.5,\"open\":true,"
                + "\"none\":null,\"empty\":null,\"position\":{\"lat\":50},\"route\":{\"place\":\"B\"},"
                + "\"stops\":[\"A\",1]}");
        // Pretty output may differ only in whitespace, which can be ignored here because no value
        // contains a space.
        assertThat(builder.buildPretty()).contains("\n").isEqualToIgnoringWhitespace(json);
    }

    @Test
    void toJsonReadsBackWithFromJsonAndMalformedJsonThrows() {
        Map<?, ?> read = JsonPayloadGenerator.fromJson(JsonPayloadGenerator.toJson(Map.of("trigger", "DOOR_OPEN")), Map.class);
        assertThat(read).isEqualTo(Map.of("trigger", "DOOR_OPEN"));

        assertThatThrownBy(() -> JsonPayloadGenerator.fromJson("{\"trigger\":", Map.class))
                .isInstanceOf(RuntimeException.class).hasMessage("Failed to deserialize JSON");
    }
}

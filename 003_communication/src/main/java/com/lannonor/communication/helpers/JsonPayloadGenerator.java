package com.lannonor.communication.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Utility for constructing JSON payloads with JsonNode-based POJO support.
 */

public final class JsonPayloadGenerator {
    /**
     * Static-only utility; not meant to be instantiated.
     */
    private JsonPayloadGenerator() {}

    /**
     * One shared mapper; ObjectMapper is safe for concurrent use once configured, which it never
     * is after creation here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Serialize an object (or POJO) to JSON string.
     */
    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            // Checked Jackson exceptions are wrapped so callers need no throws clause.
            throw new RuntimeException("Failed to serialize to JSON", e);
        }
    }

    /**
     * Throws RuntimeException on malformed JSON or a type mismatch rather than returning null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize JSON", e);
        }
    }

    /** Create a new empty builder backed by a fresh root ObjectNode. */
    public static Builder builder() {
        return new Builder();
    }

    /** Create a builder backed by an existing ObjectNode (mutating it in place). */
    public static Builder builder(ObjectNode base) {
        return new Builder(base);
    }

    /**
     * Each put replaces any existing field of the same name; insertion order is kept in the
     * output.
     */
    public static class Builder {
        private final ObjectNode root;

        public Builder() {
            this.root = MAPPER.createObjectNode();
        }

        private Builder(ObjectNode base) {
            // A null base gets a fresh node, so the builder never works on null.
            this.root = base == null ? MAPPER.createObjectNode() : base;
        }

        /** String value. null => JSON null. */
        public Builder put(String name, String value) {
            if (value == null) {
                root.putNull(name);
            } else {
                root.put(name, value);
            }
            return this;
        }

        /** Integer value. */
        public Builder put(String name, int value) {
            root.put(name, value);
            return this;
        }

        /** Long value. */
        public Builder put(String name, long value) {
            root.put(name, value);
            return this;
        }

        /** Double value. */
        public Builder put(String name, double value) {
            root.put(name, value);
            return this;
        }

        /** Boolean value. */
        public Builder put(String name, boolean value) {
            root.put(name, value);
            return this;
        }

        /** Explicit null. */
        public Builder putNull(String name) {
            root.putNull(name);
            return this;
        }

        /** Attach an arbitrary POJO as nested object. */
        public Builder putPOJO(String name, Object pojo) {
            // Converts the POJO to a tree now, so later changes to the POJO are not reflected in
            // the output.
            root.set(name, MAPPER.valueToTree(pojo));
            return this;
        }

        /** Attach a nested map as an object. */
        public Builder putObject(String name, Map<String, ?> map) {
            root.set(name, MAPPER.valueToTree(map));
            return this;
        }

        /** Create a nested array and return it for further population. */
        public ArrayNode array(String name) {
            // The caller fills the returned array after this call; its contents appear in the JSON
            // because the node itself is attached.
            ArrayNode arr = MAPPER.createArrayNode();
            root.set(name, arr);
            return arr;
        }

        /** Attach an existing node. */
        public Builder putNode(String name, JsonNode node) {
            // The node is attached by reference, so later mutation of it changes this builder's
            // output.
            root.set(name, node);
            return this;
        }

        /** Return the underlying root node. */
        public ObjectNode buildNode() {
            // Returns the live root, not a copy; edits to it affect subsequent builds.
            return root;
        }

        /** Return compact JSON string. */
        public String build() {
            try {
                return MAPPER.writeValueAsString(root);
            } catch (Exception e) {
                throw new RuntimeException("Failed to build JSON string", e);
            }
        }

        /** Return pretty JSON string. */
        public String buildPretty() {
            try {
                return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
            } catch (Exception e) {
                throw new RuntimeException("Failed to build pretty JSON", e);
            }
        }
    }
}

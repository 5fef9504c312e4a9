// Stand-in for Mojang's DataFixerUpper JsonOps (not served here): only what this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number n) {
        return new JsonPrimitive(n);
    }

    @Override
    public JsonElement createBoolean(boolean v) {
        return new JsonPrimitive(v);
    }

    @Override
    public JsonElement createString(String v) {
        return new JsonPrimitive(v);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::add);
        return o;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
            // On INSTANCE this stub parses any numeric string as a double, while DataFixerUpper's
            // plain JsonOps rejects strings here and parses integers only in its compressed mode.
            if (p.isString()) {
                try {
                    return DataResult.success(Double.parseDouble(p.getAsString()));
                } catch (NumberFormatException e) {
                    return DataResult.error(() -> "Not a number: " + input);
                }
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Numbers are accepted as strings here; DataFixerUpper's plain JsonOps gives an error for
        // them and allows numbers only in its compressed mode.
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (input instanceof JsonObject o) {
            Map<String, JsonElement> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue());
            return DataResult.success(MapLike.forMap(m));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}

// Stand-in for DataFixerUpper's JSON format operations (com.mojang.serialization.JsonOps), over gson.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createByte(byte value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createShort(short value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createByteList(ByteBuffer values) {
        JsonArray array = new JsonArray();
        ByteBuffer copy = values.duplicate();
        while (copy.hasRemaining()) {
            array.add(copy.get());
        }
        return array;
    }

    @Override
    public JsonElement createIntList(IntStream values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createLongList(LongStream values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject object = new JsonObject();
        for (Map.Entry<JsonElement, JsonElement> entry : entries.entrySet()) {
            if (!(entry.getKey() instanceof JsonPrimitive key && key.isString())) {
                throw new IllegalArgumentException("Map key is not a string: " + entry.getKey());
            }
            object.add(key.getAsString(), entry.getValue());
        }
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            return DataResult.success(p.getAsNumber());
        } else if (input instanceof JsonPrimitive p && p.isBoolean()) {
            return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) {
            return DataResult.success(p.getAsBoolean());
        } else if (input instanceof JsonPrimitive p && p.isNumber()) {
            return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (!(input instanceof JsonArray array)) {
            return DataResult.error(() -> "Not a list: " + input);
        }
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return DataResult.success(values.stream());
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        List<Pair<JsonElement, JsonElement>> entries = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            entries.add(Pair.of(new JsonPrimitive(entry.getKey()), entry.getValue()));
        }
        return DataResult.success(entries.stream());
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        if (input instanceof JsonObject object && object.has(key)) {
            return DataResult.success(object.get(key));
        }
        return DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input == null || input.isJsonNull()) {
            return outOps.empty();
        } else if (input instanceof JsonPrimitive p) {
            if (p.isString()) {
                return outOps.createString(p.getAsString());
            } else if (p.isBoolean()) {
                return outOps.createBoolean(p.getAsBoolean());
            }
            // Every number goes through createNumeric here; DataFixerUpper's JsonOps instead picks
            // the narrowest fitting type, passing a whole number to createByte, createShort,
            // createInt or createLong and a fraction to createFloat or createDouble.
            return outOps.createNumeric(p.getAsNumber());
        } else if (input instanceof JsonArray array) {
            List<U> values = new ArrayList<>();
            for (JsonElement element : array) {
                values.add(convertTo(outOps, element));
            }
            return outOps.createList(values.stream());
        }
        Map<U, U> entries = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) {
            entries.put(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()));
        }
        return outOps.createMap(entries);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}

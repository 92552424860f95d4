// Stand-in for DataFixerUpper's format operations (com.mojang.serialization.DynamicOps): build and read one data format.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createByteList(ByteBuffer values);

    T createIntList(IntStream values);

    T createLongList(LongStream values);

    /** A map; keys must be strings in the map formats here. */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** The value of one key of a map. */
    DataResult<T> get(T input, String key);

    /** Rebuilds {@code input} in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}

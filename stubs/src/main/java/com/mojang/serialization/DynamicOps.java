// Stand-in for Mojang's DataFixerUpper DynamicOps (not served here): only what this mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** The primitive reads and writes of one data format (JSON, NBT). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) {
        return createNumeric(v);
    }

    default T createShort(short v) {
        return createNumeric(v);
    }

    default T createInt(int v) {
        return createNumeric(v);
    }

    default T createLong(long v) {
        return createNumeric(v);
    }

    default T createFloat(float v) {
        return createNumeric(v);
    }

    default T createDouble(double v) {
        return createNumeric(v);
    }

    T createBoolean(boolean v);

    T createString(String v);

    T createList(Stream<T> items);

    T createMap(Map<String, T> map);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);
}

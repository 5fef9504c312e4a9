// Stand-in for Mojang's DataFixerUpper Codec (not served here): only what this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Reads and writes values of A through any DynamicOps format (JSON via JsonOps, NBT via NbtOps). */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Base for codecs that read and write one value directly. */
    abstract class Simple<A> implements Codec<A> {
        protected abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        protected abstract <T> DataResult<T> write(DynamicOps<T> ops, A value);

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(a -> Pair.of(a, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            // The prefix is dropped and only the written value is returned. DataFixerUpper's
            // primitive codecs instead merge the value into the prefix with mergeToPrimitive.
            return write(ops, input);
        }
    }

    private static <A> Codec<A> number(Function<Number, A> read, String name) {
        return new Simple<>() {
            @Override
            protected <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(read);
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, A value) {
                // Every number codec here writes through createNumeric. DataFixerUpper's BYTE,
                // INT, LONG, FLOAT and the rest call the typed createByte, createInt, createLong,
                // createFloat and so on, so a format that keeps number types apart may get a
                // different kind of value.
                return DataResult.success(ops.createNumeric((Number) value));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    Codec<Byte> BYTE = number(Number::byteValue, "Byte");
    Codec<Short> SHORT = number(Number::shortValue, "Short");
    Codec<Integer> INT = number(Number::intValue, "Int");
    Codec<Long> LONG = number(Number::longValue, "Long");
    Codec<Float> FLOAT = number(Number::floatValue, "Float");
    Codec<Double> DOUBLE = number(Number::doubleValue, "Double");

    Codec<Boolean> BOOL = new Simple<>() {
        @Override
        protected <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    Codec<String> STRING = new Simple<>() {
        @Override
        protected <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Simple<>() {
            @Override
            protected <T> DataResult<List<A>> read(DynamicOps<T> ops, T input) {
                // Reading stops at the first element that fails and returns only that element's
                // message, with no partial list. DataFixerUpper's list codec goes on through the
                // remaining elements and keeps those that parsed as a partial result.
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, item);
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Simple<>() {
            @Override
            protected <T> DataResult<Map<K, V>> read(DynamicOps<T> ops, T input) {
                // The first failing entry ends the read with no partial map, and keys must come in
                // and go out as strings. DataFixerUpper's map codec keeps keys in the format's own
                // form and keeps a partial result.
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<String, T> e : (Iterable<Pair<String, T>>) map.entries()::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getFirst()));
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = valueCodec.parse(ops, e.getSecond());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        };
    }

    private static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        Function<N, DataResult<N>> check = n -> n.compareTo(min) >= 0 && n.compareTo(max) <= 0
                ? DataResult.success(n) : DataResult.error(() -> "Value " + n + " outside of range [" + min + ":" + max + "]");
        return codec.flatXmap(check, check);
    }

    static Codec<Integer> intRange(int min, int max) {
        return range(INT, min, max);
    }

    static Codec<Float> floatRange(float min, float max) {
        return range(FLOAT, min, max);
    }

    static Codec<Double> doubleRange(double min, double max) {
        return range(DOUBLE, min, max);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Simple<>() {
            @Override
            protected <T> DataResult<S> read(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> self.encodeStart(ops, a));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                // This message names no input, where DataFixerUpper's field decoder appends the
                // map it searched.
                if (value == null) return DataResult.error(() -> "No key " + name + " in MapLike");
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, input).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return self.encodeStart(ops, input.get()).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A codec choosing the codec of each value by a type read from the "type" field. */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Simple<>() {
            @Override
            protected <T> DataResult<E> read(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return self.parse(ops, typeValue).flatMap(t -> ((MapCodec<E>) codec.apply(t)).decode(ops, map));
                });
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, E value) {
                A t = type.apply(value);
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<T> typeResult = self.encodeStart(ops, t);
                if (typeResult.isError()) return typeResult;
                out.put(typeKey, typeResult.getOrThrow());
                return ((MapCodec<E>) codec.apply(t)).encode(value, ops, out).map(ops::createMap);
            }
        };
    }

    static <A> Codec<A> lazyInitialized(java.util.function.Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // The supplier runs again on every decode and encode here, where DataFixerUpper's
                // lazyInitialized memoizes the codec it returns.
                return supplier.get().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return supplier.get().encode(input, ops, prefix);
            }
        };
    }
}

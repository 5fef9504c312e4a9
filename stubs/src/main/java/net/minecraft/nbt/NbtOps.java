// Stand-in for Minecraft's NbtOps (not served here): only what this mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** Codecs read and write NBT through this. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number n) {
        // Minecraft's NbtOps.createNumeric always builds a DoubleTag from the value. This stub
        // picks the tag type from the boxed class, so an Integer becomes an IntTag here, where
        // Minecraft stores a DoubleTag.
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean v) {
        return ByteTag.valueOf(v);
    }

    @Override
    public Tag createString(String v) {
        return StringTag.valueOf(v);
    }

    @Override
    public Tag createList(Stream<Tag> items) {
        // Minecraft's NbtOps turns a stream made only of byte, int or long tags into a
        // ByteArrayTag, IntArrayTag or LongArrayTag. This stub always builds a ListTag, and
        // ListTag.add throws as soon as two elements have different types.
        ListTag list = new ListTag();
        items.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            Stream.Builder<Tag> b = Stream.builder();
            for (byte v : a.getAsArray()) b.add(ByteTag.valueOf(v));
            return DataResult.success(b.build());
        }
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(String key) {
                return c.get(key);
            }

            @Override
            public Stream<Pair<String, Tag>> entries() {
                Map<String, Tag> copy = new LinkedHashMap<>();
                for (String k : c.getAllKeys()) copy.put(k, c.get(k));
                return copy.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }
        });
    }

    /** Copies a value of another format into NBT (numbers, strings, lists and maps). */
    public static <T> DataResult<Tag> convertFrom(DynamicOps<T> ops, T input) {
        if (ops == (Object) INSTANCE) return DataResult.success((Tag) input);
        DataResult<MapLike<T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag out = new CompoundTag();
            for (Pair<String, T> e : (Iterable<Pair<String, T>>) map.getOrThrow().entries()::iterator) {
                DataResult<Tag> v = convertFrom(ops, e.getSecond());
                if (v.isError()) return v;
                out.put(e.getFirst(), v.getOrThrow());
            }
            return DataResult.success(out);
        }
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            ListTag out = new ListTag();
            for (T item : (Iterable<T>) list.getOrThrow()::iterator) {
                DataResult<Tag> v = convertFrom(ops, item);
                if (v.isError()) return v;
                out.add(v.getOrThrow());
            }
            return DataResult.success(out);
        }
        DataResult<String> str = ops.getStringValue(input);
        DataResult<Number> num = ops.getNumberValue(input);
        if (num.isSuccess() && !(str.isSuccess() && !isNumeric(str.getOrThrow()))) return DataResult.success(INSTANCE.createNumeric(num.getOrThrow()));
        if (str.isSuccess()) return DataResult.success(StringTag.valueOf(str.getOrThrow()));
        DataResult<Boolean> bool = ops.getBooleanValue(input);
        if (bool.isSuccess()) return DataResult.success(ByteTag.valueOf(bool.getOrThrow()));
        return DataResult.error(() -> "Cannot convert to NBT: " + input);
    }

    private static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Copies NBT into another format. */
    public static <T> T convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops == (Object) INSTANCE) {
            @SuppressWarnings("unchecked")
            T same = (T) tag;
            return same;
        }
        if (tag instanceof CompoundTag c) {
            Map<String, T> m = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) m.put(k, convertTo(ops, c.get(k)));
            return ops.createMap(m);
        }
        if (tag instanceof NumericTag n) return ops.createNumeric(n.getAsNumber());
        if (tag instanceof StringTag s) return ops.createString(s.getAsString());
        if (tag instanceof EndTag) return ops.empty();
        return ops.createList(INSTANCE.getStream(tag).getOrThrow().map(t -> convertTo(ops, t)));
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

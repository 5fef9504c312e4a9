// Stand-in for Minecraft's CompoundTag (not served here): only what this mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            return NbtOps.convertFrom(ops, input).flatMap(t -> t instanceof CompoundTag c
                    ? DataResult.success(Pair.of(c, ops.empty())) : DataResult.error(() -> "Not a compound tag: " + t));
        }

        @Override
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.convertTo(ops, input));
        }
    };
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keeps insertion order, unlike Minecraft's HashMap, so the order of keys that write() and
        // toString() produce can differ from Minecraft's.
        this(new LinkedHashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte v) {
        tags.put(key, ByteTag.valueOf(v));
    }

    public void putShort(String key, short v) {
        tags.put(key, ShortTag.valueOf(v));
    }

    public void putInt(String key, int v) {
        tags.put(key, IntTag.valueOf(v));
    }

    public void putLong(String key, long v) {
        tags.put(key, LongTag.valueOf(v));
    }

    public void putFloat(String key, float v) {
        tags.put(key, FloatTag.valueOf(v));
    }

    public void putDouble(String key, double v) {
        tags.put(key, DoubleTag.valueOf(v));
    }

    public void putString(String key, String v) {
        tags.put(key, StringTag.valueOf(v));
    }

    public void putBoolean(String key, boolean v) {
        tags.put(key, ByteTag.valueOf(v));
    }

    public void putByteArray(String key, byte[] v) {
        tags.put(key, new ByteArrayTag(v));
    }

    public void putIntArray(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    public void putIntArray(String key, List<Integer> v) {
        tags.put(key, new IntArrayTag(v.stream().mapToInt(Integer::intValue).toArray()));
    }

    public void putLongArray(String key, long[] v) {
        tags.put(key, new LongArrayTag(v));
    }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.size() == 4;
    }

    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof IntArrayTag t) || t.size() != 4) throw new IllegalArgumentException("No UUID at " + key);
        int[] a = t.getAsArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsByte();
    }

    public short getShort(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsShort();
    }

    public int getInt(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsInt();
    }

    public long getLong(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0L : n.getAsLong();
    }

    public float getFloat(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0f : n.getAsFloat();
    }

    public double getDouble(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0 : n.getAsDouble();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.getAsArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys come out in map order and are never quoted; Minecraft sorts the keys and quotes
        // those that need it.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}

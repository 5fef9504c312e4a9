// Stand-in for Minecraft's ListTag (not served here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag t) {
        check(t);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        return i >= 0 && i < list.size() ? list.get(i).getAsString() : "";
    }

    /**
     * In Minecraft, getInt, getFloat and getDouble return 0 unless the element is an IntTag,
     * FloatTag or DoubleTag respectively. This stub converts any numeric element instead, so a
     * DoubleTag of 2.7 read with getInt gives 2 here and 0 in Minecraft.
     */
    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public float getFloat(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsFloat() : 0f;
    }

    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0.0;
    }

    @Override
    public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag l && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}

// Stand-in for Minecraft's NumericTag (not served here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One class for the six numeric tags; the id says which one it is. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * For float and double tags, this stub's getAsLong and getAsInt truncate toward zero, so -1.5
     * gives -1. Minecraft floors them instead, which gives -2.
     */
    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public short getAsShort() {
        return getAsNumber().shortValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing through Number.equals differs from Minecraft's DoubleTag and FloatTag, which
        // compare with ==. Here NaN equals NaN and 0.0 does not equal -0.0, which is the reverse
        // of Minecraft.
        return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode() * 31 + getId();
    }

    static void writeNumber(NumericTag t, DataOutput out) throws IOException {
        switch (t.getId()) {
            case TAG_BYTE -> out.writeByte(t.getAsByte());
            case TAG_SHORT -> out.writeShort(t.getAsShort());
            case TAG_INT -> out.writeInt(t.getAsInt());
            case TAG_LONG -> out.writeLong(t.getAsLong());
            case TAG_FLOAT -> out.writeFloat(t.getAsFloat());
            default -> out.writeDouble(t.getAsDouble());
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(this, out);
    }
}

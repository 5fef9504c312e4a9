// Stand-in for Minecraft's ShortTag (not served here): only what this mod calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String toString() {
        return data + "s";
    }
}

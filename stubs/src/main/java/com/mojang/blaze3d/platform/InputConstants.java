// Stand-in for Minecraft's InputConstants (not served here): only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public record Key(Type type, int value) {
        public String getName() {
            if (value < 0) return "key.keyboard.unknown";
            if (type == Type.MOUSE) return "key.mouse." + (value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1));
            return "key.keyboard." + value;
        }
    }
}

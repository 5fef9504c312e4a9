// Stand-in for Minecraft's I18n (not served here): only what this mod calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String s = Language.getInstance().getOrDefault(key);
        try {
            return args.length == 0 ? s : String.format(s, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + s;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}

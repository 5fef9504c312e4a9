// Stand-in for Minecraft's TranslatableContents (not served here): only what this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Fills %s and %n$s with the arguments (components give their text); %% is a percent sign. */
    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 2 < format.length() + 1 && format.startsWith("$s", j)) {
                    out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    // Any other percent sequence is copied as it is, while Minecraft rejects it
                    // and shows the raw translation.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(int i) {
        // An index outside the arguments gives an empty string here; Minecraft treats it as a
        // format error and shows the raw translation.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}

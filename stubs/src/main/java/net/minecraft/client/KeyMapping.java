// Stand-in for Minecraft's KeyMapping (not served here): only what this mod calls.
package net.minecraft.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A named key binding: holds its key, whether it is down and the clicks not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    static {
        // a keybind component shows the key its mapping is bound to
        net.minecraft.network.chat.KeybindResolver.setKeyResolver(name -> () -> ALL.containsKey(name)
                ? ALL.get(name).getTranslatedKeyMessage() : Component.translatable(name));
    }
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = new InputConstants.Key(type, keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    /** Every mapping made so far, by name (the host presses keys through these). */
    public static Collection<KeyMapping> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** Sets the down state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping k : ALL.values()) {
            if (k.key.equals(key)) k.setDown(down);
        }
    }

    /** Counts a click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping k : ALL.values()) {
            if (k.key.equals(key)) k.clickCount++;
        }
    }

    public static void releaseAll() {
        for (KeyMapping k : ALL.values()) k.release();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public void setKeyConflictContext(IKeyConflictContext context) {
        keyConflictContext = context;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.value() ? key.type() == InputConstants.Type.SCANCODE
                && key.value() == scancode : key.type() == InputConstants.Type.KEYSYM && key.value() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.type() == InputConstants.Type.MOUSE && key.value() == button;
    }

    /** The key's printed name: the letter or digit for those keys, else its key name. */
    public Component getTranslatedKeyMessage() {
        int v = key.value();
        if (key.type() == InputConstants.Type.KEYSYM && (v >= 'A' && v <= 'Z' || v >= '0' && v <= '9')) {
            return Component.literal(String.valueOf((char) v));
        }
        return Component.translatable(key.getName());
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}

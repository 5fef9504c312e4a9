// Stand-in for Minecraft's Component (not served here): only what this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A chat text: contents (literal, translatable or key bind), a style, and appended siblings. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text, translated with the loaded language. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents());
        c.setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default FormattedCharSequence getVisualOrderText() {
        // Flattens the text into one sequence carrying only this component's own style, so sibling
        // styles are lost; Minecraft's version asks the loaded Language for the visual order and
        // keeps each part's style.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }
}

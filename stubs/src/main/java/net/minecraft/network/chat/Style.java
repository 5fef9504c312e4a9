// Stand-in for Minecraft's Style (not served here): only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Colour (RGB or null) and the text formats; immutable like Minecraft's. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(ChatFormatting f) {
        // A null or non-colour format leaves the colour as it is here, whereas Minecraft's Style
        // clears it.
        return f == null || !f.isColor() ? this : withColor(f.getColor());
    }

    public Style withBold(boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style over a parent: what this one does not set is taken from the parent. */
    public Style applyTo(Style parent) {
        // Formats are plain booleans ORed with the parent here, so a child cannot turn a parent's
        // format off; Minecraft keeps them nullable, so an explicit false overrides the parent.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough, obfuscated || parent.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}

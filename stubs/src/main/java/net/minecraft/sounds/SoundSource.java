// Stand-in for Minecraft's SoundSource (not served here): only what this mod calls.
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

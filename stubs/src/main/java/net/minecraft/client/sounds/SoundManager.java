// Stand-in for Minecraft's SoundManager (not served here): only what this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Plays nothing: keeps the active instances, ticks the tickable ones and drops those that stop. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private int played;

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        played++;
        if (sound.isLooping() || sound instanceof TickableSoundInstance) active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop() {
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) active.remove(s);
            } else if (!s.isLooping()) {
                active.remove(s);
            }
        }
    }

    public List<SoundInstance> active() {
        return List.copyOf(active);
    }

    public int played() {
        return played;
    }
}

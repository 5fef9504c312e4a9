package net.mcreator.u;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keyframed player animations, as far as the pose code reads them: the animation a player is
 * playing, its bones by name, and each bone's rotation keyframes. Nothing in this tree starts an
 * animation, so {@link #active_animations} stays empty unless one is put there.
 */
public final class UModPlayerAnimationAPI {
    private UModPlayerAnimationAPI() {
    }

    /** The animation each player is playing; weak keys, so a player that is gone drops out. */
    public static final Map<Player, PlayerAnimation> active_animations = new WeakHashMap<>();

    public static final class PlayerAnimation {
        /** Bones by name, such as "body". */
        public final Map<String, PlayerBone> bones = new HashMap<>();
    }

    public static final class PlayerBone {
        /** Rotation keyframes in degrees (x, y, z), keyed by animation progress. */
        public final TreeMap<Float, Vec3> rotations = new TreeMap<>();

        /**
         * The keyframed value at {@code progress}: linear between the keyframes around it, held at
         * the first and last keyframe outside them, null with no keyframes. The keyframes do not
         * depend on the player.
         */
        public static Vec3 interpolate(TreeMap<Float, Vec3> keyframes, float progress, Player player) {
            if (keyframes == null || keyframes.isEmpty())
                return null;
            Map.Entry<Float, Vec3> before = keyframes.floorEntry(progress);
            Map.Entry<Float, Vec3> after = keyframes.ceilingEntry(progress);
            if (before == null)
                return after.getValue();
            if (after == null || after.getKey().equals(before.getKey()))
                return before.getValue();
            double t = (progress - before.getKey()) / (after.getKey() - before.getKey());
            return before.getValue().lerp(after.getValue(), t);
        }
    }
}

package net.mcreator.u.flight.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A client-side flight renderer: how the body looks in the air.
 *
 * <p>Every event hook defaults to nothing, so a style only overrides the events it
 * reacts to. {@link #stop} should undo whatever body state the style has applied.</p>
 */
@OnlyIn(Dist.CLIENT)
public interface FlightStyle {

    /** Pose the body for this frame. */
    void tick(ClientLevel level, Player player, FlightClient.Visual visual);

    /**
     * Takeoff. Like every hook here except tick, it does nothing unless a style overrides it.
     */
    default void takeoff(ClientLevel level, Player player, FlightClient.Visual visual) {
    }

    /** Landing. {@code hard} tells whether it was a hard landing. */
    default void land(ClientLevel level, Player player, FlightClient.Visual visual, boolean hard) {
    }

    /**
     * Boost. Like the other event hooks, a style that doesn't override it has no reaction.
     */
    default void boost(ClientLevel level, Player player, FlightClient.Visual visual) {
    }

    default void dive(ClientLevel level, Player player, FlightClient.Visual visual) {
    }

    default void relaunch(ClientLevel level, Player player, FlightClient.Visual visual) {
    }

    /**
     * Roll. There is no matching undo hook, so any body state left by a roll must be cleared in
     * stop.
     */
    default void roll(ClientLevel level, Player player, FlightClient.Visual visual) {
    }

    /** Afterburn switched on or off. */
    default void afterburn(ClientLevel level, Player player, FlightClient.Visual visual, boolean on) {
    }

    /** Flight stopped — undo whatever body state this style has applied. */
    default void stop(FlightClient.Visual visual) {
    }
}

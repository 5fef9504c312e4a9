package net.mcreator.u.flight;

import net.mcreator.u.network.UModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Wires the Redolant Man character into the shared flight model. Flight is authorized
 * while the player has the character selected AND is alive.
 */
public final class RedolantFlight {
    /** The active-character code of the Redolant Man. */
    public static final String CHARACTER = "REDOLANTMAN";
    /** The flight style key. */
    public static final String STYLE = "redolant";

    private RedolantFlight() {
    }

    private static boolean selected(Player p) {
        return CHARACTER.equals(p.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter);
    }

    /**
     * Reconcile authorization to selection+aliveness. Returns true iff it was just granted.
     * Revocation also ends active flight — {@code setAllowed(p, null)} stops and revokes.
     */
    private static boolean sync(ServerPlayer p) {
        // Dead players lose authorization, and the first reconcile after respawn grants it again.
        boolean want = selected(p) && p.isAlive();
        String cur = Flight.styleOf(p);
        if (want && !STYLE.equals(cur)) {
            Flight.setAllowed(p, STYLE);
            return true;
        }
        // Only the redolant style is revoked here; a different style is left untouched.
        if (!want && STYLE.equals(cur)) Flight.setAllowed(p, null);
        return false;
    }

    /** Periodic reconciler for death / respawn / character switches. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // This runs every 10 ticks per player, so a character switch takes effect within half a
        // second at 20 ticks per second.
        if (event.getEntity() instanceof ServerPlayer p && (p.tickCount % 10) == 0)
            sync(p);
    }

    /**
     * Every fall of an authorized redolant player is canceled (no fall damage). A fall of
     * at least 5 blocks out of water plays the landing effect; 12 blocks or more also
     * triggers the knockback blast.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (STYLE.equals(Flight.styleOf(p))) {
            float dist = event.getDistance();
            // The fall is cancelled before the threshold checks, so short falls and water landings
            // also deal no damage. Authorization is enough; flying is not required.
            event.setCanceled(true);
            if (dist >= 5.0f && !p.isInWater()) Flight.heroLanding(p, STYLE, dist >= 12.0f);
            return;
        }
    }

    /** Authorize at login if the player re-enters already in character. */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Flight resumes only when this call has just granted authorization. Log-out empties
        // Flight's map, so a player who is in character is normally granted here.
        if (event.getEntity() instanceof ServerPlayer p && sync(p))
            Flight.resumeIfSaved(p);
    }
}

package net.mcreator.u.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side authority for the shared flight model (see {@link FlightMessage}).
 *
 * <p>Responsibilities: grant/revoke flight per the character's active style, relay the
 * sprint/dive/afterburner state so every nearby client animates the same way, apply the
 * hard-landing blast on slams, and clean up on death / log-out so a player is never
 * left flying with no character selected.
 */
public final class Flight {
    private Flight() {}

    /** Per-player flight state. */
    private static final class State {
        String style;
        boolean flying;
        boolean sprint;   // sprint form engaged
        boolean dive;     // dive stance engaged
        boolean burn;     // afterburner engaged
        /**
         * Held to 0..15 because STATE packs it into the upper four bits of one byte.
         */
        int diveVariant;  // 0..15 dive variant
        boolean grantedMayfly; // we enabled abilities.mayfly and must restore it
    }

    /**
     * An entry here means the player is authorized. It is a plain HashMap, used only on the server
     * thread, because FlightMessage.handleData queues input onto the main thread.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Kept in the player's persistent data so it outlives STATES, which is emptied on log-out and
     * on server stop.
     */
    private static final String SAVE_TAG = "u_flying";

    /**
     * The blast reaches 5 blocks horizontally. The search box also spans 2 blocks above and below
     * the player.
     */
    private static final double SLAM_RADIUS = 5.0;
    private static final double SLAM_PUSH = 1.6;
    private static final double SLAM_LIFT = 0.55;

    /**
     * Start flying for {@code player} without an input packet. Does what a START packet
     * does, including the state broadcast, and then tells the owning client to resume.
     */
    public static void forceStart(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        // Unauthorized players are ignored, and this never creates a State.
        State st = STATES.get(sp.getUUID());
        if (st == null) return;
        // If the player is already flying, no new state is broadcast.
        if (!st.flying) setFlying(sp, st, true);
        // Flight is live — tell the owning client to resume it, even if it was already flying.
        PacketDistributor.sendToPlayer(sp, FlightMessage.resume(st.style));
    }

    /** Re-activate saved flight after an allow. */
    public static void resumeIfSaved(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (!sp.getPersistentData().getBoolean(SAVE_TAG)) return;
        State st = STATES.get(sp.getUUID());
        // A save tag without authorization is dropped so it cannot resume flight later.
        if (st == null) {
            sp.getPersistentData().remove(SAVE_TAG);
            return;
        }
        if (!st.flying) setFlying(sp, st, true);
        // Tell the owning client to re-assert the flight (see FlightMessage.RESUME).
        PacketDistributor.sendToPlayer(sp, FlightMessage.resume(st.style));
    }

    // ── Handshake ──

    /**
     * Authorize or revoke a flight style. {@code setAllowed(player, style)} authorizes;
     * {@code setAllowed(player, null)} stops any flight and revokes authorization.
     */
    public static void setAllowed(Player player, @Nullable String style) {
        if (!(player instanceof ServerPlayer sp)) return;
        State st = STATES.get(sp.getUUID());
        if (style == null) {
            if (st == null) return;                 // already revoked — stay silent
            if (st.flying) setFlying(sp, st, false); // revoke mayfly + clear gait for watchers
            STATES.remove(sp.getUUID());
            // An empty style is the revoke signal to the client.
            PacketDistributor.sendToPlayer(sp, FlightMessage.allow(""));
            return;
        }
        if (st == null) {
            st = new State();
            STATES.put(sp.getUUID(), st);
        }
        if (style.equals(st.style)) return;         // idempotent re-assert
        st.style = style;
        PacketDistributor.sendToPlayer(sp, FlightMessage.allow(style));
        if (st.flying) broadcast(sp, st);           // style swapped mid-flight
    }

    /** The style a player is authorized for, or {@code null}. */
    @Nullable
    public static String styleOf(Player player) {
        State st = STATES.get(player.getUUID());
        return st == null ? null : st.style;
    }

    /** Server-authoritative: is {@code player} actually in the diving stance right now? */
    public static boolean isDiving(Player player) {
        State st = STATES.get(player.getUUID());
        return st != null && st.flying && st.dive;
    }

    /** Server-authoritative: is {@code player} currently flying? */
    public static boolean isFlying(Player player) {
        State st = STATES.get(player.getUUID());
        return st != null && st.flying;
    }

    // ── Client input (FlightMessage on the server) ──

    static void onInput(ServerPlayer p, byte kind, byte data) {
        State st = STATES.get(p.getUUID());
        if (st == null) {
            // Not authorized: answer a START with an empty allow so the client drops
            // any stale flight state.
            if (kind == FlightMessage.START)
                PacketDistributor.sendToPlayer(p, FlightMessage.allow(""));
            return; // other input from an unauthorized player is ignored
        }
        switch (kind) {
            case FlightMessage.START -> {
                // A repeated START while flying does nothing, and so does a START from a dead or
                // spectating player.
                if (!st.flying && p.isAlive() && !p.isSpectator()) {
                    // A nonzero data starts straight in the dive stance, with data-1
                    // as the dive variant.
                    if (data > 0) {
                        st.dive = true;
                        // data is a signed byte, so only 1..127 reach here. For example, data 3
                        // gives variant 2, and data 17 wraps to variant 0.
                        st.diveVariant = (data - 1) & 0xF;
                        st.sprint = false;
                        st.burn = false;
                    }
                    setFlying(p, st, true);
                }
            }
            case FlightMessage.STOP -> {
                // This return leaves onInput entirely, so a redundant STOP causes no broadcast.
                if (!st.flying) return;
                // data != 0 asks for a slam; only a dive may blast. The stance is
                // captured before setFlying clears it.
                boolean slam = data != 0 && st.dive;
                setFlying(p, st, false);
                if (slam) hardLanding(p, st);
            }
            case FlightMessage.SPRINT -> {
                // A held state that has not changed is dropped, so repeated key packets cause no
                // broadcast. DIVE and AFTERBURN follow the same rule.
                if (!st.flying || st.sprint == (data != 0)) return;
                st.sprint = data != 0;
                if (!st.sprint) st.burn = false; // afterburner is part of the form
                broadcast(p, st);
            }
            case FlightMessage.ROLL -> {
                if (st.flying)
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                            FlightMessage.roll(p.getId(), data));
            }
            case FlightMessage.DIVE -> {
                if (!st.flying || st.dive == (data != 0)) return;
                // Any nonzero data engages the dive, including a negative one. Math.max below then
                // gives variant 0.
                st.dive = data != 0;
                // data-1 selects the dive variant; 0 when not diving.
                st.diveVariant = st.dive ? (Math.max(0, data - 1) & 0xF) : 0;
                // Engaging the dive replaces sprint and afterburner.
                if (st.dive) { st.sprint = false; st.burn = false; }
                broadcast(p, st);
            }
            case FlightMessage.BOOST -> {
                if (st.flying)
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, FlightMessage.boost(p.getId()));
            }
            case FlightMessage.AFTERBURN -> {
                if (!st.flying || st.burn == (data != 0)) return;
                st.burn = data != 0;
                broadcast(p, st);
            }
            case FlightMessage.ANIM -> {
                // One-shot animation relay for authorized players, flying or not.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, FlightMessage.anim(p.getId(), data));
            }
            default -> {}
        }
    }

    /** Single place where the flying flag changes. */
    private static void setFlying(ServerPlayer p, State st, boolean value) {
        st.flying = value;
        // Landing always clears every stance. The next START begins in plain flight unless its
        // data asks for a dive.
        if (!value) { st.sprint = false; st.dive = false; st.burn = false; }
        // Save-and-resume: the flying flag persists across world closure.
        // Written on EVERY transition — a landing clears it.
        if (value) p.getPersistentData().putBoolean(SAVE_TAG, true);
        else p.getPersistentData().remove(SAVE_TAG);
        // If mayfly was already on, for example in creative, grantedMayfly stays false and landing
        // leaves mayfly untouched.
        if (value && !p.getAbilities().mayfly) {
            // GRANT — remember that we enabled mayfly so it can be restored.
            p.getAbilities().mayfly = true;
            st.grantedMayfly = true;
        } else if (!value && st.grantedMayfly) {
            // RESTORE — put mayfly back to what the game mode entitles the player to.
            p.getAbilities().mayfly = p.isCreative() || p.isSpectator();
            st.grantedMayfly = false;
        }
        p.resetFallDistance(); // no fall damage carried over from the transition
        broadcast(p, st);
    }

    /** Dive-slam landing: always the full blast. */
    private static void hardLanding(ServerPlayer p, State st) {
        heroLanding(p, st.style, true);
    }

    /**
     * The shared landing effect: fires for a dive slam (hardLanding) AND for falls
     * (RedolantFlight routes falls through here). Skips spectators, creative players
     * and the player's own pets when pushing.
     *
     * @param bigBurst  true = louder sound plus the radius knockback blast;
     *                  false = animation and a quieter sound only.
     */
    public static void heroLanding(ServerPlayer p, String style, boolean bigBurst) {
        // Every tracker (and the owner) plays the landing animation.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, FlightMessage.hardLand(p.getId(), style));

        ServerLevel level = p.serverLevel();
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, bigBurst ? 0.7f : 0.35f, 1.3f);

        if (!bigBurst) return; // animation yes, blast no

        // The box is a square of half-width 5. The distance check below trims it to a circle on
        // the XZ plane.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(SLAM_RADIUS, 2.0, SLAM_RADIUS),
                o -> o != p && o.isAlive())) {
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            if (e instanceof OwnableEntity ow && p.getUUID().equals(ow.getOwnerUUID())) continue;

            double dx = e.getX() - p.getX(), dz = e.getZ() - p.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > SLAM_RADIUS) continue;

            double falloff = 1.0 - (dist / SLAM_RADIUS); // 1 at center → 0 at edge
            // falloff is computed before this reset, so an entity at the center still gets the
            // full strength of 1.
            if (dist < 0.001) { dx = 1; dz = 0; dist = 1; } // standing on him: shove +X
            // With zero knockback resistance at 2.5 blocks, falloff is 0.5, push is 0.45 + 1.6 ×
            // 0.5 = 1.25, and lift is 0.55 × 0.75 ≈ 0.41. At the center the push is 2.05, and at
            // the edge it is 0.45. Full resistance scales the push by 0.3.
            double horiz = (0.45 + SLAM_PUSH * falloff) * (1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) * 0.7);

            Vec3 cur = e.getDeltaMovement();
            // This keeps 30% of the current horizontal speed and never lowers the upward speed.
            e.setDeltaMovement(
                    cur.x * 0.3 + (dx / dist) * horiz,
                    Math.max(cur.y, SLAM_LIFT * (0.5 + 0.5 * falloff)),
                    cur.z * 0.3 + (dz / dist) * horiz);
            e.hurtMarked = true;   // push to client
            e.hasImpulse = true;
        }
    }

    /** Push the authoritative state to the player and everyone tracking them. */
    private static void broadcast(ServerPlayer p, State st) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                FlightMessage.state(p.getId(), st.style, st.flying, st.sprint, st.dive, st.burn, st.diveVariant));
    }

    // ── Maintenance ──

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = STATES.get(p.getUUID());
        // Only authorized players who are flying need upkeep.
        if (st == null || !st.flying) return;

        // Zero fall distance every tick while flying.
        p.resetFallDistance();

        // A dead or spectating player can't keep flying: force a stop so watchers
        // don't keep a stale state.
        if (!p.isAlive() || p.isSpectator()) {
            // setFlying also clears the save tag and restores any mayfly it granted.
            setFlying(p, st, false);
            return;
        }

        // Slow re-sync of the owner's own state.
        if ((p.tickCount % 40) == 0)
            PacketDistributor.sendToPlayer(p, FlightMessage.state(p.getId(), st.style, true, st.sprint, st.dive, st.burn, st.diveVariant));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        State st = STATES.get(target.getUUID());
        // Only flying targets are sent, so a new viewer gets no packet for a grounded player.
        if (st != null && st.flying)
            PacketDistributor.sendToPlayer(viewer, FlightMessage.state(target.getId(), st.style, true, st.sprint, st.dive, st.burn, st.diveVariant));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Revoking also clears the save tag through setFlying, so flight is never resumed at the
        // next login after a death.
        if (event.getEntity() instanceof ServerPlayer p && STATES.containsKey(p.getUUID())) setAllowed(p, null);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The entry is removed without calling setFlying, so the save tag stays and resumeIfSaved
        // can restore flight at the next login.
        State st = STATES.remove(event.getEntity().getUUID());
        if (st == null) return;
        // This only undoes a mayfly that this class granted.
        if (st.grantedMayfly) event.getEntity().getAbilities().mayfly = event.getEntity().isCreative();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Persistent save tags are left in place; only the in-memory authorization is dropped.
        STATES.clear();
    }
}

package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.SkillFxMessage;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <p>
 * The Camara engine: the {@code Task}/{@code Run} runner (public so sibling Camara procedures can put their
 * in-flight tasks on the clock), the hold tracker, and the shared helpers — root fx messages, aim probes,
 * area sweeps, hits, roots and pins.
 * </p>
 */
public final class CamaraCore {

    /**
     * Must match the literal written by CamaraSelectProcedure, since alive() compares against this
     * to decide whether the player still bears the Camara.
     */
    public static final String CHARACTER = "CAMARA";

    // Root fx types sent with a grow message.
    public static final int T_SPIKE = 1, T_WALL = 2, T_JAVELIN = 3, T_BIND = 4, T_WINGS = 5,
            T_ARMS = 6, T_BEAST = 7, T_FOREST = 8, T_JFORM = 9, T_HOOK = 10;

    // State sub-codes of a grown root.
    public static final int S_END = 0, S_RELEASE = 1, S_PIN = 2, S_STICK = 3, S_PULL = 4,
            S_LOCK = 5, S_STRIKE = 6, S_BURN = 7, S_COLLAPSE = 8, S_FIRE = 9, S_FIRE_END = 10,
            S_SWING = 11;

    // Body pose codes.
    public static final int P_NONE = 0, P_POINT = 1, P_GUARD = 2, P_PUSH = 3, P_THROW = 4,
            P_BIND = 5, P_PULL = 6, P_WINGS = 7, P_WHIP1 = 8, P_WHIP2 = 9, P_WHIP3 = 10,
            P_CROWN = 11, P_SUMMON = 12, P_SPROUT = 13, P_GRAPPLE = 14, P_YANK = 15, P_FOREST = 16,
            P_POINT_L = 17, P_POINT_2 = 18, P_STOMP = 19, P_GRAPPLE_L = 20, P_GRAPPLE_OH = 21,
            P_GRAPPLE_OH_L = 22, P_YANK_L = 23,
            P_WATCH = 50;

    // Timings (ticks) and sizes of the skills.
    public static final int SPIKE_PRE = 5, SPIKE_UP = 3, SPIKE_HOLD = 16, SPIKE_DOWN = 10;
    public static final int WALL_UP = 8, WALL_BURST = 5, WALL_SINK = 14, WALL_MAX = 160;
    public static final double WALL_HALF_W = 2.7, WALL_H = 3.6;
    public static final int JAV_FORM = 10, JAV_LIFE = 50, JAV_PIN = 60, JAV_STICK = 40;
    public static final double JAV_SPEED = 2.6, JAV_GRAVITY = 0.025;
    public static final int BIND_UP = 6, BIND_TIME = 100, BIND_PULL_AT = 26, BIND_PULL_TIME = 24, BIND_SINK = 10;
    public static final int WINGS_OPEN = 8, WINGS_MAX = 80, WINGS_CLOSE = 10, SHOT_EVERY = 3;
    public static final int WHIP_LEN = 12, WHIP_HIT = 4, WHIP_SLAM_HIT = 7, WHIP_WINDOW = 22;
    public static final int CROWN_RISE = 44, CROWN_LOCK = 46, CROWN_STRIKE = 76, CROWN_HIT = 80, CROWN_RETRACT = 100, CROWN_SINK = 28;
    public static final int FOREST_CAGE = 12, FOREST_BURN = 60, FOREST_COLLAPSE = 95, FOREST_END = 125;

    static {
        // Handlers are registered only once this class loads, which is why init() exists as an
        // empty hook to force that load early.
        NeoForge.EVENT_BUS.register(CamaraCore.class);
    }

    /**
     * Server-thread state shared by every root; ids stay in 1..2000000000 and are never 0 or
     * negative.
     */
    private static int nextId = 1;
    private static final List<Run> RUNS = new ArrayList<>();
    // Hold tracking: uuid -> {last held tick, released flag}.
    private static final Map<UUID, long[]> HOLDS = new HashMap<>();

    private CamaraCore() {
    }

    /** Eager-load hook. */
    public static void init() {
    }

    // ---- root fx messages ----

    /** Grows a root fx of the given type and returns its fresh id (ids start from 1). */
    public static int grow(ServerLevel level, int type, Vec3 pos, Vec3 dir) {
        int id = nextId++;
        // Wraps back to 1 before int overflow, so a long-running server never hands out a negative
        // id.
        if (nextId > 2000000000)
            nextId = 1;
        SkillFx.play(level, (byte) -90, pos, dir, type, id);
        return id;
    }

    /** A changed state of a grown root. */
    public static void state(ServerLevel level, int id, Vec3 pos, Vec3 dir, int sub) {
        SkillFx.play(level, (byte) -91, pos, dir, sub, id);
    }

    /** Tether a victim to its root in the given slot. */
    public static void link(ServerLevel level, int id, LivingEntity victim, int slot) {
        SkillFx.play(level, (byte) -95, victim.position(), new Vec3(slot, 0, 0), victim.getId(), id);
    }

    /** Broadcast a visible body pose, packed as code * 1000 + duration (duration clamped to 0..999). */
    public static void pose(Player p, int code, int eta) {
        // Code and duration share one float: P_FOREST (16) with 40 ticks sends 16040. The clamp
        // keeps the duration from spilling into the code digits. P_WATCH at 50999 is still exact
        // in a float.
        SkillFx.play(p.level(), (byte) -92, p.position(), Vec3.ZERO, code * 1000.0F + Mth.clamp(eta, 0, 999), p.getId());
    }

    /** A root hit flash at a point. */
    public static void hitFx(ServerLevel level, Vec3 at, Vec3 dir, float intensity) {
        SkillFx.play(level, (byte) -94, at, dir, intensity, -1);
    }

    /** Plays a sound for everyone nearby in the player category. */
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- task runner (public so procedures publish their tasks) ----

    /** True if the player has a running task in the given slot. */
    public static boolean busy(Player p, String slot) {
        for (Run r : RUNS) {
            if (r.owner.equals(p.getUUID()) && r.slot.equals(slot))
                return true;
        }
        return false;
    }

    /** The first running task of the player in the given slot, or null. */
    public static Task task(Player p, String slot) {
        // Matches in insertion order. start() never rejects a second task in the same slot, so
        // this returns the oldest one.
        for (Run r : RUNS) {
            if (r.owner.equals(p.getUUID()) && r.slot.equals(slot))
                return r.task;
        }
        return null;
    }

    public interface Task {
        /** One server tick. @return true to keep ticking. */
        boolean tick();

        /** Cleanup when the task is cut short (fault or logout). Empty = nothing to clean. */
        default void stop() {
        }

        /** The task's charge state; -1 = no such readback. */
        default double charge() {
            return -1;
        }
    }

    /** Charge of the live task behind a slot (-1 = none). */
    public static double charge(Player p, String slot) {
        Task t = task(p, slot);
        return t == null ? -1 : t.charge();
    }

    private record Run(UUID owner, String slot, Task task) {
    }

    /** Puts a task on the clock. */
    public static void start(Player p, String slot, Task task) {
        // Adds unconditionally; one task per slot holds only if the caller checks busy() first.
        RUNS.add(new Run(p.getUUID(), slot, task));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty())
            return;
        // Iterates a copy so tasks may start new runs or be removed mid-pass. Runs added here
        // first tick on the next server tick.
        for (Run r : new ArrayList<>(RUNS)) {
            boolean go;
            try {
                // stop() is called only when tick() throws; a task that ends by returning false
                // must clean up inside tick().
                go = r.task.tick();
            } catch (RuntimeException ex) {
                go = false; // one task's fault must not take the whole clock
                try {
                    r.task.stop();
                } catch (RuntimeException ignored) {
                }
            }
            if (!go)
                RUNS.remove(r);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Hold state is dropped with the player, so a re-login starts unheld.
        HOLDS.remove(id);
        for (Run r : new ArrayList<>(RUNS)) {
            if (r.owner.equals(id)) {
                // Logout cuts tasks short, so stop() runs here, unlike a normal finish.
                r.task.stop();
                RUNS.remove(r);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The lists are static and outlive a stopped integrated server. Clearing them keeps runs
        // from a previous world from ticking in the next. stop() is not called and nextId keeps
        // counting.
        RUNS.clear();
        HOLDS.clear();
    }

    // ---- hold tracking ----

    /** Ticks a hold stays valid after the last held report. */
    private static final long RELEASE_GRACE = 10;

    public static void startHold(Player p) {
        // Index 0 is the last held game tick and index 1 is the released flag. A new press
        // replaces the array, which resets any earlier release.
        HOLDS.put(p.getUUID(), new long[] { p.level().getGameTime(), 0L });
        // tell the holding player's client to show the hold pose
        if (p instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp,
                    new SkillFxMessage((byte) -92, p.getId(),
                            (float) p.getX(), (float) p.getY(), (float) p.getZ(), 0, 0, 0,
                            50000f),
                    new CustomPacketPayload[0]);
    }

    public static boolean held(Player p) {
        long[] h = HOLDS.get(p.getUUID());
        // Holds stay valid for up to RELEASE_GRACE ticks after the last report. Pressed or
        // refreshed at tick 1000, this is true through 1010 and false from 1011, or at once after
        // a release.
        return h != null && h[1] == 0L && p.level().getGameTime() - h[0] <= RELEASE_GRACE;
    }

    public static void endHold(Player p) {
        HOLDS.remove(p.getUUID());
    }

    /** Hold transition reported by the client. */
    public static void onHold(Player p, boolean held) {
        long[] h = HOLDS.get(p.getUUID());
        // Reports without a startHold() are ignored, so the client alone cannot create a hold.
        if (h == null)
            return;
        if (held) {
            h[0] = p.level().getGameTime(); // refreshes the grace window
        } else {
            // Release is sticky: later held reports refresh h[0] but held() stays false until
            // startHold().
            h[1] = 1L; // released: persists until the next press
        }
    }

    // ---- shared helpers ----

    /** Can-target predicate for sweeps: foes only. */
    public static Predicate<LivingEntity> foe(Player p) {
        return e -> BoltCore.valid(p, e);
    }

    // ---- looking-position helpers ----

    /**
     * Where the player looks on the ground. Looking at an entity aims at its base; with no aim hit, the ground
     * {@code fallbackAhead} blocks ahead on the flat facing is used.
     */
    public static Vec3 aimPoint(Player p, double reach, double pad, double fallbackAhead, LivingEntity[] outEntity) {
        BoltCore.Aim aim = BoltCore.aim(p, reach, pad);
        ServerLevel level = (ServerLevel) p.level();
        Vec3 ground;
        if (aim != null) {
            // outEntity[0] is written only when the aim hits; on a miss it keeps whatever the
            // caller put there.
            if (outEntity != null)
                outEntity[0] = aim.entity();
            Vec3 c = aim.point();
            ground = aim.entity() != null
                    ? BoltCore.ground(level, c.x, c.z, aim.entity().getY() + 0.5)
                    : BoltCore.ground(level, c.x, c.z, c.y + 0.5);
        } else {
            // Fallback ground probe starts one block above the feet at the point fallbackAhead
            // blocks along the flat facing.
            Vec3 hz = flat(p).scale(fallbackAhead).add(p.position());
            ground = BoltCore.ground(level, hz.x, hz.z, p.getY() + 1.0);
        }
        return ground;
    }

    /** Horizontal facing (flat look). */
    public static Vec3 flat(Player p) {
        Vec3 look = p.getLookAngle();
        Vec3 hz = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so facing comes from yaw
        // instead. Yaw 0 gives (0, 0, 1).
        if (hz.lengthSqr() < 1.0E-6) {
            float yaw = p.getYRot() * Mth.DEG_TO_RAD;
            return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        return hz.normalize();
    }

    /**
     * Foes standing within a cylinder around a point: |horizontal| &lt;= {@code radius}, body band within
     * [center.y - down, center.y + up].
     */
    public static List<LivingEntity> around(Player p, Vec3 center, double radius, double down, double up) {
        ServerLevel level = (ServerLevel) p.level();
        List<LivingEntity> out = new ArrayList<>();
        // The search box is padded by one block; the exact test below decides membership.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(
                center.x - radius - 1, center.y - down - 1, center.z - radius - 1,
                center.x + radius + 1, center.y + up + 1, center.z + radius + 1), foe(p))) {
            AABB bb = e.getBoundingBox();
            // Distance is measured to the nearest point of the bounding box, not the entity's
            // centre, so wide mobs count once their edge enters the radius. Example: centre x = 0,
            // box minX = 2.5 gives nx = 2.5.
            double nx = Mth.clamp(center.x, bb.minX, bb.maxX) - center.x;
            double nz = Mth.clamp(center.z, bb.minZ, bb.maxZ) - center.z;
            if (nx * nx + nz * nz <= radius * radius && bb.maxY >= center.y - down && bb.minY <= center.y + up)
                out.add(e);
        }
        return out;
    }

    /** No block between {@code from} and {@code to}. */
    public static boolean clear(Player p, Vec3 from, Vec3 to) {
        return p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.BLOCK;
    }

    /** Victim reactions follow mob weight; aerial lifts scale only upward so launchers stay launchers. */
    public static boolean hit(Player p, LivingEntity victim, float damage, Vec3 dir, double shove, double lift, int fire) {
        // Clears the damage cooldown so hits on consecutive ticks all land.
        victim.invulnerableTime = 0;
        // A refused hurt applies no knockback, lift or fire.
        if (!victim.hurt(p.damageSources().playerAttack(p), damage))
            return false;
        p.setLastHurtMob(victim);
        double mass = LuminexSkillMovement.knockbackScale(victim);
        if (shove > 0 && dir.horizontalDistanceSqr() > 1.0E-6)
            victim.knockback(shove * mass, -dir.x, -dir.z);
        if (lift != 0) {
            Vec3 v = victim.getDeltaMovement();
            // Positive lift cancels any fall and scales with mass. With v.y = -0.4, lift 0.5 and
            // mass 0.8, the result is 0.4. Negative lift is set as given, unscaled.
            victim.setDeltaMovement(v.x, lift > 0 ? Math.max(v.y, 0) + lift * mass : lift, v.z);
        }
        // Flags the velocity change for sending to clients.
        victim.hurtMarked = true;
        if (fire > 0 && !victim.fireImmune())
            victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), fire));
        return true;
    }

    /** Root = no movement: horizontal velocity cut, plus a short strong slowness. */
    public static void root(LivingEntity victim) {
        Vec3 v = victim.getDeltaMovement();
        // Falling continues while upward motion is removed.
        victim.setDeltaMovement(0, Math.min(v.y, 0), 0);
        victim.hurtMarked = true;
        // Six ticks of Slowness VI with no particles or icon; repeat calls keep the root up.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6, 5, false, false, false));
        if (victim instanceof Mob m)
            m.getNavigation().stop();
    }

    /** Pinned: hold an entity at an exact point. */
    public static void holdAt(LivingEntity e, Vec3 at) {
        e.setDeltaMovement(Vec3.ZERO);
        // Reset so a victim pinned in the air takes no fall damage from the pinned height.
        e.fallDistance = 0;
        // A player's position is driven by its client, so it must be teleported through the
        // connection. setPos alone would be overwritten.
        if (e instanceof ServerPlayer sp)
            sp.connection.teleport(at.x, at.y, at.z, sp.getYRot(), sp.getXRot());
        else
            e.setPos(at.x, at.y, at.z);
        e.hurtMarked = true;
        if (e instanceof Mob m)
            m.getNavigation().stop();
    }

    /** True if the player still bears the Camara (live, right character). */
    public static boolean alive(Player p) {
        return p.isAlive() && !p.isRemoved() && !p.isSpectator() && CHARACTER.equals(SkillUse.character(p));
    }
}

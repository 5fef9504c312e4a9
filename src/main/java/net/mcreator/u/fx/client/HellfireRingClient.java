package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.fx.HellfireAimMessage;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.HellfireRingShape;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client side of Hellfire Ring: the ring mark on the cast surface, the lava column on
 *  eruption, the burst and the fading aftermath. This class owns its particles, sound
 *  and light. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class HellfireRingClient {

    private HellfireRingClient() {}

    /** Phases on one client record. PARKED is not one of them: a parked record sits in
     *  PARKED owning its sound while its id holds a fresh state. */
    private static final int PRE = -1, MARK = 0, COLUMN = 1, AFTER = 6, DONE = 9;

    // ── Curves + palette ────────────────────────────────────────────────────────────
    /** Arm raise and lower steps per tick. */
    private static final float RAISE_IN = 0.25f, RAISE_OUT = 0.10f;
    /** A predicted start is dropped if no confirmation arrives within this many ticks. */
    private static final int PREDICT_TIMEOUT = 20;
    private static final int HEARTBEAT_TICKS = 4;
    /** No authoritative state packet within this many ticks ends the mark. */
    private static final int SYNC_TIMEOUT = 40;
    /**
     * Size of one pixel of the marker grid.
     */
    private static final double PX = 1.0 / 16.0;
    /** Half width of the marker band, pixels. */
    private static final int BAND = 2;
    /** Marker palettes, ramped from the start to the end of the shrink. */
    private static final float[][] FILL = {{1f, 0.84f, 0.27f}, {1f, 0.52f, 0.12f}, {0.86f, 0.13f, 0.05f}};
    private static final float[][] HOT = {{1f, 0.97f, 0.74f}, {1f, 0.80f, 0.42f}, {1f, 0.45f, 0.28f}};
    private static final float[][] EDGE = {{0.29f, 0.09f, 0.02f}, {0.27f, 0.06f, 0.02f}, {0.22f, 0.02f, 0.02f}};
    /** Offset of the marker quads above the surface, against Z-fighting. */
    private static final float LIFT = 0.04f;
    private static final int COL_CARDS = 80, CROWN_CARDS = 10;
    /**
     * LAVA_TICKS keeps the arm raised and lava blobs coming at the start of the column;
     * AFTER_TICKS sets the length of the aftermath and its fade.
     */
    private static final int LAVA_TICKS = 14, AFTER_TICKS = 160;
    /** First light stream id; each ring uses 4 slots: 3 column segments + 1 at the base. */
    private static final int LIGHT_BASE = 3_100_000;

    private static final class Ring {
        final int id;
        int phase = PRE, age, key = -1, heartbeat, sinceSync, afterAge, eruptAge;
        boolean local;
        /** Start confirmed by the server. An unconfirmed record past
         *  {@link #PREDICT_TIMEOUT} is dropped. */
        boolean confirmed;
        boolean releaseSent, released;
        int markAge; // counted locally; a late sync seeds it
        /** Latest authoritative pose from the server. */
        Vec3 netC; Direction netN;
        // surface
        Vec3 pos, prevPos, normalVec = new Vec3(0, 1, 0), uAxis = new Vec3(1, 0, 0), vAxis = new Vec3(0, 0, 1);
        Direction dir = Direction.UP;
        /** Ring outline points, sampled around the circle. */
        Vec3[] pts = new Vec3[64];
        boolean hasPts;
        // column
        Vec3 colBase; double colLen;
        /** Arm raise envelope, 0..1. */
        float raise, raiseO;
        /** Player lift envelope, 0..1. */
        float lift, liftO;
        SearingLanceClient.LoopSound colSound;
        final int light;
        /**
         * Stream ids wrap after 200,000 rings. The first ring gets stream 3,100,000 and light
         * slots 12,400,000..12,400,003; the largest stream, 3,299,999, still fits stream*4 in an
         * int.
         */
        Ring(int id) { this.id = id; light = LIGHT_BASE + (nextLight++ % 200_000); }

        void surface(Vec3 normal) {
            dir = Direction.getNearest(normal.x, normal.y, normal.z);
            normalVec = HellfireRingShape.nv(dir);
            Vec3[] ax = HellfireRingShape.basis(dir);
            uAxis = ax[0]; vAxis = ax[1];
        }
        /**
         * With no previous position the current one is used.
         */
        Vec3 center(float pt) { return prevPos == null ? pos : prevPos.lerp(pos, pt); }
        /**
         * markAge has already been incremented this tick, so one is subtracted before the partial
         * tick is added. For example, markAge 10 at pt 0.5 gives 9.5. The result never drops below
         * 0.
         */
        float markAge(float pt) { return Math.max(0f, markAge - 1 + pt); }
    }

    /**
     * Keyed by entity id, holding at most one live record per player.
     */
    private static final Map<Integer, Ring> RINGS = new HashMap<>();
    /** Rings displaced from their id while their column or aftermath still runs; they
     *  finish on their own. */
    private static final List<Ring> PARKED = new ArrayList<>();
    private static int nextLight;
    private static long ticks;
    private static ClientLevel lastLevel;
    /**
     * The array index is the key number stored in Ring.key.
     */
    private static KeyMapping[] holdKeys;

    /**
     * Only a column or aftermath is kept running after losing its id. Any other phase just has its
     * sound stopped and is dropped.
     */
    private static void park(Ring r) {
        if (r == null) return;
        if (r.phase == COLUMN || r.phase == AFTER) PARKED.add(r);
        else stop(r);
    }

    // ── External hooks ──────────────────────────────────────────────────────────────

    /** Eased 0..1 arm raise. */
    public static float armRaise(int playerId, float pt) {
        Ring r = RINGS.get(playerId);
        return r == null ? 0f : Mth.lerp(pt, r.raiseO, r.raise);
    }

    /** Eased 0..1 player lift. */
    public static float lift(int playerId, float pt) {
        Ring r = RINGS.get(playerId);
        return r == null ? 0f : Mth.lerp(pt, r.liftO, r.lift);
    }

    public static boolean active(int playerId) { return RINGS.containsKey(playerId); }

    /** Where the arms point: the column base once erupted, else the mark's center, else
     *  six blocks ahead of the eyes. */
    public static Vec3 armTarget(Player player, float pt) {
        Ring r = RINGS.get(player.getId());
        if (r == null) return null;
        if (r.colBase != null) return r.colBase;
        Vec3 c = r.pos == null ? null : r.center(pt);
        return c != null ? c : player.getEyePosition(pt).add(player.getViewVector(pt).scale(6));
    }

    public static float strain(int playerId, float pt) {
        Ring r = RINGS.get(playerId);
        // 15 ticks is the same age at which the marker's core starts marching.
        if (r == null || r.phase != MARK || r.markAge(pt) < 15.0f) return 0f;
        return 0.35f;
    }

    // ── Predicted start ─────────────────────────────────────────────────────────────

    /** Starts a provisional local ring the tick the key fires. A ring that is still
     *  pending or marking is left alone. */
    public static void predictStart(Player player, int key) {
        Ring old = RINGS.get(player.getId());
        // PRE and MARK records are never replaced here, so pressing the key again while a ring is
        // pending or marking does nothing.
        if (old != null && old.phase != DONE && old.phase != AFTER && old.phase != COLUMN) return;
        Ring r = new Ring(player.getId());
        r.local = true;
        r.key = key;
        park(old);
        RINGS.put(player.getId(), r);
    }

    private static void stop(Ring r) {
        if (r != null && r.colSound != null) r.colSound.done = true;
    }

    /**
     * A pending or marking record is returned as is, so a confirmation adopts the local prediction
     * and keeps its key, local flag and raise. Any other record is parked or stopped, and a new
     * one takes the id.
     */
    private static Ring fresh(int id) {
        Ring old = RINGS.get(id);
        if (old != null && old.phase != DONE && old.phase != AFTER && old.phase != COLUMN) return old;
        park(old);
        Ring r = new Ring(id);
        Minecraft mc = Minecraft.getInstance();
        r.local = mc.player != null && mc.player.getId() == id;
        RINGS.put(id, r);
        return r;
    }

    /** Authoritative mark start (replaces a provisional prediction). */
    public static void onCast(int id, Vec3 c, Vec3 normal) {
        Ring r = fresh(id);
        r.confirmed = true;
        r.phase = MARK;
        r.markAge = 0;
        r.surface(normal);
        // prevPos equals pos, so the first frame does not interpolate from an older location.
        r.netC = c; r.prevPos = c; r.pos = c;
        r.netN = r.dir; r.sinceSync = 0;
        recompute(r);
    }

    /** Authoritative mark state; starts the mark if this client missed the cast. */
    public static void onSync(int id, Vec3 c, Vec3 normal, float age) {
        Ring r = RINGS.get(id);
        // A ring whose column already erupted ignores mark syncs.
        if (r != null && r.phase == COLUMN) return;
        // Here r is null, or a PRE, DONE or AFTER record. fresh reuses a PRE prediction and
        // replaces the rest.
        if (r == null || r.phase != MARK) {
            r = fresh(id);
            r.confirmed = true;
            r.phase = MARK;
            r.markAge = Math.round(age);
            // The arm is set to full without easing in.
            r.raiseO = r.raise = 1f; // a late join starts with the arm already raised
            r.surface(normal);
            r.prevPos = c; r.pos = c;
        }
        r.sinceSync = 0;
        r.netC = c;
        r.netN = Direction.getNearest(normal.x, normal.y, normal.z);
    }

    /** Rebuilds the ring outline at the snapped center and the current radius. */
    private static void recompute(Ring r) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || r.pos == null) return;
        HellfireRingShape.ring(level, snap(r, r.pos), r.dir, HellfireRingShape.radius(r.markAge), r.pts);
        r.hasPts = true;
    }

    /** Snaps the in-plane coordinates to the pixel grid. */
    private static Vec3 snap(Ring r, Vec3 p) {
        // Rounds each in-plane component to 1/16 block; for example, 3.03 becomes 48.48 pixels,
        // rounds to 48 and gives 3.0. The normal component is kept exact. Rebuilding the point
        // from these three components assumes the axes are orthonormal.
        double u = Math.round(p.dot(r.uAxis) / PX) * PX, v = Math.round(p.dot(r.vAxis) / PX) * PX;
        return r.uAxis.scale(u).add(r.vAxis.scale(v)).add(r.normalVec.scale(p.dot(r.normalVec)));
    }

    // ── Erupt / fizzle / hit ────────────────────────────────────────────────────────

    /** Column start. */
    public static void onErupt(int id, Vec3 base, Vec3 normal, float len) {
        Ring r = RINGS.get(id);
        if (r == null || r.phase == DONE || r.phase == AFTER || r.phase == COLUMN) r = fresh(id);
        r.surface(normal);
        r.colBase = base; r.colLen = len;
        r.phase = COLUMN;
        r.eruptAge = 0;
        // With hasPts false the render loop no longer draws the mark.
        r.hasPts = false; // the mark is no longer drawn
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no burst and no loop sound.
        if (level != null) burst(level, r);
    }

    /** Fizzle: a few sparks and a puff of smoke. */
    public static void onFizzle(int id, Vec3 pos, boolean wet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // At the caster's fist when the caster is known, else at the given spot.
        Vec3 at = pos;
        // A negative id means there is no caster; the given position is used as is.
        Entity e = id >= 0 ? level.getEntity(id) : null;
        if (e instanceof Player p) {
            Minecraft mc = Minecraft.getInstance();
            at = FlameHands.fistWorld(p, p == mc.player && mc.options.getCameraType().isFirstPerson(), false);
        }
        Ring r = id >= 0 ? RINGS.get(id) : null;
        // PRE and MARK both sort at or below MARK, so a fizzle ends either one; a column or
        // aftermath keeps running.
        if (r != null && r.phase <= MARK) r.phase = DONE;
        RandomSource rng = level.random;
        for (int i = 0; i < 5; i++)
            spark(level, at, new Vec3((rng.nextDouble() - 0.5) * 0.12, 0.04 + rng.nextDouble() * 0.08,
                    (rng.nextDouble() - 0.5) * 0.12));
        FireFx.smoke(level, at, new Vec3(0, 0.03, 0), 0.5f);
    }

    /** Flame burst at a hit point. */
    public static void onHit(Vec3 pos, Vec3 dir, boolean column) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        RandomSource rng = level.random;
        for (int i = 0; i < 10; i++) {
            Vec3 at = pos.add((rng.nextDouble() - 0.5) * 0.6, (rng.nextDouble() - 0.5) * 0.8,
                    (rng.nextDouble() - 0.5) * 0.6);
            Vec3 vel = dir.scale(0.35).add((rng.nextDouble() - 0.5) * 0.06,
                    0.05 + rng.nextDouble() * 0.06, (rng.nextDouble() - 0.5) * 0.06);
            FireFx.streamFlame(level, at, vel, rng.nextFloat(), 0.9f, null).expireSoon(8 + rng.nextInt(6));
        }
    }

    public static void clear() {
        ClientLevel level = Minecraft.getInstance().level;
        // Lights of both active and parked rings are cleared before the collections are emptied.
        for (Ring r : RINGS.values()) { stop(r); if (level != null) FireLight.clearStream(level, lights(r)); }
        for (Ring r : PARKED) { stop(r); if (level != null) FireLight.clearStream(level, lights(r)); }
        RINGS.clear(); PARKED.clear();
    }
    /** The ring's light stream id; its slots are stream*4 .. stream*4+3. */
    private static int lights(Ring r) { return r.light; }

    // ── Tick ────────────────────────────────────────────────────────────────────────

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // This runs before the pause check, so switching or leaving a level drops every ring and
        // its lights even while paused.
        if (level != lastLevel) { clear(); lastLevel = level; }
        if (level == null || mc.isPaused() || !Fx.ready()) return;
        // ticks advances only while some ring exists; it drives the marching gaps and the flame
        // card phases.
        if (RINGS.isEmpty() && PARKED.isEmpty()) return;
        ticks++;
        Iterator<Ring> it = RINGS.values().iterator();
        while (it.hasNext()) {
            Ring r = it.next();
            if (tick(mc, level, r)) { stop(r); FireLight.clearStream(level, lights(r)); it.remove(); }
        }
        it = PARKED.iterator();
        while (it.hasNext()) {
            Ring r = it.next();
            if (tick(mc, level, r)) { stop(r); FireLight.clearStream(level, lights(r)); it.remove(); }
        }
    }

    /** @return true when the ring is finished. */
    private static boolean tick(Minecraft mc, ClientLevel level, Ring r) {
        r.age++;
        Entity e = level.getEntity(r.id);
        // A missing or dead entity leaves owner null, which stops key watching and local steering.
        Player owner = e instanceof Player p && p.isAlive() ? p : null;
        // Only the local owner watches its own hold key.
        if (r.local && owner != null && owner == mc.player && r.phase <= MARK && !r.released) watchKey(r);
        switch (r.phase) {
            // A confirmed ring never stays in PRE, since confirmation sets MARK.
            case PRE -> { if (!r.confirmed && r.age > PREDICT_TIMEOUT) r.phase = DONE; }
            case MARK -> {
                // No state packet for SYNC_TIMEOUT ticks and the mark ends.
                if (++r.sinceSync > SYNC_TIMEOUT) { r.phase = DONE; break; }
                r.markAge++;
                // The previous position is kept before moving, so center(pt) interpolates from
                // last tick's spot to this tick's.
                r.prevPos = r.pos;
                if (r.local && owner != null && owner == mc.player) {
                    if (!r.released) {
                        HellfireRingShape.Aim t = HellfireRingShape.steerAim(level, owner, r.pos, r.dir);
                        if (t != null) {
                            HellfireRingShape.Surf s = HellfireRingShape.steer(level, r.pos, r.dir, t);
                            // A face change or a jump of more than 3 blocks (squared distance 9)
                            // resets prevPos, so the mark snaps to its new place instead of
                            // sliding across the gap during render interpolation.
                            if (s.normal() != r.dir) r.surface(Vec3.atLowerCornerOf(s.normal().getNormal()));
                            if (s.normal() != r.dir || s.pos().distanceToSqr(r.pos) > 9) r.prevPos = s.pos();
                            r.pos = s.pos();
                        }
                        // Sent every tick until release, even when steerAim finds no new target.
                        HellfireAimMessage.send(r.pos, r.dir);
                    }
                } else if (r.netC != null) {
                    if (r.netN != null && r.netN != r.dir) r.surface(Vec3.atLowerCornerOf(r.netN.getNormal()));
                    if ((r.netN != null && r.netN != r.dir) || r.netC.distanceToSqr(r.pos) > 9) r.prevPos = r.netC;
                    r.pos = r.netC;
                }
                recompute(r);
            }
            case COLUMN -> {
                r.eruptAge++;
                columnTick(level, r);
                // After 32 ticks the column gives way to the aftermath, and its loop sound is
                // stopped.
                if (r.eruptAge >= 32) { r.phase = AFTER; stop(r); }
            }
            case AFTER -> { r.afterAge++; aftermath(level, r); }
        }
        arm(r);
        // Finished once the phase has ended and the arm is fully lowered.
        return (r.phase == DONE || (r.phase == AFTER && r.afterAge > AFTER_TICKS)) && r.raise <= 0f;
    }

    /** Raise while the ring lives, lower once released. prev/now always advance. */
    private static void arm(Ring r) {
        r.raiseO = r.raise; r.liftO = r.lift;
        // Raise takes 4 ticks to reach full at 0.25 per tick. It holds through PRE, MARK and the
        // first 14 column ticks, then lowers over 10 ticks.
        boolean up = r.phase == PRE || r.phase == MARK
                || (r.phase == COLUMN && r.eruptAge < LAVA_TICKS);
        r.raise = up ? Math.min(1f, r.raise + RAISE_IN) : Math.max(0f, r.raise - RAISE_OUT);
        float want = r.phase == COLUMN || r.phase == AFTER ? 1f : 0f;
        // Lift rises 0.45 per tick during column and aftermath (0.45, 0.9, 1), then falls 0.1 per
        // tick.
        r.lift = want > r.lift ? Math.min(want, r.lift + 0.45f)
                : Math.max(want, r.lift - 0.1f);
    }

    // ── Phase tick bodies ───────────────────────────────────────────────────────────

    private static final double RING_R = 1.8;

    /** Eruption burst: explosion, shock ring, flames, lava blobs, heated ground and the
     *  column's loop sound. */
    private static void burst(ClientLevel level, Ring r) {
        RandomSource rng = level.random;
        Vec3 c = r.colBase;
        FireFx.explosion(level, c, r.normalVec, 1.4f);
        FxRecipes.shockRing(level, c.x, c.y, c.z, r.normalVec, 0.4f, 5f, 12, 0.6f, 0);
        for (int i = 0; i < Fx.count(level, 28); i++) {
            // The square root of the random value spreads the points evenly over the disc's area
            // instead of bunching them at the center.
            double ang = rng.nextDouble() * Math.PI * 2, rad = Math.sqrt(rng.nextDouble()) * RING_R * 0.8;
            Vec3 e = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
            Vec3 vel = r.normalVec.scale(1.0 + rng.nextDouble() * 0.6).add(e.scale(0.08 + rng.nextDouble() * 0.10));
            FireFx.streamFlame(level, c.add(e.scale(rad)).add(r.normalVec.scale(0.2)), vel,
                    rng.nextFloat(), 1.2f + rng.nextFloat() * 0.4f, null);
        }
        for (int i = 0; i < Fx.count(level, 14); i++) lavaBlob(level, r, rng, 0.55 + rng.nextDouble() * 0.45);
        // Heat the ground under the column.
        heatFootprint(level, r, c, 2.3, 1.0f, 0.0038461538f, 0.30f);
        Minecraft mc = Minecraft.getInstance();
        // The loop sound sits at the point on the column nearest the camera.
        Ring cur = r;
        r.colSound = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING, () -> {
            if (cur.phase != COLUMN || cur.colBase == null) return null;
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Projects the camera onto the column axis and clamps it to the column. For example, a
            // camera 5 blocks above the base of a 12-block column puts the sound at 5; a camera
            // below the base puts it at 0. Returning null once the phase leaves COLUMN ends the
            // sound's position.
            double t = Mth.clamp(cam.subtract(cur.colBase).dot(cur.normalVec), 0, cur.colLen);
            return cur.colBase.add(cur.normalVec.scale(t));
        }, () -> 1.3f, () -> 0.42f);
        mc.getSoundManager().play(r.colSound);
    }

    /** One lava droplet thrown up from the column base. */
    private static void lavaBlob(ClientLevel level, Ring r, RandomSource rng, double up) {
        double ang = rng.nextDouble() * Math.PI * 2;
        Vec3 e = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
        Vec3 at = r.colBase.add(e.scale(rng.nextDouble() * RING_R * 0.6)).add(r.normalVec.scale(0.3));
        Vec3 vel = r.normalVec.scale(up).add(e.scale(0.12 + rng.nextDouble() * 0.20));
        BlockState lava = Blocks.LAVA.defaultBlockState();
        float s = 0.06f + rng.nextFloat() * 0.07f;
        Fx.block(level, at.x, at.y, at.z, lava, 0.35f).velocity(vel.x, vel.y, vel.z)
                .physics(0.98, 0.055).size(s, s * 0.8f).life(30 + rng.nextInt(20)).emissive(true).collide()
                .spawn();
    }

    /** Per-tick column particles and lights. */
    private static void columnTick(ClientLevel level, Ring r) {
        RandomSource rng = level.random;
        Vec3 c = r.colBase;
        double age = r.eruptAge, top = HellfireRingShape.columnGrow(age) * r.colLen,
                base = HellfireRingShape.columnBase(age) * r.colLen;
        float lod = FxRecipes.lod(c.x, c.z);
        // Flames and lava rise from the base only while the column still touches it.
        boolean fueled = base <= 0;
        if (fueled) {
            for (int i = 0; i < Fx.count(level, 14 * lod + 3); i++) {
                double ang = rng.nextDouble() * Math.PI * 2, rad = Math.sqrt(rng.nextDouble()) * RING_R * 0.85;
                Vec3 e = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
                Vec3 vel = r.normalVec.scale(0.85 + rng.nextDouble() * 0.5).add(e.scale((rng.nextDouble() - 0.3) * 0.08));
                FireFx.streamFlame(level, c.add(e.scale(rad)).add(r.normalVec.scale(0.15)), vel,
                        rng.nextFloat(), 1.1f + rng.nextFloat() * 0.45f, null);
            }
            if (r.eruptAge < LAVA_TICKS && rng.nextFloat() < 0.9f * lod)
                lavaBlob(level, r, rng, 0.5 + rng.nextDouble() * 0.5);
        }
        Vec3 tip = c.add(r.normalVec.scale(top));
        // A short column is capped: flames spread sideways under the cap; an open column
        // puffs smoke at its top.
        boolean blocked = r.colLen < 10.5;
        if (HellfireRingShape.crown(age) > 0.3) {
            if (blocked) { // capped: flames spread under the ceiling
                for (int i = 0; i < Fx.count(level, 6 * lod); i++) {
                    double ang = rng.nextDouble() * Math.PI * 2;
                    Vec3 e = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
                    FireFx.streamFlame(level, tip.add(e.scale(1.08)).subtract(r.normalVec.scale(0.3)),
                            e.scale(0.45 + rng.nextDouble() * 0.25), rng.nextFloat(), 1.0f, null)
                            .expireSoon(12 + rng.nextInt(6));
                }
            } else if (rng.nextFloat() < 0.8f * lod) { // open sky: wide rolling smoke
                double ang = rng.nextDouble() * Math.PI * 2;
                Vec3 v = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
                FireFx.smoke(level, tip.add(v.scale(1.26)), v.scale(0.08 + rng.nextDouble() * 0.06)
                        .add(0, 0.06, 0), 2.2f + rng.nextFloat());
            }
        }
        if (rng.nextFloat() < 0.7f * lod) // embers along the column
            FireFx.ember(level, c.add(r.normalVec.scale(base + rng.nextDouble() * (top - base))),
                    r.normalVec.scale(0.3 + rng.nextDouble() * 0.3).add((rng.nextDouble() - 0.5) * 0.25,
                            (rng.nextDouble() - 0.5) * 0.1, (rng.nextDouble() - 0.5) * 0.25));
        int stream = lights(r);
        for (int s = 0; s < 3; s++) { // 3 segments spanning the current column
            // Each light sits at the middle of one third of the current span; base 0 and top 9
            // give 1.5, 4.5 and 7.5. The segment lights are removed while the span is 0.5 blocks
            // or less.
            double t = base + (top - base) * (s + 0.5) / 3;
            FireLight.set(level, stream * 4 + s, top - base > 0.5 ? c.add(r.normalVec.scale(t)) : null, 15);
        }
        FireLight.set(level, stream * 4 + 3, c.add(r.normalVec.scale(0.8)), fueled ? 15 : 10);
    }

    /** Fading smoke, small flames and embers at the column base, the extinguish hiss and
     *  a dimming light. */
    private static void aftermath(ClientLevel level, Ring r) {
        if (r.colBase == null) return;
        RandomSource rng = level.random;
        // k falls linearly from 1 to 0 over the aftermath; at afterAge 80 it is 0.5.
        float k = 1f - Math.min(1f, r.afterAge / (float) AFTER_TICKS); // dies out across the stage
        double ang = rng.nextDouble() * Math.PI * 2, rad = Math.sqrt(rng.nextDouble()) * RING_R;
        Vec3 at = r.colBase.add(r.uAxis.scale(Math.cos(ang) * rad)).add(r.vAxis.scale(Math.sin(ang) * rad))
                .add(r.normalVec.scale(0.1));
        if (rng.nextFloat() < 0.5f * k) // smoke
            FireFx.smoke(level, at, r.normalVec.scale(0.02).add(0, 0.03, 0), 1.0f + rng.nextFloat() * 0.6f);
        if (r.afterAge < 60 && rng.nextFloat() < 0.4f * k) // small flames early on
            FireFx.streamFlame(level, at, r.normalVec.scale(0.05 + rng.nextDouble() * 0.05),
                    rng.nextFloat(), 0.5f, null).expireSoon(8 + rng.nextInt(6));
        if (rng.nextFloat() < 0.08f * k) // glow dots rising through the dying smoke
            FireFx.ember(level, at, r.normalVec.scale(0.12).add((rng.nextDouble() - 0.5) * 0.08, 0.05,
                    (rng.nextDouble() - 0.5) * 0.08));
        // Hiss once as the column dies.
        if (r.afterAge == 1)
            level.playLocalSound(r.colBase.x, r.colBase.y, r.colBase.z, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 1f, 0.5f, false);
        // The base light shows for afterAge below 112 (k > 0.3), at level 9 for afterAge below 56
        // (k > 0.65), and at level 6 in between.
        FireLight.set(level, lights(r) * 4, k > 0.3f ? r.colBase.add(r.normalVec.scale(0.6)) : null,
                k > 0.65f ? 9 : 6);
        // The column segment slots are cleared every aftermath tick.
        for (int s = 1; s < 4; s++) FireLight.set(level, lights(r) * 4 + s, null, 0);
    }

    /** Short ember streak. */
    private static void spark(ClientLevel level, Vec3 at, Vec3 vel) {
        RandomSource rng = level.random;
        Fx.streak(level, at.x, at.y, at.z).velocity(vel.x, vel.y, vel.z).physics(0.94, 0.025)
                .size(0.02f, 0.014f).stretch(2f, 1f).life(6 + rng.nextInt(8)).fade(0f, 0.4f)
                .color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2],
                        FireFx.EMBER[0], FireFx.EMBER[1], FireFx.EMBER[2]).slideCollide(0.04f).spawn();
    }

    /** Heats the solid blocks under a disc around {@code c}, hotter at the center. */
    private static void heatFootprint(ClientLevel level, Ring r, Vec3 c, double extent,
                                      float heat, float cool, float fx) {
        // Walks whole-block offsets along u and v. An extent of 2.3 gives offsets -3..3, keeping
        // those within 2.3 of the center.
        int ext = (int) Math.ceil(extent);
        for (int i = -ext; i <= ext; i++)
            for (int j = -ext; j <= ext; j++) {
                double rad = Math.sqrt(i * i + j * j);
                if (rad > extent) continue;
                Vec3 s = HellfireRingShape.surfaceAt(level, c.add(r.uAxis.scale(i)).add(r.vAxis.scale(j)), r.normalVec);
                if (s == null) continue;
                // Steps 0.05 against the normal to land in the block behind the surface point.
                BlockPos pos = BlockPos.containing(s.subtract(r.normalVec.scale(0.05)));
                if (level.getBlockState(pos).isAir()) continue;
                // Heat falls from the full value at the center to 0.55 of it at the edge.
                float h = heat * (float) (1 - 0.45 * rad / extent); // hotter at the core
                SearingLanceClient.heatBlock(pos, h, cool, fx);
            }
    }

    // ── Key watch + heartbeat ───────────────────────────────────────────────────────

    private static void watchKey(Ring r) {
        // Resolved lazily.
        if (holdKeys == null) holdKeys = new KeyMapping[]{UModKeyMappings.X_SKILL,
                UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL, UModKeyMappings.G_SKILL,
                UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
        // The key is unknown when the server created the ring. Only a single held key is adopted;
        // the heartbeat still goes out while the key is being waited for.
        if (r.key < 0 || r.key >= holdKeys.length) {
            // Adopt the one held key; while several are held, wait.
            int found = -1;
            for (int i = 0; i < holdKeys.length; i++) if (holdKeys[i].isDown())
                if (found >= 0) return; else found = i;
            if (found >= 0) r.key = found;
            heartbeat(r);
            return;
        }
        // Key up: tell the server once, then stop steering.
        if (!holdKeys[r.key].isDown() && r.age >= 2) {
            if (!r.releaseSent) { r.releaseSent = true; SkillHoldMessage.send(SkillHoldMessage.HELLFIRE, false); }
            r.released = true;
            return;
        }
        heartbeat(r);
    }

    /** While held, tells the server every {@link #HEARTBEAT_TICKS} ticks. */
    private static void heartbeat(Ring r) {
        // The first message goes out on the fourth call, then every fourth call after that.
        if (++r.heartbeat >= HEARTBEAT_TICKS) { r.heartbeat = 0; SkillHoldMessage.send(SkillHoldMessage.HELLFIRE, true); }
    }

    // ── Render ──────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // && binds tighter than ||, so this reads "both collections empty, or Fx not ready".
        if (RINGS.isEmpty() && PARKED.isEmpty() || !Fx.ready()) return;
        // The render loop works on a snapshot of active and parked rings.
        List<Ring> all = new ArrayList<>(RINGS.values());
        all.addAll(PARKED);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f ld = camera.getLeftVector(), uvv = camera.getUpVector();
        // The left vector negated gives the right vector for the billboards.
        Vector3f right = new Vector3f(-ld.x(), -ld.y(), -ld.z()), up = new Vector3f(uvv.x(), uvv.y(), uvv.z());
        PoseStack ps = event.getPoseStack();
        Matrix4f pose = ps.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float time = ticks + pt;
        boolean marks = false, columns = false;
        for (Ring r : all) {
            marks |= r.phase == MARK && r.hasPts;
            columns |= r.phase == COLUMN && r.colBase != null;
        }
        if (marks) {
            RenderType flat = RenderType.debugQuads();
            VertexConsumer vc = buffers.getBuffer(flat);
            for (Ring r : all) if (r.phase == MARK && r.hasPts) drawMarker(vc, pose, cam, r, pt, time);
            buffers.endBatch(flat);
        }
        if (columns) {
            VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
            for (Ring r : all) if (r.phase == COLUMN && r.colBase != null)
                drawColumnCards(vc, pose, cam, right, up, r, pt, time);
            buffers.endBatch(FlameHands.flameType());
        }
    }

    /** Draws the mark as pixel quads: a dark outer edge, a filled band and a hot core
     *  that shows marching gaps once the mark has focused. */
    private static void drawMarker(VertexConsumer vc, Matrix4f pose, Vec3 cam, Ring r, float pt, float time) {
        float age = r.markAge(pt);
        float k = (float) HellfireRingShape.shrink(age);
        float[] ff = ramp(FILL, k), fh = ramp(HOT, k), fe = ramp(EDGE, k);
        Vec3 c = r.prevPos == null ? r.pos : r.prevPos.lerp(r.pos, pt);
        int ci = (int) Math.round(c.dot(r.uAxis) / PX), cj = (int) Math.round(c.dot(r.vAxis) / PX);
        // The radius in pixels, never below 3; a radius of 1.5 blocks gives 24.
        int rp = Math.max(3, (int) Math.round(HellfireRingShape.radius(age) / PX));
        boolean marching = age > 15.0f;
        // Offset of the marching gaps along the hot core.
        int march = (int) (time * 0.5f);
        // The scan covers the radius, the band and one spare pixel on each side.
        int ext = rp + BAND + 1;
        for (int dj = -ext; dj <= ext; dj++) {
            int runStart = 0, runCls = -1;
            double runH = 0;
            // The loop runs one column past ext; that extra column always has class -1, so it
            // closes and draws the last run of the row.
            for (int di = -ext; di <= ext + 1; di++) {
                int cls = -1;
                double h = 0;
                if (di <= ext) {
                    double d = Math.sqrt(di * di + dj * dj);
                    // Whole-pixel distance from this cell to the circle of radius rp; only cells
                    // within BAND of it (5 pixels across) are drawn.
                    int t = (int) Math.round(d - rp);
                    if (t >= -BAND && t <= BAND) {
                        double ang = Math.atan2(dj, di);
                        // Maps the angle to one of the 64 outline samples; floorMod folds negative
                        // angles, so -π/2 gives -16, which becomes index 48. The 64 must match the
                        // length of Ring.pts.
                        Vec3 base = r.pts[Math.floorMod((int) Math.round(ang / (Math.PI * 2) * 64), 64)];
                        if (base != null) {
                            // Height of the outline point at this angle.
                            h = base.dot(r.normalVec);
                            int at = Math.abs(t);
                            cls = at == BAND ? 0 : at == 0 ? 2 : 1; // outer=edge, core=hot, between=fill
                            if (cls == 2 && marching
                                    && Math.floorMod((int) Math.round(ang * rp) + march, 6) == 0) cls = 1;
                        }
                    }
                }
                // Runs of the same class and height merge into one quad.
                if (!(cls == runCls && (cls < 0 || Math.abs(h - runH) < 1e-3))) {
                    // The run covers pixels runStart..di-1 because pixelRun puts its far edge at
                    // i1 - 0.5.
                    if (runCls >= 0) pixelRun(vc, pose, cam, r, ci + runStart, ci + di, cj + dj, runH,
                            runCls == 0 ? fe : runCls == 2 ? fh : ff);
                    runStart = di; runCls = cls; runH = h;
                }
            }
        }
    }

    private static float[] ramp(float[][] stops, float k) {
        // With three stops, k 0.25 gives x 0.5, i 0 and f 0.5. At k 1, i is clamped to the last
        // segment and f is 1, so the last stop is returned exactly. A k above 1 would extrapolate
        // past it.
        float x = k * (stops.length - 1);
        int i = Math.min(stops.length - 2, (int) x);
        float f = x - i;
        return new float[]{Mth.lerp(f, stops[i][0], stops[i + 1][0]),
                Mth.lerp(f, stops[i][1], stops[i + 1][1]), Mth.lerp(f, stops[i][2], stops[i + 1][2])};
    }

    /** One flat-colored quad spanning pixel columns i0..i1 in pixel row j, lifted slightly
     *  off the surface. */
    private static void pixelRun(VertexConsumer vc, Matrix4f pose, Vec3 cam, Ring r,
                                  int i0, int i1, int j, double h, float[] col) {
        // Edges sit half a pixel before i0 and before i1, so the quad covers pixels i0..i1-1 of
        // row j.
        double a0 = (i0 - 0.5) * PX, a1 = (i1 - 0.5) * PX, b0 = (j - 0.5) * PX, b1 = (j + 0.5) * PX;
        Vec3 up = r.normalVec.scale(h + LIFT);
        Vec3 p0 = r.uAxis.scale(a0).add(r.vAxis.scale(b0)).add(up).subtract(cam);
        Vec3 p1 = r.uAxis.scale(a1).add(r.vAxis.scale(b0)).add(up).subtract(cam);
        Vec3 p2 = r.uAxis.scale(a1).add(r.vAxis.scale(b1)).add(up).subtract(cam);
        Vec3 p3 = r.uAxis.scale(a0).add(r.vAxis.scale(b1)).add(up).subtract(cam);
        // Both windings, so the quad shows from either side.
        Vec3[] q = {p0, p1, p2, p3, p3, p2, p1, p0};
        for (Vec3 v : q) vc.addVertex(pose, (float) v.x, (float) v.y, (float) v.z).setColor(col[0], col[1], col[2], 1f);
    }

    /** Flame cards of the column and of its crown. */
    private static void drawColumnCards(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vector3f right, Vector3f up,
                                         Ring r, float pt, float time) {
        double age = r.eruptAge + pt;
        double top = HellfireRingShape.columnGrow(age) * r.colLen, base = HellfireRingShape.columnBase(age) * r.colLen;
        if (top - base < 0.1) return;
        Vec3 c = r.colBase;
        for (int k = 0; k < COL_CARDS; k++) {
            // The seed depends only on the ring id and card index, so every card keeps the same
            // period, offset, angle and radius from frame to frame.
            int s = FlameHands.hash(r.id * 977 + k, 3, 5);
            float period = 9 + (s & 7);
            // The phase runs 0..1 and repeats every period ticks.
            float ph = ((time + ((s >> 3) & 0xFF)) / period) % 1f;
            double ang = ((s >> 11) & 0x3FF) / 1023.0 * Math.PI * 2 + time * 0.05,
                    rr = Math.sqrt(((s >> 21) & 0xFF) / 255.0) * RING_R * 0.8;
            // Cards ride the current extent and taper toward the top.
            double along = base + (top - base) * Math.pow(ph, 0.8);
            // The column narrows to 0.8 of its radius at full length.
            double narrow = 1 - 0.2 * along / r.colLen;
            Vec3 at = c.add(r.normalVec.scale(along)).add(r.uAxis.scale(Math.cos(ang) * rr * narrow))
                    .add(r.vAxis.scale(Math.sin(ang) * rr * narrow)).subtract(cam);
            float size = (0.5f + 0.5f * Mth.sin(ph * (float) Math.PI)) * (float) (0.8 + 0.4 * rr / RING_R);
            // The clamp keeps the frame within 0..7.
            int frame = Math.min(7, (int) (ph * 8));
            FlameHands.billboard(vc, pose, new Vector3f((float) at.x, (float) at.y, (float) at.z), right, up, size,
                    Fx.flameSprite(s & 1, frame), 1f, 0xF000F0, ((s >> 9) & 1) == 0);
        }
        // Crown cards at the column top.
        boolean blocked = r.colLen < 10.5;
        double open = HellfireRingShape.crown(age);
        for (int k = 0; open > 0 && k < CROWN_CARDS; k++) {
            int s = FlameHands.hash(r.id * 577 + k, 9, 2);
            float period = 12 + (s & 7);
            float ph = ((time + ((s >> 3) & 0xFF)) / period) % 1f;
            double ang = ((s >> 11) & 0x3FF) / 1023.0 * Math.PI * 2;
            Vec3 e = r.uAxis.scale(Math.cos(ang)).add(r.vAxis.scale(Math.sin(ang)));
            // Capped: a low, wide splash; open: the crown rises and spreads.
            double out = RING_R * (0.3 + (blocked ? 1.6 : 0.9) * ph) * (0.35 + 0.65 * open);
            double upk = (blocked ? -0.2 : 1.6 * ph) * open;
            // Slightly below the top.
            Vec3 at = c.add(r.normalVec.scale(top + upk - 0.4)).add(e.scale(out)).subtract(cam);
            float size = (0.7f + 0.6f * Mth.sin(ph * (float) Math.PI))
                    * (float) Math.min(1, (top - base) / 3) * (float) Math.min(1.1, open);
            if (size < 0.02f) continue; // too small to show
            int frame = Math.min(7, 2 + (int) (ph * 6));
            FlameHands.billboard(vc, pose, new Vector3f((float) at.x, (float) at.y, (float) at.z), right, up, size,
                    Fx.flameSprite(s & 1, frame), 1f, 0xF000F0, ((s >> 9) & 1) == 0);
        }
    }
}

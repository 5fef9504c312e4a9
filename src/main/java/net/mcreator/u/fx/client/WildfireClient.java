/*
 * Drives the client-side visuals and sounds of a drawn fire wall, keyed by player and wall ids
 * that arrive through the on* server callbacks. Those callbacks create or update per-player Pen
 * records (arm raise, aim cursor, held-key state) and per-wall CWall records (points, state,
 * ignition tick), while predictStart lets the local player's pen exist before the server confirms
 * it. clientTick advances the shared tick counter, steps every pen, wall and boost, and drops
 * those whose step reports completion. onRenderStage reads the same maps after entities are drawn
 * to emit fuse, char, curtain and card geometry. Wall timing is a single t, ticks since ignition,
 * derived from that counter; a level change wipes all state.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.WildfireLine;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side Wildfire effects: the drawing arm and cursor, the burning fuse, the flame curtain and
 * cards, the char left behind, and the boost trail.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class WildfireClient {

    // ---- arm pose ------------------------------------------------------

    private static final float RAISE_IN = 0.25F;
    /**
     * RAISE_IN and RAISE_OUT are per-tick steps of the 0..1 arm raise: it reaches 1 in four ticks
     * and drops from 1 to 0 in eight (1 − 7 × 0.14 = 0.02, and the eighth step clamps to 0).
     */
    private static final float RAISE_OUT = 0.14F;
    /**
     * Age in ticks after which a pen that onDraw never confirmed is marked ending by tickPen.
     */
    private static final int PREDICT_TIMEOUT = 20;
    /**
     * While the key is held, watchKey resends the hold message once every this many ticks.
     */
    private static final int HEARTBEAT_TICKS = 4;

    // ---- fuse ----------------------------------------------------------

    private static final float FUSE_HALF = 0.11F;
    /**
     * After a point is spent, the small licking flames in aftermath thin linearly to nothing over
     * this many ticks.
     */
    private static final int DYING_TICKS = 70;
    /**
     * Span after a point is spent during which glow cools from 1 to 0 and stray embers can still
     * pop out of the char.
     */
    private static final int COOL_TICKS = 260;

    // ---- the char curtain ---------------------------------------------

    private static final int SMOLDER_TICKS = 320;
    /**
     * Ticks the char stays fully opaque after a point's flame is gone, before its fade begins.
     */
    private static final int CHAR_HOLD = 300;
    /**
     * The char's alpha falls from 1 to 0 over this many ticks once its fade begins.
     */
    private static final int FADE_TICKS = 40;

    /**
     * Ticks of fade delay per unit of distance along the line, so the fade sweeps from start to
     * end: a point 4 units along begins fading 28 ticks after the first one.
     */
    private static final double FADE_SWEEP = 7.0;
    /**
     * Full half-width of a char strip; drawChar scales it by growth and fade.
     */
    private static final float CHAR_HALF = 0.4F;

    // ---- the cards -----------------------------------------------------

    private static final int CARDS = 3;
    /**
     * Base rise period of a flame card in ticks; each card's hash adds 0..7, giving periods of 16
     * to 23.
     */
    private static final int CARD_PERIOD = 16;

    // ---- light keys and flame lifetime --------------------------------

    private static final int LIGHT_BASE = 1850000;
    /**
     * Point age at which its flame counts as spent: flames stop, aftermath starts and glow begins
     * to cool.
     */
    private static final double GONE = 180.0;

    // ---- the client wall states ---------------------------------------

    private static final int DRAW = 0;
    /**
     * Wall states: a wall starts in DRAW, onIgnite moves it to BURN, and onCancel moves it to
     * CANCEL only from DRAW.
     */
    private static final int BURN = 1;
    private static final int CANCEL = 2;

    private WildfireClient() {}

    /**
     * Per-player arm and cursor record. It lives until tickPen sees it ending with the raise back
     * at 0, or its player is gone.
     */
    private static final class Pen {
        final int playerId;
        /**
         * Index into holdKeys; -1 until predictStart or onDraw sets it, and watchKey treats an
         * out-of-range index as a released key.
         */
        int key = -1;

        int age;
        int heartbeat;
        int wallId = -1;
        /**
         * Ticks the player entity could not be found; it is never reset, so absences add up across
         * the pen's life.
         */
        int missing;
        /**
         * Ticks since the local release, so the pen ends by itself 31 ticks later if nothing else
         * ends it first.
         */
        int sinceRelease;

        /**
         * Set only by onDraw; a pen left unconfirmed times out after PREDICT_TIMEOUT.
         */
        boolean confirmed;
        boolean ending;
        /**
         * localRelease marks the key as let go; releaseSent keeps the release message to a single
         * send.
         */
        boolean localRelease;
        boolean releaseSent;

        float raise;
        float prevRaise;
        /**
         * The previous cursor is kept so armTarget can interpolate between ticks.
         */
        Vec3 cursor;
        Vec3 prevCursor;

        /**
         * The line's start point from onIgnite, which the arm points at once the pen is ending.
         */
        Vec3 flickTarget;

        Pen(int playerId) { this.playerId = playerId; }
    }

    /**
     * One wall's client state. Points arrive through onPoint, and each timed effect reads t(), so
     * moving ignite shifts them all together.
     */
    private static final class CWall {
        final int id;
        final WildfireLine line = new WildfireLine();
        int state = DRAW;
        int ownerId = -1;
        /**
         * Ticks spent in CANCEL; it drives the fuse shrink in drawFuse and removal after 21 ticks.
         */
        int fade;
        /**
         * Tick the burn reaches the first point, set to ticks plus flight in onIgnite.
         */
        double ignite;
        /**
         * Fist position the spark flies from during the negative-t flight; null if the owner was
         * not a loaded player.
         */
        Vec3 flyFrom;
        /**
         * Per-point flags so the ignition burst (risen) and the first aftermath burst (scorched)
         * fire once per point.
         */
        boolean[] risen = new boolean[0];
        boolean[] scorched = new boolean[0];
        SearingLanceClient.LoopSound sound;

        CWall(int id) { this.id = id; }

        /**
         * Ticks since ignition, with the partial tick. For example, ignite at 105 with ticks 103
         * and pt 0.5 gives −1.5, still in flight.
         */
        double t(float pt) { return WildfireClient.ticks + pt - ignite; }

        /**
         * tickWall removes the wall once t passes this value.
         */
        double end() { return line.totalTicks() + CHAR_HOLD + line.length * FADE_SWEEP + FADE_TICKS; }
    }

    /**
     * Pens keyed by player entity id.
     */
    private static final Map<Integer, Pen> PENS = new HashMap<>();
    /**
     * Walls keyed by the server's wall id.
     */
    private static final Map<Integer, CWall> WALLS = new HashMap<>();
    /**
     * Remaining boost-trail ticks keyed by player id; onBoost sets 22 and clientTick counts down.
     */
    private static final Map<Integer, Integer> BOOSTS = new HashMap<>();

    /**
     * Shared tick counter; it is not advanced while paused or before Fx.ready(), so wall timing
     * freezes then too.
     */
    private static long ticks;
    /**
     * Level seen last tick; any change, including to null, clears every map.
     */
    private static ClientLevel lastLevel;
    /**
     * Built on first use in watchKey; the order of the entries gives the meaning of Pen.key values
     * 0..5.
     */
    private static KeyMapping[] holdKeys;

    /**
     * Interpolated arm raise for rendering, 0 for players with no pen.
     */
    public static float armRaise(int playerId, float pt) {
        Pen p = PENS.get(playerId);
        return p == null ? 0F : Mth.lerp(pt, p.prevRaise, p.raise);
    }

    /**
     * Where the arm should point, in order of precedence: the flick target once ending, then the
     * interpolated cursor, then the wall's last point; null if none applies.
     */
    public static Vec3 armTarget(Player player, float pt) {
        Pen p = PENS.get(player.getId());
        if (p == null) return null;
        if (p.ending && p.flickTarget != null) return p.flickTarget;
        if (p.cursor != null) return p.prevCursor == null ? p.cursor : p.prevCursor.lerp(p.cursor, pt);
        CWall w = WALLS.get(p.wallId);
        return w != null && w.line.size() > 0 ? w.line.last() : null;
    }

    // ---- predictions ---------------------------------------------------

    public static void predictStart(Player player, int key) {
        // A pen that is lowering or already released is replaced by a fresh one, so a new press
        // does not inherit old end flags.
        Pen p = PENS.computeIfAbsent(player.getId(), Pen::new);
        if (p.ending || p.localRelease) { PENS.put(player.getId(), p = new Pen(player.getId())); }
        p.key = key;
    }

    // ---- server events -------------------------------------------------

    public static void onDraw(int playerId, int packed) {
        // The low three bits carry the key and the rest carry the wall id: packed 43 (binary
        // 101011) gives key 3 and wall 5.
        int key = packed & 7;
        int wallId = packed >> 3;
        Pen p = PENS.get(playerId);
        // A live prediction is kept and confirmed; a missing or ending pen is replaced.
        if (p == null || p.ending) { p = new Pen(playerId); PENS.put(playerId, p); }
        p.confirmed = true;
        p.key = key;
        p.wallId = wallId;
        // The wall may already exist if its points arrived before this message.
        CWall w = WALLS.computeIfAbsent(wallId, CWall::new);
        w.ownerId = playerId;
    }

    /**
     * Stores one point with its surface face, creating the wall if this point arrives before
     * onDraw.
     */
    public static void onPoint(int wallId, int index, Vec3 pos, Vec3 normal) {
        CWall w = WALLS.computeIfAbsent(wallId, CWall::new);
        // The normal is snapped to the nearest axis face, which is what sameFace and nrm compare
        // and use.
        w.line.set(index, pos, Direction.getNearest(normal.x, normal.y, normal.z));
    }

    /**
     * Starts the burn: the wall switches to BURN, t becomes negative by flight ticks, and the
     * owner's pen starts lowering.
     */
    public static void onIgnite(int wallId, int playerId, int flight, Vec3 start) {
        CWall w = WALLS.computeIfAbsent(wallId, CWall::new);
        ClientLevel level = Minecraft.getInstance().level;
        w.state = BURN;
        w.ownerId = playerId;
        // With flight ticks in the future, t runs from −flight up to 0 while the spark travels
        // from the fist.
        w.ignite = ticks + flight;
        // Flags are sized to the points known now; tickWall grows them if more points arrive
        // later.
        w.risen = new boolean[w.line.size()];
        w.scorched = new boolean[w.line.size()];

        Entity e = level != null ? level.getEntity(playerId) : null;
        if (e instanceof Player p) {
            Minecraft mc = Minecraft.getInstance();
            // First-person rendering of the local player changes where the fist is, so fistWorld
            // is told which view is in use.
            boolean fp = p == mc.player && mc.options.getCameraType().isFirstPerson();
            w.flyFrom = FlameHands.fistWorld(p, fp, false);
            RandomSource r = level.random;
            for (int i = 0; i < 6; i++) {
                spark(level, w.flyFrom, new Vec3((r.nextDouble() - 0.5) * 0.2, 0.05 + r.nextDouble() * 0.12,
                        (r.nextDouble() - 0.5) * 0.2));
            }
            FireFx.heat(level, w.flyFrom, Vec3.ZERO, 0.35F, 0.6F, 4);
        } else {
            w.flyFrom = null;
        }

        // The owner's pen ends and its arm flicks toward the line's start.
        Pen pen = PENS.get(playerId);
        if (pen != null) {
            pen.ending = true;
            pen.flickTarget = start;
        }
    }

    /**
     * Stops a wall still being drawn; a wall already burning is left as it is. Pens drawing it end
     * either way.
     */
    public static void onCancel(int wallId) {
        CWall w = WALLS.get(wallId);
        if (w != null && w.state == DRAW) { w.state = CANCEL; w.fade = 0; }
        // Each pen on this wall is matched, since more than one record may share the id.
        for (Pen p : PENS.values()) if (p.wallId == wallId) p.ending = true;
    }

    /**
     * Starts a 22-tick boost trail and spawns an immediate burst of twelve flames and five embers
     * around the player.
     */
    public static void onBoost(int playerId, Vec3 dir) {
        // The counter is set before the entity check, so an unloaded entity still gets an entry;
        // clientTick then drops it.
        BOOSTS.put(playerId, 22);
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = level != null ? level.getEntity(playerId) : null;
        if (level == null || e == null) return;
        RandomSource r = level.random;
        for (int i = 0; i < 12; i++) {
            Vec3 at = e.position().add((r.nextDouble() - 0.5) * 0.6, r.nextDouble() * 1.8,
                    (r.nextDouble() - 0.5) * 0.6);
            Vec3 v = dir.scale(0.4).add((r.nextDouble() - 0.5) * 0.12, 0.04 + r.nextDouble() * 0.06,
                    (r.nextDouble() - 0.5) * 0.12);
            // These flames are cut short to 8..13 ticks so the burst stays tight around the
            // player.
            FireFx.streamFlame(level, at, v, r.nextFloat(), 0.8F, null).expireSoon(8 + r.nextInt(6));
        }
        for (int i = 0; i < 5; i++) {
            FireFx.ember(level, e.position().add(0.0, 1.0, 0.0), new Vec3((r.nextDouble() - 0.5) * 0.2,
                    0.1 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.2));
        }
    }

    /**
     * A single burn hit: an ignition burst for the player's own hit (own true), otherwise a vapor
     * puff.
     */
    public static void onBurn(Vec3 pos, Vec3 vel, boolean own) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (own) {
            FireFx.ignition(level, pos, vel.normalize(), Vec3.ZERO, 0.6F, null);
        } else {
            FlameFormClient.vapor(level, pos, vel);
        }
    }

    /**
     * Drops all state; each wall's loop sound is marked done and its light stream cleared first so
     * none outlive the map entries.
     */
    public static void clear() {
        ClientLevel level = Minecraft.getInstance().level;
        for (CWall w : WALLS.values()) {
            if (w.sound != null) w.sound.done = true;
            // Lights are only cleared while a level exists to clear them in.
            if (level != null) FireLight.clearStream(level, LIGHT_BASE + w.id);
        }
        WALLS.clear();
        PENS.clear();
        BOOSTS.clear();
    }

    // ---- geometry helpers ---------------------------------------------

    private static Vec3 nrm(WildfireLine line, int i) {
        // The point's snapped face as a unit axis vector.
        return Vec3.atLowerCornerOf(line.normals.get(i).getNormal());
    }

    /** Travel direction along the surface through point i, averaged over its same-face neighbours. */
    private static Vec3 tangent(WildfireLine line, int i) {
        // Only neighbours on the same face and at a distinct position count, so a corner's
        // duplicated point does not bend the direction.
        int n = line.size();
        Direction d = line.normals.get(i);
        Vec3 p = line.points.get(i);
        Vec3 sum = Vec3.ZERO;
        if (i > 0 && line.normals.get(i - 1) == d && line.points.get(i - 1).distanceToSqr(p) > 1.0E-6) {
            sum = sum.add(p.subtract(line.points.get(i - 1)).normalize());
        }
        if (i + 1 < n && line.normals.get(i + 1) == d && line.points.get(i + 1).distanceToSqr(p) > 1.0E-6) {
            sum = sum.add(line.points.get(i + 1).subtract(p).normalize());
        }
        if (sum.lengthSqr() < 1.0E-8) {
            // a single face sample — any in-plane axis will do
            Vec3 nv = nrm(line, i);
            // With no usable neighbour, it returns an axis lying in the face: x for a floor or
            // ceiling (normal mostly vertical), otherwise y.
            return Math.abs(nv.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        }
        return sum.normalize();
    }

    /** The axis across the wall at point i, perpendicular to the travel direction and the extrusion. */
    private static Vec3 across(WildfireLine line, int i) {
        // Falls back to tangent × normal when the extrusion is parallel to the tangent, then to
        // the x axis if that also degenerates.
        Vec3 c = tangent(line, i).cross(line.extrude(i));
        if (c.lengthSqr() < 1.0E-6) c = tangent(line, i).cross(nrm(line, i));
        return c.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : c.normalize();
    }

    /** At a corner (points i and i+1 coincide) whose two extrusions are roughly perpendicular, the
     *  second extrusion; otherwise null. */
    private static Vec3 fanTo(WildfireLine line, int i) {
        // A corner is two consecutive points at the same position.
        if (i + 1 >= line.size() || line.points.get(i).distanceToSqr(line.points.get(i + 1)) > 1.0E-6) return null;
        Vec3 e1 = line.extrude(i);
        Vec3 e2 = line.extrude(i + 1);
        // |dot| < 0.1 accepts extrusions within about 6° of perpendicular.
        return Math.abs(e1.dot(e2)) < 0.1 ? e2 : null;
    }

    /** A direction on the arc from e1 to e2, at angle theta (radians) from e1. */
    private static Vec3 fanDir(Vec3 e1, Vec3 e2, double theta) {
        // Gives a unit vector only if e1 and e2 are unit and perpendicular, as fanTo ensures: at θ
        // = π/4 it is (e1 + e2) × 0.707.
        return e1.scale(Math.cos(theta)).add(e2.scale(Math.sin(theta)));
    }

    /** The segment from point i to i+1 has nonzero length and stays on one face. */
    private static boolean sameFace(WildfireLine line, int i) {
        // Fuse, char and curtain strips are drawn only over segments where this holds.
        return line.normals.get(i) == line.normals.get(i + 1)
                && line.points.get(i).distanceToSqr(line.points.get(i + 1)) > 1.0E-6;
    }

    // =====================================================================
    // tick
    // =====================================================================

    public static void clientTick() {
        // Runs once per client tick; each map is stepped only if non-empty, and a step returning
        // true removes its entry.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Clearing before the null and pause checks means leaving a world also wipes state.
        if (level != lastLevel) { clear(); lastLevel = level; }
        if (level == null || mc.isPaused() || !Fx.ready()) return;
        ticks++;

        if (!PENS.isEmpty()) {
            // Removal goes through the iterator so entries can be dropped while the map is being
            // walked.
            Iterator<Pen> it = PENS.values().iterator();
            while (it.hasNext()) if (tickPen(mc, level, it.next())) it.remove();
        }
        if (!WALLS.isEmpty()) {
            Iterator<CWall> it = WALLS.values().iterator();
            while (it.hasNext()) {
                CWall w = it.next();
                // A finished wall must release its sound and lights before removal, since nothing
                // else refers to it afterwards.
                if (tickWall(mc, level, w)) {
                    if (w.sound != null) w.sound.done = true;
                    FireLight.clearStream(level, LIGHT_BASE + w.id);
                    it.remove();
                }
            }
        }
        if (!BOOSTS.isEmpty()) {
            Iterator<Map.Entry<Integer, Integer>> it = BOOSTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> e = it.next();
                Entity en = level.getEntity(e.getKey());
                // An entry reaching 0 is removed on the following tick, so onBoost's 22 gives 22
                // trail calls with k from 21/22 down to 0.
                if (en == null || e.getValue() <= 0) { it.remove(); continue; }
                // Decrementing before boostTrail means the last call passes 0, which spawns
                // nothing.
                e.setValue(e.getValue() - 1);
                boostTrail(level, en, e.getValue());
            }
        }
    }

    /**
     * Steps one pen and returns true when it should be removed.
     */
    private static boolean tickPen(Minecraft mc, ClientLevel level, Pen p) {
        Entity e = level.getEntity(p.playerId);
        if (!(e instanceof Player pl) || !pl.isAlive()) {
            // A dead or non-player entity removes the pen at once; an absent one is kept until it
            // has been missing for more than 40 ticks.
            return ++p.missing > 40 || e != null;
        }
        // Age counts only ticks with a live player, so the prediction timeout pauses while the
        // player is absent.
        p.age++;
        boolean local = pl == mc.player;

        // An unconfirmed prediction ends after a timeout.
        if (!p.ending && !p.confirmed && p.age > PREDICT_TIMEOUT) p.ending = true;

        // Watch the held key; after a local release the pen ends on its own if nothing else ends it.
        if (local && !p.ending) watchKey(p);
        // sinceRelease only counts while not ending, which caps the lingering after a release at
        // 31 ticks.
        if (p.localRelease && !p.ending && ++p.sinceRelease > 30) p.ending = true;

        p.prevRaise = p.raise;
        // Raise climbs while drawing and falls once ending; removal waits for it to reach 0.
        p.raise = p.ending ? Math.max(0F, p.raise - RAISE_OUT) : Math.min(1F, p.raise + RAISE_IN);

        p.prevCursor = p.cursor;
        if (local && !p.ending) {
            WildfireLine.Surf s = WildfireLine.aimPoint(level, pl);
            if (s == null) { p.cursor = null; }
            else {
                // Lift the cursor slightly off the surface.
                Vec3 c = s.pos().add(Vec3.atLowerCornerOf(s.normal().getNormal()).scale(0.04));
                // The cursor moves 70% of the way toward the new aim each tick, which smooths
                // jitter; a lost aim resets it so the next hit snaps.
                p.cursor = p.cursor == null ? c : p.cursor.lerp(c, 0.7);
                cursorFx(level, p.cursor, s.normal());
            }
        }
        // The pen ends only after the arm has fully lowered.
        return p.ending && p.raise <= 0F;
    }

    /** A glowing pixel and an occasional spark at the aim cursor. */
    private static void cursorFx(ClientLevel level, Vec3 c, Direction n) {
        // Called each tick while the local player aims at a surface; the pixel lives three ticks,
        // so it is refreshed every tick.
        RandomSource r = level.random;
        Fx.pixel(level, c.x, c.y, c.z).blend(FxParticle.Blend.CUTOUT).emissive(true)
                .size(0.045F, 0.02F).life(3).fade(0F, 0F)
                .color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2]).spawn();
        if (r.nextFloat() < 0.5F) {
            Vec3 nv = Vec3.atLowerCornerOf(n.getNormal());
            spark(level, c, nv.scale(0.05).add((r.nextDouble() - 0.5) * 0.08,
                    0.03 + r.nextDouble() * 0.04, (r.nextDouble() - 0.5) * 0.08));
        }
    }

    /**
     * Steps one wall by state and returns true when it should be removed. In BURN it first grows
     * the per-point flags with copyOf, which keeps existing flags and adds false ones for late
     * points.
     */
    private static boolean tickWall(Minecraft mc, ClientLevel level, CWall w) {
        RandomSource r = level.random;
        WildfireLine line = w.line;
        int n = line.size();

        if (w.state == CANCEL) {
            // Smoke is puffed only on the first CANCEL tick, at every third point.
            if (w.fade == 0) {
                // A cancelled wall: a little smoke and nothing else.
                for (int i = 0; i < n; i += 3) {
                    FireFx.smoke(level, line.points.get(i).add(nrm(line, i).scale(0.1)), Vec3.ZERO, 0.5F);
                }
            }
            // A cancelled wall is removed after 21 ticks, or right after the smoke if it has no
            // points.
            return ++w.fade > 20 || n == 0;
        }

        if (w.state == DRAW) {
            // A drawing wall with no points waits; it is never removed in this state by the tick.
            if (n == 0) return false;
            // The lod factor from the head of the line scales every spawn probability below.
            float lod = FxRecipes.lod(line.last().x, line.last().z);
            // embers drifting off the line being drawn
            if (r.nextFloat() < 0.3F * lod) {
                int i = r.nextInt(n);
                FireFx.ember(level, line.points.get(i).add(nrm(line, i).scale(0.05)),
                        nrm(line, i).scale(0.02).add(0.0, 0.02, 0.0));
            }
            // sparks at the head of the line
            Vec3 head = line.last().add(nrm(line, n - 1).scale(0.05));
            if (r.nextFloat() < 0.6F * lod) {
                spark(level, head, nrm(line, n - 1).scale(0.05).add((r.nextDouble() - 0.5) * 0.1,
                        0.03 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.1));
            }
            return false;
        }

        // ---- BURN ----
        if (w.risen.length != n) { w.risen = Arrays.copyOf(w.risen, n); w.scorched = Arrays.copyOf(w.scorched, n); }
        // Effects use whole ticks (pt 0); rendering uses the partial tick.
        double t = w.t(0F);
        // Past end() the wall is spent and removed.
        if (t > w.end()) return true;
        if (t < 0) {
            // in flight from the fist to the first point: a few trailing sparks along the arc
            if (w.flyFrom != null && n > 0) {
                // k is the flight progress, 0 at t = −4 and 1 at t = 0; at t = −2 the spark sits
                // halfway with a 0.4 lift from sin(π × 0.5).
                double k = 1.0 + t / 4.0;
                Vec3 a = w.flyFrom.lerp(line.points.get(0), Mth.clamp(k, 0.0, 1.0)).add(0.0, 0.4 * Math.sin(Math.PI * k), 0.0);
                for (int i = 0; i < 3; i++) {
                    spark(level, a, new Vec3((r.nextDouble() - 0.5) * 0.05, r.nextDouble() * 0.04,
                            (r.nextDouble() - 0.5) * 0.05));
                }
                FireFx.heat(level, a, Vec3.ZERO, 0.3F, 0.5F, 2);
            }
            return false;
        }

        // the spark running along the line
        Vec3 spark = line.sparkAt(t);
        // sparkAt can return null, in which case no spark effects run this tick.
        if (spark != null) {
            float lod = FxRecipes.lod(spark.x, spark.z);
            for (int i = 0; i < Fx.count(level, 4F * lod + 1F); i++) {
                spark(level, spark.add(0.0, 0.06, 0.0), new Vec3((r.nextDouble() - 0.5) * 0.24,
                        0.06 + r.nextDouble() * 0.14, (r.nextDouble() - 0.5) * 0.24));
            }
            FireFx.heat(level, spark.add(0.0, 0.15, 0.0), Vec3.ZERO, 0.45F, 0.6F, 3);
            // (ticks & 3) == 0 plays the crackle once every four ticks.
            if ((ticks & 3) == 0) level.playLocalSound(spark.x, spark.y, spark.z, SoundEvents.FIRE_AMBIENT,
                    SoundSource.PLAYERS, 0.8F, 1.6F + r.nextFloat() * 0.3F, false);
        }

        boolean any = false;
        for (int i = 0; i < n; i++) {
            // Each point has its own ignition delay, so its age is t minus that delay and points
            // not yet reached are skipped.
            double age = t - line.igniteDelay(i);
            if (age < 0) continue;

            Vec3 nv = nrm(line, i);
            Vec3 e = line.extrude(i);
            Vec3 along = tangent(line, i);
            Vec3 side = across(line, i);
            Vec3 p = line.points.get(i).add(nv.scale(0.04));
            float lod = FxRecipes.lod(p.x, p.z);

            // ---- the first tick this point burns ----
            if (!w.risen[i]) {
                // The flag is set before spawning so the burst runs exactly once per point.
                w.risen[i] = true;
                // the ignition burst: flames thrown up along the extrusion, an ember, heat and a sound
                for (int k = 0; k < Fx.count(level, 4F * lod + 1F); k++) {
                    Vec3 at = p.add(along.scale((r.nextDouble() - 0.5) * 0.5))
                            .add(side.scale((r.nextDouble() - 0.5) * 0.12));
                    Vec3 v = e.scale(0.45 + r.nextDouble() * 0.25).add(side.scale((r.nextDouble() - 0.5) * 0.06));
                    FireFx.streamFlame(level, at, v, r.nextFloat(), 0.9F + r.nextFloat() * 0.3F, null);
                }
                if (r.nextFloat() < 0.6F * lod) {
                    FireFx.ember(level, p, e.scale(0.3 + r.nextDouble() * 0.15)
                            .add((r.nextDouble() - 0.5) * 0.1, 0.05, (r.nextDouble() - 0.5) * 0.1));
                }
                // Heat and the ignition sound go on every third and every fourth point to limit
                // spawns and overlapping sounds.
                if (i % 3 == 0) {
                    FireFx.heat(level, p.add(e.scale(0.3)), e.scale(0.1), 0.8F, 0.5F, 5);
                }
                if (i % 4 == 0) level.playLocalSound(p.x, p.y, p.z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.PLAYERS, 0.35F, 0.55F + r.nextFloat() * 0.2F, false);
            }

            double h = WildfireLine.height(age);
            // From age 166 until 180 the flames are thinned by flames().
            boolean sinking = age > 166.0;

            // Spent points take the aftermath branch; a point with h under 0.2 that is not yet
            // spent spawns nothing.
            if (age >= GONE) {
                // ---- spent: only the aftermath remains ----
                aftermath(level, r, w, i, p, nv, along, age - GONE, lod);
            } else if (h >= 0.2) {
                // any records that a flame is still tall enough to hold the looping roar.
                any = true;
                flames(level, r, p, e, side, along, h, lod, sinking);
                // At a corner, extra flames fanned between the two extrusions.
                Vec3 e2 = fanTo(line, i);
                if (e2 != null) {
                    for (int k = 0; k < 2; k++) {
                        Vec3 fe = fanDir(e, e2, r.nextDouble() * Math.PI * 0.5);
                        flames(level, r, p, fe, side, along, h, lod, sinking);
                    }
                }
            }
        }

        lights(level, w, t);
        sound(mc, w, any);
        return false;
    }

    /** Flame particles for one point burning along [e]: rolling flames, taller plumes, side leans,
     *  embers and smoke, thinned out while the flame is sinking. */
    private static void flames(ClientLevel level, RandomSource r, Vec3 p, Vec3 e, Vec3 side, Vec3 along,
            double h, float lod, boolean sinking) {
        // k scales spawn chances: sinking flames keep 35% of them.
        float k = lod * (sinking ? 0.35F : 1F);
        // Flame height normalised against 3.6, so hk is 1 at a height of 3.6.
        double hk = h / 3.6;
        // the rolling flame, skewed off the wall as it climbs
        if (r.nextFloat() < 0.5F * k) {
            Vec3 at = p.add(along.scale((r.nextDouble() - 0.5) * 0.5))
                    .add(side.scale((r.nextBoolean() ? 1.0 : -1.0) * (0.08 + r.nextDouble() * 0.12)));
            // Rise speed scales with height: the factor 0.4 + 0.6 × hk is 0.4 at h 0 and 1.0 at h
            // 3.6.
            Vec3 v = e.scale((0.18 + r.nextDouble() * 0.14) * (0.4 + 0.6 * hk))
                    .add(side.scale((r.nextDouble() - 0.5) * 0.03));
            FireFx.streamFlame(level, at, v, r.nextFloat(), 0.75F + r.nextFloat() * 0.35F, null);
        }
        // the taller plumes near the top of the flame
        if (r.nextFloat() < 0.25F * k) {
            Vec3 at = p.add(along.scale((r.nextDouble() - 0.5) * 0.5))
                    .add(side.scale((r.nextDouble() - 0.5) * 0.12))
                    .add(e.scale(h * (0.85 + r.nextDouble() * 0.1)));
            FireFx.streamFlame(level, at, e.scale(0.08).add(0.0, 0.06 + r.nextDouble() * 0.06, 0.0),
                    r.nextFloat(), 0.8F + r.nextFloat() * 0.3F, null).expireSoon(9 + r.nextInt(6));
        }
        // a lean that breaks the wall's symmetry
        if (r.nextFloat() < 0.2F * k) {
            // A fixed 0.25 offset to a random side, drifting further out.
            double s = (r.nextBoolean() ? 1.0 : -1.0) * 0.25;
            FireFx.streamFlame(level, p.add(side.scale(s)), side.scale(s * 0.25).add(e.scale(0.03)),
                    r.nextFloat(), 0.6F, null).expireSoon(8 + r.nextInt(5));
        }
        if (r.nextFloat() < 0.05F * lod) {
            FireFx.ember(level, p.add(e.scale(0.2)), side.scale((r.nextDouble() - 0.5) * 0.2)
                    .add(e.scale(0.2 + r.nextDouble() * 0.15)));
        }
        // Smoke is three times as likely while sinking and is placed 0.2 above the flame top.
        if (r.nextFloat() < (sinking ? 0.15F : 0.05F) * lod) {
            FireFx.smoke(level, p.add(e.scale(h + 0.2)), new Vec3(0.0, 0.03, 0.0), 1.5F + r.nextFloat());
        }
    }

    /**
     * Effects for a spent point, where after counts ticks past GONE.
     */
    private static void aftermath(ClientLevel level, RandomSource r, CWall w, int i, Vec3 p, Vec3 nv, Vec3 along,
                                  double after, float lod) {
        // A one-time burst of smoke, ember and, on every fifth point, a hiss when the point first
        // becomes spent.
        if (!w.scorched[i]) {
            w.scorched[i] = true;
            Vec3 e = w.line.extrude(i);
            if (r.nextFloat() < 0.6F * lod) {
                FireFx.smoke(level, p.add(e.scale(0.8 + r.nextDouble() * 1.4)), new Vec3(0.0, 0.05, 0.0),
                        1.8F + r.nextFloat() * 0.6F);
            }
            if (r.nextFloat() < 0.5F * lod) {
                FireFx.ember(level, p.add(e.scale(1.0 + r.nextDouble())),
                        new Vec3((r.nextDouble() - 0.5) * 0.12, 0.02, (r.nextDouble() - 0.5) * 0.12));
            }
            if (i % 5 == 0) level.playLocalSound(p.x, p.y, p.z, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 0.18F, 0.6F + r.nextFloat() * 0.3F, false);
        }
        // Small flames still lick over the burnt spot, dying out over DYING_TICKS, with fading smoke.
        Vec3 at = p.add(along.scale((r.nextDouble() - 0.5) * 0.5));
        // The chance falls linearly with time: at after = 35 it is 0.16 × 0.5 × lod = 0.08 × lod,
        // and it is 0 from 70.
        if (after < DYING_TICKS && r.nextFloat()
                < 0.16F * (1F - (float) after / DYING_TICKS) * lod) {
            FireFx.streamFlame(level, at, nv.scale(0.03)
                    .add((r.nextDouble() - 0.5) * 0.02, 0.06 + r.nextDouble() * 0.06,
                            (r.nextDouble() - 0.5) * 0.02), r.nextFloat(), 0.45F + r.nextFloat() * 0.25F, null)
                    .expireSoon(8 + r.nextInt(6));
        }
        // Smoke lasts longer than the small flames, thinning over 320 ticks from a 4.5% per-tick
        // chance.
        if (after < SMOLDER_TICKS && r.nextFloat()
                < 0.045F * (1F - (float) after / SMOLDER_TICKS) * lod) {
            FireFx.smoke(level, at, new Vec3(0.0, 0.015, 0.0), 0.6F + r.nextFloat() * 0.35F);
        }
        // Then only an occasional ember drifting out of the char, with a faint crackle.
        if (after < COOL_TICKS && r.nextFloat() < 0.012F * lod) {
            // A flat 1.2% chance per tick up to COOL_TICKS, with a crackle on 30% of those.
            FireFx.ember(level, at, nv.scale(0.05).add((r.nextDouble() - 0.5) * 0.1,
                    0.12 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.1));
            if (r.nextFloat() < 0.3F) level.playLocalSound(at.x, at.y, at.z, SoundEvents.FIRE_AMBIENT,
                    SoundSource.PLAYERS, 0.25F, 1.8F, false);
        }
    }

    /** The glow at a point as 0..1: full while it burns, then cooling over COOL_TICKS. Drives the
     *  light fields and the glow through the char's cracks. */
    private static float glow(double age) {
        // Glow is 1 from ignition to GONE, then falls linearly to 0 at 440; for example, age 310
        // gives 1 − 130/260 = 0.5.
        if (age < 0) return 0F;
        if (age < GONE) return 1F;
        return (float) Mth.clamp(1.0 - (age - GONE) / (double) COOL_TICKS, 0.0, 1.0);
    }

    /**
     * Places up to four light sources per wall, each at a sample point.
     */
    private static void lights(ClientLevel level, CWall w, double t) {
        WildfireLine line = w.line;
        int n = line.size();
        if (n == 0) return;
        for (int s = 0; s < 4; s++) {
            // Samples sit at 1/8, 3/8, 5/8 and 7/8 of the point count; with 10 points they are
            // indices 1, 3, 6 and 8.
            int i = Math.min(n - 1, (int) ((s + 0.5) / 4.0 * n));
            double age = t - line.igniteDelay(i);
            double h = WildfireLine.height(age);
            // Each wall gets four consecutive light keys, one per sample.
            int key = (LIGHT_BASE + w.id) * 4 + s;
            Vec3 p = line.points.get(i);
            // A tall flame lights from 1.2 along the extrusion (level 15 above height 2.5, else
            // 12); a cooling point lights from 0.4 off the surface (8 or 5 by glow); otherwise the
            // key is cleared.
            if (h >= 0.8) {
                FireLight.set(level, key, p.add(line.extrude(i).scale(1.2)), h > 2.5 ? 15 : 12);
            } else if (glow(age) > 0.35F) {
                FireLight.set(level, key, p.add(nrm(line, i).scale(0.4)), glow(age) > 0.7F ? 8 : 5);
            } else {
                FireLight.set(level, key, null, 0);
            }
        }
    }

    /**
     * Keeps one loop sound per wall while any point burns, and marks it done when none does.
     */
    private static void sound(Minecraft mc, CWall w, boolean burning) {
        if (!burning) { if (w.sound != null) w.sound.done = true; return; }
        // A new sound is made only when the old one is absent or done, so a roar that stopped can
        // restart if flames return.
        if (w.sound != null && !w.sound.done) return;
        // a looping roar placed at the burning point closest to the camera
        int id = w.id;
        // The position supplier looks the wall up by id each time and returns null once the wall
        // is gone or not burning.
        w.sound = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING, () -> {
            CWall cur = WALLS.get(id);
            if (cur == null || cur.state != BURN) return null;
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // The roar follows the camera's closest burning point of the line.
            return cur.line.closest(cam, cur.t(0F));
        }, () -> 0.55F, () -> 0.5F);
        mc.getSoundManager().play(w.sound);
    }

    /**
     * left/22 scales the trail down as the boost runs out.
     */
    private static void boostTrail(ClientLevel level, Entity e, int left) {
        RandomSource r = level.random;
        Vec3 v = e.getDeltaMovement();
        float k = left / 22F;
        if (r.nextFloat() < 0.9F * k) {
            Vec3 at = e.position().add((r.nextDouble() - 0.5) * 0.4, 0.1 + r.nextDouble() * 0.9,
                    (r.nextDouble() - 0.5) * 0.4);
            FireFx.streamFlame(level, at, v.scale(-0.2).add(0.0, 0.04, 0.0), r.nextFloat(), 0.55F, null)
                    .expireSoon(7 + r.nextInt(4));
        }
        if (r.nextFloat() < 0.3F * k) {
            FireFx.ember(level, e.position().add(0.0, 0.5, 0.0), v.scale(-0.3).add(0.0, 0.08, 0.0));
        }
    }

    /**
     * One hot streak particle with drag, gravity, a hot-to-ember colour ramp and collision.
     */
    private static void spark(ClientLevel level, Vec3 at, Vec3 vel) {
        RandomSource r = level.random;
        Fx.streak(level, at.x, at.y, at.z).velocity(vel.x, vel.y, vel.z).physics(0.94, 0.025)
                .size(0.02F, 0.014F).stretch(2F, 1F).life(6 + r.nextInt(8)).fade(0F, 0.4F)
                .color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2], FireFx.EMBER[0],
                        FireFx.EMBER[1], FireFx.EMBER[2]).slideCollide(0.04F).spawn();
    }

    // ---- key watcher ---------------------------------------------------

    private static void watchKey(Pen p) {
        // Indices 0..5 in this array are what Pen.key selects.
        if (holdKeys == null) holdKeys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL,
                UModKeyMappings.V_SKILL, UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
        // Once released, the key counts as not held even if pressed again, so a release is final
        // for this pen.
        boolean held = !p.localRelease && p.key >= 0 && p.key < holdKeys.length && holdKeys[p.key].isDown();
        if (held) {
            // The hold message is resent every fourth tick while the key stays down.
            if (++p.heartbeat >= HEARTBEAT_TICKS) { p.heartbeat = 0; SkillHoldMessage.send(SkillHoldMessage.WILDFIRE, true); }
        } else if (!p.releaseSent) {
            // The release message goes out once, and localRelease starts the 31-tick linger in
            // tickPen.
            p.releaseSent = true;
            p.localRelease = true;
            SkillHoldMessage.send(SkillHoldMessage.WILDFIRE, false);
        }
    }

    // =====================================================================
    // render
    // =====================================================================

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Draws only in the after-entities stage and only when walls exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || WALLS.isEmpty() || !Fx.ready()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f leftV = camera.getLeftVector();
        Vector3f upV = camera.getUpVector();
        // The camera's right vector is the negated left vector; cards are billboarded along right
        // and up.
        Vector3f right = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        Vector3f up = new Vector3f(upV.x(), upV.y(), upV.z());
        PoseStack ps = event.getPoseStack();
        Matrix4f pose = ps.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The same ticks-plus-partial time animates every sprite frame below.
        float time = ticks + pt;
        VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());

        for (CWall w : WALLS.values()) {
            // A single point gives no segment to draw.
            if (w.line.size() < 2) continue;
            drawFuse(level, vc, pose, cam, w, pt, time);
            // The fuse shows in every state; char, curtain and cards appear only once burning and
            // past the flight.
            if (w.state != BURN || w.t(pt) < 0) continue;
            drawChar(level, vc, pose, cam, w, pt, time);
            drawCurtain(vc, pose, cam, w, pt, time);
            drawCards(vc, pose, cam, right, up, w, pt, time);
        }
        // Everything goes into the one flame buffer, flushed once after all walls.
        buffers.endBatch(FlameHands.flameType());
    }

    // ---- the fuse ------------------------------------------------------

    private static void drawFuse(ClientLevel level, VertexConsumer vc, Matrix4f pose, Vec3 cam,
                                 CWall w, float pt, float time) {
        // burnt is the distance the burn has consumed, t × 1.5; during drawing it is −1, below any
        // non-negative distance, so no segment is skipped.
        WildfireLine line = w.line;
        // distance the burn has eaten, and the cancel fade
        double burnt = w.state == BURN ? Math.max(0.0, w.t(pt)) * 1.5 : -1.0;
        // A cancelled fuse narrows over 20 ticks: at fade 10 with pt 0 it is half width, 0.055.
        float half = w.state == CANCEL ? FUSE_HALF * Math.max(0F, 1F - (w.fade + pt) / 20F) : FUSE_HALF;
        // A fuse too thin to see is not drawn.
        if (half <= 0.005F) return;
        TextureAtlasSprite powder = Fx.fuseSprite(0);

        for (int i = 0; i + 1 < line.size(); i++) {
            // Segments whose far end is already burnt are skipped.
            if (line.distanceAt(i + 1) <= burnt) continue;
            if (!sameFace(line, i)) continue; // a seam — the fuse does not cross it
            Vec3 a = line.points.get(i);
            Vec3 b = line.points.get(i + 1);
            // start the partly burnt segment at the spark
            if (line.distanceAt(i) < burnt) {
                // burnt / 1.5 converts back to t, so the partial segment starts at the spark.
                Vec3 s = line.sparkAt(burnt / 1.5);
                if (s != null) a = s;
            }
            Vec3 nv = nrm(line, i);
            // The side vectors at each end come from that end's own tangent, so strips join along
            // bends.
            Vec3 sa = tangent(line, i).cross(nv).normalize();
            Vec3 sb = tangent(line, i + 1).cross(nv).normalize();
            // Odd segments take the right half of the texture (span 0.5) to break repetition.
            float q = (i & 1) * 0.5F;

            // powder
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(a.add(nv.scale(0.1))));
            // Powder uses the world light at the surface; the core on top is lifted slightly
            // higher and drawn full bright.
            strip(vc, pose, cam, a, b, nv, sa, sb, half, 0.02F, powder, q, 0.5F, 1F, 1F, 1F, 1F, light);
            // the lit core, crawling
            TextureAtlasSprite ember = Fx.fuseSprite(1 + Math.floorMod((int) (time / 3F) + i * 7, 4));
            // The core frame steps every three ticks, offset by i × 7 so neighbouring segments are
            // out of phase.
            strip(vc, pose, cam, a, b, nv, sa, sb, half, 0.024F, ember, q, 0.5F, 1F, 1F, 1F, 1F, 0xF000F0);
        }
    }

    // ---- the char ------------------------------------------------------

    private static void drawChar(ClientLevel level, VertexConsumer vc, Matrix4f pose, Vec3 cam,
                                 CWall w, float pt, float time) {
        // Draws a soot strip per same-face segment that has ignited, plus a glowing crack strip
        // while glow remains.
        WildfireLine line = w.line;
        double t = w.t(pt);
        TextureAtlasSprite soot = Fx.charSprite(0);
        for (int i = 0; i + 1 < line.size(); i++) {
            if (!sameFace(line, i)) continue; // the char stops at a seam
            double age = t - line.igniteDelay(i);
            if (age < 0) continue;
            // Fade starts at the point's ignition delay plus GONE and CHAR_HOLD, swept later by
            // distance.
            double fadeAt = line.igniteDelay(i) + GONE + CHAR_HOLD
                    + line.distanceAt(i) * FADE_SWEEP;
            // Alpha falls from 1 to 0 over FADE_TICKS after fadeAt.
            float alpha = (float) Mth.clamp(1.0 - (t - fadeAt) / FADE_TICKS, 0.0, 1.0);
            if (alpha <= 0F) continue;
            // The strip widens over the first four ticks after ignition.
            float grow = (float) Mth.clamp(age / 4.0, 0.0, 1.0);

            Vec3 a = line.points.get(i);
            Vec3 b = line.points.get(i + 1);
            Vec3 nv = nrm(line, i);
            Vec3 sa = tangent(line, i).cross(nv).normalize();
            Vec3 sb = tangent(line, i + 1).cross(nv).normalize();
            // Width is 0.4 when fully grown and opaque, 0.16 at the moment of ignition, and
            // narrows toward 55% as it fades.
            float half = CHAR_HALF * (0.4F + 0.6F * grow) * (0.55F + 0.45F * alpha);
            // Quarter-width texture slices cycle through four offsets along the line.
            float q = (i % 4) / 4F;
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(a.add(nv.scale(0.1))));

            strip(vc, pose, cam, a, b, nv, sa, sb, half, 0.012F, soot, q, 0.25F, 1F, 1F, 1F,
                    alpha * 0.92F, light);
            // the glow through the cracks: hot orange-white while burning, down to dull red coals
            float g = glow(age);
            if (g <= 0F) continue;
            float cr, cg, cb;
            // From g 1 to 0.6 the colour runs (1, 0.86, 0.45) to (1, 0.5, 0.14), then down to
            // (0.42, 0.06, 0.03) as g nears 0.
            if (g > 0.6F) {
                float k = (g - 0.6F) / 0.4F;
                cr = 1F; cg = Mth.lerp(k, 0.5F, 0.86F); cb = Mth.lerp(k, 0.14F, 0.45F);
            } else {
                float k = g / 0.6F;
                cr = Mth.lerp(k, 0.42F, 1F); cg = Mth.lerp(k, 0.06F, 0.5F); cb = Mth.lerp(k, 0.03F, 0.14F);
            }
            TextureAtlasSprite cracks = Fx.charSprite(1 + Math.floorMod((int) (time / 4F) + i * 3, 4));
            // Crack alpha stays full until g drops below 0.4, then falls with it, times the char
            // alpha.
            strip(vc, pose, cam, a, b, nv, sa, sb, half, 0.016F, cracks, q, 0.25F, cr, cg, cb,
                    Math.min(1F, g * 2.5F) * alpha, 0xF000F0);
        }
    }

    // ---- the curtain ---------------------------------------------------

    /**
     * The flame sheet: one quad per same-face segment, standing along the extrusion with each end
     * as tall as its point's current flame height, plus a quarter fan at perpendicular corners.
     */
    private static void drawCurtain(VertexConsumer vc, Matrix4f pose, Vec3 cam, CWall w,
                                    float pt, float time) {
        WildfireLine line = w.line;
        double t = w.t(pt);
        int n = line.size();
        // One wall sprite frame per two ticks, shared by all segments.
        TextureAtlasSprite sp = Fx.wallSprite((int) (time / 2F));

        for (int i = 0; i + 1 < n; i++) {
            // At a perpendicular corner, a fan turns the curtain from one extrusion to the other.
            Vec3 e2 = fanTo(line, i);
            if (e2 != null) {
                drawFan(vc, pose, cam, line.points.get(i), line.extrude(i), e2,
                        line.heightAt(i, t) * 0.85, sp, time, i);
            }

            if (!sameFace(line, i)) continue;
            Vec3 ea = line.extrude(i);
            Vec3 eb = line.extrude(i + 1);
            // only where both ends throw the same way
            if (!ea.equals(eb)) continue;
            // Only segments whose two ends share an extrusion vector get a quad.
            Vec3 a = line.points.get(i);
            Vec3 b = line.points.get(i + 1);
            // skip segments running along the extrusion itself
            if (Math.abs(b.subtract(a).normalize().dot(ea)) > 0.5) continue;
            // Heights are scaled to 85% of heightAt; a segment whose ends are both below 0.01 is
            // skipped.
            double ha = line.heightAt(i, t) * 0.85;
            double hb = line.heightAt(i + 1, t) * 0.85;
            // ha and hb differ along the segment, so the top edge slopes as the burn front passes.
            if (ha < 0.01 && hb < 0.01) continue;

            // a slight breathing of the height
            float wa = (float) ha * (1F + 0.03F * Mth.sin(time * 0.31F + i * 1.7F));
            // Each end breathes ±3% on a sine, phase-shifted by point index.
            float wb = (float) hb * (1F + 0.03F * Mth.sin(time * 0.31F + (i + 1) * 1.7F));
            Vec3 ta = a.add(ea.scale(wa));
            Vec3 tb = b.add(eb.scale(wb));
            // the foot starts slightly behind the surface
            Vec3 base = ea.scale(-0.05);

            // Four quarter-width texture slices cycle along the line.
            float q = (i % 4) / 4F;
            float u0 = Mth.lerp(q, sp.getU0(), sp.getU1());
            float u1 = Mth.lerp(q + 0.25F, sp.getU0(), sp.getU1());
            float v0 = sp.getV0();
            // The top vertices use V0 and the feet a V scaled by height over 3.06 (0.85 × 3.6), so
            // shorter flames show only the upper part of the texture.
            float va = Mth.lerp((float) Math.min(1.0, ha / 3.06), sp.getV0(), sp.getV1());
            float vb = Mth.lerp((float) Math.min(1.0, hb / 3.06), sp.getV0(), sp.getV1());
            // Quad corners go in order: foot at a, foot at b, top at b, top at a.
            FlameHands.quad(vc, pose,
                    (float) (a.x + base.x - cam.x), (float) (a.y + base.y - cam.y), (float) (a.z + base.z - cam.z), u0, va,
                    (float) (b.x + base.x - cam.x), (float) (b.y + base.y - cam.y), (float) (b.z + base.z - cam.z), u1, vb,
                    (float) (tb.x - cam.x), (float) (tb.y - cam.y), (float) (tb.z - cam.z), u1, v0,
                    (float) (ta.x - cam.x), (float) (ta.y - cam.y), (float) (ta.z - cam.z), u0, v0,
                    1F, 1F, 1F, 0xF000F0);
        }
    }

    /** A quarter fan of six slices around corner point [c], sweeping from [e1] to [e2], each slice's
     *  outer edge at height [h] with a slight breathing. */
    private static void drawFan(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 c,
                                Vec3 e1, Vec3 e2, double h, TextureAtlasSprite sp, float time, int seed) {
        // Six 15° slices sweep the quarter turn; each is a quad with both foot corners at the
        // corner point, so it forms a triangle.
        if (h < 0.01) return;
        int slices = 6;
        float cx = (float) (c.x - cam.x), cy = (float) (c.y - cam.y), cz = (float) (c.z - cam.z);
        for (int k = 0; k < slices; k++) {
            // Slice k spans angles πk/12 to π(k+1)/12.
            double a0 = Math.PI * 0.5 * k / slices, a1 = Math.PI * 0.5 * (k + 1) / slices;
            float w0 = (float) h * (1F + 0.03F * Mth.sin(time * 0.31F + seed * 1.7F + k));
            float w1 = (float) h * (1F + 0.03F * Mth.sin(time * 0.31F + seed * 1.7F + k + 1F));
            Vec3 o0 = fanDir(e1, e2, a0).scale(w0);
            Vec3 o1 = fanDir(e1, e2, a1).scale(w1);
            float q = (k % 4) / 4F;
            float u0 = Mth.lerp(q, sp.getU0(), sp.getU1());
            float u1 = Mth.lerp(q + 0.25F, sp.getU0(), sp.getU1());
            // Foot corners take V1 and outer corners V0, so each slice shows the full texture
            // height.
            FlameHands.quad(vc, pose, cx, cy, cz, u0, sp.getV1(), cx, cy, cz, u1, sp.getV1(),
                    cx + (float) o1.x, cy + (float) o1.y, cz + (float) o1.z, u1, sp.getV0(),
                    cx + (float) o0.x, cy + (float) o0.y, cz + (float) o0.z, u0, sp.getV0(),
                    1F, 1F, 1F, 0xF000F0);
        }
    }

    // ---- the cards -----------------------------------------------------

    private static void drawCards(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vector3f right,
                                  Vector3f up, CWall w, float pt, float time) {
        // Draws rising billboard flame cards at each burning point, with more at perpendicular
        // corners.
        WildfireLine line = w.line;
        double t = w.t(pt);
        int n = line.size();
        for (int i = 0; i < n; i++) {
            // Skip interior points whose segments on both sides are seams.
            boolean skip = i + 1 < n && !sameFace(line, i) && i > 0 && !sameFace(line, i - 1);
            // Interior points with seams on both sides are skipped; endpoints are always kept.
            if (skip) continue;
            double h = line.heightAt(i, t);
            // Cards need a flame at least 0.15 tall and a point within 80 blocks of the camera.
            if (h < 0.15) continue;
            Vec3 p = line.points.get(i);
            Vec3 e0 = line.extrude(i);
            Vec3 side = across(line, i);
            Vec3 along = tangent(line, i);
            if (cam.distanceToSqr(p) > 80.0 * 80.0) continue;
            // At a perpendicular corner, more cards, spread across the arc between the extrusions.
            Vec3 e2 = fanTo(line, i);
            // A corner gets eight cards instead of CARDS.
            int cards = e2 != null ? 8 : CARDS;

            for (int k = 0; k < cards; k++) {
                // The hash is fixed per wall, point and card index, so each card keeps its timing
                // between frames.
                int s = FlameHands.hash(w.id * 131 + i, k, 7);
                // Card 0 keeps the first extrusion; the other corner cards take an angle from 7
                // hash bits, 0 to 90°.
                Vec3 e = e2 != null && k >= 1
                        ? fanDir(e0, e2, ((s >> 24) & 127) / 127.0 * Math.PI * 0.5)
                        : e0;
                // hash bits pick the period, phase, side offset and along offset
                float period = CARD_PERIOD + (s & 7);
                // Bits 0..2 add 0..7 ticks to the period, and bits 3..10 offset the phase by up to
                // 255 ticks.
                float ph = ((time + ((s >> 3) & 255)) / period) % 1F;
                // Side offset within ±0.19 and along offset within ±0.25, from bits 11..18 and
                // 19..26.
                float so = (((s >> 11) & 255) / 255F - 0.5F) * 0.38F;
                float ao = (((s >> 19) & 255) / 255F - 0.5F) * 0.5F;
                // eases out as it rises toward the top of the flame
                double rise = h * (1.0 - (1.0 - ph) * (1.0 - ph)) * 0.95;
                // Rise eases out: at phase 0.5 it is h × 0.75 × 0.95; the card also starts 0.2
                // along the extrusion.
                Vec3 c = p.add(e.scale(0.2 + rise)).add(side.scale(so)).add(along.scale(ao)).subtract(cam);
                // Size swells mid-rise, 0.28 to 0.58, and is scaled by min(1, 0.45 + h/3.6); at h
                // 1.8 that factor is 0.95.
                float size = (float) ((0.28F + 0.30F * Mth.sin(ph * (float) Math.PI))
                        * Math.min(1.0, 0.45 + h / 3.6));
                // Phase picks one of eight frames, clamped to 7.
                int frame = Math.min(7, (int) (ph * 8F));
                // Bit 0 picks the sprite set and bit 9 sets the final billboard flag.
                FlameHands.billboard(vc, pose, new Vector3f((float) c.x, (float) c.y, (float) c.z),
                        right, up, size, Fx.flameSprite(s & 1, frame), 1F, 0xF000F0, ((s >> 9) & 1) == 0);
            }
        }
    }

    // ---- strip geometry (one world-space quad across a segment) --------

    /** A quad spanning [a,b], [half] wide along [sa]/[sb] and lifted by [lift] along [nv], emitted in
     *  both windings so it shows from either side. */
    private static void strip(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 a, Vec3 b, Vec3 nv,
                              Vec3 sa, Vec3 sb, float half, float lift, TextureAtlasSprite sp, float q,
                              float span, float r, float g, float bl, float alpha, int light) {
        // Positions are made camera-relative before being sent to the vertex consumer.
        Vec3 la = a.add(nv.scale(lift)).subtract(cam);
        Vec3 lb = b.add(nv.scale(lift)).subtract(cam);
        Vec3 da = sa.scale(half);
        Vec3 db = sb.scale(half);
        // q and span choose the horizontal texture slice; V runs across the strip's width.
        float u0 = Mth.lerp(q, sp.getU0(), sp.getU1());
        float u1 = Mth.lerp(q + span, sp.getU0(), sp.getU1());
        float[][] v = {
                {(float) (la.x - da.x), (float) (la.y - da.y), (float) (la.z - da.z), u0, sp.getV1()},
                {(float) (lb.x - db.x), (float) (lb.y - db.y), (float) (lb.z - db.z), u1, sp.getV1()},
                {(float) (lb.x + db.x), (float) (lb.y + db.y), (float) (lb.z + db.z), u1, sp.getV0()},
                {(float) (la.x + da.x), (float) (la.y + da.y), (float) (la.z + da.z), u0, sp.getV0()}
        };
        // Emitting the corners forward then reversed gives both windings; the normal is a fixed up
        // vector.
        for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(pose, v[k][0], v[k][1], v[k][2]).setColor(r, g, bl, alpha).setUv(v[k][3], v[k][4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0F, 1F, 0F);
        }
    }

}

package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.PrismVolleyProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client look of the prism volley: a ring of crystal shards over the caster's
 * palm. The ring splits one shard at a time as the charge grows, a confirmed
 * turn lifts a shard toward the aim, and the launch takes that shard out of
 * the ring. Also drives the raised casting arm in first and third person.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismVolleyClient {
    private PrismVolleyClient() {}

    /** Ring turn per tick (rad). */
    private static final float RING_SPIN = 0.09F;
    /** Self-spin per tick (rad). */
    private static final float SELF_SPIN = 0.28F;
    private static final float HAND_SCALE = 0.8F;

    private static final int SPLIT_ANIM = 6;  // seed->ring ease ticks
    private static final int FRESH_TICKS = 9;    // ticks the fresh split crack fades over
    /** Ticks the seed crack takes to grow. */
    private static final int CRACK_TICKS = FRESH_TICKS;
    /** Outward tilt of a just-split half (rad), eased out with the split. */
    private static final float SPLIT_TILT = 0.6F;

    private static final int RAISE = 4;  // ticks to bring the palm up
    private static final int LINGER = 6;  // ticks to lower the palm once the ring is empty
    private static final int LIGHT = 8;
    private static final int HEARTBEAT_TICKS = 4;  // ticks between hold heartbeats
    private static final int CONFIRM_WAIT = 20;  // ticks to wait for the server to confirm the grip

    // First-person palm anchor: raised pose.
    private static final Vector3f FP_PIVOT = new Vector3f(0.34F, -0.5F, -0.26F);  // RIGHT; left mirrors x
    private static final Vector3f FP_DIR = new Vector3f(-0.10F, 0.14F, -1F).normalize();
    // Lowered pose the raise starts from.
    private static final Vector3f FP_PIVOT_DOWN = new Vector3f(0.44F, -1.05F, -0.20F);
    private static final Vector3f FP_DIR_DOWN = new Vector3f(0.05F, -1F, -0.35F).normalize();

    /** A tracked shard. Slots are POSITIONS in the ring; splits write fresh targets. */
    private static final class PS {
        final int seed;
        float relF, radF, sclF;   // displayed ease-FROM (snapshot at last reset)
        float relT, radT, sclT;   // ease-TO
        /** Outward tilt of a just-split half (rad), eased out with the split. */
        float tilt;
        /** Seed of the fresh crack line (the parent's seed). */
        int crackSeed;
        boolean fresh;
        boolean turning;      // turned toward the aim; launches NEXT
        int turnAge;
        Vec3 lastTip;         // world tip from the last frame (launch origin)
        float lastSize;       // display size at the last frame
        float lastSpin;       // spin phase at the last frame

        PS(final int seed) {
            this.seed = seed;
        }
    }

    /** Where a launched shard left the ring. */
    public record Launch(Vec3 tip, float size, float spin) {}

    /** Per casting-player (keyed by net id). */
    private static final class Hand {
        final int seed;
        final List<PS> pieces = new ArrayList<>();
        int count = 1;
        /**
         * Starts at 99 so a new hand reads as settled and without a fresh crack.
         */
        int splitAge = 99;   // ticks since the last split
        int age;             // ticks since the ring appeared
        int fired;           // launches so far
        int recoil = 99;     // ticks since the last launch (kick fades)
        /**
         * -1 while shards remain; counts up once the ring empties and drives the palm lowering.
         */
        int after = -1;      // ticks since the ring emptied, -1 while it is not
        int fireAge;         // ticks since firing began
        boolean firing;
        float ring, prevRing;  // ring angle (rad)
        float spin, prevSpin;  // self-spin (rad)
        Vec3 fpWorld;          // first-person top-of-palm (world)
        /** World top-of-palm cached by the third-person layer; trusted for 3 render frames. */
        Vec3 tpWorld;
        Vec3 tpRel;
        long tpFrame = -100;

        Hand(final int id) {
            // Deterministic per player, so each player's shard seeds, bobs and cracks look the
            // same every time.
            seed = id * 31 + 7;
        }
    }

    /** Local tracking of the held charge key, for heartbeats and the release. */
    private static final class Watch {
        /** Held key's index into holdKeys, or -1 if not known. */
        int key;
        int age;             // ticks since the watch started
        int heartbeat;
        boolean releaseSent;
    }

    private static final Map<Integer, Hand> HANDS = new HashMap<>();
    private static KeyMapping[] holdKeys;           // the ability keys a hold may come from
    private static ClientLevel lastLevel;
    /** Render frames seen (counted at AFTER_SKY); stamps the third-person palm cache. */
    private static long frame;

    /** My own key hold, or null when none is watched. */
    private static Watch watch;

    public static void predictStart(final Player player, final int key) {
        // Only the local player is watched. A watch whose release has not been sent is never
        // replaced.
        if (player == Minecraft.getInstance().player && (watch == null || watch.releaseSent)) {
            watch = new Watch();
            watch.key = key;
        }
    }

    /**
     * Charge update from the server: seed the ring, split in new shards, or
     * clear it when the count drops to 0.
     */
    public static void onCharge(final int id, final int count) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        Entity e = level.getEntity(id);
        Hand h = HANDS.get(id);
        // The burst plays only if a ring existed, so a repeated clear does nothing.
        if (count <= 0) { // the ring goes away with a small burst
            if (h != null) {
                HANDS.remove(id);
                FireLight.clearStream(level, stream(id));
                if (e instanceof Player p) {
                    burst(level, center(p, h, 1f), 6, 0.06);
                }
            }
            return;
        }
        // A charge arriving while the hand is firing throws the old ring away and starts a new one
        // from a single seed.
        if (h == null || h.firing) { // fresh ring; on a firing hand a charge starts a new one
            h = new Hand(id);
            PS first = new PS(h.seed);
            first.sclF = first.sclT = (float) PrismVolleyProcedure.scale(1);
            h.pieces.add(first);
            h.splitAge = 0;
            HANDS.put(id, h);
            // Each split adds exactly one piece, so this runs count - 1 times for a new ring.
            while (h.pieces.size() < count)
                split(h);
            h.count = count;
            if (e instanceof Player p) {
                Vec3 c = center(p, h, 1f).add(0, 0.2, 0);
                PrismShardClient.flash(c, 0.18f, 4);
                RandomSource r = level.random;
                for (int i = 0; i < 8; i++) { // motes pulled in toward the palm
                    Vec3 off = rndVec(r, 1).normalize().scale(0.3 + r.nextDouble() * 0.15);
                    PrismShardClient.mote(level, c.add(off), off.scale(-0.11), 0.03f + r.nextFloat() * 0.02f,
                            6 + r.nextInt(4));
                }
            }
        } else if (count > h.count) { // new shards: one split per added shard
            // Read the seed's position before splitting, because split() removes that piece from
            // the list.
            Vec3 at = e instanceof Player p ? pieceWorld(p, h, h.pieces.get(0), 1f) : null;
            while (h.pieces.size() < count)
                split(h);
            h.count = count;
            if (at != null) {
                PrismShardClient.flash(at, 0.24f, 4);
                burst(level, at, 9 + count, 0.07);
            }
        }
    }

    /** Add ONE shard: the first piece cracks into two halves and the ring reopens. */
    private static void split(Hand h) {
        // Freeze every displayed slot where it is.
        float k = ease(h);
        // Rebase each piece's start to where it is drawn right now, so a split that lands mid-ease
        // starts from the current spot instead of jumping back to the old start.
        for (PS p : h.pieces) {
            p.relF = Mth.lerp(k, p.relF, p.relT);
            p.radF = Mth.lerp(k, p.radF, p.radT);
            p.sclF = Mth.lerp(k, p.sclF, p.sclT);
            p.fresh = false;
        }
        int n = h.pieces.size() + 1;
        float step = 6.2831855F / n;
        // The seed is always index 0 and leaves the list; its two halves are appended at the end,
        // so after a split the next piece to crack is the oldest surviving one.
        PS parent = h.pieces.remove(0);
        float c0 = parent.relF; // where the cracked halves stand; the ring spreads from there
        float rad = ringRadius(n);
        float scl = (float) PrismVolleyProcedure.scale(n);
        for (int j = 0; j < h.pieces.size(); j++) {
            PS p = h.pieces.get(j);
            // The survivors are spread evenly from the halves onward. For n = 3 the step is about
            // 2.094 rad, the halves go to c0 ± 1.047, and the one survivor goes to c0 + 1.047 +
            // 2.094, opposite the crack.
            p.relT = near(p.relF, c0 + step * 0.5F + (j + 1) * step);
            p.radT = rad;
            p.sclT = scl;
            p.tilt = 0;
        }
        for (int side = -1; side <= 1; side += 2) {
            // The two halves get seeds parent*3+1 and parent*3+2. These differ by one, so their
            // parity differs and the fresh crack line in draw() is pushed to opposite sides on the
            // two halves.
            PS half = new PS(parent.seed * 3 + (side < 0 ? 1 : 2));
            half.relF = c0;
            half.radF = parent.radF;
            half.sclF = parent.sclF;
            half.relT = c0 + side * step * 0.5F;
            half.radT = rad;
            half.sclT = scl;
            half.tilt = SPLIT_TILT;
            half.fresh = true;
            half.crackSeed = parent.seed;
            h.pieces.add(half);
        }
        h.splitAge = 0;
    }

    /** {@code b} shifted by whole turns to the representative nearest {@code a}. */
    private static float near(final float a, final float b) {
        // Keeps the lerp from relF to the target on the short way round. For a = 6.0 and b = 0.2,
        // round(5.8 / 6.283) = 1, giving 6.483, so the piece moves about 0.48 rad instead of
        // winding back almost a full turn.
        return b + 6.2831855F * Math.round((a - b) / 6.2831855F);
    }

    /** Server-confirmed turn: the next shard that is not yet turning swings toward the aim. */
    public static void onTurn(final int owner) {
        Hand h = HANDS.get(owner);
        if (h == null)
            return;
        if (!h.firing) {
            h.firing = true;
            h.fireAge = 0;
        }
        // Only the first shard that is not yet turning swings, so several turn messages swing
        // shards in list order.
        for (PS p : h.pieces) {
            if (!p.turning) {
                p.turning = true;
                p.turnAge = 0;
                break;
            } // one turn per call
        }
    }

    /**
     * The turning shard (or the first one) leaves the ring: it is removed, the
     * recoil kick starts, and an emptied ring starts lowering the palm. Returns
     * where it was last drawn, or null if unknown.
     */
    static Launch takeLaunch(final int owner) {
        Hand h = HANDS.get(owner);
        if (h == null) {
            return null;
        }
        if (!h.firing) {
            h.firing = true;
            h.fireAge = 0;
        }
        h.fired++;
        h.recoil = 0;
        PS out = null;
        for (PS p : h.pieces) {
            if (p.turning) {
                out = p;
                break;
            }
        }
        // With no shard turning, the first one in the list is the one that leaves.
        if (out == null && !h.pieces.isEmpty()) {
            out = h.pieces.get(0);
        }
        if (out != null) {
            h.pieces.remove(out);
        }
        // The lowering timer starts only once; later launches on an empty ring do not restart it.
        if (h.pieces.isEmpty() && h.after < 0) {
            h.after = 0;
        }
        // A shard that was never drawn has no lastTip, so the launch position is unknown and null
        // is returned even though the shard is still removed.
        return out != null && out.lastTip != null ? new Launch(out.lastTip, out.lastSize, out.lastSpin) : null;
    }

    /** Light stream id of a player's ring. */
    private static int stream(final int id) {
        // Each player id maps to its own stream: id 12 gives 7,000,012.
        return 7_000_000 + id;
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Entity ids belong to one level, so a world change clears all rings and the key watch
        // before anything else runs.
        if (level != lastLevel) { // world change: ids are no longer valid
            HANDS.clear();
            watch = null;
            lastLevel = level;
        }
        // While paused or frozen, no counter advances, so eases, timeouts and heartbeats all hold
        // still.
        if (level == null || mc.isPaused() || FxClock.frozen())
            return;
        // The key watch runs before the empty-map exit, so heartbeats go out before the server has
        // confirmed the ring.
        if (watch != null && mc.player != null)
            watchKey(mc.player, watch);
        if (HANDS.isEmpty())
            return;
        boolean fx = Fx.ready();
        Iterator<Map.Entry<Integer, Hand>> it = HANDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Hand> en = it.next();
            int id = en.getKey();
            Hand h = en.getValue();
            Entity e = level.getEntity(id);
            h.age++;
            h.splitAge++;
            h.recoil++;
            if (h.firing)
                h.fireAge++;
            if (h.after >= 0)
                h.after++;
            h.prevRing = h.ring;
            h.ring += RING_SPIN;
            h.prevSpin = h.spin;
            h.spin += SELF_SPIN;
            for (PS ps : h.pieces) {
                if (ps.turning)
                    ps.turnAge++;
            }
            // a ring that outlived its firing or charge window is dropped
            boolean lost = h.firing ? h.fireAge > 40 : h.age > 300;
            // The hand is kept while the palm lowers (after up to LINGER). An empty ring skips the
            // effects but stays in the map, so the arm can finish lowering.
            if (e instanceof Player p && p.isAlive() && h.after <= LINGER && !lost) {
                if (h.pieces.isEmpty())
                    continue;
                Vec3 c = center(p, h, 1f).add(0, 0.22, 0);
                if (h.age % 2 == 0)
                    FireLight.set(level, stream(id) * 4, c, LIGHT);
                if (fx && !h.firing) {
                    RandomSource r = level.random;
                    // Mote chance grows with the shard count. At count 5 it is 0.3 + 0.3 = 0.6 per
                    // tick.
                    if (r.nextFloat() < 0.3f + 0.06f * h.count) {
                        Vec3 off = rndVec(r, 1).normalize().scale(0.28 + r.nextDouble() * 0.12);
                        PrismShardClient.mote(level, c.add(off), off.scale(-0.12), 0.022f + r.nextFloat() * 0.015f,
                                5 + r.nextInt(3));
                    }
                    if (crack(h, 1f) > 0.3f && r.nextFloat() < 0.5f) { // chips off the cracking seed
                        PrismShardClient.mote(level, pieceWorld(p, h, h.pieces.get(0), 1f).add(rndVec(r, 0.06)),
                                rndVec(r, 0.03), 0.02f + r.nextFloat() * 0.015f, 5 + r.nextInt(4));
                    }
                }
                continue;
            }
            FireLight.clearStream(level, stream(id));
            it.remove();
        }
    }

    /** Sends hold heartbeats while the charge key is down and the release when it goes up. */
    private static void watchKey(final LocalPlayer p, Watch w) {
        if (w.releaseSent)
            return;
        if (holdKeys == null) {
            holdKeys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
                    UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
        }
        w.age++;
        if (w.key >= 0 && w.key < holdKeys.length) {
            // No release is sent on the first watched tick, even if the key already reads as up.
            if (!holdKeys[w.key].isDown() && w.age >= 2) {
                release(w);
                return;
            }
            heartbeat(w);
            // never confirmed by the server: stop watching without a release
            if (w.age > CONFIRM_WAIT && !HANDS.containsKey(p.getId()))
                w.releaseSent = true;
            return;
        }
        // key unknown: adopt the single held key; several held keys just keep the hold alive
        int found = -1;
        for (int i = 0; i < holdKeys.length; i++) {
            if (holdKeys[i].isDown()) {
                // When two hold keys are down, no key is adopted and the hold is kept alive. The
                // loop tries again next tick.
                if (found >= 0) {
                    heartbeat(w);
                    return;
                }
                found = i;
            }
        }
        if (found >= 0)
            w.key = found;
        heartbeat(w);
        // If no key can be identified within 6 ticks, the hold is released.
        if (w.key < 0 && w.age > 6)
            release(w);
    }

    private static void heartbeat(Watch w) {
        // A heartbeat is sent on every HEARTBEAT_TICKS-th call, the first one on the 4th watched
        // tick.
        if (++w.heartbeat >= HEARTBEAT_TICKS) {
            w.heartbeat = 0;
            SkillHoldMessage.send(SkillHoldMessage.PRISM_VOLLEY, true);
        }
    }

    private static void release(Watch w) {
        w.releaseSent = true;
        SkillHoldMessage.send(SkillHoldMessage.PRISM_VOLLEY, false);
    }

    private static boolean firstPerson(final Player p) {
        Minecraft mc = Minecraft.getInstance();
        return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
                && !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
    }

    private static boolean right(final Player p) {
        return p.getMainArm() == HumanoidArm.RIGHT;
    }

    /** Ring centre: the first-person palm, the cached third-person palm, or a computed palm top. */
    private static Vec3 center(final Player p, Hand h, final float pt) {
        // Order of preference: the first-person palm from the hand pass, then this frame's
        // third-person layer result, then the layer offset reapplied to the body for up to 3
        // frames, and finally a palm computed from the body pose.
        if (firstPerson(p) && h != null && h.fpWorld != null)
            return h.fpWorld;
        if (h != null && h.tpWorld != null) {
            if (h.tpFrame == frame)
                return h.tpWorld; // drawn this frame: straight read
            // The stored offset is relative to the body position, so a stale cache still follows a
            // moving player.
            if (frame - h.tpFrame <= 3)
                return p.getPosition(pt).add(h.tpRel); // skipped frame: follow the body
        }
        float body = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        float head = Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);
        Vec3 pos = new Vec3(Mth.lerp(pt, p.xo, p.getX()), Mth.lerp(pt, p.yo, p.getY()), Mth.lerp(pt, p.zo, p.getZ()));
        return PrismVolleyProcedure.palmTop(pos, body, head, p.getViewXRot(pt), p.isCrouching(), right(p));
    }

    private static Vec3 pieceWorld(final Player p, Hand h, PS ps, final float pt) {
        float k = ease(h);
        float ang = Mth.lerp(pt, h.prevRing, h.ring) + Mth.lerp(k, ps.relF, ps.relT);
        float rad = Mth.lerp(k, ps.radF, ps.radT);
        float scl = Mth.lerp(k, ps.sclF, ps.sclT) * HAND_SCALE;
        return center(p, h, pt).add(Mth.cos(ang) * rad, 0.63F * scl * 0.5, Mth.sin(ang) * rad);
    }

    private static float ease(Hand h) {
        return ease(h, 1f);
    }

    private static float ease(Hand h, final float pt) {
        // Cubic ease-out over SPLIT_ANIM ticks. At splitAge 3 and pt 0, k = 0.5, giving 1 - 0.125
        // = 0.875. The initial splitAge of 99 reads as fully settled.
        float k = Mth.clamp((h.splitAge + pt) / (float) SPLIT_ANIM, 0f, 1f);
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Seed crack: grows after the fresh dwell while charging below five shards. */
    private static float crack(Hand h, final float pt) {
        if (h.firing || h.count >= 5)
            return 0f;
        // The crack starts FRESH_TICKS + 2 = 11 ticks after a split and is full at 20 ticks. It
        // stays at 0 once firing starts or at 5 or more shards.
        return Mth.clamp((h.splitAge + pt - (FRESH_TICKS + 2)) / CRACK_TICKS, 0f, 1f);
    }

    /** World-space ring radius; grows with the shard count. */
    private static float ringRadius(final int n) {
        // A lone seed sits in the centre. Two shards use radius 0.13, five use 0.22.
        return n <= 1 ? 0f : 0.07f + 0.03f * n;
    }

    // ------------------------------------------------------------------ render

    private static final class Piece {
        PrismShardClient.Geo g; // draw geometry
        float crack;          // seed crack progress
        float fresh;          // just-split crack line fade
        int seed;
        int crackSeed;
    }

    /** Collect one player's ring geometry. {@code base} is in whatever space the
     * caller draws in; {@code toWorld} maps it back to the world. */
    private static void collect(Hand h, Vec3 base, Vec3 up, Vec3 u, Vec3 v, Vec3 cam, Vec3 aim,
            final UnaryOperator<Vec3> toWorld, final float pt, final float time, final float sizeK, List<Piece> out) {
        float k = ease(h, pt);
        // The shards grow from a quarter of their size to full size along a smoothstep over the
        // RAISE ticks.
        float form = Mth.clamp((h.age + pt) / RAISE, 0f, 1f);
        form = 0.25F + 0.75F * form * form * (3f - 2f * form); // grows in as the palm rises
        float ring = Mth.lerp(pt, h.prevRing, h.ring);
        float spin = Mth.lerp(pt, h.prevSpin, h.spin);
        float cr = crack(h, pt);
        float freshK = 1f - Mth.clamp((h.splitAge + pt) / FRESH_TICKS, 0f, 1f);
        for (int i = 0; i < h.pieces.size(); i++) {
            PS ps = h.pieces.get(i);
            float rel = Mth.lerp(k, ps.relF, ps.relT);
            float ang = ring + rel;
            float rad = Mth.lerp(k, ps.radF, ps.radT) * sizeK;
            float scl = Mth.lerp(k, ps.sclF, ps.sclT) * HAND_SCALE * sizeK * form;
            Vec3 radial = u.scale(Mth.cos(ang)).add(v.scale(Mth.sin(ang)));
            // tilt points toward the shard's target slot
            Vec3 outward = u.scale(Mth.cos(ring + ps.relT)).add(v.scale(Mth.sin(ring + ps.relT)));
            float tilt = ps.tilt * (1 - k);
            float bob = 0.012f * sizeK * Mth.sin(time * 0.15f + ps.seed);
            // at is the shard's middle: it sits half of 0.63 × scale above the ring plane, and the
            // tip is that same half further along dir.
            Vec3 at = base.add(radial.scale(rad)).add(up.scale(0.63F * scl * 0.5f + bob));
            float pc = i == 0 ? cr : 0f; // the crack lands only on the seed
            if (pc > 0f) {
                float j = 0.010F * sizeK * pc;
                at = at.add(u.scale(j * Mth.sin(time * 3.1F))).add(v.scale(j * Mth.cos(time * 2.7F)));
            } // trembling
            Vec3 dir = up.add(u.scale(0.04f * Mth.sin(time * 0.17f + ps.seed)))
                    .add(v.scale(0.04F * Mth.cos(time * 0.13F + ps.seed)))
                    .add(outward.scale(tilt))
                    .normalize();
            float ownSpin = spin + ps.seed * 0.7F;
            if (ps.turning) { // lift and swing toward the aim
                float tk = Mth.clamp((ps.turnAge + pt) / 3f, 0f, 1f);
                float te = 1f - (1f - tk) * (1f - tk); // ease-out
                Vec3 toAim = aim.subtract(at);
                Vec3 aimDir = toAim.lengthSqr() < 1e-6 ? dir : toAim.normalize();
                at = at.add(up.scale(0.08f * sizeK * te)).add(aimDir.scale(0.10f * sizeK * te));
                // Blends from the idle direction into the aim over 3 ticks, easing out.
                Vec3 nd = dir.scale(1 - te).add(aimDir.scale(te));
                if (nd.lengthSqr() < 1e-4)
                    nd = nd.add(u.scale(0.05)); // opposite directions: avoid normalizing zero
                dir = nd.normalize();
                ownSpin += 2.6f * tk * tk + 0.9f * (ps.turnAge + pt); // accelerating spin
            }
            Vec3 tip = at.add(dir.scale(0.63F * scl * 0.5f));
            // lastTip is stored in world space through toWorld, so a launch from the first-person
            // view space still gets a world origin.
            ps.lastTip = toWorld.apply(tip);
            ps.lastSize = scl;
            ps.lastSpin = ownSpin;
            PrismShardClient.Geo g = PrismShardClient.geoAt(tip, dir, ownSpin, scl, 1f,
                    1f + 0.4f * pc + (ps.turning ? 0.3F : 0f), cam);
            if (g != null) {
                Piece p = new Piece();
                p.g = g;
                p.crack = pc;
                p.fresh = ps.fresh ? freshK : 0f;
                p.seed = ps.seed;
                p.crackSeed = ps.crackSeed;
                out.add(p);
            }
        }
    }

    /** Draw collected pieces in the current pose space: glass, edges and cracks,
     * then halos and the palm glow. */
    private static void draw(final MultiBufferSource buffers, final Matrix4f pose, List<Piece> pieces,
            List<Vector3f> glowAt, List<Float> glowK,
            final Vector3f camRight, final Vector3f camUp, final float time) {
        if (!pieces.isEmpty()) {
            VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
            for (Piece pc : pieces) {
                PrismShardClient.drawGlass(glass, pose, pc.g);
            }
            end(buffers, PrismRenderTypes.glass());
            VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
            for (Piece pc : pieces) {
                PrismShardClient.drawEdges(light, pose, pc.g, false, pc.seed, time);
                if (pc.crack > 0f)
                    drawCrack(light, pose, pc.g, pc.crack, pc.seed, 1f, 0f);
                if (pc.fresh > 0f) {
                    // The sign of shift comes from seed parity, so the two halves of one split
                    // show their crack lines on opposite edges.
                    drawCrack(light, pose, pc.g, 1f, pc.crackSeed, pc.fresh, (pc.seed & 1) == 0 ? -1 : 1);
                }
            }
            end(buffers, PrismRenderTypes.light());
        }
        VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
        for (Piece pc : pieces) {
            PrismShardClient.drawHalo(glow, pose, pc.g, 0.38F, pc.seed, time, camRight, camUp);
        }
        float[] gold = PrismShardClient.GOLD;
        float[] hot = PrismShardClient.HOT;
        for (int i = 0; i < glowAt.size(); i++) {
            Vector3f cv = glowAt.get(i);
            float g = glowK.get(i);
            float a = 0.2f * g * (0.9f + 0.1f * Mth.sin(time * 0.3F)) * PrismShardClient.near(cv.length());
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, 0.26f + 0.03f * g, gold[0] * a, gold[1] * a * 0.9f,
                    gold[2] * a * 0.7f);
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, 0.08f, hot[0] * a, hot[1] * a, hot[2] * a);
        }
        end(buffers, PrismRenderTypes.soft());
    }

    /** Flush one render type when the buffers are a BufferSource. */
    private static void end(final MultiBufferSource buffers, final RenderType type) {
        // Flushing each type in turn keeps the glass below the edges and cracks, and both below
        // the halos and glow. Other buffer sources are left to batch on their own.
        if (buffers instanceof MultiBufferSource.BufferSource bs)
            bs.endBatch(type);
    }

    /** Palm glow strength: more shards and the crack brighten it; fades in with the ring. */
    private static float glowOf(Hand h, final float pt) {
        // With 3 shards, no crack and age of at least 3 ticks, the glow is 0.6 + 0.24 = 0.84.
        return (0.6f + 0.08f * h.pieces.size()) * (1f + 0.6f * crack(h, pt))
                * Mth.clamp((h.age + pt) / 3f, 0f, 1f);
    }

    @SubscribeEvent
    public static void onRenderStage(final RenderLevelStageEvent event) {
        // AFTER_SKY fires once per frame, so frame counts frames. The third-person layer stamps
        // its palm cache with this value.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frame++;
            return;
        }
        if (HANDS.isEmpty())
            return;
        PrismStage.run(event, PrismVolleyClient::drawStage);
    }

    /** World-space rings of every player not seen in first person. */
    private static void drawStage(final RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null)
            return;
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f leftV = camera.getLeftVector();
        Vector3f upV = camera.getUpVector();
        Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
        float time = level.getGameTime() % 100000L + pt;
        List<Piece> pieces = new ArrayList<>();
        List<Vector3f> glowAt = new ArrayList<>();
        List<Float> glowK = new ArrayList<>();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 u = new Vec3(1, 0, 0);
        Vec3 v = new Vec3(0, 0, 1);
        for (Map.Entry<Integer, Hand> en : HANDS.entrySet()) {
            Hand h = en.getValue();
            // A ring seen in first person is drawn by the hand pass instead, so it is skipped
            // here.
            if (!h.pieces.isEmpty() && level.getEntity(en.getKey()) instanceof Player p && !firstPerson(p)) {
                Vec3 base = center(p, h, pt);
                // 9216 is 96 squared.
                if (base.distanceToSqr(cam) > 9216.0)
                    continue; // beyond 96 blocks
                Vec3 aim = p.getEyePosition(pt).add(p.getViewVector(pt).scale(40));
                collect(h, base, up, u, v, cam, aim, UnaryOperator.identity(), pt, time, 1f, pieces);
                // The glow position is relative to the camera, matching the draw space of the
                // world pass.
                Vec3 c = base.add(0, 0.12, 0).subtract(cam);
                glowAt.add(new Vector3f((float) c.x, (float) c.y, (float) c.z));
                glowK.add(glowOf(h, pt));
            }
        }
        if (pieces.isEmpty() && glowAt.isEmpty())
            return;
        draw(IrisOverlay.world(), event.getPoseStack().last().pose(), pieces, glowAt, glowK, camRight, camUp, time);
    }

    /** First person: replaces the main hand with the raised casting arm and draws the ring on its palm. */
    @SubscribeEvent
    public static void onRenderHand(final RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        Hand h = HANDS.get(p.getId());
        if (h == null)
            return;
        float pt = FxClock.pt(event.getPartialTick());
        float w = raise(h, pt);
        if (w <= 0f)
            return;
        // The vanilla main hand is replaced only while the raise weight is above 0.
        event.setCanceled(true);
        boolean right = right(p);
        float sx = right ? 1f : -1f;
        // The recoil kick falls linearly from 1 to 0 over the 4 ticks after a launch. recoil
        // starts at 99, so there is no kick at first.
        float kick = Math.max(0f, h.recoil < 4 ? 1f - (h.recoil + pt) / 4f : 0f);
        Vector3f hi = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y + 0.02f * kick, FP_PIVOT.z + 0.05f * kick);
        Vector3f lo = new Vector3f(FP_PIVOT_DOWN.x * sx, FP_PIVOT_DOWN.y, FP_PIVOT_DOWN.z);
        Vector3f pivot = lo.lerp(hi, w);
        Vector3f dHi = new Vector3f(FP_DIR.x * sx, FP_DIR.y + 0.12f * kick, FP_DIR.z).normalize();
        Vector3f dir = new Vector3f(FP_DIR_DOWN.x * sx, FP_DIR_DOWN.y, FP_DIR_DOWN.z).lerp(dHi, w).normalize();
        Quaternionf q = new Quaternionf().rotationTo(0f, 0f, -1f, -dir.x, -dir.y, dir.z)
                .mul(new Quaternionf().rotationX(-1.5707964F))
                .mul(new Quaternionf().rotationY(1.5707964F * sx * w));
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        ps.mulPose(Axis.ZP.rotation(3.1415927F));
        ps.mulPose(q);
        FlameHands.renderArmItem(ps, buffers, event.getPackedLight(), p, !right);
        ps.popPose();
        if (h.pieces.isEmpty())
            return;
        // top of the palm in hand space, then mapped into the world
        Vector3f top = new Matrix4f().translate(pivot).rotateZ(3.1415927F).rotate(q)
                .transformPosition(sx * 0.1125f, 0.5625f, 0f, new Vector3f());
        float hs = FlameHands.handScale();
        // Only x and y are scaled by the hand scale, and toWorld below applies the same scaling.
        Vector3f view = new Vector3f(top.x * hs, top.y * hs, top.z);
        Quaternionf camRot = new Quaternionf()
                .rotationYXZ(3.1415927F - p.getViewYRot(pt) * 0.017453292F, -p.getViewXRot(pt) * 0.017453292F, 0f);
        camRot.transform(view);
        // The world palm is cached for center(), so particles and bursts follow the first-person
        // palm.
        h.fpWorld = p.getEyePosition(pt).add(view.x, view.y, view.z);
        ClientLevel level = mc.level;
        float time = (level != null ? level.getGameTime() % 100000L : 0L) + pt;
        List<Piece> pieces = new ArrayList<>();
        Vec3 base = new Vec3(top.x, top.y, top.z);
        Vec3 eye = p.getEyePosition(pt);
        UnaryOperator<Vec3> toWorld = vp -> {
            Vector3f wv = camRot.transform(new Vector3f((float) vp.x * hs, (float) vp.y * hs, (float) vp.z));
            return eye.add(wv.x, wv.y, wv.z);
        };
        // The ring is collected in view space: the camera is the origin and the aim is 40 blocks
        // straight ahead. Passing w as sizeK shrinks the ring with the arm.
        collect(h, base, new Vec3(0, 1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), Vec3.ZERO,
                new Vec3(0, 0, -40), toWorld, pt, time, w, pieces);
        List<Vector3f> glowAt = List.of(new Vector3f(top).add(0f, 0.12f, 0f));
        List<Float> glowK = List.of(glowOf(h, pt) * w);
        draw(IrisOverlay.hand(buffers), ps.last().pose(), pieces, glowAt, glowK, new Vector3f(1f, 0f, 0f),
                new Vector3f(0f, 1f, 0f), time);
    }

    /** Arm raise weight: up over RAISE ticks, down over LINGER ticks once the ring is empty. */
    private static float raise(Hand h, final float pt) {
        float w = Mth.clamp((h.age + pt) / RAISE, 0f, 1f);
        if (h.after >= 0)
            w *= 1f - Mth.clamp((h.after + pt) / LINGER, 0f, 1f);
        // Smoothstep of the raise times the lowering fade. The arm is fully up after RAISE ticks
        // and fully down LINGER ticks after the ring empties.
        return w * w * (3f - 2f * w);
    }

    /** A zigzag crack along the shard on both faces, drawn up to {@code progress};
     * a non-zero {@code shift} pushes it to one side (the fresh split line). */
    private static void drawCrack(VertexConsumer vc, final Matrix4f pose, PrismShardClient.Geo g, final float progress,
            final int seed, final float alpha, final float shift) {
        // A fixed seed gives the same zigzag every frame for the same shard.
        RandomSource r = RandomSource.create(seed * 7919L);
        int n = 6;
        float[] ts = new float[n + 1];
        float[] ss = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            ts[i] = 0.04f + 0.88f * i / n;
            ss[i] = (r.nextFloat() - 0.5f) * 0.5f + (i % 2 == 0 ? 0.12f : -0.12f);
        }
        if (shift != 0f) {
            for (int i = 0; i <= n; i++)
                ss[i] = ss[i] * 0.4f + shift * 0.55f;
        }
        // The line width has a floor and grows with distance, so a far crack stays visible.
        float w = Math.max(0.0035f, g.dist * 0.0016f) * Math.max(0.6f, g.scale);
        // Reaches full alpha at a progress of about 0.71.
        float a = Math.min(1f, progress * 1.4f) * alpha;
        // Progress covers n segments; the last visible segment is drawn only in part.
        float shown = progress * n;
        for (int face = -1; face <= 1; face += 2) {
            for (int i = 0; i < n && i < shown; i++) {
                float part = Math.min(1f, shown - i);
                Vector3f p0 = surface(g, ts[i], ss[i], face);
                Vector3f p1 = surface(g, ts[i + 1], ss[i + 1], face);
                PrismShardClient.line(vc, pose, p0, new Vector3f(p0).lerp(p1, part), 0.15f, 0.15f, w,
                        PrismShardClient.HOT, 0.95f * a, Float.NaN);
            }
            // Only the growing seed crack gets the side branch. The shifted fresh line never does.
            if (progress > 0.5f && shift == 0f) { // side branch from the middle
                float b = (progress - 0.5f) / 0.5f;
                int mid = n / 2;
                Vector3f q0 = surface(g, ts[mid], ss[mid], face);
                Vector3f q1 = surface(g, ts[mid] + 0.12f, ss[mid] + 0.5f * (ss[mid] > 0f ? -1 : 1), face);
                PrismShardClient.line(vc, pose, q0, new Vector3f(q0).lerp(q1, b), 0.3f, 0.3f, w * 0.8f,
                        PrismShardClient.HOT, 0.75f * a, Float.NaN);
            }
        }
    }

    /** Point on a shard face: {@code t} along tip->tail, {@code s} across (-1..1). */
    private static Vector3f surface(PrismShardClient.Geo g, float t, float s, final int face) {
        t = Mth.clamp(t, 0.02f, 0.95f);
        float hw = 0.1125f * g.scale;
        float sh = 0.3f;  // shoulder
        float wa = 0.66f; // waist
        float k;
        // Width profile along the shard: it widens to full at the shoulder (t 0.3), narrows to
        // 0.42 at the waist (t 0.66), and closes to 0 at the tail.
        if (t < sh) {
            k = t / sh;
        } else if (t < wa) {
            k = Mth.lerp((t - sh) / (wa - sh), 1f, 0.42f);
        } else {
            k = Mth.lerp((t - wa) / (1f - wa), 0.42f, 0f);
        }
        s = Mth.clamp(s, -1f, 1f);
        float across = s * hw * k * 0.92f;
        // The face bulges most along the centre line and thins toward the edges.
        float depth = hw * 0.3f * k * (1f - Math.abs(s) * 0.92f) * 1.04f;
        Vector3f p = new Vector3f(g.tip).lerp(g.tail, t);
        return p.add(new Vector3f(g.a1).mul(across)).add(new Vector3f(g.a2).mul(depth * face));
    }

    private static void burst(ClientLevel level, Vec3 c, final int n, final double sp) {
        if (!Fx.ready())
            return;
        RandomSource r = level.random;
        for (int i = 0; i < n; i++) {
            PrismShardClient.mote(level, c.add(rndVec(r, 0.04)), rndVec(r, sp).add(0, 0.015, 0),
                    0.03f + r.nextFloat() * 0.03f, 6 + r.nextInt(6));
        }
    }

    private static Vec3 rndVec(RandomSource r, final double s) {
        return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s,
                (r.nextDouble() - 0.5) * 2 * s);
    }

    // 3rd person -----------------------------------------------------------

    @SubscribeEvent
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new PalmLayer(renderer));
            }
        }
    }

    /** Records the rendered palm top of third-person players for the world-space ring. */
    public static final class PalmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        PalmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(final PoseStack ps, final MultiBufferSource buffers, final int light,
                final AbstractClientPlayer p, final float limbSwing, final float limbSwingAmount, final float pt,
                final float ageInTicks, final float netHeadYaw, final float headPitch) {
            Hand h = HANDS.get(p.getId());
            // The swarm palm is recorded only when this player has no volley ring.
            boolean swarm = h == null && PrismSwarmClient.wantsPalm(p.getId());
            if (h == null && !swarm)
                return;
            boolean right = right(p);
            ModelPart arm = right ? getParentModel().rightArm : getParentModel().leftArm;
            ps.pushPose();
            arm.translateAndRotate(ps);
            LimbJoints.lowerTransform(getParentModel(), arm, ps);
            Vector3f top = ps.last().pose()
                    .transformPosition((right ? 1f : -1f) * 0.1125f, 0.5625f, 0f, new Vector3f());
            ps.popPose();
            // the layer's pose is camera-relative
            Vec3 w = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().add(top.x, top.y, top.z);
            Vec3 body = p.getPosition(pt);
            // A palm more than 3 blocks from the chest means this render is not in world space, so
            // nothing is cached.
            if (w.distanceToSqr(body.add(0, 1.2, 0)) > 9)
                return; // not a world-space render of this player
            if (swarm) {
                PrismSwarmClient.palm(p.getId(), w, w.subtract(body));
                return;
            }
            h.tpWorld = w;
            h.tpRel = w.subtract(body);
            h.tpFrame = frame;
        }
    }

    /** Third-person casting stance: raises the casting arm toward the view and leans the body. */
    public static void apply(final HumanoidModel<?> m, final Player player, float pt) {
        Hand h = HANDS.get(player.getId());
        if (h == null) {
            return;
        }
        pt = FxClock.pt(pt);
        float w = raise(h, pt);
        if (w <= 0f)
            return;
        boolean right = right(player);
        ModelPart arm = right ? m.rightArm : m.leftArm;
        float body = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        float head = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
        Quaternionf q = PrismVolleyProcedure.armQuat(Mth.wrapDegrees(head - body) * 0.017453292F,
                player.getViewXRot(pt) * 0.017453292F, right);
        float kick = Math.max(0f, h.recoil < 4 ? 1f - (h.recoil + pt) / 4f : 0f);
        if (kick > 0f) {
            q = new Quaternionf().rotationX(-0.14F * kick).mul(q);
        } // recoil after a launch
        // quaternion -> model part euler angles
        Matrix3f mt = new Matrix3f().set(q);
        float x = (float) Math.atan2(mt.m12, mt.m22);
        // The value is clamped before asin, so rounding just past ±1 cannot give NaN.
        float y = (float) Math.asin(Mth.clamp(-mt.m02, -1f, 1f));
        float z = (float) Math.atan2(mt.m01, mt.m00);
        // Lerping by w blends from the animated pose into the casting pose as the arm rises.
        arm.xRot = Mth.lerp(w, arm.xRot, x);
        arm.yRot = Mth.lerp(w, arm.yRot, y);
        arm.zRot = Mth.lerp(w, arm.zRot, z);
        int limb = right ? 0 : 1;
        HeroRig.on(m, w);
        HeroRig.elbow(m, limb, w, 0.18f + 0.45F * kick);
        m.body.yRot += (right ? -0.18f : 0.18f) * w;
        m.body.xRot -= 0.06F * kick * w;
        // Shifts the shoulders forward and back with the body twist, so the arms stay attached to
        // the turned torso.
        m.rightArm.z = Mth.sin(m.body.yRot) * 5f; // shoulders follow the body turn
        m.leftArm.z = -Mth.sin(m.body.yRot) * 5f;
        HeroRig.loose(m, limb, w, 0f);
    }
}

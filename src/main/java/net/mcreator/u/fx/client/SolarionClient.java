/*
 * Tracks, poses and decorates players of one combat style on the client. Server packets (onState,
 * onMove, onHit, onSlam, onDebris) write into a per-entity P record in PLAYERS, keyed by entity
 * id, and spawn particles, light and camera shake. The client tick then ages each move, ends timed
 * moves, eases the hands, feet, body and focus blend levels, sends held-key beats to the server
 * and drops records whose entity is gone. Rendering reads that shared state. apply() blends the
 * lotus, ground-idle and move poses into a 22-slot target that spring-driven bones chase. The
 * whole-body springs are stepped once per frame at AFTER_SKY. AuraLayer captures core points
 * through the posed parts, and the next tick's emit() turns them into light and flames. The static
 * frame counter, bumped at AFTER_SKY, decides which captured points, spring steps and carried-body
 * draws count as current.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.SpiritHandsProcedure;
import net.mcreator.u.solarion.client.SolarionSuitLayer;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Solarion's client side: the red flame on the arms and feet, impact sparks on hit, shockwave rings for heavy
 * hits, ground effects for slams, and the procedural poses for every move. Particle effects are gated by
 * Fx.ready().
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class SolarionClient {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SolarionClient() {
    }

    // length in ticks per move id: a move that reaches its length starts ending on its own,
    // -1 waits for the release packet
    private static final int[] LEN = new int[32];

    static {
        // Filling with -1 first makes every move id without an explicit entry wait for its release
        // packet, because onClientTick only auto-ends a move when its length is positive.
        java.util.Arrays.fill(LEN, -1);
        // Moves 1 to 3 copy their lengths from SpiritHandsProcedure.LENGTH, so the client ends
        // them on the same schedule those lengths define.
        LEN[1] = SpiritHandsProcedure.LENGTH[0];
        LEN[2] = SpiritHandsProcedure.LENGTH[1];
        LEN[3] = SpiritHandsProcedure.LENGTH[2];
        // Example: move 5 gets 11. On the tick its age reaches 11, onClientTick marks it ending.
        // Five ticks later, when endAge passes 4, the move is cleared to -1.
        LEN[5] = 11;
        LEN[9] = 8;
        LEN[12] = 11;
        LEN[14] = 12;
        LEN[15] = 12;
        LEN[22] = 14;
        LEN[24] = 17;
        LEN[25] = 12;
        LEN[26] = 8;
        LEN[27] = 10;
        LEN[28] = 16;
        LEN[29] = 12;
    }

    // ticks a move takes to ease out after it ends
    private static final float FADE = 4.0F;

    // fist and foot offsets down the limb, in model units
    private static final float HAND_Y = 0.6F;
    /**
     * HAND_Y and FOOT_Y both exceed the 0.4 threshold in AuraLayer.point, so hand and foot points
     * are carried down the bent forearm or shin rather than the straight upper part.
     */
    private static final float FOOT_Y = 0.68F;

    /**
     * RGB triples in the 0 to 1 range. They tint particles, shock rings and the soft glow, and the
     * two-colour particle calls take a start triple then an end triple.
     */
    private static final float[] RED = {1.0F, 0.2F, 0.16F};
    private static final float[] RED_DEEP = {0.75F, 0.06F, 0.1F};
    private static final float[] PINK = {1.0F, 0.72F, 0.68F};

    // pose array layout: arm, leg and body rotations first, then two joint-anchor slots for each limb
    private static final int RAX = 0, RAY = 1, RAZ = 2, LAX = 3, LAY = 4, LAZ = 5,
            RLX = 6, RLY = 7, RLZ = 8, LLX = 9, LLY = 10, LLZ = 11, BX = 12, BY = 13;
    /**
     * Slots 0 to 13 are rotations and JNT starts the eight anchor slots, two per limb for four
     * limbs, giving 22 in all. Because ANGLES equals JNT, springStep wraps only the rotation slots
     * and treats the anchors as plain values.
     */
    private static final int ANGLES = 14, JNT = 14, BONES = 22;
    // whole-body layer slots
    private static final int YAW = 0, PITCH = 1, LIFT = 2, WHOLE = 3;
    // spring rates per pose slot; the whole-body layer uses W_OMEGA. ZETA sits just under critical damping,
    // so a pose settles quickly with a touch of life
    private static final float[] OMEGA = {28, 28, 28, 28, 28, 28, 20, 20, 20, 20, 20, 20, 16, 16,
            26, 26, 26, 26, 20, 20, 20, 20};
    /**
     * Indexed by YAW, PITCH and LIFT, and WHOLE is their count. Yaw and pitch are degrees while
     * lift is a vertical offset applied through PoseStack translation.
     */
    private static final float[] W_OMEGA = {13, 12, 10};
    /**
     * With omega 28, the velocity damping term 2·0.74·28 is about 41 per second, so an arm slot's
     * error envelope shrinks by about e every 48 ms.
     */
    private static final float ZETA = 0.74F;
    /**
     * With W_OMEGA 13 for yaw, the whole-body envelope decays at 0.8·13 ≈ 10.4 per second,
     * noticeably slower than the bones.
     */
    private static final float W_ZETA = 0.8F;

    /** Per visible solarion: current state flags and how far into the current move we are. */
    private static final class P {
        /**
         * flags is a bitfield. Bit value 1 marks bound hands (it also turns on attack swallowing),
         * 2 is the core state and 4 is focus. spirit is the pip count drawn in onRenderGui.
         */
        int flags, spirit;
        /**
         * -1 means no move. age counts client ticks since onMove started the current move.
         */
        int move = -1;
        int age;
        /** the live move's branch parameter */
        float param;
        /**
         * While ending is true, endAge counts ticks of the ease-out. weight() fades over four of
         * them, and onClientTick clears the move once endAge passes 4.
         */
        boolean ending;
        int endAge;
        /** entity id of the body being carried, or -1 */
        int heldId = -1;
        /** render frame in which the held body was last drawn; if it was culled, it is drawn after entities */
        long heldFrame = -1;
        /** accumulated spin yaw of the spinning moves */
        float spin, spinO;
        /** the three body layers' blend levels in [0, 1], eased per client tick */
        float hands, handsO, feet, feetO, body, bodyO;
        /** focus state's eased blend: 1 settles into the lotus pose, easing back on release */
        float focus, focusO;
        /** last rendered position per core (hands, feet, body, head) and the frame it was taken in */
        final Vec3[] pts = new Vec3[6];
        /**
         * Indices 0 and 1 are the right and left fists, 2 and 3 the feet, 4 the body and 5 the
         * head. ptFrame holds the frame counter value at capture, which fresh() compares with the
         * current frame.
         */
        final long[] ptFrame = new long[6];
        /** hit flash, decayed per tick to brighten the cores when something lands */
        float flash;
        /** smoothed bone rotations chasing the script, advanced by wall-clock time each visited frame */
        final float[] cur = new float[BONES], vel = new float[BONES];
        /** whether cur is live */
        boolean boneActive;
        /**
         * Frame in which the bone springs last stepped. apply() steps at most once per frame even
         * when the model is posed several times.
         */
        long boneFrame = -1;
        /** wall-clock instant of the last spring step; 0 until the first frame after the pose rises */
        long boneNanos;
        /** wall-clock spring state for the whole-body layer: spin, pitch, lift */
        final float[] wCur = new float[3], wVel = new float[3];
        /**
         * Zero until stepWhole has run once, so the first whole-body step gets a dt of zero
         * instead of the time since process start.
         */
        long wNanos;
        /** first-person fist positions, one per arm, advanced on wall-clock time */
        final Vector3f[] fp = {new Vector3f(), new Vector3f()};
        /**
         * Spring velocities for the two first-person fists, in camera space per second.
         */
        final Vector3f[] fpVel = {new Vector3f(), new Vector3f()};
        /**
         * False forces stepFp to snap the fists straight to their targets on the next hand render,
         * instead of springing from stale positions.
         */
        boolean fpActive;
        long fpNanos;
        /** steer keys last sent to the server */
        boolean steerL, steerR;
    }

    /**
     * Records are created lazily by get(), from packets or from apply() when ground idle needs a
     * pose. They are removed in onClientTick when the entity is gone or the record is fully idle.
     */
    private static final Map<Integer, P> PLAYERS = new HashMap<>();
    /**
     * Render-frame counter, incremented once per AFTER_SKY stage. It is compared against ptFrame,
     * boneFrame and heldFrame.
     */
    private static long frame;
    /**
     * Last seen client level. A change clears every record so entity ids from a previous world
     * never pick up stale state.
     */
    private static ClientLevel lastLevel;

    /**
     * Returns the existing record or inserts a fresh idle one, so a packet that arrives before any
     * render still has somewhere to land.
     */
    private static P get(int id) {
        return PLAYERS.computeIfAbsent(id, k -> new P());
    }

    /**
     * Stores the server's flags and spirit count. For the local player only, it also starts
     * watching the focus key on the rising edge of the focus bit.
     */
    public static void onState(int id, int flags, int spirit) {
        P p = get(id);
        // Read before flags is overwritten, so a repeated state packet with focus already set does
        // not restart the FOCUS watcher.
        boolean focusWas = (p.flags & 4) != 0;
        p.flags = flags;
        p.spirit = spirit;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == id
                && (flags & 4) != 0 && !focusWas) {
            FOCUS.start(); // follow the held key for as long as focus lasts
        }
    }

    /**
     * Move 0 is the release or end signal. Any other id starts that move immediately, replacing
     * whatever was playing.
     */
    public static void onMove(int id, int move, float param) {
        P p = get(id);
        if (move == 0) {
            // Only a live move that is not already ending starts its fade. A duplicate end packet
            // therefore does not reset endAge and restart the ease-out.
            if (p.move >= 0 && !p.ending) {
                p.ending = true;
                p.endAge = 0;
            }
            p.heldId = -1; // the move ended: nothing is carried any more
            return;
        }
        // A new move restarts age at 0 and cancels any ending. weight() then eases it in again
        // over two ticks, even when it interrupts another move.
        p.move = move;
        p.param = param;
        p.age = 0;
        p.ending = false;
        if (move == 30) {
            p.spin = 0;
            p.spinO = 0; // a fresh spin starts from rest
        }
        // For moves 30, 20 and 21, param carries the carried entity's id as a float and is rounded
        // back to an int. Moves 22 and 27 drop the carry, and every other move leaves heldId
        // unchanged.
        if (move == 30 || move == 20 || move == 21) {
            p.heldId = Math.round(param);
        } else if (move == 22 || move == 27) {
            p.heldId = -1;
        }
        // effects on your own screen only
        Minecraft mc = Minecraft.getInstance();
        // Only on the local player's own screen: the charge watcher for move 4 and a fixed shake
        // for move 25.
        if (mc.player != null && mc.player.getId() == id) {
            if (move == 4) {
                CHARGE.start();
            }
            if (move == 25) {
                FlightClient.shake(2.5F, 14);
            }
        }
    }

    /**
     * Spawns the feedback for a landed strike. A negative power marks an aerial hit and its
     * magnitude k scales everything. Example: power -2 gives air true and k 2, a flash of min(1,
     * 1.0) = 1. For the local striker it also gives a shake of 2.8 over 10 ticks, a pitch kick of
     * 2.4 and an aberration of 0.7.
     */
    public static void onHit(int id, Vec3 at, Vec3 dir, float power) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        boolean air = power < 0;
        float k = Math.abs(power);
        // A near-zero direction falls back to +Z, so normalize is never asked to scale a zero
        // vector and the later scaling along d still has a direction.
        Vec3 d = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
        // the player's cores burn brighter for a moment
        P p = PLAYERS.get(id);
        // The striker may have no record yet. The flash then has nowhere to go, but the shake and
        // particles still run.
        if (p != null) {
            p.flash = Math.max(p.flash, Math.min(1.0F, 0.4F + 0.3F * k));
        }
        // camera shake: full on your own hits, scaled by distance for anyone else's
        if (mc.player != null) {
            if (mc.player.getId() == id) {
                FlightClient.shake(0.6F + 1.1F * k, 4 + Math.round(3 * k));
                // a heavy hit also kicks the camera pitch
                if (k >= 1.0F) {
                    FlightClient.pitchKick(0.8F + 0.8F * k);
                }
                // a very heavy hit adds a brief chromatic split
                if (k >= 1.8F) {
                    ImpactAberration.hit(Math.min(1.0F, 0.3F + 0.2F * k));
                }
            } else {
                // Falloff reaches zero at 18 blocks and is squared in the shake. At 9 blocks c is
                // 0.5, so a k of 1 hit shakes at 1.2·0.25 = 0.3 for 6 ticks.
                double dist = mc.player.position().distanceTo(at);
                float c = (float) Mth.clamp(1.0 - dist / 18.0, 0.0, 1.0);
                if (c > 0 && k >= 1.0F) {
                    FlightClient.shake(1.2F * k * c * c, 6);
                }
            }
        }
        // Shake and flash above run regardless. Every particle and ring below is skipped when
        // Fx.ready() is false.
        if (!Fx.ready()) {
            return;
        }
        RandomSource r = level.random;

        // impact burst for strikes on the ground; aerial strikes skip it
        if (!air) FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, Math.min(1.6F, 0.5F + 0.4F * k));

        // flames burst out along the strike direction, then sparks
        int n = Fx.count(level, 6 + 8 * k);
        for (int i = 0; i < n; i++) {
            Vec3 v = d.scale(0.12 + r.nextDouble() * 0.22 * k)
                    .add(rnd(r, 0.08 + 0.04 * k)).add(0, 0.02, 0);
            float s = 0.16F + r.nextFloat() * 0.14F * Math.min(2, k);
            Fx.spirit(level, at.x, at.y, at.z).velocity(v.x, v.y, v.z)
                    .physics(0.82, -0.004).size(s, s * 0.3F).life(7 + r.nextInt(6)).spawn();
        }
        // Sparks use a fixed 0.2 random spread regardless of k, and they fade from PINK to RED.
        int sparks = Fx.count(level, 4 + 4 * k);
        for (int i = 0; i < sparks; i++) {
            Vec3 v = d.scale(0.25 + r.nextDouble() * 0.3).add(rnd(r, 0.2));
            Fx.spark(level, at.x, at.y, at.z).velocity(v.x, v.y, v.z)
                    .physics(0.88, 0.02).size(0.08F, 0.02F).life(6 + r.nextInt(5))
                    .color(PINK[0], PINK[1], PINK[2], RED[0], RED[1], RED[2]).emissive(true).spawn();
        }
        // heavy or aerial strikes leave a shockwave ring
        if (k >= 1.0F || air) {
            // The k-dependent ring argument stops growing at k = 2.5. Aerial hits get a ring even
            // when k is below 1.
            FxRecipes.shockRing(level, at.x, at.y, at.z, d, 0.15F, 1.3F * Math.min(2.5F, k), 6, 0.6F, 0, RED);
            // a heavy aerial hit ripples further along its line, fading with distance
            if (air && k >= 1.5F) {
                // The ripple count is round(1.5k) capped at 6, with rings 1.3 blocks apart along
                // d. Example: k = 1.5 gives round(2.25) = 2 rings at 1.3 and 2.6 blocks. k of
                // about 3.67 or more gives the full 6.
                for (int i = 1; i <= Math.min(6, Math.round(k * 1.5F)); i++) {
                    double t = i * 1.3;
                    FxRecipes.shockRing(level, at.x + d.x * t, at.y + d.y * t, at.z + d.z * t, d,
                            0.30F + i * 0.15F, 1.4F + i * 0.35F, 6, 0.45F - i * 0.05F, i, RED);
                }
            }
            // and dust rises from the ground along the strike
            groundDust(level, at, d, k);
        }
    }

    /**
     * Samples four points 0.9 blocks apart along the strike, starting at the impact. Each one
     * looks for ground below with a limit of 3 and is skipped when none is found, so dust only
     * rises where there is ground.
     */
    private static void groundDust(ClientLevel level, Vec3 at, Vec3 d, float k) {
        BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
        RandomSource r = level.random;
        for (int i = 0; i < 4; i++) {
            Vec3 q = at.add(d.scale(i * 0.9));
            BlockState g = FxRecipes.groundBelow(level, q.x, q.y, q.z, 3, gp);
            if (g == null) continue;
            float[] c = FxRecipes.dustColor(level, gp, g);
            // One block above the found block's y plus a small lift places the puffs just over its
            // top face. The dust colour comes from that block and position.
            double gy = gp.getY() + 1.05;
            int n = Fx.count(level, 2 + 2 * k);
            for (int j = 0; j < n; j++) {
                // Dust is pushed along the strike's horizontal direction only, with a small random
                // spread and an upward drift of 0.03 to 0.07 per tick.
                Vec3 v = new Vec3(d.x, 0, d.z).normalize()
                        .scale(0.12 + r.nextDouble() * 0.15 * k).add(rnd(r, 0.04)).add(0, 0.03 + r.nextDouble() * 0.04, 0);
                float s = 0.25F + r.nextFloat() * 0.3F;
                Fx.puff(level, q.x + (r.nextDouble() - 0.5), gy, q.z + (r.nextDouble() - 0.5))
                        .velocity(v.x, v.y, v.z).physics(0.88, 0.0).size(s, s * 1.8F)
                        .life(18 + r.nextInt(12)).fade(0.0F, 0.6F).intensity(0.55F)
                        .color(c[0], c[1], c[2]).minLight(5).spawn();
            }
        }
    }

    /**
     * Ground-slam feedback. The shake reach grows with radius: at radius 2 it reaches 18 blocks. A
     * player 9 blocks away gets c = 0.5, a strength of 3·0.25 = 0.75 and a duration of 8 + 2 = 10
     * ticks.
     */
    public static void onSlam(int id, Vec3 at, Vec3 n, float radius) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        if (mc.player != null) {
            double dist = mc.player.position().distanceTo(at);
            float c = (float) Mth.clamp(1.0 - dist / (10 + radius * 4), 0.0, 1.0);
            if (c > 0) {
                FlightClient.shake((1.0F + radius) * c * c, 8 + Math.round(4 * c));
            }
            // the caster's screen splits at a big blast
            if (mc.player.getId() == id && radius > 2.5F) {
                ImpactAberration.hit(0.5F);
            }
        }
        if (!Fx.ready()) {
            return;
        }
        // The impact scale 0.5 + 0.3·radius is capped at 2, which it reaches at radius 5.
        FxRecipes.groundImpact(level, at.x, at.y + 0.05, at.z, Math.min(2.0F, 0.5F + radius * 0.3F));
        RandomSource r = level.random;
        // Flames start on a 0.4-block circle and fly outward at a speed that grows with the square
        // root of radius, so a larger slam spreads them wider but not linearly.
        int n2 = Fx.count(level, 10 + radius * 8);
        for (int i = 0; i < n2; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double sp = 0.15 + r.nextDouble() * 0.2 * Math.sqrt(radius);
            float s = 0.2F + r.nextFloat() * 0.2F;
            Fx.spirit(level, at.x + Math.cos(a) * 0.4, at.y + 0.15, at.z + Math.sin(a) * 0.4)
                    .velocity(Math.cos(a) * sp, 0.03 + r.nextDouble() * 0.06, Math.sin(a) * sp)
                    .physics(0.86, -0.003).size(s, s * 0.4F).life(8 + r.nextInt(8)).spawn();
        }
        // The ring uses an upward normal so it lies flat on the ground, and its size term is 2.2
        // times the radius.
        FxRecipes.shockRing(level, at.x, at.y + 0.1, at.z, new Vec3(0, 1, 0), 0.3F,
                radius * 2.2F, 9, 0.5F, 0, RED);
    }

    /**
     * Block debris thrown by a strike. The server sends the block's state id, so the chunks render as that
     * block.
     */
    public static void onDebris(Vec3 at, Vec3 vel, int stateId) {
        // Needs a level and Fx.ready(), otherwise nothing is spawned.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) {
            return;
        }
        // The state id from the server becomes a BlockState. Air is skipped because there is
        // nothing to render as a chunk.
        BlockState s = Block.stateById(stateId);
        if (s.isAir()) {
            return;
        }
        RandomSource r = level.random;
        // Four chunks, each jittered within 0.3 block of the point. Each takes the given velocity
        // plus random spread and a small upward kick, and collides with blocks.
        for (int i = 0; i < 4; i++) {
            Vec3 v = vel.add(rnd(r, 0.12)).add(0, r.nextDouble() * 0.12, 0);
            float size = 0.07F + r.nextFloat() * 0.1F;
            Fx.block(level, at.x + (r.nextDouble() - 0.5) * 0.6, at.y + (r.nextDouble() - 0.5) * 0.6,
                            at.z + (r.nextDouble() - 0.5) * 0.6, s, 0.4F)
                    .velocity(v.x, v.y, v.z).physics(0.97, 0.06).size(size, size)
                    .life(25 + r.nextInt(25)).collide().spawn();
        }
    }

    /**
     * Each axis is uniform in [-s, s), independent of the others.
     */
    private static Vec3 rnd(RandomSource r, double s) {
        return new Vec3((r.nextDouble() - 0.5) * 2 * s,
                (r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s);
    }

    /** Moves whose kicks light the feet. */
    private static boolean auraKicks(int move) {
        // Besides the core state, only these move ids raise the feet layer in onClientTick.
        return move == 28 || move == 29 || move == 7 || move == 8 || move == 9;
    }

    // ambient simulation ------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick after the game tick. It advances all per-player state that
        // rendering later interpolates between the O and current fields.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The level check runs before the null guard, so leaving a world (level becomes null) also
        // empties PLAYERS.
        if (level != lastLevel) { // world changed: drop stale state
            PLAYERS.clear();
            lastLevel = level;
        }
        // While paused or when FxClock reports frozen, nothing ages, so moves and fades hold their
        // place.
        if (level == null || mc.player == null || mc.isPaused() || FxClock.frozen()) {
            return;
        }
        // Local input is handled first: the attack-hold beats, then the two key watchers, then the
        // rush steering.
        input(mc);
        P mine = PLAYERS.get(mc.player.getId());
        // The watchers receive the server's current view, focus bit set or move 4 live and not
        // ending. Watch.tick stands down if that view stays false past its grace period.
        FOCUS.tick(SkillHoldMessage.SOL_FOCUS, mine != null && (mine.flags & 4) != 0);
        CHARGE.tick(SkillHoldMessage.SOL_CHARGE, mine != null && mine.move == 4 && !mine.ending);
        steer(mc, mine);
        Iterator<Map.Entry<Integer, P>> it = PLAYERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, P> en = it.next();
            P p = en.getValue();
            // A record whose id no longer resolves to a player in this level loses its fire-light
            // stream and is removed through the iterator, so the map can be edited mid-loop.
            Entity e = level.getEntity(en.getKey());
            if (!(e instanceof Player pl)) {
                FireLight.clearStream(level, stream(en.getKey()));
                it.remove(); // despawned or out of load range
                continue;
            }
            // spin advances once per tick; the renderer interpolates between spinO and spin
            p.spinO = p.spin;
            if ((p.move == 20 || p.move == 21) && !p.ending) {
                // Move 21 turns a steady 95 degrees per tick. Move 20 ramps 24 + 8·age: 24 at age
                // 0, 64 at age 5, and the 95 cap from age 9, since 24 + 72 = 96.
                p.spin += p.move == 21 ? 95.0F : Math.min(95.0F, 24.0F + 8.0F * p.age);
            }
            if (p.move >= 0) {
                p.age++;
                int len = LEN[p.move];
                // a move with a known length ends on schedule even if the release packet is late
                if (!p.ending && len > 0 && p.age >= len) {
                    p.ending = true;
                    p.endAge = 0;
                }
                // The pre-increment means the move clears on the fifth ending tick. weight() has
                // already faded it to zero at endAge 4, so the pose is gone one tick before the
                // record forgets the move.
                if (p.ending && ++p.endAge > 4.0F) {
                    p.move = -1;
                }
            }
            boolean moving = p.move >= 0 && !p.ending;
            boolean core = (p.flags & 2) != 0;
            boolean focus = (p.flags & 4) != 0;
            // ease the layer levels toward their targets
            p.handsO = p.hands;
            p.feetO = p.feet;
            p.bodyO = p.body;
            p.focusO = p.focus;
            // Hands light for bound hands, any live move, core or focus, and rise at 0.2 per tick,
            // full in 5 ticks. Feet take 4 ticks, body 12.5 and focus about 8.3 to travel the
            // whole range.
            p.hands = approach(p.hands,
                    (p.flags & 1) != 0 || moving || core || focus ? 1.0F : 0.0F, 0.2F);
            p.feet = approach(p.feet,
                    (!core && !(moving && auraKicks(p.move))) ? 0.0F : 1.0F, 0.25F);
            p.body = approach(p.body, core ? 1.0F : 0.0F, 0.08F);
            p.focus = approach(p.focus, focus ? 1.0F : 0.0F, 0.12F);
            // Multiplying by 0.75 each tick takes a flash of 1.0 below 0.1 after 9 ticks (0.75^9 ≈
            // 0.075).
            p.flash *= 0.75F; // hit-flash decay

            if (Fx.ready()) {
                // cast charge wave under the charging player
                if (p.move == 4 && !p.ending) {
                    chargeFx(level, pl, p);
                }
                // focus aura: block chips and an orbiting ring of flames
                if (p.focus > 0.3F) {
                    focusFx(level, pl, p);
                }
                // the core state's aura waves and scattered plants
                if (core) {
                    coreFx(level, pl);
                }
            }
            // With every layer dark, the light stream is cleared and no flames are emitted. The
            // record itself survives while it still carries flags, a move, spirit or unsettled
            // bone springs, so a settling pose is not cut off.
            if (p.hands <= 0.0F && p.body <= 0.0F && p.feet <= 0.0F) {
                FireLight.clearStream(level, stream(en.getKey()));
                if (p.flags == 0 && p.move < 0 && p.spirit == 0 && !p.boneActive) {
                    it.remove();
                }
                continue;
            }
            emit(level, pl, p, en.getKey());
        }
    }

    /** Held focus/charge inputs: beat while the key is held, release when it lets go. */
    private static final class Watch {
        /**
         * on is true while a hold is being watched. key is the index of the held key in keys, or
         * -1 until one is seen. age counts ticks since start, and beat counts toward the next
         * heartbeat.
         */
        boolean on;
        int key = -1, age, beat;

        /**
         * Called on the focus rising edge or when move 4 starts locally. It forgets any previous
         * key so a new hold is detected afresh.
         */
        void start() {
            on = true;
            key = -1;
            age = 0;
            beat = 0;
        }

        /**
         * Sends periodic "still held" beats while the tracked key stays down and a single release
         * when it comes up. code picks which skill the messages refer to.
         */
        void tick(byte code, boolean serverOn) {
            if (!on) {
                return;
            }
            // The key list is built on the first tick a watcher runs, not when the class loads.
            if (keys == null) {
                keys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL,
                        UModKeyMappings.V_SKILL, UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE,
                        UModKeyMappings.R_ULTI};
            }
            age++;
            // For the first 6 ticks a false server state is ignored. After that, the watcher stops
            // quietly, with no release message.
            if (!serverOn && age > 6) { // the server changed state without us: stand down
                on = false;
                return;
            }
            // The first key in list order that is down becomes the tracked one. Until one is
            // found, the watcher keeps sending beats.
            if (key < 0) {
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].isDown()) {
                        key = i;
                        break;
                    }
                }
                // If no listed key is seen down within the first 6 ticks, the hold is treated as
                // already over.
                if (key < 0 && age > 6) { // never saw a key held: release
                    release(code);
                    return;
                }
                heartbeat(code);
                return;
            }
            // Releases as soon as the tracked key is up, but not before age 2.
            if (!keys[key].isDown() && age >= 2) {
                release(code);
            } else {
                heartbeat(code);
            }
        }

        /**
         * Sends a beat on every fourth call, that is ticks 4, 8, 12 of holding, and never sends
         * false.
         */
        private void heartbeat(byte code) {
            if (++beat >= 4) {
                beat = 0;
                SkillHoldMessage.send(code, true);
            }
        }

        /**
         * Stops watching and reports the release exactly once. Further ticks return at the first
         * check until start() runs again.
         */
        private void release(byte code) {
            on = false;
            SkillHoldMessage.send(code, false);
        }
    }

    /**
     * One key list shared by both watchers, filled on first use.
     */
    private static KeyMapping[] keys;
    private static final Watch FOCUS = new Watch();
    private static final Watch CHARGE = new Watch();

    /** While move 10 runs, the left and right keys are sent to the server whenever they change. */
    private static void steer(Minecraft mc, P mine) {
        // Steering only counts while move 10 is live and no screen is open. Otherwise both keys
        // read as up, so leaving the rush sends a release for any side still recorded as down.
        boolean rush = mine != null && mine.move == 10
                && !mine.ending && mc.screen == null;
        boolean l = rush && mc.options.keyLeft.isDown();
        boolean r = rush && mc.options.keyRight.isDown();
        // Without a local record there is no previous steer state to compare against, so nothing
        // is sent.
        if (mine == null) {
            return;
        }
        // Messages go out only on changes. Holding a key sends one true, and letting go sends one
        // false.
        if (l != mine.steerL) {
            mine.steerL = l;
            SkillHoldMessage.send(SkillHoldMessage.SOL_STEER_L, l);
        }
        if (r != mine.steerR) {
            mine.steerR = r;
            SkillHoldMessage.send(SkillHoldMessage.SOL_STEER_R, r);
        }
    }

    /**
     * Moves v toward to by at most step without overshooting. Example: approach(0.9, 1, 0.2)
     * returns 1, not 1.1.
     */
    private static float approach(float v, float to, float step) {
        return v < to ? Math.min(to, v + step) : Math.max(to, v - step);
    }

    /**
     * Fire-light stream key for an entity, a fixed offset plus its id. emit derives per-core light
     * slots from it by times 4 plus the slot.
     */
    private static int stream(int id) {
        return 9_100_000 + id;
    }

    /**
     * A point counts only if a renderer captured it within the last 3 frames. A player that
     * stopped being drawn therefore stops emitting light and flames from a stale position.
     */
    private static boolean fresh(P p, int i) {
        return p.pts[i] != null && frame - p.ptFrame[i] <= 3L;
    }

    /** Fire light and flame particles at each core point the renderer captured recently. */
    private static void emit(ClientLevel level, Player pl, P p, int id) {
        RandomSource r = level.random;
        boolean fx = Fx.ready();
        Minecraft mc = Minecraft.getInstance();
        // in first person only the hands emit
        boolean fp = pl == mc.player && mc.options.getCameraType().isFirstPerson();
        float focusPulse = (p.flags & 4) != 0 ? 0.5F + 0.5F * Mth.sin(pl.tickCount * 0.25F) : 0.0F;
        for (int i = 0; i < 6; i++) {
            float s = i < 2 ? p.hands : (i < 4 ? p.feet : p.body);
            int light = i < 2 ? i : 2;
            // A dim or stale core switches its light off by passing a null position. This keeps a
            // light from lingering where the limb last was.
            if (s <= 0.05F || !fresh(p, i)) {
                if (i < 2 || i == 4) {
                    FireLight.set(level, stream(id) * 4 + light, null, 0);
                }
                continue;
            }
            Vec3 at = p.pts[i];
            if (i < 2 || i == 4) {
                // Light level scales with the layer: the body peaks at 11 and a fist at 7, never
                // below 1 while lit. Example: a fist at s = 0.5 gets round(3.5) = 4.
                FireLight.set(level, stream(id) * 4 + light, at,
                        Math.max(1, Math.round((i == 4 ? 11.0F : 7.0F) * s)));
            }
            // In first person, only the fists spawn particles. Feet, body and head would sit
            // around the camera.
            if (!fx || (fp && i >= 2)) {
                continue;
            }
            // flame rate by core: hands steady, feet a little more, body broad; hit flash and focus brighten all
            float rate = (i < 2 ? 0.45F : (i < 4 ? 0.6F : 1.6F)) * s * (1.0F + focusPulse + 1.2F * p.flash);
            // Fractional rates are met on average: a rate of 1.6 spawns one flame plus a second
            // 60% of the time. For the body at s = 1 with a fresh flash of 1, the rate becomes
            // 1.6·2.2 = 3.52.
            int n = (int) rate + (r.nextFloat() < rate - (int) rate ? 1 : 0);
            for (int k = 0; k < n; k++) {
                Vec3 o = at.add(rnd(r, i >= 4 ? 0.28 : 0.09));
                float size = (i >= 4 ? 0.22F : 0.13F) + r.nextFloat() * 0.08F;
                Fx.spirit(level, o.x, o.y, o.z)
                        .velocity((r.nextDouble() - 0.5) * 0.015, 0.035 + r.nextDouble() * 0.035,
                                (r.nextDouble() - 0.5) * 0.015)
                        .physics(0.92, -0.002).size(size, size * 0.35F)
                        .life(8 + r.nextInt(6)).spawn();
            }
            // cinders drift off the cores too
            if (r.nextFloat() < 0.25F * s) {
                Vec3 o = at.add(rnd(r, 0.1));
                Fx.pixel(level, o.x, o.y, o.z)
                        .velocity((r.nextDouble() - 0.5) * 0.03, 0.04 + r.nextDouble() * 0.05,
                                (r.nextDouble() - 0.5) * 0.03).physics(0.95, -0.001).size(0.04F, 0.02F)
                        .life(14 + r.nextInt(10))
                        .color(PINK[0], PINK[1], PINK[2], RED_DEEP[0], RED_DEEP[1], RED_DEEP[2])
                        .emissive(true).spawn();
            }
        }
    }

    /** Charge wave: dust and block chips stir on the ground around the charging player, and a full ring
     * bursts when the charge completes. */
    private static void chargeFx(ClientLevel level, Player pl, P p) {
        float c = Mth.clamp(p.age / 24.0F, 0.0F, 1.0F);
        BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
        BlockState g = FxRecipes.groundBelow(level, pl.getX(), pl.getY() + 0.2, pl.getZ(), 3, gp);
        // Without ground found below, the whole effect is skipped, including the burst when the
        // charge completes.
        if (g == null) {
            return;
        }
        float[] col = FxRecipes.dustColor(level, gp, g);
        double gy = gp.getY() + 1.02;
        RandomSource r = level.random;
        float rate = 0.4F + 2.0F * c;
        int n = (int) rate + (r.nextFloat() < rate - (int) rate ? 1 : 0);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rad = 0.5 + r.nextDouble() * (0.6 + 1.2 * c);
            double x = pl.getX() + Math.cos(a) * rad;
            double z = pl.getZ() + Math.sin(a) * rad;
            // About 60% of spawns are coloured dust puffs and the rest are chips of the ground
            // block. Both spread further from the player as c grows.
            if (r.nextFloat() < 0.6F) {
                float s = 0.22F + r.nextFloat() * 0.25F;
                Fx.puff(level, x, gy, z)
                        .velocity(Math.cos(a) * 0.04 * (1.0 + c), 0.01 + 0.02 * c, Math.sin(a) * 0.04 * (1.0 + c))
                        .physics(0.9, 0.0).size(s, s * 1.6F).life(16 + r.nextInt(10)).fade(0.0F, 0.6F)
                        .intensity(0.45F).color(col[0], col[1], col[2]).minLight(5).spawn();
            } else {
                float s = 0.04F + r.nextFloat() * 0.05F;
                Fx.block(level, x, gy, z, g, 0.25F).velocity(0.0, 0.05 + r.nextDouble() * 0.08 * (0.5 + c), 0.0)
                        .physics(0.9, 0.01).size(s, s).life(14 + r.nextInt(10)).collide().spawn();
            }
        }
        // the charge is full: one burst ring with dust and chips thrown outward
        if (p.age == 24) {
            p.flash = 1.0F;
            FxRecipes.shockRing(level, pl.getX(), gy + 0.05, pl.getZ(), new Vec3(0, 1, 0), 0.3F, 3.2F, 10, 0.5F,
                    0, col);
            // Eighteen spokes, 20 degrees apart. Each carries a dust puff thrown outward and a
            // block chip tossed upward.
            for (int i = 0; i < 18; i++) {
                double a = i / 18.0 * Math.PI * 2;
                float s = 0.3F + r.nextFloat() * 0.3F;
                Fx.puff(level, pl.getX() + Math.cos(a) * 0.6, gy, pl.getZ() + Math.sin(a) * 0.6)
                        .velocity(Math.cos(a) * 0.22, 0.04, Math.sin(a) * 0.22).physics(0.86, 0.0).size(s, s * 1.8F)
                        .life(20 + r.nextInt(10)).fade(0.0F, 0.6F).intensity(0.6F).color(col[0], col[1], col[2])
                        .minLight(5).spawn();
                float b = 0.05F + r.nextFloat() * 0.07F;
                Fx.block(level, pl.getX() + Math.cos(a) * 0.8, gy, pl.getZ() + Math.sin(a) * 0.8, g, 0.3F)
                        .velocity(Math.cos(a) * 0.08, 0.2 + r.nextDouble() * 0.2, Math.sin(a) * 0.08)
                        .physics(0.97, 0.05).size(b, b).life(30 + r.nextInt(20)).collide().spawn();
            }
            if (pl == Minecraft.getInstance().player) {
                FlightClient.shake(1.4F, 8);
            }
        }
    }

    /** A quiet aura of block chips and flames orbiting the focused player. */
    private static void focusFx(ClientLevel level, Player pl, P p) {
        RandomSource r = level.random;
        BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
        BlockState g = FxRecipes.groundBelow(level, pl.getX(), pl.getY() + 0.2, pl.getZ(), 3, gp);
        // Without ground, the flames orbit at the player's feet height, and the block chips below
        // are skipped.
        double gy = g != null ? gp.getY() + 1.02 : pl.getY();
        // block chips drift up from the ground around the player, more as focus builds
        if (g != null && r.nextFloat() < 0.6F * p.focus) {
            double a = r.nextDouble() * Math.PI * 2;
            double rad = 1.0 + r.nextDouble() * 1.4;
            float s = 0.04F + r.nextFloat() * 0.05F;
            Fx.block(level, pl.getX() + Math.cos(a) * rad, gy, pl.getZ() + Math.sin(a) * rad, g, 0.25F)
                    .velocity(0, 0.02 + r.nextDouble() * 0.02, 0).physics(0.98, -0.0015)
                    .size(s, s).life(30 + r.nextInt(20)).spawn();
        }
        // Two flames on opposite sides of a 0.95-block circle. The angle advances 0.12 rad per
        // tick, about 52 ticks per orbit, and each flame is launched along the tangent so it
        // trails the orbit.
        float t = pl.tickCount * 0.12F;
        for (int i = 0; i < 2; i++) {
            double a = t + i * Math.PI;
            float s = 0.16F + r.nextFloat() * 0.06F;
            Fx.spirit(level, pl.getX() + Math.cos(a) * 0.95, pl.getY() + 0.45, pl.getZ() + Math.sin(a) * 0.95)
                    .velocity(-Math.sin(a) * 0.05, 0.02, Math.cos(a) * 0.05)
                    .physics(0.9, -0.002).size(s * p.focus, s * 0.35F).life(8 + r.nextInt(4)).spawn();
        }
    }

    /** Core aura: periodic shockwave rings at the feet and at chest height, flames blown outward, and dust
     * puffs on the ground. */
    private static void auraWaves(ClientLevel level, Player pl, RandomSource r) {
        int tc = pl.tickCount;
        double x = pl.getX();
        double z = pl.getZ();
        BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
        BlockState g = FxRecipes.groundBelow(level, x, pl.getY() + 0.2, z, 3, gp);
        double gy = g != null ? gp.getY() + 1.05 : pl.getY() + 0.05;
        Vec3 up = new Vec3(0, 1, 0);
        if (tc % 9 == 0) {
            FxRecipes.shockRing(level, x, gy, z, up, 0.5F, 4.4F, 16, 0.42F, 0, RED);
            if (g != null) {
                FxRecipes.shockRing(level, x, gy + 0.02, z, up, 0.4F, 3.4F, 18, 0.3F, 2,
                        FxRecipes.dustColor(level, gp, g));
            }
        }
        if (tc % 9 == 4) {
            FxRecipes.shockRing(level, x, pl.getY() + 1.0, z, up, 0.4F, 3.0F, 13, 0.28F, 0, RED);
        }
        // Three flames per tick (through Fx.count) start on a 0.5-block circle at random heights
        // up to 1.7, flying outward at 0.16 to 0.26.
        int n = Fx.count(level, 3.0F);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double h = r.nextDouble() * 1.7;
            double sp = 0.16 + r.nextDouble() * 0.1;
            float sz = 0.18F + r.nextFloat() * 0.12F;
            Fx.spirit(level, x + Math.cos(a) * 0.5, pl.getY() + 0.1 + h, z + Math.sin(a) * 0.5)
                    .velocity(Math.cos(a) * sp, 0.02, Math.sin(a) * sp).physics(0.88, -0.002).size(sz, sz * 0.3F)
                    .life(9 + r.nextInt(5)).spawn();
        }
        if (g != null && r.nextFloat() < 0.7F) {
            float[] c = FxRecipes.dustColor(level, gp, g);
            double a = r.nextDouble() * Math.PI * 2;
            float sz = 0.25F + r.nextFloat() * 0.25F;
            Fx.puff(level, x + Math.cos(a) * 0.9, gy, z + Math.sin(a) * 0.9)
                    .velocity(Math.cos(a) * 0.14, 0.01, Math.sin(a) * 0.14).physics(0.9, 0.0).size(sz, sz * 1.7F)
                    .life(16 + r.nextInt(8)).fade(0.0F, 0.6F).intensity(0.45F).color(c[0], c[1], c[2]).minLight(5)
                    .spawn();
        }
    }

    /**
     * Fluid-holding states are excluded first, so waterlogged blocks never count even when their
     * tag matches.
     */
    private static boolean plant(BlockState s) {
        return s.getFluidState().isEmpty() && (s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.FLOWERS)
                || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.CROPS) || s.is(BlockTags.SNOW));
    }

    /** Core state: the aura waves, plus plants near the player scattered outward as block chips. */
    private static void coreFx(ClientLevel level, Player pl) {
        RandomSource r = level.random;
        auraWaves(level, pl, r);
        BlockPos base = pl.blockPosition();
        for (int i = 0; i < 8; i++) {
            BlockPos bp = base.offset(r.nextInt(9) - 4, r.nextInt(6) - 1, r.nextInt(9) - 4);
            BlockState s = level.getBlockState(bp);
            if (s.isAir() || !plant(s)) {
                continue;
            }
            Vec3 c = Vec3.atCenterOf(bp);
            Vec3 out = c.subtract(pl.position()).multiply(1, 0, 1);
            double d = out.length();
            // The box corners reach about 5.7 blocks horizontally, so the 4.5 cut keeps the
            // scatter roughly circular.
            if (d > 4.5) {
                continue;
            }
            // A plant directly under the player has no outward direction and only gets the random
            // spread.
            out = d < 1.0E-3 ? Vec3.ZERO : out.scale(1 / d);
            // Outward speed falls from 0.27 at the player to 0.12 at 4.5 blocks, so nearer plants
            // are thrown harder.
            double k = 0.12 + 0.15 * (1 - d / 4.5);
            for (int j = 0; j < 2; j++) {
                float sz = 0.05F + r.nextFloat() * 0.06F;
                Fx.block(level, c.x + (r.nextDouble() - 0.5) * 0.8, c.y + (r.nextDouble() - 0.3) * 0.6,
                                c.z + (r.nextDouble() - 0.5) * 0.8, s, 0.3F)
                        .velocity(out.x * k + (r.nextDouble() - 0.5) * 0.05, 0.06 + r.nextDouble() * 0.08,
                                out.z * k + (r.nextDouble() - 0.5) * 0.05)
                        .physics(0.93, 0.025).size(sz, sz).life(20 + r.nextInt(16)).spawn();
            }
        }
    }

    /** Ticks the attack key has been held with bound hands; every fifth tick sends a hold beat. */
    private static int attackHold;

    /**
     * True only for the local player's own record with the bound-hands bit set.
     */
    private static boolean handsOn(LocalPlayer p) {
        P s = PLAYERS.get(p.getId());
        return s != null && (s.flags & 1) != 0;
    }

    /**
     * Attacks aimed at a block are left alone, so mining still works with bound hands.
     */
    private static boolean onBlock(Minecraft mc) {
        return mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
    }

    private static void input(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Any reason to stop (no player, an open screen, a replay, unbound hands) resets the
        // counter, so the next hold counts from zero.
        if (p == null || mc.screen != null || ReplayCompat.inReplay() || !handsOn(p)) {
            attackHold = 0;
            return;
        }
        if (mc.options.keyAttack.isDown() && !onBlock(mc)) {
            // Attack held while not aiming at a block sends a swing beat on ticks 5, 10, 15 of
            // holding. Releasing resets the count.
            if (++attackHold % 5 == 0) {
                SkillHoldMessage.send(SkillHoldMessage.SOL_SWING, true);
            }
        } else {
            attackHold = 0;
        }
    }

    /** With the hands bound, an attack that misses blocks is swallowed and sent as a hold beat instead of a
     * swing. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || ReplayCompat.inReplay() || !event.isAttack() || !handsOn(p) || onBlock(mc)) {
            return;
        }
        // Cancelling stops the vanilla attack, and clearing the swing hand suppresses the
        // arm-swing animation.
        event.setCanceled(true);
        event.setSwingHand(false);
        // Resetting the hold counter spaces the next held beat from input() a full 5 ticks after
        // this click's beat.
        attackHold = 0;
        SkillHoldMessage.send(SkillHoldMessage.SOL_SWING, true);
    }

    // -- procedural poses per move --

    /**
     * A move's curve at sub-tick time: ease in up to the hit, hold, then ease out over the recovery.
     */
    private static float strike(float t, float hit, float hold, float len) {
        // The minimum divisors stop a zero-length phase from dividing by zero. A hit of 0 still
        // takes half a tick to rise, and a recovery of 0 one tick to fall.
        if (t < hit) {
            return smooth(t / Math.max(0.5F, hit));
        }
        if (t < hit + hold) {
            return 1.0F;
        }
        // Example strike(t, 2, 3, 12): t = 1 gives smooth(0.5) = 0.5, t from 2 to 5 gives 1, t =
        // 8.5 gives 1 - smooth(3.5/7) = 0.5, and any t of 12 or more gives 0.
        return 1.0F - smooth((t - hit - hold) / Math.max(1.0F, len - hit - hold));
    }

    /**
     * Cubic ease-out: fast at first, gentle at the end. Example: k = 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOut(float k) {
        float c = clamp01(k), i = 1 - c;
        return 1 - i * i * i;
    }

    /** A move's weight right now: eased in over its opening ticks, eased back out after it ends. */
    private static float weight(P p, float pt) {
        if (p.move < 0) {
            return 0.0F;
        }
        // Rises over the first two ticks. Example: age 1 at pt 0.5 gives 0.75.
        float in = clamp01((p.age + pt) / 2);
        if (p.ending) {
            // Fades over four ending ticks. Example: a fully eased-in move at endAge 2 and pt 0
            // weighs 0.5.
            return in * (1.0F - clamp01((p.endAge + pt) / 4));
        }
        return in;
    }

    private static float clamp01(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }

    /**
     * Smoothstep on the clamped input, so out-of-range times hold at 0 or 1. Example: 0.25 gives
     * 0.156.
     */
    private static float smooth(float k) {
        k = clamp01(k);
        return k * k * (3 - 2 * k);
    }

    /** Player state the poses read, gathered once per frame. */
    private static final class Ctx {
        boolean air;
        float walk, vy;
        float aimX, aimY;
    }

    /**
     * Leg pose for a lunge: a stance that deepens with d on the ground, blending back to the walk as the
     * player moves; in the air the legs tuck.
     */
    private static void lunge(float[] o, float[] van, Ctx c, float d) {
        if (c.air) {
            airLegs(o, c);
            return;
        }
        float k = Math.min(1.0F, c.walk * 1.8F);
        o[LLX] = Mth.lerp(k, -0.3F - 0.55F * d, van[LLX]);
        o[LLZ] = Mth.lerp(k, -0.08F - 0.06F * d, van[LLZ]);
        o[RLX] = Mth.lerp(k, 0.2F + 0.45F * d, van[RLX]);
        o[RLZ] = Mth.lerp(k, 0.06F + 0.05F * d, van[RLZ]);
        o[LLY] = Mth.lerp(k, 0.0F, van[LLY]);
        o[RLY] = Mth.lerp(k, 0.0F, van[RLY]);
        knee(o, 3, Mth.lerp(k, 0.35F + 0.85F * d, walkKnee(van[LLX], c)));
        knee(o, 2, Mth.lerp(k, 0.15F + 0.1F * d, walkKnee(van[RLX], c)));
    }

    /** The knee bend the walk swing gives a leg this frame. */
    private static float walkKnee(float legX, Ctx c) {
        // A leg swung back (positive x) bends more, and faster walking adds bend to both. Example:
        // legX 0.5 at walk 1 gives 0.1 + 0.5·1.4 + 0.15 = 0.95.
        return 0.1F + Math.max(0, legX) * (0.8F + 0.6F * c.walk) + 0.15F * c.walk;
    }

    private static void airLegs(float[] o, Ctx c) {
        // vy is blocks per tick. Standing gives up = 0.5, rising at 1/6 block per tick or faster
        // tucks the legs fully (up = 1), and falling that fast straightens them (up = 0).
        float up = clamp01(c.vy * 3 + 0.5F);
        o[RLX] = Mth.lerp(up, -0.35F, -1.3F);
        o[LLX] = Mth.lerp(up, 0.2F, -0.25F);
        o[RLZ] = 0.12F;
        o[LLZ] = -0.12F;
        o[RLY] = 0;
        o[LLY] = 0;
        knee(o, 2, Mth.lerp(up, 0.6F, 1.95F));
        knee(o, 3, Mth.lerp(up, 0.35F, 0.9F));
    }

    private static void ra(float[] o, float x, float y, float z) {
        o[RAX] = x;
        o[RAY] = y;
        o[RAZ] = z;
    }

    private static void la(float[] o, float x, float y, float z) {
        o[LAX] = x;
        o[LAY] = y;
        o[LAZ] = z;
    }

    /** A punch: the arm swings onto the aim line and the elbow straightens. */
    private static void punchR(float[] o, float k, float x, float y) {
        o[RAX] = Mth.lerp(k, o[RAX], x);
        o[RAY] = Mth.lerp(k, o[RAY], y);
        o[RAZ] = Mth.lerp(k, o[RAZ], 0);
        jlerp(o, 0, k, 0.04F, Mth.PI);
    }

    private static void punchL(float[] o, float k, float x, float y) {
        o[LAX] = Mth.lerp(k, o[LAX], x);
        o[LAY] = Mth.lerp(k, o[LAY], y);
        o[LAZ] = Mth.lerp(k, o[LAZ], 0);
        jlerp(o, 1, k, 0.04F, Mth.PI);
    }

    /**
     * A tightly bent elbow (2.15) with the fist drawn in at the side. k lets a move blend in and
     * out of it.
     */
    private static void chamberR(float[] o, float k) {
        o[RAX] = Mth.lerp(k, o[RAX], 0.8F);
        o[RAY] = Mth.lerp(k, o[RAY], -0.1F);
        o[RAZ] = Mth.lerp(k, o[RAZ], 0.25F);
        jlerp(o, 0, k, 2.15F, Mth.PI);
    }

    private static void chamberL(float[] o, float k) {
        o[LAX] = Mth.lerp(k, o[LAX], 0.8F);
        o[LAY] = Mth.lerp(k, o[LAY], 0.1F);
        o[LAZ] = Mth.lerp(k, o[LAZ], -0.25F);
        jlerp(o, 1, k, 2.15F, Mth.PI);
    }

    /**
     * The arm swung back with only a slight bend.
     */
    private static void backR(float[] o, float k) {
        o[RAX] = Mth.lerp(k, o[RAX], 1.45F);
        o[RAY] = Mth.lerp(k, o[RAY], 0.25F);
        o[RAZ] = Mth.lerp(k, o[RAZ], 0.45F);
        jlerp(o, 0, k, 0.3F, Mth.PI);
    }

    private static void backL(float[] o, float k) {
        o[LAX] = Mth.lerp(k, o[LAX], 1.45F);
        o[LAY] = Mth.lerp(k, o[LAY], -0.25F);
        o[LAZ] = Mth.lerp(k, o[LAZ], -0.45F);
        jlerp(o, 1, k, 0.3F, Mth.PI);
    }

    /** A pulled-in hug across the chest; squeeze tightens it. */
    private static void hugArms(float[] o, float squeeze) {
        ra(o, -1.3F, -0.55F - 0.1F * squeeze, 0);
        la(o, -1.3F, 0.55F + 0.1F * squeeze, 0);
        jt(o, 0, 1.0F + 0.35F * squeeze, Mth.HALF_PI);
        jt(o, 1, 1.0F + 0.35F * squeeze, -Mth.HALF_PI);
    }

    /**
     * Knees bend toward direction 0 and elbows toward π, matching the anchor convention explained
     * in jt.
     */
    private static void knee(float[] o, int limb, float bend) {
        jt(o, limb, bend, 0.0F);
    }

    private static void elbow(float[] o, int limb, float bend) {
        jt(o, limb, bend, Mth.PI);
    }

    /** Lerp a limb's joint anchor, so a limb eases into its bend. */
    private static void jlerp(float[] o, int limb, float k, float bend, float dir) {
        int i = JNT + limb * 2;
        o[i] = Mth.lerp(k, o[i], bend * Mth.sin(dir));
        o[i + 1] = Mth.lerp(k, o[i + 1], bend * Mth.cos(dir));
    }

    /** The gentle float while in focus. */
    private static float lotusLift(float time) {
        // Lift swings between 0.13 and 0.23 with a period of 2π/0.2 ≈ 31 ticks.
        return 0.18F + 0.05F * Mth.sin(time * 0.2F);
    }

    private static float cockOf(P p, float t) {
        // Only move 24 pulls its fist back: it ramps in over 4 ticks, holds until t 6, then drops
        // to 0 as the hit lands. Example: t 2 gives 0.5. Every other move passes 1, a fully cocked
        // fist.
        return p.move == 24 ? (t < 6 ? smooth(t / 4) : 0.0F) : 1.0F;
    }

    /** Write a move's pose into o and report true, or false if the move has no pose. */
    private static boolean bones(P p, float t, Ctx c, float[] van, float[] o) {
        float ax = c.aimX, ay = c.aimY; // arm angles aimed at the look target
        switch (p.move) {
            case 1 -> {
                // Moves 1 to 3 time their peaks from SpiritHandsProcedure.HIT and LENGTH, so the
                // pose peaks line up with those same timings.
                float e = strike(t, SpiritHandsProcedure.HIT[0], 1, SpiritHandsProcedure.LENGTH[0]);
                chamberR(o, 1);
                chamberL(o, 1);
                punchL(o, e, ax, ay + 0.05F);
                o[BY] = 0.2F + 0.45F * e;
                o[BX] = 0.2F * e;
                lunge(o, van, c, 0.55F + 0.35F * e);
            }
            case 2, 12 -> {
                // Move 12 reuses the cross pose with its own timing: hit at 3, hold 3 and length
                // 11.
                boolean fin = p.move == 12;
                float hit = fin ? 3 : SpiritHandsProcedure.HIT[1];
                float e = strike(t, hit, fin ? 3 : 1, fin ? 11 : SpiritHandsProcedure.LENGTH[1]);
                // Example: with hit 3, the wind-up is complete at t = 1.8 and is then cancelled by
                // (1 - e) as the strike rises.
                float wind = smooth(t / (hit * 0.6F)) * (1 - e); // wind up before the cross fires
                chamberR(o, 1);
                chamberL(o, 1);
                backR(o, wind);
                punchR(o, e, ax, ay - 0.05F);
                backL(o, e * 0.85F);
                o[BY] = Mth.lerp(e, 0.3F + 0.5F * wind, -0.85F); // torque into the cross
                o[BX] = 0.3F * e;
                lunge(o, van, c, 0.6F + 0.45F * e);
            }
            case 3 -> {
                // Both arms wind up over 2.5 ticks, then fire together on either side of the aim
                // line.
                float wind = smooth(t / 2.5F);
                float e = strike(t, SpiritHandsProcedure.HIT[2], 2, SpiritHandsProcedure.LENGTH[2]);
                chamberR(o, wind);
                o[LAX] = Mth.lerp(wind, o[LAX], 0.35F);
                o[LAY] = Mth.lerp(wind, o[LAY], -0.75F);
                o[LAZ] = Mth.lerp(wind, o[LAZ], 0.1F);
                jlerp(o, 1, wind, 1.9F, Mth.PI);
                punchR(o, e, ax + 0.05F, ay + 0.17F); // both fists, split about the aim line
                punchL(o, e, ax + 0.05F, ay - 0.17F);
                o[BY] = 0.75F * wind * (1 - e) - 0.05F * e;
                o[BX] = -0.1F * wind * (1 - e) + 0.38F * e;
                lunge(o, van, c, 0.8F + 0.45F * e);
            }
            case 4 -> {
                // k grows over 24 ticks, matching the charge duration in chargeFx. The tremble's
                // amplitude grows with it from nothing to 0.05 rad.
                float k = clamp01(t / 24);
                float sh = 0.05F * k * Mth.sin(t * 2.7F); // the drawn arm trembles as the charge builds
                backR(o, 1);
                o[RAX] += 0.1F * k + sh;
                o[RAZ] += sh;
                la(o, ax * 0.9F, ay + 0.15F, 0);
                elbow(o, 1, 0.1F);
                o[BY] = 0.75F + 0.15F * k;
                o[BX] = -0.1F + 0.04F * Mth.sin(t * 3.3F) * k;
                lunge(o, van, c, 0.85F + 0.35F * k);
            }
            case 5, 24 -> {
                boolean fin = p.move == 24;
                // Move 5 strikes at tick 1. Move 24 strikes at 6, with a cocked draw-back from
                // cockOf before it.
                float hit = fin ? 6 : 1;
                float e = strike(t, hit, 4, fin ? 17 : 11);
                float cock = cockOf(p, t);
                la(o, ax * 0.9F, ay + 0.15F, 0);
                elbow(o, 1, 0.1F);
                backR(o, cock);
                punchR(o, e, ax, ay);
                backL(o, e);
                o[BY] = Mth.lerp(e, 0.85F * cock, -0.9F);
                o[BX] = 0.35F * e - 0.1F * cock * (1 - e);
                lunge(o, van, c, 1.0F + 0.2F * e);
            }
            case 7, 8 -> {
                boolean dive = p.move == 8;
                // Move 7 raises the leg over 4 ticks. Move 8 starts raised and drives down over 3
                // ticks, with arms and body following down.
                float up = dive ? 1 - smooth(t / 3) : smooth(t / 4);
                float down = dive ? smooth(t / 3) : 0.0F;
                o[RLX] = Mth.lerp(up, -0.5F, -2.95F);
                o[LLX] = 0.3F;
                o[RLZ] = 0.05F;
                o[LLZ] = -0.08F;
                knee(o, 2, 1.1F * (1 - up) * (1 - down) + 0.02F);
                knee(o, 3, 1.1F);
                ra(o, Mth.lerp(down, -2.9F, -0.7F), 0, Mth.lerp(down, 0.75F, 0.3F));
                la(o, Mth.lerp(down, -2.9F, -0.7F), 0, Mth.lerp(down, -0.75F, -0.3F));
                elbow(o, 0, 0.2F + 0.3F * down);
                elbow(o, 1, 0.2F + 0.3F * down);
                o[BX] = -0.3F * up + 0.35F * down;
                o[BY] = 0;
            }
            case 9, 22 -> {
                boolean big = p.move == 22;
                // smooth clamps negative inputs to 0, so e holds at 1 until t 3 (or 7 for move
                // 22), then falls to 0 over 5 (or 7) ticks.
                float e = 1 - smooth((t - (big ? 7 : 3)) / (big ? 7 : 5));
                o[LLX] = Mth.lerp(e, van[LLX], -1.35F);
                o[LLZ] = Mth.lerp(e, van[LLZ], -0.15F);
                o[RLX] = Mth.lerp(e, van[RLX], -0.15F);
                o[RLZ] = Mth.lerp(e, van[RLZ], 0.1F);
                knee(o, 3, 1.7F * e);
                knee(o, 2, 2.0F * e);
                o[BX] = 0.6F * e;
                ra(o, Mth.lerp(e, van[RAX], -0.55F), 0, Mth.lerp(e, van[RAZ], 0.1F));
                la(o, Mth.lerp(e, van[LAX], 0.9F), 0, Mth.lerp(e, van[LAZ], -0.75F));
                elbow(o, 0, 0.12F * e);
                elbow(o, 1, 0.35F * e);
                o[BY] = 0.15F * e;
            }
            // A fixed rush pose with both arms back. On the ground the legs keep the vanilla walk
            // with extra knee bend, and in the air they tuck.
            case 10 -> {
                backR(o, 1);
                backL(o, 1);
                o[RAX] -= 0.15F;
                o[LAX] -= 0.15F;
                jt(o, 0, 0.12F, Mth.PI);
                jt(o, 1, 0.12F, Mth.PI);
                o[BX] = 0.3F;
                o[BY] = 0;
                if (c.air) {
                    airLegs(o, c);
                    // Skipping the knee lines keeps the tuck's own knee bends in the air.
                    break;
                }
                knee(o, 2, walkKnee(van[RLX], c) + 0.35F);
                knee(o, 3, walkKnee(van[LLX], c) + 0.35F);
            }
            case 11, 23 -> {
                // the fists alternate, a see-saw of punches; the big barrage spreads wider
                boolean big = p.move == 23;
                // One punch cycle every 3 ticks. The positive half of the sine drives the right
                // fist and the negative half the left, and the 1.4 factor lets each saturate
                // before the peak.
                float ph = t * 6.2831855F / 3;
                float sn = Mth.sin(ph);
                float re = smooth(Math.max(0, sn) * 1.4F), le = smooth(Math.max(0, -sn) * 1.4F);
                float spread = big ? 0.32F : 0.18F;
                chamberR(o, 1);
                chamberL(o, 1);
                punchR(o, re, ax + spread * Mth.sin(t * 2.3F), ay + spread * Mth.cos(t * 1.7F) - 0.1F);
                punchL(o, le, ax + spread * Mth.cos(t * 2.1F), ay - spread * Mth.sin(t * 1.9F) + 0.1F);
                o[BY] = 0.5F * (le - re); // torque follows whichever hand is out
                o[BX] = 0.32F;
                lunge(o, van, c, 0.9F);
            }
            case 13 -> {
                la(o, -1.5F, 0.2F, 0);
                elbow(o, 1, 0.1F);
                chamberR(o, 1);
                o[BY] = 0.45F;
                o[BX] = 0.12F;
                lunge(o, van, c, 1.15F);
            }
            case 14 -> {
                // A param above 0.5 selects a grab-and-throw sequence: reach over ticks 0 to 2,
                // pull 2 to 5, toss 6 to 8, return 9 to 12. Otherwise it is a single punch.
                if (p.param > 0.5F) {
                    // reach out, pull the arms up and back over the head, toss forward, then return
                    float reach = smooth(t / 2), pull = smooth((t - 2) / 3), toss = smooth((t - 6) / 2),
                            back = smooth((t - 9) / 3);
                    float rx = Mth.lerp(reach, -1.6F, ax);
                    rx = Mth.lerp(pull, rx, -2.6F);
                    rx = Mth.lerp(toss, rx, ax - 0.6F);
                    ra(o, Mth.lerp(back, rx, van[RAX]), Mth.lerp(pull * (1 - toss), ay, -0.35F), 0);
                    la(o, Mth.lerp(back, rx + 0.05F, van[LAX]), Mth.lerp(pull * (1 - toss), ay, 0.35F), 0);
                    float bend = (0.15F + 1.35F * pull * (1 - toss) + 0.15F * toss) * (1 - back);
                    elbow(o, 0, bend);
                    elbow(o, 1, bend);
                    o[BY] = (-0.4F * pull * (1 - toss) + 0.5F * toss) * (1 - back);
                    o[BX] = (-0.25F * pull * (1 - toss) + 0.55F * toss) * (1 - back);
                    lunge(o, van, c, (0.6F + 0.5F * toss) * (1 - back));
                    break;
                }
                float e = strike(t, 2, 3, 12);
                la(o, -1.5F, 0.2F, 0);
                elbow(o, 1, 0.1F);
                chamberR(o, 1);
                punchR(o, e, ax + 0.1F, ay);
                backL(o, e * 0.8F);
                o[BY] = Mth.lerp(e, 0.45F, -0.85F);
                o[BX] = 0.12F + 0.25F * e;
                lunge(o, van, c, 1.15F);
            }
            case 15 -> {
                // The wind-up rises over 4 ticks and falls over the next 2. From t 4 the uppercut
                // uses strike with its hit at 6, hold 2 and length 12.
                float wind = smooth(t / 4) * (1 - smooth((t - 4) / 2));
                float up = t >= 4 ? strike(t, 6, 2, 12) : 0.0F;
                chamberR(o, 1);
                chamberL(o, 1);
                o[RAX] = Mth.lerp(wind, o[RAX], 0.55F);
                o[RAZ] = Mth.lerp(wind, o[RAZ], 0.3F);
                jlerp(o, 0, wind, 1.3F, Mth.PI);
                ra(o, Mth.lerp(up, o[RAX], -3), Mth.lerp(up, o[RAY], -0.1F), Mth.lerp(up, o[RAZ], -0.18F));
                jlerp(o, 0, up, 0.12F, Mth.PI);
                o[LAX] = Mth.lerp(up, o[LAX], 0.55F);
                o[LAZ] = Mth.lerp(up, o[LAZ], -0.55F);
                jlerp(o, 1, up, 0.3F, Mth.PI);
                o[BX] = 0.45F * wind - 0.3F * up; // sink, then rise into the uppercut
                o[BY] = 0.5F * wind - 0.4F * up;
                lunge(o, van, c, 1.1F * wind + 0.3F);
                // Lunge runs first, so the crouch adds knee bend on top of the stance, and the
                // uppercut lines below then override the legs as up rises.
                if (!c.air) {                        // a crouch folds the knees during the wind-up
                    jlerp(o, 2, wind, 1.5F, 0);
                    jlerp(o, 3, wind, 1.9F, 0);
                }
                o[LLX] = Mth.lerp(up, o[LLX], -1.45F);
                jlerp(o, 3, up, 2.05F, 0);
                o[RLX] = Mth.lerp(up, o[RLX], 0.15F);
                jlerp(o, 2, up, 0.05F, 0);
            }
            // A held static pose: right arm on the aim line and the left leg raised with its knee
            // folded.
            case 16, 26 -> {
                punchR(o, 1, ax, ay);
                la(o, 0.75F, 0, -0.25F);
                elbow(o, 1, 0.2F);
                o[RLX] = 0.65F;
                o[LLX] = -1.25F;
                o[RLZ] = 0.05F;
                o[LLZ] = -0.05F;
                knee(o, 3, 2.05F);
                knee(o, 2, 0.35F);
                o[BY] = -0.35F;
            }
            case 19, 27 -> {
                // Move 19 holds the spread arms for a 30-tick length, and move 27 for 10. Move 27
                // also closes the arms inward into an embrace from about tick 1.
                float e = strike(t, 3, 2, p.move == 27 ? 10 : 30);
                ra(o, Mth.lerp(e, van[RAX], ax), Mth.lerp(e, van[RAY], ay - 0.7F), 0);
                la(o, Mth.lerp(e, van[LAX], ax), Mth.lerp(e, van[LAY], ay + 0.7F), 0);
                jt(o, 0, 0.35F * e, Mth.HALF_PI);
                jt(o, 1, 0.35F * e, -Mth.HALF_PI);
                if (p.move == 27) {
                    float close = smooth((t - 1) / 3);
                    o[RAY] = Mth.lerp(close, o[RAY], -0.75F);
                    o[LAY] = Mth.lerp(close, o[LAY], 0.75F);
                    jlerp(o, 0, close, 1.3F, Mth.HALF_PI);
                    jlerp(o, 1, close, 1.3F, -Mth.HALF_PI);
                }
                o[BX] = 0.25F * e;
                lunge(o, van, c, 0.8F * e);
            }
            // The spin-hug keeps fixed arms while the legs sway on a sine of 1.3 rad per tick. The
            // yaw itself comes from the whole-body layer.
            case 20, 21 -> {
                hugArms(o, 1);
                o[BX] = 0.1F;
                o[BY] = 0;
                o[RLX] = 0.12F + 0.05F * Mth.sin(t * 1.3F);
                o[LLX] = 0.08F - 0.05F * Mth.sin(t * 1.3F);
                o[RLZ] = 0.04F;
                o[LLZ] = -0.04F;
                knee(o, 2, 0.25F + 0.12F * Mth.sin(t * 1.3F + 1));
                knee(o, 3, 0.35F - 0.12F * Mth.sin(t * 1.3F + 1));
            }
            case 25 -> {
                // Arms drop out to the sides with elbows bent. Standing still, the legs spread and
                // bend, and walking scales that back by the same 1.8 factor as lunge.
                float e = strike(t, 4, 5, 12);
                ra(o, Mth.lerp(e, van[RAX], 0.35F), 0, Mth.lerp(e, van[RAZ], 0.8F));
                la(o, Mth.lerp(e, van[LAX], 0.35F), 0, Mth.lerp(e, van[LAZ], -0.8F));
                jt(o, 0, 1.45F * e, 2.1991148F);
                jt(o, 1, 1.45F * e, -2.1991148F);
                o[BX] = -0.35F * e;   // the whole body arches back
                o[BY] = 0;
                if (!c.air) {
                    float k = 1 - Math.min(1.0F, c.walk * 1.8F);
                    o[RLX] = Mth.lerp(e * k, van[RLX], -0.35F);
                    o[LLX] = Mth.lerp(e * k, van[LLX], -0.35F);
                    o[RLZ] = Mth.lerp(e * k, van[RLZ], 0.45F);
                    o[LLZ] = Mth.lerp(e * k, van[LLZ], -0.45F);
                    knee(o, 2, 1.0F * e * k);
                    knee(o, 3, 1.0F * e * k);
                    break;
                }
                airLegs(o, c);
            }
            case 28 -> {
                // Arms spread open by t 2. fin opens a window from t 9 to 11 that fades from 12 to
                // 16, bringing the right leg up for the finishing kick.
                float fin = smooth((t - 9) / 2) * (1 - smooth((t - 12) / 4));
                float open = smooth(t / 2);
                ra(o, -0.15F, 0, 1.25F * open);       // arms spread wide
                la(o, -0.15F, 0, -1.25F * open);
                elbow(o, 0, 0.15F * open);
                elbow(o, 1, 0.15F * open);
                o[RLX] = Mth.lerp(fin, -0.4F * open, -1.75F);
                o[RLZ] = Mth.lerp(fin, 1.45F * open, 0.25F);
                knee(o, 2, Mth.lerp(fin, 0.2F * open, 0.03F) + 1.0F * fin * (1 - smooth((t - 9) / 1.5F)));
                o[LLX] = -1.2F * open;
                o[LLZ] = -0.12F;
                knee(o, 3, 2.25F * open);
                o[BX] = -0.15F * open;
                o[BY] = 0;
            }
            case 29 -> {
                float e = strike(t, 2, 3, 12);
                // The chamber builds over the first tick and gives way as the kick extends.
                float chamber = smooth(t / 1) * (1 - e);
                ra(o, 0.4F * e, 0, 1.0F * e + 0.2F);
                la(o, 0.4F * e, 0, -1.0F * e - 0.2F);
                elbow(o, 0, 0.2F);
                elbow(o, 1, 0.2F);
                o[RLX] = Mth.lerp(e, -0.7F - 0.6F * chamber, -1.6F);
                o[RLZ] = 0.45F * e;
                knee(o, 2, 2 * chamber + 0.03F);
                o[LLX] = -1.0F * e;
                o[LLZ] = -0.1F;
                knee(o, 3, 0.6F + 1.5F * e);
                o[BY] = 0;
                // After tick 7 the legs drop into the airborne pose, whatever the kick set above.
                if (t > 7) {
                    airLegs(o, c);
                }
            }
            case 30 -> {
                // The arms close into the hug over 3 ticks while a half-depth lunge holds the
                // stance.
                hugArms(o, smooth(t / 3));
                o[BX] = 0.3F;
                o[BY] = 0;
                lunge(o, van, c, 0.5F);
                if (!c.air) {
                    knee(o, 2, 1.0F);
                    knee(o, 3, 1.0F);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Spin yaw at sub-tick time t, interpolated between the last two ticks. */
    private static float spinAt(P p, float t) {
        // t - age is the partial tick. Example: spinO 120, spin 200, pt 0.25 gives 140 degrees.
        return Mth.lerp(clamp01(t - p.age), p.spinO, p.spin);
    }

    /** Whole-body layer targets for the current move: yaw spin, pitch and lift. */
    private static void whole(P p, float t, float[] o) {
        // All three slots start at zero, so a move without a case, or one that leaves a slot
        // unset, targets an upright, unlifted body.
        o[YAW] = 0.0F;
        o[PITCH] = 0.0F;
        o[LIFT] = 0.0F;
        switch (p.move) {
            case 1 -> {
                float e = strike(t, SpiritHandsProcedure.HIT[0], 1, SpiritHandsProcedure.LENGTH[0]);
                // Pitch is in degrees and lift in the units that wholeTransform translates by.
                // Negative lift lowers the body.
                o[PITCH] = 4 * e;
                o[LIFT] = -0.05F - 0.04F * e;
            }
            case 2, 12 -> {
                boolean fin = p.move == 12;
                float e = strike(t, fin ? 3 : SpiritHandsProcedure.HIT[1], fin ? 3 : 1,
                        fin ? 11 : SpiritHandsProcedure.LENGTH[1]);
                o[PITCH] = 7 * e;
                o[LIFT] = -0.06F - 0.05F * e;
            }
            case 3 -> {
                float e = strike(t, SpiritHandsProcedure.HIT[2], 2, SpiritHandsProcedure.LENGTH[2]);
                o[PITCH] = 9 * e;
                o[LIFT] = -0.1F - 0.06F * e;
            }
            case 4 -> {
                float k = clamp01(t / 24);
                o[LIFT] = -0.1F - 0.06F * k;
                o[PITCH] = -4 * k;
            }
            case 5, 24 -> {
                boolean fin = p.move == 24;
                float e = strike(t, fin ? 6 : 1, 4, fin ? 17 : 11);
                o[PITCH] = 8 * e;
                o[LIFT] = -0.14F - 0.04F * e;
            }
            case 7 -> o[PITCH] = -16 * smooth(t / 4);
            case 8 -> o[PITCH] = 16;
            case 9 -> o[LIFT] = -0.32F * (1 - smooth((t - 3) / 5));
            case 10 -> {
                o[PITCH] = 18;
                o[LIFT] = -0.08F;
            }
            case 11, 23 -> {
                o[PITCH] = 5;
                o[LIFT] = -0.1F;
            }
            case 13 -> o[LIFT] = -0.16F;
            case 14 -> {
                if (p.param > 0.5F) {            // tip back on the pull, then over forward on the toss
                    // This branch writes the YAW slot, not PITCH: -30 during the pull, then +20
                    // during the toss, back to 0 by t 12.
                    o[YAW] = -30 * smooth((t - 2) / 3) * (1 - smooth((t - 6) / 2))
                            + 20 * smooth((t - 6) / 2) * (1 - smooth((t - 9) / 3));
                } else {
                    o[PITCH] = 10 * strike(t, 2, 3, 12);
                }
                o[LIFT] = -0.14F * (1 - smooth((t - 9) / 3));
            }
            case 15 -> {
                float wind = smooth(t / 4) * (1 - smooth((t - 4) / 2));
                o[LIFT] = -0.3F * wind;
                o[PITCH] = 8 * wind - 10 * (t >= 4 ? strike(t, 6, 2, 12) : 0.0F);
            }
            case 16, 26 -> o[PITCH] = 16;
            case 20 -> o[YAW] = -spinAt(p, t);
            case 21 -> {
                o[YAW] = -spinAt(p, t);
                o[PITCH] = 165 * smooth(t / 6);
            }
            case 22 -> {
                // Targets the whole turn strictly beyond the accumulated spin. Example: 500
                // degrees gives round(1.89) = 2, so -720. Exactly 720 gives round(2.5) = 3, so
                // -1080.
                o[YAW] = -Math.round(p.spin / 360.0F + 0.5F) * 360.0F; // finish on a whole turn
                o[LIFT] = -0.32F * (1 - smooth((t - 7) / 7));
            }
            case 25 -> o[LIFT] = -0.12F * strike(t, 4, 5, 12);
            // easeOut front-loads the spin, so most of the three turns happen early in the 11
            // ticks.
            case 28 -> o[YAW] = -1080 * easeOut(t / 11); // three spins through the rise
            case 29 -> o[YAW] = -360 * easeOut(t / 6);
            case 30 -> o[LIFT] = -0.18F * smooth(t / 3);
            default -> {
            }
        }
    }

    /** Lotus pose for focus: seated, fists at the chest, with a slow breath. */
    private static void lotus(float[] o, float time) {
        // The breath cycle runs about 31 ticks and lags the body sway b by 0.6 rad. It draws the
        // fists in and bends the elbows a little more on each inhale.
        float b = 0.03F * Mth.sin(time * 0.2F);
        float breath = 0.5F + 0.5F * Mth.sin(time * 0.2F - 0.6F);
        ra(o, LOTUS[0][0] - 0.035F * breath, LOTUS[0][1], LOTUS[0][2] + 0.02F * breath);
        la(o, LOTUS[1][0] - 0.035F * breath, LOTUS[1][1], LOTUS[1][2] - 0.02F * breath);
        // The bend and direction stored in each LOTUS row go straight into the anchor slots of all
        // four limbs.
        for (int i = 0; i < 4; i++) {
            jt(o, i, LOTUS[i][3] + (i < 2 ? 0.06F * breath : 0.0F), LOTUS[i][4]);
        }
        o[RLX] = LOTUS[2][0];
        o[RLY] = LOTUS[2][1];
        o[RLZ] = LOTUS[2][2];
        o[LLX] = LOTUS[3][0];
        o[LLY] = LOTUS[3][1];
        o[LLZ] = LOTUS[3][2];
        o[BX] = b * 0.5F;
        o[BY] = 0;
    }

    /**
     * Apply the joint anchors to the model: each anchor's length is the bend and its angle the bend
     * direction. The left arm is skipped while it is busy holding.
     */
    private static void writeJoints(HumanoidModel<?> m, float[] v, boolean leftFree) {
        // Joint slots 0 to 3 are right arm, left arm, right leg, left leg, matching the anchor
        // pairs from JNT.
        for (int i = 0; i < 4; i++) {
            if (i == 1 && !leftFree) {
                continue;
            }
            float x = v[JNT + i * 2], z = v[JNT + i * 2 + 1];
            // Anchor length is the bend and atan2 recovers the direction. Example: anchor (0,
            // -1.2) gives bend 1.2 in direction π, an elbow bend.
            float b = Mth.sqrt(x * x + z * z);
            if (b > 0.01F) { // near zero means a straight limb: keep the model's own angle
                LimbJoints.set(m, i, b, (float) Mth.atan2(x, z));
            }
        }
    }

    /**
     * Writes the anchor as a 2D vector. Springs and blends then interpolate bends component-wise,
     * without wrapping their angle.
     */
    private static void jt(float[] o, int limb, float bend, float dir) {
        // anchor = bend*(sin dir, cos dir): elbows bend toward PI, knees toward 0
        o[JNT + limb * 2] = bend * Mth.sin(dir);
        o[JNT + limb * 2 + 1] = bend * Mth.cos(dir);
    }

    // limb indices for the joint helpers, and the inward bend directions
    private static final int RA = 0, LA = 1, RL = 2, LL = 3;
    /**
     * Indices 0 to 3 follow the JNT slot order, and ±π/2 are the inward bend directions that
     * hugArms uses.
     */
    private static final float IN_R = 1.5707964F, IN_L = -1.5707964F;

    // lotus limb poses: arm/leg rotations followed by joint bend and direction, solved once
    private static final float[][] LOTUS = {
            LimbJoints.solve(0, new Vector3f(-7.5F, 6.0F, -1.0F), new Vector3f(-5.8F, 10.8F, -4.8F)),
            LimbJoints.solve(1, new Vector3f(7.5F, 6.0F, -1.0F), new Vector3f(5.8F, 10.8F, -4.8F)),
            LimbJoints.solve(2, new Vector3f(-5.5F, 12.8F, -4.6F), new Vector3f(1.5F, 12.6F, -7.0F)),
            LimbJoints.solve(3, new Vector3f(5.5F, 12.8F, -4.6F), new Vector3f(-1.5F, 14.6F, -2.2F))};

    /** Spring integration sub-step, in seconds. */
    private static final float SUB = 1 / 240.0F;

    private static float dt(long now, long last) {
        // Seconds since the last step, zero on the first step (last 0), and at most 0.05. Example:
        // a 200 ms stall advances the springs by only 50 ms.
        return last == 0L ? 0.0F : Mth.clamp((now - last) / 1.0E9F, 0.0F, 0.05F);
    }

    /**
     * Damped spring step, split into sub-steps so a long frame stays stable. Angle slots chase the target
     * the shortest way round and are folded back once they wander past two turns.
     */
    private static float springStep(float cur, float[] vel, int i, float target, float omega, float zeta, float dt,
                                    boolean angle) {
        if (dt <= 0.0F) {
            return cur;
        }
        // Angle targets are moved to the equivalent angle nearest cur. Example: cur 0.1 rad and
        // target 6.2 rad give a tg of about -0.083, so the bone turns 0.18 rad backward rather
        // than almost a full turn forward.
        float tg = angle ? cur + Mth.wrapDegrees((target - cur) * 57.295776F) * 0.017453292F
                : target;
        // Sub-steps are no longer than 1/240 s. Example: the clamped 0.05 s becomes 12 steps of
        // about 4.2 ms each.
        int n = Math.max(1, (int) Math.ceil(dt / SUB));
        float h = dt / n, v = vel[i];
        for (int k = 0; k < n; k++) {
            // Velocity is updated first and the new velocity moves the position, which keeps a
            // stiff spring steady at this step size.
            v += (omega * omega * (tg - cur) - 2 * zeta * omega * v) * h;
            cur += v * h;
        }
        // Velocity is clamped to 40 rad/s for angles or 4000 per second otherwise, so one bad
        // frame cannot fling a bone.
        float max = angle ? 40 : 4000;
        vel[i] = Mth.clamp(v, -max, max);
        // Past two full turns (4π), the angle folds back into ±π. The pose looks the same, and cur
        // stays small.
        if (angle && Math.abs(cur) > 12.566371F) {
            cur = Mth.wrapDegrees(cur * 57.295776F) * 0.017453292F;
        }
        return cur;
    }

    /** Advance the whole-body springs once per frame; when a move ends, the spin settles on a whole turn. */
    private static void stepWhole(P p, float pt) {
        // The wall-clock time is always recorded, even when frozen, so unfreezing does not release
        // one huge dt.
        long now = System.nanoTime();
        float d = dt(now, p.wNanos);
        p.wNanos = now;
        if (FxClock.frozen()) {
            d = 0.0F;
        }
        float[] tg = new float[WHOLE];
        float w = weight(p, pt);
        // Pitch and lift are scaled by weight, but yaw is not, so a spin does not shrink as the
        // move fades.
        if (w > 0.0F) {
            whole(p, p.age + pt, tg);
            tg[PITCH] *= w;
            tg[LIFT] *= w;
        }
        if (w <= 0.0F || p.ending) {
            // Idle or ending, yaw settles on the nearest whole turn. Example: -700 degrees gives
            // round(-1.94) = -2, a target of -720.
            tg[YAW] = Math.round(p.wCur[YAW] / 360.0F) * 360.0F;
        }
        float f = p.focus;
        // Focus blends the lift toward the floating lotus height, on top of any move lift.
        if (f > 0.0F) {
            tg[LIFT] = Mth.lerp(f, tg[LIFT],
                    lotusLift(Minecraft.getInstance().level == null ? 0.0F
                            : Minecraft.getInstance().level.getGameTime() + pt));
        }
        for (int i = 0; i < WHOLE; i++) {
            // Whole-body slots are stepped as plain values, so yaw keeps accumulating past 360
            // instead of wrapping.
            p.wCur[i] = springStep(p.wCur[i], p.wVel, i, tg[i], W_OMEGA[i], W_ZETA, d, false);
        }
        // once the spin has settled on a whole turn, fold it back to zero
        if ((w <= 0.0F || p.ending) && tg[YAW] != 0.0F && Math.abs(p.wCur[YAW] - tg[YAW]) < 0.5F
                && Math.abs(p.wVel[YAW]) < 2.0F) {
            // Subtracting a whole number of turns leaves the look unchanged. Example: -719.7
            // against -720 becomes 0.3, which then snaps to 0.
            p.wCur[YAW] -= tg[YAW];
            p.wCur[YAW] = Math.abs(p.wCur[YAW]) < 0.5F ? 0.0F : p.wCur[YAW];
        }
    }

    /**
     * True while a move is playing, while the focus blend is above zero, or while the focus bit is
     * set.
     */
    public static boolean busy(int id) {
        P p = PLAYERS.get(id);
        return p != null && (p.move >= 0 || p.focus > 0.0F || (p.flags & 4) != 0);
    }

    /** The rotations currently turning this player, each as axis x, y, z and angle in degrees. */
    public static List<float[]> spinAxes(Player pl, float pt) {
        List<float[]> out = new ArrayList<>();
        P p = PLAYERS.get(pl.getId());
        // An idle body reports no rotations.
        if (p == null || wholeIdle(p)) {
            return out;
        }
        float bodyYaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * 0.017453292F;
        float pd = p.wCur[PITCH];
        // small pitches are carried by the head instead of the whole body
        float keep = clamp01((60.0F - Math.abs(pd)) / 20.0F);
        float pitch = pd * (1.0F - keep);
        if (Math.abs(p.wCur[YAW]) > 0.05F) {
            out.add(new float[]{0.0F, 1.0F, 0.0F, p.wCur[YAW]});
        }
        if (Math.abs(pitch) > 0.05F) {
            // The pitch axis is the body's side axis, turned first by the render body yaw and then
            // by the current spin, so the tilt follows the spun body.
            Vector3f ax = new Quaternionf().rotationY(p.wCur[YAW] * 0.017453292F)
                    .mul(new Quaternionf().rotationY(-bodyYaw)).transform(new Vector3f(1.0F, 0.0F, 0.0F));
            out.add(new float[]{ax.x, ax.y, ax.z, pitch});
        }
        return out;
    }

    /**
     * Thresholds in degrees for yaw and pitch and velocity, and a finer one for lift. Lift's
     * velocity is not checked.
     */
    private static boolean wholeIdle(P p) {
        return Math.abs(p.wCur[YAW]) < 0.05F && Math.abs(p.wCur[PITCH]) < 0.05F && Math.abs(p.wCur[LIFT]) < 0.002F
                && Math.abs(p.wVel[YAW]) < 0.1F && Math.abs(p.wVel[PITCH]) < 0.1F;
    }

    /**
     * The eight anchor slots start at zero because the vanilla pose carries no elbow or knee bend.
     */
    private static float[] read(HumanoidModel<?> m) {
        return new float[]{m.rightArm.xRot, m.rightArm.yRot, m.rightArm.zRot, m.leftArm.xRot, m.leftArm.yRot,
                m.leftArm.zRot, m.rightLeg.xRot, m.rightLeg.yRot, m.rightLeg.zRot, m.leftLeg.xRot, m.leftLeg.yRot,
                m.leftLeg.zRot, m.body.xRot, m.body.yRot, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    }

    /**
     * The left arm's rotations are skipped while it is holding, and so is its joint in
     * writeJoints, so the hold pose survives.
     */
    private static void write(HumanoidModel<?> m, float[] v, boolean leftFree) {
        m.rightArm.xRot = v[RAX];
        m.rightArm.yRot = v[RAY];
        m.rightArm.zRot = v[RAZ];
        if (leftFree) {
            m.leftArm.xRot = v[LAX];
            m.leftArm.yRot = v[LAY];
            m.leftArm.zRot = v[LAZ];
        }
        m.rightLeg.xRot = v[RLX];
        m.rightLeg.yRot = v[RLY];
        m.rightLeg.zRot = v[RLZ];
        m.leftLeg.xRot = v[LLX];
        m.leftLeg.yRot = v[LLY];
        m.leftLeg.zRot = v[LLZ];
        m.body.xRot = v[BX];
        m.body.yRot = v[BY];
    }

    /** Pose the model: blend the focus lotus, ground idle and the current move over the vanilla pose, then let
     * the bone springs chase it. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        P p = PLAYERS.get(player.getId());
        pt = FxClock.pt(pt);
        // A record is created here only when ground idle needs a pose for a player the server has
        // not mentioned yet.
        float iw = GroundIdle.solarionWeight(player, pt);
        if (p == null) {
            if (iw <= 0.0F) {
                return;
            }
            p = get(player.getId());
        }
        float w = weight(p, pt);
        float f = Mth.lerp(pt, p.focusO, p.focus);
        boolean posing = w > 0.0F || f > 0.0F || iw > 0.0F;
        // Nothing to pose and springs at rest: the vanilla pose stands untouched.
        if (!posing && !p.boneActive) {
            return;
        }
        float[] van = read(m);
        float[] tg = van.clone();
        if (posing) {
            Ctx c = new Ctx();
            c.air = !player.onGround() && !player.isInWater() && !player.isPassenger();
            c.walk = Math.min(1.0F, player.walkAnimation.speed(pt));
            c.vy = (float) (player.getY() - player.yo);
            // Head pitch minus π/2 points the arm along the gaze. Looking level gives about -1.57,
            // straight forward. The clamp to [-3, 0.2] keeps it from swinging behind the body.
            c.aimX = Mth.clamp(-Mth.HALF_PI + m.head.xRot, -3.0F, 0.2F);
            c.aimY = m.head.yRot;
            if (f > 0.0F) {
                float[] l = van.clone();
                lotus(l, player.tickCount + pt);
                for (int i = 0; i < BONES; i++) {
                    tg[i] = Mth.lerp(f, tg[i], l[i]);
                }
            }
            if (iw > 0.0F) {
                GroundIdle.blendSolarion(player, pt, tg);
            }
            if (w > 0.0F) {
                float[] o = tg.clone();
                // The move writes into a copy, so the weighted blend below can mix it with the
                // pose built so far.
                if (!bones(p, p.age + pt, c, van, o) && c.air) {
                    airLegs(o, c);
                }
                for (int i = 0; i < BONES; i++) {
                    // Each slot moves by the shortest angular difference times weight. Example:
                    // weight 0.5 with tg 0.1 and o 6.2 moves the slot about -0.09, not +3.05. The
                    // anchor slots go through the same wrapping.
                    tg[i] += Mth.wrapDegrees((o[i] - tg[i]) * 57.295776F) * 0.017453292F * w;
                }
            }
        }
        // On activation the springs start from the vanilla pose at rest, with boneNanos 0 so the
        // first step has dt 0. This stops the limbs from snapping in.
        if (!p.boneActive) {
            System.arraycopy(van, 0, p.cur, 0, BONES);
            Arrays.fill(p.vel, 0.0F);
            p.boneActive = true;
            p.boneNanos = 0L;
        }
        // step the springs once per frame, however many times the model is posed
        if (p.boneFrame != frame) {
            p.boneFrame = frame;
            long now = System.nanoTime();
            float d = FxClock.frozen() ? 0.0F : dt(now, p.boneNanos);
            p.boneNanos = now;
            boolean settled = true;
            for (int i = 0; i < BONES; i++) {
                p.cur[i] = springStep(p.cur[i], p.vel, i, tg[i], OMEGA[i], ZETA, d, i < ANGLES);
                // Settled means every slot is within a degree of its target, slower than 0.2 per
                // second, and every anchor bend is under 0.02.
                if (Math.abs(Mth.wrapDegrees((tg[i] - p.cur[i]) * 57.295776F)) > 1.0F || Math.abs(p.vel[i]) > 0.2F
                        || i >= ANGLES && Math.abs(p.cur[i]) > 0.02F) {
                    settled = false;
                }
            }
            // Once deactivated, the function returns before writing, so the vanilla pose set this
            // frame stands and the next frame skips the springs entirely.
            if (!posing && settled) {
                p.boneActive = false;
                return;
            }
        }
        boolean leftFree = !CollarClient.holding(player.getId());
        write(m, p.cur, leftFree);
        writeJoints(m, p.cur, leftFree);
        float pd = p.wCur[PITCH];
        float keep = clamp01((60.0F - Math.abs(pd)) / 20.0F);
        if (keep > 0.0F) {
            // The head is counter-rotated by the whole-body pitch times keep. Example: 20 degrees
            // of pitch with keep 1 lowers head xRot by 20 degrees.
            m.head.xRot -= pd * 0.017453292F * keep;
        }
        // a turned body carries the shoulders round with it
        float by = m.body.yRot;
        if (Math.abs(by) > 0.001F) {
            // Shoulders sit on a 5-unit circle around the body's turn. At by 0 the right arm is at
            // x -5 and the left at +5.
            m.rightArm.z = Mth.sin(by) * 5.0F;
            m.rightArm.x = -Mth.cos(by) * 5.0F;
            m.leftArm.z = -Mth.sin(by) * 5.0F;
            m.leftArm.x = Mth.cos(by) * 5.0F;
        }
        // The hat layer copies the head after every head change above.
        m.hat.copyFrom(m.head);
    }

    private static Quaternionf wholeRot(P p, float bodyYawRad, boolean spin) {
        // Spins about world up, then pitches about the body's side axis by rotating into body yaw
        // and back. This way the pitch tilts forward relative to where the body faces.
        return new Quaternionf().rotationY((spin ? p.wCur[YAW] : 0.0F) * 0.017453292F)
                .mul(new Quaternionf().rotationY(-bodyYawRad).rotateX(p.wCur[PITCH] * 0.017453292F)
                        .rotateY(bodyYawRad));
    }

    /**
     * Wraps the whole-body spin, pitch and lift about the player's mid-height, raised by the lift
     * slot, so the body turns around its centre.
     */
    public static void wholeTransform(Player pl, float pt, PoseStack ps) {
        P p = PLAYERS.get(pl.getId());
        if (p == null || wholeIdle(p)) {
            return;
        }
        float bodyYaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * 0.017453292F;
        float h = pl.getBbHeight() * 0.5F;
        // Translating up to the pivot, rotating, then translating back makes the rotation centre
        // the body's middle instead of its feet.
        ps.translate(0.0F, h + p.wCur[LIFT], 0.0F);
        ps.mulPose(wholeRot(p, bodyYaw, true));
        ps.translate(0.0F, -h, 0.0F);
    }

    /**
     * Id of the player whose whole-body push is open. The Post handler pops only for that same
     * player, which keeps pushes and pops paired.
     */
    private static int pushedFor = -1;

    /**
     * Lowest priority, so this push applies after other listeners have run and only when rendering
     * actually proceeds.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player pl = event.getEntity();
        P p = PLAYERS.get(pl.getId());
        if (p == null || wholeIdle(p)) {
            return;
        }
        float pt = FxClock.pt(event.getPartialTick());
        float bodyYaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * 0.017453292F;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        pushedFor = pl.getId();
        float h = pl.getBbHeight() * 0.5F;
        ps.translate(0.0F, h + p.wCur[LIFT], 0.0F);
        ps.mulPose(wholeRot(p, bodyYaw, true));
        ps.translate(0.0F, -h, 0.0F);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // Pops only if Pre pushed for this entity. A skipped or idle player leaves the stack
        // alone.
        if (pushedFor == event.getEntity().getId()) {
            pushedFor = -1;
            event.getPoseStack().popPose();
        }
    }

    /** A carried body renders in front of its holder, facing them, and turns with the holder's whole body. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Players are never carried this way. For any other living entity, PLAYERS is scanned for
        // a holder whose heldId matches and whose id still resolves to a player.
        LivingEntity e = event.getEntity();
        if (e instanceof Player) {
            return;
        }
        P holder = null;
        Player hp = null;
        for (Map.Entry<Integer, P> en : PLAYERS.entrySet()) {
            if (en.getValue().heldId == e.getId() && e.level().getEntity(en.getKey()) instanceof Player pl) {
                holder = en.getValue();
                hp = pl;
                break;
            }
        }
        if (holder == null) {
            return;
        }
        float pt = FxClock.pt(event.getPartialTick());
        Minecraft mc = Minecraft.getInstance();
        boolean fp = hp == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        float yawDeg = Mth.rotLerp(pt, hp.yBodyRotO, hp.yBodyRot);
        float bodyYaw = yawDeg * 0.017453292F;
        // The carried body's yaw is forced to face the holder (holder yaw plus 180), for both
        // previous and current values, so no interpolation swings it round.
        float face = yawDeg + 180.0F;
        e.yBodyRotO = face;
        e.yBodyRot = face;
        e.yHeadRotO = face;
        e.yHeadRot = face;
        Vec3 holderPos = hp.getPosition(pt);
        // The rotation centre is the holder's mid-height plus the whole-body lift, the same pivot
        // wholeTransform uses.
        Vec3 center = holderPos.add(0.0, hp.getBbHeight() * 0.5 + holder.wCur[LIFT], 0.0);
        Vec3 fwd = new Vec3(-Mth.sin(bodyYaw), 0.0, Mth.cos(bodyYaw));
        // The hug point sits in front of the holder by 0.42 plus half the carried body's width,
        // raised by 0.15 plus the lift. Example: a 0.6-wide entity is held 0.72 ahead.
        Vec3 hug = holderPos.add(fwd.scale(0.42 + e.getBbWidth() * 0.5)).add(0.0, 0.15 + holder.wCur[LIFT], 0.0);
        Vec3 entityPos = new Vec3(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()),
                Mth.lerp(pt, e.zo, e.getZ()));
        // Marking the frame tells renderCulledHeld this body was already drawn.
        holder.heldFrame = frame;
        PoseStack ps = event.getPoseStack();
        // The renderer's stack is at the entity's own interpolated position. This moves it to the
        // holder's centre, rotates with the holder's whole body, then steps out to the hug point.
        // In first person the spin is left out.
        ps.translate(center.x - entityPos.x, center.y - entityPos.y, center.z - entityPos.z);
        ps.mulPose(wholeRot(holder, bodyYaw, !fp));
        ps.translate(hug.x - center.x, hug.y - center.y, hug.z - center.z);
    }

    private static float auraTime() {
        Minecraft mc = Minecraft.getInstance();
        // Game time modulo 100000 keeps the float small enough that sub-tick fractions stay
        // precise, at the cost of a jump in animation phase every 100000 ticks.
        return (mc.level == null ? 0.0F : mc.level.getGameTime() % 100000L) + FxClock.pt(
                mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    private static int hash(int a, int b) {
        // Mixes seed and index into a well-spread int. flames reads separate bit ranges of it as
        // independent per-tongue values.
        int h = a * 0x165667B1 + b * 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        return h ^ (h >>> 16);
    }

    private static float chargeOf(P p) {
        // A 0 to 1 charge fraction while move 4 is live and not ending, reaching 1 at age 24,
        // matching chargeFx.
        return p.move == 4 && !p.ending
                ? clamp01(p.age / 24.0F) : 0.0F;
    }

    /** -- flame field: licking tongues rising from nodes around a core point, plus a soft glow -- */
    private static void flames(MultiBufferSource buffers, Matrix4f pose,
                               Vector3f c, Vector3f rise, Vector3f right,
                               Vector3f camUp, float s, float r, int n, float size, int seed, float time) {
        // s is the strength (the layer level times boosts), r the spread radius, n the tongue
        // count and size the base half-size. With n 0, only the glow is drawn.
        if (s <= 0.01F || !Fx.ready()) {
            return;
        }
        VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
        for (int i = 0; i < n; i++) {
            int h = hash(seed, i);
            float speed = 0.07F + (h & 0xFF) / 255.0F * 0.05F;
            // Each tongue loops its phase from 0 to 1 at its own speed (0.07 to 0.12 per time
            // unit) from a hashed offset. Tongues therefore never rise in step.
            float ph = (time * speed + ((h >> 8) & 0xFF) / 255.0F) % 1;
            float ang = ((h >> 16) & 0xFF) / 255.0F * Mth.TWO_PI + time * 0.03F;
            // Tongues spawn between 35% and 100% of r from the centre and draw in to half that as
            // they rise.
            float rad = r * (0.35F + 0.65F * (((h >> 4) & 0xF) / 15.0F)) * (1 - 0.5F * ph);
            Vector3f at = new Vector3f(c)
                    .add(new Vector3f(right).mul(Mth.cos(ang) * rad))
                    .add(new Vector3f(camUp).mul(Mth.sin(ang) * rad * 0.5F))
                    .add(new Vector3f(rise).mul((ph * 0.32F - 0.05F) * s * (size / 0.18F)));
            // A tongue shrinks by 45% over its rise. Its sprite frame runs 0 to 7 with phase, and
            // a hash bit picks the variant and whether the billboard is mirrored.
            float half = size * s * (1 - 0.45F * ph);
            TextureAtlasSprite sp = Fx.spiritSprite((h >> 3) & 1, Math.min(7, (int) (ph * 8)));
            FlameHands.billboard(vc, pose, at, right, camUp, half, sp,
                    1.0F, 15728880, ((h >> 9) & 1) == 0);
        }
        VertexConsumer glow = buffers.getBuffer(FlameHands.softType());
        // Glow brightness is 0.45 per unit of strength, capped at s 1.6.
        float g = 0.45F * Math.min(1.6F, s);
        FlameHands.softGlow(glow, pose, c, right, camUp, r * 2.6F + size,
                RED[0] * g, RED[1] * g, RED[2] * g);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Both layers are added to every player skin model's renderer, so slim and wide models get
        // the same joints and aura.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new LimbJoints.Layer(renderer));
                renderer.addLayer(new AuraLayer(renderer));
            }
        }
    }

    private static boolean firstPerson(Player p) {
        Minecraft mc = Minecraft.getInstance();
        // Counts as first person only when the flight arms are not drawing the player's own body.
        return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
                && !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
    }

    /**
     * The aura, as a RenderLayer on the player's own model. It reads the core points back out of the posed
     * model parts, so the flames follow the joints the combat poses drive, scaled by the eased layer levels.
     */
    public static final class AuraLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        AuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        /**
         * Interpolates the layer levels with the tick partial and returns early when all are dark.
         */
        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer pl,
                           float limbSwing, float limbSwingAmount, float pt, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            P p = PLAYERS.get(pl.getId());
            if (p == null) {
                return;
            }
            float t = FxClock.pt(pt);
            float hands = Mth.lerp(t, p.handsO, p.hands), feet = Mth.lerp(t, p.feetO, p.feet),
                    body = Mth.lerp(t, p.bodyO, p.body);
            if (hands <= 0.0F && feet <= 0.0F && body <= 0.0F) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            Camera camera = mc.gameRenderer.getMainCamera();
            Vec3 cam = camera.getPosition();
            Vec3 feetPos = pl.getPosition(pt);
            PlayerModel<AbstractClientPlayer> m = getParentModel();
            // capture the core points through the posed model parts, relative to the camera
            Vector3f[] pts = new Vector3f[6];
            // Fist points are offset 1/16 sideways, outward from each arm's centre line. The head
            // point is 0.25 above its part origin.
            pts[0] = point(ps, m.rightArm, -0.0625F, HAND_Y);
            pts[1] = point(ps, m.leftArm, 0.0625F, HAND_Y);
            pts[2] = point(ps, m.rightLeg, 0.0F, FOOT_Y);
            pts[3] = point(ps, m.leftLeg, 0.0F, FOOT_Y);
            pts[4] = point(ps, m.body, 0.0F, 0.3F);
            pts[5] = point(ps, m.head, 0.0F, -0.25F);
            // If the body point is more than 3 blocks from the player's chest, the model is not in
            // the world view, for example an inventory preview. No points are stored then.
            if (cam.add(pts[4].x, pts[4].y, pts[4].z).distanceToSqr(feetPos.add(0, 1.0, 0)) > 9.0) {
                return; // the body point lies far from the player, so this is not a world render
            }
            // Points are stored in world space so emit() can use them on the next client tick.
            for (int i = 0; i < 6; i++) {
                p.pts[i] = cam.add(pts[i].x, pts[i].y, pts[i].z);
                p.ptFrame[i] = frame;
            }
            // Points are still captured in first person and for invisible players, so light and
            // particles continue. Only the drawing is skipped.
            if (OpaqueDepth.shadowPass() || pl.isInvisible() || firstPerson(pl)) {
                return;
            }
            Vector3f leftV = camera.getLeftVector();
            Vector3f upV = camera.getUpVector();
            Vector3f right = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
            Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
            Vector3f rise = new Vector3f(0, 1, 0);
            // The identity matrix is used because the captured points are already relative to the
            // camera.
            Matrix4f id = new Matrix4f(); // points are already camera-relative
            // Offsetting time by entity id keeps two nearby players' flames out of step.
            float time = auraTime() + pl.getId() * 7.0F;
            float boost = 1.0F + p.flash * 0.6F
                    + ((p.flags & 4) != 0 ? 0.3F * Mth.sin(time * 0.25F) : 0.0F);
            // the right hand's aura grows as the cast charges
            float charge = chargeOf(p);
            int seed = pl.getId() * 31;
            boolean slim = pl.getSkin().model() == PlayerSkin.Model.SLIM;
            for (int i = 0; i < 2; i++) {
                ModelPart arm = i == 0 ? m.rightArm : m.leftArm;
                // The right hand grows up to 1.8 times as the charge fills. Example: half charged,
                // it draws at 1.4 times the left.
                float hs = hands * boost * (i == 0 ? 1 + 0.8F * charge : 1.0F);
                if (hs <= 0.02F) {
                    continue;
                }
                if (i == 1 && CollarClient.holding(pl.getId())) {
                    continue; // the left hand is busy holding
                }
                ps.pushPose();
                // The aura draws in the lower-arm space, so it follows the bent elbow.
                arm.translateAndRotate(ps);
                LimbJoints.lowerTransform(m, arm, ps);
                SpiritAura.draw(buffers, ps.last().pose(), rise, i == 1, slim, hs, time, seed + i * 5);
                ps.popPose();
            }
            // Hands pass a tongue count of 0, so only their soft glow is drawn here. The flame
            // shape comes from SpiritAura above.
            flames(buffers, id, pts[0], rise, right, camUp, hands * boost * (1 + 0.8F * charge),
                    0.09F + 0.06F * charge, 0, 0.15F, seed, time); // right hand's glow
            flames(buffers, id, pts[1], rise, right, camUp, hands * boost, 0.09F, 0,
                    0.15F, seed + 1, time); // left hand's
            // feet: a few tongues under each sole
            for (int i = 2; i < 4; i++) {
                flames(buffers, id, pts[i], rise, right, camUp, feet, 0.10F, 6, 0.16F, seed + i, time);
            }
            // The body core adds tongues at the torso, head and the upper parts of all four limbs,
            // each seeded apart so their patterns differ.
            if (body > 0.0F) { // body core: torso and head, plus the upper limbs
                flames(buffers, id, pts[4], rise, right, camUp, body, 0.32F, 12, 0.26F, seed + 4, time);
                flames(buffers, id, pts[5], rise, right, camUp, body, 0.22F, 7, 0.22F, seed + 5, time);
                flames(buffers, id, point(ps, m.rightArm, -0.0625F, 0.15F), rise, right, camUp, body, 0.14F, 5, 0.18F, seed + 6, time);
                flames(buffers, id, point(ps, m.leftArm, 0.0625F, 0.15F), rise, right, camUp, body, 0.14F, 5, 0.18F, seed + 7, time);
                flames(buffers, id, point(ps, m.rightLeg, 0.0F, 0.3F), rise, right, camUp, body, 0.14F, 5, 0.18F, seed + 8, time);
                flames(buffers, id, point(ps, m.leftLeg, 0.0F, 0.3F), rise, right, camUp, body, 0.14F, 5, 0.18F, seed + 9, time);
            }
        }

        /** A core point: a part-local offset under the part's own transform, carried down the bent lower limb
         *  for offsets past the joint. */
        private Vector3f point(PoseStack ps, ModelPart part, float x, float y) {
            // Pushes and pops around the part transform, so the caller's stack is left exactly as
            // it was.
            ps.pushPose();
            part.translateAndRotate(ps);
            // Offsets past 0.4 are beyond the elbow or knee. The body and upper-limb points used
            // here (0.3 and 0.15) stay in the upper part's space.
            if (y > 0.4F) { // offsets past the elbow or knee
                LimbJoints.lowerTransform((HumanoidModel<?>) getParentModel(), part, ps);
            }
            Vector3f v = ps.last().pose().transformPosition(x, y, 0, new Vector3f());
            ps.popPose();
            return v;
        }
    }

    // -- first-person arms: each fist chases a camera-space target on a spring, and the arm is solved to
    // reach it from its shoulder --

    // shoulders and fist targets, in camera space
    private static final Vector3f SH_R = new Vector3f(0.42F, -0.82F, 0.02F);
    private static final Vector3f SH_L = new Vector3f(-0.42F, -0.82F, 0.02F);
    private static final Vector3f REST_R = new Vector3f(0.5F, -0.6F, -0.7F);
    private static final Vector3f REST_L = new Vector3f(-0.6F, -1.2F, -0.45F);
    private static final Vector3f GUARD_R = new Vector3f(0.34F, -0.42F, -0.62F);
    private static final Vector3f GUARD_L = new Vector3f(-0.36F, -0.36F, -0.58F);
    private static final Vector3f PUNCH_R = new Vector3f(0.07F, -0.17F, -1.22F);
    private static final Vector3f PUNCH_L = new Vector3f(-0.07F, -0.17F, -1.22F);
    private static final Vector3f COCK_R = new Vector3f(0.55F, -0.66F, -0.3F);
    private static final Vector3f LOW_R = new Vector3f(0.3F, -0.9F, -0.55F);
    private static final Vector3f UP_R = new Vector3f(0.12F, 0.3F, -0.75F);
    private static final Vector3f OUT_R = new Vector3f(0.95F, -0.4F, -0.45F);
    private static final Vector3f OUT_L = new Vector3f(-0.95F, -0.4F, -0.45F);
    private static final Vector3f CROSS_R = new Vector3f(-0.07F, -0.12F, -0.5F);
    private static final Vector3f CROSS_L = new Vector3f(0.07F, -0.22F, -0.48F);
    private static final Vector3f OVER_R = new Vector3f(0.18F, 0.45F, -0.55F);
    private static final Vector3f OVER_L = new Vector3f(-0.18F, 0.45F, -0.55F);
    private static final Vector3f DOWN_R = new Vector3f(0.1F, -0.62F, -0.95F);
    private static final Vector3f DOWN_L = new Vector3f(-0.1F, -0.62F, -0.95F);
    private static final Vector3f HUG_R = new Vector3f(-0.12F, -0.45F, -0.55F);
    private static final Vector3f HUG_L = new Vector3f(0.12F, -0.5F, -0.55F);
    private static final Vector3f KNEE_R = new Vector3f(0.32F, -0.8F, -0.55F);
    private static final Vector3f KNEE_L = new Vector3f(-0.32F, -0.8F, -0.55F);
    // hands drawn back beside the shoulders
    private static final Vector3f BACK_R = new Vector3f(0.9F, -1.0F, 0.3F);
    private static final Vector3f BACK_L = new Vector3f(-0.9F, -1.0F, 0.3F);
    /** chambered fists, drawn in at the sides */
    private static final Vector3f CHAMB_R = new Vector3f(0.58F, -0.86F, -0.32F);
    private static final Vector3f CHAMB_L = new Vector3f(-0.58F, -0.86F, -0.32F);
    private static final Vector3f PALM_L = new Vector3f(-0.08F, -0.2F, -1.05F);
    private static final Vector3f FAR_R = new Vector3f(0.03F, -0.12F, -1.42F);
    private static final float FIST_Y = 0.65625F;
    // upper and lower arm lengths in first person
    private static final float FP_UPPER = 0.25F, FP_LOWER = 0.40625F;

    /**
     * Returns a new vector, so the shared constants are never modified, and clamps k so
     * overshooting curves stop at b.
     */
    private static Vector3f lerp(Vector3f a, Vector3f b, float k) {
        return new Vector3f(a).lerp(b, clamp01(k));
    }

    /** First-person fist targets for the current move, blended from rest (or the focus pose) by weight. */
    private static Vector3f[] fpTargets(P p, float t, float w, float f) {
        Vector3f r = new Vector3f(REST_R);
        Vector3f l = new Vector3f(REST_L);
        if (f > 0.0F) {
            r = lerp(r, KNEE_R, f);
            l = lerp(l, KNEE_L, f);
        }
        // No move weight: only rest or focus positions.
        if (w <= 0.0F) {
            return new Vector3f[]{r, l};
        }
        Vector3f mr = new Vector3f(CHAMB_R);
        Vector3f ml = new Vector3f(CHAMB_L);
        switch (p.move) {
            // Timings match the third-person poses in bones(), so both views strike at the same
            // tick.
            case 1 -> ml = lerp(CHAMB_L, PUNCH_L,
                    strike(t, SpiritHandsProcedure.HIT[0], 1, SpiritHandsProcedure.LENGTH[0]));
            case 2, 12 -> {
                boolean fin = p.move == 12;
                float hit = fin ? 3 : SpiritHandsProcedure.HIT[1];
                float e = strike(t, hit, fin ? 3 : 1, fin ? 11 : SpiritHandsProcedure.LENGTH[1]);
                float wind = smooth(t / (hit * 0.6F)) * (1 - e);
                // The right fist first winds back and then drives to the punch point. The wind-up
                // fades as the punch rises.
                mr = lerp(lerp(CHAMB_R, BACK_R, wind), PUNCH_R, e);
                ml = lerp(CHAMB_L, BACK_L, e * 0.85F);
            }
            case 3 -> {
                float wind = smooth(t / 2.5F);
                float e = strike(t, SpiritHandsProcedure.HIT[2], 2, SpiritHandsProcedure.LENGTH[2]);
                mr = lerp(lerp(CHAMB_R, new Vector3f(0.7F, -0.8F, -0.25F), wind), new Vector3f(0.09F, -0.2F, -1.3F),
                        e);
                ml = lerp(lerp(CHAMB_L, new Vector3f(0.35F, -0.78F, -0.4F), wind),
                        new Vector3f(-0.09F, -0.2F, -1.3F), e);
            }
            case 4 -> {
                float c = clamp01(t / 24);
                // The drawn-back fist jitters by up to 0.02 as the charge fills, on two sines so
                // it does not trace a line.
                mr = new Vector3f(BACK_R).add(0.02F * c * Mth.sin(t * 3.1F), 0.02F * c * Mth.sin(t * 3.7F), 0.0F);
                ml = new Vector3f(PALM_L);
            }
            case 5, 24 -> {
                boolean fin = p.move == 24;
                float e = strike(t, fin ? 6 : 1, 4, fin ? 17 : 11);
                // Move 24 draws the fist back by cockOf before driving far forward. Move 5 always
                // starts fully back.
                mr = lerp(lerp(CHAMB_R, BACK_R, cockOf(p, t)), FAR_R, e);
                ml = lerp(PALM_L, BACK_L, e);
            }
            case 7, 8 -> {
                float down = p.move == 8 ? smooth(t / 3) : 0.0F;
                float up = p.move == 7 ? smooth(t / 4) : 1.0F;
                mr = lerp(lerp(CHAMB_R, OVER_R, up), DOWN_R, down);
                ml = lerp(lerp(CHAMB_L, OVER_L, up), DOWN_L, down);
            }
            case 9, 22 -> {
                // A single fixed fade from t 5 to 12 serves both move 9 and move 22, unlike their
                // different third-person timings.
                float e = 1 - smooth((t - 5) / 7);
                mr = lerp(CHAMB_R, DOWN_R, e);
                ml = lerp(CHAMB_L, BACK_L, e * 0.7F);
            }
            case 10 -> {
                mr = new Vector3f(BACK_R);
                ml = new Vector3f(BACK_L);
            }
            case 11, 23 -> {
                float sn = Mth.sin(t * 6.2831855F / 3);
                // The same 3-tick alternating cycle as the third-person barrage. The wider spread
                // for move 23 makes the fists wander further.
                float re = smooth(Math.max(0, sn) * 1.4F);
                float le = smooth(Math.max(0, -sn) * 1.4F);
                float sp = p.move == 23 ? 0.2F : 0.1F;
                mr = lerp(CHAMB_R, new Vector3f(PUNCH_R).add(sp * Mth.sin(t * 2.3F), sp * Mth.cos(t * 1.7F), -0.1F),
                        re);
                ml = lerp(CHAMB_L,
                        new Vector3f(PUNCH_L).add(sp * Mth.cos(t * 2.1F), -sp * Mth.sin(t * 1.9F), -0.1F), le);
            }
            case 13 -> ml = new Vector3f(PALM_L);
            case 14 -> {
                if (p.param > 0.5F) {
                    float reach = smooth(t / 2);
                    float pull = smooth((t - 2) / 3);
                    float toss = smooth((t - 6) / 2);
                    // Nested lerps chain the phases: cross to punch on reach, up overhead on pull,
                    // then down on toss.
                    mr = lerp(lerp(lerp(CROSS_R, PUNCH_R, reach), OVER_R, pull), DOWN_R, toss);
                    ml = lerp(lerp(lerp(CROSS_L, PUNCH_L, reach), OVER_L, pull), DOWN_L, toss);
                    break;
                }
                float e = strike(t, 2, 3, 12);
                mr = lerp(CHAMB_R, FAR_R, e);
                ml = lerp(PALM_L, BACK_L, e * 0.8F);
            }
            case 15 -> {
                float wind = smooth(t / 4);
                float up = t >= 4 ? strike(t, 6, 2, 12) : 0.0F;
                mr = lerp(lerp(CHAMB_R, LOW_R, wind), UP_R, up);
                ml = lerp(CHAMB_L, BACK_L, up);
            }
            case 16, 26 -> {
                mr = new Vector3f(FAR_R);
                ml = new Vector3f(BACK_L);
            }
            case 19, 27 -> {
                float e = strike(t, 3, 2, p.move == 27 ? 10 : 30);
                mr = lerp(CHAMB_R, new Vector3f(0.55F, -0.3F, -1.0F), e);
                ml = lerp(CHAMB_L, new Vector3f(-0.55F, -0.3F, -1.0F), e);
                if (p.move == 27) {
                    float close = smooth((t - 1) / 3);
                    mr = lerp(mr, HUG_R, close * e);
                    ml = lerp(ml, HUG_L, close * e);
                }
            }
            case 20, 21, 30 -> {
                mr = new Vector3f(HUG_R);
                ml = new Vector3f(HUG_L);
            }
            case 25 -> {
                float e = strike(t, 4, 5, 12);
                mr = lerp(CHAMB_R, new Vector3f(0.75F, -0.95F, -0.4F), e);
                ml = lerp(CHAMB_L, new Vector3f(-0.75F, -0.95F, -0.4F), e);
            }
            case 28, 29 -> {
                // A sine arch takes the fists out to the sides and back. Move 28 peaks at t 6.5
                // and returns by 13, move 29 peaks at 4.5 and returns by 9.
                float k = Mth.sin(clamp01(t / (p.move == 28 ? 13 : 9)) * Mth.PI);
                mr = lerp(CHAMB_R, OUT_R, k);
                ml = lerp(CHAMB_L, OUT_L, k);
            }
            default -> {
            }
        }
        return new Vector3f[]{lerp(r, mr, w), lerp(l, ml, w)};
    }

    private static float fistX(AbstractClientPlayer p, boolean left) {
        // Slim models use half the fist offset of wide ones, matching their thinner arm.
        float x = p.getSkin().model() == PlayerSkin.Model.SLIM ? 0.03125F : 0.0625F;
        return left ? x : -x;
    }

    /** Solve one first-person arm from its shoulder to the fist and draw it; returns the arm's pose matrix. */
    private static Matrix4f fpArm(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                                  boolean left, Vector3f fist) {
        Vector3f shoulder = left ? SH_L : SH_R;
        Vector3f dir = new Vector3f(fist).sub(shoulder);
        float dist = dir.length();
        if (dist < 0.0001F) {
            dir.set(0.0F, 0.0F, -1.0F);
        }
        dir.normalize();
        // the closer the fist, the more the elbow bends
        float bend = Mth.lerp(smooth((dist - 0.7F) / 0.65F), 1.75F, 0.04F);
        // The pole pulls the elbow outward and downward on each side. When dir lines up with it,
        // the cross product vanishes and the x axis stands in.
        Vector3f pole = new Vector3f(left ? -0.6F : 0.6F, -1.0F, 0.25F);
        Vector3f axis = new Vector3f(dir).cross(pole);
        if (axis.lengthSquared() < 1e-06F) {
            axis.set(1.0F, 0.0F, 0.0F);
        }
        axis.normalize();
        // Rotating dir by opposite halves gives the forearm and upper-arm directions, exactly bend
        // apart.
        Vector3f fore = new Quaternionf().rotationAxis(-bend * 0.5F, axis).transform(new Vector3f(dir));
        Vector3f upper = new Quaternionf().rotationAxis(bend * 0.5F, axis).transform(new Vector3f(dir));
        // The elbow sits one forearm length back from the fist along the forearm direction.
        Vector3f elbow = new Vector3f(fist).sub(new Vector3f(fore).mul(FP_LOWER));
        Quaternionf q = new Quaternionf().rotationTo(0.0F, 0.0F, -1.0F, -upper.x, -upper.y, upper.z)
                .mul(new Quaternionf().rotationX(-Mth.HALF_PI));
        Matrix4f rot = new Matrix4f().rotateZ(Mth.PI).rotate(q);
        Vector3f off = rot.transformPosition(fistX(p, left), FP_UPPER, 0.0F, new Vector3f());
        // The pivot is placed so the point FP_UPPER down the arm part, at the fist's side offset,
        // lands on the elbow.
        Vector3f pivot = new Vector3f(elbow).sub(off);
        // the forearm direction in the upper arm's space gives the joint bend and its direction
        Vector3f vl = new Matrix4f(rot).invert().transformDirection(new Vector3f(fore));
        // The forearm direction in upper-arm space gives the joint bend as its angle from the
        // part's own axis and the bend direction as its heading.
        float jb = (float) Math.acos(Mth.clamp(vl.y, -1.0F, 1.0F));
        float jd = (float) Mth.atan2(vl.x, vl.z);
        boolean slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        ps.mulPose(Axis.ZP.rotation(Mth.PI));
        ps.mulPose(q);
        LimbJoints.renderArm(ps, buffers, light, p, left, jb, jd);
        SolarionSuitLayer.drawArmInPartSpace(ps, buffers, light, p, left, jb, jd);
        LimbJoints.armJoint(ps, left, slim, jb, jd);
        FlameHands.renderHeldItem(ps, buffers, light, p, left);
        // The pose is copied before popping, so the caller can still place the fist after the
        // stack is restored.
        Matrix4f m = new Matrix4f(ps.last().pose());
        ps.popPose();
        return m;
    }

    /**
     * Both fists follow a damped spring (omega 30, zeta 0.78) in the same sub-stepped way as
     * springStep. reset, or an inactive state, snaps them to their targets with zero velocity.
     */
    private static void stepFp(P p, Vector3f[] tg, boolean reset) {
        long now = System.nanoTime();
        float d = dt(now, p.fpNanos);
        p.fpNanos = now;
        if (!reset && p.fpActive) {
            float om = 30.0F;
            float z = 0.78F;
            int n = Math.max(1, (int) Math.ceil(d / SUB));
            float h = d / n;
            for (int i = 0; i < 2; i++) {
                for (int k = 0; k < n; k++) {
                    Vector3f acc = new Vector3f(tg[i]).sub(p.fp[i]).mul(om * om)
                            .sub(new Vector3f(p.fpVel[i]).mul(2.0F * z * om));
                    p.fpVel[i].add(acc.mul(h));
                    p.fp[i].add(new Vector3f(p.fpVel[i]).mul(h));
                }
            }
            return;
        }
        p.fp[0].set(tg[0]);
        p.fp[1].set(tg[1]);
        p.fpVel[0].zero();
        p.fpVel[1].zero();
        p.fpActive = true;
    }

    /** First person during a move or focus: the vanilla hands are replaced by the solved arms and their
     * flames. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null || event.isCanceled()) {
            return;
        }
        P p = PLAYERS.get(pl.getId());
        if (p == null) {
            return;
        }
        float pt = FxClock.pt(event.getPartialTick());
        float w = weight(p, pt);
        float f = Mth.lerp(pt, p.focusO, p.focus);
        if (w <= 0.0F && f <= 0.0F) {
            p.fpActive = false;
            return;
        }
        // While the collar is extended, the left arm is not drawn, leaving that hand to it.
        boolean collar = CollarClient.extend(pl.getId(), pt) > 0.0F;
        // Both hand events are cancelled, but only the main-hand pass draws, so each arm is drawn
        // once per frame.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return; // both arms are drawn in the main-hand pass
        }
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // The age-based time matches bones(), so first- and third-person poses stay in step.
        stepFp(p, fpTargets(p, p.age + pt, w, f), false);
        float hands = Mth.lerp(pt, p.handsO, p.hands);
        float time = auraTime();
        Quaternionf camRot = new Quaternionf()
                .rotationYXZ(Mth.PI - pl.getViewYRot(pt) * 0.017453292F, -pl.getViewXRot(pt) * 0.017453292F,
                        0.0F);
        // Rise is world up expressed in camera space, so flames in the hand pass still rise
        // vertically in the world.
        Vector3f rise = new Quaternionf(camRot).conjugate().transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        float hs = FlameHands.handScale();
        Vec3 eye = pl.getEyePosition(pt);
        float boost = 1.0F + p.flash * 0.6F + ((p.flags & 4) != 0 ? 0.3F * Mth.sin(time * 0.25F) : 0.0F);
        float charge = chargeOf(p);
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            if (left && collar) {
                continue;
            }
            Matrix4f m = fpArm(ps, buffers, event.getPackedLight(), pl, left, p.fp[i]);
            Vector3f fist = m.transformPosition(left ? 0.0625F : -0.0625F, HAND_Y, 0.0F, new Vector3f());
            // world position of the fist, for the light and particles
            Vector3f wv = camRot.transform(new Vector3f(fist.x * hs, fist.y * hs, fist.z));
            p.pts[i] = eye.add(wv.x, wv.y, wv.z);
            p.ptFrame[i] = frame;
            // The right hand grows up to 1.8 times with charge, the same rule as the aura layer.
            float s = hands * boost * (left ? 1.0F : 1.0F + 0.8F * charge);
            SpiritAura.draw(buffers, m, rise, left, pl.getSkin().model() == PlayerSkin.Model.SLIM, s, time,
                    pl.getId() * 31 + i * 5);
            flames(buffers, ps.last().pose(), fist, rise, right, up, s, 0.05F + (left ? 0.0F : 0.03F * charge),
                    0, 0.1F, pl.getId() * 31 + i, time);
        }
    }

    /**
     * Set while the renderer draws the arm, so any nested arm event during that call is ignored
     * instead of being handled again.
     */
    private static boolean inArm;

    /** The vanilla first-person arm with the hands lit: drawn by the renderer, then the aura on top. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderArm(RenderArmEvent event) {
        if (event.isCanceled() || inArm) {
            return;
        }
        AbstractClientPlayer pl = event.getPlayer();
        P p = PLAYERS.get(pl.getId());
        // Nothing to add without a lit hands layer or a player renderer, and the event then
        // proceeds normally.
        if (p == null || p.hands <= 0.0F
                || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(pl) instanceof PlayerRenderer renderer)) {
            return;
        }
        event.setCanceled(true);
        boolean rightArm = event.getArm() == HumanoidArm.RIGHT;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        inArm = true;
        try {
            if (rightArm) {
                renderer.renderRightHand(ps, buffers, event.getPackedLight(), pl);
            } else {
                renderer.renderLeftHand(ps, buffers, event.getPackedLight(), pl);
            }
        } finally {
            inArm = false;
        }
        ModelPart arm = rightArm ? renderer.getModel().rightArm : renderer.getModel().leftArm;
        // A separate stack seeded with the current pose gives the arm's transform without changing
        // the caller's stack.
        PoseStack t = new PoseStack();
        t.last().pose().set(ps.last().pose());
        arm.translateAndRotate(t);
        Vector3f fist = t.last().pose()
                .transformPosition(rightArm ? -0.0625F : 0.0625F, HAND_Y, 0.0F, new Vector3f());
        // The partial tick comes from the game timer, and the hands level is interpolated with it
        // as in the other passes.
        float pt = FxClock.pt(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        float hands = Mth.lerp(pt, p.handsO, p.hands);
        Quaternionf camRot = new Quaternionf()
                .rotationYXZ(Mth.PI - pl.getViewYRot(pt) * 0.017453292F, -pl.getViewXRot(pt) * 0.017453292F,
                        0.0F);
        Vector3f rise = new Quaternionf(camRot).conjugate().transform(new Vector3f(0.0F, 1.0F, 0.0F));
        int i = rightArm ? 0 : 1;
        Vector3f wv = camRot.transform(new Vector3f(fist.x * FlameHands.handScale(),
                fist.y * FlameHands.handScale(), fist.z));
        // Storing the fist in world space lets emit() place the light and cinders at the vanilla
        // hand too.
        p.pts[i] = pl.getEyePosition(pt).add(wv.x, wv.y, wv.z);
        p.ptFrame[i] = frame;
        SpiritAura.draw(buffers, t.last().pose(), rise, !rightArm,
                pl.getSkin().model() == PlayerSkin.Model.SLIM, hands * (1.0F + p.flash * 0.6F), auraTime(),
                pl.getId() * 31 + i * 5);
        flames(buffers, new Matrix4f(), fist, rise, new Vector3f(1.0F, 0.0F, 0.0F),
                new Vector3f(0.0F, 1.0F, 0.0F), hands * (1.0F + p.flash * 0.6F), 0.05F, 0, 0.1F,
                pl.getId() * 31 + i, auraTime());
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            renderCulledHeld(event);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        // one render frame begins: advance the whole-body springs
        frame += 1L;
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        for (P p : PLAYERS.values()) {
            stepWhole(p, pt);
        }
    }

    /** A held body that frustum culling skipped this frame is drawn here, so it still shows in the holder's
     * arms. */
    private static void renderCulledHeld(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        for (P p : PLAYERS.values()) {
            // Only living entities that still exist and were not drawn this frame qualify. Drawing
            // them through the dispatcher runs the normal render events, so onRenderLiving still
            // moves them to the hug point.
            if (p.heldId >= 0 && p.heldFrame != frame && mc.level.getEntity(p.heldId) instanceof LivingEntity e
                    && !e.isRemoved()) {
                double x = Mth.lerp(pt, e.xo, e.getX());
                double y = Mth.lerp(pt, e.yo, e.getY());
                double z = Mth.lerp(pt, e.zo, e.getZ());
                EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
                dispatcher.render(e, x - cam.x, y - cam.y, z - cam.z, Mth.lerp(pt, e.yRotO, e.getYRot()), pt,
                        new PoseStack(), buffers, dispatcher.getPackedLightCoords(e, pt));
                drew = true;
            }
        }
        if (drew) {
            // The batch is flushed only when something was drawn, so an empty frame costs nothing.
            buffers.endBatch();
        }
    }

    /** Five spirit pips beside the hotbar; lit pips glow brighter in the core state. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        P p = PLAYERS.get(mc.player.getId());
        // Hidden while there is no spirit and no state flags, so other players never see an empty
        // bar.
        if (p == null || (p.spirit <= 0 && p.flags == 0)) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Pips start just past the right end of the 182-pixel hotbar, ten pixels apart.
        int cx = g.guiWidth() / 2 + 91 + 32;
        int y = g.guiHeight() - 15;
        boolean core = (p.flags & 2) != 0;
        for (int i = 0; i < 5; i++) {
            int x = cx - 24 + i * 10;
            boolean lit = i < p.spirit;
            int edge = -14023160;
            int fill = lit ? core ? -38320 : -2087892 : 1715474452;
            // Two overlapping rectangles form a plus-shaped outline. The two inner rectangles fill
            // it, and a lit pip adds a one-pixel highlight.
            g.fill(x + 2, y, x + 4, y + 6, edge);
            g.fill(x, y + 2, x + 6, y + 4, edge);
            g.fill(x + 2, y + 1, x + 4, y + 5, fill);
            g.fill(x + 1, y + 2, x + 5, y + 4, fill);
            if (lit) {
                g.fill(x + 2, y + 2, x + 3, y + 3, -10032);
            }
        }
    }
}

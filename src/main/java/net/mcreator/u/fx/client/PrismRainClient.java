package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.procedures.PrismRainProcedure;
import net.mcreator.u.procedures.PrismScatterProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the prism rain cast: both hands leap to a low guard, then lift palms-out while the
 *  fire streams, with motes gathering at both palms and a replaced first-person hand. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismRainClient {

    /**
     * Static-only holder for the cast state and event handlers; never instantiated.
     */
    private PrismRainClient() {}

    /** Sideways splay of each arm and of each hand anchor. */
    private static final float SPLAY = 0.18f;

    /** Amplitude of the alternating forward hand pump while firing. */
    private static final float PUMP = 0.14f;

    // first-person: raised hand pivot, lowered hand pivot and lowered hand direction.
    private static final Vector3f FP_PIVOT = new Vector3f(0.34f, -0.50f, -0.12f);
    private static final Vector3f FP_PIVOT_DOWN = new Vector3f(0.44f, -1.05f, -0.20f);
    private static final Vector3f FP_DIR_DOWN = new Vector3f(0.05f, -1.0f, -0.35f).normalize();

    /** id → {age}. */
    private static final Map<Integer, int[]> CASTS = new HashMap<>();
    private static ClientLevel lastLevel;

    /** Server says someone began a prism casting. */
    public static void onCast(int id) {
        // Ignored with no level loaded. Adding an id again restarts its cast at age 0, and the
        // next tick makes it age 1.
        if (Minecraft.getInstance().level != null) CASTS.put(id, new int[] {0});
    }

    // ═══ timing ═════════════════════════════════════════════════════════════════════════════════

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep 3x² − 2x³ on the clamped input. For example x = 0.5 gives 0.5, and x = 0.25
        // gives about 0.16.
        return x * x * (3 - 2 * x);
    }

    /** Leap: both hands rise to a low guard, then let go as the fire takes over. */
    private static float leapW(float t) {
        // Rises over t 0..2, holds until 3, then falls over 3..5. Over that same span fireW rises,
        // so the guard cross-fades into the blaze.
        return smooth(t / 2f) * (1f - smooth((t - 3f) / 2f));
    }

    /** Blaze: hands out over the palms from the fire's first lick to its last spark. */
    private static float fireW(float t) {
        int end = 11;
        // Rises over t 3..5 and holds until 11. It then fades over six ticks, reaching zero at t =
        // 17.
        return smooth((t - 3f) / 2f) * (1f - smooth((t - end) / 6f));
    }

    /** Alternating forward pump of each hand, fading over the first ticks of the blaze. */
    private static float pump(float t, boolean right) {
        float f = t - 5f;
        // Only active for t 5..11. The hands are half a cycle apart, so they pump alternately, one
        // cycle per two ticks. The fade factor 1 − f/8 leaves a quarter of PUMP at f = 6.
        if (f < 0f || f > 6f) return 0f;
        return PUMP * Mth.sin(f * Mth.PI + (right ? 0f : Mth.PI)) * (1f - f / 8f);
    }

    // ═══ tick ═══════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Entity ids belong to one level, so any level change (including to null) drops every
        // cast.
        if (level != lastLevel) { CASTS.clear(); lastLevel = level; }
        // Returning while paused or frozen also stops ageing, so the pose holds still instead of
        // skipping ahead.
        if (level == null || mc.isPaused() || FxClock.frozen() || CASTS.isEmpty()) return;
        boolean fx = Fx.ready();
        RandomSource r = level.random;

        for (var it = CASTS.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            // Age is bumped before the check. A cast ends after totalTicks, or as soon as the id
            // is no longer a player in this level.
            int age = ++en.getValue()[0];
            if (age > PrismRainProcedure.totalTicks() || !(level.getEntity(en.getKey()) instanceof Player p)) {
                it.remove();
                continue;
            }
            // flame motes gathering at both palms for the first moments.
            if (fx && age >= 2 && age < 6) {
                for (int side = 0; side < 2; side++) {
                    Vec3 h = handWorld(p, side == 0, 1f);
                    for (int i = 0; i < 2; i++) {
                        // Offsets sit within ±0.225 of the palm. The velocity is the offset
                        // reversed and scaled, so each mote drifts in toward the hand.
                        Vec3 off = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5).scale(0.45);
                        PrismShardClient.mote(level, h.add(off), off.scale(-0.22), 0.022f + r.nextFloat() * 0.018f,
                                4 + r.nextInt(3));
                    }
                }
            }
        }
    }

    /** A hand's world point, splayed out to its side. */
    private static Vec3 handWorld(Player p, boolean right, float pt) {
        return PrismScatterProcedure.hand(p.getPosition(pt), Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot),
                Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot), p.getViewXRot(pt), p.isCrouching(), right,
                right ? SPLAY : -SPLAY);
    }

    // ═══ arm pose ═══════════════════════════════════════════════════════════════════════════════

    /** Poses both arms through the leap and the blaze, aimed along the view. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        int[] c = CASTS.get(player.getId());
        if (c == null) return;
        pt = FxClock.pt(pt);
        // At the first tick age is 1, so t runs from 0 and is smoothed across frames by the
        // partial tick.
        float t = c[0] - 1 + pt;
        float lw = leapW(t), fw = fireW(t);
        // Outside both phases the vanilla pose is left untouched.
        if (lw <= 0f && fw <= 0f) return;

        float body = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        float head = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
        float yawRel = Mth.clamp(Mth.wrapDegrees(head - body) * Mth.DEG_TO_RAD, -1.3f, 1.3f);
        float pitch = Mth.clamp(player.getViewXRot(pt) * Mth.DEG_TO_RAD, -1.2f, 1.2f);

        pose(m.rightArm, true, t, lw, fw, yawRel, pitch);
        pose(m.leftArm, false, t, lw, fw, yawRel, pitch);
        // limbs rig: elbows bent in the guard, bending further with each hand's pump while firing.
        float a = Math.max(lw, fw);
        HeroRig.on(m, a);
        // The max() guards against division by zero. fw/a is the blaze's share of the pose,
        // blending the guard bend of 0.40 toward 0.25 + 1.5·|pump|, which is at most 0.46.
        HeroRig.elbows(m, a, Mth.lerp(fw / Math.max(a, 1e-4f), 0.40f, 0.25f + 1.5f * Math.abs(pump(t, true))),
                Mth.lerp(fw / Math.max(a, 1e-4f), 0.40f, 0.25f + 1.5f * Math.abs(pump(t, false))));
    }

    private static void pose(ModelPart arm, boolean right, float t, float lw, float fw, float yawRel,
            float pitch) {
        float s = right ? 1f : -1f;
        // leap: hands converge to a low guard.
        float x = Mth.lerp(lw, arm.xRot, 0.85f);
        float y = Mth.lerp(lw, arm.yRot, 0f);
        float z = Mth.lerp(lw, arm.zRot, s * 0.45f);
        // blaze: palms out along the view, pumping forward.
        x = Mth.lerp(fw, x, -Mth.HALF_PI + pitch * 0.7f + pump(t, right));
        y = Mth.lerp(fw, y, s * SPLAY + yawRel);
        z = Mth.lerp(fw, z, 0f);
        arm.xRot = x;
        arm.yRot = y;
        arm.zRot = z;
    }

    // ═══ first-person ═══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        int[] c = CASTS.get(p.getId());
        if (c == null) return;
        float pt = FxClock.pt(event.getPartialTick());
        float t = c[0] - 1 + pt;
        float w = fireW(t);
        // Only the blaze replaces the first-person hand; the leap phase keeps the normal one.
        if (w <= 0f) return;
        event.setCanceled(true);

        // This is the right arm when the main hand is drawn and the main arm is right, or when the
        // off hand is drawn and the main arm is left.
        boolean right = (event.getHand() == InteractionHand.MAIN_HAND) == (p.getMainArm() == HumanoidArm.RIGHT);
        float sx = right ? 1f : -1f;
        float push = pump(t, right) * 0.35f;

        Vector3f pivot = new Vector3f(FP_PIVOT_DOWN.x * sx, FP_PIVOT_DOWN.y, FP_PIVOT_DOWN.z).lerp(
                new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z + push), w);
        Vector3f dHi = new Vector3f(sx * 0.14f, -0.3f, -1f).normalize();   // raised: pointing forward into the view
        Vector3f dir = new Vector3f(FP_DIR_DOWN.x * sx, FP_DIR_DOWN.y, FP_DIR_DOWN.z).lerp(dHi, w).normalize();

        // The X quarter turn puts the arm's +Y on −Z. rotationTo then aims it at dir with x and y
        // negated, and the Z half-turn below flips them back, so the arm points along dir.
        Quaternionf q = new Quaternionf()
                .rotationTo(0f, 0f, -1f, -dir.x, -dir.y, dir.z)
                .mul(new Quaternionf().rotationX(-Mth.HALF_PI));

        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        ps.mulPose(Axis.ZP.rotation(Mth.PI));
        ps.mulPose(q);
        FlameHands.renderArmItem(ps, event.getMultiBufferSource(), event.getPackedLight(), p, !right);
        ps.popPose();
    }
}

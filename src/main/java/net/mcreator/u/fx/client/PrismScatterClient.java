package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.procedures.PrismScatterProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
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

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the prism scatter throw: the main arm rises and sweeps horizontally along
 *  {@link PrismScatterProcedure}'s arm angle, and each volley launch starts from the swinging hand.
 *  First person tracks the drawn palm; third person uses the posed arm. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismScatterClient {

    private PrismScatterClient() {}

    private static final float KICK = 0.5f;      // the throw-recoil kick at launch, degrees
    private static final float LAUNCH_SIZE = 0.35f;  // size multiplier of each launched shard

    // first-person: raised hand pivot, lowered hand pivot and lowered hand direction.

    private static final Vector3f FP_PIVOT = new Vector3f(0.36f, -0.52f, -0.16f);
    private static final Vector3f FP_PIVOT_DOWN = new Vector3f(0.44f, -1.05f, -0.20f);
    private static final Vector3f FP_DIR_DOWN = new Vector3f(0.05f, -1.0f, -0.35f).normalize();

    private static final class Swing {
        final int side; int age; Vec3 fpWorld;
        Swing(int side) { this.side = side; }
    }

    /** id → swing. */
    private static final Map<Integer, Swing> SWINGS = new HashMap<>();
    private static ClientLevel lastLevel;

    /** Server says someone swung. */
    public static void onSwing(int id, int side) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        // Any non-negative side becomes 1 and any negative side becomes −1. A new swing replaces
        // the player's previous one and restarts its age.
        SWINGS.put(id, new Swing(side >= 0 ? 1 : -1));
    }

    /** Called by {@link PrismVolleyClient}: returns the launch recipe (hand point, size mult, spin seed)
     *  for the owner's current swing, flashing at the hand and kicking the local player's view —
     *  or {@code null} when nothing is swinging. */
    static PrismVolleyClient.Launch takeLaunch(int owner) {
        Swing s = SWINGS.get(owner);
        var level = Minecraft.getInstance().level;
        // Null with no swing or level, or when the owner is not a player in this level.
        if (s == null || level == null || !(level.getEntity(owner) instanceof Player p)) return null;
        Vec3 at = handWorld(p, s, 1f);
        PrismShardClient.flash(at, 0.22f, 3);
        // Only the local owner's view is kicked upward, and pitch stays within ±90°.
        if (ReplayCompat.isLocal(owner) && p instanceof LocalPlayer lp) {
            lp.setXRot(Mth.clamp(lp.getXRot() - KICK, -90f, 90f));
        }
        // The spin seed lies in 0..6.27. For example, owner 5 at age 3 gives (185 + 33) % 628 =
        // 218, or 2.18.
        return new PrismVolleyClient.Launch(at, LAUNCH_SIZE, ((owner * 37) + s.age * 11) % 628 * 0.01f);
    }

    // ═══ tick ═══════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level != lastLevel) { SWINGS.clear(); lastLevel = level; }
        if (level == null || mc.isPaused() || FxClock.frozen() || SWINGS.isEmpty()) return;
        boolean fx = Fx.ready();
        RandomSource r = level.random;

        for (var it = SWINGS.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            Swing s = en.getValue();
            // Age is bumped before the check. The swing ends past totalTicks, or when the id is no
            // longer a player.
            if (++s.age > PrismScatterProcedure.totalTicks()
                    || !(level.getEntity(en.getKey()) instanceof Player p)) {
                it.remove(); continue;
            }
            // charge motes at the swinging hand for the first ticks of the swing.
            if (fx && s.age <= 3) {
                Vec3 h = handWorld(p, s, 1f);
                for (int i = 0; i < 3; i++) {
                    Vec3 off = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5).scale(0.5);
                    PrismShardClient.mote(level, h.add(off), off.scale(-0.22), 0.025f + r.nextFloat() * 0.02f,
                            4 + r.nextInt(3));
                }
            }
        }
    }

    // ═══ positions ══════════════════════════════════════════════════════════════════════════════

    private static boolean firstPerson(Player p) {
        var mc = Minecraft.getInstance();
        // True only when this player is the camera in first-person view and the flight arms are
        // not drawing the body.
        return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
                && !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
    }

    private static boolean right(Player p) {
        return p.getMainArm() == HumanoidArm.RIGHT;
    }

    /** The swinging hand's world point: the tracked first-person palm when there is one, else the
     *  posed arm at its current swing angle. */
    private static Vec3 handWorld(Player p, Swing s, float pt) {
        // fpWorld is written by the last first-person hand frame, so pt is ignored here. It stays
        // null until one is drawn.
        if (firstPerson(p) && s.fpWorld != null) return s.fpWorld;
        float angle = PrismScatterProcedure.armAngle(s.side, s.age - 1 + pt);
        return PrismScatterProcedure.hand(p.getPosition(pt), Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot),
                Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot), p.getViewXRot(pt), p.isCrouching(), right(p), angle);
    }

    // ═══ arm pose ═══════════════════════════════════════════════════════════════════════════════

    /** Raises the main arm and sweeps it along the procedure's arm angle, so the pose matches the
     *  launch points. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        Swing s = SWINGS.get(player.getId());
        if (s == null) return;
        pt = FxClock.pt(pt);
        float t = s.age - 1 + pt;
        float w = PrismScatterProcedure.raise(t);
        if (w <= 0f) return;
        ModelPart arm = right(player) ? m.rightArm : m.leftArm;

        float body = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        float head = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
        float yawRel = Mth.clamp(Mth.wrapDegrees(head - body) * Mth.DEG_TO_RAD, -1.3f, 1.3f);
        float pitch = Mth.clamp(player.getViewXRot(pt) * Mth.DEG_TO_RAD, -1.2f, 1.2f);
        arm.xRot = Mth.lerp(w, arm.xRot, -Mth.HALF_PI + pitch * 0.7f);
        // the yaw follows the swing angle and fades back to neutral with the raise.
        arm.yRot = Mth.lerp(w, arm.yRot, PrismScatterProcedure.armAngle(s.side, t) + yawRel);
        arm.zRot = Mth.lerp(w, arm.zRot, 0f);
        // Turn the body with the swing so the striking forearm stays in view through the sweep.
        float bodyTurn = 0.35f * w * Mth.clamp(PrismScatterProcedure.armAngle(s.side, t), -1.4f, 1.4f);
        // Added to whatever body yaw the model already holds.
        m.body.yRot += bodyTurn;
        // The shoulder pivots are moved along z with the body turn, one forward and one back, so
        // both arms stay on the turned torso.
        m.rightArm.z = Mth.sin(m.body.yRot) * 5f;
        m.leftArm.z = -Mth.sin(m.body.yRot) * 5f;
        // rig the swinging arm's segments.
        int limb = right(player) ? 0 : 1;
        HeroRig.on(m, w);
        HeroRig.elbow(m, limb, w, 0.15f);        // a slight elbow bend, never a straight arm
        HeroRig.stiff(m, limb, w, 1.6f);
        HeroRig.loose(m, limb, w, 0f);
    }

    // ═══ first-person ═══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Only the main hand is replaced; the off hand draws as usual.
        if (p == null || event.getHand() != InteractionHand.MAIN_HAND) return;
        Swing s = SWINGS.get(p.getId());
        if (s == null) return;
        float pt = FxClock.pt(event.getPartialTick());
        float t = s.age - 1 + pt;
        float w = PrismScatterProcedure.raise(t);
        if (w <= 0f) return;
        event.setCanceled(true);

        boolean right = right(p);
        float sx = right ? 1f : -1f;
        // the point swings horizontally across the view with the yaw progression.
        float a = PrismScatterProcedure.armAngle(s.side, t);
        Vector3f pivot = new Vector3f(FP_PIVOT_DOWN.x * sx, FP_PIVOT_DOWN.y, FP_PIVOT_DOWN.z)
                .lerp(new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z), w); // constant — the swing is the yaw
        // Horizontal aim from the swing angle, with a small upward tilt. At a = 0 it is (0, 0.06,
        // −1), straight into the view.
        Vector3f dHi = new Vector3f(Mth.sin(a), 0.06f, -Mth.cos(a)).normalize();
        Vector3f dir = new Vector3f(FP_DIR_DOWN.x * sx, FP_DIR_DOWN.y, FP_DIR_DOWN.z).lerp(dHi, w).normalize();

        Quaternionf q = new Quaternionf()
                .rotationTo(0f, 0f, -1f, -dir.x, -dir.y, dir.z)
                .mul(new Quaternionf().rotationX(-Mth.HALF_PI));

        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();

        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        ps.mulPose(Axis.ZP.rotation(Mth.PI));
        ps.mulPose(q);
        FlameHands.renderArmItem(ps, buffers, event.getPackedLight(), p, !right);
        ps.popPose();

        // the drawn palm in view space, scaled like the hand, then turned into world space.
        Matrix4f world = new Matrix4f().translate(pivot).rotateZ(Mth.PI).rotate(q);
        // The palm lies 0.625 along the arm's +Y axis and 1/16 toward its side.
        Vector3f palm = world.transformPosition(sx * 1f / 16f, 0.625f, 0f, new Vector3f());
        float hs = FlameHands.handScale();
        // Hand scale is applied to x and y only; z is kept as is.
        Vector3f view = new Vector3f(palm.x * hs, palm.y * hs, palm.z);
        // Turns the view-space point by the camera yaw and pitch. The yaw is taken from π so the
        // view's forward maps onto the look direction.
        new Quaternionf().rotationYXZ(Mth.PI - p.getViewYRot(pt) * Mth.DEG_TO_RAD,
                -p.getViewXRot(pt) * Mth.DEG_TO_RAD, 0f).transform(view);
        // tracked palm point, used by handWorld in first person so launches leave the drawn hand.
        s.fpWorld = p.getEyePosition(pt).add(view.x, view.y, view.z);
    }
}

package net.mcreator.u.fx.client;

import net.mcreator.u.pet.client.KindleSummonFx;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Decides how much each of Anastasia's arms should be raised, during which moves
 * she lifts one hand or both (Flame Vortex / Doomsun / Kindle summon), and how
 * ordinary swings and item use raise them.
 */
@OnlyIn(Dist.CLIENT)
public final class AnastasiaArmUse {

    private AnastasiaArmUse() {}

    /** Per arm {right, left}, each 0 (lowered) .. 1 (raised). */
    public static float[] skill(Player p, float pt) {
        int id = p.getId();
        // Every source is combined with max, so overlapping moves never add up and the strongest
        // raise wins. A null pose adds nothing.
        float both = Math.max(SearingLanceClient.armRaise(id, pt), BackdraftClient.armRaise(id, pt));
        // Flame Vortex: both arms up.
        float[] vortex = FlameVortexClient.pose(id, pt);
        if (vortex != null) both = Math.max(both, Math.max(vortex[0], vortex[2]));
        // Doomsun: both arms up.
        float[] doom = DoomsunClient.pose(id, pt);
        if (doom != null) both = Math.max(both, doom[0]);
        // Kindle: the summon is a two-hands-up pose.
        float[] kindle = KindleSummonFx.stompPose(id, pt);
        if (kindle != null) both = Math.max(both, Math.max(kindle[0], kindle[1]));
        // Right-hand-only casts.
        float r = Math.max(both, Math.max(FlameStreamClient.armRaise(p, pt),
                Math.max(WildfireClient.armRaise(id, pt), HellfireRingClient.armRaise(id, pt))));
        // Left-hand-only cast.
        float l = Math.max(both, FireballClient.leftRaise(id, pt));
        // Clamping keeps the result within 0..1 whatever the individual sources return.
        return new float[]{clamp(r), clamp(l)};
    }

    /**
     * Arm raise from ordinary swings and item use, per arm {right, left},
     * taking handedness into account.
     */
    public static float[] vanilla(Player p, float partialTick) {
        float r = 0F, l = 0F;

        // Swing: an ease-in/ease-out envelope over the attack animation,
        // applied to the proper arm (off-hand swings map through handedness).
        float att = p.getAttackAnim(partialTick);
        if (att > 0F) {
            // Rises over the first 12% of the attack animation and falls over the last 30%. For
            // example, att 0.06 gives 0.5 × 1 = 0.5, and att 0.5 gives 1.
            float swing = smoothstep(att / 0.12F) * smoothstep((1F - att) / 0.30F);
            HumanoidArm arm = p.getMainArm();
            if (p.swingingArm == InteractionHand.OFF_HAND) arm = arm.getOpposite();
            if (arm == HumanoidArm.RIGHT) r = swing; else l = swing;
        }

        // Using an item (bow drawing, eating, shield): pin that hand's arm up.
        if (p.isUsingItem()) {
            HumanoidArm arm = p.getUsedItemHand() == InteractionHand.MAIN_HAND
                    ? p.getMainArm() : p.getMainArm().getOpposite();
            // This runs after the swing, so item use overrides a swing on the same arm.
            if (arm == HumanoidArm.RIGHT) r = 1F; else l = 1F;
        }

        // No clamp is needed here because smoothstep and the item-use value already lie in 0..1.
        return new float[]{r, l};
    }

    private static float smoothstep(float x) {
        x = clamp(x);
        return x * x * (3F - 2F * x);
    }

    private static float clamp(float x) {
        return x < 0F ? 0F : Math.min(1F, x);
    }
}

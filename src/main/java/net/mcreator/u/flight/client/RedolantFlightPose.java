/*
 * Computes client-side flight poses for a HumanoidModel without keeping state. base blends limb
 * angles from a packed weight array toward a mix of direction-driven hover/glide targets and a
 * fixed flight stance, and layers overlays raised-arm actions. Every rotation is a weighted lerp
 * from the model's current angle, so whichever call runs later starts from the angles the earlier
 * one left.
 */
package net.mcreator.u.flight.client;

import net.mcreator.u.fx.client.HeroRig;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 飞行姿态：基底姿态（按方向混合的四肢角度 + 摆动/倾转 + 肘膝弯曲）与叠加的手臂动作层。
 *
 * <p>base/layers 都是无状态静态方法，参数通过 {@code float[]} 传入。
 */
@OnlyIn(Dist.CLIENT)
public final class RedolantFlightPose {
    private RedolantFlightPose() {}

    /**
     * A weight of 0 keeps the current angle and 1 replaces it; w = 0.5 moving xRot from 0 toward 1
     * gives 0.5.
     */
    private static void rot(ModelPart part, float w, float x, float y, float z) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /** 按权重把双腿枢轴拉回默认位置（y=12, z=0.1）。 */
    private static void legStraight(HumanoidModel<?> m, float w) {
        m.rightLeg.y = Mth.lerp(w, m.rightLeg.y, 12.0F);
        m.rightLeg.z = Mth.lerp(w, m.rightLeg.z, 0.1F);
        m.leftLeg.y = Mth.lerp(w, m.leftLeg.y, 12.0F);
        m.leftLeg.z = Mth.lerp(w, m.leftLeg.z, 0.1F);
    }

    /**
     * 基底姿态：calm（悬停+滑翔）部分取方向混合的四肢角度，fa 部分取固定的飞行姿势，
     * 再叠加髋部偏移、肘膝弯曲与头部转动。
     */
    public static void base(HumanoidModel<?> m, float[] f, Player player, float pt) {
        float b = f[0], hv = f[1], gl = f[2], fa = f[3], t = f[5];
        float mf = f[8], ms = f[9], mu = f[10], ph = f[11], bankN = f[12];
        // Each target is calm times the directional pose plus fa times the flight stance, so these
        // weights scale the result directly rather than being normalised.
        float calm = hv + gl;
        float swayR = Mth.sin(ph), swayL = Mth.sin(ph + 1.9F), breathe = Mth.sin(t * 0.075F);
        // Splits the signed bank into two non-negative parts: bankN = -0.4 gives turnL = 0.4 and
        // turnR = 0.
        float turnL = Math.max(0, -bankN), turnR = Math.max(0, bankN);
        float flutter = Mth.sin(ph * 1.7F);

        float[] d = RedolantAnim.directional(mf, ms, mu);
        // fa 部分的手臂/腿角度，含摆动与倾转项
        final float fArmXR = 0.10F + swayR * 0.02F + turnL * 0.10F, fArmXL = 0.10F + swayL * 0.02F + turnR * 0.10F;
        // Example: turnL = 1 gives 0.52, while turnR = 1 gives 0.02, which the floor lifts to
        // 0.03.
        final float fArmZR = Math.max(0.03F, 0.07F + turnL * 0.45F - turnR * 0.05F);
        final float fArmZL = Math.max(0.03F, 0.07F + turnR * 0.45F - turnL * 0.05F);
        final float fLegXR = 0.03F + flutter * 0.035F, fLegXL = 0.07F - flutter * 0.035F;
        final float fLegZR = 0.015F + turnL * 0.15F, fLegZL = 0.015F + turnR * 0.15F;

        // With no directional data, the calm part reduces to its sway and breathe terms.
        if (d == null) d = new float[26];       // 无方向数据时按全零处理

        // 四肢目标角度：calm 部分 + fa 部分
        float armXR = (calm * (d[0] + swayR * 0.03F) + fa * fArmXR);
        float armYR = (calm * d[1]);
        float armZR = (calm * (d[2] + breathe * 0.02F) + fa * fArmZR);
        float armXL = (calm * (d[5] + swayL * 0.03F) + fa * fArmXL);
        float armYL = (calm * d[6]);
        // The left-side Z terms subtract the fa part so they mirror the right side.
        float armZL = (calm * (d[7] - breathe * 0.02F) - fa * fArmZL);
        float legXR = (calm * (d[10] + swayR * 0.025F) + fa * fLegXR);
        float legZR = (calm * d[12] + fa * fLegZR);
        float legXL = (calm * (d[15] + swayL * 0.025F) + fa * fLegXL);
        float legZL = (calm * d[17] - fa * fLegZL);

        // 髋部偏移叠加到双腿
        float[] hip = RedolantAnim.hip(player, pt);
        // hip[0] pitches both legs, the left one at 92 percent; hip[1] is subtracted from both
        // legs' Z.
        if (hip != null) { legXR += hip[0]; legXL += hip[0] * 0.92F; legZR -= hip[1]; legZL -= hip[1]; }

        // b scales the whole base pose; b = 0 leaves the limb rotations as they were.
        rot(m.rightArm, b, armXR, armYR, armZR);
        rot(m.leftArm, b, armXL, armYL, armZL);
        rot(m.rightLeg, b, legXR, 0F, legZR);
        rot(m.leftLeg, b, legXL, 0F, legZL);
        legStraight(m, b);

        // 肘、膝弯曲与整体松弛
        HeroRig.on(m, b);
        // Elbows bend more as the arm swings forward: armXR = 0.4 with calm = 1 and fa = 0 gives
        // 0.40.
        float elbowR = calm * (0.30F + 0.25F * Math.max(0, armXR)) + fa * (0.15F + turnL * 0.15F);
        float elbowL = calm * (0.30F + 0.25F * Math.max(0, armXL)) + fa * (0.15F + turnR * 0.15F);
        HeroRig.elbow(m, 0, b, elbowR);
        HeroRig.elbow(m, 1, b, elbowL);
        // A leg with negative X bends its knee far more than one with positive X: legXR = -0.2,
        // calm = 1 and fa = 0 gives 0.29.
        float kneeR = calm * (0.14F + 0.75F * Math.max(0, -legXR) + 0.20F * Math.max(0, legXR)) + fa * (0.06F + turnL * 0.12F);
        float kneeL = calm * (0.16F + 0.75F * Math.max(0, -legXL) + 0.20F * Math.max(0, legXL)) + fa * (0.08F + turnR * 0.12F);
        // Indices 0 to 3 pair with right elbow, left elbow, right knee and left knee here.
        HeroRig.knee(m, 2, b, kneeR);
        HeroRig.knee(m, 3, b, kneeL);
        HeroRig.looseAll(m, b, 0.45F * calm + 0.20F * fa, 0.30F * calm + 0.15F * fa);

        // 头部俯仰/偏航取方向数据
        m.head.xRot += b * calm * d[20];
        m.head.yRot += b * calm * d[21];
    }

    /**
     * 手臂动作层：w[8] 右臂高举、w[9] 双臂高举、w[10] 左臂高举；倾转值取自 lp[12]。
     */
    public static void layers(HumanoidModel<?> m, float[] w, float age, float[] lp) {
        // Without a base parameter array, the layers assume no bank.
        float bankN = lp != null ? lp[12] : 0F;
        float a;
        // Weights at or below 0.001 skip a layer. The three layers run in this order, so an active
        // later layer lerps from an earlier layer's result.
        if ((a = w[8]) > 0.001F) {            // 右臂高举
            rot(m.rightArm, a, -3.0F + Mth.sin(age * 0.5F) * 0.025F, 0.0F, 0.05F + bankN * 0.25F);
            // The lowered arm's Z grows more negative as bankN rises above 0.
            rot(m.leftArm, a, 0.12F, 0.0F, -0.08F - Math.max(0, bankN) * 0.35F);
            HeroRig.elbows(m, a, 0.03F, 0.30F);
            HeroRig.loose(m, 0, a, 0.08F);
        }
        if ((a = w[9]) > 0.001F) {            // 双臂高举
            float ph = age * 0.5F;
            rot(m.rightArm, a, -3.0F + Mth.sin(ph) * 0.020F, 0.0F, 0.12F + bankN * 0.20F);
            rot(m.leftArm, a, -3.0F + Mth.sin(ph + 1F) * 0.020F, 0.0F, -0.12F + bankN * 0.20F);
            HeroRig.elbows(m, a, 0.06F, 0.06F);
            HeroRig.loose(m, 0, a, 0.08F);
            HeroRig.loose(m, 1, a, 0.08F);
        }
        if ((a = w[10]) > 0.001F) {           // 左臂高举
            float ph = age * 0.5F;
            rot(m.leftArm, a, -3.0F + Mth.sin(ph) * 0.025F, 0.0F, -0.05F + bankN * 0.25F);
            rot(m.rightArm, a, 0.12F, 0.0F, 0.08F + Math.max(0, -bankN) * 0.35F);
            HeroRig.elbows(m, a, 0.30F, 0.03F);
            HeroRig.loose(m, 1, a, 0.08F);
        }
    }
}

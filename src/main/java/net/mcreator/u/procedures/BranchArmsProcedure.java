package net.mcreator.u.procedures;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// "Branch Arms": the slot-6 three-hit combo. Each key press feeds the next swing — hit 1 a horizontal sweep,
// hit 2 a backhand sweep the other way, hit 3 a long slam that drives a ridge along the ground ahead.
// Sweeps hit the aimed target plus everything in the front arc; the slam hits a strip in front of her.
public class BranchArmsProcedure {

    public static final String SLOT = "SKILL_6";                 // active: the three-hit combo
    public static final int COOLDOWN = 70;
    public static final double REACH = 6.5;                      // sweep reach
    public static final double ARC_DOT = 0.30;
    public static final double SLAM_LEN = 7.5;                   // hit-3 ridge length
    public static final double SLAM_W = 1.4;
    public static final float DAMAGE = 6.0F;                     // sweep damage
    public static final float SLAM_DAMAGE = 9.0F;

    public static boolean busy(Player p) {
        return CamaraCore.busy(p, SLOT);
    }

    // ================================ the combo =================================

    private static final class Combo implements CamaraCore.Task {
        final Player p;
        final ServerLevel level;
        int step;                    // swings started; the third is the slam
        int age, idle;
        boolean swinging;
        Vec3 slamDir;

        Combo(Player p) {
            this.p = p;
            this.level = (ServerLevel) p.level();
        }

        void swing() {
            step++;
            age = 0;
            idle = 0;
            swinging = true;
            CamaraCore.grow(level, 6, p.position(), new Vec3(p.getId(), step, 0));
            CamaraCore.pose(p, step == 1 ? 8 : step == 2 ? 9 : 10, 12);
            p.swing(step == 2 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);   // alternate hands
            // Pitch rises with each hit: 0.63, 0.71, 0.79.
            CamaraCore.sound(level, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.55F + step * 0.08F);
            // The direction is fixed when the windup starts, so turning during the swing does not
            // steer the slam.
            if (step == 3)
                slamDir = CamaraCore.flat(p);
        }

        // hits land partway through each swing: tick 4 for sweeps, tick 7 for the slam
        @Override
        public boolean tick() {
            if (!CamaraCore.alive(p))
                return false;
            if (swinging) {
                age++;
                if (step < 3 && age == 4)
                    sweep();
                if (step == 3 && age == 7)
                    slam();
                if (age >= 12) {
                    swinging = false;
                    if (step >= 3)
                        return false;   // third swing's recovery done — the combo ends
                }
                return true;
            }
            return ++idle < 22;   // between swings; the combo ends if no press comes in time
        }

        private void sweep() {
            Vec3 look = CamaraCore.flat(p);
            Vec3 right = new Vec3(-look.z, 0, look.x);
            // Hit 1 pushes forward-left and hit 2 forward-right, each normalised to a unit
            // diagonal.
            Vec3 push = right.scale(step == 1 ? -1 : 1).add(look).normalize();
            Set<Integer> done = new HashSet<>();
            BoltCore.Aim am = BoltCore.aim(p, REACH, 0.4);
            // The aimed target goes into the set first, so it is not hit again by the arc pass.
            if (am != null && am.entity() != null && done.add(am.entity().getId())) {
                CamaraCore.hit(p, am.entity(), DAMAGE, push, 1.1, 0.30, 20);
                CamaraCore.hitFx(level, am.point(), push, 1.0F);
            }
            for (LivingEntity e : SolarionCore.inArc(p, REACH, ARC_DOT)) {
                if (!done.add(e.getId()))
                    continue;
                CamaraCore.hit(p, e, DAMAGE, push, 1.1, 0.30, 20);
                CamaraCore.hitFx(level, e.getBoundingBox().getCenter(), push, 0.9F);
            }
        }

        private void slam() {
            CamaraCore.sound(level, p.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.75F);
            Vec3 o = p.position();
            Set<Integer> done = new HashSet<>();
            // The centre sits halfway along the 7.5-block ridge. This rough pick-up is then
            // trimmed to the exact strip below.
            for (LivingEntity e : CamaraCore.around(p, o.add(slamDir.scale(3.75)), 5.15, 1.5, 3.0)) {
                Vec3 rel = e.position().subtract(o);
                double along = rel.dot(slamDir);
                // Sideways distance from the ridge line, via the 2D cross product with the flat
                // slam direction. Facing +x, an entity at offset (4, 0, 1) has along = 4 and side
                // = 1, which is within 1.4 plus half its width.
                double side = Math.abs(rel.x * -slamDir.z + rel.z * slamDir.x);
                // Anything closer than 0.3 ahead or behind her is skipped. The width limit grows
                // with the target's hitbox, so wide mobs that overlap the strip still count.
                if (along < 0.3 || along > SLAM_LEN || side > SLAM_W + e.getBbWidth() * 0.5)
                    continue;
                if (!done.add(e.getId()))
                    continue;
                CamaraCore.hit(p, e, SLAM_DAMAGE, slamDir, 0.4, 0.95, 40);
                CamaraCore.hitFx(level, e.getBoundingBox().getCenter(), new Vec3(0, 1, 0), 1.1F);
            }
            // the slam raises a ridge along its line, stopping where the ground steps more than 3 blocks
            double lastY = p.getY();
            for (int i = 0; i < 5; i++) {
                // Segments fall at 1.6, 3.05, 4.5, 5.95 and 7.4 blocks, so the last one ends just
                // short of SLAM_LEN.
                Vec3 c = o.add(slamDir.scale(1.6 + i * 1.45));
                // Each ground search starts one block above the previous segment, so the ridge
                // follows slopes step by step.
                Vec3 g = BoltCore.ground(level, c.x, c.z, lastY + 1);
                if (Math.abs(g.y - lastY) > 3)
                    break;
                lastY = g.y;
                CamaraCore.grow(level, 1, g, new Vec3(0.6, i, 1));
            }
        }
    }

    // ================================ the key =================================

    public static void togglePassive(Entity entity) {
        if (!(entity instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator())
            return;
        CamaraCore.Task cur = CamaraCore.task(p, SLOT);
        if (cur instanceof Combo c) {
            // a press mid-fight feeds the next swing — it never toggles the combo off
            if (!c.swinging && c.step < 3)
                c.swing();
            return;
        }
        // Only the first press of a combo is checked here. Follow-up presses skip this gate.
        if (!SkillUse.allow(p, "CAMARA", SLOT))
            return;
        Combo c = new Combo(p);
        CamaraCore.start(p, SLOT, c);
        c.swing();
    }
}

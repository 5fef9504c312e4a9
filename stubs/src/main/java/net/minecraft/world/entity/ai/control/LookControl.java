// Stand-in for Minecraft's LookControl (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns a mob's head (yaw) and pitch toward a point for a couple of ticks after each setLookAt. */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), eyeY(entity), entity.getZ());
    }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity.getX(), eyeY(entity), entity.getZ(), yMax, xMax);
    }

    public void setLookAt(double x, double y, double z) {
        // The speed is fixed at 10; Minecraft passes mob.getHeadRotSpeed() here instead.
        setLookAt(x, y, z, 10.0F, mob.getMaxHeadXRot());
    }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    private static double eyeY(Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
    }

    public boolean isLookingAtTarget() {
        return lookAtCooldown > 0;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    public void tick() {
        // Pitch is kept between targets; Minecraft's LookControl first sets it to zero each tick
        // when resetXRotOnTick allows.
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
                float pitch = (float) (-(Mth.atan2(dy, h) * 180.0F / (float) Math.PI));
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        // The head is clamped to the body on every tick; Minecraft does this only while the mob's
        // navigation is not done.
        float d = Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot);
        float max = mob.getMaxHeadYRot();
        if (Math.abs(d) > max)
            mob.yHeadRot = mob.yBodyRot + Math.signum(d) * max;
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float d = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(d, -maxDelta, maxDelta);
    }
}

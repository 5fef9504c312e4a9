// Stand-in for Minecraft's MoveControl (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks a mob toward the wanted position for one tick; the navigation sets it again each tick. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    public double getSpeedModifier() {
        return speedModifier;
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

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING)
            operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            float d = Mth.wrapDegrees(yaw - mob.getYRot());
            mob.setYRot(mob.getYRot() + Mth.clamp(d, -90.0F, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            mob.setZza(mob.getSpeed());
            // Jumps only on a fixed 0.6 rise; Minecraft's MoveControl uses the mob's step height
            // and also jumps when the block it stands in has collision above its feet.
            if (dy > 0.6 && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth()) && mob.onGround()) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround())
                operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    /**
     * tick never handles STRAFE; Minecraft's MoveControl walks sideways in that state.
     */
    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}

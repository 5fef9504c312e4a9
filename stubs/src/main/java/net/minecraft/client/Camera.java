// Stand-in for Minecraft's Camera (not served here): only what this mod calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: set up from an entity's eye each frame. */
public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f LEFT = new Vector3f(-1f, 0f, 0f);
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTickTime;

    public void setup(Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        if (detached) {
            if (mirrored) setRotation(yRot + 180f, -xRot);
            // The camera pulls back a fixed 4 blocks, while Minecraft shortens that distance with
            // ray casts against the world so the view stops in front of blocks; this stub is given
            // no level to test.
            move(-4.0f, 0f, 0f);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0f);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    protected void setPosition(Vec3 pos) {
        setPosition(pos.x, pos.y, pos.z);
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition.set(x, y, z);
    }

    protected void move(float forward, float upward, float sideways) {
        Vec3 d = new Vec3(forward, upward, -sideways);
        setPosition(position.x + forwards.x() * d.x + up.x() * d.y + left.x() * d.z,
                position.y + forwards.y() * d.x + up.y() * d.y + left.y() * d.z,
                position.z + forwards.z() * d.x + up.z() * d.y + left.z() * d.z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }
}

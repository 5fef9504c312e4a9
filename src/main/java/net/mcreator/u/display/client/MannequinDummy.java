package net.mcreator.u.display.client;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.display.DisplayPoses;
import net.mcreator.u.fx.client.LimbJoints;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Client fake player posed off the entity's suit and skin. */
public class MannequinDummy extends RemotePlayer {
    // Recently rendered dummies by entity id, for find().
    private static final Map<Integer, MannequinDummy> LIVE = new HashMap<>();

    public ResourceLocation skin;
    public DisplayPoses.Pose pose;
    public float poseWeight;
    public boolean jointed;
    public boolean thick;
    public float wet;
    public final Vector3f windVel = new Vector3f();
    /** Aligned clamp box in render space (x/z half-extent, floor and top y). */
    public float boxHalf, boxBottom, boxTop;
    private static final float THICK = 1.25f;
    private long lastSeen;

    public MannequinDummy(ClientLevel level) {
        // Each dummy gets a fresh random UUID under a fixed name.
        super(level, new GameProfile(UUID.randomUUID(), "u_mannequin"));
    }

    // Marks this dummy as rendered now and registers it for lookup.
    public void seen() {
        // nanoTime is monotonic, so the age check in find() ignores wall-clock changes.
        lastSeen = System.nanoTime();
        long now = lastSeen;
        LIVE.values().removeIf(o -> now - o.lastSeen > 5_000_000_000L || o.level() != level());
        LIVE.put(getId(), this);
    }

    /** Looks up an entity by id, falling back to dummies seen within the last
     *  five seconds in the same level; stale dummies are dropped. */
    public static Entity find(Level level, int id) {
        Entity e = level.getEntity(id);
        if (e != null) return e;
        MannequinDummy d = LIVE.get(id);
        if (d == null) return null;
        // 5_000_000_000 ns is five seconds; the level check drops dummies left from another world.
        if (System.nanoTime() - d.lastSeen <= 5_000_000_000L && d.level() == level) return d;
        LIVE.remove(id);
        return null;
    }

    public PlayerSkin getSkin() {
        // The skin is always the wide model with no cape or elytra texture.
        return new PlayerSkin(skin, null, null, null, PlayerSkin.Model.WIDE, false);
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        // All outer skin layers (hat, jacket, sleeves, pants) are hidden.
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }

    public boolean shouldShowName() {
        return false;
    }

    /** Applies a dummy's arm girth and pose to the player model; for other
     *  players, resets arm girth left over from a dummy. */
    public static void applyPose(PlayerModel<?> m, LivingEntity e) {
        if (e instanceof MannequinDummy d) {
            // Arm girth scales x and z only; arm length is unchanged.
            float as = d.thick ? THICK : 1f;
            m.leftArm.zScale = as;
            m.leftArm.xScale = as;
            m.rightArm.zScale = as;
            m.rightArm.xScale = as;
            // Arm rotations are zeroed first, so the pose blends from a neutral arm rather than a
            // swing.
            m.rightArm.zRot = 0;
            m.leftArm.zRot = 0;
            m.rightArm.xRot = 0;
            m.leftArm.xRot = 0;
            DisplayPoses.Pose p = d.pose;
            float w = d.poseWeight;
            // With no pose or zero weight, the model keeps its own animation apart from the
            // neutral arms.
            if (p != null && w > 0) {
                set(m.head, p.head(), w);
                set(m.body, p.body(), w);
                set(m.rightArm, p.rArm(), w);
                set(m.leftArm, p.lArm(), w);
                set(m.rightLeg, p.rLeg(), w);
                set(m.leftLeg, p.lLeg(), w);
                if (d.jointed) {
                    float[] b = DisplayPoses.bends(p);
                    LimbJoints.set(m, 0, b[0] * w, (float) Math.PI);
                    LimbJoints.set(m, 1, b[1] * w, (float) Math.PI);
                    LimbJoints.set(m, 2, b[2] * w, 0f);
                    LimbJoints.set(m, 3, b[3] * w, 0f);
                }
            }
            // Overlay parts are copied after posing so they follow the posed base parts.
            m.hat.copyFrom(m.head);
            m.jacket.copyFrom(m.body);
            m.rightSleeve.copyFrom(m.rightArm);
            m.leftSleeve.copyFrom(m.leftArm);
            m.rightPants.copyFrom(m.rightLeg);
            m.leftPants.copyFrom(m.leftLeg);
            return;
        }
        // The model is shared by all players, and an exact float comparison works because the same
        // constant was stored.
        if (m.rightArm.xScale == THICK) {
            // undo a dummy's arm girth on the shared model
            m.leftArm.zScale = 1f;
            m.leftArm.xScale = 1f;
            m.rightArm.zScale = 1f;
            m.rightArm.xScale = 1f;
            m.rightSleeve.copyFrom(m.rightArm);
            m.leftSleeve.copyFrom(m.leftArm);
        }
    }

    /**
     * Blends from the current angle to the pose's degrees: xRot 0, target 90°, w 0.5 gives 45°
     * (about 0.785 rad).
     */
    private static void set(ModelPart part, float[] deg, float w) {
        part.xRot = Mth.lerp(w, part.xRot, deg[0] * Mth.DEG_TO_RAD);
        part.yRot = Mth.lerp(w, part.yRot, deg[1] * Mth.DEG_TO_RAD);
        part.zRot = Mth.lerp(w, part.zRot, deg[2] * Mth.DEG_TO_RAD);
    }
}

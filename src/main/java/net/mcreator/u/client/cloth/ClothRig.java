/*
 * Simulates and draws cloth chains hung from the six parts of a humanoid model. Each render call
 * records every part's pose matrix. On the normal world pass it also stores each part's rotation,
 * its world offset from the entity and a limb snapshot, and tick uses these as the frames for the
 * simulation. tick moves each Chain in its part's frame using entity motion, weather, water and
 * whip impulses, updates a wetness level shared by all chains, and spawns drip or steam particles.
 * Rendering blends the last two ticks, smooths the nodes along a Catmull-Rom curve and emits quads
 * bent to follow it. tick does nothing until a world-pass render has captured rotations.
 */
package net.mcreator.u.client.cloth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.redolant.CapeWearEvents;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Verlet simulation and rendering for a set of {@link ClothPanelDef}s, each attached to one
 * part of a humanoid model. Each panel is a fixed-length chain solved in its part's frame:
 * gravity, relative-motion wind, part-turn inertia, soft bending toward the rest direction,
 * clamped joint angles and limb colliders.
 */
public final class ClothRig {
    /**
     * Multiplies each dry, unsubmerged node's carried displacement every tick. Full wetness lowers
     * it by up to 20%, and being submerged blends it toward 0.72.
     */
    private static final float RETAIN = 0.60f; // velocity carried over between ticks
    /**
     * Used as a lerp factor: a node moves 60% of the way to where it would sit if it had stayed
     * still in the world while its part turned.
     */
    private static final float ROT_INERTIA = 0.60f; // part turning → transported by this much
    /**
     * Also scales the smoothed speed that feeds waveSpeed. Inside the chain, wind is minus the
     * part-frame velocity times this value.
     */
    private static final float WIND_K = 0.36f; // relative-motion wind strength
    /**
     * Caps wind length at this many times grav, where grav is 1.25 × segment length. A 2 px
     * segment gives grav 2.5, so wind is capped at 15 px per tick.
     */
    private static final float WIND_MAX_G = 6.0f;
    private static final float LIFT = 0.30f; // hem lift from relative wind
    private static final float PUSH_SCALE = 0.45f; // whip impulse scale
    private static final float PUSH_DECAY = 0.55f; // per tick
    private static final float WET_DARKEN = 0.45f; // wet cloth renders darker
    /**
     * Render points per chain are n * SUB. A 4-segment chain gives 8 curve intervals and 8 strips
     * on each side face.
     */
    private static final int SUB = 2; // render subdivision per segment
    /**
     * Caps waveSpeed and scales it into the 0..1 speedK used for flutter and for faster drying.
     */
    private static final float SPEED_NORM = 15f; // speed at which wave motion is strongest
    /**
     * Largest angle allowed between two successive segments.
     */
    private static final float MAX_BEND = 30f; // deg; joint bend limit
    /**
     * Largest angle allowed between the first segment and the rest direction.
     */
    private static final float ROOT_BEND = 70f; // deg; root joint bend limit

    /**
     * Kept in the same order as chains: chain i is built from defs.get(i).
     */
    final List<ClothPanelDef> defs;
    private final Chain[] chains;

    // timing/state
    long lastSeenNanos = System.nanoTime();
    /**
     * Rotation-only part frames. The pose matrix columns are normalized to remove scale, and they
     * are written only on world passes.
     */
    private final Map<String, Matrix3f> rot = new HashMap<>();
    /**
     * Copies of rot from the end of the previous tick, used to measure how far each part turned
     * since then.
     */
    private final Map<String, Matrix3f> rotLast = new HashMap<>();
    /**
     * Read by the tick colliders. It is refreshed only on world passes, so simulation never
     * follows a shadow or preview pose.
     */
    private final ClothColliders.Limbs limbs = new ClothColliders.Limbs();  // snapshot at up-to-date render
    private final ClothColliders.Limbs frameLimbs = new ClothColliders.Limbs(); // live (attached face)
    /**
     * placed stays false until the first tick finishes, so that tick resets every chain to its
     * rest line.
     */
    private boolean hasRot, placed;
    private Vec3 lastPos;
    /**
     * Per-tick displacement times 16, i.e. pixels per tick, eased 35% toward the newest value each
     * tick.
     */
    private final Vector3f vs = new Vector3f(); // smoothed world velocity
    private int age;

    // live state
    private final Vector3f push = new Vector3f(); // body part frame, whip impulse
    /**
     * wet runs 0..1. storm eases toward a sky-dependent target. heat is refreshed every 10 ticks.
     * rainK is the local rain strength. waveSpeed is the eased wind speed.
     */
    private float wet, storm, heat, rainK, waveSpeed;
    private boolean burning;

    // render-time derived
    private final Map<String, Vector3f> origin = new HashMap<>(); // part origin relative to entity position
    /**
     * Pixel-to-model scale taken from pose matrix column length. The capture loop overwrites it
     * for each part, so the last part in PARTS sets it.
     */
    private float modelScale = 0.9375f;

    private final net.minecraft.util.RandomSource fxRnd = net.minecraft.util.RandomSource.create();
    /**
     * Maps BlockPos.asLong to the water fluid height, or to -1 for non-water. It is cleared each
     * tick, so lookups are shared only within one tick.
     */
    private final Map<Long, Float> fluidCache = new HashMap<>();

    /**
     * Builds one Chain per definition. Chains start on their straight rest line.
     */
    public ClothRig(List<ClothPanelDef> defs) {
        this.defs = defs;
        this.chains = new Chain[defs.size()];
        for (int i = 0; i < chains.length; i++) chains[i] = new Chain(defs.get(i));
    }

    /**
     * Returns null for any name outside PARTS. Chains whose part has no frame are skipped in tick
     * and never matched in render.
     */
    private static ModelPart part(HumanoidModel<?> m, String name) {
        return switch (name) {
            case "head" -> m.head;
            case "body" -> m.body;
            case "left_arm" -> m.leftArm;
            case "right_arm" -> m.rightArm;
            case "left_leg" -> m.leftLeg;
            case "right_leg" -> m.rightLeg;
            default -> null;
        };
    }

    private static final String[] PARTS = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};

    /**
     * Records position and Euler angles of all six parts into the given collider snapshot.
     */
    private static void capture(ClothColliders.Limbs out, HumanoidModel<?> m) {
        for (String p : PARTS) {
            ModelPart q = part(m, p);
            out.put(p, q.x, q.y, q.z, q.xRot, q.yRot, q.zRot);
        }
    }

    /** captures the part frames and renders every panel under its parent part. */
    public void renderAndSimulate(HumanoidModel<?> body, PoseStack pose, VertexConsumer buf,
                                  int light, Entity entity, float pt) {
        lastSeenNanos = System.nanoTime();

        // capture each part transform relative to this model instance (stable)
        Map<String, Matrix4f> local = new HashMap<>();
        // Each part transform is applied on a pushed pose and copied before popping, because the
        // stack entry is reused after popPose.
        for (String p : PARTS) {
            pose.pushPose();
            part(body, p).translateAndRotate(pose);
            local.put(p, new Matrix4f(pose.last().pose()));
            pose.popPose();
        }
        // simulation/wind state from the normal world pass only.
        Matrix4f refBody = local.get("body");
        // Shadow passes and passes drawn far from the entity leave the simulation frames as they
        // were.
        if (!ClothManager.isShadowPass() && isWorldPass(refBody, entity, pt)) {
            Vec3 cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 ep = entity.getPosition(pt);
            for (String p : PARTS) {
                Matrix3f full = new Matrix3f();
                local.get(p).get3x3(full);
                // Column length of the 3x3 part gives the model scale applied to pixel offsets.
                modelScale = full.getColumn(0, new Vector3f()).length();
                Vector3f o = local.get(p).transformPosition(0, 0, 0, new Vector3f());
                // Adds the camera position to the pose origin, as isWorldPass does, and subtracts
                // the interpolated entity position, giving the part origin relative to the entity.
                origin.put(p, new Vector3f((float) (cam.x + o.x - ep.x), (float) (cam.y + o.y - ep.y), (float) (cam.z + o.z - ep.z)));
                // Normalizing each column strips scale, leaving a pure rotation whose transpose is
                // its inverse in tick.
                Vector3f c0 = full.getColumn(0, new Vector3f()).normalize();
                Vector3f c1 = full.getColumn(1, new Vector3f()).normalize();
                Vector3f c2 = full.getColumn(2, new Vector3f()).normalize();
                rot.put(p, new Matrix3f().setColumn(0, c0).setColumn(1, c1).setColumn(2, c2));
            }
            capture(limbs, body);
            hasRot = true;
        }
        // Captured on every pass, so render-time colliders follow whatever pose is being drawn,
        // previews included.
        capture(frameLimbs, body); // render-time colliders use the live model pose

        // render each panel under its parent part frame
        float yawGz = entity.tickCount + pt;
        // Example: waveSpeed 7.5 gives speedK 0.5. The clamp keeps it within 0..1.
        float speedK = net.minecraft.util.Mth.clamp(waveSpeed / SPEED_NORM, 0f, 1f);
        int wetColor = wetColor();
        // Grouped by part, so each part transform is pushed once for all chains on it.
        for (String attach : PARTS) {
            boolean any = false;
            // Parts with no chain are skipped without touching the pose stack.
            for (Chain c : chains) any |= c.def.part().equals(attach);
            if (!any) continue;
            pose.pushPose();
            part(body, attach).translateAndRotate(pose);
            PoseStack.Pose frame = pose.last();
            for (Chain c : chains)
                if (c.def.part().equals(attach))
                    c.render(frame, buf, light, pt, frameLimbs, yawGz, speedK, wetColor);
            pose.popPose();
        }
    }

    /**
     * Grey tint from wetness. wet 0 gives 255 (white), and wet 1 gives round(255 × 0.55) = 140.
     */
    public int wetColor() {
        int g = Math.round(255f * (1f - WET_DARKEN * wet));
        return FastColor.ARGB32.color(255, g, g, g);
    }

    /** whip launch, already in this rig's part frame. */
    void impulse(float dx, float dy, float dz, float power) {
        Vector3f d = new Vector3f(dx, dy, dz);
        if (d.lengthSquared() > 1e-6f) push.add(d.normalize().mul(power * PUSH_SCALE));
    }

    /**
     * True when the body origin, turned into world space with the camera position, lies within 4
     * blocks (squared distance 16) of the entity's interpolated position.
     */
    private static boolean isWorldPass(Matrix4f modelOfBody, Entity entity, float pt) {
        Vec3 cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vector3f o = modelOfBody.transformPosition(0, 0, 0, new Vector3f());
        Vec3 e = entity.getPosition(pt);
        double dx = cam.x + o.x - e.x, dy = cam.y + o.y - e.y, dz = cam.z + o.z - e.z;
        return dx * dx + dy * dy + dz * dz < 16.0; // close-up GUI previews stay fixed
    }

    // ===== simulation =====

    void tick(Entity entity) {
        // Without captured frames there is no part orientation to simulate in.
        if (!hasRot) return; // no part frame captured yet
        age++;

        Vec3 pos = entity.position();
        // Displacement since the previous tick. The first tick has no last position, so it uses
        // zero.
        Vec3 v = lastPos == null ? Vec3.ZERO : pos.subtract(lastPos);
        lastPos = pos;
        // The first tick, or a jump of more than 3 blocks (squared length 9) such as a teleport,
        // snaps the chains back to rest with no motion.
        boolean reset = !placed || v.lengthSqr() > 9.0;
        if (reset) v = Vec3.ZERO;
        // Converting blocks to pixels keeps wind in the same units as chain positions.
        vs.lerp(new Vector3f((float) v.x, (float) v.y, (float) v.z).mul(16f), 0.35f);
        // Eases 20% per tick toward min(|vs| × 0.36, 15).
        waveSpeed += (Math.min(vs.length() * WIND_K, SPEED_NORM) - waveSpeed) * 0.2f;

        net.minecraft.world.level.Level level = entity.level();
        // Only the feet block and the block below are checked. Away from water, per-node
        // submersion is decayed instead of sampled.
        fluidCache.clear();
        net.minecraft.core.BlockPos base = entity.blockPosition();
        boolean nearWater = entity.isInWater() || level.getFluidState(base).is(net.minecraft.tags.FluidTags.WATER)
                || level.getFluidState(base.below()).is(net.minecraft.tags.FluidTags.WATER);
        environment(entity, level);

        // world-space wind (later rotated into the part frame per panel)
        Vector3f wWorld = new Vector3f();
        // Storm wind turns slowly with game time. The sine product makes its size vary between 0.2
        // and 1.2 times storm.
        if (storm > 0.001f) {
            double t = level.getGameTime() * 0.0007;
            float mag = storm * (0.7f + 0.5f * net.minecraft.util.Mth.sin(age * 0.11f) * net.minecraft.util.Mth.sin(age * 0.043f + 1f));
            wWorld.set((float) Math.cos(t), 0.08f, (float) Math.sin(t)).mul(mag);
        }
        Matrix3f body = rot.get("body");
        // push is held in the body frame. It goes to world here, and each chain then rotates it
        // into its own part frame.
        Vector3f pushWorld = body == null ? new Vector3f() : body.transform(new Vector3f(push));

        float sumSub = 0;
        int cnt = 0;
        for (Chain c : chains) {
            Matrix3f r = rot.get(c.def.part());
            if (r == null) continue;
            // Submersion is sampled only when not resetting and near water.
            if (!reset && nearWater) c.updateWater(this, entity, level); else c.dryWater();
            c.tick(r, rotLast.get(c.def.part()), vs, reset, age, limbs, wet, storm, wWorld, pushWorld);
            // Sums submersion over nodes 1..n. The pinned root is excluded from both the sum and
            // the count.
            for (int i = 1; i <= c.n; i++) sumSub += c.water[i];
            cnt += c.n;
        }
        // Whip impulse fades ×0.55 per tick, to about 17% after three ticks.
        push.mul(PUSH_DECAY);

        float mean = cnt > 0 ? sumSub / cnt : 0;
        // Soaking has priority. In water with mean 0.2, wet rises by 0.08 × 0.5 = 0.04 per tick.
        if (mean > 0.02f || entity.isInWater()) {
            wet = Math.min(1f, wet + 0.08f * Math.max(mean, entity.isInWater() ? 0.5f : 0f));
        } else if (rainK > 0) {
            // Rain strength 1 adds 0.007 per tick.
            wet = Math.min(1f, wet + 0.007f * rainK);
        } else {
            // Drying rate multiplier. Standing still with no heat gives 1, i.e. 0.0011 per tick,
            // about 909 ticks from fully wet to dry. Burning adds 10, and ultra-warm dimensions
            // multiply by 5.
            float dry = 1f + Math.min(waveSpeed / SPEED_NORM, 1f) * 1.5f + heat * 10f + (burning ? 10f : 0f);
            if (level.dimensionType().ultraWarm()) dry *= 5f;
            else if (level.getBiome(base).value().getBaseTemperature() > 1f) dry *= 2.5f;
            wet = Math.max(0f, wet - 0.0011f * dry);
        }

        effects(entity, level, mean);

        // Copies are stored so the next tick can compare against this tick's frames. If no
        // world-pass render happened in between, the turn is the identity.
        for (Map.Entry<String, Matrix3f> e : rot.entrySet()) rotLast.put(e.getKey(), new Matrix3f(e.getValue()));
        placed = true;
    }

    private void environment(Entity e, net.minecraft.world.level.Level level) {
        // Weather is sampled at the block 0.3 above eye height.
        net.minecraft.core.BlockPos head = net.minecraft.core.BlockPos.containing(e.getX(), e.getEyeY() + 0.3, e.getZ());
        boolean open = level.canSeeSky(head);
        // Thunder with rain at the head counts as 1.5; otherwise the current rain level is used.
        rainK = level.isRainingAt(head) ? (level.isThundering() ? 1.5f : level.getRainLevel(1f)) : 0f;
        // Storm wind only applies under open sky, at 1 for thunder and 0.35 for rain.
        float targetStorm = !open ? 0f : level.isThundering() ? 1f : level.isRaining() ? 0.35f : 0f;
        // Eases 2% per tick and snaps to zero once tiny, so the storm branch in tick stops
        // running.
        storm += (targetStorm - storm) * 0.02f;
        if (targetStorm == 0f && storm < 0.002f) storm = 0f;
        // age starts at 1, so heat stays 0 until the tenth tick.
        if (age % 10 == 0) heat = CapeWearEvents.heatNear(level, e);
        burning = e.isOnFire() || e.isInLava();
    }

    private void effects(Entity entity, net.minecraft.world.level.Level level, float mean) {
        net.minecraft.util.RandomSource rnd = fxRnd;
        // Wet cloth near heat or while burning gives off steam.
        boolean dripping = wet > 0.12f && (heat > 0.2f || burning);
        // No effects when nearly dry, or when mostly submerged unless steaming.
        if (wet < 0.05f || (mean > 0.5f && !dripping)) return;
        // One random chain per tick. Chains with force scale below 0.5 never emit.
        Chain c = chains[rnd.nextInt(chains.length)];
        if (c.def.forceScale() < 0.5f) return;
        Vec3 tip = toWorld(entity, c.def.part(), c.cur[c.n]);
        if (tip == null) return;
        // Drip chance per tick is 0.18 × wet at the chain tip. Tips already in water do not drip.
        if (rnd.nextFloat() < 0.18f * wet && !inWater(level, tip))
            level.addParticle(net.minecraft.core.particles.ParticleTypes.FALLING_WATER, tip.x, tip.y - 0.03, tip.z, 0, 0, 0);
        if (dripping && rnd.nextFloat() < 0.4f) {
            // Steam comes from a random non-root node 1..n.
            Vec3 m = toWorld(entity, c.def.part(), c.cur[1 + rnd.nextInt(c.n)]);
            if (m != null) level.addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE, m.x, m.y, m.z, 0, 0.03, 0);
        }
    }

    /** model-local pixel (part frame) → world, from the render-time part transform. */
    Vec3 toWorld(Entity entity, String part, Vector3f localPx) {
        // Returns null until a world pass has captured this part. Example: (0, -16, 0) px with
        // scale 0.9375 lands 0.9375 blocks along the part's -y from its origin.
        Matrix3f r = rot.get(part);
        Vector3f o = origin.get(part);
        if (r == null || o == null) return null;
        Vector3f w = r.transform(new Vector3f(localPx).mul(modelScale / 16f));
        return new Vec3(entity.getX() + o.x + w.x, entity.getY() + o.y + w.y, entity.getZ() + o.z + w.z);
    }

    /**
     * A point counts as in water if it is below the fluid surface in its block. At height 0.8 in
     * block y 64, y 64.5 is inside and y 64.9 is not.
     */
    boolean inWater(net.minecraft.world.level.Level level, Vec3 w) {
        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.containing(w);
        Float h = fluidCache.get(bp.asLong());
        if (h == null) {
            net.minecraft.world.level.material.FluidState fs = level.getFluidState(bp);
            h = fs.is(net.minecraft.tags.FluidTags.WATER) ? fs.getHeight(level, bp) : -1f;
            fluidCache.put(bp.asLong(), h);
        }
        return h >= 0 && (w.y - bp.getY()) < h;
    }

    // ===== one panel =====

    private static final class Chain {
        final ClothPanelDef def;
        final int n;
        final float segPx;
        final ClothColliders.Collider collider;
        final org.joml.Vector3f anchorP, restP, latP, thkP;
        final float sT;
        final Vector3f[] cur, prev, disp, local;
        private final Vector3f[] fd, fl, ft, fine;
        final float[] water;
        private final int nf;
        // set each render, read by quad/deform
        private ClothColliders.Limbs renderLimbs;
        private float waveT, waveK;
        private int color = 0xFFFFFFFF;

        Chain(ClothPanelDef def) {
            this.def = def;
            this.n = def.segments();
            // Example: chain length 12 with 4 segments gives 3 px per segment.
            this.segPx = def.chainLength() / n;
            this.collider = ClothColliders.get(def.collider());
            this.anchorP = def.toPart(def.anchorBB());
            this.restP = ClothPanelDef.dirToPart(def.restDir()).normalize();
            this.latP = ClothPanelDef.dirToPart(ClothPanelDef.axis(def.lateralAxis()));
            this.thkP = ClothPanelDef.dirToPart(ClothPanelDef.axis(def.thicknessAxis()));
            // Sign that makes the thickness vector (lateral × tangent) at rest point toward the
            // panel's thickness axis.
            this.sT = Math.signum(latP.cross(restP, new org.joml.Vector3f()).dot(thkP)) >= 0 ? 1f : -1f;
            this.cur = new Vector3f[n + 1];
            this.prev = new Vector3f[n + 1];
            this.disp = new Vector3f[n + 1];
            this.local = new Vector3f[n + 1];
            this.water = new float[n + 1];
            this.nf = n * SUB;
            this.fine = new Vector3f[nf + 1];
            this.fd = new Vector3f[nf + 1];
            this.fl = new Vector3f[nf + 1];
            this.ft = new Vector3f[nf + 1];
            for (int i = 0; i <= n; i++) {
                // Rest shape is a straight line from the anchor along the rest direction.
                cur[i] = new Vector3f(restP).mul(segPx * i).add(anchorP);
                prev[i] = new Vector3f(cur[i]);
                disp[i] = new Vector3f();
                local[i] = new Vector3f(cur[i]);
            }
            for (int i = 0; i <= nf; i++) {
                fine[i] = new Vector3f();
                fd[i] = new Vector3f();
                fl[i] = new Vector3f();
                ft[i] = new Vector3f();
            }
        }

        void updateWater(ClothRig rig, Entity entity, net.minecraft.world.level.Level level) {
            for (int i = 0; i <= n; i++) {
                Vec3 w = rig.toWorld(entity, def.part(), cur[i]);
                float target = w != null && rig.inWater(level, w) ? 1f : 0f;
                // Each node's submersion eases 30% per tick toward 1 or 0.
                water[i] += (target - water[i]) * 0.30f;
            }
        }

        void dryWater() {
            // Decays ×0.7 per tick and snaps to 0 below 0.01.
            for (int i = 0; i <= n; i++) water[i] = water[i] < 0.01f ? 0f : water[i] * 0.7f;
        }

        /** one part-frame step; the root stays pinned, the other nodes are integrated. */
        void tick(Matrix3f r, Matrix3f rPrev, Vector3f vWorld, boolean reset, int age,
                  ClothColliders.Limbs limbs, float wet, float storm, Vector3f wWorld, Vector3f pushWorld) {
            // prev is saved before any change, so disp = cur - prev afterwards is this tick's
            // motion.
            for (int i = 0; i <= n; i++) prev[i].set(cur[i]);
            // A reset places the rest line with zero velocity and skips integration.
            if (reset) {
                for (int i = 0; i <= n; i++) {
                    cur[i].set(restP).mul(segPx * i).add(anchorP);
                    prev[i].set(cur[i]);
                    disp[i].zero();
                }
                return;
            }
            float force = def.forceScale();
            float seg = segPx;
            // Gravity step per tick scales with segment length, so long and short chains sag
            // alike.
            float grav = 1.25f * seg;

            // Transpose of an orthonormal rotation is its inverse, mapping world vectors into the
            // part frame.
            Matrix3f rt = new Matrix3f(r).transpose();
            Vector3f g = rt.transform(new Vector3f(0, -1, 0)).normalize();
            // Wind blows opposite to the entity's motion.
            Vector3f wind = rt.transform(new Vector3f(vWorld)).mul(-WIND_K);
            float wl = wind.length();
            float wmax = WIND_MAX_G * grav;
            if (wl > wmax) { wind.mul(wmax / wl); wl = wmax; }
            // Maps where a node sat in last tick's part frame to the same world place in this
            // tick's frame.
            Matrix3f dR = rPrev == null ? null : new Matrix3f(rt).mul(rPrev);

            float t = age, ph = def.windPhase();
            Vector3f wp = rt.transform(new Vector3f(wWorld)).mul(grav);
            Vector3f pushPart = rt.transform(new Vector3f(pushWorld));
            float gust = 1f + 0.8f * storm; // storm breeze sways the cloth a little more

            Vector3f tmp = new Vector3f();
            for (int i = 1; i <= n; i++) {
                // s runs from 1/n at the first free node to 1 at the tip, scaling most forces
                // toward the tip.
                float s = (float) i / n;
                Vector3f q = cur[i];
                if (dR != null) {
                    Vector3f u = dR.transform(new Vector3f(q).sub(anchorP)).add(anchorP);
                    q.lerp(u, ROT_INERTIA);
                }
                float wk = wet * (0.75f + 0.25f * s); // water hangs heavier toward the tip
                float wzs = water[i]; // submerged fraction of this node
                // Wind and sway scale, halved at full wetness and zero when fully submerged.
                float airF = (1f - 0.5f * wk) * (1f - wzs);
                // carried velocity; wet and submerged nodes are damped differently
                Vector3f d = new Vector3f(disp[i]).mul(net.minecraft.util.Mth.lerp(wzs, RETAIN * (1f - 0.2f * wk), 0.72f));
                // gravity in the part frame, mostly cancelled under water
                d.add(tmp.set(g).mul(grav * force * (1f + 0.3f * s) * net.minecraft.util.Mth.lerp(wzs, 1f + 0.35f * wk, 0.06f)));
                // relative-motion wind, stronger toward the tip
                d.add(tmp.set(wind).mul((0.5f + 0.5f * s) * force * (1f - 0.3f * wk) * (1f - 0.4f * wzs)));
                // Lift along part z grows with wind strength toward the tip.
                d.z += LIFT * wl * s * force * airF;
                // Idle sway; the sine stays positive (0.05..0.35), so it always pushes toward +z.
                d.z += (0.20f + 0.15f * net.minecraft.util.Mth.sin(t * 0.19f + ph)) * grav * 0.3f * s * force * gust * airF;
                d.x += net.minecraft.util.Mth.sin(t * 0.13f + ph * 0.7f) * 0.08f * grav * s * force * gust * airF;
                // Storm wind grows roughly with s squared, so the hem moves most.
                if (storm > 0.001f) d.add(tmp.set(wp).mul(s * (0.4f + 0.6f * s) * force * (1f - 0.3f * wk) * (1f - wzs)));
                if (wzs > 0f) { // underwater drift, step length capped
                    d.z += wzs * s * grav * 0.20f * force * net.minecraft.util.Mth.sin(t * 0.07f + i * 0.45f + ph);
                    d.x += wzs * s * grav * 0.14f * force * net.minecraft.util.Mth.sin(t * 0.05f + i * 0.3f + ph * 0.7f);
                    // Step cap goes from 10 segments dry to 0.7 submerged. A 3 px segment fully
                    // submerged moves at most 2.1 px per tick.
                    float dl = d.length(), cap = seg * net.minecraft.util.Mth.lerp(wzs, 10f, 0.7f);
                    if (dl > cap) d.mul(cap / dl);
                }
                // whip impulse, stronger toward the tip
                d.add(tmp.set(pushPart).mul((0.3f + 0.7f * s) * force));
                q.add(d);
            }
            // Constraints run after every node has moved, so disp includes their corrections.
            constrain(limbs);
            for (int i = 0; i <= n; i++) disp[i].set(cur[i]).sub(prev[i]);
        }

        /** biped-style serial solve: softly root-biased distance pull + clamped joint angles + colliders. */
        private void constrain(ClothColliders.Limbs limbs) {
            Vector3f dir = new Vector3f();
            Vector3f ref = new Vector3f();
            float lim = (float) Math.toRadians(MAX_BEND);
            float rootLim = (float) Math.toRadians(ROOT_BEND);
            // Three passes; each restores segment lengths after the colliders have run.
            for (int it = 0; it < 3; it++) {
                for (int i = 1; i <= n; i++) {
                    Vector3f parent = cur[i - 1];
                    if (it == 0) { // bend force first, before angle clamping
                        // Stiffness blends from root to tip. k = 1 - exp(-0.05 kk), so kk 10 pulls
                        // about 39% toward the rest direction.
                        float tt = n > 1 ? (i - 1f) / (n - 1f) : 0f;
                        float kk = def.stiffRoot() + (def.stiffTip() - def.stiffRoot()) * tt;
                        float k = 1f - (float) Math.exp(-kk * 0.05f);
                        cur[i].lerp(new Vector3f(restP).mul(segPx).add(parent), k);
                    }
                    dir.set(cur[i]).sub(parent);
                    // A collapsed segment falls back to the rest direction instead of normalizing
                    // zero.
                    if (dir.lengthSquared() < 1e-8f) dir.set(restP);
                    dir.normalize();
                    // Joints bend relative to the previous segment; the first segment bends
                    // relative to the rest direction.
                    if (i >= 2) ref.set(parent).sub(cur[i - 2]).normalize();
                    else ref.set(restP);
                    float limit = i >= 2 ? lim : rootLim;
                    float ang = (float) Math.acos(net.minecraft.util.Mth.clamp(dir.dot(ref), -1f, 1f));
                    // Slerps from ref toward dir by limit/ang, leaving dir exactly at the limit.
                    // At 60° with a 30° limit, a = b = sin30/sin60 ≈ 0.577.
                    if (ang > limit && ang > 1e-4f) { // arbitrary-axis clamp via slerp
                        float so = net.minecraft.util.Mth.sin(ang);
                        float kk = limit / ang;
                        float a = net.minecraft.util.Mth.sin((1f - kk) * ang) / so;
                        float b = net.minecraft.util.Mth.sin(kk * ang) / so;
                        dir.set(ref.x * a + dir.x * b, ref.y * a + dir.y * b, ref.z * a + dir.z * b).normalize();
                    }
                    // Re-places the node at exactly one segment length from its parent.
                    cur[i].set(parent).add(dir.mul(segPx));
                }
                for (int i = 1; i <= n; i++) collider.collide(limbs, def, cur[i], false);
                for (int i = 1; i <= n; i++) {
                    Vector3f parent = cur[i - 1];
                    dir.set(cur[i]).sub(parent);
                    // Colliders may move nodes off length; this restores lengths without
                    // re-clamping angles until the next pass.
                    if (dir.lengthSquared() > 1e-8f) cur[i].set(parent).add(dir.normalize().mul(segPx));
                }
            }
        }

        // ----- rendering -----

        void render(PoseStack.Pose pose, VertexConsumer buf, int light, float pt,
                    ClothColliders.Limbs limbs, float yawGz, float speedK, int color) {
            this.renderLimbs = limbs;
            this.color = color;
            // Blends last and current tick by partial tick. The root is then forced back onto the
            // anchor.
            for (int i = 0; i <= n; i++) local[i].set(prev[i]).lerp(cur[i], pt);
            local[0].set(anchorP);

            // subdivided Catmull-Rom curve through the chain nodes
            Vector3f p1, p2, p0, p3;
            for (int r = 0; r <= nf; r++) {
                // The last point clamps into the final segment with t = 1. For n 4, SUB 2, r 8: i
                // = 3, t = 1, giving local[4].
                int i = Math.min(r / SUB, n - 1);
                float t = r / (float) SUB - i;
                p1 = local[i];
                p2 = local[i + 1];
                // Missing end neighbours are mirrored (2·p1 − p2), keeping the curve's end
                // tangents straight.
                p0 = (i == 0) ? new Vector3f(p1).mul(2f).sub(p2) : local[i - 1];
                p3 = (i + 2 > n) ? new Vector3f(p2).mul(2f).sub(p1) : local[i + 2];
                catmull(p0, p1, p2, p3, t, fine[r]);
            }
            fine[0].set(anchorP);

            // Flutter is off for low-force panels. At speedK 1 it is 0.325.
            waveK = def.forceScale() < 0.5f ? 0f : (0.25f + 0.4f * speedK) * 0.5f;
            waveT = yawGz * (0.18f + 0.30f * speedK) + def.windPhase();

            // tangent, lateral and thickness frames along the subdivided curve
            for (int i = 0; i <= nf; i++) {
                // Central differences for the tangent, one-sided at the two ends.
                Vector3f a = fine[Math.max(i - 1, 0)], b = fine[Math.min(i + 1, nf)];
                Vector3f d = fd[i].set(b).sub(a);
                if (d.lengthSquared() < 1e-8f) d.set(restP);
                d.normalize();
                // Lateral axis with its tangent component removed, so the frame stays orthogonal
                // along the curve.
                Vector3f l = fl[i].set(latP).sub(new Vector3f(d).mul(latP.dot(d)));
                if (l.lengthSquared() < 1e-8f) l.set(latP);
                l.normalize();
                ft[i].set(l).cross(d).normalize().mul(sT);
            }

            Vector3f g0 = def.from(), g1 = def.to();
            int ca = def.chainAxis();
            // Faces bitmask: bits 0–1 lie across z, 2–3 across x, and 4–5 across y. Faces 2, 4 and
            // 16 sit at the box's max side.
            for (int bit = 0; bit < 6; bit++) {
                int face = 1 << bit;
                if ((def.faces() & face) == 0) continue;
                int d = bit < 2 ? 2 : bit < 4 ? 0 : 1;
                boolean maxSide = face == 2 || face == 4 || face == 16;
                float fixed = maxSide ? g1.get(d) : g0.get(d);
                // A face across the chain axis is an end cap, drawn as one quad.
                if (d == ca) {
                    int u = (ca + 1) % 3, v = (ca + 2) % 3;
                    quad(pose, buf, light, face, d, fixed, u, v, g0.get(u), g1.get(u), g0.get(v), g1.get(v));
                } else {
                    // side faces are split into nf strips along the chain
                    int w = 3 - d - ca;
                    // c0 is the anchor end, so strip 0 starts at the pinned root.
                    float c0 = def.anchorAtMax() ? g1.get(ca) : g0.get(ca);
                    float c1 = def.anchorAtMax() ? g0.get(ca) : g1.get(ca);
                    // nf strips line up with the subdivided curve, so each strip follows one
                    // interval.
                    for (int k = 0; k < nf; k++) {
                        float a0 = net.minecraft.util.Mth.lerp((float) k / nf, c0, c1);
                        float a1 = net.minecraft.util.Mth.lerp((float) (k + 1) / nf, c0, c1);
                        quad(pose, buf, light, face, d, fixed, ca, w, a0, a1, g0.get(w), g1.get(w));
                    }
                }
            }
        }

        private final Vector3f[] qb = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        private final Vector3f[] qp = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        private final float[] qu = new float[4], qv = new float[4];

        private void quad(PoseStack.Pose pose, VertexConsumer buf, int light, int face,
                          int faceAxis, float fixed, int aA, int bA, float a0, float a1, float b0, float b1) {
            // winding chosen so the undeformed face normal points outward
            float[][] ab = {{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}};
            for (int i = 0; i < 4; i++) {
                qb[i].setComponent(faceAxis, fixed);
                qb[i].setComponent(aA, ab[i][0]);
                qb[i].setComponent(bA, ab[i][1]);
            }
            // Normal of the undeformed corners, used only to choose winding.
            Vector3f n0 = new Vector3f(qb[1]).sub(qb[0]).cross(new Vector3f(qb[3]).sub(qb[0]));
            boolean maxSide = face == 2 || face == 4 || face == 16;
            // Reverses corner order when the normal sign disagrees with the side: positive is
            // wanted on max sides and negative on min sides.
            boolean flip = (n0.get(faceAxis) < 0f) == maxSide;
            for (int i = 0; i < 4; i++) {
                int s = flip ? 3 - i : i;
                deform(qb[s], qp[i]);
                uv(face, qb[s], i); // sampled on the UNdeformed face: stable under flutter
            }

            Vector3f nrm = new Vector3f(qp[1]).sub(qp[0]).cross(new Vector3f(qp[3]).sub(qp[0]));
            // If the first corner triangle degenerates after bending, the normal is taken from the
            // opposite corner.
            if (nrm.lengthSquared() < 1e-10f) {
                nrm = new Vector3f(qp[2]).sub(qp[1]).cross(new Vector3f(qp[0]).sub(qp[1]));
            }
            nrm.normalize();

            for (int i = 0; i < 4; i++) {
                // Positions are in pixels; dividing by 16 gives model units.
                buf.addVertex(pose, qp[i].x / 16f, qp[i].y / 16f, qp[i].z / 16f)
                        .setColor(color)
                        .setUv(qu[i], qv[i])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, nrm.x, nrm.y, nrm.z);
            }
        }

        private void deform(Vector3f g, Vector3f out) {
            int ca = def.chainAxis();
            Vector3f g0 = def.from(), g1 = def.to();
            float len = g1.get(ca) - g0.get(ca);
            // Fraction along the chain from the anchor end, 0 at the anchor. A box with no length
            // maps to 0.
            float c = len <= 0f ? 0f : (def.anchorAtMax() ? g1.get(ca) - g.get(ca) : g.get(ca) - g0.get(ca)) / len;
            Vector3f anchor = def.anchorBB();
            float sw = g.get(def.lateralAxis()) - anchor.get(def.lateralAxis());
            float h = g.get(def.thicknessAxis()) - anchor.get(def.thicknessAxis());
            float ac = net.minecraft.util.Mth.clamp(c, 0f, 1f);
            // Example: nf 8 and c 0.4 give cf 3.2, i = 3, u = 0.2.
            float cf = ac * nf;
            int i = Math.min((int) cf, nf - 1);
            float u = cf - i;
            Vector3f lt = new Vector3f(fl[i]).lerp(fl[i + 1], u).normalize();
            Vector3f th = new Vector3f(ft[i]).lerp(ft[i + 1], u).normalize();
            // Flutter grows toward the tip and travels along the chain and across its width.
            float flutter = waveK * ac * net.minecraft.util.Mth.sin(waveT - ac * n * 0.75f + sw * 0.25f);
            // Places the vertex on the curve, then offsets it by the lateral and thickness frames.
            out.set(fine[i]).lerp(fine[i + 1], u).add(lt.mul(sw)).add(th.mul(h + flutter));
            // Colliders are skipped right at the anchor so the attached edge stays put.
            if (c > 0.01f && renderLimbs != null) collider.collide(renderLimbs, def, out, true);
        }

        private static void catmull(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float t, Vector3f out) {
            float t2 = t * t, t3 = t2 * t;
            // Uniform Catmull-Rom: gives p1 at t 0 and p2 at t 1, with tangents from the
            // neighbours.
            out.set(
                    0.5f * (2f * p1.x + (-p0.x + p2.x) * t + (2f * p0.x - 5f * p1.x + 4f * p2.x - p3.x) * t2 + (-p0.x + 3f * p1.x - 3f * p2.x + p3.x) * t3),
                    0.5f * (2f * p1.y + (-p0.y + p2.y) * t + (2f * p0.y - 5f * p1.y + 4f * p2.y - p3.y) * t2 + (-p0.y + 3f * p1.y - 3f * p2.y + p3.y) * t3),
                    0.5f * (2f * p1.z + (-p0.z + p2.z) * t + (2f * p0.z - 5f * p1.z + 4f * p2.z - p3.z) * t2 + (-p0.z + 3f * p1.z - 3f * p2.z + p3.z) * t3));
        }

        private void uv(int face, Vector3f s, int idx) {
            Vector3f s0 = def.srcFrom(), s1 = def.srcTo();
            float sw = s1.x - s0.x, sh = s1.y - s0.y, sl = s1.z - s0.z;
            float ru, rv, iu, iv;
            switch (face) {
                // Each face's texture region is offset from (u, v) by the source box depth and
                // width. Coordinates within it come from the undeformed point's position in the
                // source box.
                case 1 -> { ru = def.u() + sl; rv = def.v() + sl; iu = s1.x - s.x; iv = s1.y - s.y; }
                case 2 -> { ru = def.u() + 2f * sl + sw; rv = def.v() + sl; iu = s.x - s0.x; iv = s1.y - s.y; }
                case 4 -> { ru = def.u(); rv = def.v() + sl; iu = s1.z - s.z; iv = s1.y - s.y; }
                case 8 -> { ru = def.u() + sl + sw; rv = def.v() + sl; iu = s.z - s0.z; iv = s1.y - s.y; }
                case 16 -> { ru = def.u() + sl; rv = def.v(); iu = s1.x - s.x; iv = s1.z - s.z; }
                default -> { ru = def.u() + sl + sw; rv = def.v(); iu = s1.x - s.x; iv = s.z - s0.z; }
            }
            // Pixel coordinates divided by texture size give 0..1 texture coordinates.
            qu[idx] = (ru + iu) / def.texW();
            qv[idx] = (rv + iv) / def.texH();
        }
    }
}

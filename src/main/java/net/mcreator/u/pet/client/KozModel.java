/*
 * Each frame this builds the pose of a small four-legged animal by resetting every part and then
 * adding layers on top. The layers are idle breathing and ear flicks, a walk and a gallop split by
 * a run weight, petting and its variants, numbered actions, gloom, a sleep curl and airborne
 * states. The entity supplies a weight for each layer at the current partial tick, and most
 * weights are eased by smooth. smoothPose runs last and low-passes every part's position, rotation
 * and scale toward the new pose, using a cache and timestamp stored on the entity.
 * translateToEmitPart replays a chain of part transforms so callers can place things at a part.
 */
package net.mcreator.u.pet.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;

import net.mcreator.u.pet.KozEntity;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

public class KozModel extends HierarchicalModel<KozEntity> {
    /**
     * top is the baked tree passed in, and root is its child named "root". All other parts are
     * looked up once so setupAnim can add offsets to them directly.
     */
    private final ModelPart top, root, body, head, earL, earR;
    private final ModelPart tail, tail2, tail3, tailTip;
    private final ModelPart legFL, legFR, legBL, legBR;
    /**
     * Each row lists the parts from root down to one target part, in parent-to-child order.
     * Indices 0 to 7 are body, head, ear_l, ear_r, tail, tail_2, tail_3 and tail_tip.
     */
    private final ModelPart[][] emitChains;
    /**
     * Used in smoothPose as blend = 1 - exp(-dt / tau). At 60 fps (dt about 0.0167 s) blend is
     * about 0.21 per frame; at 20 fps (dt 0.05 s) it is about 0.51.
     */
    private static final float SMOOTH_TAU = 0.07F; // pose low-pass time constant (~70ms), hides tick-rate stepping
    /**
     * Filled lazily by allParts. Its order sets the layout of the entity's pose cache, so it must
     * stay fixed once built.
     */
    private java.util.List<ModelPart> parts;

    public KozModel(ModelPart baked) {
        // The model renders with the translucent, back-face-culled entity render type.
        super(RenderType::entityTranslucentCull);
        this.top = baked;
        this.root = baked.getChild("root");
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.earL = head.getChild("ear_l");
        this.earR = head.getChild("ear_r");
        this.tail = body.getChild("tail");
        this.tail2 = tail.getChild("tail_2");
        this.tail3 = tail2.getChild("tail_3");
        this.tailTip = tail3.getChild("tail_tip");
        this.legFL = body.getChild("leg_front_l");
        this.legFR = body.getChild("leg_front_r");
        this.legBL = body.getChild("leg_back_l");
        this.legBR = body.getChild("leg_back_r");
        // Every chain starts with this root-to-body prefix. cat copies it, so each row is its own
        // array.
        ModelPart[] chain = {root, body};
        emitChains = new ModelPart[][]{
            chain,
            cat(chain, head),
            cat(chain, head, earL),
            cat(chain, head, earR),
            cat(chain, tail),
            cat(chain, tail, tail2),
            cat(chain, tail, tail2, tail3),
            cat(chain, tail, tail2, tail3, tailTip)
        };
    }

    /**
     * Returns a new array with base followed by more, and base is left untouched. For example, a
     * base of length 2 plus three parts gives length 5.
     */
    private static ModelPart[] cat(ModelPart[] base, ModelPart... more) {
        ModelPart[] out = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, out, base.length, more.length);
        return out;
    }

    /** Applies the animated pose of a model chain onto the stack. */
    public void translateToEmitPart(int chainIndex, PoseStack ps) {
        // The chains begin at root, not at top, so top's own transform is applied first; without
        // it the result would miss the outermost offset. The part fields hold whatever setupAnim
        // last wrote, so call this after setupAnim. An index outside 0 to 7 throws.
        top.translateAndRotate(ps);
        for (ModelPart p : emitChains[chainIndex]) p.translateAndRotate(ps);
    }

    /**
     * Chain 1 is root, body, head.
     */
    public void translateToHead(PoseStack ps) { translateToEmitPart(1, ps); }

    /**
     * Returns the baked top part, not the field named root, so rendering starts from the outermost
     * part.
     */
    public ModelPart root() { return top; }

    @Override
    public void setupAnim(KozEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Restores every part to its initial pose, so the additive layers below start clean each
        // call. Without this, offsets would pile up from frame to frame.
        top.getAllParts().forEach(ModelPart::resetPose);
        // Fraction of the current tick. For example, ageInTicks 120.4 with tickCount 120 gives
        // 0.4. The clamp keeps it within 0 to 1.
        float partial = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        // sleep feeds awake (1 - sleep), which damps most of the awake layers below.
        float sleep = smooth(entity.sleep(partial));
        // Petting weight is cut to zero as the animal falls asleep.
        float pet = smooth(entity.pet(partial)) * (1.0F - sleep);
        float run = smooth(entity.run(partial));
        float awake = 1.0F - sleep;
        // A per-entity phase offset so animals do not move in lockstep. For example, id 200 gives
        // 200 % 97 = 6, and 6 * 0.37 = 2.22.
        float seed = entity.getId() % 97 * 0.37F;

        // ---- idle "alive" layer: slow breathing + asymmetric ear flicks, suppressed when asleep ----
        // Awake and asleep breathing are blended, so the rate eases without a phase jump.
        float breathAwake = Mth.sin(ageInTicks * 0.11F + seed);
        // Blends by sleep from the awake sine (0.11 rad per tick) to a sine at half that rate.
        float breath = Mth.lerp(sleep, breathAwake, Mth.sin(ageInTicks * 0.055F + seed));
        // Amplitude grows from 0.022 awake to 0.052 fully asleep.
        float bAmp = 0.022F + 0.03F * sleep;
        body.yScale = 1.0F + breath * bAmp;
        // Width and depth swell at 55% of the vertical amount.
        body.xScale = body.zScale = 1.0F + breath * bAmp * 0.55F;
        head.y += breath * 0.12F * awake;
        // Raising the positive half of a sine to the 24th power leaves a short spike near its
        // peak. A sine of 0.9 gives about 0.08, and 0.99 gives about 0.79. The two ears use
        // different rates and a 2.1 phase gap, so their flicks do not line up.
        float flickL = (float) Math.pow(Math.max(0.0F, Mth.sin(ageInTicks * 0.045F + seed)), 24.0);
        float flickR = (float) Math.pow(Math.max(0.0F, Mth.sin(ageInTicks * 0.038F + seed + 2.1F)), 24.0);
        earL.zRot -= flickL * 0.35F * awake;
        earR.zRot += flickR * 0.35F * awake;
        earL.xRot += Mth.sin(ageInTicks * 0.07F + seed) * 0.04F;
        earR.xRot += Mth.sin(ageInTicks * 0.07F + seed + 1.0F) * 0.04F;
        // tail idle wag (fades out when petted or asleep)
        float sway = awake * (1.0F - pet);
        // Each tail segment lags the one before by 0.8 rad and swings wider, so a wave runs down
        // the tail.
        tail.yRot += Mth.sin(ageInTicks * 0.075F + seed) * 0.20F * sway;
        tail2.yRot += Mth.sin(ageInTicks * 0.075F + seed - 0.8F) * 0.22F * sway;
        tail3.yRot += Mth.sin(ageInTicks * 0.075F + seed - 1.6F) * 0.26F * sway;
        // The tip's roll is not scaled by sway, so it keeps moving while asleep or petted.
        tailTip.zRot += Mth.sin(ageInTicks * 0.13F + seed) * 0.15F;
        // head follows the look direction a bit when awake
        float look = awake * (1.0F - pet * 0.7F);
        // netHeadYaw is in degrees. At 40 degrees and full look, this gives 0.698 rad * 0.65,
        // which is about 0.45 rad.
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.65F * look;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.55F * look;

        // ---- walk cycle ----
        float la = Math.min(1.0F, limbSwingAmount) * awake;
        // walk and gal split la by run. For example, run 0.3 gives 70% walk and 30% gallop.
        float walk = la * (1.0F - run);
        float gal = la * run;
        float swing = Mth.cos(limbSwing * 0.95F);
        // Diagonal pairs swing together (front-left with back-right, front-right with back-left),
        // which gives a trot.
        legFL.xRot += swing * 0.85F * walk; legBR.xRot += swing * 0.85F * walk;
        legFR.xRot -= swing * 0.85F * walk; legBL.xRot -= swing * 0.85F * walk;
        // max(0, ...) keeps only one half of the sine, so each diagonal pair shifts only during
        // its own half of the stride.
        legFL.y -= Math.max(0.0F, -Mth.sin(limbSwing * 0.95F)) * 0.8F * walk;
        legBR.y -= Math.max(0.0F, -Mth.sin(limbSwing * 0.95F)) * 0.8F * walk;
        legFR.y -= Math.max(0.0F, Mth.sin(limbSwing * 0.95F)) * 0.8F * walk;
        legBL.y -= Math.max(0.0F, Mth.sin(limbSwing * 0.95F)) * 0.8F * walk;
        // The absolute sine bobs the body twice per stride.
        float bob = Math.abs(Mth.sin(limbSwing * 0.95F));
        body.y -= bob * 0.7F * walk;
        body.zRot += Mth.sin(limbSwing * 0.95F) * 0.045F * walk;
        // Rate 1.9 is twice 0.95, so the head nods twice per stride.
        head.xRot += Mth.sin(limbSwing * 1.9F) * 0.05F * walk;
        tail.yRot += Mth.sin(limbSwing * 0.95F) * 0.30F * walk;

        // ---- gallop ----
        float gait = limbSwing * 0.62F;
        float gc = Mth.cos(gait);
        // The legs get small phase offsets (0, -0.35, +0.25, -0.10), so their swings do not peak
        // together. The back legs are negated.
        legFL.xRot += gc * 1.15F * gal;           legFR.xRot += Mth.cos(gait - 0.35F) * 1.15F * gal;
        legBL.xRot -= Mth.cos(gait + 0.25F) * 1.15F * gal; legBR.xRot -= Mth.cos(gait - 0.10F) * 1.15F * gal;
        body.xRot += Mth.sin(gait) * 0.14F * gal;
        // The body drops only during the positive half of the gait sine.
        body.y -= Math.max(0.0F, Mth.sin(gait)) * 1.3F * gal;
        head.xRot -= Mth.sin(gait) * 0.10F * gal;
        // ears flatten back while galloping
        earL.xRot -= 0.70F * gal; earR.xRot -= 0.70F * gal;
        earL.zRot -= 0.15F * gal; earR.zRot += 0.15F * gal;
        tail.xRot -= 0.35F * gal; tail2.xRot -= 0.30F * gal;     // streamed back
        tail.yRot += Mth.sin(gait) * 0.12F * gal;

        // ---- pet / happy ----
        float petAll = pet;
        // The pet variant decides which pet pose plays.
        int pv = entity.getPetVariant();                         // 1 belly-up, 2 bop, 3 sit upright
        // For variants 1 to 3, pet becomes 0, so the base pet lines below add nothing. petVariants
        // still gets the full weight as petAll.
        pet = (pv == 0 || pv == 4) ? petAll : 0.0F;              // variants 0 and 4 use the base pet pose
        // All of these writes are additive, so running the variant pose before the base pose does
        // not change the sum.
        petVariants(entity, pv, petAll, ageInTicks);
        head.xRot -= 0.32F * pet;                                // chin up
        head.zRot += Mth.sin(ageInTicks * 0.33F) * 0.16F * pet;
        head.yRot += Mth.sin(ageInTicks * 0.165F) * 0.10F * pet;
        head.y -= 0.6F * pet;
        earL.xRot -= 0.55F * pet; earR.xRot -= 0.55F * pet;
        earL.zRot -= 0.35F * pet; earR.zRot += 0.35F * pet;
        // A fast wag at 1.15 rad per tick, against 0.075 for the idle wag.
        tail.yRot += Mth.sin(ageInTicks * 1.15F) * 0.55F * pet;  // lively
        tail2.yRot += Mth.sin(ageInTicks * 1.15F - 0.7F) * 0.35F * pet;
        tail.xRot += 0.15F * pet;                              // tail up
        body.zRot += Mth.sin(ageInTicks * 0.33F + 0.6F) * 0.05F * pet;
        body.y -= 0.35F * pet;

        // Both read the entity's current action and its age, plus per-action weights.
        actions(entity, partial, ageInTicks, awake);
        actions2(entity, partial, ageInTicks);

        // ---- gloom: sluggish, droopy ----
        float gloom = entity.gloom(partial) * awake;
        if (gloom > 0.0F) {
            // A fast sideways shiver at 2.9 rad per tick.
            body.x += Mth.sin(ageInTicks * 2.9F) * 0.14F * gloom;
            earL.zRot -= 0.30F * gloom; earR.zRot += 0.30F * gloom;
            earL.xRot -= 0.25F * gloom; earR.xRot -= 0.25F * gloom;
            tail.xRot -= 0.25F * gloom;
            head.xRot += 0.12F * gloom;
        }

        // ---- sleep curl (slower, deeper breathing) ----
        body.y += 3.4F * sleep;
        body.xRot += 0.04F * sleep;
        legFL.xRot -= 1.45F * sleep; legFR.xRot -= 1.45F * sleep;
        legBL.xRot += 1.45F * sleep; legBR.xRot += 1.45F * sleep;
        legFL.y -= 1.2F * sleep; legFR.y -= 1.2F * sleep;
        legBL.y -= 1.2F * sleep; legBR.y -= 1.2F * sleep;
        head.y += 1.6F * sleep; head.z -= 0.4F * sleep; head.xRot += 0.3F * sleep;
        head.zRot += 0.14F * sleep;
        earL.xRot -= 0.8F * sleep; earR.xRot -= 0.8F * sleep;
        earL.zRot -= 0.45F * sleep; earR.zRot += 0.45F * sleep;
        // About 1.75 rad (roughly 100 degrees) swings the tail round beside the body.
        tail.yRot -= 1.75F * sleep; tail.xRot -= 0.34F * sleep; // tail wraps around
        tail.y += 1.4F * sleep; tail2.yRot -= 0.55F * sleep; tail2.xRot -= 0.45F * sleep;
        tail3.yRot -= 0.45F * sleep; tail3.xRot -= 0.45F * sleep; tailTip.xRot += 0.9F * sleep;

        // ---- airborne (up / fall / land) ----
        float up = smooth(entity.up(partial)) * awake;
        float fall = smooth(entity.fall(partial)) * awake;
        float land = entity.land(partial) * awake;
        if (up > 0.0F) {
            body.xRot -= 0.32F * up;
            legFL.xRot -= 0.9F * up; legFR.xRot -= 0.9F * up;
            legBL.xRot += 0.8F * up; legBR.xRot += 0.8F * up;
            earL.xRot -= 0.35F * up; earR.xRot -= 0.35F * up;
            tail.xRot -= 0.30F * up; head.xRot -= 0.15F * up;
        }
        if (fall > 0.0F) {
            body.xRot += 0.28F * fall;
            legFL.xRot -= 0.45F * fall; legFR.xRot -= 0.45F * fall;
            legBL.xRot -= 0.35F * fall; legBR.xRot -= 0.35F * fall;
            tail.xRot += 0.45F * fall;
            earL.xRot += 0.30F * fall; earR.xRot += 0.30F * fall;
            earL.zRot -= 0.20F * fall; earR.zRot += 0.20F * fall;
        }
        if (land > 0.0F) {
            // Squaring makes the squash fade faster. For example, land 0.5 gives 0.25.
            float landSq = land * land;
            body.y += 1.4F * landSq;                     // crouch squash
            legFL.xRot -= 0.30F * landSq; legFR.xRot -= 0.30F * landSq;
            legBL.xRot += 0.30F * landSq; legBR.xRot += 0.30F * landSq;
            head.xRot += 0.20F * landSq;
            body.yScale -= 0.06F * landSq;
        }
        // This must run last. It reads the finished raw pose and overwrites every part with the
        // smoothed one.
        smoothPose(entity);
    }

    /** Per-part low-pass from the last smoothed pose toward the raw animated one;
     *  the cache resets when the part count changes or after a gap of more than 250ms. */
    private void smoothPose(KozEntity entity) {
        // The cache holds 9 floats per part, in this order: x, y, z, xRot, yRot, zRot, xScale,
        // yScale, zScale. So n parts need 9n floats.
        java.util.List<ModelPart> parts = allParts();
        int count = parts.size() * 9;
        // Uses wall-clock nanoseconds, so smoothing follows real time rather than game ticks.
        long now = System.nanoTime();
        float[] cache = entity.poseCache;
        // The cache is rebuilt if it is missing, sized for a different part count, or older than
        // 250 ms (250,000,000 ns). This way a stale pose never gets blended in.
        boolean reset = cache == null || cache.length != count || now - entity.poseTime > 250_000_000L;
        // Elapsed time in seconds. It is 0 on reset, where blend is forced to 1.
        float dt = reset ? 0.0F : (now - entity.poseTime) / 1_000_000_000.F;
        // The timestamp is updated on every call, including resets.
        entity.poseTime = now;
        if (reset) {
            // The cache lives on the entity, so the smoothing history belongs to that entity
            // rather than to this model.
            cache = new float[count];
            entity.poseCache = cache;
        }
        // time-constant tau (not a fixed rate) => same response at any frame rate
        float blend = reset ? 1.0F : 1.0F - (float) Math.exp(-dt / SMOOTH_TAU);
        int o = 0;
        for (ModelPart p : parts) {
            // On reset the cache just takes the raw pose and the part is left as is, so the pose
            // snaps instead of easing in from stale values.
            if (reset) {
                cache[o] = p.x; cache[o+1] = p.y; cache[o+2] = p.z;
                cache[o+3] = p.xRot; cache[o+4] = p.yRot; cache[o+5] = p.zRot;
                cache[o+6] = p.xScale; cache[o+7] = p.yScale; cache[o+8] = p.zScale;
            } else {
                cache[o] += (p.x - cache[o]) * blend;     cache[o+1] += (p.y - cache[o+1]) * blend;
                cache[o+2] += (p.z - cache[o+2]) * blend;
                // shortest-path rotation lerp so smoothing never crosses the long way around
                cache[o+3] += Mth.wrapDegrees((p.xRot - cache[o+3]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * blend;
                cache[o+4] += Mth.wrapDegrees((p.yRot - cache[o+4]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * blend;
                cache[o+5] += Mth.wrapDegrees((p.zRot - cache[o+5]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * blend;
                cache[o+6] += (p.xScale - cache[o+6]) * blend; cache[o+7] += (p.yScale - cache[o+7]) * blend;
                cache[o+8] += (p.zScale - cache[o+8]) * blend;
                // The smoothed values are written back, so rendering and translateToEmitPart both
                // see them.
                p.x = cache[o]; p.y = cache[o+1]; p.z = cache[o+2];
                p.xRot = cache[o+3]; p.yRot = cache[o+4]; p.zRot = cache[o+5];
                p.xScale = cache[o+6]; p.yScale = cache[o+7]; p.zScale = cache[o+8];
            }
            // Step to the next part's block of 9 floats.
            o += 9;
        }
    }

    /** All animated parts in fixed top.getAllParts() order (cached). */
    private java.util.List<ModelPart> allParts() {
        // getAllParts is a stream, and toList fixes its order once. Later calls reuse the same
        // list.
        if (parts == null) parts = top.getAllParts().toList();
        return parts;
    }

    private void actions(KozEntity e, float pt, float time, float awake) {
        // actionAge plus the partial tick gives the fractional age of the current action in ticks.
        float age = e.actionAge + pt;
        // For example, age 15 with length 60 gives prog 0.25. It is clamped to 1 once the action
        // runs long.
        float len = e.getActionLen(); float prog = Mth.clamp(age / len, 0.0F, 1.0F);
        // stare
        float w = smooth(e.act(1, pt));
        if (w > 0) {
            // The 6th power of the positive half of a slow sine gates a fast sine, giving short
            // bursts of quick nods.
            float twitch = (float) Math.pow(Math.max(0, Mth.sin(time * 0.45F)), 6.0)
                    * Mth.sin(time * 3.1F);
            head.xRot += (0.55F + twitch * 0.06F) * w;
            head.y += 1.3F * w; head.z -= 0.6F * w;
            body.xRot += 0.16F * w;
            earL.xRot += 0.30F * w; earR.xRot += 0.30F * w;
            head.yRot += Mth.sin(time * 0.09F) * 0.25F * w;
            tail.yRot += Mth.sin(time * 0.30F) * 0.30F * w;            // lazy wag
        }
        // sniff
        w = smooth(e.act(2, pt));
        if (w > 0) {
            boolean cur = e.getAction() == 2;
            // inhale ramps in over the first 9 ticks. snap is 0 until tick 9 and then decays; two
            // ticks later it is exp(-0.7), about 0.50.
            float inhale = cur ? smooth(Mth.clamp(age / 9.0F, 0.0F, 1.0F)) : 0;
            float snap = cur ? (age < 9 ? 0.0F : (float) Math.exp(-(age - 9) * 0.35F)) : 0;
            // The head moves one way while inhaling and then jerks the other way on the snap.
            head.xRot += (-0.35F * inhale * (1 - snap) + 0.60F * snap) * w;
            body.xRot += (-0.08F * inhale + 0.18F * snap) * w;
            earL.zRot -= 0.30F * snap * w; earR.zRot += 0.30F * snap * w;
        }
        // spin (three eased full turns)
        w = smooth(e.act(3, pt));
        if (w > 0) {
            boolean cur = e.getAction() == 3;
            // Smoothstep of prog. Turning only while action 3 is current means a fading weight
            // never replays the turn. An ease from 0 to 1 gives 0 to 3 full turns.
            float ease = prog * prog * (3.0F - 2.0F * prog);
            if (cur) root.yRot += ease * Mth.TWO_PI * 3.0F;
            head.yRot += 0.95F * w; head.xRot += 0.15F * w;
            body.yRot += 0.3F * w; body.zRot += 0.1F * w;
            tail.yRot -= (0.5F + Mth.sin(time * 1.4F) * 0.4F) * w;
            float legSwing = Mth.sin(time * 1.25F) * 0.7F * w;
            legFL.xRot += legSwing; legBR.xRot += legSwing;
            legFR.xRot -= legSwing; legBL.xRot -= legSwing;
            body.y -= Math.abs(Mth.sin(time * 1.25F)) * 0.6F * w;
        }
        // stretch
        w = smooth(e.act(4, pt));
        if (w > 0) {
            // hold peaks at 1 halfway through the action, so pose runs from 0.5w up to w and back.
            float hold = e.getAction() == 4 ? Mth.sin(prog * Mth.PI) : 0;
            float pose = w * (0.5F + 0.5F * hold);
            body.xRot += 0.38F * pose;
            body.y += 0.8F * pose;
            legFL.xRot -= 1.10F * pose; legFR.xRot -= 1.10F * pose;
            legBL.xRot -= 0.38F * pose; legBR.xRot -= 0.38F * pose;
            head.xRot -= 0.5F * pose;
            tail.xRot += 0.45F * pose;
            earL.xRot -= 0.3F * pose; earR.xRot -= 0.3F * pose;
        }
        // sit (shared pose)
        float sit = smooth(Math.max(Math.max(e.act(5, pt), e.act(6, pt)),
                Math.max(Math.max(e.act(16, pt), e.act(20, pt)),
                Math.max(Math.max(e.act(23, pt), e.act(39, pt)), Math.max(e.act(46, pt), e.act(47, pt))))));
        if (sit > 0) {
            body.xRot -= 0.5F * sit;
            body.y += 1.5F * sit; body.z += 0.4F * sit;
            legBL.xRot -= 1.35F * sit; legBR.xRot -= 1.35F * sit;
            legFL.xRot += 0.5F * sit; legFR.xRot += 0.5F * sit;
            head.xRot += 0.45F * sit;
            tail.xRot -= 0.45F * sit;
            tail.yRot += 0.3F * sit;
        }
        // back-right leg raise (scratch)
        w = smooth(e.act(6, pt));
        if (w > 0) {
            float fast = Mth.sin(time * 2.6F);
            legBR.xRot -= (1.4F + fast * 0.3F) * w; legBR.zRot -= 0.35F * w;
            head.zRot -= (0.4F + fast * 0.04F) * w; head.yRot -= 0.25F * w;
            earR.zRot += 0.30F * w;
        }
        // pounce_crouch
        w = smooth(e.act(7, pt));
        if (w > 0) {
            // The crouch shows while action 7 is fading out or during its first 24 ticks; after
            // that comes the leap pose.
            boolean crouch = e.getAction() != 7 || age < 24;
            if (crouch) {
                // The wiggle starts only after tick 8.
                float wig = age > 8 ? Mth.sin(time * 1.7F) : 0;
                body.y += 1.5F * w; body.xRot += 0.10F * w;
                body.zRot += wig * 0.08F * w;
                tail.yRot += wig * 0.5F * w; tail.xRot -= 0.25F * w;
                earL.xRot += 0.35F * w; earR.xRot += 0.35F * w;
                legFL.xRot -= 0.25F * w; legFR.xRot -= 0.25F * w;
                head.xRot += 0.15F * w;
            } else {
                legFL.xRot -= 1.00F * w; legFR.xRot -= 1.00F * w;
                legBL.xRot += 1.00F * w; legBR.xRot += 1.00F * w;
                body.xRot -= 0.22F * w;
                earL.xRot -= 0.5F * w; earR.xRot -= 0.5F * w;
                tail.xRot -= 0.30F * w;
            }
        }
        // shake_dry
        w = smooth(e.act(8, pt));
        if (w > 0) {
            // A half-sine envelope over the action's length. The shake uses age, so it restarts
            // with each new action.
            float env = e.getAction() == 8 ? Mth.sin(prog * Mth.PI) : 0;
            float sh = Mth.sin(age * 2.5F) * env * w;
            body.zRot += sh * 0.38F; head.zRot -= sh * 0.3F;
            earL.zRot -= Math.abs(sh) * 0.5F; earR.zRot += Math.abs(sh) * 0.5F;
            tail.yRot += sh * 0.8F;
        }
        // roll_over (on its side, paws kicking)
        w = smooth(e.act(9, pt));
        if (w > 0) {
            body.zRot += 1.35F * w; body.y += 4.4F * w; body.x -= 1.5F * w;
            head.zRot -= 0.25F * w; head.xRot += 0.10F * w;
            // The 4th power of a slow sine gives an occasional kick, and petting adds up to 1.2.
            // min(1, kick) caps it, so any strong petting gives full kicks.
            float kick = (float) Math.pow(Math.max(0, Mth.sin(time * 0.12F)), 4.0) + e.pet(pt) * 1.20F;
            float pad = Mth.sin(time * 1.3F) * 0.45F * Math.min(1.0F, kick) * w;
            // Diagonal legs get opposite paddle signs plus a fixed bias of 0.30.
            legFL.xRot += pad - 0.30F * w; legFR.xRot -= pad + 0.30F * w;
            legBL.xRot -= pad - 0.30F * w; legBR.xRot += pad + 0.30F * w;
            tail.yRot += Mth.sin(time * 0.20F) * 0.30F * w;
            earL.xRot -= 0.4F * w; earR.xRot -= 0.4F * w;
        }
        // lay_flat
        w = smooth(e.act(10, pt));
        if (w > 0) {
            body.y += 3.2F * w;
            legFL.xRot -= 1.45F * w; legFR.xRot -= 1.45F * w;
            legBL.xRot += 1.45F * w; legBR.xRot += 1.45F * w;
            legFL.y -= 1.2F * w; legFR.y -= 1.2F * w;
            legBL.y -= 1.2F * w; legBR.y -= 1.2F * w;
            head.y += 1.0F * w; head.xRot += 0.1F * w;
            tail.yRot -= 1.2F * w; tail.xRot -= 0.3F * w; tail.y += 1.2F * w;
        }
        // head tilt left / right
        float tl = smooth(e.act(11, pt)), tr = smooth(e.act(12, pt));
        if (tl + tr > 0) {
            head.zRot += 0.42F * (tl - tr);
            earL.xRot += 0.20F * (tl + tr); earR.xRot += 0.20F * (tl + tr);
            earL.zRot += 0.15F * tr; earR.zRot -= 0.15F * tl;
        }
    }

    // Pose overrides for the pet variants; 0 and 4 keep the base pet pose.
    private void petVariants(KozEntity e, int pv, float w, float time) {
        // w is the full pet weight, so no variant pose is added when not petted.
        if (w <= 0) return;
        switch (pv) {
            // Kick 1.4 here, against 1.0 for the belly-up dance action.
            case 1: bellyUp(w, time, 1.4F); break; // belly-up with a stronger kick
            case 2: { // bop
                // The absolute sine gives two taps per sine period.
                float tap = Math.abs(Mth.sin(time * 0.42F));
                body.y -= tap * 2.6F * w;
                legFL.xRot -= tap * 0.6F * w; legFR.xRot -= tap * 0.6F * w;
                legBL.xRot += tap * 0.6F * w; legBR.xRot += tap * 0.6F * w;
                earL.zRot -= tap * 0.3F * w; earR.zRot += tap * 0.3F * w;
                tail.yRot += Mth.sin(time * 1.2F) * 0.6F * w; head.xRot -= 0.2F * w;
                break;
            }
            case 3: // sit upright, legs splayed
                // Variant 3 raises the body and splays the legs sideways with zRot.
                body.y += 2.2F * w;
                legFL.zRot -= 0.8F * w; legFR.zRot += 0.8F * w;
                legBL.zRot -= 0.8F * w; legBR.zRot += 0.8F * w;
                head.xRot -= 0.25F * w; head.zRot += Mth.sin(time * 0.12F) * 0.12F * w;
                earL.xRot -= 0.8F * w; earR.xRot -= 0.8F * w;
                tail.yRot += Mth.sin(time * 0.25F) * 0.3F * w;
                body.yScale -= 0.05F * w;
                break;
            default: break;
        }
    }

    /** Belly-up rest: the body rolled over, four paws waving in the air. */
    private void bellyUp(float w, float time, float kick) {
        // A roll of about 0.9 * pi (about 162 degrees) turns the body nearly upside down, with a
        // wobble of ±0.18.
        body.zRot += (Mth.PI * 0.9F + Mth.sin(time * 0.45F) * 0.18F) * w;
        body.y += 3.2F * w; head.zRot -= 0.9F * w; head.xRot -= 0.2F * w;
        // kick scales how far the paws paddle.
        float pad = Mth.sin(time * 1.3F) * 0.5F * kick * w;
        legFL.xRot += pad - 0.5F * w; legFR.xRot -= pad + 0.5F * w;
        legBL.xRot -= pad - 0.4F * w; legBR.xRot += pad + 0.4F * w;
        tail.yRot += Mth.sin(time * 0.5F) * 0.4F * w; earL.xRot -= 0.4F * w; earR.xRot -= 0.4F * w;
    }

    /** Spawn animation of a non-base spawn variant: starts curled, unfurls, plays the variant motion, ends with a shake. */
    private void formVariant(int sv, float age, float time) {
        // The unfurl starts at tick 4 for variant 3 and tick 10 for the others, and lasts 14
        // ticks. For example, variant 1 at age 17 gives (17 - 10) / 14 = 0.5, and smooth(0.5) =
        // 0.5.
        float unfurl = smooth(Mth.clamp((age - (sv == 3 ? 4.0F : 10.0F)) / 14.0F, 0, 1));
        float curl = 1.0F - unfurl; // pose fades out as it unfolds
        head.xRot += 0.5F * curl; head.y += 1.5F * curl; tail.yRot -= 1.6F * curl;
        earL.xRot -= 0.8F * curl; earR.xRot -= 0.8F * curl;
        legFL.xRot -= 1.3F * curl; legFR.xRot -= 1.3F * curl; legBL.xRot += 1.3F * curl; legBR.xRot += 1.3F * curl;
        switch (sv) {
            case 1: { // two eased full turns
                // Two full turns eased over the first 22 ticks.
                float spin = smooth(Mth.clamp(age / 22.0F, 0, 1));
                root.yRot += spin * Mth.TWO_PI * 2.0F;
                body.y += 3.0F * curl;
                break;
            }
            case 2: { // rises up, then stretches
                float rise = smooth(Mth.clamp((age - 2) / 16.0F, 0, 1));
                // Root starts 15 units down and eases back from tick 2 over 16 ticks.
                root.y += 15.0F * (1 - rise); // rises out of the ground
                body.y += 2.0F * curl;
                // The stretch bump runs from tick 22 to 36.
                float stretch = env(age, 22, 36);
                head.xRot -= 0.5F * stretch; body.xRot += 0.25F * stretch; legFL.xRot -= 0.9F * stretch; legFR.xRot -= 0.9F * stretch;
                break;
            }
            case 3: { // full flip in a small arc, then lands
                float flip = smooth(Mth.clamp(age / 13.0F, 0, 1));
                // One full turn about x over 13 ticks. The height follows a sine arc peaking at 4
                // units halfway through.
                root.xRot -= flip * Mth.TWO_PI; root.y -= 4.0F * Mth.sin(flip * Mth.PI);
                float land = env(age, 13, 20); body.y += 1.2F * land; legFL.xRot -= 0.3F * land; legFR.xRot -= 0.3F * land;
                break;
            }
            default: break;
        }
        // Every variant ends with a shake between ticks 28 and 38.
        float shake = env(age, 28, 38); body.zRot += Mth.sin(age * 2.6F) * 0.3F * shake; head.zRot -= Mth.sin(age * 2.6F) * 0.25F * shake;
    }

    /**
     * A half-sine bump that is 0 outside (a, bEnd) and peaks at 1 in the middle. For example,
     * env(29, 22, 36) = sin(0.5 * pi) = 1.
     */
    private static float env(float age, float a, float bEnd) { return (age <= a || age >= bEnd) ? 0.0F : Mth.sin((age - a) / (bEnd - a) * Mth.PI); }

    private void actions2(KozEntity e, float pt, float time) {
        // cur is compared below to play timed motion only while that action is the current one.
        float age = e.actionAge + pt; int cur = e.getAction();
        float w;
        // sprint (zoomies)
        w = smooth(e.act(13, pt));
        if (w > 0) {
            body.xRot += 0.30F * w; head.xRot += 0.35F * w;
            // Adding pi puts the front legs in opposite phase, and the -0.5 bias holds them
            // forward.
            legFL.xRot += (Mth.sin(time * 2.3F) * 0.9F - 0.5F) * w; legFR.xRot += (Mth.sin(time * 2.3F + Mth.PI) * 0.9F - 0.5F) * w;
            tail.xRot += 0.4F * w; tail.yRot += Mth.sin(time * 0.8F) * 0.4F * w;
            earL.xRot += 0.2F * w; earR.xRot += 0.2F * w;
        }
        // belly-up dance
        w = smooth(e.act(14, pt));
        // Same pose as petting variant 1, with kick 1.0.
        if (w > 0) bellyUp(w, time, 1.0F);
        // bouncing dance: sway, head roll, alternating ear flicks
        w = smooth(e.act(15, pt));
        if (w > 0) {
            float beat = Math.abs(Mth.sin(time * 0.4F));
            body.y -= beat * 1.6F * w;
            body.zRot += Mth.sin(time * 0.2F) * 0.2F * w; head.zRot += Mth.sin(time * 0.2F + 1) * 0.28F * w;
            // One ear flicks on the positive half of the beat and the other on the negative half,
            // so they alternate.
            earL.zRot -= Math.max(0, Mth.sin(time * 0.4F)) * 0.4F * w; earR.zRot += Math.max(0, -Mth.sin(time * 0.4F)) * 0.4F * w;
            tail.yRot += Mth.sin(time * 0.8F) * 0.6F * w;
            legFL.xRot += Mth.sin(time * 0.2F) * 0.4F * w; legFR.xRot -= Mth.sin(time * 0.2F) * 0.4F * w;
        }
        // head raised with a slow tilt, ears up, slow tail sway
        w = smooth(e.act(16, pt));
        if (w > 0) {
            head.xRot -= 0.25F * w; head.zRot += Mth.sin(time * 0.05F) * 0.22F * w;
            earL.xRot += 0.25F * w; earR.xRot += 0.25F * w;
            tail.yRot += Mth.sin(time * 0.12F) * 0.3F * w;
        }
        // front-right paw raised, head up and tilted, tail wag
        w = smooth(e.act(20, pt));
        if (w > 0) {
            head.xRot -= 0.45F * w; head.zRot += 0.22F * w;
            legFR.xRot -= (1.1F + Mth.sin(time * 0.6F) * 0.2F) * w;
            tail.yRot += Mth.sin(time * 1.3F) * 0.55F * w; earL.xRot += 0.2F * w; earR.xRot += 0.2F * w;
        }
        // head rolls in slow circles
        w = smooth(e.act(23, pt));
        if (w > 0) {
            head.zRot += Mth.sin(time * 0.32F) * 0.28F * w; head.xRot += Mth.cos(time * 0.32F) * 0.15F * w;
            body.zRot += Mth.sin(time * 0.32F + 1) * 0.08F * w; earL.zRot -= 0.3F * w; earR.zRot += 0.3F * w;
        }
        // hopping + tail wag
        w = smooth(e.act(17, pt));
        if (w > 0) {
            // A 16-tick hop cycle. At age 8, ph is 0.5 and hop is 1.
            float ph = (age % 16) / 16.0F, hop = cur == 17 ? Mth.sin(ph * Mth.PI) : 0;
            body.y -= hop * 3.2F * w;
            legFL.xRot -= hop * 0.7F * w; legFR.xRot -= hop * 0.7F * w;
            legBL.xRot += hop * 0.7F * w; legBR.xRot += hop * 0.7F * w;
            earL.zRot -= hop * 0.35F * w; earR.zRot += hop * 0.35F * w;
            tail.yRot += Mth.sin(time * 1.1F) * 0.5F * w;
        }
        // startle: short jump, ears flattened back
        w = smooth(e.act(18, pt));
        if (w > 0) {
            // A 12-tick bump that plays only while action 18 is current.
            float drop = cur == 18 ? env(age, 0, 12) : 0;
            body.y -= drop * 2.2F * 1.0F; body.xRot -= 0.3F * w; body.z += drop * 1.2F;
            earL.xRot -= 0.9F * w; earR.xRot -= 0.9F * w; tail.xRot += 0.6F * w;
            legFL.xRot -= 0.5F * w; legFR.xRot -= 0.5F * w; legBL.xRot += 0.4F * w; legBR.xRot += 0.4F * w;
        }
        // crouched and trembling, ears back
        w = smooth(e.act(19, pt));
        if (w > 0) {
            body.y += 1.3F * w; body.xRot += 0.12F * w; body.x += Mth.sin(time * 2.2F) * 0.08F * w;
            head.xRot += 0.18F * w; earL.xRot -= 0.8F * w; earR.xRot -= 0.8F * w; tail.xRot -= 0.35F * w;
        }
        // head lifts briefly
        w = smooth(e.act(24, pt));
        // The lift spans ticks 2 to 30 and plays only while action 24 is current.
        if (w > 0) { float lean = cur == 24 ? env(age, 2, 30) : 0; head.xRot -= 0.45F * lean; earL.xRot -= 0.35F * lean; earR.xRot -= 0.35F * lean; body.xRot -= 0.06F * lean; }
        // front low, rear up, tail lashing
        w = smooth(e.act(25, pt));
        if (w > 0) {
            body.xRot += 0.4F * w; body.y += 0.8F * w;
            legFL.xRot -= 1.15F * w; legFR.xRot -= 1.15F * w; legBL.xRot -= 0.4F * w; legBR.xRot -= 0.4F * w;
            head.xRot -= 0.55F * w; tail.xRot += 0.5F * w;
            tail.yRot += Mth.sin(time * 1.4F) * 0.6F * w;
        }
        // tail up, ears forward / ears flat, crouched
        w = smooth(Math.max(e.act(21, pt), e.act(22, pt))); if (w > 0) { tail.xRot += 0.35F * w; earL.xRot += 0.2F * w; earR.xRot += 0.2F * w; }
        w = smooth(e.act(28, pt)); if (w > 0) { head.xRot += 0.2F * w; body.y += 0.8F * w; earL.xRot -= 1.0F * w; earR.xRot -= 1.0F * w; tail.xRot -= 0.5F * w; }
        // spawn: variants play their own form; the base variant digs up out of the ground
        w = e.act(26, pt);
        int sv = e.getSpawnVariant();
        // A non-zero spawn variant plays formVariant while action 26 is current; otherwise the
        // base dig-up pose plays.
        if (cur == 26 && sv != 0) formVariant(sv, age, time);
        else if (cur == 26 || w > 0) {
            // fade is 1 only while action 26 is current. During a fade-out every term below is
            // multiplied by 0.
            float fade = cur == 26 ? 1.0F : 0.0F;
            // The rise starts at tick 5 and lasts 20 ticks. sink starts at 1, putting root 15
            // units down.
            float rise = smooth(Mth.clamp((age - 5) / 20.0F, 0, 1));
            float sink = (1 - rise) * fade; // deep in the ground, rising out
            root.y += 15.0F * sink; root.xRot -= 0.35F * sink;
            // Digging ramps in over ticks 3 to 7 and out over ticks 26 to 30.
            float dig = fade * Mth.clamp((age - 3) / 4F, 0, 1) * (1 - Mth.clamp((age - 26) / 4F, 0, 1));
            legFL.xRot += (Mth.sin(age * 1.9F) * 0.9F - 1.2F) * dig; legFR.xRot += (Mth.sin(age * 1.9F + Mth.PI) * 0.9F - 1.2F) * dig;
            head.xRot -= 0.3F * dig;
            earL.xRot -= 0.7F * sink; earR.xRot -= 0.7F * sink;
            // The closing shake spans ticks 27 to 38.
            float shake = fade * env(age, 27, 38);
            body.zRot += Mth.sin(age * 2.6F) * 0.35F * shake;
            head.zRot -= Mth.sin(age * 2.6F) * 0.3F * shake;
            earL.zRot -= Math.abs(Mth.sin(age * 2.6F)) * 0.4F * shake; earR.zRot += Math.abs(Mth.sin(age * 2.6F)) * 0.4F * shake;
        }
        // head dip
        w = smooth(Math.max(e.act(36, pt), e.act(37, pt)));
        if (w > 0) {
            // The dip bump spans ticks 0 to 16 for action 36 and 2 to 20 for action 37.
            float dip = cur == 36 ? env(age, 0, 16) : (cur == 37 ? env(age, 2, 20) : 0);
            head.xRot += 0.75F * dip; head.y += 1.6F * dip; head.z -= 0.8F * dip; body.xRot += 0.2F * dip;
            tail.yRot += Mth.sin(time * 0.9F) * 0.4F * w;
        }
        // admire
        w = smooth(e.act(38, pt));
        if (w > 0) {
            float sway = Mth.sin(time * 0.22F);
            body.zRot += sway * 0.22F * w; body.yRot += sway * 0.25F * w;
            head.zRot += (0.3F + sway * 0.15F) * w; head.xRot -= 0.15F * w;
            earL.xRot -= 0.4F * w; earR.xRot -= 0.4F * w;
            tail.yRot += (0.8F + sway * 0.4F) * w; tail.xRot += 0.2F * w;
        }
        // begging: head up, front-right paw lifting, tail wag
        w = smooth(e.act(39, pt));
        if (w > 0) {
            head.xRot -= 0.5F * w; head.zRot += Mth.sin(time * 0.08F) * 0.25F * w;
            tail.yRot += Mth.sin(time * 1.4F) * 0.6F * w;
            legFR.xRot -= Math.max(0, Mth.sin(time * 0.3F)) * 0.6F * w;
            earL.xRot += 0.25F * w; earR.xRot += 0.25F * w;
        }
        // roll onto the back, sprawl, roll back and shake
        if (cur == 40) {
            float roll = smooth(Mth.clamp(age / 11.0F, 0, 1)), back = smooth(Mth.clamp((age - 26) / 8.0F, 0, 1));
            // flip goes to -pi over the first 11 ticks, then returns to 0 over ticks 26 to 34.
            float flip = -Mth.PI * roll + Mth.PI * back; // roll over, then roll back
            // (1 - cos(flip)) / 2 reaches 1 when upside down, lowering the body by 3.2. The sine
            // term adds a brief arc during the first roll.
            body.xRot += flip; body.y += 3.2F * (1 - Mth.cos(flip)) * 0.5F - 2.5F * Mth.sin(roll * Mth.PI) * (1 - back);
            // The paws sprawl between ticks 9 and 30, and a shake follows from tick 33 to 40.
            float sprawl = env(age, 9, 30);
            legFL.xRot -= 0.8F * sprawl; legFR.xRot -= 0.5F * sprawl; legBL.xRot += 0.6F * sprawl; legBR.xRot += 0.9F * sprawl;
            head.zRot -= 0.5F * sprawl; tail.yRot += Mth.sin(time * 0.3F) * 0.3F * sprawl;
            float sh = env(age, 33, 40); body.zRot += Mth.sin(age * 2.6F) * 0.3F * sh;
        }
        // head tracks something overhead, crouches, then leaps at it
        w = smooth(e.act(41, pt));
        if (w > 0) {
            boolean active = cur == 41;
            // Tracking stops at tick 22, when the leap starts.
            float track = active ? (age < 22 ? 1.0F : 0.0F) : 0; // stop tracking at the leap
            head.xRot -= 0.55F * track * w; head.yRot += Mth.sin(age * 0.22F) * 0.45F * track * w;
            earL.xRot += 0.35F * w; earR.xRot += 0.35F * w;
            float crouch = active ? env(age, 16, 23) : 0; // ready crouch
            body.y += 1.4F * crouch; tail.yRot += Mth.sin(time * 1.5F) * 0.4F * crouch;
            float jump = active ? env(age, 22, 34) : 0;   // upward spring
            head.xRot -= 0.7F * jump; legFL.xRot -= 1.3F * jump; legFR.xRot -= 1.1F * jump;
            body.xRot -= 0.35F * jump;
            // The head tilt ramps in over ticks 34 to 38, after the jump bump ends.
            float after = active ? Mth.clamp((age - 22 - 12) / 4.0F, 0, 1) : 0; // then a slow head tilt
            head.zRot += 0.35F * after * Mth.sin(age * 0.2F);
        }
        // nose down, rear up, then a head shake
        w = smooth(e.act(42, pt));
        if (w > 0) {
            // plant holds at 1 until tick 16, then eases to 0 by tick 26.
            float plant = cur == 42 ? 1.0F - smooth(Mth.clamp((age - 16) / 10.0F, 0, 1)) : 0;
            body.xRot += 0.85F * plant; body.y += 1.2F * plant; head.xRot += 0.5F * plant;
            legBL.xRot += 0.55F * plant; legBR.xRot += 0.55F * plant; legFL.xRot -= 0.9F * plant; legFR.xRot -= 0.9F * plant;
            tail.xRot += 0.6F * plant; tail.yRot += Mth.sin(time * 1.2F) * 0.5F * plant;
            // The head shake spans ticks 24 to 32.
            float sh = cur == 42 ? env(age, 24, 32) : 0; head.zRot += Mth.sin(age * 2.8F) * 0.3F * sh;
        }
        // head shake side to side / head down, then a head toss
        w = smooth(e.act(43, pt));
        if (w > 0) { float sh = cur == 43 ? env(age, 0, 20) : 0; head.yRot += Mth.sin(age * 1.5F) * 0.4F * sh; body.yRot += 0.25F * w; earL.zRot -= 0.2F * w; earR.zRot += 0.2F * w; tail.yRot -= 0.3F * w; }
        w = smooth(e.act(44, pt));
        // The head stays down until tick 36 and eases up by tick 42, and then a toss plays from
        // tick 42 to 50.
        if (w > 0) { float down = cur == 44 ? 1.0F - smooth(Mth.clamp((age - 36) / 6.0F, 0, 1)) : 0; head.xRot += (0.55F + Mth.sin(age * 1.3F) * 0.08F) * down * w; head.y += 1.0F * down * w; float burp = cur == 44 ? env(age, 42, 50) : 0; head.xRot -= 0.35F * burp; tail.yRot += Mth.sin(time * 0.9F) * 0.4F * w; }
        // head flick, then looks up after 10 ticks
        w = smooth(e.act(45, pt));
        if (w > 0) {
            // The flick bump lasts 14 ticks, and look switches on after tick 10.
            float flick = cur == 45 ? env(age, 0, 14) : 0; float look = cur == 45 && age > 10 ? 1.0F : 0;
            // The flick pushes one way before tick 10 and twice as hard the other way after it.
            head.xRot += (age < 10 ? 0.4F : -0.8F) * flick * w - 0.5F * look * w;
            earL.xRot += 0.3F * w; earR.xRot += 0.3F * w; tail.yRot += Mth.sin(time * 1.2F) * 0.5F * w; legFL.xRot -= 0.3F * look * w;
        }
        // small ear / head / tail gestures
        w = smooth(e.act(46, pt));
        // Like the dance, the ears use opposite halves of the same sine, so they alternate.
        if (w > 0) { head.zRot += Mth.sin(time * 0.14F) * 0.4F * w; earL.zRot -= Math.max(0, Mth.sin(time * 0.14F)) * 0.3F * w; earR.zRot += Math.max(0, -Mth.sin(time * 0.14F)) * 0.3F * w; }
        w = smooth(e.act(47, pt));
        if (w > 0) { head.zRot += Mth.sin(time * 0.04F) * 0.2F * w; earL.xRot += 0.25F * w; earR.xRot += 0.25F * w; tail.yRot += Mth.sin(time * 0.1F) * 0.25F * w; }
        w = smooth(e.act(48, pt));
        if (w > 0) { head.xRot -= 0.3F * w; earL.xRot += 0.4F * w; earR.xRot += 0.4F * w; earL.zRot += 0.15F * w; earR.zRot -= 0.15F * w; tail.yRot += Mth.sin(time * 1.3F) * 0.55F * w; legFL.xRot -= 0.6F * w; }
        w = smooth(e.act(49, pt));
        if (w > 0) { tail.xRot += 0.55F * w; earL.xRot += 0.3F * w; earR.xRot += 0.3F * w; }
        w = smooth(e.act(50, pt));
        if (w > 0) { earL.xRot -= 1.0F * w; earR.xRot -= 1.0F * w; tail.xRot -= 0.8F * w; body.y += 0.8F * w; }
        // swipe (front-right paw sweep)
        w = smooth(e.act(30, pt));
        if (w > 0) {
            boolean active = cur == 30;
            // The raise (ticks 0 to 7) and the strike (ticks 5 to 11) overlap in ticks 5 to 7.
            float up = active ? env(age, 0, 7) : 0;
            float strike = active ? env(age, 5, 11) : 0;
            legFR.xRot -= (1.7F * up - 0.5F * strike) * w;
            legFR.zRot += 0.3F * up * w;
            body.xRot -= 0.2F * up * w; body.xRot += 0.15F * strike * w;
            head.xRot += 0.25F * strike * w;
            body.z -= 1.0F * strike * w; // lunge forward
            earL.xRot -= 0.6F * w; earR.xRot -= 0.6F * w;
        }
        // one full turn, tail tucked
        w = smooth(e.act(31, pt));
        if (w > 0) {
            // One full turn eased over ticks 4 to 12, while action 31 is current.
            if (cur == 31) root.yRot += smooth(Mth.clamp((age - 4) / 8.0F, 0, 1)) * Mth.TWO_PI;
            tail.xRot -= 0.3F * w; tail2.xRot -= 0.45F * w; tail3.xRot -= 0.45F * w;
            body.y += 0.8F * w; earL.xRot -= 0.5F * w; earR.xRot -= 0.5F * w;
        }
        // crouch, then spring
        w = smooth(e.act(32, pt));
        if (w > 0) {
            // The crouch holds while fading out or during the first 6 ticks, and then the spring
            // pose plays.
            boolean crouch = cur != 32 || age < 6;
            if (crouch) {
                body.y += 1.6F * w; body.xRot += 0.10F * w;
                earL.xRot -= 0.5F * w; earR.xRot -= 0.5F * w;
            } else {
                legFL.xRot -= 1.10F * w; legFR.xRot -= 1.10F * w;
                legBL.xRot += 1.10F * w; legBR.xRot += 1.10F * w;
                body.xRot -= 0.2F * w;
                earL.xRot -= 0.9F * w; earR.xRot -= 0.9F * w;
            }
        }
        // spit (head recoil at each of SPIT_FRAMES)
        w = smooth(e.act(33, pt));
        if (w > 0) {
            float recoil = 0;
            // Each frame in SPIT_FRAMES that has passed adds a decaying pulse, and the max keeps
            // the strongest. For example, 2 ticks after a frame the pulse is exp(-0.9), about
            // 0.41.
            if (cur == 33) for (int f : KozEntity.SPIT_FRAMES)
                if (age >= f) recoil = Math.max(recoil, (float) Math.exp(-(age - f) * 0.45F));
            head.xRot += (0.12F - 0.4F * recoil) * w;
            body.z += 0.6F * recoil * w;
            earL.xRot -= 0.5F * w; earR.xRot -= 0.5F * w;
        }
        // braced: head down, body back, ears flat
        w = smooth(e.act(34, pt));
        if (w > 0) {
            head.xRot += (0.10F + Mth.sin(time * 2.0F) * 0.03F) * w;
            head.z -= 0.8F * w;
            body.z += 0.8F * w; body.y += 0.6F * w;
            legFL.xRot -= 0.35F * w; legFR.xRot -= 0.35F * w;
            earL.xRot -= 0.8F * w; earR.xRot -= 0.8F * w;
            tail.xRot -= 0.3F * w;
        }
        // two full turns, body tilted
        w = smooth(e.act(35, pt));
        if (w > 0) {
            // Two turns eased over ticks 4 to 18, while action 35 is current.
            if (cur == 35) root.yRot += smooth(Mth.clamp((age - 4) / 14.0F, 0, 1)) * Mth.TWO_PI * 2.0F;
            body.zRot += 0.25F * w; body.y += 0.6F * w;
            tail.xRot -= 0.4F * w; tail2.xRot -= 0.4F * w;
            earL.xRot -= 0.9F * w; earR.xRot -= 0.9F * w;
        }
    }

    /**
     * Smoothstep 3x² - 2x³ maps 0 to 0, 0.25 to about 0.156, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends. Input outside 0 to 1 is not clamped here.
     */
    private static float smooth(float x) { return x * x * (3.0F - 2.0F * x); }
}

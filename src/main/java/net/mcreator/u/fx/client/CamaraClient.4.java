package net.mcreator.u.fx.client;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

    /** Render-side RNG for the grapple's cosmetic particles. */
    private static final RandomSource RND = RandomSource.create();
    /** Current aim point of each owner's hook, keyed by owner entity id. */
    static final Map<Integer, Vec3> HOOK_AIM = new HashMap<>();
    static Hook localHook;
    private static int watchAge = -1;

    // ── 🪝 the grappling hook: a visible, fired projectile ───────────────────────────────────
    static final class Hook extends Growth {
        final int owner, mode, target, travel;
        final boolean left;                  // which hand fired
        float endAt = -1;                    // when the retract starts
        boolean done, arrivedFx;             // arrivedFx: the one-shot arrival puff
        int decision;                        // set from state 4 (1) or state 11 (2)
        Vec3 sv;
        double len;
        boolean engaged, handed;
        Vec3 lastCenter;
        Vec3 lastSet = Vec3.ZERO, wallN = Vec3.ZERO;
        double catchStretch, pumpOffset, pumpTarget, lastBottom;
        boolean ballistic;
        int wallTicks, kickCd, attachedTicks;
        final Vector3f[] poly = CamaraRig.arr(32);

        Hook(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            // The direction vector carries packed integers, not a direction: owner id in x, mode
            // in y modulo 10, and target entity id in z. For example, y of 12 gives mode 2 fired
            // from the left hand.
            this.owner  = (int) Math.round(dir.x);
            this.mode   = (int) Math.round(dir.y) % 10;
            this.left   = dir.y >= 9.5;                 // dir.y of 10 and up marks the left hand
            this.target = (int) Math.round(dir.z);
            Entity owning = level.getEntity(owner);
            double dist = owning == null ? 8 : owning.getEyePosition().distanceTo(pos);
            // Flight time in ticks at roughly 7.5 blocks per tick, never under 2. For example, 20
            // blocks gives ceil(2.67) = 3 ticks, and an unknown owner falls back to 8 blocks,
            // which gives 2 ticks.
            this.travel = Math.max(2, (int) Math.ceil(dist / 7.5));
            // the tether: a main line + a thin vine twisting around it
            CamaraRig.Strand main = new CamaraRig.Strand(r, 26, 0.3f, 0.085f, 0.05f, 0);
            CamaraRig.Strand vine = new CamaraRig.Strand(r, 30, 0.3f, 0.035f, 0.025f, 1);
            for (CamaraRig.Strand tt : new CamaraRig.Strand[]{main, vine}) { tt.spring = false; tt.kink = 0.03f; tt.curl = 0; tt.flex = 0; strands.add(tt); }
            // the claw: 4 prongs at the tip (shaped in update())
            for (int i = 0; i < 4; i++) { CamaraRig.Strand c = new CamaraRig.Strand(r, 6, 0.09f, 0.05f, 0.015f, 0); c.spring = false; c.kink = 0.2f; strands.add(c); }
            // a mode 0 or 2 hook fired by the local player drives the swing
            Player mine = Minecraft.getInstance().player;
            if (mine != null && mine.getId() == owner && (mode == 0 || mode == 2)) localHook = this;
        }

        @Override void onState(int state, Vec3 at, Vec3 dir, ClientLevel level) {
            // Only the first state 0 records endAt, as an age relative to born, so repeated stop
            // states do not restart the retract.
            if (state == 4) decision = 1; else if (state == 11) decision = 2;
            else if (state == 0 && endAt < 0) { endAt = level.getGameTime() - born; done = true; }
        }

        /** Where the hook is stuck: a living target's interpolated body, else the fired position. */
        Vec3 anchor(ClientLevel level, float partial) {
            // A negative target means the hook is stuck in a block. A dead or missing target also
            // falls back to the fired position.
            if (target >= 0 && level.getEntity(target) instanceof LivingEntity le && le.isAlive())
                return new Vec3(Mth.lerp(partial, le.xo, le.getX()),
                    Mth.lerp(partial, le.yo, le.getY()) + le.getBbHeight() * 0.55,
                    Mth.lerp(partial, le.zo, le.getZ()));
            return pos;
        }

        /** The firing hand: the tracked hand position from GroundIdleFx when known, else an
         *  estimate from the body turn and the view direction. */
        static Vec3 hand(Entity e, float partial, boolean left) {
            Vec3 wa = GroundIdleFx.handWorld(e.getId(), left);
            if (wa != null) return wa;
            float yaw = ((e instanceof LivingEntity l) ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot)
                : e.getYRot()) * Mth.DEG_TO_RAD;
            // The right side for a body yaw. At yaw 0 the body faces +z and its right points to
            // -x.
            Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            Vec3 base = new Vec3(Mth.lerp(partial, e.xo, e.getX()),
                Mth.lerp(partial, e.yo, e.getY()) + 1.35, Mth.lerp(partial, e.zo, e.getZ()));
            return base.add(right.scale(left ? -0.36 : 0.36)).add(e.getViewVector(partial).scale(0.55));
        }

        // reused scratch vectors, so shaping the tether allocates nothing
        private final Vector3f D = new Vector3f(), N1 = new Vector3f(), N2 = new Vector3f(), TMP = new Vector3f();

        /**
         * The rope is sampled from the owner's hand to the anchor, shot out with a whip wave while
         * flying, then pulled back to the hand after the retract starts.
         * Returns false once the owner is gone, the retract has finished or the life cap is reached.
         */
        @Override boolean update(ClientLevel level, float age, float partial) {
            Entity owner = level.getEntity(this.owner);
            // The hook lives 6 ticks past the start of the retract, which allows for the 5-tick
            // retract. The 400 cap ends a hook that never gets a retract state.
            if (owner == null || owner.isRemoved() || (endAt >= 0 && age - endAt > 6) || age > 400) return false;
            Vec3 a = hand(owner, partial, left);
            Vec3 goal = anchor(level, partial);
            HOOK_AIM.put(this.owner, goal);
            this.ox = a.x; this.oy = a.y; this.oz = a.z; this.fx = 0; this.fz = 1;
            float shoot = CamaraRig.clamp01(age / travel);
            float flee  = endAt < 0 ? 0 : CamaraRig.sm((age - endAt) / 5f);
            float span  = shoot * (1 - flee);
            Vec3 tip = a.add(goal.subtract(a).scale(span));
            D.set((float) (goal.x - a.x), (float) (goal.y - a.y), (float) (goal.z - a.z));
            // The 0.01 floor avoids a divide by zero when the hand and the anchor coincide.
            float len = Math.max(0.01f, D.length()); D.div(len);
            // When the rope is vertical, the cross product with up vanishes, so any horizontal
            // axis is used instead.
            N1.set(D).cross(0, 1, 0); if (N1.lengthSquared() < 1e-4f) N1.set(1, 0, 0); N1.normalize();
            N2.set(D).cross(N1).normalize();
            // Amplitude is 0.35 at launch, falls to 0 on arrival, and rises to 0.25 during the
            // retract.
            float amp = (1 - shoot) * 0.35f + flee * 0.25f; // whip while flying + on the retract
            float L = len * span;

            CamaraRig.Strand main = strands.get(0), vine = strands.get(1);
            for (int i = 0; i < 32; i++) {
                // t * (1 - t) * 4 is 0 at both ends and 1 at the middle, so the whip never moves
                // the hand or the tip.
                float t = i / 31f, whip = amp * Mth.sin(t * 9 - age * 1.4f) * t * (1 - t) * 4;
                // Points are relative to the hand, which is written into ox/oy/oz above.
                poly[i].set(D).mul(t * L).fma(whip, N1);
            }
            main.L = Math.max(0.02f, CamaraRig.polyLen(poly, 32) / main.n);
            CamaraRig.resample(poly, 32, main.n, main.L, main.p);
            main.g = span > 0.02f ? 1 : 0;
            for (int i = 0; i < 32; i++) {
                // The vine circles the main line at a radius of 0.07 and spins over time.
                float t = i / 31f, twist = t * L * 4.5f + age * 0.3f;
                float whip = amp * Mth.sin(t * 9 - age * 1.4f) * t * (1 - t) * 4;
                poly[i].set(D).mul(t * L).fma(whip, N1).fma(Mth.cos(twist) * 0.07f, N1).fma(Mth.sin(twist) * 0.07f, N2);
            }
            vine.L = Math.max(0.02f, CamaraRig.polyLen(poly, 32) / vine.n);
            CamaraRig.resample(poly, 32, vine.n, vine.L, vine.p);
            vine.g = main.g;

            // the claw opens at the tip after arrival and closes on the retract (none in mode 3)
            float grip = mode == 3 ? 0 : CamaraRig.sm((age - travel) / 3f) * (1 - flee);
            Vector3f tipLoc = TMP.set((float) (tip.x - a.x), (float) (tip.y - a.y), (float) (tip.z - a.z));
            for (int i = 0; i < 4; i++) {
                CamaraRig.Strand c = strands.get(2 + i); float ang = i * Mth.HALF_PI + 0.4f;
                for (int j = 0; j <= c.n; j++) {
                    float t = j / (float) c.n, bow = 0.32f * Mth.sin(t * 2.4f);
                    c.p[j].set(tipLoc).fma(-0.3f * t * t, D) // pull back so they flare at the tip
                        .fma(Mth.cos(ang) * bow, N1).fma(Mth.sin(ang) * bow, N2);
                }
                c.L = 0.09f; c.g = grip;
            }
            this.glowK = 1.1f;
            return true;
        }

        @Override void tick(ClientLevel level, int age) {
            Entity owner = level.getEntity(this.owner);
            if (owner == null) return;
            Vec3 a = anchor(level, 0);
            // The arrival puff fires only once per hook, and never in mode 3.
            if (!arrivedFx && age >= travel && mode != 3) { // a burst of smoke where the hook lands
                arrivedFx = true;
                for (int i = 0; i < 8; i++) { CamaraClient.smoke(level, a, 0.5f); CamaraClient.ember(level, a, 0.05); }
            }
            // Embers appear only once the main strand's g is set, which needs span above 0.02.
            if (RND.nextInt(2) == 0 && strands.get(0).g > 0.0f) { // embers shedding off the tether
                CamaraRig.Strand t = strands.get(0); int j = RND.nextInt(t.n);
                CamaraClient.ember(level, world(t.p[j]), 0.02);
            }
        }
    }

    /**
     * One tick of the rope swing.
     *
     * @return 0 while grounded, 1 while still swinging or after a wall kick, 2 when the rope is released
     */
    private static int swing(LocalPlayer player, Hook camara, Vec3 anchor, boolean hookUp) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 chest = player.position().add(0, 1.0, 0);
        // Velocity is taken as the chest's actual displacement since the last tick, so collisions
        // and game physics are included. The first tick falls back to the motion vector.
        Vec3 prev = camara.lastCenter != null ? chest.subtract(camara.lastCenter) : player.getDeltaMovement();
        camara.lastCenter = chest;
        camara.attachedTicks++;
        if (camara.kickCd > 0) camara.kickCd--;
        if (camara.wallTicks > 0) camara.wallTicks--; // wall memory fades over ~5t
        // remember the wall we ran into, so a jump within a few ticks kicks off it
        if (player.horizontalCollision && camara.lastSet.horizontalDistanceSqr() > 0.0001) {
            Vec3 hd = new Vec3(camara.lastSet.x, 0, camara.lastSet.z).normalize();
            BlockHitResult hit = player.level().clip(new ClipContext(
                chest, chest.add(hd), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal()) {
                camara.wallN = new Vec3(hit.getDirection().getStepX(), 0, hit.getDirection().getStepZ());
                camara.wallTicks = 5;
            }
        }

        Vec3 to = chest.subtract(anchor);
        double dist = to.length();
        // On the first call len is 0, so it is set to the current distance, at least 2.
        if (camara.len <= 0) camara.len = Math.max(2, dist);

        // With watchAge below 0, the rope is released automatically after 3 attached ticks.
        boolean supUp = watchAge < 0 && camara.attachedTicks > 3;
        // The first two attached ticks ignore the hook key, so the press that fired the hook does
        // not release it at once.
        if ((hookUp && camara.attachedTicks > 2) || supUp) {
            // wall kick: cut the velocity into the wall, then push off it and up
            if (hookUp && camara.wallTicks > 0 && camara.kickCd == 0) {
                Vec3 wn = camara.wallN, push = prev;
                // The wall normal points out of the wall, so a negative dot product is motion into
                // it. That component is removed before pushing off.
                double into = push.dot(wn); if (into < 0) push = push.subtract(wn.scale(into)); // kill the slam
                push = push.scale(1.05).add(wn.scale(0.62)).add(0, 0.18, 0);
                player.setDeltaMovement(push);
                camara.lastSet = push; camara.kickCd = 8; camara.wallTicks = 0; camara.catchStretch = 0;
                player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.MANGROVE_ROOTS_STEP, SoundSource.PLAYERS, 1, 1.2f, false);
                return 1;
            }
            // release: an upward + forward boost, bigger in the sweet spot (rising at a moderate angle, fast)
            double spd = prev.length();
            double elev = spd > 1e-4 ? Mth.clamp(prev.y / spd, -1, 1) : 0; // vertical part of the direction
            double lift = Math.max(0, elev);
            // Sweet spot example: prev (0.4, 0.5, 0) gives speed 0.64 and elev 0.78, so flick is
            // set and the upward boost is 0.2 + 0.125 + 0.12 ≈ 0.445.
            boolean flick = prev.y > 0 && elev > 0.3 && elev < 0.8 && spd > 0.55; // sweet spot
            double hv = 0.2 + 0.16 * lift + (flick ? 0.12 : 0); // upward boost
            double ph = 0.1 + 0.12 * lift + (flick ? 0.18 : 0); // forward boost
            Vec3 flat = new Vec3(prev.x, 0, prev.z);
            Vec3 kick = new Vec3(prev.x, Math.max(0, prev.y) + hv, prev.z);
            if (flat.lengthSqr() > 0.01) kick = kick.add(flat.normalize().scale(ph));
            player.setDeltaMovement(kick);
            player.fallDistance = 0;
            if (flick) { // a snap sound + a small ember burst on the sweet spot
                player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8f, 1.5f, false);
                for (int i = 0; i < 6; i++) CamaraClient.ember((ClientLevel) player.level(), chest, 0.06);
            }
            return 2;
        }
        if (player.onGround()) return 0;

        // slack: above the anchor and not falling, fly free; otherwise take the slack in
        boolean slackNow = camara.len + camara.pumpOffset > dist + 0.02;
        // Once slack and above the anchor without falling, the player flies freely. The flag stays
        // set until the rope goes taut again.
        if (slackNow && chest.y > anchor.y - 0.3 && (prev.y > -0.05 || camara.ballistic)) camara.ballistic = true;
        else if (!slackNow) camara.ballistic = false;
        // Takes in slack at most 0.45 per tick, and never shorter than the current distance.
        if (slackNow && !camara.ballistic) camara.len = Math.max(dist - camara.pumpOffset, camara.len - 0.45);
        // shorten the rope when dropping onto ground below
        if (prev.y < 0 && chest.y < anchor.y
                && !player.level().noCollision(player, player.getBoundingBox().move(0, -1.1, 0)))
            camara.len = Math.max(1, camara.len - 0.1);
        double lenBefore = camara.len;
        boolean reeling = mc.options.keyShift.isDown() && camara.len > 2;
        if (reeling) camara.len = Math.max(2, camara.len - 0.28);
        // Straight down is used when the chest sits on the anchor.
        Vec3 radial = dist > 1e-6 ? to.scale(1 / dist) : new Vec3(0, -1, 0);
        // bottom is 1 straight below the anchor and 0 at or above its height.
        double bottom = Math.max(0, -radial.y); // 1 at the bottom of the arc
        Vec3 input = swingInput(player);
        Vec3 tangentVel = prev.subtract(radial.scale(prev.dot(radial)));
        // pumping: steering along the swing near the bottom shortens the rope a little
        boolean pumping = !reeling && !camara.ballistic && input.lengthSqr() > 0.01 && tangentVel.lengthSqr() > 0.04
            && input.normalize().dot(tangentVel.normalize()) > 0.35;
        // The gap between 0.8 and 0.9 keeps the pump target from flickering near the bottom of the
        // arc.
        if (pumping && bottom > 0.9) camara.pumpTarget = -0.9;
        else if (bottom < 0.8 || !pumping) camara.pumpTarget = 0;
        double pumpBefore = camara.pumpOffset;
        // The offset moves at most 0.07 per tick, so a full -0.9 pump takes about 13 ticks to
        // build.
        camara.pumpOffset += Mth.clamp(camara.pumpTarget - camara.pumpOffset, -0.07, 0.07);
        double freeLength = Math.max(1, camara.len + camara.pumpOffset);
        double freeBefore = Math.max(1, lenBefore + pumpBefore);
        double overrun = reeling ? 0.38 : 0.02;
        // If the player is already past the rope, the rope lengthens to meet them instead of
        // yanking them back, so len can grow here.
        if (dist > freeLength + overrun + camara.catchStretch) {
            freeLength = dist - overrun - camara.catchStretch;
            camara.len = freeLength - camara.pumpOffset;
        }
        prev = prev.add(0, -0.075, 0); // gravity
        if (input.lengthSqr() > 1e-6) {
            Vec3 tan = input.subtract(radial.scale(input.dot(radial)));
            if (tan.lengthSqr() > 1e-6) {
                // Steering acceleration is 0.006 at the sides and 0.024 at the bottom of the arc.
                double acc = 0.006 + 0.018000000000000002 * bottom * bottom * bottom;
                prev = prev.add(tan.normalize().scale(acc * Math.min(1.0, input.length())));
            }
        }
        prev = prev.scale(0.995);
        // holding forward turns the swing towards the look direction, faster near the bottom
        if (mc.options.keyUp.isDown() && !mc.options.keyDown.isDown() && !camara.ballistic
                && prev.horizontalDistanceSqr() > 0.09) {
            Vec3 look = player.getLookAngle();
            // The difference is wrapped to ±180 degrees. A look more than 150 degrees from the
            // motion does not turn the swing.
            double diff = Mth.wrapDegrees(Math.toDegrees(Math.atan2(look.z, look.x) - Math.atan2(prev.z, prev.x)));
            if (Math.abs(diff) < 150) {
                // Turns 1 degree per tick at the sides and up to 3.2 at the bottom.
                double max = 1 + 2.2 * bottom;
                double turn = Math.toRadians(Mth.clamp(diff, -max, max));
                double cos = Math.cos(turn), sin = Math.sin(turn);
                prev = new Vec3(prev.x * cos - prev.z * sin, prev.y, prev.x * sin + prev.z * cos);
            }
        }
        Vec3 wanted = chest.add(prev);
        boolean tension = wanted.distanceTo(anchor) > freeLength;
        // Counts as a catch only if the rope is taut against last tick's length too, so tautness
        // caused purely by this tick's reeling or pumping is not treated as a catch.
        boolean catchNow = !reeling && tension && wanted.distanceTo(anchor) > freeBefore + 0.0001;
        double outward = prev.dot(radial);
        // a hard catch lets the rope stretch a little
        if (catchNow && outward > 0.22 && camara.catchStretch < 0.01) {
            // Stretch grows with the outward speed but is capped at 5% of the rope. For example,
            // outward 0.5 gives (0.4) * 0.7 = 0.28, and on a 4-block rope that is capped to 0.2.
            camara.catchStretch = Math.min(freeLength * 0.05, (outward - 0.1) * 0.7);
            if (outward > 0.45) {
                player.level().playLocalSound(anchor.x, anchor.y, anchor.z, SoundEvents.MANGROVE_ROOTS_STEP,
                    SoundSource.PLAYERS, 0.6f + (float) Math.min(0.6, outward), 0.7f, false);
            }
        }
        double speedBefore = prev.length();
        Vec3 velBefore = prev;
        Vec3 predicted = constrainRope(wanted, anchor, freeLength + camara.catchStretch);
        // Stretch decays by 0.55 each tick and snaps to 0 below 0.005.
        camara.catchStretch *= 0.55;
        if (camara.catchStretch < 0.005) camara.catchStretch = 0;
        prev = predicted.subtract(chest);
        // give part of the speed lost on the catch back horizontally
        if (catchNow) {
            double after = prev.length();
            double loss = speedBefore - after;
            Vec3 hor = new Vec3(prev.x, 0, prev.z);
            if (after > 1e-6 && loss > 0.08 && hor.lengthSqr() > 1e-6) {
                // The refund is 85% of the lost speed on ropes of 3 blocks or more, and smaller on
                // shorter ropes.
                double keep = 0.85 * Math.min(1.0, freeLength / 3.0);
                Vec3 boost = hor.normalize().scale(loss * keep);
                if (Math.abs(prev.y) > 1e-6) boost = boost.add(0, Math.signum(prev.y) * loss * keep * 0.25, 0);
                prev = prev.add(boost);
            }
        }
        // catching a fast fall keeps most of the speed, turned along the swing
        if (catchNow && velBefore.y < -0.7 && speedBefore > 1.0) {
            double after = prev.length();
            double want = Math.min(3.0, speedBefore * 0.95);
            if (after > 0.0001 && want > after) {
                double rs = prev.dot(radial);
                Vec3 tg = prev.subtract(radial.scale(rs));
                double ts = tg.length();
                // Keeps the radial part and rescales only the tangential part so the total speed
                // equals want. The max(0, …) guards the case where the radial part alone already
                // exceeds want.
                if (ts > 0.0001) prev = radial.scale(rs).add(tg.scale(Math.sqrt(Math.max(0, want * want - rs * rs)) / ts));
            }
        }
        // a shorter rope swings faster
        if (camara.len < lenBefore - 1e-6 && tension) {
            // Shortening the rope speeds up the tangential motion, at most 3% per tick. For
            // example, 6 to 5 blocks gives 1.2^0.35 ≈ 1.066, which is capped to 1.03.
            double f = Math.min(1.03, Math.pow(lenBefore / Math.max(camara.len, 1.0), 0.35));
            double rs = prev.dot(radial);
            prev = radial.scale(rs).add(prev.subtract(radial.scale(rs)).scale(f));
        }
        if (camara.pumpOffset < pumpBefore - 1e-6 && !camara.ballistic && dist > freeLength - 0.05) {
            // The radius before this tick's pump step. For example, freeLength 4 with the offset
            // moving from -0.2 to -0.27 gives 4.07, so f ≈ 1.0175.
            double oldR = freeLength - (camara.pumpOffset - pumpBefore);
            double f = Math.min(1.025, oldR / Math.max(1.0, freeLength));
            double rs = prev.dot(radial);
            prev = radial.scale(rs).add(prev.subtract(radial.scale(rs)).scale(f));
        }
        double speed = prev.length();
        if (speed > 3.0) { prev = prev.scale(3.0 / speed); speed = 3.0; }
        // a swoosh when passing the bottom of the arc at speed
        if (camara.lastBottom > 0.95 && bottom < camara.lastBottom && speed > 0.9) {
            player.level().playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.35f + (float) Math.min(0.5, speed * 0.2), 0.6f, false);
        }
        camara.lastBottom = bottom;
        player.setDeltaMovement(prev);
        camara.lastSet = prev;
        player.fallDistance = 0;
        return 1;
    }
}

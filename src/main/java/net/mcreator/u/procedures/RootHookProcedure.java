/*
 * Throws a root hook and runs it as a per-tick Hook task under the PASSIVE_2 slot. togglePassive
 * aims once and picks one of four modes: anchor to a block, pull a small creature, go to a wide
 * creature, or miss. It then hands the Hook to CamaraCore.start, and the Hook's tick counts ticks
 * in t and acts only once t reaches the flight time. release() sets the Hook's released flag,
 * which only the block and go modes read. The id returned by CamaraCore.grow ties the hook to the
 * later state and link calls.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RootHookProcedure {
    public static final String SLOT = "PASSIVE_2";
    public static final int COOLDOWN = 12;
    public static final double RANGE = 30.0;
    public static final double SPEED = 7.5;
    public static final int PULL_MAX = 34;
    public static final int ENTITY_PULL = 12;
    public static final int SWING_MAX = 400;
    public static final double ARRIVE = 1.8;

    public static final int M_BLOCK = 0;
    public static final int M_PULL = 1;
    public static final int M_GO = 2;
    public static final int M_MISS = 3;

    public static final float DAMAGE = 3.0f;

    /**
     * Per-player throw counter keyed by UUID, whose parity picks the hand. The first throw makes
     * the count 1 (odd, so the right hand) and the second makes it 2 (left); entries persist, so
     * the alternation carries on across throws.
     */
    private static final Map<UUID, Integer> HAND = new HashMap<>();

    private RootHookProcedure() {
    }

    public static boolean busy(Player player) {
        return CamaraCore.busy(player, SLOT);
    }

    public static void release(ServerPlayer player) {
        if (CamaraCore.task(player, SLOT) instanceof Hook h) h.released = true;
    }

    public static void togglePassive(Entity entity) {
        // Returns silently for non-players, on the client, for dead players, while a hook is
        // already running, or when SkillUse denies the cast.
        if (!(entity instanceof Player p) || p.level().isClientSide() || !CamaraCore.alive(p)) return;
        if (busy(p) || !SkillUse.allow(p, "CAMARA", SLOT)) return;
        ServerLevel level = (ServerLevel) p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();

        BoltCore.Aim aim = BoltCore.aim(p, RANGE, 0.35);
        int mode;
        Vec3 anchor;
        LivingEntity target = null;
        if (aim != null && aim.entity() != null) {
            target = aim.entity();
            // Targets at least 1.6 blocks wide get M_GO instead of being pulled; the anchor sits
            // at 55% of the target's height.
            boolean big = target.getBbWidth() >= 1.6f;
            mode = big ? M_GO : M_PULL;
            anchor = target.position().add(0, target.getBbHeight() * 0.55, 0);
        } else {
            BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (bh.getType() == HitResult.Type.BLOCK) {
                mode = M_BLOCK;
                anchor = bh.getLocation();
            } else {
                mode = M_MISS;
                // With nothing hit, the hook still flies to a point 18 blocks along the look
                // vector.
                anchor = eye.add(look.scale(18));
            }
        }

        double dist = anchor.distanceTo(eye);
        // Flight time in ticks at SPEED blocks per tick, never under 2: a 30-block anchor gives
        // ceil(4.0) = 4, and a 5-block anchor gives ceil(0.67) = 1, which is raised to 2.
        int travel = Math.max(2, (int) Math.ceil(dist / SPEED));
        // Alternate left / right hand per throw so repeated fires read as two hands.
        boolean left = (HAND.merge(p.getUUID(), 1, Integer::sum) & 1) == 0;
        boolean over = p.getRandom().nextFloat() < 0.33f;
        int id = CamaraCore.grow(level, 10, anchor,
                new Vec3(p.getId(), mode + (left ? 10 : 0), target == null ? -1 : target.getId()));
        int pose = left ? (over ? 22 : 20)
                : (over ? 21 : 14);
        // The pose lasts the pull window for M_PULL and travel + 6 for a miss; block and go modes
        // use 999 because end() resets the pose to 0 when the hook finishes.
        CamaraCore.pose(p, pose, mode == M_PULL ? travel + ENTITY_PULL : (mode == M_MISS ? travel + 6 : 999));
        CamaraCore.sound(level, p.position(), SoundEvents.MANGROVE_ROOTS_BREAK, 1.0f, 1.4f);
        CamaraCore.sound(level, p.position(), SoundEvents.FISHING_BOBBER_THROW, 0.8f, 0.6f);
        // Only block hooks call startHold; every path that ends through end() calls endHold.
        if (mode == M_BLOCK) CamaraCore.startHold(p);
        CamaraCore.start(p, SLOT, new Hook(p, level, id, mode, anchor, target, travel, left));
    }

    static final class Hook implements CamaraCore.Task {
        final Player p;
        final ServerLevel level;
        final int id;
        final int mode;
        final int travel;
        final boolean left;
        final Vec3 anchor0;
        final LivingEntity target;
        int t;
        boolean released, hit, swing;
        boolean decided;

        Hook(Player p, ServerLevel level, int id, int mode, Vec3 anchor, LivingEntity target, int travel, boolean left) {
            this.p = p;
            this.level = level;
            this.id = id;
            this.mode = mode;
            this.anchor0 = anchor;
            this.target = target;
            this.travel = travel;
            this.left = left;
        }

        /**
         * Tracks a living target each tick so the anchor moves with it, and falls back to the
         * fixed aim point once the target is dead.
         */
        Vec3 anchor() {
            return target != null && target.isAlive()
                    ? target.position().add(0, target.getBbHeight() * 0.55, 0) : anchor0;
        }

        @Override
        public boolean tick() {
            // t is 1 on the first tick, and travel is at least 2, so the impact branch below runs
            // exactly once.
            t++;
            // On the player's death, stop() only clears the hook state; unlike end(), it leaves
            // the hold and the pose untouched.
            if (!CamaraCore.alive(p)) {
                stop();
                return false;
            }
            if (t < travel) return true; // hook flying toward the anchor
            if (t == travel) {
                // Impact: sound plus a brief hit effect.
                CamaraCore.sound(level, anchor(), SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 1.2f);
                if (mode != M_MISS) CamaraCore.hitFx(level, anchor(), p.getEyePosition().subtract(anchor()).normalize(), 0.8f);
            }
            switch (mode) {
                case M_MISS -> {
                    // A miss lingers four ticks after arrival, then ends.
                    if (t >= travel + 4) return end();
                }
                case M_PULL -> {
                    if (target == null || !target.isAlive()) return end();
                    if (!hit) {
                        hit = true;
                        // Damage, a 40-tick Slowness with amplifier 2, the link and the pose
                        // change are applied once, guarded by hit.
                        CamaraCore.hit(p, target, DAMAGE, Vec3.ZERO, 0, 0, 40);
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, false));
                        CamaraCore.link(level, id, target, 0);
                        CamaraCore.pose(p, left ? 23 : 15, 12);
                        CamaraCore.sound(level, target.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 0.6f, 1.4f);
                    }
                    // The pull destination is 1.6 blocks ahead of the player along the horizontal
                    // look direction and 0.4 blocks up.
                    Vec3 to = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(1.6))
                            .add(0, 0.4, 0).subtract(target.position());
                    double d = to.length();
                    if (d < 1.2 || t >= travel + ENTITY_PULL) return end();
                    // Speed grows with distance and is capped: d = 5 gives 0.45 + 0.9 = 1.35,
                    // while d = 10 would give 2.25 and is clamped to 1.5, plus 0.08 upward.
                    Vec3 v = to.normalize().scale(Math.min(1.5, 0.45 + d * 0.18)).add(0, 0.08, 0);
                    target.setDeltaMovement(v);
                    // hurtMarked makes the server send the new velocity to clients, and resetting
                    // fallDistance keeps the yank from adding fall damage.
                    target.hurtMarked = true;
                    target.fallDistance = 0;
                }
                default -> {
                    p.fallDistance = 0; // no fall damage while hooked
                    if (!decided) {
                        // Block hooks wait a couple ticks to see if the bind is still held -> swing, else reel in.
                        if (t < travel + 2 && mode == M_BLOCK) return true;
                        decided = true;
                        swing = mode == M_BLOCK && CamaraCore.held(p);
                        CamaraCore.state(level, id, anchor(), Vec3.ZERO, swing ? 11 : 4);
                        if (!swing) CamaraCore.endHold(p);
                    }
                    if (swing) {
                        // A swing lasts while the bind stays held, for up to SWING_MAX ticks after
                        // impact, or until release().
                        return (released || !CamaraCore.held(p) || t >= travel + SWING_MAX) ? end() : true;
                    }
                    // Reeling stops on release, PULL_MAX + 2 ticks after impact, or once the eye
                    // is within 2.4 blocks of the anchor.
                    return (released || t >= travel + PULL_MAX + 2 || p.getEyePosition().distanceTo(anchor()) < 2.4) ? end() : true;
                }
            }
            return true;
        }

        /**
         * Cleanup for normal endings: it ends the hold, clears the state and resets the pose, and
         * the false it returns ends the task.
         */
        private boolean end() {
            CamaraCore.endHold(p);
            CamaraCore.state(level, id, anchor(), Vec3.ZERO, 0);
            CamaraCore.pose(p, 0, 0);
            return false;
        }

        @Override
        public void stop() {
            CamaraCore.state(level, id, anchor(), Vec3.ZERO, 0);
        }
    }
}

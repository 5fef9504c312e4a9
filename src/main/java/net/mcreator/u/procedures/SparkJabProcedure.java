/*
 * Runs a two-phase dash-and-punch skill on the server tick. togglePassive checks the player,
 * stores a SparkState under the player's UUID in ACTIVE and starts the pose. Each server tick then
 * moves every state through dash until a target is punched or the dash runs out, and through zap
 * once punch sets zapAge to 0. A state is dropped when its owner is gone, dead, on another level
 * or no longer BOLTBINDER, when the dash ends empty, or when the zaps finish; server stop clears
 * the map.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Boltbinder passive 2: a short dash that punches the first target it reaches and shoves it
 * back, then four chain-zaps from the punching hand land on it every 3 ticks. Reset 5 s.
 */
public class SparkJabProcedure {

    /**
     * Slot name passed to SkillUse.allow together with the BOLTBINDER character.
     */
    public static final String SLOT = "PASSIVE_2";
    /** 5 s. */
    public static final int COOLDOWN = 100;

    /** The quick close. */
    public static final double DASH = 3.0;

    /**
     * Blocks per tick of dash velocity; with DASH 3.0 the dash needs ceil(3.0/0.75) = 4 ticks,
     * which sets both the pose length and the 6-tick age limit.
     */
    public static final double SPEED = 0.75;
    /**
     * Grows the dash sweep box on every side, and is the radius inside which near accepts a target
     * whatever its direction.
     */
    private static final double HIT_R = 1.0;
    private static final double END_REACH = 1.8;

// ---- the combo ----
    private static final float PUNCH_DMG = 5.0F;
    private static final float ZAP_DMG = 1.6F;
    private static final int ZAPS = 4;
    private static final int ZAP_EVERY = 3;
    private static final double PUSH = 1.9;
    private static final double LIFT = 0.38;

    private static final class SparkState {

        UUID owner;
        ServerLevel level;
        int age;
        Vec3 dir;
        Vec3 last;
        double traveled;
        boolean storm;
        LivingEntity target;
        /**
         * -1 marks the dash phase; punch sets it to 0 and zap counts up from there.
         */
        int zapAge = -1;
        int zaps;
    }

    /**
     * Holds one state per owner UUID, and busy reports a use as running while an entry exists.
     */
    private static final Map<UUID, SparkState> ACTIVE;

    static {
        NeoForge.EVENT_BUS.register(SparkJabProcedure.class);
        ACTIVE = new HashMap<>();
    }

    public static void togglePassive(Entity entityIn) {
        // Rejects non-players, the client side, dead or spectating players and owners already
        // mid-skill, all before the skill check.
        if (!(entityIn instanceof Player _pl && !_pl.level().isClientSide()) || !_pl.isAlive() || _pl.isSpectator() || busy(_pl))
            return;
        if (!SkillUse.allow(_pl, "BOLTBINDER", SLOT))
            return;
        SparkState s = new SparkState();
        s.owner = _pl.getUUID();
        s.level = (ServerLevel) _pl.level();
        // Storm is sampled once here and scales both punch and zap damage for the whole use.
        s.storm = BoltCore.storm(_pl);
        s.dir = _pl.getLookAngle().normalize();
        s.last = _pl.position();
        ACTIVE.put(_pl.getUUID(), s);
        // Pose lasts ceil(3.0/0.75) + 3 = 7 ticks, which outlasts the longest dash of 6 ticks.
        BoltCore.pose(_pl, 18, Mth.ceil(DASH / SPEED) + 3);
        BoltCore.crackle(_pl, 0.7f, 6);
        s.level.playSound(null, _pl.getX(), _pl.getY(), _pl.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, 1.3f);
    }

    public static boolean busy(Player p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        // Two phases: the dash until a target is punched, then the chain-zaps.
        Iterator<SparkState> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            SparkState s = it.next();
            Player p = s.level.getPlayerByUUID(s.owner);
            if (p == null || !p.isAlive() || p.level() != s.level || !"BOLTBINDER".equals(SkillUse.character(p))) {
                it.remove();
                continue;
            }
            // zapAge >= 0 selects the zap phase; either phase returning true ends the use.
            if ((s.zapAge >= 0 ? zap(s, p) : dash(s, p)))
                it.remove();
        }
    }

    /** Drives the dash forward; returns true when it ends without hitting anything. */
    private static boolean dash(SparkState s, Player p) {
        s.age++;
        // Fall distance is cleared on every dash tick, so falling during the dash adds no fall
        // damage.
        p.resetFallDistance();
        // Count the distance actually moved since last tick; a stall ends the dash.
        if (s.age > 1) {
            double moved = p.position().distanceTo(s.last);
            s.traveled += moved;
            // From the third tick on, moving less than 0.225 blocks (for example against a wall)
            // forces traveled to DASH so the dash ends this tick.
            if (moved < SPEED * 0.3 && s.age > 2)
                s.traveled = DASH;
        }
        s.last = p.position();
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : s.level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().expandTowards(s.dir.scale(SPEED)).inflate(HIT_R), e -> BoltCore.valid(p, e))) {
            double d = e.distanceToSqr(p);
            if (d < best) {
                best = d;
                hit = e;
            }
        }
        // Ends on reaching 3.0 blocks, with 0.001 slack for rounding, or after age 6 even if the
        // distance never adds up.
        boolean end = s.traveled >= DASH - 0.001 || s.age > Mth.ceil(DASH / SPEED) + 2;
        if (hit == null && end)
            hit = near(s.level, p, s.dir);
        if (hit != null) {
            punch(s, p, hit);
            // Returning false keeps the state, which punch has just switched to the zap phase.
            return false;
        }
        if (end) {
            // On a miss the player keeps a small 0.2 drift and the pose is cleared.
            p.setDeltaMovement(s.dir.scale(0.2));
            p.hurtMarked = true;
            BoltCore.pose(p, 0, 0);
            return true;
        }
        // Speed is capped at the distance left; traveled 2.5 gives 0.5 this tick, so the dash
        // stops near 3.0.
        p.setDeltaMovement(s.dir.scale(Math.min(SPEED, DASH - s.traveled)));
        // hurtMarked makes the server send the new velocity to the client.
        p.hurtMarked = true;
        return false;
    }

    /** Nearest valid target within END_REACH that lies ahead of the dash or is very close. */
    private static LivingEntity near(ServerLevel level, Player p, Vec3 dir) {
        LivingEntity best = null;
        double bd = END_REACH * END_REACH;
        Vec3 c = BoltCore.chest(p);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(END_REACH), e -> BoltCore.valid(p, e))) {
            Vec3 off = BoltCore.chest(e).subtract(c);
            double d = off.lengthSqr();
            // Within 1.0 block any direction counts; out to 1.8 the chest-to-chest direction must
            // have a dot above 0.3 with the dash direction; the closest qualifying entity wins.
            if (d < bd && (d < HIT_R * HIT_R || off.normalize().dot(dir) > 0.3)) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    private static void punch(SparkState s, Player p, LivingEntity t) {
        ServerLevel level = s.level;
        p.setDeltaMovement(s.dir.scale(0.1));
        p.hurtMarked = true;
        // Clearing invulnerability frames lets the punch land on a target hit just before; each
        // zap does the same.
        t.invulnerableTime = 0;
        // Deals 5.0 damage, or 6.0 in storm.
        t.hurt(level.damageSources().playerAttack(p), PUNCH_DMG * (s.storm ? 1.2f : 1.0f));
        Vec3 back = t.position().subtract(p.position());
        // Pushes from player toward target; if they overlap, under 0.01 block apart, the player's
        // forward is used because the offset has no usable direction.
        BoltCore.knock(t, back.lengthSqr() < 1.0E-4 ? BoltCore.forward(p) : back, PUSH, LIFT);
        level.playSound(null, t.getX(), t.getY(), t.getZ(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.2f, 0.8f);
        level.playSound(null, t.getX(), t.getY(), t.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0f, 0.7f);
        s.target = t;
        s.zapAge = 0;
        // Pose for the zap phase.
        BoltCore.pose(p, 19, 18);
    }

    private static boolean zap(SparkState s, Player p) {
        s.zapAge++;
        LivingEntity t = s.target;
        if (t == null || !t.isAlive() || s.zaps >= ZAPS)
            return s.zapAge > 6 || s.zaps >= ZAPS;
        // Zaps land at zapAge 1, 4, 7 and 10, nine ticks from first to last.
        if (s.zapAge % ZAP_EVERY != 1)
            return false;
        s.zaps++;
        // Every arc starts at the punching hand.
        Vec3 fist = fist(p);
        Vec3 to = BoltCore.chest(t);
        // A target more than 16 blocks from the fist ends the combo; that zap is counted but deals
        // nothing.
        if (fist.distanceTo(to) > 16.0)
            return true;
        BoltCore.arc(s.level, fist, to, BoltCore.nextSeed(), 12 | (s.storm ? 1 : 0), 1, 0);
        t.invulnerableTime = 0;
        // Deals 1.6 damage, or 2.0 in storm, with the fist-to-target offset passed along.
        BoltCore.hit(s.level, p, t, ZAP_DMG * (s.storm ? 1.25f : 1.0f), 20, to.subtract(fist), 0.12, 0.02);
        if (LiveWireProcedure.isOn(p))
            LiveWireProcedure.electrify(s.level, p, t, 0f); // Live Wire: the hand is a live end too
        return false;
    }

    /** The punching hand, in world: shoulder side by main hand, a fist-length forward. */
    public static Vec3 fist(Player p) {
        // Offset 0.3 along the player's right vector, or -0.3 when mainRight is false, then 0.35
        // below the eyes and 0.75 along the look.
        Vec3 side = BoltCore.right(p).scale(BoltCore.mainRight(p) ? 0.3 : -0.3);
        return p.getEyePosition().add(side).add(0, -0.35, 0).add(p.getLookAngle().scale(0.75));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }
}

/*
 * Runs a server-side skill that launches one homing projectile per player and keeps each one in a
 * static map keyed by the owner's UUID. Each server tick, onServerTick calls tick, which moves the
 * projectile through a small state machine: FLY goes straight and reflects off blocks, DIVE steers
 * at a target, LOOP swings back around, and OUT slows to a stop. After movement, damage sweeps the
 * segment travelled since the last tick and applies hits. State changes made through setState
 * reset the state's age and send a packed code to clients through SkillFx. end sends the closing
 * effect and sound, while the caller removes the map entry.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PrismHornetProcedure {
    public static final String CHARACTER = "HELIOSERA";
    public static final String SLOT = "SKILL_6";

    /**
     * Distances in blocks: SEEK is the search radius while flying, CHAIN the retarget radius,
     * LEASH the furthest the projectile may get from its owner, AIM_RANGE the crosshair ray
     * length, and AIM_PAD the padding added to entity boxes for crosshair picking.
     */
    private static final double SEEK = 10;
    private static final double CHAIN = 12;
    private static final double LEASH = 48;
    private static final double AIM_RANGE = 40;
    private static final double AIM_PAD = 0.6;

    /**
     * Tick limits: FLY_SEG_MAX is the flight time allowed without a bounce, DIVE_MAX forces a dive
     * to end, and LOOP_MIN/LOOP_MAX bound a loop. SKIN is how far a bounce point is pushed off the
     * block face so the next clip does not start inside it.
     */
    private static final int FLY_SEG_MAX = 30;
    private static final int DIVE_MAX = 24;
    private static final int LOOP_MIN = 3;
    private static final int LOOP_MAX = 22;
    private static final double SKIN = 0.08;

    private static final float DAMAGE = 2.5f;
    private static final float LAST_DAMAGE = 4.0f;
    /**
     * HIT_CD is the per-entity gap in ticks between hits, LIFE the total lifetime in ticks, and
     * THROW the number of early ticks for which throwing() reports true.
     */
    private static final int HIT_CD = 5;
    private static final int LIFE = 260;
    public static final int COOLDOWN = 240;
    private static final int THROW = 5;

    /**
     * Holds at most one projectile per player, because togglePassive returns early when an entry
     * already exists.
     */
    private static final Map<UUID, Hornet> ACTIVE = new HashMap<>();
    /**
     * Wraps after 4000, so the id always fits in the 12 bits that code packs.
     */
    private static int nextId = 1;

    static {
        // The handlers are registered when the class is first initialized, so ticking starts only
        // after some code touches this class.
        NeoForge.EVENT_BUS.register(PrismHornetProcedure.class);
    }

    /**
     * Only launches: it returns early if the player already has a projectile, so it never cancels
     * one. It is rejected on the client, for spectators or dead players, and when SkillUse.allow
     * denies the slot.
     */
    public static void togglePassive(Entity entityIn) {
        if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive()) return;
        if (player.level().isClientSide() || ACTIVE.containsKey(player.getUUID())) return;
        if (!SkillUse.allow(player, CHARACTER, SLOT)) return;

        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // Horizontal right-hand vector for the yaw. At yaw 0 the look direction is +Z and this
        // gives (-1, 0, 0).
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));

        // Spawns the projectile 0.3 to the right, 0.25 down and 0.6 forward of the eye. If a block
        // lies between the eye and that point, the next line falls back to the eye.
        Vec3 start = eye.add(right.scale(0.3)).add(0, -0.25, 0).add(look.scale(0.6));
        if (clip(level, eye, start).getType() == HitResult.Type.BLOCK) start = eye;
        BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(64)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double aimDist = aim.getType() == HitResult.Type.MISS ? 64 : aim.getLocation().distanceTo(eye);
        // Aims from the offset start toward the point the crosshair hits, at least 3 blocks out.
        // With a wall 1 block away, it still aims 3 blocks ahead, which avoids a steep sideways
        // heading.
        Vec3 dir = eye.add(look.scale(Math.max(3, aimDist))).subtract(start).normalize();

        Hornet h = new Hornet();
        h.id = nextId++;
        if (nextId > 4000) nextId = 1;
        h.level = level;
        h.owner = player.getUUID();
        h.ownerId = player.getId();
        // Mixes id and game time into the seed. h.seed (0–15) then picks the dive aim and the loop
        // angle.
        h.rnd.setSeed((long) h.id * 9173L + level.getGameTime());
        h.seed = h.rnd.nextInt(16);
        h.m = new PrismSwarmProcedure.Mot(start, dir.scale(FLY_V));
        h.m.state = FLY;
        h.prev = start;
        ACTIVE.put(player.getUUID(), h);

        SkillFx.play(level, (byte) -49, start, h.m.vel, h.id, player.getId());
        player.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.1f, 1.5f);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.6f, 1.7f);

        // Checked after the projectile is registered. If the crosshair is on a valid entity, FLY
        // is skipped and the dive starts at once; setState also syncs clients.
        LivingEntity t = crosshair(player);
        if (t != null) {
            h.target = t.getId();
            h.chain = true;
            setState(h, DIVE);
        }
    }

    public static boolean active(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static boolean throwing(Player player) {
        Hornet h = ACTIVE.get(player.getUUID());
        return h != null && h.age < THROW;
    }

    /**
     * States are small ints so that they fit the 3-bit state field in code.
     */
    public static final int FLY = 0;
    public static final int DIVE = 1;
    public static final int LOOP = 2;
    public static final int OUT = 3;

    public static final float SIZE = 0.78f;
    public static final double FLY_V = 2.0;

    public static final double DIVE_V = 2.5;
    public static final double DIVE_ACC = 0.35;
    public static final double DIVE_LAT = 0.55;

    public static final double LOOP_V = 1.05;
    public static final double LOOP_ACC = 0.30;
    public static final double LOOP_LAT = 0.34;
    public static final double LOOP_R = 2.4;

    public static final int OUT_TICKS = 6;

    public static final int MAX_HITS = 8;

    public static final int MAX_BOUNCES = 4;

    private static BlockHitResult clip(Level level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /**
     * Tests the point against the block's actual collision boxes, not its whole cell. A point in
     * the open half of a slab therefore counts as outside.
     */
    private static boolean inside(Level level, Vec3 p) {
        BlockPos bp = BlockPos.containing(p);
        VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
        if (shape.isEmpty()) return false;
        for (AABB box : shape.toAabbs())
            if (box.move(bp).contains(p)) return true;
        return false;
    }

    /**
     * prev is the position at the start of the tick and is used for the hit sweep. segAge counts
     * FLY ticks since the last bounce. hitAt maps entity id to the age at its last hit. hits is
     * the total across all entities.
     */
    private static final class Hornet {
        int id;
        int ownerId;
        ServerLevel level;
        UUID owner;
        PrismSwarmProcedure.Mot m;
        int target = -1;
        int seed;
        int hits;
        int age;
        int bounces;
        int segAge;
        int passes;
        int lastSound = -1;
        boolean chain;
        final Map<Integer, Integer> hitAt = new HashMap<>();
        Vec3 prev;
        final Random rnd = new Random();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Hornet> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            // tick returns true only after it has already called end, so removing through the
            // iterator just drops the entry.
            if (tick(it.next())) it.remove();
        }
    }

    private static boolean tick(Hornet h) {
        ServerLevel level = h.level;
        h.age++;
        // Ends silently (reason 0) if the owner is gone, dead, in another level, no longer this
        // character, or if the projectile's chunk is unloaded.
        Player owner = level.getPlayerByUUID(h.owner);
        if (owner == null || !owner.isAlive() || owner.level() != level || !CHARACTER.equals(SkillUse.character(owner))
                || !level.hasChunkAt(BlockPos.containing(h.m.pos))) {
            end(h, 0);
            return true;
        }
        // The leash is compared squared: 48 × 48 = 2304.
        if (h.age > LIFE || h.m.pos.distanceToSqr(owner.position()) > LEASH * LEASH) {
            end(h, 0);
            return true;
        }

        PrismSwarmProcedure.Mot m = h.m;
        // Recorded before any movement, so damage sweeps exactly this tick's path.
        h.prev = m.pos;
        switch (m.state) {
            // Each bounce resets segAge and syncs. The fifth bounce (bounces becomes 5, which is
            // more than MAX_BOUNCES 4) ends with reason 1. Thirty-one ticks without a bounce end
            // silently. Seeking still runs on a tick that bounced.
            case FLY -> {
                Vec3 b = fly(level, m);
                h.segAge++;
                if (b != null) {
                    h.bounces++;
                    h.segAge = 0;
                    if (h.bounces > MAX_BOUNCES) {
                        m.pos = b;
                        end(h, 1);
                        return true;
                    }
                    level.playSound(null, b.x, b.y, b.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0f, 1.5f + h.rnd.nextFloat() * 0.3f);
                    level.playSound(null, b.x, b.y, b.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 0.35f, 1.9f);
                    sync(h);
                } else if (h.segAge > FLY_SEG_MAX) {
                    end(h, 0);
                    return true;
                }
                LivingEntity t = seek(h, owner);
                if (t != null) {
                    h.target = t.getId();
                    h.chain = true;
                    setState(h, DIVE);
                }
            }
            case DIVE -> {
                LivingEntity t = target(h, owner);
                if (t == null) {
                    lost(h, owner);
                    // break leaves the switch, so damage still runs after retargeting.
                    break;
                }
                // Each dive aims at a point chosen by seed and hit count. The dive ends through
                // afterPass once the aim point is passed or after DIVE_MAX ticks.
                Vec3 aim = PrismSwarmProcedure.aimPoint(t, h.seed, h.hits);
                PrismSwarmProcedure.stepSteer(level, m, aim, DIVE_V, DIVE_ACC, DIVE_LAT, true);
                if (PrismSwarmProcedure.passed(m, aim) || m.stateAge > DIVE_MAX) afterPass(h, owner, t);
            }
            case LOOP -> {
                LivingEntity t = target(h, owner);
                if (t == null) {
                    lost(h, owner);
                    break;
                }
                PrismSwarmProcedure.stepSteer(level, m, loopGoal(t, h.seed, h.passes, h.chain), LOOP_V, LOOP_ACC, LOOP_LAT, false);
                Vec3 to = t.getBoundingBox().getCenter().subtract(m.pos);
                double dist = to.length();
                // Facing means the heading is within about 37° of the target centre (dot 0.80)
                // when chaining, or about 26° (0.90) when circling the same target. The dist > 1.2
                // check excludes positions already overlapping the target.
                boolean facing = dist > 1.2 && m.vel.lengthSqr() > 1.0e-6 && to.scale(1.0 / dist).dot(m.vel.normalize()) > (h.chain ? 0.80 : 0.90);
                // A new dive starts once facing after at least LOOP_MIN ticks, or is forced after
                // LOOP_MAX. A fresh seed gives it a new aim point.
                if ((m.stateAge >= LOOP_MIN && facing) || m.stateAge > LOOP_MAX) {
                    h.seed = h.rnd.nextInt(16);
                    setState(h, DIVE);
                    whoosh(h, m.pos);
                }
            }
            case OUT -> {
                // Speed decays by 0.82 per tick, so 2.0 becomes 1.64, then about 1.34. The
                // projectile ends when stateAge reaches OUT_TICKS.
                m.vel = m.vel.scale(0.82);
                PrismSwarmProcedure.move(level, m);
                m.stateAge++;
                if (m.stateAge >= OUT_TICKS) {
                    end(h, 0);
                    return true;
                }
            }
            default -> {
            }
        }

        // Runs for every state that did not end this tick; damage itself skips OUT.
        damage(h, owner);
        return false;
    }

    private static void whoosh(Hornet h, Vec3 at) {
        // Plays on only half of the calls.
        if (h.rnd.nextInt(2) != 0) return;
        h.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS,
                0.35f, 1.6f + h.rnd.nextFloat() * 0.4f);
    }

    // Moves straight ahead, reflecting off a block face; returns the bounce point or null if nothing was hit.
    public static Vec3 fly(Level level, PrismSwarmProcedure.Mot m) {
        m.stateAge++;
        Vec3 to = m.pos.add(m.vel);
        // When the projectile is already embedded, it moves without clipping so it can leave
        // instead of reflecting off the block it is inside.
        if (inside(level, m.pos)) {
            m.pos = to;
            return null;
        }
        BlockHitResult h = clip(level, m.pos, to);
        if (h.getType() != HitResult.Type.BLOCK) {
            m.pos = to;
            return null;
        }
        Vec3 n = Vec3.atLowerCornerOf(h.getDirection().getNormal());
        Vec3 at = h.getLocation().add(n.scale(SKIN));
        // rest is the travel left past the hit point. It is replayed along the reflected
        // direction; if that second leg meets another face, it stops there, pushed out by SKIN,
        // without a second reflection.
        double rest = to.distanceTo(h.getLocation());
        // Reflection v − 2(v·n)n. For example, v = (1, 0, 0) hitting a face with n = (−1, 0, 0)
        // gives v·n = −1, so v becomes (−1, 0, 0).
        m.vel = m.vel.subtract(n.scale(2.0 * m.vel.dot(n)));
        m.speed = m.vel.length();
        Vec3 to2 = at.add(m.vel.normalize().scale(rest));
        BlockHitResult h2 = clip(level, at, to2);
        m.pos = h2.getType() == HitResult.Type.BLOCK
                ? h2.getLocation().add(Vec3.atLowerCornerOf(h2.getDirection().getNormal()).scale(SKIN))
                : to2;
        return h.getLocation();
    }

    public static Vec3 loopGoal(Entity t, int seed, int passes, boolean chain) {
        AABB bb = t.getBoundingBox();
        Vec3 c = bb.getCenter();
        // A chained target is approached straight at its centre. Otherwise the goal is a point on
        // a ring around the target.
        if (chain) return c;
        // Masks passes to the same 4 bits that code sends.
        passes &= 15;
        double ang = seed * (float) (Math.PI / 8) + passes * 2.35;
        // The ring radius is LOOP_R plus half the wider horizontal size. For a 0.6-wide, 1.95-tall
        // box with seed 0 and passes 1: r = 2.7, angle 2.35 rad, offset ≈ (−1.90, 0.29, 1.92).
        double r = LOOP_R + Math.max(bb.getXsize(), bb.getZsize()) * 0.5;
        double y = bb.getYsize() * (0.15 * Math.sin(passes * 1.7 + seed));
        return c.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
    }

    /**
     * Prefers another valid, visible entity within CHAIN of the current one; otherwise it keeps
     * circling the current one with chain off.
     */
    private static void afterPass(Hornet h, Player owner, LivingEntity cur) {
        if (h.m.state == OUT) return;
        h.passes++;
        LivingEntity next = nearestOther(h, owner, cur);
        if (next != null) {
            h.target = next.getId();
            h.chain = true;
        } else {
            h.target = cur.getId();
            h.chain = false;
        }
        setState(h, LOOP);
    }

    private static void lost(Hornet h, Player owner) {
        LivingEntity next = nearestOther(h, owner, null);
        if (next != null) {
            h.target = next.getId();
            h.chain = true;
            setState(h, LOOP);
            return;
        }
        // With no target, flight resumes along the current heading at FLY_V. It falls back to the
        // owner's look direction when nearly stopped, and segAge resets to give a full flight
        // window.
        h.target = -1;
        Vec3 v = h.m.vel.lengthSqr() > 1.0e-4 ? h.m.vel.normalize() : owner.getLookAngle();
        h.m.vel = v.scale(FLY_V);
        h.m.speed = FLY_V;
        h.segAge = 0;
        setState(h, FLY);
    }

    // Packs id, passes, chain flag, state and seed into one int for the client effect.
    public static int code(int id, int passes, boolean chain, int state, int seed) {
        // Bits 12–23 hold the id, 8–11 passes, 7 chain, 4–6 state, and 0–3 seed. For id 5, passes
        // 2, chain true, LOOP, seed 9: 20480 | 512 | 128 | 32 | 9 = 21161.
        return ((id & 0xFFF) << 12) | ((passes & 15) << 8) | ((chain ? 1 : 0) << 7) | ((state & 7) << 4) | (seed & 15);
    }

    /**
     * Resets stateAge and armed, so each state's timers start from zero, then notifies clients.
     */
    private static void setState(Hornet h, int state) {
        h.m.state = state;
        h.m.stateAge = 0;
        h.m.armed = false;
        sync(h);
    }

    private static void sync(Hornet h) {
        SkillFx.play(h.level, (byte) -50, h.m.pos, h.m.vel,
                code(h.id, h.passes, h.chain, h.m.state, h.seed), h.target);
    }

    /**
     * Skips OUT and near-zero movement. A 0.4-inflated sweep box gathers candidates, then each
     * entity box inflated by 0.2 must contain an endpoint or be crossed by the segment.
     */
    private static void damage(Hornet h, Player owner) {
        PrismSwarmProcedure.Mot m = h.m;
        if (m.state == OUT || m.pos.distanceToSqr(h.prev) < 1.0e-6) return;
        AABB sweep = new AABB(h.prev, m.pos).inflate(0.4);
        for (LivingEntity e : h.level.getEntitiesOfClass(LivingEntity.class, sweep, e -> valid(owner, e))) {
            AABB bb = e.getBoundingBox().inflate(0.2);
            if (!bb.contains(h.prev) && !bb.contains(m.pos)
                    && bb.clip(h.prev, m.pos).isEmpty()) continue;
            Integer last = h.hitAt.get(e.getId());
            if (last != null && h.age - last < HIT_CD) continue;
            h.hitAt.put(e.getId(), h.age);

            h.hits++;
            boolean fin = h.hits >= MAX_HITS;

            // Clearing invulnerableTime lets hits land inside the usual invulnerability window;
            // HIT_CD limits repeats per entity instead.
            e.invulnerableTime = 0;
            e.hurt(h.level.damageSources().thrown(owner, owner), fin ? LAST_DAMAGE : DAMAGE);
            Vec3 push = m.vel.lengthSqr() > 1.0e-6 ? m.vel.normalize().scale(fin ? 0.35 : 0.06) : Vec3.ZERO;
            // Knockback is scaled by one minus resistance, clamped to 0–1, so a fully resistant
            // entity gets no push.
            double res = 1.0 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            e.setDeltaMovement(e.getDeltaMovement().add(push.x * res, fin ? 0.12 * res : 0, push.z * res));
            e.hurtMarked = true;

            Vec3 at = bb.clip(h.prev, m.pos).orElse(e.getBoundingBox().getCenter());
            SkillFx.play(h.level, (byte) -51, at, m.vel, h.hits, h.id);
            // Plays the hit sound at most once per tick, even if several entities are struck.
            if (h.age != h.lastSound) {
                h.lastSound = h.age;
                h.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS,
                        fin ? 1.2f : 0.8f, 1.2f + h.hits * 0.08f);
                if (fin) {
                    h.level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.5f);
                    h.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.6f, 1.8f);
                }
            }

            // The eighth total hit deals LAST_DAMAGE with a stronger push and lift, switches to
            // OUT, and stops processing further entities.
            if (fin) {
                setState(h, OUT);
                return;
            }
            // A hit while flying locks onto that entity and starts circling it, so FLY lands at
            // most one hit per tick.
            if (m.state == FLY) {
                h.target = e.getId();
                h.chain = false;
                h.passes++;
                setState(h, LOOP);
                return;
            }
        }
    }

    private static LivingEntity seek(Hornet h, Player owner) {
        Vec3 p = h.m.pos;
        Vec3 d = h.m.vel.lengthSqr() > 1.0e-6 ? h.m.vel.normalize() : Vec3.ZERO;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : h.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(p, p).inflate(SEEK), e -> valid(owner, e))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double dist = c.distanceTo(p);
            if (dist > SEEK || !sees(h.level, p, c)) continue;
            // Distance minus 4 × the cosine between the heading and the direction to the entity.
            // An entity 6 ahead scores 2, while one 3 behind scores 7, so targets ahead win. Line
            // of sight is required.
            double score = dist - 4.0 * (dist > 1.0e-3 ? c.subtract(p).scale(1.0 / dist).dot(d) : 1.0);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private static LivingEntity nearestOther(Hornet h, Player owner, LivingEntity cur) {
        Vec3 from = cur != null ? cur.getBoundingBox().getCenter() : h.m.pos;
        LivingEntity best = null;
        // Entities are measured from the current target's centre (or the projectile when null),
        // strictly within 12. Line of sight is checked from the projectile, not from the current
        // target.
        double bestD = CHAIN * CHAIN;
        for (LivingEntity e : h.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(CHAIN), e -> valid(owner, e))) {
            if (cur != null && e.getId() == cur.getId()) continue;
            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceToSqr(from);
            if (d >= bestD) continue;
            if (!sees(h.level, h.m.pos, c)) continue;
            bestD = d;
            best = e;
        }
        return best;
    }

    private static boolean sees(Level level, Vec3 from, Vec3 to) {
        return clip(level, from, to).getType() != HitResult.Type.BLOCK;
    }

    private static LivingEntity target(Hornet h, Player owner) {
        if (h.target < 0) return null;
        // Rechecked every tick, so a target that dies or becomes allied drops the dive into lost.
        return h.level.getEntity(h.target) instanceof LivingEntity e && valid(owner, e) ? e : null;
    }

    private static LivingEntity crosshair(Player owner) {
        Level level = owner.level();
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getLookAngle().scale(AIM_RANGE));
        BlockHitResult bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The ray stops at the first block. An entity wins only if its padded box is entered
        // closer than that block and closer than other entities; an eye already inside a box
        // counts as distance 0.
        double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
        LivingEntity target = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.6), e -> valid(owner, e))) {
            AABB bb = e.getBoundingBox().inflate(AIM_PAD);
            Vec3 p = bb.contains(eye) ? eye : bb.clip(eye, end).orElse(null);
            if (p == null) continue;
            if (p.distanceToSqr(eye) < best) {
                best = p.distanceToSqr(eye);
                target = e;
            }
        }
        return target;
    }

    /**
     * Reason 1 plays the shatter sounds, and any other reason plays a chime. This method does not
     * touch ACTIVE.
     */
    private static void end(Hornet h, int reason) {
        Vec3 p = h.m.pos;
        SkillFx.play(h.level, (byte) -52, p, h.m.vel, reason, h.id);
        if (reason == 1) {
            h.level.playSound(null, p.x, p.y, p.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9f, 1.6f);
            h.level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.9f, 1.4f);
        } else
            h.level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.9f);
    }

    private static boolean valid(Player owner, LivingEntity e) {
        // Excludes the owner, dead entities, spectators, allies, and pets owned by the owner.
        return e != owner && e.isAlive() && !e.isSpectator()
                && !owner.isAlliedTo(e)
                && !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the entry first, then plays the end effect.
        Hornet h = ACTIVE.remove(event.getEntity().getUUID());
        if (h != null) end(h, 0);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all projectiles without end effects.
        ACTIVE.clear();
    }
}

/*
 * Runs a charge-and-throw fire sphere on the server. A key press creates a per-player Charge that
 * grows each player tick. While it grows, it pulls hostile living entities into orbit, eats
 * dropped items, destroys foreign projectiles, and rips weak blocks as fuel. Release, a hold
 * timeout or full charge turns it into a Sun in the shared SUNS list; each server tick then moves
 * every Sun, melts blocks inside its radius, slows it against solid blocks, burns and shoves
 * entities, and drains its energy until it explodes or fizzles. Both phases scan one precomputed,
 * distance-sorted table of block offsets and queue effect events in a batch that is flushed once
 * per tick.
 */
package net.mcreator.u.procedures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.u.fx.DoomsunMessage;
import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.DoomsunClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class DoomsunProcedure {
    /**
     * Ticks of charging until charge() reaches 1.0, for example age 80 gives 0.5. Reaching it also
     * forces the launch in onPlayerTick.
     */
    public static final int FULL_CHARGE = 160;
    /**
     * Smallest and largest sphere radius that radius() maps the charge onto.
     */
    public static final double R_MIN = 0.12;
    public static final double R_MAX = 4.0;
    /**
     * Pull range is PULL_K times the radius, capped at PULL_MAX. PULL_MAX also sets the extent of
     * the offset table built in the static block.
     */
    public static final double PULL_K = 4.0;
    public static final double PULL_MAX = 16.0;
    /**
     * Gap between eye height and the bottom of the sphere, as used by center().
     */
    public static final double LIFT = 1.1;
    /**
     * Blocks per tick a sun moves when nothing solid lies ahead.
     */
    public static final double SPEED = 0.5;
    public static final double TURN = 0.04;
    /**
     * Maximum flight ticks before a sun ends by itself.
     */
    public static final int LIFE = 170;
    /**
     * Period of the charge progress effect and of the staggered orbit burn damage.
     */
    public static final int SYNC_INTERVAL = 10;
    public static final int THROW_TICKS = 14;
    /**
     * Game ticks without a held report from the client before the charge is launched.
     */
    private static final int HOLD_TIMEOUT = 30;
    private static final String MOVE_KEY = "doomsun";
    private static final String THROW_KEY = "doomsun_throw";
    private static final double CHARGE_SPEED = 0.4;
    private static final double ANCHOR_L = 0.22;
    private static final float ORBIT_DAMAGE = 1.5F;
    private static final float CONTACT_DAMAGE_MIN = 4.0F;
    private static final float CONTACT_DAMAGE_MAX = 8.0F;
    private static final float BLAST_DAMAGE_MIN = 6.0F;
    private static final float BLAST_DAMAGE_MAX = 16.0F;
    /**
     * Per-call budgets for scanRip: SCAN is how many offsets are examined, RIP is how many blocks
     * may be removed, and LOS is how many line-of-sight raycasts may be cast. The charge and
     * flight phases each have their own set.
     */
    private static final int SCAN_CHARGE = 1400;
    private static final int RIP_CHARGE = 10;
    private static final int LOS_CHARGE = 28;
    private static final int SCAN_FLIGHT = 700;
    private static final int RIP_FLIGHT = 6;
    private static final int LOS_FLIGHT = 14;
    /**
     * Shared cap per sun tick on removed water, ripped weak blocks and melted solids together.
     */
    private static final int MELT_PER_TICK = 26;
    /**
     * Per-tick cap on dropped items consumed, in both pullCharge and touchEntities.
     */
    private static final int ITEMS_PER_TICK = 8;
    private static final int FIRES_PER_TICK = 2;
    /**
     * Launch energy runs from ENERGY_MIN to ENERGY_MAX by charge. Collected fuel adds at most
     * FUEL_CAP on top, and ENERGY_PER_TICK is the base drain during flight.
     */
    private static final double ENERGY_MIN = 50.0;
    private static final double ENERGY_MAX = 200.0;
    private static final double FUEL_CAP = 60.0;
    private static final double ENERGY_PER_TICK = 0.28;

    /**
     * Linear ramp clamped to [0,1]: age 40 gives 0.25, and age 200 stays at 1.0.
     */
    public static double charge(int age) {
        return Mth.clamp(age / (double) FULL_CHARGE, 0.0, 1.0);
    }

    /**
     * The 1.25 exponent keeps early growth slow: charge 0.5 gives 0.5^1.25 ≈ 0.42, so the radius
     * is 0.12 + 3.88 × 0.42 ≈ 1.75. Full charge gives exactly R_MAX.
     */
    public static double radius(double charge) {
        return R_MIN + (R_MAX - R_MIN) * Math.pow(charge, 1.25);
    }

    /**
     * Radius 1.75 gives a range of 7.0. Only at radius 4.0 does the product reach the 16 cap.
     */
    public static double pullRange(double radius) {
        return Math.min(PULL_MAX, radius * PULL_K);
    }

    /**
     * Lifts the core so the sphere's lowest point stays LIFT above the player's eyes however large
     * it grows.
     */
    public static Vec3 center(Player p, double radius) {
        return p.position().add(0, p.getEyeHeight() + LIFT + radius, 0);
    }

    // carvable offsets: one flat table within the max radius, nearest first
    private static final int[] SPHERE;
    /**
     * True distance of each SPHERE entry at the same index, in ascending order. limitFor and the
     * strength falloff read it.
     */
    private static final float[] SPHERE_D;
    /**
     * Active charges by player UUID. An entry being present is what using() and hudCharge() test.
     */
    private static final Map<UUID, Charge> CHARGES;
    /**
     * Suns in flight across all levels, advanced and removed by onServerTick.
     */
    private static final List<Sun> SUNS;

    static {
        // Registering the class object subscribes its static @SubscribeEvent handlers.
        NeoForge.EVENT_BUS.register(DoomsunProcedure.class);
        // rr is 17 (ceil 16 + 1), so the table covers the full pull range plus one block. Offsets
        // from -17 to 17 fit the biased 6-bit fields, which hold -32 to 31.
        int rr = (int) Math.ceil(PULL_MAX) + 1;
        List<int[]> all = new ArrayList<>();
        for (int x = -rr; x <= rr; x++) {
            for (int y = -rr; y <= rr; y++) {
                for (int z = -rr; z <= rr; z++) {
                    int d2 = x * x + y * y + z * z;
                    if (d2 <= rr * rr)
                        all.add(new int[]{x, y, z, d2});
                }
            }
        }
        // Sorting by squared distance makes every prefix of the table a ball around the origin,
        // which is what limitFor and the tick loops rely on.
        all.sort((a, b) -> Integer.compare(a[3], b[3]));
        SPHERE = new int[all.size()];
        SPHERE_D = new float[all.size()];
        for (int i = 0; i < all.size(); i++) {
            int[] o = all.get(i);
            // each offset packed as three 6-bit fields, biased by 32
            SPHERE[i] = (o[0] + 32) | ((o[1] + 32) << 6) | ((o[2] + 32) << 12);
            SPHERE_D[i] = (float) Math.sqrt(o[3]);
        }
        CHARGES = new HashMap<>();
        SUNS = new ArrayList<>();
    }

    /**
     * Unpacks the low field; for example x = -3 is stored as 29, and 29 - 32 gives -3 back.
     */
    private static int ox(int o) {
        return (o & 63) - 32;
    }

    private static int oy(int o) {
        return (o >> 6 & 63) - 32;
    }

    private static int oz(int o) {
        return (o >> 12 & 63) - 32;
    }

    // number of table entries whose distance is within d
    private static int limitFor(double d) {
        // Binary search for the first entry farther than d. For d = 0.5 only the origin qualifies,
        // so it returns 1; for d = 1.0 the origin plus six face neighbours give 7.
        int lo = 0;
        int hi = SPHERE_D.length;
        while (lo < hi) {
            // The sum is shifted unsigned, so even an overflowing sum yields a non-negative
            // midpoint.
            int mid = lo + hi >>> 1;
            if (SPHERE_D[mid] <= d)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    /**
     * Charging state for one player. cursor is the resume index into SPHERE for scanRip, lastHold
     * is the game time of the last held report, and fuel builds up from items and ripped blocks
     * until launch converts it to energy.
     */
    private static final class Charge {
        int age;
        int key;
        int cursor;
        long lastHold;
        boolean release;
        double fuel;
        /**
         * Only the keys, which are entity ids of captured orbiters, are ever read.
         */
        final Map<Integer, Boolean> orbit = new HashMap<>();
        final DoomsunMessage.Batch batch = new DoomsunMessage.Batch();
    }

    /**
     * State of one thrown sun. r0 and e0 keep the launch radius and energy so the current radius
     * can shrink in proportion to the energy left.
     */
    private static final class Sun {
        ServerLevel level;
        UUID owner;
        int ownerId;
        int age;
        int cursor;
        Vec3 pos;
        Vec3 dir;
        double r0;
        double radius;
        double charge;
        double energy;
        double e0;
        final Map<Long, int[]> heat = new HashMap<>(); // {hits, lastAge}
        /**
         * Entity id mapped to the sun age from which that entity may take contact damage again.
         */
        final Map<Integer, Integer> hitReady = new HashMap<>();
        final ArrayDeque<long[]> fires = new ArrayDeque<>(); // {packed, dropAge}
        final DoomsunMessage.Batch batch = new DoomsunMessage.Batch();
    }

    /**
     * Key-press entry point. On the client it only starts a predicted effect. On the server it
     * refreshes an existing charge, or starts a new one if the player has no sun in flight and is
     * not underwater.
     */
    public static void togglePassive(Entity entityIn) {
        if (entityIn instanceof Player player) {
            // Returns at once unless SkillUse.allow permits this skill for the player, on both
            // sides.
            if (!SkillUse.allow(player, "ANASTASIA", "ULTI_1"))
                return;
            if (player.level().isClientSide()) {
                // client-side prediction of the charge start
                if (FMLEnvironment.dist.isClient())
                    DoomsunClient.predictStart(player, InfernoTorrentProcedure.holdKeyIndex(player));
                return;
            }
            if (player.isSpectator() || !player.isAlive())
                return;
            Charge existing = CHARGES.get(player.getUUID());
            if (existing != null) {
                // a repeated press only refreshes the hold, it does not restart the charge
                existing.lastHold = player.level().getGameTime();
                return;
            }
            // only one sun in flight per owner
            for (Sun s : SUNS) {
                if (s.owner.equals(player.getUUID()))
                    return;
            }
            // no charging underwater
            if (player.isUnderWater()) {
                SkillFx.onEntity(player, (byte) 85, Vec3.ZERO, 1F);
                return;
            }
            Charge c = new Charge();
            c.key = InfernoTorrentProcedure.holdKeyIndex(player);
            c.lastHold = player.level().getGameTime();
            CHARGES.put(player.getUUID(), c);
            // Registers a movement hold under MOVE_KEY, which cancel, launch and
            // onChangedDimension release by that same key.
            LuminexSkillMovement.hold(player, MOVE_KEY, CHARGE_SPEED, true);
            SkillFx.onEntity(player, (byte) 78, Vec3.ZERO, c.key);
            player.level().playSound(null, player.getX(), player.getY() + 2, player.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9F, 0.55F);
        }
    }

    // hold-key state reported by the client
    public static void onHoldInput(Player player, boolean held) {
        // Input from a player who is not charging is ignored. A release only sets a flag, which
        // onPlayerTick honours once the charge is at least 4 ticks old.
        Charge c = CHARGES.get(player.getUUID());
        if (c == null)
            return;
        if (held)
            c.lastHold = player.level().getGameTime();
        else
            c.release = true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled, so client-side ticks never advance a charge.
        if (!(event.getEntity() instanceof ServerPlayer p))
            return;
        Charge c = CHARGES.get(p.getUUID());
        if (c == null)
            return;
        ServerLevel level = p.serverLevel();
        if (!p.isAlive() || p.isSpectator()) {
            // Death or spectator mode ends the charge without the water effect and lets orbiters
            // go where they are.
            cancel(p, c, false);
            return;
        }
        // Age goes up before the derived values are computed, so the first tick already works with
        // age 1.
        c.age++;
        long now = level.getGameTime();
        double ch = charge(c.age);
        double r = radius(ch);
        double range = pullRange(r);
        Vec3 center = center(p, r);
        // water at the player or at the charge center snuffs it
        if (p.isUnderWater() || level.getFluidState(BlockPos.containing(center)).is(FluidTags.WATER)) {
            cancel(p, c, true);
            return;
        }
        // launch on release, on hold timeout or at full charge
        boolean released = (c.release && c.age >= 4) || (now - c.lastHold > HOLD_TIMEOUT);
        if (released || c.age >= FULL_CHARGE) {
            launch(p, c);
            return;
        }
        p.resetFallDistance();
        if (c.age % SYNC_INTERVAL == 0)
            SkillFx.onEntity(p, (byte) 79, Vec3.ZERO, (float) ch);
        // Pull strength runs from 0.2 with no charge to 1.0 at full charge.
        double strength = 0.2 + 0.8 * ch;
        pullCharge(p, c, center, r, range, strength, ch);
        // Blocks are ripped only for players who may build. The cursor travels in a one-element
        // array so scanRip can advance it and it can be stored back.
        if (p.mayBuild()) {
            int[] cur = {c.cursor};
            c.fuel += scanRip(level, p, center, range, strength, cur, SCAN_CHARGE, RIP_CHARGE, LOS_CHARGE, c.batch);
            c.cursor = cur[0];
        }
        // One flush per tick sends everything that pulling and ripping added to the batch.
        c.batch.flush(level, p.getId(), center.x, center.y, center.z);
    }

    /**
     * Applies the charge's pull. Items become fuel and foreign projectiles near the core are
     * destroyed. Living non-friends too heavy to lift are only dragged; the rest spiral in until
     * captured, then are steered around the core and burned.
     */
    private static void pullCharge(ServerPlayer p, Charge c, Vec3 center, double r, double range, double strength, double ch) {
        ServerLevel level = p.serverLevel();
        int items = 0;
        // The damage source is created lazily, only when an orbiter actually takes damage this
        // tick.
        DamageSource src = null;
        // Candidates lie in a box of half-size range + 1 around the core, excluding the charging
        // player.
        for (Entity e : level.getEntities(p, new AABB(center, center).inflate(range + 1), Entity::isAlive)) {
            if (e instanceof ItemEntity it) {
                // At most 8 items per tick are eaten, only inside the range, and only while the
                // player may build.
                if (items >= ITEMS_PER_TICK || it.position().distanceTo(center) > range || !p.mayBuild())
                    continue;
                items++;
                // consumed as fuel
                c.batch.add((byte) 1, it.getX(), it.getY() + 0.15, it.getZ(),
                        BuiltInRegistries.ITEM.getId(it.getItem().getItem()));
                c.fuel += 0.8;
                it.discard();
            } else if (e instanceof Projectile pr) {
                // foreign projectiles near the core are destroyed, tridents excepted
                if (!(e instanceof ThrownTrident) && pr.getOwner() != p
                        && e.position().distanceTo(center) < r * 1.5 + 1.5) {
                    c.batch.add((byte) 2, e.getX(), e.getY(), e.getZ(), 0);
                    e.discard();
                }
            } else if (e instanceof LivingEntity le && !isFriend(p, le)
                    && !(le instanceof Player pl && (pl.isCreative() || pl.isSpectator()))) {
                Vec3 bc = le.getBoundingBox().getCenter();
                Vec3 rel = bc.subtract(center);
                double d = rel.length();
                // orbiters stay held even outside the pull range
                boolean orbiting = c.orbit.containsKey(le.getId());
                if (d > range + le.getBbWidth() && !orbiting)
                    continue;
                // Falloff from 1 at the core to 0 at the range edge. With range 7 and d 3.5, f is
                // 0.5.
                double f = Mth.clamp(1.0 - d / range, 0.0, 1.0);
                double kb = LuminexSkillMovement.knockbackScale(le);
                double lift = liftPower(le, strength, kb);
                Vec3 horiz = new Vec3(rel.x, 0, rel.z);
                double hd = horiz.length();
                // An entity straight above or below the core gets a fixed radial direction instead
                // of dividing by a near-zero length.
                Vec3 radial = hd < 1.0E-3 ? new Vec3(1, 0, 0) : horiz.scale(1 / hd);
                // The radial direction turned 90° in the horizontal plane; this is the direction
                // of orbit travel.
                Vec3 tangent = new Vec3(-radial.z, 0, radial.x);
                Vec3 v = le.getDeltaMovement();
                // too heavy to lift: only a weak horizontal drag inward
                if (lift < 0.22) {
                    // Horizontal speed is damped by 18% and nudged inward, while vertical speed is
                    // left as it was.
                    double a = 0.035 * f * kb;
                    le.setDeltaMovement(v.x * 0.82 - radial.x * a, v.y, v.z * 0.82 - radial.z * a);
                    le.hurtMarked = true;
                    continue;
                }
                // per-entity orbit radius and height, spread by entity id
                double orbitR = r + 1.0 + le.getBbWidth() * 0.5 + (le.getId() % 3) * 0.35;
                // Spreads orbiters over heights by id: (id × 37) & 7 gives 0 to 7, mapped to ±0.45
                // r. For id 1, 37 & 7 = 5, so 5/7 - 0.5 ≈ 0.21 and the height is about 0.19 r
                // above the core.
                double targetY = center.y + (((le.getId() * 37) & 7) / 7.0 - 0.5) * r * 0.9;
                // Capture happens once the entity is horizontally within orbitR + 0.8 and
                // vertically within r + 1.5 of its target height. Capture is recorded in the orbit
                // map, so it persists across ticks.
                if (!orbiting && hd < orbitR + 0.8 && Math.abs(bc.y - targetY) < r + 1.5) {
                    orbiting = true;
                    c.orbit.put(le.getId(), Boolean.TRUE);
                    SkillFx.play(level, (byte) 83, bc, Vec3.ZERO, p.getId(), le.getId());
                }
                if (!orbiting) {
                    // spiral inward and upward toward the orbit
                    double a = (0.03 + 0.10 * Math.min(1.5, lift)) * (0.35 + 0.65 * f);
                    // Upward speed steers toward targetY (clamped to -0.06..0.14), plus a fixed
                    // upward term; both are scaled down for low lift.
                    double up = Mth.clamp((targetY - bc.y) * 0.04, -0.06, 0.14) * Math.min(1.0, lift * 1.5)
                            + 0.075 * Math.min(1.0, lift * 1.3);
                    le.setDeltaMovement(v.x * 0.88 - radial.x * a + tangent.x * a * 0.6, v.y * 0.88 + up,
                            v.z * 0.88 - radial.z * a + tangent.z * a * 0.6);
                } else {
                    // captured: steer toward a circular orbit around the core
                    double vt = 0.40 + 0.25 * strength;
                    // Blend factor toward the desired velocity. Lift 0.5 gives 0.5, and it never
                    // exceeds 0.85.
                    double k = Math.min(0.85, 0.30 + 0.40 * lift);
                    // The extra upward term shrinks as k grows: k 0.5 adds 0.08, k 0.85 adds only
                    // about 0.014.
                    double dy = (targetY - bc.y) * 0.25 + 0.08 * (1.0 - k) / k;
                    // The radial term pushes outward when inside orbitR and inward when outside,
                    // at 0.3 per block of error.
                    Vec3 desired = tangent.scale(vt).add(radial.scale((orbitR - hd) * 0.3)).add(0, dy, 0);
                    le.setDeltaMovement(v.lerp(desired, k));
                    // burn damage every SYNC_INTERVAL ticks while orbiting
                    if ((c.age + le.getId()) % SYNC_INTERVAL == 0) {
                        if (src == null)
                            src = fire(level, p);
                        // Clearing invulnerableTime keeps this small hit from being swallowed by a
                        // recent hit's cooldown. At charge 0.5 it deals 1.5 × 0.75 = 1.125.
                        le.invulnerableTime = 0;
                        le.hurt(src, ORBIT_DAMAGE * (float) (0.5 + 0.5 * ch));
                    }
                    // Keeps the entity burning for at least 100 ticks without cutting short a
                    // longer fire.
                    if (!le.fireImmune())
                        le.setRemainingFireTicks(Math.max(le.getRemainingFireTicks(), 100));
                }
                // hurtMarked makes the server send the changed velocity to clients.
                le.hurtMarked = true;
                le.resetFallDistance();
            }
        }
        // drop orbiters that died, vanished or drifted too far
        c.orbit.keySet().removeIf(id -> {
            Entity e = level.getEntity(id);
            // The 6-block slack keeps orbiters flung slightly wide from being dropped at once.
            return e == null || !e.isAlive() || e.position().distanceTo(center) > range + 6;
        });
    }

    // bosses can't be lifted; bigger bodies lift less
    private static double liftPower(LivingEntity le, double strength, double kb) {
        // Bosses get zero lift, so they fall below every lift threshold and are at most weakly
        // dragged.
        if (le.getType().is(Tags.EntityTypes.BOSSES))
            return 0.0;
        // Mass is taken from the bounding box: a 0.6 × 1.8 body gives 0.648, so strength 1 and kb
        // 1 give 1 / 0.998 ≈ 1.0.
        double mass = le.getBbWidth() * le.getBbWidth() * le.getBbHeight();
        return strength * kb / (0.35 + mass);
    }

    /**
     * Ends a charge without launching. It uses the radius for the charge's current age to locate
     * the core for releasing orbiters.
     */
    private static void cancel(ServerPlayer p, Charge c, boolean water) {
        CHARGES.remove(p.getUUID());
        LuminexSkillMovement.release(p, MOVE_KEY);
        dropOrbit(p.serverLevel(), c, center(p, radius(charge(c.age))), false);
        SkillFx.onEntity(p, (byte) 85, Vec3.ZERO, water ? 1F : 0F);
        if (water)
            p.level().playSound(null, p.getX(), p.getY() + 2.5, p.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    // releases all orbiters; when flung they are pushed outward with some spin and an upward kick
    private static void dropOrbit(ServerLevel level, Charge c, Vec3 center, boolean fling) {
        for (int id : c.orbit.keySet()) {
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive()) {
                if (fling) {
                    Vec3 rel = le.getBoundingBox().getCenter().subtract(center);
                    Vec3 horiz = new Vec3(rel.x, 0, rel.z);
                    // Fallback direction for an entity directly above or below the core.
                    Vec3 radial = horiz.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : horiz.normalize();
                    Vec3 tangent = new Vec3(-radial.z, 0, radial.x);
                    double kb = LuminexSkillMovement.knockbackScale(le);
                    // Velocity is replaced, not added to. With kb 1 that is 0.95 outward, 0.45
                    // sideways and 0.35 upward.
                    le.setDeltaMovement(radial.scale(0.95 * kb).add(tangent.scale(0.45 * kb)).add(0, 0.35 * kb, 0));
                    le.hurtMarked = true;
                }
                SkillFx.play(level, (byte) 84, le.position(), Vec3.ZERO, 0.0F, le.getId());
            }
        }
        // Clearing the map means a later dropOrbit or cleanup finds nothing left to release.
        c.orbit.clear();
    }

    // resistance a block puts up against the pull; < 0 = never ripped. fire is checked
    // first since it would otherwise count as replaceable
    public static float anchor(BlockState st) {
        // Air and any block holding fluid, waterlogged ones included, are never ripped. Among the
        // other values, lower means easier to pull loose.
        if (st.isAir() || !st.getFluidState().isEmpty())
            return -1f;
        if (st.getBlock() instanceof BaseFireBlock)
            return 0f;
        if (st.is(BlockTags.LEAVES))
            return 0.3f;
        if (st.is(BlockTags.SAPLINGS) || st.is(BlockTags.CROPS) || st.is(Blocks.SUGAR_CANE)
                || st.is(Blocks.COBWEB) || st.is(Blocks.SWEET_BERRY_BUSH) || st.is(Blocks.BROWN_MUSHROOM)
                || st.is(Blocks.RED_MUSHROOM) || st.is(BlockTags.CAVE_VINES) || st.is(Blocks.LILY_PAD)
                || st.is(Blocks.AZALEA) || st.is(Blocks.FLOWERING_AZALEA) || st.is(Blocks.BAMBOO_SAPLING)
                || st.is(Blocks.TORCH) || st.is(Blocks.WALL_TORCH) || st.is(Blocks.SOUL_TORCH)
                || st.is(Blocks.SOUL_WALL_TORCH))
            return 0.2f;
        if (st.is(BlockTags.WOOL_CARPETS) || st.is(Blocks.MOSS_CARPET) || st.is(Blocks.PINK_PETALS))
            return 0.16f;
        if (st.is(BlockTags.FLOWERS) || st.is(BlockTags.REPLACEABLE_BY_TREES) || st.is(BlockTags.SMALL_FLOWERS))
            return 0.12f;
        // Solid blocks that cannot be replaced, snow, light and structure void are excluded; any
        // other replaceable block falls through to 0.12.
        if (!st.canBeReplaced() || st.is(Blocks.SNOW) || st.is(Blocks.LIGHT) || st.is(Blocks.STRUCTURE_VOID))
            return -1f;
        return 0.12f;
    }

    // rips weak blocks the pull can reach, scanning a budgeted slice of the sphere per call
    // starting at the cursor; returns the fuel gained
    private static double scanRip(ServerLevel level, Player owner, Vec3 center, double range,
                                double strength, int[] cursor, int scanBudget, int ripBudget, int losBudget,
                                DoomsunMessage.Batch batch) {
        // Limits the scan to the ball of the pull range. A range of 1.0 gives only 7 entries.
        int limit = limitFor(range);
        if (limit <= 0)
            return 0;
        BlockPos base = BlockPos.containing(center);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int ripped = 0;
        int clips = 0;
        double fuel = 0;
        // The cursor wraps at the limit, so successive calls sweep the whole ball across several
        // ticks.
        for (int i = 0; i < scanBudget; i++) {
            if (cursor[0] >= limit)
                cursor[0] = 0;
            int idx = cursor[0]++;
            int o = SPHERE[idx];
            m.set(base.getX() + ox(o), base.getY() + oy(o), base.getZ() + oz(o));
            if (!level.isLoaded(m))
                continue;
            BlockState st = level.getBlockState(m);
            if (st.isAir())
                continue;
            float an = anchor(st);
            if (an < 0)
                continue;
            // Pull at the block is strength × (1 - distance / range) and must exceed the anchor.
            // With strength 0.6, range 7 and distance 3.5 it is 0.3: flowers (0.12) and torches
            // (0.2) go, but leaves (0.3) stay.
            if (strength * (1.0 - SPHERE_D[idx] / range) <= an)
                continue;
            // Raycasts are the costly step, so once their budget is spent the scan stops before
            // casting one for this block.
            if (clips >= losBudget) {
                cursor[0] = idx; // resume at the first unchecked block
                return fuel;
            }
            clips++;
            // A block cut off from the core by a collider is skipped, and the cursor still moves
            // past it.
            if (!windReaches(level, m, center))
                continue;
            if (!level.mayInteract(owner, m))
                continue;
            boolean fire = st.getBlock() instanceof BaseFireBlock;
            batch.add(fire ? (byte) 2 : (byte) 0, m.getX() + 0.5, m.getY() + 0.5,
                    m.getZ() + 0.5, Block.getId(st));
            // Flag 3 notifies neighbours so the other half of a two-block plant reacts. Flag 18
            // sends the change to clients but skips neighbour shape updates.
            boolean tall = st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
            level.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(), tall ? 3 : 18);
            // Because of flag 18, fluids and falling blocks next to the hole are ticked here
            // instead.
            wakeNeighbors(level, m);
            fuel += fire ? 0.6 : 0.3;
            if (++ripped >= ripBudget)
                return fuel;
        }
        return fuel;
    }

    // clear line from just outside the block to the center
    private static boolean windReaches(ServerLevel level, BlockPos pos, Vec3 center) {
        Vec3 from = Vec3.atCenterOf(pos);
        Vec3 d = center.subtract(from);
        double len = d.length();
        // Blocks within 0.7 of the core count as reached without a raycast.
        if (len < 0.7)
            return true;
        // The ray starts 0.6 blocks toward the core rather than at the block's own centre, and it
        // succeeds only if it hits no collider on the way.
        Vec3 start = from.add(d.scale(0.6 / len));
        return level.clip(new ClipContext(start, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    // throws the charged sun along the look direction; gathered fuel adds to its energy
    private static void launch(ServerPlayer p, Charge c) {
        CHARGES.remove(p.getUUID());
        LuminexSkillMovement.release(p, MOVE_KEY);
        // A short movement restriction under THROW_KEY follows the throw.
        LuminexSkillMovement.restrict(p, THROW_KEY, 8, 0.3, true);
        ServerLevel level = p.serverLevel();
        double ch = charge(c.age);
        double r = radius(ch);
        Vec3 center = center(p, r);
        // Orbiters are flung outward at the moment of the throw.
        dropOrbit(level, c, center, true);
        Sun s = new Sun();
        s.level = level;
        s.owner = p.getUUID();
        s.ownerId = p.getId();
        s.pos = center;
        s.dir = p.getLookAngle();
        s.radius = r;
        s.r0 = r;
        s.charge = ch;
        // Charge 0.5 gives 125 base energy; fuel 30 adds min(60, 36) = 36, for 161 in total. The
        // fuel bonus tops out once fuel reaches 50.
        s.e0 = s.energy = Mth.lerp(ch, ENERGY_MIN, ENERGY_MAX) + Math.min(FUEL_CAP, c.fuel * 1.2);
        SUNS.add(s);
        SkillFx.play(level, (byte) 80, center, s.dir, (float) r, p.getId());
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.6F, 0.45F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.4F, 0.4F);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SUNS.isEmpty())
            return;
        // Removing through the iterator lets finished suns leave the list during the same pass.
        Iterator<Sun> it = SUNS.iterator();
        while (it.hasNext()) {
            if (tick(it.next()))
                it.remove();
        }
    }

    // true = the sun is finished and must be removed
    private static boolean tick(Sun s) {
        ServerLevel level = s.level;
        // A sun whose core is in an unloaded chunk ends silently: no explosion, and the end effect
        // is sent with radius 0.
        if (!level.isLoaded(BlockPos.containing(s.pos))) {
            SkillFx.play(level, (byte) 82, s.pos, s.dir, 0.0F, s.ownerId);
            return true;
        }
        s.age++;
        Player owner = level.getPlayerByUUID(s.owner);
        // While the owner is offline nothing is built or broken, but entities are still hit and
        // pulled.
        boolean canBuild = owner != null && owner.mayBuild();
        // steer gently toward the owner's look
        if (owner != null && owner.isAlive() && owner.level() == level)
            s.dir = s.dir.lerp(owner.getLookAngle(), 0.04).normalize();
        // the sun shrinks as its energy drains
        s.radius = s.r0 * (0.55 + 0.45 * Mth.clamp(s.energy / s.e0, 0.0, 1.0));
        double r = s.radius;
        BlockPos base = BlockPos.containing(s.pos);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The table prefix reaches r + 1 around the block-aligned base; each cell is then tested
        // against the sun's exact position.
        int limit = limitFor(r + 1);
        int front = 0;
        int solidFront = 0;
        int melted = 0;
        boolean wall = false;
        boolean water = false;
        for (int i = 0; i < limit; i++) {
            int o = SPHERE[i];
            m.set(base.getX() + ox(o), base.getY() + oy(o), base.getZ() + oz(o));
            double cx = m.getX() + 0.5 - s.pos.x;
            double cy = m.getY() + 0.5 - s.pos.y;
            double cz = m.getZ() + 0.5 - s.pos.z;
            double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (d > r + 0.3)
                continue;
            // A cell counts as ahead when its offset has a positive dot product with the flight
            // direction.
            boolean isFront = cx * s.dir.x + cy * s.dir.y + cz * s.dir.z > 0;
            if (isFront)
                front++;
            // An unloaded cell inside the sphere ends the flight as if it were a wall.
            if (!level.isLoaded(m)) {
                wall = true;
                continue;
            }
            BlockState st = level.getBlockState(m);
            if (st.isAir())
                continue;
            if (st.getBlock() instanceof LiquidBlock) {
                // water is boiled away at an energy cost; other liquids are left alone
                FluidState fs = st.getFluidState();
                // Only water is boiled, within the melt cap and with permission. A source block
                // costs 1.2 energy and flowing water 0.4.
                if (fs.is(FluidTags.WATER) && canBuild && melted < MELT_PER_TICK && level.mayInteract(owner, m)) {
                    level.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(), 18);
                    wakeNeighbors(level, m);
                    s.energy -= fs.isSource() ? 1.2 : 0.4;
                    s.batch.add((byte) 4, m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5, 0);
                    melted++;
                    water = true;
                }
                continue;
            }
            // Unbreakable blocks, a missing build right and protected positions are all treated as
            // obstacles.
            if (unbreakable(level, m, st) || !canBuild || !level.mayInteract(owner, m)) {
                // blocks the sun can't take: one close to the core ends the flight
                if (d <= r * 0.92)
                    wall = true;
                if (isFront)
                    solidFront++;
                continue;
            }
            float an = anchor(st);
            if (an >= 0) {
                // weak blocks are ripped at once
                if (melted < MELT_PER_TICK) {
                    boolean fire = st.getBlock() instanceof BaseFireBlock;
                    s.batch.add(fire ? (byte) 2 : (byte) 0, m.getX() + 0.5,
                            m.getY() + 0.5, m.getZ() + 0.5, Block.getId(st));
                    level.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(),
                            st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? 3 : 18);
                    wakeNeighbors(level, m);
                    // Fire feeds the sun 0.4 energy, while other weak blocks cost 0.02.
                    s.energy += fire ? 0.4 : -0.02;
                    melted++;
                }
                continue;
            }
            // solid blocks melt after enough heated ticks, scaled by hardness
            float hard = st.getDestroySpeed(level, m);
            long key = m.asLong();
            // h[0] counts the ticks this position has been inside the sphere, and h[1] records the
            // last such tick for the cleanup below.
            int[] h = s.heat.computeIfAbsent(key, k -> new int[2]);
            h[0]++;
            h[1] = s.age;
            // Hardness sets the ticks needed: dirt at 0.5 needs 1.9, so it melts on the 2nd tick;
            // stone at 1.5 needs 3.7, so it melts on the 4th.
            if (h[0] >= 1.0f + hard * 1.8f && melted < MELT_PER_TICK) {
                BlockPos at = m.immutable();
                // Waterlogged blocks are reported with the same event type as boiled water.
                boolean wet = st.hasProperty(BlockStateProperties.WATERLOGGED)
                        && st.getValue(BlockStateProperties.WATERLOGGED);
                s.batch.add(wet ? (byte) 4 : (byte) 3, at.getX() + 0.5,
                        at.getY() + 0.5, at.getZ() + 0.5, Block.getId(st));
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 18);
                wakeNeighbors(level, at);
                s.heat.remove(key);
                // Melting costs energy by hardness; stone costs 0.05 + 0.15 = 0.2.
                s.energy -= 0.05 + hard * 0.1;
                melted++;
                // occasionally queue a delayed fire at the melted spot
                if (level.random.nextFloat() < 0.05F && s.fires.size() < 40)
                    s.fires.add(new long[]{key, s.age + 10});
                continue;
            }
            // Solid blocks still heating up count as obstruction ahead.
            if (isFront)
                solidFront++;
        }
        // Hitting a wall ends the flight with a full explosion.
        if (wall) {
            end(s, owner, false);
            return true;
        }
        // solid blocks ahead slow the sun down
        double obstruct = front > 0 ? (double) solidFront / front : 0.0;
        double speed = SPEED * Mth.clamp(1.0 - obstruct * 1.6, 0.08, 1.0);
        Vec3 step = s.dir.scale(speed);
        s.pos = s.pos.add(step);
        // The base drain over LIFE ticks comes to 47.6, just under ENERGY_MIN.
        s.energy -= ENERGY_PER_TICK;
        touchEntities(s, owner, r);
        if (canBuild) {
            int[] cur = {s.cursor};
            // While flying, ripping reaches 2.5 × radius at strength 0.3 to 0.8, and only half of
            // the fuel counts as energy.
            s.energy += 0.5 * scanRip(level, owner, s.pos, r * 2.5, 0.3 + 0.5 * s.charge, cur, SCAN_FLIGHT, RIP_FLIGHT, LOS_FLIGHT, s.batch);
            s.cursor = cur[0];
            placeFires(s, owner);
        }
        // Every 20 ticks, heat is forgotten for blocks not touched in the last 5 ticks, so a block
        // that leaves the sphere starts over.
        if (s.age % 20 == 0)
            s.heat.values().removeIf(h -> h[1] < s.age - 5);
        s.batch.flush(level, s.ownerId, s.pos.x, s.pos.y, s.pos.z);
        SkillFx.play(level, (byte) 81, s.pos, step, (float) s.radius, s.ownerId);
        // A hiss plays every 4 ticks on ticks when water was boiled.
        if (water && s.age % 4 == 0)
            level.playSound(null, s.pos.x, s.pos.y, s.pos.z, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 1.0F, 0.5F + level.random.nextFloat() * 0.3F);
        if (s.energy <= 0 || s.age >= LIFE) {
            // starved in water: fizzle instead of exploding
            end(s, owner, water && s.energy <= 0);
            return true;
        }
        return false;
    }

    // let fluids flow and falling blocks above drop into the freed cell
    private static void wakeNeighbors(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            FluidState fs = level.getFluidState(n);
            // A fluid neighbour is ticked after its own delay; only the block above is checked for
            // a falling block, which ticks after 2.
            if (!fs.isEmpty())
                level.scheduleTick(n, fs.getType(), fs.getType().getTickDelay(level));
            else if (d == Direction.UP) {
                BlockState st = level.getBlockState(n);
                if (st.getBlock() instanceof FallingBlock)
                    level.scheduleTick(n, st.getBlock(), 2);
            }
        }
    }

    private static boolean unbreakable(ServerLevel level, BlockPos pos, BlockState st) {
        // Negative hardness, as with bedrock, or explosion resistance of at least 1200 marks a
        // block the sun can never take.
        return st.getDestroySpeed(level, pos) < 0 || st.getBlock().getExplosionResistance() >= 1200;
    }

    /**
     * Handles entities around a flying sun. Items within r + 0.8 become energy and foreign
     * projectiles are destroyed. Living non-friends touching the sphere are damaged and shoved;
     * those out to 2.5 × r are drawn in if light enough.
     */
    private static void touchEntities(Sun s, @Nullable Player owner, double r) {
        ServerLevel level = s.level;
        DamageSource src = null;
        int items = 0;
        double pull = r * 2.5;
        // There is no excluder entity here, so the owner is skipped by id instead; this works even
        // while the owner is offline.
        for (Entity e : level.getEntities((Entity) null, new AABB(s.pos, s.pos).inflate(pull + 1), Entity::isAlive)) {
            if (e.getId() == s.ownerId)
                continue;
            if (e instanceof ItemEntity it) {
                if (items >= ITEMS_PER_TICK || it.position().distanceTo(s.pos) >= r + 0.8)
                    continue;
                items++;
                // consumed as energy
                s.batch.add((byte) 1, it.getX(), it.getY() + 0.15, it.getZ(),
                        BuiltInRegistries.ITEM.getId(it.getItem().getItem()));
                s.energy += 0.4;
                it.discard();
            } else if (e instanceof Projectile pr) {
                if (!(e instanceof ThrownTrident) && pr.getOwner() != owner && e.position().distanceTo(s.pos) < r + 1.2) {
                    s.batch.add((byte) 2, e.getX(), e.getY(), e.getZ(), 0);
                    e.discard();
                }
            } else if (e instanceof LivingEntity le && (owner == null || !isFriend(owner, le))
                    && !(le instanceof Player pl && (pl.isCreative() || pl.isSpectator()))) {
                AABB bb = le.getBoundingBox();
                // The distance is taken to the closest point of the bounding box, so large bodies
                // are touched at their surface.
                Vec3 closest = new Vec3(Mth.clamp(s.pos.x, bb.minX, bb.maxX),
                        Mth.clamp(s.pos.y, bb.minY, bb.maxY), Mth.clamp(s.pos.z, bb.minZ, bb.maxZ));
                double d = closest.distanceTo(s.pos);
                if (d > pull)
                    continue;
                double kb = LuminexSkillMovement.knockbackScale(le);
                Vec3 away = bb.getCenter().subtract(s.pos);
                away = away.lengthSqr() < 1.0E-4 ? s.dir : away.normalize();
                if (d <= r + 0.2) {
                    // contact: damage at most every 10 ticks per entity, burn and shove along
                    Integer ready = s.hitReady.get(le.getId());
                    // Contact damage has a 10-tick cooldown per entity: a hit at age 30 allows the
                    // next one at age 40.
                    if (ready == null || s.age >= ready) {
                        s.hitReady.put(le.getId(), s.age + 10);
                        if (src == null)
                            src = fire(level, owner);
                        le.invulnerableTime = 0;
                        le.hurt(src, (float) Mth.lerp(s.charge, CONTACT_DAMAGE_MIN, CONTACT_DAMAGE_MAX));
                    }
                    if (!le.fireImmune())
                        le.setRemainingFireTicks(Math.max(le.getRemainingFireTicks(), 160));
                    // The shove is 0.45 forward, 0.3 outward and 0.18 upward, scaled by kb, on top
                    // of half the old velocity.
                    Vec3 push = s.dir.scale(0.45).add(away.scale(0.3)).add(0, 0.18, 0).scale(kb);
                    le.setDeltaMovement(le.getDeltaMovement().scale(0.5).add(push));
                    le.hurtMarked = true;
                } else {
                    // within the pull band: drawn toward the sun if light enough
                    double lift = liftPower(le, 0.3 + 0.5 * s.charge, kb);
                    if (lift < 0.11)
                        continue;
                    // For lift 1 at half the pull distance, a is 0.05 × 1 × 0.5 = 0.025;
                    // subtracting along away moves the entity toward the sun.
                    double a = 0.05 * Math.min(1.2, lift) * (1.0 - d / pull);
                    le.setDeltaMovement(le.getDeltaMovement().subtract(away.scale(a)));
                    le.hurtMarked = true;
                }
            }
        }
    }

    // lights queued fires that are due, outside the sun's current radius, on air above solid ground
    private static void placeFires(Sun s, Player owner) {
        int placed = 0;
        // The queue is ordered by due age, so the loop stops at the first entry not yet due and
        // places at most 2 fires per tick.
        while (!s.fires.isEmpty() && s.fires.peekFirst()[1] <= s.age && placed < 2) {
            BlockPos pos = BlockPos.of(s.fires.pollFirst()[0]);
            // An entry due while the sphere still covers its spot is dropped, not requeued.
            if (Vec3.atCenterOf(pos).distanceTo(s.pos) <= s.radius + 0.5)
                continue;
            if (!s.level.getBlockState(pos).isAir() || !s.level.mayInteract(owner, pos)
                    || !BaseFireBlock.canBePlacedAt(s.level, pos, Direction.UP)
                    || s.level.getBlockState(pos.below()).isAir())
                continue;
            s.level.setBlock(pos, BaseFireBlock.getState(s.level, pos), 11);
            placed++;
        }
    }

    /**
     * Finishes a sun. A fizzle only sends its effect and sound; otherwise a blast damages, ignites
     * and knocks back non-friends, with walls shielding anyone beyond the core radius.
     */
    private static void end(Sun s, @Nullable Player owner, boolean fizzle) {
        ServerLevel level = s.level;
        Vec3 pos = s.pos;
        double r = s.radius;
        // a negative radius marks a fizzle
        SkillFx.play(level, (byte) 82, pos, s.dir,
                (float) (fizzle ? -r : r), s.ownerId);
        if (fizzle) {
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 2.0F, 0.4F);
            return;
        }
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.4F, 0.55F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.4F);
        // Blast reach is 7.9 for radius 4 and 3.1 for radius 1.
        double blast = r * 1.6 + 1.5;
        float dmgMax = (float) Mth.lerp(s.charge, BLAST_DAMAGE_MIN, BLAST_DAMAGE_MAX);
        // Fireball damage credited to the owner, with no direct entity and the blast centre as the
        // source position.
        DamageSource src = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.FIREBALL), null, owner, pos);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(blast),
                e -> e.isAlive() && !e.isSpectator() && e.getId() != s.ownerId
                        && (owner == null || !isFriend(owner, e)))) {
            AABB bb = e.getBoundingBox();
            Vec3 closest = new Vec3(Mth.clamp(pos.x, bb.minX, bb.maxX),
                    Mth.clamp(pos.y, bb.minY, bb.maxY), Mth.clamp(pos.z, bb.minZ, bb.maxZ));
            double d = closest.distanceTo(pos);
            if (d > blast)
                continue;
            // beyond the core radius, blocks shield from the blast
            if (d > r && level.clip(new ClipContext(pos, closest.lerp(bb.getCenter(), 0.3),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.BLOCK)
                continue;
            // Damage falloff: k is 1 at the core and 0.5^0.6 ≈ 0.66 halfway out, and the damage
            // never drops below 2.
            float k = (float) Math.pow(1.0 - d / blast, 0.6);
            e.invulnerableTime = 0;
            e.hurt(src, Math.max(2, dmgMax * k));
            if (!e.fireImmune())
                e.igniteForSeconds(4 + 6 * k);
            Vec3 away = bb.getCenter().subtract(pos);
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize();
            double push = (0.5 + 1.1 * k) * LuminexSkillMovement.knockbackScale(e);
            // Knockback runs from 0.5 to 1.6 times kb, with vertical speed of at least 0.2 so
            // targets always leave the ground.
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * push, Math.max(0.2, away.y * push + 0.3 * k), away.z * push));
            e.hurtMarked = true;
        }
        // Ground fires are lit only when the owner is online and may build.
        if (owner != null && owner.mayBuild())
            igniteAround(level, owner, pos, blast);
    }

    // scatters fires over the blast area, each on the first air cell above solid ground
    private static void igniteAround(ServerLevel level, Player owner, Vec3 pos, double radius) {
        RandomSource r = level.random;
        // Blast reach 7.9 gives 6 + 15 = 21 attempts.
        int attempts = 6 + (int) (radius * 2);
        for (int i = 0; i < attempts; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area instead of crowding the
            // centre.
            double d = Math.sqrt(r.nextDouble()) * radius;
            // Each column starts half the radius above the centre and steps down at most 1.5 ×
            // radius + 2 cells.
            BlockPos.MutableBlockPos m = BlockPos.containing(pos.x + Math.cos(a) * d, pos.y + radius * 0.5,
                    pos.z + Math.sin(a) * d).mutable();
            for (int dy = 0; dy < (int) (radius * 1.5) + 2; dy++) {
                BlockState at = level.getBlockState(m);
                if (at.isAir() && !level.getBlockState(m.below()).isAir()) {
                    if (level.mayInteract(owner, m) && BaseFireBlock.canBePlacedAt(level, m, Direction.UP))
                        level.setBlock(m.immutable(), BaseFireBlock.getState(level, m), 11);
                    // The first ground found ends the column even when the fire is not allowed
                    // there.
                    break;
                }
                m.move(0, -1, 0);
            }
        }
    }

    /**
     * In-fire damage credited to the player, who may be null when the owner is offline.
     */
    private static DamageSource fire(ServerLevel level, @Nullable Player p) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.IN_FIRE), p);
    }

    /**
     * Counts the player, pets the player owns and team allies as friends.
     */
    private static boolean isFriend(Player p, Entity e) {
        if (e == p)
            return true;
        if (e instanceof OwnableEntity pet && p.getUUID().equals(pet.getOwnerUUID()))
            return true;
        return p.isAlliedTo(e);
    }

    /**
     * Logging out drops the charge and lets orbiters go in place; a sun already thrown flies on
     * with no owner.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Charge c = CHARGES.remove(event.getEntity().getUUID());
        if (c != null && event.getEntity() instanceof ServerPlayer p)
            dropOrbit(p.serverLevel(), c, center(p, radius(charge(c.age))), false);
    }

    /**
     * On a dimension change the charge is removed, its movement hold released and the cancel
     * effect played.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Charge c = CHARGES.remove(event.getEntity().getUUID());
        if (c != null) {
            LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
            SkillFx.onEntity(event.getEntity(), (byte) 85, Vec3.ZERO, 0F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the static state so no charge or sun survives into the next server run in the
        // same process.
        CHARGES.clear();
        SUNS.clear();
    }

    /**
     * True exactly while the player has a charge in progress.
     */
    public static boolean using(Player p) {
        return CHARGES.containsKey(p.getUUID());
    }

    // current charge fraction, or -1 when not charging
    public static double hudCharge(Player p) {
        Charge c = CHARGES.get(p.getUUID());
        return c == null ? -1.0 : charge(c.age);
    }

    // ends a charge at once; orbiters are let go in place. A thrown sun flies on.
    public static void interrupt(Player player) {
        Charge c = CHARGES.get(player.getUUID());
        // Only server players are cancelled; on the client this does nothing.
        if (c != null && player instanceof ServerPlayer p)
            cancel(p, c, false);
    }
}

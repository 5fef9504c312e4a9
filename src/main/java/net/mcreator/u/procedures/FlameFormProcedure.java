package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.FlameFormClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Passive form 2 (Anastasia): FLAME FORM.
 *
 * <p>PASSIVE_2 toggles the form. Igniting takes {@value #IGNITE_TICKS} ticks, after which the
 * player is immune to fire damage and allowed to fly with the {@value #FLIGHT_STYLE} style.</p>
 *
 * <p>While active, nearby projectiles melt, touching entities catch fire after sustained
 * contact, and flammable blocks, TNT, campfires and candles nearby heat up and ignite. Rain
 * above the head douses the form over time; contact with water douses it at once.</p>
 *
 * <p>All interaction is server-side; the client half is
 * {@link net.mcreator.u.fx.client.FlameFormClient}.</p>
 */
public class FlameFormProcedure {

    /** Ignition phase length (ticks) before the form becomes active. */
    public static final int IGNITE_TICKS = 30;
    public static final int FLING_TICK = 11;
    public static final int SPREAD_TICKS = 16;

    /** Off-transition lengths (ticks) per kind. */
    public static final int OFF_MANUAL = 26, OFF_RAIN = 50, OFF_WATER = 8;
    /** Off-transition kinds. */
    public static final int KIND_MANUAL = 0, KIND_RAIN = 1, KIND_WATER = 2;
    /** Resync cadence (ticks) for the active FX. */
    public static final int SYNC_INTERVAL = 20;

    // --- interaction tuning (all server-side; client FX only mirrors it) ----
    /** Ignition aura reach around the player box (blocks). */
    private static final double HEAT_RANGE = 2.0;
    /** Accumulated heat before a block catches, jittered by +0 to {@value #BLOCK_IGNITE_SPREAD} - 1. */
    private static final int BLOCK_IGNITE_MIN = 80;
    /**
     * floorMod by 21 gives 0–20, so thresholds run 80–100.
     */
    private static final int BLOCK_IGNITE_SPREAD = 21;
    /** Heat gained or lost per scan, and the scan cadence (ticks). */
    private static final int BLOCK_SCAN = 5;
    /** Contact-heat ticks before an entity catches fire (decays while not touching). */
    private static final int ENTITY_IGNITE = 40;
    private static final float ENTITY_BURN_SECONDS = 3f;
    /** Burn duration set by a melee hit. */
    private static final float HIT_BURN_SECONDS = 4f;
    /** Rain ticks above the head before the rain revert fires (~6 s, decaying
     *  by 3 per dry tick so a passing shower doesn't count). */
    private static final int RAIN_LIMIT = 120;
    /** Projectile clip size around the player box (blocks). */
    private static final double MELT_RANGE = 1.0;

    /** Move key reserved by the form. */
    private static final String MOVE_KEY = "flame_form";

    /** Persistent-data flag that restores the active form on relog. */
    private static final String SAVE_TAG = "u_flame_form";

    private static final int FLIGHT_SCAN = 3;
    /** Ray length downward from feet for flammable/ground checks. */
    private static final double FLIGHT_REACH_DOWN = 2.4;
    /** Base length for the side sweeps. */
    private static final double FLIGHT_REACH_SIDE = 1.1;
    /** Length of the backward rays while moving fast. */
    private static final double FLIGHT_REACH_BACK = 2.6;
    /** Chance to ignite a flammable block hit by a ray. */
    private static final float FLIGHT_CHANCE_FLAMMABLE = 0.55f;
    /** Chance to start fire on top of plain ground hits. */
    private static final float FLIGHT_CHANCE_GROUND = 0.20f;
    /** Flight style key handed to {@link Flight} while the form is active. */
    public static final String FLIGHT_STYLE = "anastasia";

    /** 0 = igniting, 1 = active, 2 = off-transition. */
    private static final int IGNITING = 0, ACTIVE = 1, REVERTING = 2;

    /** Per-player burn state: entries exist exactly while the player carries the form. */
    private static final class Form {
        int phase = IGNITING;
        int age;            // ticks in the current phase
        int revertTicks;    // length of the off-transition in progress
        int rain;           // rain ticks above the head (decays while dry)
        int offVariant;     // off-transition visual variant (KIND_MANUAL only)
        boolean flyAfter;   // start flying once the ignition ends
        final Map<BlockPos, int[]> heat = new HashMap<>(); // pos → {accumulated, threshold}
        final Map<Integer, Integer> entityHeat = new HashMap<>(); // entity id → contact ticks
    }

    /**
     * Keyed by player UUID and only touched from server-side handlers. An entry lives from
     * ignition to the end of the fade, or until clear(), logout or server stop.
     */
    private static final Map<UUID, Form> FORMS = new HashMap<>();

    // === activation =========================================================

    public static void togglePassive(Entity entityIn) {
        if (!(entityIn instanceof Player player))
            return;
        if (!SkillUse.allow(player, "ANASTASIA", "PASSIVE_2"))
            return;
        if (player.level().isClientSide()) {
            // The client only predicts the toggle; the server stays authoritative.
            if (FMLEnvironment.dist.isClient())
                FlameFormClient.predictToggle(player);
            return;
        }
        if (player.isSpectator() || !player.isAlive())
            return;
        Form f = FORMS.get(player.getUUID());
        // No entry means the form is off, so this press starts ignition. An entry that is igniting
        // or reverting falls through, and the press is dropped.
        if (f == null) {
            if (player.isInWaterOrBubble()) { // can't ignite underwater
                // A refused ignition still plays FX and a hiss, but creates no entry.
                SkillFx.onEntity(player, (byte) 60, Vec3.ZERO, 1.0f);
                player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                        SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.4f);
                return;
            }
            f = new Form();
            FORMS.put(player.getUUID(), f);
            LuminexSkillMovement.restrict(player, MOVE_KEY, FLING_TICK + 15, 0.35, true);
            // Airborne players draw from their own variant pool; variants 6 and 7
            // of the ground pool also end in flight.
            boolean air = isAirborne(player);
            int[] pool = air ? new int[] { 0, 4, 5, 8 } : new int[] { 0, 1, 2, 3, 6, 7 };
            int variant = pool[player.getRandom().nextInt(pool.length)];
            // flyAfter is read only when ignition ends, and only if the player is still off the
            // ground then.
            f.flyAfter = air || variant == 6 || variant == 7;
            SkillFx.onEntity(player, (byte) 57, Vec3.ZERO, variant);
        } else if (f.phase == ACTIVE) {
            // Off-variant selection: airborne players only get variants 0 and 1.
            // The server draws the pick and ships it in the FX.
            int[] pool = isAirborne(player) ? new int[] { 0, 1 } : new int[] { 0, 1, 2, 3 };
            // The pick must be stored before revert(), which packs it into the FX payload.
            f.offVariant = pool[player.getRandom().nextInt(pool.length)];
            revert(player, f, KIND_MANUAL, player.position());
        }
        // A transition already in progress ignores the toggle.
    }

    /** Airborne = falling, flying, or free space under the feet without fluid below. */
    private static boolean isAirborne(Player player) {
        // A fall of more than 1.2 blocks, or flying already, counts as airborne even with a block
        // just below.
        if (player.fallDistance > 1.2f || Flight.isFlying(player))
            return true;
        if (player.onGround())
            return false;
        // The probe covers the player's footprint from 1.5 blocks below the feet up to the feet.
        // With no collision there and no fluid directly below, the player is airborne.
        AABB below = player.getBoundingBox().move(0, -1.5, 0).setMaxY(player.getY());
        return player.level().noCollision(player, below)
                && player.level().getFluidState(player.blockPosition().below()).isEmpty();
    }

    /**
     * True only after ignition ends and before any fade starts.
     */
    public static boolean isActive(Player player) {
        Form f = FORMS.get(player.getUUID());
        return f != null && f.phase == ACTIVE;
    }

    private static void revert(Player player, Form f, int kind, Vec3 at) {
        // Flight and the save flag go at once, so a relog during the fade does not restore the
        // form.
        Flight.setAllowed(player, null);
        player.getPersistentData().remove(SAVE_TAG);
        f.phase = REVERTING;
        f.age = 0;
        // 8, 50 and 26 equal OFF_WATER, OFF_RAIN and OFF_MANUAL; keep the two in step.
        f.revertTicks = kind == KIND_WATER ? 8 : kind == KIND_RAIN ? 50 : 26;
        // Heat does not carry into the fade; a later ignition starts cold.
        f.heat.clear();
        f.entityHeat.clear();
        // The payload holds the kind (0–2) plus the manual off-variant in steps of 8. Manual
        // variant 3 gives 24, rain gives 1, water gives 2.
        SkillFx.play(player.level(), (byte) 59, at, Vec3.ZERO,
                kind + 8 * (kind == KIND_MANUAL ? f.offVariant : 0), player.getId());
        Level level = player.level();
        switch (kind) {
            case KIND_RAIN -> level.playSound(null, player.getX(), player.getY() + 1.8, player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.7f, 0.6f);
            case KIND_WATER -> level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 0.7f);
            default -> level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.45f, 1.0f);
        }
    }

    // === tick driver ========================================================

    /**
     * Clears burning before the player's tick so the form takes no fire damage
     * (except during the off-transition).
     */
    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (player.level().isClientSide())
            return;
        Form f = FORMS.get(player.getUUID());
        // This runs before the vanilla tick, so stored fire ticks never deal damage. During the
        // fade, burning is left alone.
        if (f != null && f.phase != REVERTING && (player.isOnFire() || player.getRemainingFireTicks() > 0))
            player.clearFire();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide())
            return;
        Form f = FORMS.get(player.getUUID());
        if (f == null)
            return;
        if (!player.isAlive() || player.isSpectator()) { // dead or spectating: drop the form
            clear(player);
            return;
        }
        // age reads 1 on the first tick after a phase starts.
        f.age++;
        if (f.phase == REVERTING) {
            // The entry lives until the fade ends, and using() stays true until then.
            if (f.age >= f.revertTicks)
                FORMS.remove(player.getUUID());
            return;
        }
        // Fire is cleared again after the tick, so fire set during it does not carry over.
        player.clearFire();
        if (player.isInWaterOrBubble()) { // wading into water douses mid-form
            // This is checked before the ignition branch, so water also cancels a form that is
            // still igniting.
            revert(player, f, KIND_WATER, waterContact(player));
            return;
        }
        if (f.phase == IGNITING) {
            // Since age starts at 1, the form turns active on the 30th post-tick after the toggle.
            if (f.age >= IGNITE_TICKS) {
                f.phase = ACTIVE;
                // age restarts at 0, so resync pulses land on active ticks 20, 40 and so on.
                f.age = 0;
                // The flag is set only once active, so a logout during ignition restores nothing.
                player.getPersistentData().putBoolean(SAVE_TAG, true);
                SkillFx.onEntity(player, (byte) 58, Vec3.ZERO, 1.0f);
                Flight.setAllowed(player, FLIGHT_STYLE);
                // Airborne variants go straight into flight.
                if (f.flyAfter && !player.onGround())
                    Flight.forceStart(player);
            }
            return;
        }
        Level level = player.level();

        // Resync pulse — see SYNC_INTERVAL.
        if (f.age % SYNC_INTERVAL == 0)
            SkillFx.onEntity(player, (byte) 58, Vec3.ZERO, 1.0f);

        // Rain just above the head douses the flame over time.
        if (level.isRainingAt(BlockPos.containing(player.getX(), player.getBoundingBox().maxY + 0.2, player.getZ()))) {
            // For example, 120 wet ticks in a row (about 6 s) douse the form. A 60-tick shower
            // needs 20 dry ticks to fall back to 0.
            if (++f.rain >= RAIN_LIMIT) {
                revert(player, f, KIND_RAIN, new Vec3(player.getX(), player.getBoundingBox().maxY, player.getZ()));
                return;
            }
        } else {
            f.rain = Math.max(0, f.rain - 3);
        }

        // Projectile melting and entity heat every tick; block heating on its own cadence.
        meltProjectiles(player);
        heatEntities(player, f);
        // Scorching runs every third active tick, and not while diving.
        if (f.age % 3 == 0 && Flight.isFlying(player) && !Flight.isDiving(player))
            scorchWhileFlying(player);
        if (f.age % BLOCK_SCAN == 0)
            heatBlocks(player, f);
    }

    // === interaction ========================================================

    /** Melts projectiles whose step segment crosses the zone around the player box (or sits inside it). */
    private static void meltProjectiles(Player player) {
        Level level = player.level();
        AABB zone = player.getBoundingBox().inflate(MELT_RANGE);
        // Candidates come from a box 5 blocks wider than the melt zone, so projectiles whose next
        // step enters the zone are found. A step starting farther out than that is not checked.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, zone.inflate(5.0), FlameFormProcedure::meltable)) {
            // The player's own shots pass through.
            if (p.getOwner() == player)
                continue;
            Vec3 pos = p.position();
            Vec3 vel = p.getDeltaMovement();
            Vec3 at = null;
            if (zone.contains(pos))
                at = pos;
            else if (vel.lengthSqr() > 1.0e-6) {
                Optional<Vec3> hit = zone.clip(pos, pos.add(vel)); // exact clip: fast shots can't tunnel
                if (hit.isPresent())
                    at = hit.get();
            }
            if (at == null)
                continue;
            p.discard();
            SkillFx.play(level, (byte) 61, at, vel, 0.0f, player.getId());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                    0.55f, 1.5f + level.random.nextFloat() * 0.3f);
        }
    }

    /** Moving arrows (not tridents), snowballs, eggs and llama spit. */
    private static boolean meltable(Projectile p) {
        if (!p.isAlive())
            return false;
        if (p instanceof AbstractArrow)
            return !(p instanceof ThrownTrident) && p.getDeltaMovement().lengthSqr() > 0.0001; // stuck arrows are props
        return p instanceof Snowball || p instanceof ThrownEgg || p instanceof LlamaSpit;
    }

    /** Contact burn: living entities in the aura (except creative and spectator players)
     *  ignite after sustained contact; stepping away lets them cool off. */
    private static void heatEntities(Player player, Form f) {
        Level level = player.level();
        AABB bb = player.getBoundingBox();
        HashSet<Integer> seen = new HashSet<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, bb.inflate(HEAT_RANGE),
                e1 -> e1 != player && e1.isAlive() && !e1.fireImmune())) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator()))
                continue;
            // The query box reaches corners beyond HEAT_RANGE; boxDistance trims that to a true
            // gap of at most 2 blocks.
            if (boxDistance(bb, e.getBoundingBox()) > HEAT_RANGE)
                continue;
            seen.add(e.getId());
            // Heat grows by 1 per tick in reach. The keys are entity ids, which are only
            // meaningful within one level, so they are cleared on dimension change.
            int h = f.entityHeat.merge(e.getId(), 1, Integer::sum);
            // 40 ticks (2 s) of contact sets 60 fire ticks. The target is lit again only once
            // fewer than 20 fire ticks remain, not every tick.
            if (h >= ENTITY_IGNITE && e.getRemainingFireTicks() < 20)
                e.igniteForSeconds(ENTITY_BURN_SECONDS);
        }
        // Decay contact-heat of everyone out of reach.
        Iterator<Map.Entry<Integer, Integer>> it = f.entityHeat.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> en = it.next();
            if (seen.contains(en.getKey()))
                continue;
            // Heat cools by 2 per tick out of reach, so 40 heat fades in 20 ticks.
            int v = en.getValue() - 2;
            if (v <= 0)
                it.remove();
            else
                en.setValue(v);
        }
    }

    /** Accumulates heat into nearby blocks (+5 per scan, 4–5 s of touching) and lights
     *  anything whose heat reaches its threshold. Heat of blocks out of reach decays. */
    private static void heatBlocks(Player player, Form f) {
        Level level = player.level();
        // Players who may not build heat no blocks.
        if (!player.mayBuild())
            return;
        AABB bb = player.getBoundingBox();
        AABB area = bb.inflate(HEAT_RANGE);
        HashSet<BlockPos> seen = new HashSet<>();
        for (BlockPos mpos : BlockPos.betweenClosed(
                Mth.floor(area.minX), Mth.floor(area.minY), Mth.floor(area.minZ),
                Mth.floor(area.maxX), Mth.floor(area.maxY), Mth.floor(area.maxZ))) {
            BlockState st = level.getBlockState(mpos);
            // The cheap air test comes first. Range is trimmed by the true box gap, as for
            // entities.
            if (st.isAir() || !heatable(level, mpos, st) || boxDistance(bb, new AABB(mpos)) > HEAT_RANGE)
                continue;
            // betweenClosed reuses one mutable position, so an immutable copy serves as the map
            // key.
            BlockPos pos = mpos.immutable();
            if (!level.mayInteract(player, pos))
                continue;
            seen.add(pos);
            // Per-block jittered threshold, so neighbouring blocks don't all catch at once.
            int[] h = f.heat.computeIfAbsent(pos, p ->
                    new int[] { 0, BLOCK_IGNITE_MIN + Math.floorMod(p.hashCode() * 31 + 7, BLOCK_IGNITE_SPREAD) });
            int before = h[0];
            // At +5 per 5-tick scan, heat grows about 1 per tick, so thresholds of 80–100 take
            // 80–100 ticks (4–5 s).
            h[0] += BLOCK_SCAN;
            // && binds before ||. The FX fires once on crossing half the threshold and once on
            // crossing three quarters, e.g. at 45 and 67 for a threshold of 90.
            if (before < h[1] / 2 && h[0] >= h[1] / 2
                    || before < h[1] * 3 / 4 && h[0] >= h[1] * 3 / 4)
                SkillFx.play(level, (byte) 63, Vec3.atCenterOf(pos).add(0, 0.5, 0), Vec3.ZERO, 0.0f, player.getId());
            // On a failed ignite with threshold 90, heat drops to 45 and needs 9 more scans. The
            // half-way FX does not replay, but the three-quarter one does.
            if (h[0] >= h[1]) {
                // On success the entry is dropped, so a block that remains starts again from 0.
                if (ignite(player, pos, st))
                    f.heat.remove(pos);
                else
                    h[0] = h[1] / 2; // found no foothold; requalify soon, not next tick
            }
        }
        Iterator<Map.Entry<BlockPos, int[]>> it = f.heat.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, int[]> en = it.next();
            if (seen.contains(en.getKey()))
                continue;
            // Blocks cool at the rate they heat, 5 per scan.
            en.getValue()[0] -= BLOCK_SCAN; // cools while out of reach
            if (en.getValue()[0] <= 0)
                it.remove();
        }
    }

    /**
     * Scorch while flying: casts short rays down from the feet, sideways from the body
     * and, when moving fast, backwards. Flammable hits may ignite; upward faces of plain
     * ground may get a fire on top. At most one fire is started per call.
     */
    private static void scorchWhileFlying(Player player) {
        Level level = player.level();
        if (!player.mayBuild())
            return;
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0); // body center
        Vec3 feet = player.position().add(0, 0.1, 0);

        // At yaw 0 the player faces +Z. Here fwd is (0,0,1) and right is (−1,0,0).
        double yaw = Math.toRadians(player.getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));

        // Side rays run FLIGHT_REACH_SIDE + 0.3 = 1.4 blocks from the body centre, down rays 2.4
        // and back rays 2.6.
        List<Vec3[]> rays = new ArrayList<>();
        // (a) straight down from the feet and from both sides of them.
        rays.add(new Vec3[] { feet, feet.add(0, -FLIGHT_REACH_DOWN, 0) });
        // This ray and the next start 0.35 blocks to either side of the feet along right.
        rays.add(new Vec3[] { feet.add(right.scale(0.35)), feet.add(right.scale(0.35)).add(0, -FLIGHT_REACH_DOWN, 0) });
        rays.add(new Vec3[] { feet.add(right.scale(-0.35)), feet.add(right.scale(-0.35)).add(0, -FLIGHT_REACH_DOWN, 0) });
        // (b) horizontal rays forward, back and to both sides.
        for (Vec3 d : new Vec3[] { fwd, fwd.scale(-1), right, right.scale(-1) })
            rays.add(new Vec3[] { c, c.add(d.scale(FLIGHT_REACH_SIDE + 0.3)) });
        // Moving fast: rays behind the look direction.
        if (player.isSprinting() || player.getDeltaMovement().lengthSqr() > 0.5) {
            // Fast means sprinting or a squared speed over 0.5, about 0.71 blocks per tick.
            Vec3 back = player.getLookAngle().scale(-1);
            rays.add(new Vec3[] { c, c.add(back.scale(FLIGHT_REACH_BACK)) });
            // (c) back indirect: slightly down so it lands on floor/walls behind you.
            rays.add(new Vec3[] { c, c.add(back.add(0, -0.6, 0).normalize().scale(FLIGHT_REACH_BACK)) });
        }

        // Random ray order so no direction is always tried first.
        RandomSource r = level.random;
        // Collections.shuffle needs a java.util.Random, so one is seeded from the level random.
        Collections.shuffle(rays, new Random(r.nextLong()));

        for (Vec3[] ray : rays) {
            // With the collider shape and no fluids, rays stop on solid blocks and pass through
            // water.
            BlockHitResult hit = level.clip(new ClipContext(ray[0], ray[1], ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.BLOCK)
                continue;
            BlockPos pos = hit.getBlockPos();
            if (!level.mayInteract(player, pos))
                continue;
            BlockState st = level.getBlockState(pos);
            if (heatable(level, pos, st)) {
                // A failed roll or failed ignite moves on to the next ray. Flammable hits never
                // fall through to the ground branch.
                if (r.nextFloat() < FLIGHT_CHANCE_FLAMMABLE && ignite(player, pos, st))
                    return;
                continue;
            }
            // Plain ground: occasionally set fire on top of an upward face,
            // clearing a replaceable block there first.
            if (hit.getDirection() == Direction.UP && r.nextFloat() < FLIGHT_CHANCE_GROUND) {
                BlockPos firePos = pos.above();
                BlockState at = level.getBlockState(firePos);
                // Replaceable blocks such as plants are cleared first; fluids and existing fire
                // are left in place.
                if (!at.isAir() && at.canBeReplaced() && at.getFluidState().isEmpty()
                        && !(at.getBlock() instanceof BaseFireBlock))
                    level.removeBlock(firePos, false);
                if (BaseFireBlock.canBePlacedAt(level, firePos, Direction.UP)) {
                    // Flag 11 is UPDATE_NEIGHBORS | UPDATE_CLIENTS | UPDATE_IMMEDIATE. Returning
                    // here caps the call at one fire.
                    level.setBlock(firePos, BaseFireBlock.getState(level, firePos), 11);
                    return;
                }
            }
        }
    }

    // === ignition ===========================================================

    private static boolean heatable(Level level, BlockPos pos, BlockState st) {
        // This checks the same three groups as ignite(), in the same order.
        if (st.getBlock() instanceof TntBlock)
            return true;
        if (CampfireBlock.canLight(st) || CandleBlock.canLight(st) || CandleCakeBlock.canLight(st))
            return true;
        return st.isFlammable(level, pos, Direction.UP);
    }

    /** Lights a fitting block; false = could not (caller keeps its state and retries later). */
    private static boolean ignite(Player player, BlockPos pos, BlockState st) {
        Level level = player.level();
        if (st.getBlock() instanceof TntBlock) {
            // onCaughtFire primes the TNT, and the block is then removed here.
            st.onCaughtFire(level, pos, Direction.UP, player);
            level.removeBlock(pos, false);
            return true;
        }
        if (CampfireBlock.canLight(st) || CandleBlock.canLight(st) || CandleCakeBlock.canLight(st)) {
            // Only unlit blocks pass canLight, so setting LIT always changes the state.
            level.setBlock(pos, st.setValue(BlockStateProperties.LIT, true), 11);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.4f, 1.3f);
            return true;
        }
        // UP is tried first, so fire prefers the top face.
        for (Direction d : new Direction[] { Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST, Direction.DOWN }) {
            BlockPos firePos = pos.relative(d);
            BlockState at = level.getBlockState(firePos);
            if (!at.isAir() && at.canBeReplaced() && at.getFluidState().isEmpty() && !(at.getBlock() instanceof BaseFireBlock)) {
                // Only the top face clears a replaceable block; the other faces go straight to
                // canBePlacedAt.
                if (d == Direction.UP) // replaceable plants on top make room for the fire
                    level.removeBlock(firePos, false);
            }
            if (BaseFireBlock.canBePlacedAt(level, firePos, d)) {
                level.setBlock(firePos, BaseFireBlock.getState(level, firePos), 11);
                level.playSound(null, firePos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.3f, 1.5f);
                return true;
            }
        }
        // No face took fire, and the caller keeps its heat entry.
        return false;
    }

    // === retaliation & lifecycle ============================================

    /**
     * Volume-weighted center of the water overlapping the player's box (the douse
     * burst's origin); falls back to the player position.
     */
    private static Vec3 waterContact(Player player) {
        Level level = player.level();
        AABB bb = player.getBoundingBox();
        double sx = 0, sy = 0, sz = 0, sw = 0;
        for (BlockPos bp : BlockPos.betweenClosed(Mth.floor(bb.minX), Mth.floor(bb.minY), Mth.floor(bb.minZ),
                Mth.floor(bb.maxX), Mth.floor(bb.maxY), Mth.floor(bb.maxZ))) {
            FluidState fs = level.getFluidState(bp);
            if (!fs.is(FluidTags.WATER))
                continue;
            // Height is floored at 0.1 so a thin flowing layer still counts. For example, height
            // 0.4 at y=64 gives a top of 64.4.
            double top = bp.getY() + Math.max(0.1, fs.getHeight(level, bp));
            AABB w = new AABB(bp.getX(), bp.getY(), bp.getZ(), bp.getX() + 1, top, bp.getZ() + 1);
            if (!w.intersects(bb))
                continue;
            AABB in = w.intersect(bb);
            // The minimum volume keeps cells that only touch a face in the weighting.
            double vol = Math.max(1.0e-4, in.getXsize() * in.getYsize() * in.getZsize());
            Vec3 c = in.getCenter();
            sx += c.x * vol;
            sy += c.y * vol;
            sz += c.z * vol;
            sw += vol;
        }
        // With no overlapping water the weight is 0, and the player position is used.
        return sw > 0 ? new Vec3(sx / sw, sy / sw, sz / sw) : player.position();
    }

    private static double boxDistance(AABB a, AABB b) {
        // The gap is measured per axis and is 0 where the boxes overlap. Gaps of 1 in X and 1 in Y
        // give √2 ≈ 1.41.
        double dx = Math.max(0, Math.max(b.minX - a.maxX, a.minX - b.maxX));
        double dy = Math.max(0, Math.max(b.minY - a.maxY, a.minY - b.maxY));
        double dz = Math.max(0, Math.max(b.minZ - a.maxZ, a.minZ - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Flames do not harm the flame. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide())
            return;
        Form f = FORMS.get(player.getUUID());
        // Immunity covers ignition and the active phase, but not the fade.
        if (f == null || f.phase == REVERTING)
            return;
        DamageSource src = event.getSource();
        if (src.is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
            player.clearFire();
        }
    }

    /**
     * While active, a melee hit sets a living, non-fire-immune target on fire for
     * {@value #HIT_BURN_SECONDS} seconds.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Only the active phase burns on hit; igniting does not.
        if (player.level().isClientSide() || !isActive(player))
            return;
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity living) || living.fireImmune())
            return;
        living.igniteForSeconds(HIT_BURN_SECONDS);
        // Hit FX on the target's surface facing the attacker.
        Vec3 at = target.getBoundingBox().getCenter();
        Vec3 dir = at.subtract(player.getEyePosition());
        SkillFx.play(player.level(), (byte) 62,
                at.subtract(dir.normalize().scale(target.getBbWidth() * 0.5)), dir, 0.0f, player.getId());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The post-tick also drops dead players, but this handler drops them at the moment of
        // death.
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()
                && FORMS.containsKey(player.getUUID()))
            clear(player);
    }

    private static void clear(Player player) {
        Flight.setAllowed(player, null);
        player.getPersistentData().remove(SAVE_TAG);
        FORMS.remove(player.getUUID());
        SkillFx.onEntity(player, (byte) 60, Vec3.ZERO, 0.0f);
    }

    /** Restores the active form saved in persistent data. */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        // The flag exists only while active, so a restored form skips ignition.
        if (player.level().isClientSide() || !player.getPersistentData().getBoolean(SAVE_TAG) || !player.isAlive())
            return;
        Form f = new Form();
        f.phase = ACTIVE;
        f.age = 18; // first resync pulse follows two ticks later
        // FORMS lives only in memory; this rebuilds the entry from the persistent flag.
        FORMS.put(player.getUUID(), f);
        Flight.setAllowed(player, FLIGHT_STYLE);
        Flight.resumeIfSaved(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The save flag is kept, so the next login restores the form.
        if (FORMS.remove(event.getEntity().getUUID()) != null)
            SkillFx.onEntity(event.getEntity(), (byte) 60, Vec3.ZERO, 0.0f);
    }

    /** Heat maps are per dimension; the form itself travels. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Form f = FORMS.get(event.getEntity().getUUID());
        if (f != null) {
            f.heat.clear();
            f.entityHeat.clear();
            // Resend the active FX after the dimension change.
            if (f.phase == ACTIVE)
                SkillFx.onEntity(event.getEntity(), (byte) 58, Vec3.ZERO, 1.0f);

        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A static map outlives a stopped server in the same JVM, so clearing it keeps old entries
        // out of the next world.
        FORMS.clear();
    }

    /** Form is currently worn (igniting, active or fading) — for gates that must wait it out. */
    public static boolean using(Player p) {
        return FORMS.containsKey(p.getUUID());
    }

    /** The form is igniting or reverting. */
    public static boolean transitioning(Player p) {
        Form f = FORMS.get(p.getUUID());
        return f != null && f.phase != ACTIVE;
    }

    /** Ends the form at once (no fade): flight, the save flag and the movement hold go with it. */
    public static void interrupt(Player player) {
        if (!FORMS.containsKey(player.getUUID()))
            return;
        LuminexSkillMovement.release(player, MOVE_KEY);
        clear(player);
    }

}

/*
 * Runs a two-phase beam skill on the server, with per-player state kept in static maps keyed by
 * UUID. togglePassive creates a Lance after the skill, state and cooldown checks. onPlayerTick
 * then counts the charge phase. On each tick of the beam phase it re-aims the beam from the hands,
 * hurts and ignites living entities on it, discards item entities, and heats, evaporates or
 * removes the block it hits. end removes the Lance, starts the cooldown and plays the closing
 * effect; it is reached from the tick, from interrupt and from dimension changes. On the client,
 * togglePassive only asks SearingLanceClient to predict heat.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.SearingLanceClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class SearingLanceProcedure {
	/**
	 * Charge length: age reaches 50 on the 50th server tick after the toggle, and that tick
	 * switches to firing.
	 */
	public static final int CHARGE_TICKS = 50;
	/**
	 * The clap sound plays only while charging, on the tick where age equals 4.
	 */
	public static final int CLAP_TICK = 4;
	/**
	 * fireAge is pre-incremented, so beam ticks 1 to 100 run and the tick that makes it 101 ends
	 * the lance.
	 */
	public static final int FIRE_TICKS = 100;
	public static final int FADE_TICKS = 8;
	/**
	 * Fraction of the gap between the current and the wanted direction closed per tick by turn.
	 */
	public static final double TURN = 0.3;
	public static final double MAX_DISTANCE = 30;
	/**
	 * Heat lost per tick by every tracked block the beam is not on, so a fully heated block cools
	 * to nothing in 60 ticks.
	 */
	public static final float COOL_PER_TICK = 1f / 60f;
	private static final double BEAM_RADIUS = 0.2;
	private static final float DAMAGE = 4f;
	private static final float BURN_SECONDS = 4f;
	private static final int HIT_INTERVAL = 10;
	/**
	 * With HEAT_PER_HARDNESS this gives heatTicks = 8 + 8 * hardness; a block of hardness 1.5
	 * needs 20 beam ticks.
	 */
	private static final float HEAT_BASE = 8f;
	private static final float HEAT_PER_HARDNESS = 8f;
	private static final float INSTANT_BURN_TICKS = 2f;
	/**
	 * Chance per tick of setting fire beside a flammable block once its heat is above 0.3.
	 */
	private static final float IGNITE_CHANCE = 0.06f;
	/**
	 * Chance of placing fire where a non-ice block was just removed.
	 */
	private static final float FIRE_IN_HOLE = 1f / 4f;
	/**
	 * When false, a fully heated non-ice block stays, though its heat still resets and the effect
	 * and sound still play.
	 */
	private static final boolean VAPORIZE_BLOCKS = true;
	/**
	 * Game ticks after end before togglePassive accepts this player again.
	 */
	private static final int COOLDOWN = 60;
	private static final String MOVE_KEY = "searing_lance";
	/**
	 * One entry per player while charging or firing; its presence is what using and hudCharge
	 * report.
	 */
	private static final Map<UUID, Lance> ACTIVE = new HashMap<>();
	/**
	 * Game time before which a restart is refused; a missing entry means no cooldown.
	 */
	private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

	/**
	 * Per-player lance state, mutated only from the server tick.
	 */
	private static final class Lance {
		/**
		 * False during the charge phase; age keeps counting after it turns true.
		 */
		boolean firing;
		int age, fireAge;
		/**
		 * Both stay null until firing begins, which end checks before using them.
		 */
		Vec3 start, dir;
		/**
		 * Heat per block from 0 to 1, where 1 means the block is consumed.
		 */
		final Map<BlockPos, Float> heat = new HashMap<>();
		/**
		 * Entity id to the game time it was last damaged, used for the HIT_INTERVAL throttle.
		 */
		final Map<Integer, Long> lastHit = new HashMap<>();
	}

	static {
		// Runs when the class is first initialised, so the handlers below are only on the bus once
		// something has touched this class.
		NeoForge.EVENT_BUS.register(SearingLanceProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		// The skill gate is checked on both sides before anything else.
		if (!(entityIn instanceof Player player) || !SkillUse.allow(player, "ANASTASIA", "SKILL_3"))
			return;
		// The client keeps no lance state; it only predicts heat, and only on a client
		// distribution.
		if (player.level().isClientSide()) {
			if (FMLEnvironment.dist.isClient())
				SearingLanceClient.predictHeat(player);
			return;
		}
		// A second call while a lance exists does nothing; ending comes from the tick, interrupt
		// or the events below.
		if (player.isSpectator() || !player.isAlive() || ACTIVE.containsKey(player.getUUID()))
			return;
		Long until = COOLDOWN_UNTIL.get(player.getUUID());
		if (until != null && player.level().getGameTime() < until)
			return;
		// A fresh Lance starts at age 0 and not firing; MOVE_KEY is released again in end.
		ACTIVE.put(player.getUUID(), new Lance());
		LuminexSkillMovement.hold(player, MOVE_KEY, 0.0, true);
		SkillFx.onEntity(player, (byte) 48, Vec3.ZERO, 0);
	}

	/**
	 * Hand position: 0.3 below the eyes and 0.62 forward along dir.
	 */
	public static Vec3 palmsApprox(Player player, Vec3 dir) {
		return player.getEyePosition().add(0, -0.3, 0).add(dir.scale(0.62));
	}

	/**
	 * Casts from the eyes along the look vector up to 30 blocks and takes the hit distance, or 30
	 * on a miss, but never less than 3. It returns the unit vector from the palms to that point,
	 * so a wall 10 blocks ahead gives a point 10 blocks along the look. If the palms sit on that
	 * point it returns the look vector.
	 */
	public static Vec3 aimDir(Player player, Level level, Vec3 palms) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		BlockHitResult aim = castBeam(level, eye, eye.add(look.scale(MAX_DISTANCE)), player);
		double d = aim.getType() == HitResult.Type.MISS ? MAX_DISTANCE : aim.getLocation().distanceTo(eye);
		Vec3 v = eye.add(look.scale(Math.max(3, d))).subtract(palms);
		return v.lengthSqr() < 1.0E-6 ? look : v.normalize();
	}

	/**
	 * Water stops the clip, and the loop runs at least once, so the result is never null. After
	 * four fire blocks in a row the fourth one is returned as the hit.
	 */
	public static BlockHitResult castBeam(Level level, Vec3 from, Vec3 to, Entity entity) {
		BlockHitResult hit = null;
		for (int i = 0; i < 4; i++) {
			hit = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.WATER, entity));
			// fire blocks don't stop the beam: step past them and cast again
			if (hit.getType() == HitResult.Type.BLOCK && level.getBlockState(hit.getBlockPos()).getBlock() instanceof BaseFireBlock
					&& !level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
				// Restarts 0.02 past the fire block on the same line; the direction is unchanged
				// because the new start lies on the old segment.
				from = hit.getLocation().add(to.subtract(from).normalize().scale(0.02));
				continue;
			}
			return hit;
		}
		return hit;
	}

	/**
	 * Moves 30% of the way toward the target and normalises: dir (1,0,0) and target (0,0,1) give
	 * (0.7,0,0.3), about (0.919,0,0.394).
	 */
	public static Vec3 turn(Vec3 dir, Vec3 target) {
		Vec3 v = dir.add(target.subtract(dir).scale(TURN));
		return v.lengthSqr() < 1.0E-6 ? target : v.normalize();
	}

	/**
	 * Negative hardness returns Float.MAX_VALUE as a sentinel that heatBlock checks for; hardness
	 * 0 burns in 2 ticks.
	 */
	public static float heatTicks(BlockState st, BlockGetter level, BlockPos pos) {
		float hardness = st.getDestroySpeed(level, pos);
		if (hardness < 0)
			return Float.MAX_VALUE;
		return hardness == 0 ? INSTANT_BURN_TICKS : HEAT_BASE + hardness * HEAT_PER_HARDNESS;
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		// All lance logic runs on the server; client ticks return at once.
		if (player.level().isClientSide())
			return;
		Lance l = ACTIVE.get(player.getUUID());
		if (l == null)
			return;
		if (!player.isAlive() || player.isSpectator()) {
			end(player, l);
			return;
		}
		Level level = player.level();
		// age advances on every active tick, firing or not.
		l.age++;
		if (!l.firing) {
			if (l.age == CLAP_TICK)
				level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 1f, 1.6f);
			if (l.age >= CHARGE_TICKS) {
				l.firing = true;
				// dir is first the raw look only so palmsApprox can place the hands; aimDir then
				// replaces it with the aim from those hands.
				l.dir = player.getLookAngle();
				l.start = palmsApprox(player, l.dir);
				l.dir = aimDir(player, level, l.start);
				SkillFx.play(level, (byte) 49, l.start, l.dir, 0, player.getId());
				level.playSound(null, l.start.x, l.start.y, l.start.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.5f);
			}
			return;
		}
		if (++l.fireAge > FIRE_TICKS) {
			end(player, l);
			return;
		}
		// The origin follows the player using last tick's direction, and the direction moves only
		// 30% toward the new aim.
		l.start = palmsApprox(player, l.dir);
		l.dir = turn(l.dir, aimDir(player, level, l.start));
		Vec3 far = l.start.add(l.dir.scale(MAX_DISTANCE));
		BlockHitResult bh = castBeam(level, l.start, far, player);
		// The beam ends at the block hit point, or 30 blocks out when nothing is hit.
		Vec3 end = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : far;
		long now = level.getGameTime();
		burnEntities(player, l, end, now);
		// Value sent with the beam effect: -1 with no block hit, 0 or 1 for water (evaporated or
		// not), otherwise the block's heat.
		float hitHeat = -1f;
		BlockPos heated = bh.getType() == HitResult.Type.BLOCK ? bh.getBlockPos().immutable() : null;
		// Water is evaporated rather than heated and never enters the heat map.
		if (heated != null && level.getFluidState(heated).is(FluidTags.WATER)) {
			hitHeat = evaporate(player, l, heated) ? 1f : 0f;
			heated = null;
		} else if (heated != null) {
			hitHeat = heatBlock(player, l, heated, bh.getDirection());
		}
		// Cools every tracked block except the one hit this tick; a block left at 0.5 disappears
		// from the map after 30 ticks.
		Iterator<Map.Entry<BlockPos, Float>> it = l.heat.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BlockPos, Float> e = it.next();
			if (e.getKey().equals(heated))
				continue;
			float h = e.getValue() - COOL_PER_TICK;
			if (h <= 0)
				it.remove();
			else
				e.setValue(h);
		}
		SkillFx.play(level, (byte) 50, end, l.dir, hitHeat, player.getId());
	}

	private static boolean evaporate(Player player, Lance l, BlockPos pos) {
		Level level = player.level();
		// Without build rights or interaction rights at pos the water stays and false is returned.
		if (!player.mayBuild() || !level.mayInteract(player, pos))
			return false;
		BlockState st = level.getBlockState(pos);
		// A waterlogged block only loses its water; any other block whose fluid is water is
		// replaced by air. Flag 3 updates neighbours and sends the change to clients.
		if (st.hasProperty(BlockStateProperties.WATERLOGGED) && st.getValue(BlockStateProperties.WATERLOGGED))
			level.setBlock(pos, st.setValue(BlockStateProperties.WATERLOGGED, false), 3);
		else
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		SkillFx.play(level, (byte) 51, Vec3.atCenterOf(pos), l.dir, Block.getId(Blocks.WATER.defaultBlockState()), player.getId());
		// The hiss plays on about one evaporation in three.
		if (level.random.nextInt(3) == 0)
			level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 0.8f + level.random.nextFloat() * 0.5f);
		return true;
	}

	private static void burnEntities(Player player, Lance l, Vec3 end, long now) {
		Level level = player.level();
		DamageSource source = null;
		// The search box is the beam segment's bounds grown by 0.7; the test below then requires
		// each entity's box, grown by 0.2, to contain the start or be crossed by the segment.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(l.start, end).inflate(0.7),
				e -> e != player && e.isAlive() && !e.isSpectator() && !player.isAlliedTo(e) && !isOwnPet(player, e))) {
			AABB bb = e.getBoundingBox().inflate(BEAM_RADIUS);
			// p is where the beam meets the entity, and it is used only for the effect position.
			Vec3 p = bb.contains(l.start) ? l.start : bb.clip(l.start, end).orElse(null);
			if (p == null)
				continue;
			Long last = l.lastHit.get(e.getId());
			// Each entity is damaged at most once per 10 game ticks for the lifetime of this
			// lance.
			if (last != null && now - last < HIT_INTERVAL)
				continue;
			l.lastHit.put(e.getId(), now);
			// The IN_FIRE source attributed to the player is built once per call, and only when
			// something is actually hit.
			if (source == null)
				source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.IN_FIRE), player);
			e.hurt(source, DAMAGE);
			// Fire-immune entities still take the damage but are not set alight.
			if (!e.fireImmune())
				e.igniteForSeconds(BURN_SECONDS);
			SkillFx.play(level, (byte) 52, p, l.dir, 0, player.getId());
		}
		// Item entities crossed by the beam are discarded on the spot.
		for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(l.start, end).inflate(0.7), Entity::isAlive)) {
			AABB bb = item.getBoundingBox().inflate(BEAM_RADIUS);
			if (!bb.contains(l.start) && bb.clip(l.start, end).isEmpty())
				continue;
			Vec3 c = item.getBoundingBox().getCenter();
			item.discard();
			SkillFx.play(level, (byte) 52, c, l.dir, 1, player.getId());
			level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.4f, 1.6f + level.random.nextFloat() * 0.3f);
		}
	}

	private static float heatBlock(Player player, Lance l, BlockPos pos, Direction face) {
		Level level = player.level();
		BlockState st = level.getBlockState(pos);
		// For a breakable block each tick adds 1/need, capped at 1; hardness 1.5 needs 20, so heat
		// rises 0.05 per tick.
		float need = heatTicks(st, level, pos);
		float h = Math.min(1f, l.heat.getOrDefault(pos, 0f) + (need == Float.MAX_VALUE ? 0 : 1f / need));
		// Unbreakable blocks instead gain 0.02 per tick up to 0.6, so they never reach 1 and are
		// never removed.
		if (need == Float.MAX_VALUE)
			h = Math.min(0.6f, l.heat.getOrDefault(pos, 0f) + 0.02f);
		l.heat.put(pos, h);
		// Heat is stored before this check, so it still builds up without rights, but the world is
		// left unchanged.
		boolean allowed = player.mayBuild() && level.mayInteract(player, pos);
		if (allowed && h > 0.3f && level.random.nextFloat() < IGNITE_CHANCE && st.isFlammable(level, pos, face)) {
			BlockPos fp = pos.relative(face);
			// Fire goes in the space in front of the hit face; flag 11 also updates neighbours and
			// sends the change to clients.
			if (BaseFireBlock.canBePlacedAt(level, fp, face))
				level.setBlock(fp, BaseFireBlock.getState(level, fp), 11);
		}
		// Capping at 0.999 means the effect receives 1 only on the tick a block is consumed.
		if (h < 1f || !allowed)
			return Math.min(h, 0.999f);
		l.heat.remove(pos);
		boolean ice = st.is(Blocks.ICE) || st.is(Blocks.PACKED_ICE) || st.is(Blocks.BLUE_ICE) || st.is(Blocks.FROSTED_ICE);
		// Ice melts to water unless the dimension is ultra-warm; there, like any other block, it
		// is removed.
		if (ice && !level.dimensionType().ultraWarm())
			level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
		else if (VAPORIZE_BLOCKS)
			level.removeBlock(pos, false);
		// The effect receives the id of the state as it was before the change.
		SkillFx.play(level, (byte) 51, Vec3.atCenterOf(pos), l.dir, Block.getId(st), player.getId());
		level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 0.7f + level.random.nextFloat() * 0.5f);
		if (!ice && level.random.nextFloat() < FIRE_IN_HOLE && BaseFireBlock.canBePlacedAt(level, pos, Direction.UP))
			level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
		return 1f;
	}

	private static boolean isOwnPet(Player player, LivingEntity e) {
		// True only for an ownable entity whose owner UUID equals this player's.
		return e instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID());
	}

	private static void end(Player player, Lance l) {
		// remove returning null means the lance has already ended, so repeated calls do nothing.
		if (ACTIVE.remove(player.getUUID()) == null)
			return;
		LuminexSkillMovement.release(player, MOVE_KEY);
		// The cooldown counts from the game time of the dimension the player is in at the moment
		// of ending.
		COOLDOWN_UNTIL.put(player.getUUID(), player.level().getGameTime() + COOLDOWN);
		// A lance that never fired has no start or direction, so the effect uses the player's
		// position and a zero vector.
		Vec3 tip = l.start != null ? l.start.add(l.dir.scale(1)) : player.position();
		SkillFx.play(player.level(), (byte) 53, tip, l.dir != null ? l.dir : Vec3.ZERO, 0, player.getId());
		if (l.firing)
			player.level().playSound(null, tip.x, tip.y, tip.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.5f);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Both entries are dropped directly, without end, so no release, effect or cooldown
		// happens for a logout.
		ACTIVE.remove(event.getEntity().getUUID());
		COOLDOWN_UNTIL.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// A dimension change ends the lance normally, including the cooldown.
		Lance l = ACTIVE.get(event.getEntity().getUUID());
		if (l != null)
			end(event.getEntity(), l);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static maps live as long as the JVM, so they are emptied when a server stops.
		ACTIVE.clear();
		COOLDOWN_UNTIL.clear();
	}

	public static boolean using(Player p) {
		// True during both charging and firing.
		return ACTIVE.containsKey(p.getUUID());
	}

	/** Charge fill while charging, remaining beam time while firing; -1 when not active (no bar). */
	public static double hudCharge(Player p) {
		Lance l = ACTIVE.get(p.getUUID());
		if (l == null)
			return -1;
		// While charging, age 25 gives 0.5. While firing, fireAge 40 gives 0.6.
		return l.firing ? 1 - (double) l.fireAge / FIRE_TICKS : Math.min(1, l.age / (double) CHARGE_TICKS);
	}

	/** Ends the charge or beam at once. */
	public static void interrupt(Player player) {
		// Through end, this also starts the cooldown; it does nothing when no lance exists.
		Lance l = ACTIVE.get(player.getUUID());
		if (l != null)
			end(player, l);
	}
}

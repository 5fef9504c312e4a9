package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.pet.KozRegistry;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Summon-on-demand fire pet.
 *
 * <p>The pet's UUID ({@code u_kindle_pet}) and its banked energy ({@code u_kindle_energy}) live
 * on the owner's persistent data.
 *
 * <p><b>Input:</b> with no pet out, a press starts a summon. With a pet out, a single press
 * cycles the pet's mode after {@link #DOUBLE_TAP} ticks, a second press inside that window
 * recalls it instead, and a shift-press sends it on a kamikaze run to the aimed point.
 */
public class KindleProcedure {

	/** Double-tap window for the on/off toggle, in ticks. */
	public static final int DOUBLE_TAP = 7;
	/** Max range for aiming a charge. */
	public static final double AIM_RANGE = 40.0D;
	/**
	 * Variant ids index HIT and are packed into the summon effect value, so they must stay
	 * 0..SUMMON_VARIANTS-1.
	 */
	public static final int SUMMON_STOMP = 0;
	public static final int SUMMON_SNAP = 1;
	public static final int SUMMON_KNEEL = 2;
	public static final int SUMMON_TOSS = 3;
	public static final int SUMMON_VARIANTS = 4;

	/** Stomp summon travel time, in ticks per block. */
	public static final float CRACK_TICKS_PER_BLOCK = 2.6F;

	/**
	 * Both tags live on the owner's persistent data, so they outlast the pet entity itself.
	 */
	private static final String TAG_PET = "u_kindle_pet";
	private static final String TAG_ENERGY = "u_kindle_energy";

	/** Player → last press tick, for double-tap recall. */
	private static final Map<UUID, Long> LAST_PRESS = new HashMap<>();
	/**
	 * Player → ticks left until a single press cycles the pet's mode; a second press inside the
	 * window replaces it with a recall.
	 */
	private static final Map<UUID, Integer> PENDING_TOGGLE = new HashMap<>();

	/** One in-flight summon; the pet spawns at {@code spot} once it runs out. */
	private static final class Summon {
		/**
		 * The pet spawns once age reaches HIT[variant] + travel. For example, a stomp with travel
		 * 8 plays its impact cue at age 6 and spawns at age 14.
		 */
		net.minecraft.server.level.ServerLevel level;
		Vec3 foot, spot;
		int age, travel, variant;
		float yaw;
	}

	/**
	 * Keyed by player UUID, so each player has at most one summon in flight.
	 */
	private static final Map<UUID, Summon> SUMMONS = new HashMap<>();

	/** Skill key entry. Double-tap recalls; shift sends the pet on a kamikaze run. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive())
			return;
		// Character/skill gate.
		if (!SkillUse.allow(player, "ANASTASIA", "SKILL_6"))
			return;
		ServerLevel level = player.serverLevel();
		UUID id = player.getUUID();
		long now = level.getGameTime();

		// A summon in flight ignores presses.
		if (SUMMONS.containsKey(id))
			return;
		// A pet in action 27 or 29 counts as absent here, so a press at that point starts a fresh
		// summon.
		KozEntity pet = findPet(player);
		if (pet == null) {
			// No pet: summon one.
			startSummon(player);
			return;
		}
		if (pet.inSkillAction())
			return; // mid-slam etc.

		// Shift wins over the double-tap check. LAST_PRESS is kept, but with no pending toggle a
		// quick follow-up press is a new first press, not a recall.
		if (player.isShiftKeyDown()) {
			PENDING_TOGGLE.remove(id); // a charge never also waits on a toggle
			pet.startKamikaze(aimPoint(player));
			return;
		}
		// Double-tap: a second press inside the window cancels the deferred toggle and recalls.
		Long last = LAST_PRESS.get(id);
		if (last != null && now - last <= DOUBLE_TAP && PENDING_TOGGLE.containsKey(id)) {
			PENDING_TOGGLE.remove(id);
			LAST_PRESS.remove(id);
			// Bank energy onto the player before the pet goes.
			player.getPersistentData().putFloat(TAG_ENERGY, pet.getEnergy());
			pet.recall();
			return;
		}
		// First press: defer the mode cycle by the double-tap window.
		LAST_PRESS.put(id, now);
		PENDING_TOGGLE.put(id, DOUBLE_TAP + 1);
	}

	/**
	 * Looks the pet up by UUID in the player's current level only, so a pet that is unloaded, in
	 * another dimension, dead or unsummoned gives null.
	 */
	@Nullable
	public static KozEntity findPet(Player player) {
		CompoundTag d = player.getPersistentData();
		if (!d.hasUUID(TAG_PET) || !(player.level() instanceof ServerLevel level))
			return null;
		Entity e = level.getEntity(d.getUUID(TAG_PET));
		if (!(e instanceof KozEntity k) || !k.isAlive() || !k.isSummoned() || k.getAction() == 29
				|| k.getAction() == 27)
			return null;
		return k;
	}

	/** Summon: pick a variant first so the spot matches it — kneel lands close, the rest further out. */
	private static void startSummon(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 foot = player.position();
		// Four summons, three in the pool; KNEEL is never drawn.
		int[] pool = {SUMMON_STOMP, SUMMON_SNAP, SUMMON_TOSS};
		int v = pool[level.random.nextInt(pool.length)];
		Vec3 spot = v == SUMMON_KNEEL ? pickSpot(level, player, 1.3D, 0.5D) // by your feet
				: pickSpot(level, player, 2.2D, 1.8D); // across / far

		Summon s = new Summon();
		s.level = level;
		s.foot = foot;
		s.spot = spot;
		s.yaw = player.getYRot();
		s.variant = v;
		// travel time: distance-scaled for stomp and snap, fixed for kneel and toss
		double dist = Math.sqrt(foot.distanceToSqr(spot));
		s.travel = switch (v) {
			case SUMMON_SNAP -> Math.max(8, Mth.ceil(dist * 2.4D));
			case SUMMON_KNEEL -> 5;
			case SUMMON_TOSS -> 14;
			default -> Math.max(4, Mth.ceil(dist * CRACK_TICKS_PER_BLOCK));
		};
		SUMMONS.put(player.getUUID(), s);
		// Packs the variant into the effect value as travel + 1000 * variant (toss: 14 + 3000 =
		// 3014). This relies on travel staying below 1000.
		SkillFx.play(level, (byte) 64, foot, spot, s.travel + 1000 * v, player.getId());
	}

	/** Random standable spot around the player, favouring the front; falls back to a short step forward. */
	private static Vec3 pickSpot(net.minecraft.server.level.ServerLevel level, Player player, double min,
			double spread) {
		RandomSource r = level.random;
		float base = player.getYRot();
		// 24 tries: the first 12 land within ±45° of facing, the rest within ±110°, each at a
		// distance in [min, min + spread).
		for (int i = 0; i < 24; i++) {
			// front-favored: narrow cone first, then a wider one
			float yaw = base + (r.nextFloat() - 0.5F) * (i < 12 ? 90F : 220F);
			double dist = min + r.nextDouble() * spread;
			Vec3 dir = Vec3.directionFromRotation(0, yaw);
			Vec3 at = player.position().add(dir.scale(dist));
			Vec3 g = ground(level, at.add(0, 2, 0), 5);
			// Scans from 2 blocks above the candidate down 5 blocks. A floor more than 2.5 blocks
			// above or below the player is rejected.
			if (g == null || Math.abs(g.y - player.getY()) > 2.5D)
				continue;
			BlockPos under = BlockPos.containing(g.x, g.y - 0.5D, g.z);
			BlockState st = level.getBlockState(under);
			// Needs a full solid block underfoot, no fluid in the foot block and no collision two
			// blocks above the floor.
			if (!st.isCollisionShapeFullBlock(level, under) || !level.getFluidState(under.above()).isEmpty()
					|| !level.getBlockState(under.above(2)).getCollisionShape(level, under.above(2)).isEmpty())
				continue;
			// center on the block
			return new Vec3(Mth.floor(g.x) + 0.5D, g.y, Mth.floor(g.z) + 0.5D);
		}
		// fallback: a short forward step
		Vec3 fwd = Vec3.directionFromRotation(0, base);
		// The fallback skips the height and solidity checks, and it returns the player's own
		// position when even the short scan finds no floor.
		Vec3 g = ground(level, player.position().add(fwd.scale(1.5D)).add(0, 1, 0), 4);
		return g != null ? g : player.position();
	}

	/** Landing + handoff. */
	private static void finishSummon(ServerPlayer player, Summon s) {
		net.minecraft.server.level.ServerLevel level = s.level;
		// The caller has already removed the summon, so a player who died or changed level loses
		// it with no pet.
		if (player.level() != level || !player.isAlive())
			return;
		KozEntity k = KozRegistry.KOZ.get().create(level);
		if (k == null)
			return;
		// face the player on landing
		float face = (float) (Mth.atan2(player.getZ() - s.spot.z, player.getX() - s.spot.x) * Mth.RAD_TO_DEG)
				- 90F;
		k.moveTo(s.spot.x, s.spot.y, s.spot.z, face, 0);
		k.yHeadRot = face;
		k.yBodyRot = face;
		k.tame(player);
		k.setSummoned(true);
		k.setSpawnVariant(s.variant);
		// toss: a small hop away from the player
		if (s.variant == SUMMON_TOSS) {
			Vec3 away = s.spot.subtract(s.foot).multiply(1, 0, 1);
			// Guards against normalizing a zero vector when the spot equals the start position;
			// the hop is then straight up.
			away = away.lengthSqr() > 1.0E-4D ? away.normalize() : Vec3.ZERO;
			k.setDeltaMovement(away.x * 0.08D, 0.42D, away.z * 0.08D);
		}

		CompoundTag d = player.getPersistentData();
		if (d.contains(TAG_ENERGY))
			k.setEnergy(d.getFloat(TAG_ENERGY));
		// Restore saved traits, or pin the fresh pet's traits on first summon.
		if (d.contains("u_kindle_cur")) {
			k.setTraits(new float[]{d.getFloat("u_kindle_cur"), d.getFloat("u_kindle_play"),
					d.getFloat("u_kindle_clumsy")});
		} else {
			float[] t = k.getTraits();
			d.putFloat("u_kindle_cur", t[0]);
			d.putFloat("u_kindle_play", t[1]);
			d.putFloat("u_kindle_clumsy", t[2]);
		}

		k.startAction(26, 38);
		level.addFreshEntity(k);
		// Overwriting the UUID makes any earlier pet a stale double for isCurrentPet.
		d.putUUID(TAG_PET, k.getUUID());
		// impact cue: variant-flavored sound + the fire ignite
		if (s.variant == SUMMON_STOMP)
			level.playSound(null, s.spot.x, s.spot.y, s.spot.z, SoundEvents.ROOTED_DIRT_BREAK,
					SoundSource.NEUTRAL, 1.0F, 0.8F);
		else if (s.variant == SUMMON_TOSS)
			level.playSound(null, s.spot.x, s.spot.y, s.spot.z, SoundEvents.FIREWORK_ROCKET_BLAST,
					SoundSource.NEUTRAL, 0.6F, 1.5F);
		else
			level.playSound(null, s.spot.x, s.spot.y, s.spot.z, SoundEvents.BLAZE_BURN, SoundSource.NEUTRAL,
					0.9F, 1.3F);
		level.playSound(null, s.spot.x, s.spot.y, s.spot.z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL,
				0.7F, 1.2F);
	}

	/**
	 * Where a charge lands: the floor the player is aiming at, or — for walls, ceilings and open
	 * air — the first standable floor below the aimed point.
	 */
	private static Vec3 aimPoint(ServerPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1F).scale(AIM_RANGE));
		// Fluids are ignored, so aiming across water targets the bed beneath it.
		BlockHitResult hit = player.level().clip(
				new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.getType() == HitResult.Type.BLOCK) {
			BlockPos p = hit.getBlockPos();
			if (hit.getDirection() == Direction.UP)
				return Vec3.atBottomCenterOf(p.above()); // the floor you targeted
			// Nudges 0.4 out along the hit face so the downward scan starts in the open cell in
			// front of the wall or under the ceiling, not inside the block.
			Vec3 g = ground(player.serverLevel(), hit.getLocation().add(
					Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.4D)), 6);
			return g != null ? g : hit.getLocation(); // wall/ceiling: drop to the floor below
		}
		// A miss scans 24 blocks down from the ray end, 40 blocks out.
		Vec3 g = ground(player.serverLevel(), end, 24);
		return g != null ? g : end; // long aim: down where it terminates
	}

	/** Column scan downward: first empty-over-solid = standable; lava doesn't count. */
	@Nullable
	private static Vec3 ground(net.minecraft.server.level.ServerLevel level, Vec3 from, int depth) {
		// Returns the original x and z with the foot block's integer y, checking depth blocks
		// starting at from's own block.
		BlockPos p = BlockPos.containing(from);
		// a standable spot has no collision at the foot block and solid collision under it
		for (int i = 0; i < depth; i++) {
			BlockPos below = p.below();
			if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
					&& !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
					&& !level.getFluidState(p).is(FluidTags.LAVA))
				return new Vec3(from.x, p.getY(), from.z);
			p = below;
		}
		return null;
	}

	/** Resets the banked energy to full. */
	public static void onBurst(Player owner) {
		owner.getPersistentData().putFloat(TAG_ENERGY, 1.0F);
	}

	public static void onDied(Player owner) {
		owner.getPersistentData().putFloat(TAG_ENERGY, 1.0F);
	}

	private static void dismiss(Player player) {
		KozEntity k = findPet(player);
		if (k != null) {
			// Energy is banked before discard so the next summon resumes it. TAG_PET is left as it
			// is.
			player.getPersistentData().putFloat(TAG_ENERGY, k.getEnergy());
			k.discard();
		}
		PENDING_TOGGLE.remove(player.getUUID());
		LAST_PRESS.remove(player.getUUID());
		SUMMONS.remove(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// In-flight summons: play the impact cue, spawn the pet when travel ends.
		if (!SUMMONS.isEmpty()) {
			Iterator<Map.Entry<UUID, Summon>> it = SUMMONS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, Summon> e = it.next();
				Summon s = e.getValue();
				s.age++;
				// age advances before the lookup. An offline player's summon is simply dropped.
				ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
				if (p == null) {
					it.remove();
					continue;
				}
				// variant must index HIT, which is why HIT has one entry per variant.
				int hit = HIT[s.variant];
				if (s.age == hit) { // the impact cue for this variant
					switch (s.variant) {
					case SUMMON_SNAP -> s.level.playSound(null, s.foot.x, s.foot.y + 1.4D, s.foot.z,
							SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 1.0F, 1.6F);
					case SUMMON_KNEEL -> s.level.playSound(null, s.spot.x, s.spot.y, s.spot.z,
							SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6F, 0.8F);
					case SUMMON_TOSS -> s.level.playSound(null, s.foot.x, s.foot.y + 1.2D, s.foot.z,
							SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.4F, 1.9F);
					default -> { // STOMP
						s.level.playSound(null, s.foot.x, s.foot.y, s.foot.z, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.8F, 1.1F);
						s.level.playSound(null, s.foot.x, s.foot.y, s.foot.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F, 0.7F);
					}
					}
				}
				if (s.age >= hit + s.travel) {
					// Removed through the iterator before spawning, so using() is already false
					// once the pet exists.
					it.remove();
					finishSummon(p, s);
				}
			}
		}
		if (PENDING_TOGGLE.isEmpty())
			return;
		// Deferred single-tap toggle: the window ran out with no second tap.
		Iterator<Map.Entry<UUID, Integer>> it = PENDING_TOGGLE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Integer> e = it.next();
			int left = e.getValue() - 1;
			if (left > 0) {
				e.setValue(left);
				continue;
			}
			it.remove();
			// Re-resolved because the pet may have been recalled or have died during the window.
			ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
			KozEntity k;
			// Live pet only, re-resolved since the press-time one may be gone.
			if (p != null && (k = findPet(p)) != null)
				k.cycleMode();
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		dismiss(event.getEntity());
	}

	@SubscribeEvent
	public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// The pet and any summon in flight don't follow across worlds.
		Player p = event.getEntity();
		// The old-level pet is discarded without banking its energy. TAG_PET stays, but findPet
		// can no longer resolve it from the new level.
		SUMMONS.remove(p.getUUID());
		CompoundTag d = p.getPersistentData();
		if (!d.hasUUID(TAG_PET) || p.getServer() == null)
			return;
		ServerLevel old = p.getServer().getLevel(event.getFrom());
		if (old != null && old.getEntity(d.getUUID(TAG_PET)) instanceof KozEntity k)
			k.discard();
	}

	/** Only the player's current {@code u_kindle_pet} is real (stale doubles → false). */
	public static boolean isCurrentPet(KozEntity k) {
		// Pets without a player owner are never treated as stale.
		if (!(k.getOwner() instanceof Player p))
			return true;
		CompoundTag d = p.getPersistentData();
		return d.hasUUID(TAG_PET) && d.getUUID(TAG_PET).equals(k.getUUID());
	}

	/** True while a summon is in flight. */
	public static boolean using(Player p) {
		return SUMMONS.containsKey(p.getUUID());
	}

	public static boolean petOut(Player p) {
		return SUMMONS.containsKey(p.getUUID()) || findPet(p) != null;
	}

	/** Dismisses the pet and drops any pending summon or input. */
	public static void interrupt(Player player) {
		dismiss(player);
	}

	/** Summon variant → impact tick. */
	public static final int[] HIT = {6, 7, 9, 6};
	/** Impact tick of the stomp summon. */
	public static final int STOMP_HIT = 6;
}

package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.SkillFxMessage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared helpers for the Boltbinder skills: bolt paths and effects, aiming,
 * damage, terrain breaking, delayed jobs, key holds and poses.
 *
 * Entity picking intersects the look ray with each target's (padded) bounding
 * box; blocks use a vanilla clip. Aiming is done server-side.
 */
public final class BoltCore {
	static {
		// Registering the class object subscribes its static @SubscribeEvent handlers. This runs
		// once, when the class is first loaded.
		NeoForge.EVENT_BUS.register(BoltCore.class);
	}

	private BoltCore() {
	}

	// ---------------------------------------------------------------- bolt flags
	// Packed into the low byte of the effect's extra value (see pack).
	public static final int F_STORM = 1;
	public static final int F_THICK = 2;
	public static final int F_QUIET = 4;
	public static final int F_NO_IMPACT = 8;
	public static final int F_HUGE = 16;
	public static final int F_THIN = 32;
	public static final int F_SKY = 64;
	public static final int F_SILENT = 128;

	/** "BOLTBINDER" — the selector's character string for this class. */
	public static final String CHARACTER = "BOLTBINDER";

	/** Blocks harder than this are not broken by bolts. */
	public static final float MAX_HARDNESS = 30.0F;

	/** extra0 = flags | hold<<8 | leader<<16. */
	public static float pack(int flags, int holdTicks, int leaderBit) {
		// Flags must stay within 0-255 or they spill into the hold byte. Example: flags 3, hold
		// 20, leader 1 gives 3 + 5120 + 65536 = 70659. The largest value, 16777215, is below 2^24,
		// so the float holds it exactly.
		return (float) (flags + 256 * Mth.clamp(holdTicks, 0, 255)
				+ 65536 * Mth.clamp(leaderBit, 0, 255));
	}

	/** Deterministic zigzag path for a given seed. */
	public static List<Vec3> path(Vec3 from, Vec3 to, int seed) {
		// The same seed and endpoints always give the same path.
		RandomSource rng = RandomSource.create(seed);
		double dist = from.distanceTo(to);
		// Longer bolts get one more subdivision level: over 60 blocks uses 7, over 14 uses 6,
		// otherwise 5.
		int depth = dist > 60 ? 7 : (dist > 14 ? 6 : 5);
		return net.mcreator.u.procedures.ThunderstrikeProcedure.displace(from, to, rng, 0.17, depth);
	}

	private static int seedCounter = 1;

	/** Fresh seed for a strike or a strand. */
	public static int nextSeed() {
		// Int overflow wraps here on purpose. The shift drops the sign and the mask keeps 22 bits,
		// so seeds fall in 0..4194303.
		seedCounter = seedCounter * 1103515245 + 12345;
		return (seedCounter >>> 1) & 0x3FFFFF;
	}

	/** One bolt, from→to, chain-leader flagged or not. */
	public static void arc(ServerLevel level, Vec3 from, Vec3 to, int seed, int flags, int holdTicks, int trunkBit) {
		// The effect is anchored at the bolt's midpoint, and both endpoints are rounded to float
		// precision.
		SkillFx.playNear(level, from.lerp(to, 0.5), (byte) 0xC1, f(from), f(to),
				pack(flags, holdTicks, trunkBit), seed);
	}

	public static Vec3 f(Vec3 v) {
		return new Vec3((float) v.x, (float) v.y, (float) v.z);
	}

	public static boolean storm(Player p) {
		return p.level().isRaining() || p.level().isThundering();
	}

	/**
	 * Where a strike called from the sky starts: above the given point, toward
	 * y=196 but at least 70 blocks up (85 in rain) and at most 170.
	 */
	public static double topY(Vec3 ground, boolean wet) {
		// Example dry: ground y 64 gives 64 + 132 = 196. Ground y 150 gives 150 + 70 = 220, or 235
		// in rain. Ground y -40 is capped at +170, giving 130.
		return ground.y + Mth.clamp(196 - ground.y, wet ? 85 : 70, 170);
	}

	/**
	 * Ground under (x, z) near the given height: the first block hit on a short
	 * downward ray, or the motion-blocking heightmap if nothing is hit.
	 */
	public static Vec3 ground(ServerLevel level, double x, double z, double aroundY) {
		// The ray runs from 6 blocks above to 14 below aroundY. Fluids count as ground.
		Vec3 from = new Vec3(x, aroundY + 6, z);
		Vec3 to = new Vec3(x, aroundY - 14, z);
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.ANY, CollisionContext.empty()));
		if (hit.getType() == HitResult.Type.BLOCK)
			return hit.getLocation();
		// The heightmap fallback can be far from aroundY.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
		return new Vec3(x, y, z);
	}

	// ----------------------------------------------------------------- aiming
	/** What an aim ray hit first: an entity, a block, or nothing. */
	public record Aim(Vec3 point, LivingEntity entity, BlockHitResult block) {
	}

	/** Entity or block, whichever can be struck first along the look ray. */
	public static Aim aim(Player p, double range, double slop) {
		ServerLevel level = (ServerLevel) p.level();
		Vec3 eye = p.getEyePosition();
		Vec3 end = eye.add(p.getLookAngle().scale(range));
		BlockHitResult block = level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
		// An entity must be strictly closer than the block hit to win.
		double best = block.getType() == HitResult.Type.BLOCK
				? block.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
		LivingEntity target = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(eye, end).inflate(slop + 1), e -> valid(p, e))) {
			AABB box = e.getBoundingBox().inflate(slop);
			// If the eye is inside a padded box, that entity counts as hit at distance zero.
			Vec3 hit = box.contains(eye) ? eye : box.clip(eye, end).orElse(null);
			if (hit != null && hit.distanceToSqr(eye) < best) {
				best = hit.distanceToSqr(eye);
				target = e;
			}
		}
		if (target != null)
			return new Aim(target.position(), target, null);
		if (block.getType() == HitResult.Type.BLOCK)
			return new Aim(block.getLocation(), null, block);
		// Null when nothing is hit within range, so callers must handle it.
		return null;
	}

	// ------------------------------------------------------------ orientation
	/** Player's right as a horizontal unit vector. */
	public static Vec3 right(Player p) {
		float yaw = p.getYRot() * Mth.DEG_TO_RAD;
		// Yaw 0 faces +Z, so right is (-1, 0, 0) and forward is (0, 0, 1).
		return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
	}

	/** Player's forward as a horizontal unit vector. */
	public static Vec3 forward(Player p) {
		float yaw = p.getYRot() * Mth.DEG_TO_RAD;
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	/** Where the RIGHT fist presents itself when raised, above the shoulder. */
	public static Vec3 raisedRight(Player p) {
		return p.position().add(right(p).scale(0.38)).add(0, p.getBbHeight() + 0.6, 0);
	}

	/** The left palm, held out in front of the caster below eye level. */
	public static Vec3 leftPalm(Player p) {
		Vec3 eye = p.getEyePosition();
		Vec3 right = right(p);
		Vec3 look = p.getLookAngle();
		return eye.add(right.scale(-0.33)).add(0, -0.32, 0).add(look.scale(0.8));
	}

	/** Chest of a target, where a bolt should disappear into them. */
	public static Vec3 chest(LivingEntity e) {
		return e.position().add(0, e.getBbHeight() * 0.6, 0);
	}

	public static boolean mainRight(Player p) {
		return p.getMainArm() == HumanoidArm.RIGHT;
	}

	// ------------------------------------------------------------ entity rules
	public static boolean valid(Player owner, LivingEntity e) {
		// Skips the owner, dead entities, spectators, allies and pets owned by the owner.
		return e != owner && e.isAlive() && !e.isSpectator()
				&& !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity tame && owner.getUUID().equals(tame.getOwnerUUID()));
	}

	public static DamageSource source(ServerLevel level, Player owner) {
		return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(DamageTypes.LIGHTNING_BOLT), owner);
	}

	/** Damage multiplier: wet targets take 30% more, each metal armor piece 8% more. */
	public static float conduct(LivingEntity e) {
		float mul = e.isInWaterOrRain() ? 1.3f : 1.0f;
		int metal = 0;
		for (EquipmentSlot s : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
				EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
			ItemStack stack = e.getItemBySlot(s);
			if (stack.getItem() instanceof ArmorItem a && (a.getMaterial().equals(ArmorMaterials.IRON)
					|| a.getMaterial().equals(ArmorMaterials.CHAIN)
					|| a.getMaterial().equals(ArmorMaterials.GOLD)
					|| a.getMaterial().equals(ArmorMaterials.NETHERITE)))
				metal++;
		}
		// Example: a wet target in two iron pieces takes 1.3 × 1.16 = 1.508. The maximum is 1.3 ×
		// 1.32 = 1.716.
		return mul * (1 + 0.08f * metal);
	}

	/**
	 * Strike one target with lightning damage scaled by conduct, set it on fire
	 * and knock it back. Returns false if the damage did not land.
	 */
	public static boolean hit(ServerLevel level, Player owner, LivingEntity e, float dmg, int fire, Vec3 knockDir,
			double kb, double kbUp) {
		e.invulnerableTime = 0; // chained strikes must all land
		// When the hurt is refused, fire and knockback are skipped as well.
		if (!e.hurt(source(level, owner), dmg * conduct(e)))
			return false;
		if (fire > 0)
			e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), fire));
		knock(e, knockDir, kb, kbUp);
		return true;
	}

	public static void knock(LivingEntity e, Vec3 dir, double h, double v) {
		// Full knockback resistance cancels the whole push, vertical included.
		double res = 1 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
		// A near-zero direction leaves only the vertical lift.
		Vec3 d = dir.lengthSqr() < 1.0E-6 ? Vec3.ZERO : dir.normalize();
		// damp the existing horizontal motion so repeated strikes don't stack
		e.setDeltaMovement(e.getDeltaMovement().multiply(0.4, 1.0, 0.4)
				.add(d.x * h * res, v * res, d.z * h * res));
		// Marks the entity so the changed motion is sent to clients.
		e.hurtMarked = true;
	}

	/** Entities a multi-waypoint strand passes close to, each listed once. */
	public static List<LivingEntity> along(ServerLevel level, Player owner, List<Vec3> pts, double radius) {
		List<LivingEntity> out = new ArrayList<>();
		// Fewer than two points means there are no segments.
		if (pts.size() < 2)
			return out;
		AABB box = new AABB(pts.get(0), pts.get(pts.size() - 1));
		for (Vec3 v : pts)
			box = box.minmax(new AABB(v, v));
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box.inflate(radius + 1),
				en -> valid(owner, en))) {
			AABB b = e.getBoundingBox().inflate(radius);
			for (int i = 0; i < pts.size() - 1; i++) {
				Vec3 a = pts.get(i), c = pts.get(i + 1);
				// The contains check catches segments that start inside the box, which clip alone
				// would not report.
				if (b.contains(a) || b.clip(a, c).isPresent()) {
					out.add(e);
					// Stop at the first matching segment so each entity is listed only once.
					break;
				}
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- terrain
	/**
	 * Break blocks along a bolt's path, at most maxBlocks, sparing anything
	 * within protectFromEnd of the path's end. Walks each segment at
	 * quarter-block resolution; positions already in done are skipped.
	 */
	public static int carve(ServerLevel level, Player owner, List<Vec3> pts, int maxBlocks, double protectFromEnd,
			Set<BlockPos> done) {
		int n = 0;
		// pts must not be empty.
		Vec3 end = pts.get(pts.size() - 1);
		for (int i = 0; i < pts.size() - 1 && n < maxBlocks; i++) {
			Vec3 a = pts.get(i), b = pts.get(i + 1);
			// Samples are at most a quarter block apart. Both ends are included, so shared
			// waypoints are sampled twice, and done filters the repeats.
			int steps = Math.max(1, Mth.ceil(a.distanceTo(b) / 0.25));
			for (int s = 0; s <= steps && n < maxBlocks; s++) {
				Vec3 p = a.lerp(b, (double) s / steps);
				if (p.distanceToSqr(end) < protectFromEnd * protectFromEnd)
					continue;
				BlockPos bp = BlockPos.containing(p);
				// A position is recorded in done even when breaking fails, so it is never retried.
				// Only successful breaks count toward maxBlocks.
				if (done.add(bp) && breakBlock(level, owner, bp))
					n++;
			}
		}
		return n;
	}

	/** Breaks a loaded, solid, non-fluid block without a block entity, if not too hard and allowed. */
	public static boolean breakBlock(ServerLevel level, Player owner, BlockPos p) {
		if (!level.isLoaded(p)) // skip unloaded chunks
			return false;
		BlockState s = level.getBlockState(p);
		if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity())
			return false;
		float h = s.getDestroySpeed(level, p);
		// Negative hardness marks unbreakable blocks. 30 is the same limit as MAX_HARDNESS.
		// mayInteract enforces world protection.
		if (h < 0 || h > MAX_HARDNESS || !level.mayInteract(owner, p))
			return false;
		// No drops.
		return level.destroyBlock(p, false, owner);
	}

	/**
	 * Strike crater: breaks blocks within a roughly spherical, vertically
	 * squashed radius around the impact, with a ragged edge.
	 */
	public static void crater(ServerLevel level, Player o, Vec3 blast, double sr) {
		RandomSource r = level.random;
		// The centre sits 0.2 below the blast so a surface hit picks the block beneath it.
		BlockPos c = BlockPos.containing(blast.x, blast.y - 0.2, blast.z);
		int R = Mth.ceil(sr + 1.0);
		// The scan reaches only one block above the centre. Example: sr 3 gives R 4 and a 9 × 6 ×
		// 9 scan.
		for (BlockPos p : BlockPos.betweenClosed(c.offset(-R, -R, -R), c.offset(R, 1, R))) {
			double dx = p.getX() + 0.5 - blast.x;
			// Vertical distance counts 1.5 times, so a block 2 above is treated as 3 away.
			double dy = (p.getY() + 0.5 - blast.y) * 1.5;
			double dz = p.getZ() + 0.5 - blast.z;
			double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// The edge jitters by up to ±0.65 blocks.
			if (d > sr + (r.nextDouble() - 0.5) * 1.3)
				continue;
			breakBlock(level, o, p.immutable());
		}
	}

	// ----------------------------------------------------------------- delays
	// Delayed jobs: each carries its own level and fires once that level's
	// game time reaches the target tick.
	private record Job(ServerLevel level, long at, Runnable run) {
	}

	private static final List<Job> JOBS = new ArrayList<>();

	/** Run `run` on `level`'s clock, `ticks` from now — a server stop cancels it. */
	public static void later(ServerLevel level, int ticks, Runnable run) {
		if (ticks <= 0) {
			// A zero or negative delay runs immediately, on the caller's thread.
			run.run();
		} else {
			JOBS.add(new Job(level, level.getGameTime() + ticks, run));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (JOBS.isEmpty())
			return;
		List<Job> due = new ArrayList<>();
		// Due jobs are collected before any of them runs. A job that schedules another one then
		// adds to JOBS after removeIf has finished, not during it.
		JOBS.removeIf(j -> {
			if (j.level().getGameTime() >= j.at()) {
				due.add(j);
				return true;
			}
			return false;
		});
		for (Job j : due)
			j.run().run();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// These static tables outlive a world. Clearing them drops jobs and holds that point at a
		// stopped server's levels.
		JOBS.clear();
		HOLDS.clear();
	}

	// ----------------------------------------------------------------- holds
	/**
	 * Key holds per player: [last refresh game time, released flag].
	 */
	private static final Map<UUID, long[]> HOLDS = new HashMap<>();

	/** Starts tracking a hold and sends the caster's own client the hold message. */
	public static void startHold(Player p) {
		// This replaces any earlier hold for the player. 99000 equals pose()'s encoding of
		// POSE_WATCH with 0 ticks.
		HOLDS.put(p.getUUID(), new long[] { p.level().getGameTime(), 0 });
		if (p instanceof ServerPlayer sp)
			PacketDistributor.sendToPlayer(sp,
					new SkillFxMessage((byte) 0xBE, p.getId(), (float) p.getX(), (float) p.getY(), (float) p.getZ(),
							0, 0, 0, 99000));
	}

	/**
	 * True while a hold exists, has not been released, and was refreshed
	 * within the last ten ticks.
	 */
	public static boolean held(Player p) {
		long[] h = HOLDS.get(p.getUUID());
		// Example: a hold refreshed at tick 100 reads true through tick 110 and false from tick
		// 111.
		return h != null && h[1] == 0 && p.level().getGameTime() - h[0] <= 10;
	}

	public static void endHold(Player p) {
		HOLDS.remove(p.getUUID());
	}

	/** @param held true: refresh the hold; false: mark it released. */
	public static void onHold(Player p, boolean held) {
		long[] h = HOLDS.get(p.getUUID());
		// Without startHold this does nothing. A release sticks until the next startHold.
		if (h == null)
			return;
		if (held)
			h[0] = p.level().getGameTime();
		else
			h[1] = 1;
	}

	// ------------------------------------------------------------------ poses
	/** Timed pose ids sent to clients by pose(). */
	public static final int POSE_CLEAR = 0;
	public static final int POSE_REDIRECT = 1;
	public static final int POSE_SPIN_CHARGE = 2;
	public static final int POSE_SPIN = 3;
	public static final int POSE_KICK = 4;
	public static final int POSE_CLAP_CHARGE = 5;
	public static final int POSE_CLAP = 6;
	public static final int POSE_UPPERCUT = 7;
	public static final int POSE_OVERCHARGE = 8;
	public static final int POSE_RELEASE = 9;
	public static final int POSE_POINT = 10;
	public static final int POSE_CALL_R = 11;
	public static final int POSE_CALL_L = 12;
	public static final int POSE_CALL_BOTH = 13;
	public static final int POSE_CALL_CROSS = 14;
	public static final int POSE_CALL_SLAM = 15;
	public static final int POSE_SKY_CHARGE = 16;
	public static final int POSE_SKY_DASH = 17;
	public static final int POSE_JAB_DASH = 18;
	public static final int POSE_JAB = 19;
	public static final int POSE_WATCH = 99;

	/** Plays a pose for `ticks` (0-999); encoded as which * 1000 + ticks. */
	public static void pose(Player p, int which, int ticks) {
		// Ticks are clamped so they never spill into the pose digits. Example: POSE_JAB for 12
		// ticks gives 19012.
		SkillFx.play(p.level(), (byte) 0xBE, p.position(), Vec3.ZERO, which * 1000 + Mth.clamp(ticks, 0, 999), p.getId());
	}

	// ------------------------------------------------------------ crackle
	/** Crackle effect on an entity with the given power and duration. */
	public static void crackle(LivingEntity p, float power, int linger) {
		// Power and linger travel in the vector's x and y.
		SkillFx.play(p.level(), (byte) 0xBD, p.position(), new Vec3(power, linger, 0), -1, p.getId());
	}
}

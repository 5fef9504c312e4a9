package net.mcreator.u.pet;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Idle activities for a Koz: sniffing about, chasing, stretching, sitting, pouncing, flopping down, basking at a fire, digging, rolling,
 * watching a light, chasing a critter, hopping, yawning, snapping, or curling up on a bed. Every activity starts an action in
 * {@link KozEntity}; this goal only decides when and where.
 * <p>
 * Every choice is weighted by the creature's curiosity and playfulness and by its current {@link KozEntity#energy}.
 */
public class KozActivityGoal extends Goal {
	private final KozEntity koz;
	/** 0 nothing, 1 walking to sniff, -1 walking to bed, 10 walking to warmth, 16 walking to a light */
	private int pending;
	@Nullable private Vec3 targetPos;
	@Nullable private Entity targetEntity;
	/** Ticks spent walking towards the current target. */
	private int moveTicks;
	/**
	 * Ticks left before navigation is re-issued. It starts at 0, so the first tick paths at once.
	 */
	private int repath;
	/**
	 * True once this goal has started a walk or an action. stop() only ends actions it owns.
	 */
	private boolean mine;
	@Nullable private Vec3 lookAt;

	public KozActivityGoal(KozEntity koz) {
		this.koz = koz;
		// Holding MOVE, LOOK and JUMP keeps other goals that need those flags from running
		// alongside.
		setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
	}

	@Override
	public boolean canUse() {
		KozEntity k = koz;
		if (k.getAction() != 0 || k.activityCooldown > 0 || k.isSleeping() || k.isBeingPetted()) {
			return false;
		}
		if (!k.onGround() || k.isInWater() || k.getTarget() != null || k.inSkillAction()) {
			return false;
		}
		// too tired for any activity
		if (k.energy < 0.1F) {
			return false;
		}
		// too far from its owner while following, no activities
		LivingEntity owner = k.getOwner();
		if (owner != null && !k.isStaying() && !k.isRoaming() && k.distanceToSqr(owner) > 7.5 * 7.5) {
			return false;
		}
		// Random gate: roughly one try in every reducedTickDelay(12) checks goes on to pick.
		if (k.getRandom().nextInt(reducedTickDelay(12)) != 0) {
			return false;
		}
		return pick();
	}

	/** Picks one activity and sets it up. Returns false when nothing suitable was found nearby. */
	private boolean pick() {
		KozEntity k = koz;
		RandomSource r = k.getRandom();
		float tired = 1.0F - k.energy;
		boolean night = k.mood(16);
		boolean hot = k.mood(4);
		boolean stay = k.isStaying();

		// Clear what the last pick left behind, so a stale target or look point cannot carry over.
		targetPos = null;
		targetEntity = null;
		lookAt = null;
		k.sniffedFlower = false;
		k.sniffedWater = false;

		// tired: look for a bed or carpet to sleep on
		if (tired > 0.72F && !stay && r.nextFloat() < 0.6F) {
			if (prepareBed()) {
				return true;
			}
		}
		// a spot it was asked to inspect
		if (k.inspectPos != null && !stay) {
			BlockPos ip = k.inspectPos;
			// The request is used up even when it is too far away, so a distant spot is dropped
			// rather than kept.
			k.inspectPos = null;
			if (ip.distSqr(k.blockPosition()) < 14 * 14) {
				targetPos = Vec3.atBottomCenterOf(ip.above());
				pending = 1;
				return startMove();
			}
		}
		// parades a carried item that did not come from its owner
		if (k.isCarrying() && !k.fromOwner && r.nextFloat() < 0.35F * k.playfulness) {
			return begin(45, 64);
		}
		// watches another animal nearby
		if (!stay && r.nextFloat() < 0.25F * k.playfulness) {
			List<Entity> friends = k.level().getEntities(k, k.getBoundingBox().inflate(8, 2, 8),
					e -> e.isAlive() && (e instanceof KozEntity || e instanceof Wolf
							|| e instanceof Cat || e instanceof Fox
							|| e instanceof Parrot));
			if (!friends.isEmpty()) {
				Entity f = friends.get(r.nextInt(friends.size()));
				k.getLookControl().setLookAt(f, 30, 30);
				k.setZoomCenter(f.position());
				return begin(25, 26);
			}
		}
		boolean diggable, soft;
		BlockState under = k.level().getBlockState(k.blockPosition().below());
		diggable = under.is(BlockTags.DIRT) || under.is(BlockTags.SAND) || under.is(Blocks.GRAVEL) || under.is(Blocks.SNOW_BLOCK)
				|| under.is(Blocks.SOUL_SAND) || under.is(Blocks.SOUL_SOIL) || under.is(Blocks.MUD)
				|| k.level().getBlockState(k.blockPosition()).is(Blocks.SNOW);
		soft = under.is(Blocks.GRASS_BLOCK) || under.is(Blocks.MOSS_BLOCK) || under.is(Blocks.SNOW_BLOCK)
				|| under.is(BlockTags.WOOL) || k.level().getBlockState(k.blockPosition()).is(BlockTags.WOOL_CARPETS)
				|| k.level().getBlockState(k.blockPosition()).is(Blocks.SNOW);
		// These scans run before weighting, so each weight below can test whether its target
		// exists.
		BlockPos fire = !stay && tired > 0.3F ? findHeat() : null;
		BlockPos light = !stay && r.nextFloat() < 0.5F ? findLight() : null;
		Entity critter = !stay && k.energy > 0.3F ? findCritter() : null;

		// weights: one die, many outcomes
		float cu = k.curiosity;
		float pl = k.playfulness;
		float
				wSniff = stay ? 0 : 4.0F * cu,
				wChase = 1.2F * k.energy * pl,
				wStretch = 0.8F,
				wSit = 1.6F + tired + (stay ? 3 : 0),
				wPounce = stay ? 0 : 1.2F * k.energy * pl,
				wFlop = 0.5F + 2.6F * tired,
				wBask = fire != null ? 4 : 0,
				wDig = diggable ? 1.6F : 0,
				wRoll = soft ? 1.3F * k.energy : 0,
				wWatch = light != null ? 2.2F : 0,
				wCritter = critter != null ? 2.4F * k.energy : 0,
				wHop = (hot ? 2.5F : 0.5F) * k.energy,
				wYawn = 1.2F * tired + (night ? 1.0F : 0),
				wSnap = 1.0F * k.energy * pl;
		// curiosity scales digging and watching, playfulness scales critter chasing and hopping
		wDig *= cu;
		wWatch *= cu;
		wCritter *= pl;
		wHop *= pl;
		float[] w = { wSniff, wChase, wStretch, wSit, wPounce, wFlop, wBask, wDig, wRoll, wWatch, wCritter, wHop, wYawn, wSnap };
		float total = 0;
		for (float f : w) {
			total += f;
		}
		float x = r.nextFloat() * total;
		int pick = 0;
		// Weighted draw over w. wStretch is never 0, so total > 0. With w0=4, w1=1 and x=4.5, x
		// becomes 0.5 after w0 and -0.5 after w1, so pick=1. The loop stops at the last index, so
		// rounding left over lands on snap.
		for (; pick < w.length - 1; pick++) {
			if ((x -= w[pick]) < 0) {
				break;
			}
		}
		return switch (pick) {
			case 0 -> prepareSniff();
			case 1 -> begin(3, 64);
			case 2 -> begin(4, 44);
			case 3 -> begin(5, 90 + r.nextInt(150));
			case 4 -> preparePounce();
			case 5 -> begin(9, 100 + r.nextInt(120));
			case 6 -> prepareBask(fire);
			case 7 -> begin(13, 40 + r.nextInt(40));
			case 8 -> begin(14, 60 + r.nextInt(60));
			case 9 -> prepareWatch(light);
			case 10 -> prepareCritter(critter);
			// Hop length is 16, 32 or 48 ticks.
			case 11 -> begin(17, 16 * (1 + r.nextInt(3)));
			case 12 -> begin(24, 34);
			default -> begin(41, 46);
		};
	}

	/** A torch, lantern or lit candle nearby for a curious Koz to sit and watch. */
	@Nullable private BlockPos findLight() {
		KozEntity k = koz;
		BlockPos base = k.blockPosition();
		RandomSource r = k.getRandom();
		for (int i = 0; i < 30; i++) {
			// 30 random probes within ±6 horizontally and ±2 vertically. This can miss a light
			// even when one is in range.
			BlockPos p = base.offset(r.nextInt(13) - 6, r.nextInt(5) - 2, r.nextInt(13) - 6);
			BlockState s = k.level().getBlockState(p);
			if (s.is(Blocks.TORCH) || s.is(Blocks.WALL_TORCH) || s.is(Blocks.SOUL_TORCH) || s.is(Blocks.SOUL_WALL_TORCH)
					|| s.is(Blocks.LANTERN) || s.is(Blocks.SOUL_LANTERN)
					|| (s.is(BlockTags.CANDLES) && s.getValue(CandleBlock.LIT))) {
				return p;
			}
		}
		return null;
	}

	/** Walks to a viewing spot about two blocks from the light, facing it. */
	private boolean prepareWatch(@Nullable BlockPos light) {
		if (light == null) {
			return false;
		}
		KozEntity k = koz;
		Vec3 c = Vec3.atCenterOf(light);
		Vec3 from = k.position().subtract(c).multiply(1, 0, 1);
		// When the Koz stands right over the light, use +x instead of normalising a zero vector.
		// Koz 3 blocks east gives a spot 1.8 east of the light's centre.
		from = from.lengthSqr() < 1.0E-3 ? new Vec3(1, 0, 0) : from.normalize();
		targetPos = new Vec3(c.x + from.x * 1.8, k.getY(), c.z + from.z * 1.8);
		lookAt = c;
		pending = 16;
		return startMove();
	}

	/** A small untamed animal in reach, never another Koz. */
	@Nullable private Entity findCritter() {
		KozEntity k = koz;
		List<Entity> list = k.level().getEntities(k, k.getBoundingBox().inflate(10, 3, 10),
				e -> e instanceof Animal a && !(e instanceof KozEntity) && a.getBbWidth() < 0.9F && a.isAlive()
						&& (!(e instanceof TamableAnimal t) || !t.isTame()));
		return list.isEmpty() ? null : list.get(k.getRandom().nextInt(list.size()));
	}

	private boolean prepareCritter(@Nullable Entity critter) {
		if (critter == null) {
			return false;
		}
		targetEntity = critter;
		// The chase action starts now with pending 0, so tick() goes straight to the case-22
		// branch.
		mine = true;
		pending = 0;
		koz.startAction(22, 80 + koz.getRandom().nextInt(40));
		koz.setRunning(true); // an excited Koz bounds after its prey
		return true;
	}

	/** Looks for a carpet, wool or a bed to curl up on. */
	private boolean prepareBed() {
		KozEntity k = koz;
		BlockPos base = k.blockPosition();
		RandomSource r = k.getRandom();
		for (int i = 0; i < 40; i++) {
			BlockPos p = base.offset(r.nextInt(21) - 10, r.nextInt(5) - 2, r.nextInt(21) - 10);
			BlockState s = k.level().getBlockState(p);
			boolean carpet = s.is(BlockTags.WOOL_CARPETS);
			// Wool and beds only count with air above, and the target is the block above them. A
			// carpet is stood on directly.
			boolean top = (s.is(BlockTags.WOOL) || s.is(BlockTags.BEDS)) && k.level().getBlockState(p.above()).isAir();
			if (carpet || top) {
				targetPos = carpet ? Vec3.atBottomCenterOf(p) : Vec3.atBottomCenterOf(p.above());
				pending = -1;
				return startMove();
			}
		}
		return false;
	}

	private boolean begin(int action, int len) {
		pending = 0;
		mine = true;
		koz.startAction(action, len);
		return true;
	}

	/** Picks something to sniff: sometimes a nearby item or creature, else the most interesting block nearby. */
	private boolean prepareSniff() {
		KozEntity k = koz;
		RandomSource r = k.getRandom();
		if (r.nextFloat() < 0.4F) {
			// an item or a creature nearby, not the owner
			List<Entity> near = k.level().getEntities(k, k.getBoundingBox().inflate(7, 2, 7),
					e -> (e instanceof ItemEntity || e instanceof LivingEntity) && e != k.getOwner() && e.isAlive() && !e.isSpectator());
			if (!near.isEmpty()) {
				targetEntity = near.get(r.nextInt(near.size()));
				pending = 1;
				return startMove();
			}
		}
		BlockPos best = null;
		int bestScore = 0;
		BlockPos base = k.blockPosition();
		for (int i = 0; i < 28; i++) {
			BlockPos p = base.offset(r.nextInt(15) - 7, r.nextInt(5) - 2, r.nextInt(15) - 7);
			int score = smell(k.level(), p);
			if (score > bestScore) {
				bestScore = score;
				best = p;
			}
		}
		if (best == null) {
			// nothing of interest, pick any spot nearby it can stand on
			for (int i = 0; i < 10 && best == null; i++) {
				BlockPos p = base.offset(r.nextInt(9) - 4, 0, r.nextInt(9) - 4);
				for (int dy = 2; dy >= -2; dy--) {
					BlockPos q = p.above(dy);
					if (k.level().getBlockState(q).isAir() && k.level().getBlockState(q.below()).isFaceSturdy(k.level(), q.below(), Direction.UP)) {
						best = q;
						break;
					}
				}
			}
		}
		if (best == null) {
			return false;
		}
		// Score 3 is a flower and 1 is water. A fallback spot keeps bestScore 0, so both flags end
		// up false.
		k.sniffedFlower = bestScore >= 3;
		k.sniffedWater = bestScore == 1;
		targetPos = Vec3.atBottomCenterOf(best);
		pending = 1;
		return startMove();
	}

	private int smell(Level level, BlockPos p) {
		BlockState s = level.getBlockState(p);
		// Water is checked first and only counts with air above it.
		if (level.getFluidState(p).is(FluidTags.WATER) && level.getBlockState(p.above()).isAir()) {
			return 1;
		}
		if (s.is(BlockTags.FLOWERS)) {
			return 3;
		}
		if (s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.SWEET_BERRY_BUSH)
				|| s.is(BlockTags.CROPS) || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM)
				|| s.is(BlockTags.SAPLINGS)) {
			return 2;
		}
		return 0;
	}

	/** Stalks whatever small thing is close by; failing that, springs at nothing in particular. */
	private boolean preparePounce() {
		KozEntity k = koz;
		RandomSource r = k.getRandom();
		List<Entity> small = k.level().getEntities(k, k.getBoundingBox().inflate(4, 1, 4),
				e -> (e instanceof ItemEntity) || (e instanceof LivingEntity le && le != k.getOwner() && le.getBbWidth() < 0.8F));
		Vec3 dir;
		if (!small.isEmpty()) {
			Entity e = small.get(r.nextInt(small.size()));
			dir = e.position().subtract(k.position()).multiply(1, 0, 1);
		} else {
			float a = r.nextFloat() * 6.2831855F;
			dir = new Vec3(Mth.cos(a), 0, Mth.sin(a));
		}
		// Gives up when the chosen entity is straight above or below, since there is no horizontal
		// direction to pounce in.
		if (dir.lengthSqr() < 1.0E-4) {
			return false;
		}
		k.pounceDir = dir.normalize();
		return begin(7, 64);
	}

	/** A fire, magma, lava or a lit campfire to sit by. */
	@Nullable private BlockPos findHeat() {
		KozEntity k = koz;
		Level level = k.level();
		BlockPos base = k.blockPosition();
		RandomSource r = k.getRandom();
		for (int i = 0; i < 40; i++) {
			BlockPos p = base.offset(r.nextInt(21) - 10, r.nextInt(7) - 3, r.nextInt(21) - 10);
			BlockState s = level.getBlockState(p);
			if (s.is(BlockTags.FIRE) || s.is(Blocks.MAGMA_BLOCK) || level.getFluidState(p).is(FluidTags.LAVA)
					|| (s.is(BlockTags.CAMPFIRES) && s.getValue(CampfireBlock.LIT))) {
				return p;
			}
		}
		return null;
	}

	/** Picks a safe resting spot a step from the fire and walks there, looking into the flames. */
	private boolean prepareBask(@Nullable BlockPos fire) {
		if (fire == null) {
			return false;
		}
		KozEntity k = koz;
		Level level = k.level();
		for (Direction d : Direction.Plane.HORIZONTAL.shuffledCopy(k.getRandom())) {
			// Tries dy 1, 0, -1, so the highest standable spot next to the fire wins for each
			// direction.
			for (int dy = 1; dy >= -1; dy--) {
				BlockPos spot = fire.relative(d).above(dy);
				if (level.getBlockState(spot).isAir() && !level.getFluidState(spot).is(FluidTags.LAVA)
						&& level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP)) {
					targetPos = Vec3.atBottomCenterOf(spot);
					lookAt = Vec3.atCenterOf(fire);
					pending = 10;
					return startMove();
				}
			}
		}
		return false;
	}

	private boolean startMove() {
		mine = true;
		moveTicks = 0;
		repath = 0;
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		if (pending != 0) {
			// While walking, give up after 160 ticks or once an entity target has died.
			return moveTicks < 160 && (targetEntity == null || targetEntity.isAlive());
		}
		// Once arrived, keep running only while an action this goal started is still going.
		return mine && koz.getAction() != 0;
	}

	@Override
	public void tick() {
		KozEntity k = koz;
		Vec3 goal = targetEntity != null ? targetEntity.position() : targetPos;
		if (pending != 0) {
			moveTicks++;
			if (goal == null) {
				pending = 0;
				return; // no target
			}
			// Arrival radius: 0.8 for bask and bed, 1 for a light, 1.1 plus half the width for an
			// entity, else 1.6 when sniffing water and 1.2 otherwise.
			double reach = pending == 10 || pending == -1 ? 0.8 : pending == 16 ? 1 : targetEntity != null ? 1.1 + targetEntity.getBbWidth() * 0.5 : (k.sniffedWater ? 1.6 : 1.2);
			double dh = Math.sqrt(Mth.square(goal.x - k.getX()) + Mth.square(goal.z - k.getZ()));
			// Arrival also needs the height difference under 1.6.
			if (dh < reach && Math.abs(goal.y - k.getY()) < 1.6) {
				int a = pending;
				pending = 0;
				k.getNavigation().stop();
				if (a == 1) {
					k.startAction(1, 46 + k.getRandom().nextInt(40));
				} else if (a == 16) {
					k.startAction(16, 80 + k.getRandom().nextInt(80));
				} else if (a == -1) {
					k.setSleeping(true);
				} else {
					// Only pending 10 reaches here, so basking runs action 10 for 300–659 ticks.
					k.startAction(10, 300 + k.getRandom().nextInt(360));
				}
				return;
			}
			if (--repath <= 0) {
				repath = adjustedTickDelay(10);
				k.getNavigation().moveTo(goal.x, goal.y, goal.z, pending == 1 ? 0.85 : 0.8);
			}
			return;
		}
		// owning the action: keep facing the goal
		int a = k.getAction();
		if (a == 1 && goal != null) {
			k.getLookControl().setLookAt(goal.x, goal.y + (targetEntity != null ? targetEntity.getBbHeight() * 0.4 : 0), goal.z, 20, 60);
		} else if ((a == 10 || a == 16) && lookAt != null) {
			k.getLookControl().setLookAt(lookAt.x, lookAt.y, lookAt.z, 10, 30);
		} else if (a == 22 && targetEntity != null) {
			// the creature runs too, so re-follow it instead of freezing in place
			if (--repath <= 0) {
				// The chase re-paths every 6 ticks, not adjustedTickDelay, so it keeps up with a
				// moving target.
				repath = 6;
				if (k.distanceTo(targetEntity) > 1.6F) {
					k.getNavigation().moveTo(targetEntity, 1.55);
				} else {
					k.getNavigation().stop();
				}
			}
			// When the critter dies, the chase action ends.
			if (!targetEntity.isAlive()) {
				k.endAction(true);
			}
		}
	}

	@Override
	public void stop() {
		KozEntity k = koz;
		// end the action this goal started, except for a few that are left running
		if (mine && k.getAction() != 0 && k.getAction() != 11
				&& k.getAction() != 12 && k.getAction() != 8
				&& k.getAction() != 4
				&& !(k.getAction() == 9 && k.isBeingPetted())) {
			k.endAction(false);
		}
		// Navigation is only stopped when the goal was still walking, so an action's own movement
		// is left alone.
		if (pending != 0) {
			k.getNavigation().stop();
		}
		pending = 0;
		mine = false;
		targetEntity = null;
		lookAt = null;
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}
}

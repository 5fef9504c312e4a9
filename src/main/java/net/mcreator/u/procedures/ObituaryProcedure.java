package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Obituary — REDOLANTMAN, ULTI_1.
 *
 * THE PUNCH. After PUNCH_WINDUP ticks, blast() hits the nearest living body
 * in front of the player (damaged, shoved and stunned unless it is a boss), or
 * displaces liquid in the path. Every punch opens the chop window.
 *
 * THE CHOP. A press inside the window winds up for CHOP_WIND ticks, then sweeps
 * an arc in front of the player: living bodies are cut and left bleeding, and
 * soft blocks (leaves, glass, plants, carpets, cobweb...) are broken, at most
 * CUT_CAP of them per chop.
 */
public class ObituaryProcedure {
	/**
	 * Ticks from an accepted press to blast(). onServerTick ages a cast by one each server tick,
	 * so the punch fires on the seventh tick after the press.
	 */
	public static final int PUNCH_WINDUP = 7;
	public static final int CHOP_WIND = 5;
	public static final int SWING = 3;
	public static final float ARC = 80.0F;
	public static final int STUN_TICKS = 100;
	private static final double PUNCH_REACH = 5.0;
	private static final double CHOP_REACH = 4.6;
	private static final float PUNCH_DAMAGE = 8.0F;
	private static final float CHOP_DAMAGE = 16.0F;
	private static final float STUNNED_CHOP = 40.0F;
	public static final int BLEED_TICKS = 160;
	private static final int BLEED_EVERY = 20;
	private static final float BLEED_DAMAGE = 1.5F;
	/**
	 * Minimum game ticks between two accepted presses by one player, punch or chop alike.
	 */
	private static final int LOCKOUT = 10;
	/** Maximum number of block cuts queued by one chop. */
	private static final int CUT_CAP = 120;

	private enum Phase {PUNCH, CHOP}

	private static final class Cast {
		ServerLevel level;
		UUID owner;
		Phase phase;
		int age;
		Vec3 origin;
		Vec3 look;
	}

	/** Stunned entities by id: {level, owner, until, hadNoAi, mob}. */
	private static final Map<Integer, Object[]> STUNS = new HashMap<>();
	/** hadNoAi, saved with a stunned mob so it gets its flag back when it is loaded again. */
	private static final String TAG_HAD_NO_AI = "u_obituary_had_no_ai";
	/**
	 * A block cut has entityId -1 and a null dir; a body cut has a null block. cut() branches on
	 * whether block is set.
	 */
	private static final List<Object[]> CUTS = new ArrayList<>(); // {level, owner, entityId, block, dir, tick}
	private static final Map<Integer, Object[]> BLEEDS = new HashMap<>(); // entityId -> {level, owner, left}
	private static final Map<UUID, Cast> CASTS = new HashMap<>();
	/**
	 * Last server tick, inclusive, at which a press becomes a chop instead of a punch.
	 */
	private static final Map<UUID, Integer> WINDOW = new HashMap<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * WINDOW, STUNS and CUTS deadlines compare against this tick count, while LOCKOUT uses the
	 * level's game time.
	 */
	private static int serverTick;

	static { NeoForge.EVENT_BUS.register(ObituaryProcedure.class); }

	public static void togglePassive(Entity entity) {
		if (!(entity instanceof Player player) || player.level().isClientSide()
				|| player.isSpectator() || !player.isAlive())
			return;
		if (!SkillUse.allow(player, "REDOLANTMAN", "ULTI_1"))
			return;
		ServerLevel sl = (ServerLevel) player.level();
		long now = sl.getGameTime();
		Long last = LAST.get(player.getUUID());
		// A press inside the lockout is dropped without refreshing LAST, so repeated presses do
		// not extend it.
		if (last != null && now - last < LOCKOUT)
			return;
		if (CASTS.containsKey(player.getUUID()) || DeadlineProcedure.busy(player)
			|| BreakingNewsProcedure.busy(player)
			|| GroundPoundProcedure.busy(player))
			return;
		// Set before the punch/chop branch, so a chop starts the lockout too.
		LAST.put(player.getUUID(), now);
		if (CollarProcedure.isHolding(player))
			CollarProcedure.releaseForPunch(player);

		Integer win = WINDOW.get(player.getUUID());
		Cast c = new Cast();
		c.level = sl;
		c.owner = player.getUUID();
		// The bound is inclusive. The chop consumes the window and opens no new one; only blast()
		// opens one.
		if (win != null && serverTick <= win) {
			// THE CHOP: the window from the last punch is still open.
			WINDOW.remove(player.getUUID());
			c.phase = Phase.CHOP;
			SkillFx.play(sl, (byte) 8, player.getEyePosition(), player.getViewVector(1f), 0f, player.getId());
			sl.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(),
					SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8f, 0.6f);
			sl.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(),
					SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.5f, 0.8f);
		} else {
			c.phase = Phase.PUNCH;
			SkillFx.play(sl, (byte) 110, player.getEyePosition(), player.getViewVector(1f), 14f,
					player.getId());
			sl.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
					SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.8f, 0.45f);
			sl.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
					SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.9f, 0.5f);
		}
		CASTS.put(player.getUUID(), c);
	}

	public static boolean busy(Player player) {
		return CASTS.containsKey(player.getUUID());
	}

	public static boolean windowOpen(Player player) {
		Integer win = WINDOW.get(player.getUUID());
		return win != null && serverTick <= win;
	}

	public static boolean stunned(Entity e) {
		Object[] s = STUNS.get(e.getId());
		// Entity ids are per level, so an entry made in another level must not count.
		return s != null && s[0] == e.level();
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Refreshed first so every deadline below is checked against the same tick.
		serverTick = event.getServer().getTickCount();

		if (!CASTS.isEmpty()) {
			Iterator<Cast> it = CASTS.values().iterator();
			while (it.hasNext()) {
				Cast c = it.next();
				Player player = c.level.getPlayerByUUID(c.owner);
				// A cast whose owner is gone or dead is dropped unfired and opens no chop window.
				if (player == null || !player.isAlive()) {
					it.remove();
					continue;
				}
				c.age++;
				if (c.phase == Phase.PUNCH && c.age >= PUNCH_WINDUP) {
					blast(c.level, player);
					it.remove();
				} else if (c.phase == Phase.CHOP && c.age >= CHOP_WIND) {
					chop(c.level, player);
					it.remove();
				}
			}
		}
		if (!CUTS.isEmpty()) {
			Iterator<Object[]> it = CUTS.iterator();
			while (it.hasNext()) {
				Object[] cut = it.next();
				// Entries not yet due stay queued. Due ones are removed before applying, so each
				// runs at most once, and it is discarded if the owner is gone.
				if (serverTick < (int) cut[5])
					continue;
				it.remove();
				Player owner = ((ServerLevel) cut[0]).getPlayerByUUID((UUID) cut[1]);
				if (owner != null)
					cut(cut, owner);
			}
		}
		if (!BLEEDS.isEmpty()) {
			Iterator<Map.Entry<Integer, Object[]>> it = BLEEDS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Object[]> en = it.next();
				Object[] b = en.getValue();
				Entity e = ((ServerLevel) b[0]).getEntity(en.getKey());
				if (!(e instanceof LivingEntity le) || !le.isAlive()
					|| (int) b[2] <= 0) {
					it.remove();
					continue;
				}
				// Counts down one per tick and hurts on multiples of BLEED_EVERY. From 160 that
				// hits at 140, 120, ..., 0, which is 8 hits of 1.5, or 12 damage.
				b[2] = (int) b[2] - 1;
				if ((int) b[2] % BLEED_EVERY == 0) {
					Player owner = ((ServerLevel) b[0]).getPlayerByUUID((UUID) b[1]);
					// Clearing the hurt cooldown lets every bleed tick land.
					le.invulnerableTime = 0;
					le.hurt(owner != null ? ((ServerLevel) b[0]).damageSources().playerAttack(owner)
							: ((ServerLevel) b[0]).damageSources().generic(), BLEED_DAMAGE);
					le.setDeltaMovement(le.getDeltaMovement().multiply(0.3, 1, 0.3));
					le.hurtMarked = true;
				}
			}
		}
		if (!STUNS.isEmpty()) {
			Iterator<Map.Entry<Integer, Object[]>> it = STUNS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Object[]> en = it.next();
				Object[] s = en.getValue();
				Entity e = ((ServerLevel) s[0]).getEntity(en.getKey());
				// The AI flag is restored whenever the entity is still loaded as a living entity,
				// even if it is dead; an unloaded mob gets it back in onEntityJoin.
				if (!(e instanceof LivingEntity le) || !le.isAlive() || serverTick > (int) s[2]) {
					if (e instanceof LivingEntity dead)
						unstun(dead, s);
					it.remove();
					continue;
				}
				// Target and path are cleared every tick, because goals could pick them up again.
				if (le instanceof Mob m) {
					m.setTarget(null);
					m.getNavigation().stop();
					Vec3 v = m.getDeltaMovement(); // damp horizontal drift while stunned
					m.setDeltaMovement(v.x * 0.5, v.y, v.z * 0.5);
				}
			}
		}
	}

	/** The punch. Hits the nearest living body along the look ray (walls limit the
	 *  reach); with no body hit, liquid in the path is displaced instead. Moving
	 *  faster raises both power and reach. */
	private static void blast(ServerLevel sl, Player player) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f).normalize();
		// Distance moved since the previous tick.
		double speed = player.position().distanceTo(new Vec3(player.xo, player.yo, player.zo));
		// Power runs 1.0 to 1.6 and saturates at 3.2 blocks per tick. At speed 1.6 it is 1.3,
		// giving 10.4 punch damage and a reach of 8.2.
		float power = (float) (1.0 + 0.6 * Mth.clamp(speed / 3.2, 0, 1));
		double reach = PUNCH_REACH + speed * 2.0; // ...and the arm reaches further
		// The nearest solid block along the ray limits how far a target can be.
		BlockHitResult wall = sl.clip(new ClipContext(eye, eye.add(look.scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Starting from the wall distance means only bodies struck before the wall can become the
		// target.
		double best = wall.getType() == HitResult.Type.BLOCK
				? wall.getLocation().distanceTo(eye) : reach;
		Vec3 end = eye.add(look.scale(reach));
		LivingEntity target = null;
		Vec3 at = null;
		for (Entity e : sl.getEntities(player, new AABB(eye, end).inflate(1.2),
				x -> x instanceof LivingEntity && x.isAlive() && x.isPickable())) {
			if (HeadlineProcedure.isFriend(player, e) || CollarProcedure.isHeld(e))
				continue;
			// The 0.4 widening gives aim tolerance. The broad box is inflated 1.2, so widened
			// bodies near the ray are still fetched.
			Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eye, end);
			if (hit.isEmpty())
				continue;
			double d = hit.get().distanceTo(eye);
			if (d < best) {
				best = d;
				target = (LivingEntity) e;
				at = hit.get();
			}
		}
		/* Every punch, hit or miss, opens the chop window. */
		WINDOW.put(player.getUUID(), serverTick + 100);
		SkillFx.play(sl, (byte) 38, eye, look, 100f, player.getId());

		if (target == null) {
			// A liquid surface in the path is displaced; otherwise, if the eye is
			// already inside liquid, a cavity is pushed out ahead.
			BlockHitResult lh = LiquidDisplace.liquidHit(sl, eye, end, player);
			// Liquid is displaced only when its surface is no farther than the wall.
			if (lh != null && (wall.getType() != HitResult.Type.BLOCK
					|| lh.getLocation().distanceToSqr(eye) <= wall.getLocation().distanceToSqr(eye)))
				LiquidDisplace.surface(sl, player, lh.getLocation(), look, 0.8 * power);
			else if (LiquidDisplace.inLiquid(sl, eye)) // the fist opened inside liquid
				LiquidDisplace.cavity(sl, player, eye.add(look.scale(2.2)), look, 0.7 * power);
			Vec3 fist = eye.add(look.scale(1.1)).subtract(0, 0.15, 0);
			// Power is packed in hundreds: 1.3 gives 13 × 100 = 1300. The hit call adds 1.0, which
			// tells the two cases apart.
			SkillFx.play(sl, (byte) 111, fist, look, Math.round(power * 10.0F) * 100.0F, player.getId());
			sl.playSound(null, fist.x, fist.y, fist.z, SoundEvents.PLAYER_ATTACK_SWEEP,
					SoundSource.PLAYERS, 1, 0.5f);
			sl.playSound(null, fist.x, fist.y, fist.z, SoundEvents.WIND_CHARGE_BURST.value(),
					SoundSource.PLAYERS, 0.8f, 0.6f);
			return;
		}
		SkillFx.play(sl, (byte) 111, at, look, 1.0F + Math.round(power * 10.0F) * 100.0F, player.getId());
		SkillFx.play(sl, (byte) 6, at, look, power, target.getId());
		HeadlineProcedure.sounds(sl, at, false, 0.9 * power);
		sl.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.5f, 1.9f);
		target.invulnerableTime = 0;
		target.hurt(sl.damageSources().playerAttack(player), PUNCH_DAMAGE * power);
		// Bosses take the damage but are neither shoved nor stunned.
		if (target.isAlive() && !target.getType().is(Tags.EntityTypes.BOSSES)) {
			target.setDeltaMovement(look.x * 0.35, 0.12, look.z * 0.35);
			target.hurtMarked = true;
			stun(sl, player, target);
		}
	}

	/** Stun a mob (AI switched off) or a player (slowed, weakened, mining fatigue, nausea). */
	private static void stun(ServerLevel sl, Player owner, LivingEntity le) {
		// A repeat stun reuses the entry, so hadNoAi keeps the flag from before the first stun
		// rather than the true that stun set.
		Object[] s = STUNS.get(le.getId());
		if (s == null) {
			s = new Object[]{sl, null, 0, false, false}; // {level, owner, until, hadNoAi, mob}
			if (le instanceof Mob m) {
				s[4] = true;
				s[3] = m.isNoAi();
				m.getPersistentData().putBoolean(TAG_HAD_NO_AI, m.isNoAi());
				m.setTarget(null); // drop the current target
				m.getNavigation().stop(); // ...and stop any path
				m.setNoAi(true);
			}
			STUNS.put(le.getId(), s);
		}
		// Each stun moves the deadline to STUN_TICKS from now and takes the latest owner.
		s[1] = owner.getUUID();
		s[2] = serverTick + STUN_TICKS;
		// Nausea outlasts the other effects by 40 ticks.
		if (le instanceof ServerPlayer sp) {
			// DIG_SLOWDOWN alongside slowness slows the player's swings too.
			sp.addEffect(new MobEffectInstance(
					MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, 4, false, false, true));
			sp.addEffect(new MobEffectInstance(
					MobEffects.WEAKNESS, STUN_TICKS, 2, false, false, true));
			sp.addEffect(new MobEffectInstance(
					MobEffects.DIG_SLOWDOWN, STUN_TICKS, 2, false, false, true));
			sp.addEffect(new MobEffectInstance(
					MobEffects.CONFUSION, STUN_TICKS + 40, 0, false, false, true));
		}
		SkillFx.broadcastState(le, (byte) 7, 100.0F);
	}

	private static void unstun(LivingEntity le, Object[] s) {
		unstunQuiet(le, s);
		SkillFx.broadcastState(le, (byte) 7, 0.0F);
	}

	/** The chop: an arc in front of the player, measured against the facing at the
	 *  moment of the swing. Each body and soft block is cut when the swing reaches it. */
	private static void chop(ServerLevel sl, Player player) {
		Vec3 look = player.getViewVector(1f).normalize();
		Vec3 eye = player.getEyePosition();
		SkillFx.play(sl, (byte) 9, eye, look, 0, player.getId());
		sl.playSound(null, eye.x, eye.y, eye.z, SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1.4f, 0.75f);
		sl.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BREEZE_SHOOT,
				SoundSource.PLAYERS, 0.9f, 0.7f);
		// Degrees in Minecraft's yaw convention, where the look is (-sin yaw, cos yaw).
		float yaw0 = (float) Math.toDegrees(Math.atan2(-look.x, look.z)); // the swing's center
		for (Entity e : sl.getEntities(player, new AABB(eye, eye).inflate(CHOP_REACH + 1.5),
				x -> x instanceof LivingEntity && x.isAlive() && x.isPickable())) {
			LivingEntity le = (LivingEntity) e;
			if (HeadlineProcedure.isFriend(player, le) || CollarProcedure.isHeld(le))
				continue;
			/* Horizontal distance to the nearest point of the box, then a vertical band
			 * around the eye that follows the look pitch. */
			AABB box = le.getBoundingBox();
			// Nearest point of the box horizontally, so a wide body counts from its edge.
			double cx = Mth.clamp(eye.x, box.minX, box.maxX), cz = Mth.clamp(eye.z, box.minZ, box.maxZ);
			double dx = cx - eye.x, dz = cz - eye.z, d = Math.sqrt(dx * dx + dz * dz);
			if (d > CHOP_REACH)
				continue;
			// The band spans 1.3 below to 0.6 above the eye and shifts by look.y per block of
			// distance.
			double yTop = eye.y + 0.6 + look.y * d, yBot = eye.y - 1.3 + look.y * d;
			if (box.maxY < yBot || box.minY > yTop)
				continue;
			Vec3 c = box.getCenter();
			// A body nearly on the eye's column counts as dead center, where the angle would be
			// unstable.
			float rel = d < 0.4 ? 0f
					: Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-(c.x - eye.x), c.z - eye.z)) - yaw0);
			// Bodies up to 90° off center are cut, but the timing is clamped to the 80° edge,
			// which arrives 0 or 3 ticks after the swing.
			if (Math.abs(rel) <= 90f) {
				float yr = (yaw0 + rel) * Mth.DEG_TO_RAD;
				// The push mixes half of the body's direction with a sideways unit vector, so the
				// body is thrown along the blade's travel.
				CUTS.add(new Object[]{sl, player.getUUID(), le.getId(), null,
						new Vec3(-Mth.sin(yr), 0, Mth.cos(yr))
								.scale(0.5).add(new Vec3(-Mth.cos(yr), 0,
										-Mth.sin(yr))).normalize(),
						serverTick + arrive(Mth.clamp(rel, -80f, 80f), 0.0)});
			}
		}
		// Cut soft blocks in the same arc.
		int n = 0;
		// Rings every 0.7 blocks: 1.2, 1.9, 2.6, 3.3, 4.0. A step of 0.7/d radians keeps samples
		// about 0.7 blocks apart, about 33° at 1.2 and 10° at 4.0.
		for (double d = 1.2; d <= CHOP_REACH && n < CUT_CAP; d += 0.7) {
			double step = Math.toDegrees(0.7 / d);
			for (double a = -80; a <= 80 && n < CUT_CAP; a += step) {
				float yr = (float) (yaw0 + a) * Mth.DEG_TO_RAD;
				// t goes from 0 at -80° to 1 at +80°, so the blade drops 1.2 blocks across the
				// arc.
				double t = (a + 80) / 160.0;
				// The blade descends across the arc and follows the look pitch.
				double y = eye.y + 0.3 - 1.2 * t + look.y * d;
				BlockPos p = BlockPos.containing(eye.x - Mth.sin(yr) * d, y, eye.z + Mth.cos(yr) * d);
				// One block can be sampled more than once; cut() re-checks cuttable, so a later
				// duplicate finds it already broken.
				if (!cuttable(sl.getBlockState(p)))
					continue;
				CUTS.add(new Object[]{sl, player.getUUID(), -1, p, null, serverTick + arrive((float) a, 0.0)});
				n++;
			}
		}
	}

	/** Ticks until the swing reaches the given relative yaw. */
	public static int arrive(float relYaw, double d) {
		// Maps -80..80° onto 0..SWING ticks. 0° gives round(1.5) = 2.
		return (int) Math.round((relYaw + ARC) / (2 * ARC) * SWING);
	}

	private static boolean cuttable(BlockState st) {
		// Blocks with a block entity are never cut, even when a tag matches.
		if (st.isAir() || st.hasBlockEntity())
			return false;
		return st.is(BlockTags.LEAVES) || st.is(Tags.Blocks.GLASS_PANES) || st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(BlockTags.FLOWERS) || st.is(BlockTags.CROPS)
				|| st.is(Blocks.SHORT_GRASS) || st.is(Blocks.TALL_GRASS) || st.is(Blocks.FERN)
				|| st.is(Blocks.LARGE_FERN) || st.is(Blocks.VINE) || st.is(Blocks.SUGAR_CANE)
				|| st.is(BlockTags.WOOL_CARPETS) || st.is(Blocks.COBWEB) || st.is(Blocks.BAMBOO);
	}

	/** Where a cut lands: below the eye by 12% of the body's height, at most 0.3. */
	public static Vec3 neck(LivingEntity le) {
		// A 1.8-tall body gives min(0.3, 0.216) = 0.216 below the eye.
		return le.getEyePosition().subtract(0, Math.min(0.3, le.getBbHeight() * 0.12), 0);
	}

	/** Applies one queued cut: breaks a block, or wounds a body and starts it bleeding. */
	private static void cut(Object[] cut, Player owner) {
		ServerLevel sl = (ServerLevel) cut[0];
		// The block is re-read when the cut lands, so one that changed in the meantime, or that
		// the owner may not modify, stays. No drops.
		if (cut[3] != null) { // a block cut
			BlockPos p = (BlockPos) cut[3];
			BlockState st = sl.getBlockState(p);
			if (cuttable(st) && sl.mayInteract(owner, p))
				sl.destroyBlock(p, false, owner);
			return;
		}
		Entity e = sl.getEntity((int) cut[2]);
		if (!(e instanceof LivingEntity le) || !le.isAlive())
			return;
		// The blade does not pass through walls between the player and the neck.
		Vec3 origin = owner.getEyePosition(), neck = neck(le);
		BlockHitResult bh = sl.clip(new ClipContext(origin,
				neck, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		// The 0.4 slack keeps a block right at the neck from stopping the cut.
		if (bh.getType() == HitResult.Type.BLOCK
				&& bh.getLocation().distanceTo(origin) < neck.distanceTo(origin) - 0.4)
			return;
		boolean boss = le.getType().is(Tags.EntityTypes.BOSSES);
		// Read before the entry is removed, so the heavy cut still applies.
		boolean wasStunned = stunned(le);
		Object[] stunEntry = STUNS.remove(le.getId());
		if (stunEntry != null) // the cut ends the stun
			unstun(le, stunEntry);
		le.invulnerableTime = 0;
		// Stunned targets and bosses take the heavy cut.
		le.hurt(sl.damageSources().playerAttack(owner), wasStunned || boss ? STUNNED_CHOP : CHOP_DAMAGE);
		if (le.isAlive() && !le.isDeadOrDying()) {
			if (!boss) {
				le.setDeltaMovement(((Vec3) cut[4]).scale(wasStunned ? 0.5 : 1.1).add(0, 0.25, 0)
						.scale(LuminexSkillMovement.knockbackScale(le)));
				le.hurtMarked = true;
				if (!wasStunned)
					HeadlineProcedure.trackFlung(sl, owner, le, 0.5);
			}
			// A repeat cut resets the bleed to the full BLEED_TICKS.
			BLEEDS.put(le.getId(), new Object[]{sl, owner.getUUID(), BLEED_TICKS});
			SkillFx.play(sl, (byte) 19, neck, (Vec3) cut[4], BLEED_TICKS, le.getId());
			sl.playSound(null, neck.x, neck.y, neck.z, SoundEvents.PLAYER_ATTACK_STRONG,
					SoundSource.PLAYERS, 1, 0.8f);
			sl.playSound(null, neck.x, neck.y, neck.z, SoundEvents.PLAYER_ATTACK_CRIT,
					SoundSource.PLAYERS, 0.8f, 0.8f);
			return;
		}
		SkillFx.play(sl, (byte) 18, neck, (Vec3) cut[4], 0, le.getId());
		sl.playSound(null, neck.x, neck.y, neck.z, SoundEvents.PLAYER_ATTACK_CRIT,
				SoundSource.PLAYERS, 1.2f, 0.6f);
		sl.playSound(null, neck.x, neck.y, neck.z, SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1, 1.4f);
		// A killed body leaves no bleed entry behind.
		BLEEDS.remove(le.getId());
	}

	/** Restores a mob's AI flag without broadcasting the state change. */
	private static void unstunQuiet(LivingEntity le, Object[] s) {
		if ((boolean) s[4] && le instanceof Mob m) {
			m.setNoAi((boolean) s[3]);
			m.getPersistentData().remove(TAG_HAD_NO_AI);
		}
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		// A mob saved while stunned (its chunk unloaded, or it changed dimension) comes back as a
		// new entity, after its stun entry was dropped: it gets its AI flag back here.
		if (event.getEntity() instanceof Mob m && m.getPersistentData().contains(TAG_HAD_NO_AI)) {
			m.setNoAi(m.getPersistentData().getBoolean(TAG_HAD_NO_AI));
			m.getPersistentData().remove(TAG_HAD_NO_AI);
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Give stunned mobs their original AI flag back before the state is dropped.
		for (Map.Entry<Integer, Object[]> en : STUNS.entrySet()) {
			Entity e = ((ServerLevel) en.getValue()[0]).getEntity(en.getKey());
			if (e instanceof LivingEntity le)
				unstunQuiet(le, en.getValue());
		}
		STUNS.clear();
		BLEEDS.clear();
		CASTS.clear();
		CUTS.clear();
		WINDOW.clear();
		LAST.clear();
	}
}

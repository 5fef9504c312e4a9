/*
 * Server-side passive that forms crystal blades on a player, runs a repeating three-step melee
 * combo with input buffering, and offers a held guard that cuts frontal damage or parries in its
 * first ticks. Each player's state is kept in a static map keyed by UUID. togglePassive creates or
 * dismisses that state, the input hooks only set flags, and the server tick moves phases, swing
 * timing, guard and cleanup forward. The damage event reads the guard state that the tick keeps
 * current.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PrismBladesProcedure {

	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "PASSIVE_1";

	/**
	 * Durations in server ticks. A basic swing lasts WIND+SLASH+RECOVER = 7 ticks and the
	 * third-step finisher lasts 11.
	 */
	public static final int FORM = 12;
	public static final int DISMISS = 9;
	public static final int WIND = 2;
	public static final int SLASH = 2;
	public static final int RECOVER = 3;
	public static final int X_WIND = 4;
	public static final int X_SLASH = 2;
	public static final int X_RECOVER = 5;
	public static final int PARRY_ANIM = 7;
	public static final int COOLDOWN = 40;

	private static final double REACH = 4.0;
	/**
	 * Cosine threshold on unit vectors, so a target counts as in front when its direction is
	 * within roughly 62 degrees of the look vector.
	 */
	private static final double ARC_DOT = 0.47;
	private static final float DAMAGE = 6.0f;
	private static final float X_DAMAGE = 10.0f;
	private static final double KNOCK = 0.35;
	private static final double X_KNOCK = 0.95;
	private static final double X_LIFT = 0.22;

	/**
	 * A swing press is buffered only in the last BUFFER ticks of a swing. The combo resets to the
	 * first step after more than COMBO_WINDOW idle ticks.
	 */
	private static final int COMBO_WINDOW = 16;
	private static final int BUFFER = 4;

	/**
	 * Blocked hits keep 30% of their damage. GUARD_DOT is a horizontal cosine covering about 84
	 * degrees either side of facing.
	 */
	private static final float GUARD_TAKE = 0.3f;
	private static final double GUARD_DOT = 0.1;
	private static final double GUARD_SLOW = 0.5;
	/**
	 * The parry works while guardAge is at most PARRY. After the guard drops, PARRY_REARM ticks
	 * must pass before a new guard arms it again.
	 */
	private static final int PARRY = 6;
	private static final int PARRY_REARM = 14;
	/**
	 * A held guard lapses if no guard input arrives for more than HOLD_TIMEOUT ticks.
	 */
	private static final int HOLD_TIMEOUT = 10;
	private static final int HEARTBEAT = 40;
	private static final String MOVE_KEY = "heliosera_blades_guard";

	private static final int FORMING = 0;
	private static final int ACTIVE = 1;
	private static final int DISMISSING = 2;

	/**
	 * Holds one entry per player, from togglePassive until dismissal finishes or a cleanup path
	 * removes it.
	 */
	private static final Map<UUID, Blades> BLADES = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(PrismBladesProcedure.class);
	}

	/**
	 * step is -1 when no swing is running, and combo is the next step to play. sinceSwing starts
	 * above COMBO_WINDOW, and guardBeat is the game time of the last guard input.
	 */
	private static final class Blades {
		ServerLevel level;
		int phase = FORMING;
		int age = 0;
		int step = -1;
		int swingAge = 0;
		int combo = 0;
		int sinceSwing = 99;
		boolean buffered = false;
		boolean hitDone = false;
		boolean guardHeld = false;
		boolean guarding = false;
		boolean parryArmed = false;
		long guardBeat = 0;
		int guardAge = 0;
		int rearm = 0;
	}

	/**
	 * A second call while blades exist starts dismissal, and calls during dismissal do nothing.
	 * The SkillUse.allow gate applies only when creating.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive() || player.level().isClientSide())
			return;
		Blades b = BLADES.get(player.getUUID());
		if (b != null) {
			if (b.phase != DISMISSING)
				dismiss(player, b);
			return;
		}
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;
		b = new Blades();
		b.level = (ServerLevel) player.level();
		BLADES.put(player.getUUID(), b);
		SkillFx.onEntity(player, (byte) -45, Vec3.ZERO, 1.0f);
		Vec3 at = player.getEyePosition().add(0, -0.6, 0);
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 0.9f);
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 0.9f, 0.8f);
	}

	/**
	 * Dropping the guard first releases the movement hold and starts the parry rearm. Clearing
	 * step and the buffer stops any swing from carrying over.
	 */
	private static void dismiss(Player player, Blades b) {
		setGuard(player, b, false);
		b.phase = DISMISSING;
		b.age = 0;
		b.step = -1;
		b.buffered = false;
		SkillFx.onEntity(player, (byte) -45, Vec3.ZERO, 2.0f);
		Vec3 at = player.getEyePosition().add(0, -0.6, 0);
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.6f, 1.5f);
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.2f);
	}

	public static boolean active(Player player) {
		return BLADES.containsKey(player.getUUID());
	}

	/**
	 * True while forming, while dismissing, or in the middle of a swing.
	 */
	public static boolean busy(Player player) {
		Blades b = BLADES.get(player.getUUID());
		return b != null && (b.phase != ACTIVE || b.step >= 0);
	}

	/**
	 * A press while guarding is ignored. For example, during a basic swing of length 7 a press is
	 * buffered only once swingAge reaches 3.
	 */
	public static void onSwingInput(Player player) {
		Blades b = BLADES.get(player.getUUID());
		if (b == null || b.phase != ACTIVE || b.guarding)
			return;
		if (b.step >= 0) {
			if (b.swingAge >= length(b.step) - BUFFER)
				b.buffered = true;
			return;
		}
		if (SkillUse.othersBlocking(player, CHARACTER, SLOT))
			return;
		startSwing(player, b);
	}

	/**
	 * Only records the flag and when it was sent. The tick turns it into an actual guard, so a
	 * held guard needs repeated calls within HOLD_TIMEOUT.
	 */
	public static void onGuardInput(Player player, boolean held) {
		Blades b = BLADES.get(player.getUUID());
		if (b == null)
			return;
		b.guardHeld = held;
		b.guardBeat = player.level().getGameTime();
	}

	public static int length(int step) {
		return step == 2 ? X_WIND + X_SLASH + X_RECOVER : WIND + SLASH + RECOVER;
	}

	/**
	 * swingAge is incremented before this comparison, so the hit lands on tick 3 of a basic swing
	 * and tick 5 of the finisher.
	 */
	public static int hitTick(int step) {
		return step == 2 ? X_WIND + X_SLASH - 1 : WIND + SLASH - 1;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (BLADES.isEmpty())
			return;
		Iterator<Map.Entry<UUID, Blades>> it = BLADES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Blades> e = it.next();
			Blades b = e.getValue();
			Player player = b.level.getServer().getPlayerList().getPlayer(e.getKey());
			if (player == null || !player.isAlive() || player.isSpectator() || player.level() != b.level || !CHARACTER.equals(SkillUse.character(player))) {
				if (player != null) {
					LuminexSkillMovement.release(player, MOVE_KEY);
					SkillFx.onEntity(player, (byte) -45, Vec3.ZERO, 0.0f);
				}
				it.remove();
				continue;
			}
			b.age++;
			// age is reset so that heartbeat timing counts from activation.
			if (b.phase == FORMING) {
				if (b.age >= FORM) {
					b.phase = ACTIVE;
					b.age = 0;
				}
			} else if (b.phase == DISMISSING) {
				if (b.age >= DISMISS) {
					LuminexSkillMovement.release(player, MOVE_KEY);
					SkillFx.onEntity(player, (byte) -45, Vec3.ZERO, 0.0f);
					it.remove();
				}
				// Dismissing blades skip the swing and guard logic below.
				continue;
			} else if (b.phase == ACTIVE && b.age % HEARTBEAT == 0) {
				SkillFx.onEntity(player, (byte) -45, Vec3.ZERO, 3.0f);
			}
			// hitDone makes each swing strike once. When the swing ends, a buffered press starts
			// the next step on the same tick, after rechecking guard and other skills.
			if (b.step >= 0) {
				b.swingAge++;
				if (!b.hitDone && b.swingAge >= hitTick(b.step)) {
					b.hitDone = true;
					strike(player, b, b.step);
				}
				if (b.swingAge >= length(b.step)) {
					b.step = -1;
					b.sinceSwing = 0;
					if (b.buffered) {
						b.buffered = false;
						if (!b.guarding && !SkillUse.othersBlocking(player, CHARACTER, SLOT))
							startSwing(player, b);
					}
				}
			} else if (++b.sinceSwing > COMBO_WINDOW) {
				b.combo = 0;
			}
			if (b.guardHeld && player.level().getGameTime() - b.guardBeat > HOLD_TIMEOUT)
				b.guardHeld = false;
			// rearm counts down before setGuard runs, so it is already lowered by the time a new
			// guard reads it.
			if (b.rearm > 0)
				b.rearm--;
			// The guard can only be up while the blades are active and no swing runs. setGuard
			// does nothing when the state is unchanged.
			setGuard(player, b, b.guardHeld && b.phase == ACTIVE && b.step < 0);
			if (b.guarding)
				b.guardAge++;
		}
	}

	private static void startSwing(Player player, Blades b) {
		b.step = b.combo;
		// combo cycles through 0, 1, 2, 0, and step 2 is the heavier finisher with lower pitches.
		b.combo = (b.combo + 1) % 3;
		b.swingAge = 0;
		b.hitDone = false;
		SkillFx.onEntity(player, (byte) -46, Vec3.ZERO, b.step);
		Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(1.2));
		boolean x = b.step == 2;
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, x ? 0.9f : 0.7f, x ? 1.15f : 1.45f + 0.1f * b.step);
		b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, x ? 1.0f : 1.5f + 0.15f * b.step);
	}

	private static void setGuard(Player player, Blades b, boolean on) {
		if (on == b.guarding)
			return;
		b.guarding = on;
		if (on) {
			b.guardAge = 0;
			// Raising the guard again within 14 ticks of dropping it gives a plain block with no
			// parry.
			b.parryArmed = b.rearm <= 0;
			LuminexSkillMovement.hold(player, MOVE_KEY, GUARD_SLOW, false);
			Vec3 at = player.getEyePosition();
			b.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8f, 1.3f);
		} else {
			b.rearm = PARRY_REARM;
			LuminexSkillMovement.release(player, MOVE_KEY);
		}
		SkillFx.onEntity(player, (byte) -47, Vec3.ZERO, on ? 1.0f : 0.0f);
	}

	/**
	 * Hits every non-friendly living entity within REACH of the eye, measured to the nearest point
	 * of its box. It must lie inside the frontal arc and be visible past block colliders.
	 */
	private static void strike(Player player, Blades b, int step) {
		ServerLevel level = b.level;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		boolean x = step == 2;
		boolean any = false;
		// The box is one block larger than REACH, and exact distance is checked per entity.
		AABB box = new AABB(eye, eye).inflate(REACH + 1);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, t -> t != player && t.isAlive() && !t.isSpectator() && !isFriend(player, t))) {
			AABB bb = e.getBoundingBox();
			Vec3 near = new Vec3(clamp(eye.x, bb.minX, bb.maxX), clamp(eye.y, bb.minY, bb.maxY), clamp(eye.z, bb.minZ, bb.maxZ));
			Vec3 to = near.subtract(eye);
			double d = to.length();
			if (d > REACH)
				continue;
			Vec3 toCenter = bb.getCenter().subtract(eye);
			// Entities within 0.8 blocks always pass. Otherwise either the nearest point or the
			// box center must be inside the arc, which lets large targets be hit off-center.
			if ((d > 0.8 && to.normalize().dot(look) < ARC_DOT) && toCenter.normalize().dot(look) < ARC_DOT)
				continue;
			if (level.clip(new ClipContext(eye, near, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
				continue;
			// Clearing the invulnerability timer lets consecutive combo steps damage the same
			// target.
			e.invulnerableTime = 0;
			if (!e.hurt(player.damageSources().playerAttack(player), x ? X_DAMAGE : DAMAGE))
				continue;
			player.setLastHurtMob(e);
			double kb = (x ? X_KNOCK : KNOCK) * LuminexSkillMovement.knockbackScale(e);
			// knockback pushes away from the given direction, so passing the negated look pushes
			// targets along the player's look.
			e.knockback(kb, -look.x, -look.z);
			if (x)
				e.setDeltaMovement(e.getDeltaMovement().add(0, X_LIFT * LuminexSkillMovement.knockbackScale(e), 0));
			e.hurtMarked = true;
			// The effect sits 35% of the way from the nearest point toward the center.
			Vec3 hit = near.add(bb.getCenter().subtract(near).scale(0.35));
			SkillFx.play(level, (byte) -48, hit, look, step, player.getId());
			any = true;
		}
		if (any) {
			Vec3 at = eye.add(look.scale(2.0));
			level.playSound(null, at.x, at.y, at.z, x ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.9f, x ? 0.9f : 1.2f);
			level.playSound(null, at.x, at.y, at.z, x ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, x ? 1.0f : 1.4f);
		}
	}

	private static boolean isFriend(Player player, Entity e) {
		// Allies and tamed entities owned by this player are never struck.
		return player.isAlliedTo(e) || e instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID());
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Blades b = BLADES.get(player.getUUID());
		if (b == null || !b.guarding)
			return;
		DamageSource src = event.getSource();
		if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		if (src.is(DamageTypeTags.BYPASSES_ARMOR) && src.getEntity() == null)
			return;
		Vec3 from = src.getSourcePosition();
		if (from == null)
			return;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		Vec3 to = new Vec3(from.x - eye.x, 0, from.z - eye.z);
		// A near-vertical look has no usable facing, so the guard does nothing.
		if (flat.lengthSqr() < 1.0E-6)
			return;
		// Sources within 0.2 blocks horizontally count as in front. Otherwise the horizontal
		// direction must pass the GUARD_DOT test.
		if (to.lengthSqr() > 0.04 && to.normalize().dot(flat.normalize()) < GUARD_DOT)
			return;
		Vec3 dir = from.subtract(eye);
		Vec3 contact = eye.add(look.scale(0.55)).add(0, -0.15, 0);
		ServerLevel level = b.level;
		// A parry cancels the hit entirely and disarms, so it happens at most once per guard
		// raise.
		if (b.parryArmed && b.guardAge <= PARRY) {
			b.parryArmed = false;
			event.setCanceled(true);
			Entity direct = src.getDirectEntity();
			if (direct instanceof Projectile proj) {
				Vec3 v = proj.getDeltaMovement();
				// The reflected projectile moves along the look at 90% of its speed, with a floor
				// of 0.6. Its owner becomes the guarding player.
				double sp = Math.max(0.6, v.length());
				proj.setDeltaMovement(look.scale(sp * 0.9));
				proj.setOwner(player);
				proj.hurtMarked = true;
			} else if (src.getEntity() instanceof LivingEntity att && att.distanceToSqr(player) < 36) {
				Vec3 away = att.position().subtract(player.position());
				att.knockback(1.1 * LuminexSkillMovement.knockbackScale(att), -away.x, -away.z);
				att.hurtMarked = true;
				att.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3, false, false), player);
				att.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1, false, false), player);
			}
			SkillFx.play(level, (byte) -47, contact, dir, 2.0f, player.getId());
			level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0f, 1.7f);
			level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.35f, 2.0f);
			level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8f, 1.3f);
			return;
		}
		// A plain block scales damage, so a 10-point hit becomes 3.
		event.setAmount(event.getAmount() * GUARD_TAKE);
		SkillFx.play(level, (byte) -47, contact, dir, 3.0f, player.getId());
		level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0f, 0.9f);
		level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.5f, 1.4f);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removing the entry on logout keeps the tick from finding a stale entry, and the hold is
		// released while the player object is still available.
		Blades b = BLADES.remove(event.getEntity().getUUID());
		if (b != null)
			LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static, so it is emptied when the server stops. Otherwise entries holding
		// ServerLevel references would remain in the process.
		BLADES.clear();
	}
}

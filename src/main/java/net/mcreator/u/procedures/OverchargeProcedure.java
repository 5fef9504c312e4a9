/*
 * Runs a timed charge-then-release ultimate on scheduled BoltCore.later callbacks rather than a
 * per-tick state. A cast stamps a busy deadline, slows and poses the caster, and queues a bolt on
 * the caster every EVERY ticks. It also queues the release early by the leader lead, so the burst
 * that release schedules lead ticks later lands at tick CHARGE. The release picks up to n shuffled
 * foes in RADIUS, strikes each one, and scatters the leftover strikes over the ground.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

// Boltbinder ULTI_1: OVERCHARGE -- a 70-tick charge with a bolt on the caster every 10 ticks, then a
// rain of strikes on foes in the radius (or scattered over the ground) and a burst around the caster.
public class OverchargeProcedure {
	public static final String SLOT = "ULTI_1";
	public static final int COOLDOWN = 1200;
	private static final int CHARGE = 70;
	private static final int EVERY = 10, RAIN_TICKS = 8;
	private static final double RADIUS = 26;

	/**
	 * Game time at which each player's busy window ends.
	 */
	private static final Map<UUID, Long> UNTIL = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(OverchargeProcedure.class);
	}

	/**
	 * Compares the current game time with the stored deadline, so entries are never removed when
	 * they expire, only replaced or cleared.
	 */
	public static boolean busy(Player p) {
		Long t = UNTIL.get(p.getUUID());
		return t != null && p.level().getGameTime() < t;
	}

	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player p && !p.level().isClientSide() && p.isAlive() && !p.isSpectator() && !busy(p)) {
			if (!SkillUse.allow(p, "BOLTBINDER", SLOT))
				return;
			ServerLevel level = (ServerLevel) p.level();
			boolean storm = BoltCore.storm(p);
			// Busy lasts 70 + 8 + 12 = 90 ticks, which covers the charge, the longest strike delay
			// and a margin.
			UNTIL.put(p.getUUID(), level.getGameTime() + CHARGE + RAIN_TICKS + 12);
			BoltCore.pose(p, 8, CHARGE);
			// Slowness amplifier 5 for CHARGE + 4 ticks, with particles and icon hidden.
			p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHARGE + 4, 5, false, false, false));
			final int lead = ThunderstrikeProcedure.leader(storm);
			// Only bolts that start at least lead ticks before the charge ends are queued; with
			// lead 0 that gives 7 bolts at 0, 10 … 60, and with lead 15 it gives 6.
			for (int i = 0; i * EVERY + lead < CHARGE; i++) {
				final int k = i;
				BoltCore.later(level, i * EVERY, () -> {
					if (!p.isAlive())
						return;
					// Each bolt grows in strength with k, and the crackle is capped at 1.5, so k =
					// 6 gives 0.4 + 1.08 = 1.48.
					ThunderstrikeProcedure.strikeAt(p, p.position(), p, storm, true, 1.0f + 0.12f * k, 0.5f, 0.0,
							at -> BoltCore.crackle(p, Math.min(1.5f, 0.4f + 0.18f * k), 12));
				});
			}
			// Release early by the leader's lead time so the release lines up with the end of the charge.
			BoltCore.later(level, CHARGE - lead, () -> release(level, p, storm, lead));
		}
	}

	private static void release(ServerLevel level, Player p, boolean storm, int lead) {
		if (!p.isAlive())
			return;
		Vec3 c = p.position();
		// One seeded source drives the shuffle, the delays and the scatter points; it is used
		// again inside the delayed callbacks when they run.
		RandomSource r = RandomSource.create(BoltCore.nextSeed());
		// More strikes in a storm.
		final int n = storm ? 38 : 30;
		List<LivingEntity> foes = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(RADIUS, 20, RADIUS),
				e -> BoltCore.valid(p, e) && e.position().subtract(c).horizontalDistanceSqr() < RADIUS * RADIUS));
		// Shuffling spreads targeted strikes at random when there are more foes than n; each foe
		// in the first n gets exactly one strike.
		Collections.shuffle(foes, new Random(r.nextLong()));
		for (int i = 0; i < n; i++) {
			final LivingEntity t = i < foes.size() ? foes.get(i) : null;
			// The strikes are spread over ~8 ticks instead of landing all at once.
			final int at = r.nextInt(8);
			BoltCore.later(level, at, () -> {
				if (!p.isAlive())
					return;
				Vec3 pt;
				if (t != null && t.isAlive())
					pt = t.position();
				else {
					// Floor-fill: strikes not needed by foes scatter across the zone.
					double a = r.nextDouble() * (float) (Math.PI * 2), d = 4 + Math.sqrt(r.nextDouble()) * (RADIUS - 4);
					// The distance runs from 4 to 26 blocks, and the square root spreads points
					// evenly by area rather than bunching them near the caster.
					pt = BoltCore.ground(level, c.x + Math.cos(a) * d, c.z + Math.sin(a) * d, c.y);
				}
				// A foe that dies before its delay passes gets a ground strike at a scattered
				// point instead.
				ThunderstrikeProcedure.strikeAt(p, pt, t != null && t.isAlive() ? t : null, storm, true, 1.15f, 1.35f, 0, null);
			});
		}
		BoltCore.pose(p, 9, lead + 16);
		BoltCore.later(level, lead, () -> {
			SkillFx.play(level, (byte) -67, p.position().add(0, 1, 0), Vec3.ZERO, 8f, p.getId());
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8), e -> BoltCore.valid(p, e))) {
				Vec3 off = e.position().subtract(p.position());
				// Damage falls off linearly: 12 at the caster, 8 at 4 blocks, and 4 at 8 blocks or
				// more, since the search box is a cube whose corners lie beyond 8.
				double k = 1 - Mth.clamp(off.length() / 8.0, 0.0, 1.0);
				BoltCore.hit(level, p, e, (float) (4.0 + 8.0 * k), 60, off, 0.8 + 1.4 * k, 0.3 + 0.4 * k);
			}
		});
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The deadlines are game times of the stopped server, so they are cleared.
		UNTIL.clear();
	}
}

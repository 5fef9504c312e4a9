package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Thunderclap — Boltbinder Skill 6.
 *
 * <p>Tahan untuk mengisi: bolt kiri-kanan dari player (±0.61 rad dari arah pandang,
 * jarak adaptif 6..32 blok, default 20, interval 14→5 tick) + pose(5) + slow.
 * Lepas setelah > 3 tick (atau otomatis setelah 180 tick) → CLAP: pose(6) 22 tick,
 * kedua sisi menyapu ke depan dengan kurva yang sama, disusul thunderstrike fokus
 * (skala 1.7..3.0, radius 2.2..4.5) di target/titik depan + burst.
 */
public class ThunderclapProcedure {

	public static final String SLOT = "SKILL_6";
	public static final int COOLDOWN = 260;

	public static final int FULL = 60;
	public static final int AUTO = 120;
	public static final int CLAP = 18;

	private static final double DIST = 20;
	private static final double MIN_D = 6, MAX_D = 32;
	// ±0.61 rad (~35°) semburat ke samping dari pandangan.
	public static final float ARM_ANG = 0.61f;

	static {
		NeoForge.EVENT_BUS.register(ThunderclapProcedure.class);
	}

	private static Vec3 side(Vec3 fwd, Vec3 right, int s, double ang) {
		return fwd.scale(Math.cos(ang)).add(right.scale(s * Math.sin(ang)));
	}

	private static final class ClapState {
		UUID owner;
		ServerLevel level;
		int age;
		int nextSide;
		int clapAge = -1;
		float charge;
		boolean storm;
		double dist; // jarak adaptif (klem 6..32, default 20)
		Vec3 origin, fwd, right, front;
		LivingEntity target;
	}

	private static final Map<UUID, ClapState> ACTIVE = new HashMap<>();

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator())
			return;
		// There is one state per player, so a new press while active is ignored.
		if (ACTIVE.containsKey(p.getUUID()))
			return;
		if (!SkillUse.allow(p, "BOLTBINDER", SLOT))
			return;
		var c = new ClapState();
		c.owner = p.getUUID();
		c.level = (ServerLevel) p.level();
		c.storm = BoltCore.storm(p);
		// The first pair of side bolts fires at age 6.
		c.nextSide = 6;
		ACTIVE.put(p.getUUID(), c);
		BoltCore.startHold(p);
		BoltCore.pose(p, 5, 999);
	}

	public static boolean busy(Player p) {
		return ACTIVE.containsKey(p.getUUID());
	}

	/** Charge 0..1 untuk HUD. -1 = tidak sedang menahan. */
	public static double hudCharge(Player p) {
		ClapState c = ACTIVE.get(p.getUUID());
		// This also returns -1 during the clap phase.
		return c == null || c.clapAge >= 0 ? -1 : c.charge;
	}

	/** Jarak adaptif ke target di crosshair (klem 6..32), fallback 20. */
	private static void measure(ClapState c, Player p) {
		BoltCore.Aim a = BoltCore.aim(p, MAX_D, 0.6);
		c.target = a != null ? a.entity() : null;
		// Only horizontal distance is used. A target 3 blocks away clamps to 6.
		c.dist = c.target != null
				? Mth.clamp(Math.sqrt(c.target.position().subtract(p.position()).horizontalDistanceSqr()), MIN_D, MAX_D)
				: DIST;
	}

	// ===== Server tick =====
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;
		var it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			ClapState c = it.next();
			Player p = c.level.getServer().getPlayerList().getPlayer(c.owner);
			// The state is dropped, with the hold ended and the pose reset when the owner can be
			// found, if the owner is missing, dead, in another level, or no longer BOLTBINDER.
			if (p == null || !p.isAlive() || p.level() != c.level || !"BOLTBINDER".equals(SkillUse.character(p))) {
				if (p != null) {
					if (c.clapAge < 0)
						BoltCore.endHold(p);
					BoltCore.pose(p, 0, 0);
				}
				it.remove();
				continue;
			}
			c.age++;
			if (c.clapAge < 0) {
				charge(c, p);
				continue;
			}
			int t = ++c.clapAge;
			sweep(c, p, t);
			// The state is kept until tick 22, the same length as pose 6 set in startClap, and
			// then the pose is reset.
			if (t >= CLAP + 4) {
				BoltCore.pose(p, 0, 0);
				it.remove();
			}
		}
	}

	// ===== Fase charge: kilat kiri-kanan + slow =====
	private static void charge(ClapState c, Player p) {
		c.charge = Mth.clamp(c.age / (float) FULL, 0f, 1f);
		// The 5-tick slow is reapplied every tick, so it lapses shortly after charging ends.
		p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 2, false, false, false));
		if (c.age % 4 == 0)
			BoltCore.crackle(p, 0.3f + 0.7f * c.charge, 5);

		measure(c, p);
		if (c.age >= c.nextSide) { // kedua sisi bersamaan
			Vec3 right = BoltCore.right(p), fwd = BoltCore.forward(p);
			float sc = 0.75f + 0.35f * c.charge;
			for (int s = -1; s <= 1; s += 2) {
				Vec3 q = p.position().add(side(fwd, right, s, ARM_ANG).scale(c.dist))
						.add((c.level.random.nextDouble() - 0.5) * 1.5, 0, (c.level.random.nextDouble() - 0.5) * 1.5);
				ThunderstrikeProcedure.strikeAt(p, BoltCore.ground(c.level, q.x, q.z, p.getY()),
						null, c.storm, true, sc, 0.6f, 0, null);
			}
			// The interval shrinks as charge grows: at charge 0.5, round(lerp(0.5, 14, 5)) = 10
			// ticks to the next pair.
			c.nextSide = c.age + Math.round(Mth.lerp(c.charge, 14f, 5f));
		}

		// A release only counts after 3 ticks, and holding auto-claps at age 180.
		boolean released = !BoltCore.held(p) && c.age > 3;
		if (released || c.age >= 180)
			startClap(c, p);
	}

	private static void startClap(ClapState c, Player p) {
		BoltCore.endHold(p);
		c.clapAge = 0;
		c.origin = p.position();
		c.fwd = BoltCore.forward(p);
		c.right = BoltCore.right(p);
		// The front point is fixed when the clap starts and is used if the target has died.
		c.front = c.target != null && c.target.isAlive() ? c.target.position()
				: BoltCore.ground(c.level, c.origin.x + c.fwd.x * c.dist, c.origin.z + c.fwd.z * c.dist, c.origin.y);
		BoltCore.pose(p, 6, CLAP + 4);
		p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CLAP + 6, 4, false, false, false));
	}

	private static void sweep(ClapState c, Player p, int t) {
		int lead = ThunderstrikeProcedure.leader(c.storm);
		int last = Math.max(1, CLAP - lead);
		// The sweep ends `lead` ticks before CLAP so the final strike's wind-up can finish by tick
		// CLAP. For example, a lead of 4 gives last = 14, side bolts on ticks 2..14 and the
		// focused strike on 14. The floor of 1 keeps the division below nonzero.
		if (t <= last && t % 2 == 0) {
			double k = (double) t / last;
			// The angle narrows linearly from ARM_ANG at t=0 to 0.06 rad at t=last, so both sides
			// close toward the front point.
			double ang = ARM_ANG * (1 - k) + 0.06 * k; // kedua sisi menyempit ke arah depan
			float sc = 0.85f + 0.4f * c.charge;
			for (int s = -1; s <= 1; s += 2) {
				Vec3 dir = side(c.fwd, c.right, s, ang);
				Vec3 q = c.origin.add(dir.scale(c.dist));
				ThunderstrikeProcedure.strikeAt(p, BoltCore.ground(c.level, q.x, q.z, c.origin.y),
						null, c.storm, true, sc, 0.7f, 0, null);
			}
		}
		if (t == last) { // pukulan akhir di target / titik depan
			float ch = c.charge;
			LivingEntity tgt = c.target != null && c.target.isAlive() ? c.target : null;
			ThunderstrikeProcedure.strikeAt(p, tgt != null ? tgt.position() : c.front, tgt, c.storm, true,
					1.7f + 1.3f * ch, 1.5f + 1.6f * ch, 2.2 + 2.3 * ch, null);
		}
		if (t == CLAP)
			SkillFx.play(c.level, (byte) -67, p.position().add(0, 1.2, 0),
					Vec3.ZERO, 4f + 3f * c.charge, p.getId());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
	}
}

/*
 * Runs a held BOLTBINDER skill that, after a wind-up, streams lightning from the sky into the
 * raised right hand and out of the left palm as a beam. Starting the skill stores a RedirectState
 * in ACTIVE, then begins the hold and pose and slows the player. The server tick advances every
 * state: it counts age and latches release, and once `age` reaches `strikeAt` it counts flow ticks
 * and calls `flow`. The state ends when flow exceeds FLOW, or after MIN_FLOW if released, or when
 * the owner becomes invalid.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class RedirectProcedure {
	public static final String SLOT = "SKILL_3";

	public static final int COOLDOWN = 180;

	/**
	 * FLOW is the longest flow phase in ticks; MIN_FLOW is how long it must last before a release
	 * can end it.
	 */
	private static final int FLOW = 70, MIN_FLOW = 12;

	private static final double RANGE = 34.0D;

	/**
	 * `age` counts ticks since start, `strikeAt` is the age when flow begins, and `flow` counts
	 * flow ticks.
	 */
	private static final class RedirectState {
		UUID owner;
		ServerLevel level;
		int age, strikeAt, flow;
		boolean storm, released;
	}

	private static final Map<UUID, RedirectState> ACTIVE = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(RedirectProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player p)) return;
		// Only one active state is allowed per player.
		if (p.level().isClientSide() || !p.isAlive() || p.isSpectator() || ACTIVE.containsKey(p.getUUID())) return;
		if (!SkillUse.allow(p, "BOLTBINDER", SLOT)) return;
		RedirectState r = new RedirectState();
		r.owner = p.getUUID();
		r.level = (ServerLevel) p.level();
		r.storm = BoltCore.storm(p);
		r.strikeAt = ThunderstrikeProcedure.strikeAt(p, BoltCore.raisedRight(p), null, r.storm, true, 0.9F, 0.3F, 0.0D, null);
		ACTIVE.put(p.getUUID(), r);
		BoltCore.startHold(p);
		BoltCore.pose(p, 1, 999);
		// The slowness lasts strikeAt + FLOW + 5 ticks, enough to cover the longest run, and is
		// removed explicitly when the flow ends.
		p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, r.strikeAt + FLOW + 5, 3, false, false, false));
	}

	public static boolean busy(Player p) { return ACTIVE.containsKey(p.getUUID()); }

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty()) return;
		Iterator<RedirectState> it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			RedirectState r = it.next();
			Player p = r.level.getServer().getPlayerList().getPlayer(r.owner);
			// State is dropped when the owner is gone, dead, in another level, or no longer
			// BOLTBINDER; the pose and the hold end when the owner can be found.
			if (p == null || !p.isAlive() || p.level() != r.level || !"BOLTBINDER".equals(SkillUse.character(p))) {
				if (p != null) {
					BoltCore.pose(p, 0, 0);
					BoltCore.endHold(p);
				}
				it.remove();
				continue;
			}
			r.age++;
			// Release latches, so holding again later does not undo it.
			if (!BoltCore.held(p)) r.released = true;
			// During the wind-up, only age and release are tracked.
			if (r.age < r.strikeAt) continue;

			r.flow++;
			// stops after FLOW ticks, or early once released and past MIN_FLOW
			boolean end = r.flow > FLOW || (r.released && r.flow > MIN_FLOW);
			if (end) {
				BoltCore.pose(p, 0, 0);
				BoltCore.endHold(p);
				p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
				it.remove();
				continue;
			}
			flow(r, p);
		}
	}

	private static void flow(RedirectState r, Player p) {
		ServerLevel level = r.level;
		int stormF = r.storm ? 1 : 0;

		// Effects run on flow ticks 1, 4, 7 and so on.
		if (r.flow % 3 == 1) {

			Vec3 hand = BoltCore.raisedRight(p);
			Vec3 top = new Vec3(
					hand.x + (level.random.nextDouble() - 0.5D) * 6D,
					BoltCore.topY(hand, r.storm),
					hand.z + (level.random.nextDouble() - 0.5D) * 6D);
			BoltCore.arc(level, top, hand, BoltCore.nextSeed(), 0xC8 | stormF, 3, 0);

			Vec3 from = BoltCore.leftPalm(p);
			Vec3 end = beamEnd(level, p, from);
			// Every fourth arc (flows 1, 13, 25, …) is drawn without the 0x88 flag.
			boolean impact = (r.flow % 12) == 1;
			int seed = BoltCore.nextSeed();
			BoltCore.arc(level, from, end, seed, stormF | (impact ? 0 : 0x88), 3, 0);

			// Damage lands on flows 1, 7, 13 and so on, every 6 ticks. It follows the same seeded
			// path as the drawn arc and deals 5 in a storm, otherwise 4.
			if (r.flow % 6 == 1) {
				List<Vec3> path = BoltCore.path(BoltCore.f(from), BoltCore.f(end), seed);
				for (LivingEntity e : BoltCore.along(level, p, path, 0.9D))
					BoltCore.hit(level, p, e, r.storm ? 5F : 4F, 60, p.getLookAngle(), 0.2D, 0.08D);
			}
		}
	}

	/**
	 * The block hit, or RANGE blocks along the look direction, sets the first end. Any valid
	 * living entity whose slightly grown box the segment crosses closer to the palm then replaces
	 * it with that entity's chest. `best` tracks the crossing distance, not the chest distance.
	 */
	private static Vec3 beamEnd(ServerLevel level, Player p, Vec3 from) {
		Vec3 dir = p.getLookAngle();
		Vec3 far = from.add(dir.scale(RANGE));
		BlockHitResult bh = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, p));
		Vec3 end = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : far;
		double best = end.distanceToSqr(from);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(1.5D),
				e1 -> BoltCore.valid(p, e1))) {
			Optional<Vec3> hit = e.getBoundingBox().inflate(0.4D).clip(from, end);
			if (hit.isPresent() && hit.get().distanceToSqr(from) < best) {
				best = hit.get().distanceToSqr(from);
				end = BoltCore.chest(e);
			}
		}
		return end;
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
	}
}

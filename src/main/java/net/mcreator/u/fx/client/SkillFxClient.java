/*
 * Receives skill FX messages on the client and either passes them to per-skill client handlers or
 * spawns effects itself, and once per client tick advances the effects it keeps alive. onMessage
 * routes in two stages: the camera range and a first switch run even when there is no level, while
 * all other kinds must pass the level and Fx.ready() guard before the second switch. Long-lived
 * effects sit in static collections: EMITTERS, BLADES keyed by caster id, and ZEPHYR with its
 * per-id ZEPHYR_STATE. clientTick advances them in that order, and clear() empties them all, which
 * clientTick does itself whenever no level is loaded.
 */
package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.u.fx.SkillFxMessage;
import net.mcreator.u.pet.client.KindleSummonFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side host for the skill FX catalogue. Owns two things: single-shot bursts dispatched from
 * {@code onMessage}, and <b>persistent emitters</b> ticked in {@code clientTick}, which drop
 * themselves once their source entity is gone or their lifetime runs out.
 */
@OnlyIn(Dist.CLIENT)
public final class SkillFxClient {
	private SkillFxClient() {
	}

	/**
	 * Ticked in insertion order by clientTick, which removes an emitter through its iterator once
	 * its entity is missing or dead or its age reaches maxAge. add keeps at most one emitter per
	 * concrete class and non-negative entity id.
	 */
	private static final List<Emitter> EMITTERS = new ArrayList<>();

	/**
	 * The level is read here, but only the second switch uses it. The first switch's handlers and
	 * the camera range therefore run even without a level or before Fx is ready.
	 */
	public static void onMessage(SkillFxMessage m) {
		ClientLevel level = Minecraft.getInstance().level;
		// The inclusive range -95 to -90 hands the whole message to CamaraClient without looking
		// at its fields.
		if (m.kind() <= -90 && m.kind() >= -95) { CamaraClient.onMessage(m); return; }
		switch (m.kind()) {
			case -67 -> { BoltArcClient.onClap(m.entityId(), new Vec3(m.x(), m.y(), m.z()), m.a(), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			// a packs two integers: the rounded value divided by 1000 and its remainder. For
			// example a = 12034 gives 12 and 34.
			case -66 -> { BoltArcClient.onPose(m.entityId(), Math.round(m.a()) / 1000, Math.round(m.a()) % 1000); return; }
			case -69 -> { BoltArcClient.onWater(m.entityId(), new Vec3(m.x(), m.y(), m.z()), m.a()); return; }
			case -63 -> { BoltArcClient.onArc(new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), m.entityId(), m.a()); return; }
			// dx is used here as a second integer, not as a direction component.
			case -58 -> { SolarionClient.onState(m.entityId(), Math.round(m.a()), Math.round(m.dx())); return; }
			case -59 -> { SolarionClient.onMove(m.entityId(), Math.round(m.a()), m.dx()); return; }
			case -61 -> { SolarionClient.onSlam(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), m.a()); return; }
			case -60 -> { SolarionClient.onHit(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), m.a()); return; }
			case -62 -> { SolarionClient.onDebris(new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			// dx, dy and dz carry three rounded integers here rather than a direction.
			case -55 -> { ThunderstrikeClient.onCast(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.dx()), Math.round(m.dy()), Math.round(m.dz()), m.a()); return; }
			case -56 -> { ThunderstrikeClient.onStrike(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.dx()), m.a()); return; }
			case -57 -> { ThunderstrikeClient.onEnd(m.entityId()); return; }
			case -53 -> { PrismWebClient.onState(m.entityId(), m.a() > 0.5f); return; }
			case -54 -> { PrismWebClient.onHit(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -49 -> { PrismHornetClient.onStart(Math.round(m.a()), m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -50 -> { PrismHornetClient.onState(Math.round(m.a()), m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -51 -> { PrismHornetClient.onHit(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -52 -> { PrismHornetClient.onEnd(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -46 -> { PrismBladesClient.onSwing(m.entityId(), Math.round(m.a())); return; }
			case -47 -> { PrismBladesClient.onGuard(m.entityId(), Math.round(m.a()), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -48 -> { PrismBladesClient.onHit(new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -45 -> { PrismBladesClient.onState(m.entityId(), Math.round(m.a())); return; }
			case -39 -> { PrismSwarmClient.onStart(Math.round(m.a()), m.entityId()); return; }
			case -40 -> { PrismSwarmClient.onCrush(Math.round(m.a()), m.entityId(), new Vec3(m.x(), m.y(), m.z())); return; }
			case -41 -> { PrismSwarmClient.onState(Math.round(m.a()), m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -42 -> { PrismSwarmClient.onHit(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), m.a() > 0.5f); return; }
			case -43 -> { PrismSwarmClient.onFinale(Math.round(m.a()), m.entityId(), new Vec3(m.x(), m.y(), m.z())); return; }
			case -44 -> { PrismSwarmClient.onEnd(Math.round(m.a()), m.entityId()); return; }
			case -20 -> { PrismShardClient.onStart(m.entityId(), Math.round(m.a()), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -21 -> { PrismShardClient.onStick(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -22 -> { PrismShardClient.onRecall(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.a())); return; }
			case -23 -> { PrismShardClient.onEnd(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.a())); return; }
			case -27 -> { PrismVolleyClient.onTurn(m.entityId()); return; }
			case -24 -> { PrismVolleyClient.onCharge(m.entityId(), Math.round(m.a())); return; }
			case -25 -> { PrismShardClient.onVolleyFire(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -26 -> { PrismShardClient.onVolleyHit(m.entityId(), new Vec3(m.x(), m.y(), m.z())); return; }
			case -28 -> { PrismScatterClient.onSwing(m.entityId(), Math.round(m.a())); return; }
			case -33 -> { PrismRainClient.onCast(m.entityId()); return; }
			case -34 -> { PrismShardClient.onRainFire(m.entityId(), Math.round(m.a()), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -29 -> { PrismOrbClient.onStart(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -30 -> { PrismOrbClient.onState(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -31 -> { PrismOrbClient.onBurst(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.a())); return; }
			case -32 -> { PrismOrbClient.onMode(Math.round(m.a())); return; }
			// Kinds -10, 29 and 32 return at once, so they never reach the second switch and spawn
			// nothing.
			case -10 -> { return; }
			case 29 -> { return; }
			case 32 -> { return; }
			case -35 -> { ZenithShardClient.onStart(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.dx()), Math.round(m.dy())); return; }
			case -37 -> { ZenithShardClient.onImpact(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), m.a()); return; }
			case -36 -> { ZenithShardClient.onDrop(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			case -38 -> { ZenithShardClient.onEnd(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.a())); return; }
			case 7 -> { ObituaryClient.onStun(m.entityId(), Math.round(m.a())); return; }
			case 18 -> { ObituaryClient.onDecap(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz())); return; }
			// a encodes two values: any negative a gives -1, otherwise the integer part is passed
			// on and a fractional part above 0.10 sets the flag. For example 3.5 gives 3 and true,
			// and 3.05 gives 3 and false.
			case 116 -> { CollarClient.onHold(m.entityId(), m.a() < 0 ? -1 : (int) Math.floor(m.a()), m.a() - Math.floor(m.a()) > 0.10); return; }
			case 115 -> { CollarClient.onReach(m.entityId()); return; }
			case 117 -> { CollarClient.onDrop(m.entityId()); return; }
			case -6 -> { ExclusiveClient.onStart(m.entityId(), new Vec3(m.x(), m.y(), m.z()), Math.round(m.a())); return; }
			// Same packing as kind 116 but with a 0.25 threshold on the fraction. For example a =
			// 2.5 gives 2 and true.
			case -7 -> { ExclusiveClient.onPierce(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), (int) Math.floor(m.a()), m.a() - Math.floor(m.a()) > 0.25); return; }
			case -8 -> { ExclusiveClient.onFlick(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), (int) Math.floor(m.a()), m.a() - Math.floor(m.a()) > 0.25); return; }
			case -9 -> { ExclusiveClient.onEnd(m.entityId()); return; }
			case -1 -> { LiftoffClient.onCharge(m.entityId(), Math.round(m.a())); return; }
			case -2 -> { LiftoffClient.onLaunch(m.entityId(), new Vec3(m.x(), m.y(), m.z()), m.a()); return; }
			case -3 -> { PressReleaseClient.onStart(m.entityId(), Math.round(m.a())); return; }
			case -4 -> { PressReleaseClient.onHit(m.entityId(), new Vec3(m.x(), m.y(), m.z()), new Vec3(m.dx(), m.dy(), m.dz()), Math.round(m.a())); return; }
			case -5 -> { PressReleaseClient.onLand(m.entityId(), new Vec3(m.x(), m.y(), m.z()), m.a()); return; }
			// Unmatched kinds fall through to the level-dependent switch below.
			default -> {
			}
		}
		// Every kind past this point needs a loaded level and a ready Fx system; otherwise the
		// message is dropped with no effect.
		if (level == null || !Fx.ready()) return;
		double x = m.x(), y = m.y(), z = m.z(), dx = m.dx(), dy = m.dy(), dz = m.dz();
		float a = m.a();
		// Resolved only for non-negative ids and may still be null if the client does not know the
		// entity; of the cases below only parry reads it.
		Entity e = m.entityId() >= 0 ? level.getEntity(m.entityId()) : null;

		switch (m.kind()) {
			case 1 -> FxRecipes.impact(level, x, y, z, dx, dy, dz, a);
			case 2 -> FxRecipes.groundImpact(level, x, y, z, a);
			case 3 -> FxRecipes.dustKick(level, x, y, z, dx, dz, a);
			case 4 -> FxRecipes.wallSlam(level, x, y, z, dx, dy, dz);
			// a is truncated to the trail's tick count (clamped later to 2..40), and dx above 0.5
			// turns on ground dust.
			case 5 -> add(new DashTrail(m.entityId(), (int) a, dx > 0.5, false));
			case 6 -> ObituaryClient.onBlast(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 8 -> ObituaryClient.onChopStart(m.entityId());
			case 9 -> ObituaryClient.onChop(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 10 -> FxRecipes.slashHit(level, x, y, z, dx, dy, dz);
			case 11 -> add(new Charge(m.entityId()));
			// Cancels the entity's running charge-up before its 125-tick lifetime ends.
			case 12 -> EMITTERS.removeIf(em -> em instanceof Charge && em.entityId == m.entityId());
			// Same trail as kind 5 but with ground dust always on and the steel flag set.
			case 13 -> add(new DashTrail(m.entityId(), (int) a, true, true));
			case 14 -> startWhirl(level, m.entityId(), a);
			case 15 -> parry(level, e, x, y, z, dx, dy, dz);
			case 16 -> FxRecipes.sparks(level, x, y, z, dx, dy, dz, 8);
			case 19 -> ObituaryClient.onSlash(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 20 -> startBlade(level, m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 21 -> endBlade(level, m.entityId(), new Vec3(x, y, z));
			case 22 -> FxRecipes.windBurst(level, x, y, z, a);
			case 23 -> {
				// Turning Zephyr off also drops the saved motion state, so re-enabling it starts
				// from a fresh baseline instead of comparing against stale motion.
				if (a > 0.5f) ZEPHYR.add(m.entityId()); else { ZEPHYR.remove(m.entityId()); ZEPHYR_STATE.remove(m.entityId()); }
			}
			case 24 -> GroundPoundClient.onStart(m.entityId(), new Vec3(x, y, z), Math.round(a));
			case 25 -> GroundPoundClient.onMount(m.entityId(), new Vec3(x, y, z));
			case 26 -> GroundPoundClient.onPound(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 27 -> GroundPoundClient.onEnd(m.entityId());
			case 30 -> startLegSweep(level, m.entityId(), a);
			case 31 -> add(new Slide(m.entityId(), (int) a, dx > 0.5));
			case 33 -> FlameVortexClient.onCalm(m.entityId());
			case 34 -> LiquidFxClient.onBurst(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			// dx and dz pass through as floats while dy is rounded to an int, so the three fields
			// carry unrelated values here.
			case 35 -> LiquidFxClient.onClose(new Vec3(x, y, z), (float) dx, (int) Math.round(dy), (float) dz, Math.round(a));
			case 36 -> LiquidFxClient.onJet(new Vec3(x, y, z), Math.round(a));
			case 37 -> LiquidFxClient.onSpray(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 38 -> ObituaryClient.onWindow(m.entityId(), Math.round(a));
			case 40 -> FlameStreamClient.onStart(m.entityId(), Math.round(a));
			case 41 -> FlameStreamClient.onSync(m.entityId(), Math.round(a));
			case 42 -> FlameStreamClient.onEnd(m.entityId());
			case 43 -> FireballClient.onThrow(m.entityId());
			case 44 -> FireballClient.onStart(m.entityId(), Math.round(a), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 45 -> FireballClient.onCharge(m.entityId());
			case 46 -> FireballClient.onBoom(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a > 0.5f);
			case 47 -> FireballClient.onFizzle(m.entityId(), new Vec3(x, y, z));
			case 48 -> SearingLanceClient.onHeat(m.entityId());
			case 49 -> SearingLanceClient.onFire(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 50 -> SearingLanceClient.onFront(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 51 -> SearingLanceClient.onMelt(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 52 -> SearingLanceClient.onHit(new Vec3(x, y, z), new Vec3(dx, dy, dz), a > 0.5f);
			case 53 -> SearingLanceClient.onEnd(m.entityId(), new Vec3(x, y, z));
			case 54 -> BackdraftClient.onStart(m.entityId(), Math.round(a));
			case 55 -> BackdraftClient.onSync(m.entityId(), Math.round(a));
			case 56 -> BackdraftClient.onEnd(m.entityId());
			case 57 -> FlameFormClient.onIgnite(m.entityId(), Math.round(a));
			case 58 -> FlameFormClient.onSync(m.entityId());
			// a packs two values in base 8: the remainder and the quotient. For example a = 21
			// gives 5 and 2.
			case 59 -> FlameFormClient.onOff(m.entityId(), Math.round(a) % 8, Math.round(a) / 8, new Vec3(x, y, z));
			case 60 -> FlameFormClient.onClear(m.entityId(), a > 0.5f);
			case 61 -> FlameFormClient.vapor(level, new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 62 -> FlameFormClient.punch(level, new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 63 -> FlameFormClient.smolder(level, new Vec3(x, y, z));
			case 64 -> KindleSummonFx.onStomp(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 65 -> WildfireClient.onDraw(m.entityId(), Math.round(a));
			case 66 -> WildfireClient.onPoint(m.entityId(), Math.round(a), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			// dx carries a rounded integer here, passed before a's rounded value.
			case 67 -> WildfireClient.onIgnite(m.entityId(), (int) Math.round(dx), Math.round(a), new Vec3(x, y, z));
			case 68 -> WildfireClient.onCancel(m.entityId());
			case 69 -> WildfireClient.onBoost(m.entityId(), new Vec3(dx, dy, dz));
			case 70 -> WildfireClient.onBurn(new Vec3(x, y, z), new Vec3(dx, dy, dz), a > 0.5f);
			case 71 -> FlameVortexClient.onCharge(m.entityId(), Math.round(a));
			case 72 -> FlameVortexClient.onSync(m.entityId(), a);
			case 73 -> FlameVortexClient.onLaunch(m.entityId(), new Vec3(dx, dy, dz), a);
			case 74 -> FlameVortexClient.onEnd(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 75 -> FlameVortexClient.onHit(new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 76 -> FlameVortexClient.onBreak(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 77 -> FlameVortexClient.onFizzle(m.entityId());
			case 78 -> DoomsunClient.onCharge(m.entityId(), Math.round(a));
			case 79 -> DoomsunClient.onSync(m.entityId(), a);
			case 80 -> DoomsunClient.onLaunch(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 81 -> DoomsunClient.onFly(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 82 -> DoomsunClient.onEnd(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 83 -> DoomsunClient.onGrab(m.entityId(), Math.round(a));
			case 84 -> DoomsunClient.onDrop(m.entityId());
			case 85 -> DoomsunClient.onCancel(m.entityId(), a > 0.5f);
			case 86 -> HellfireRingClient.onCast(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz));
			case 87 -> HellfireRingClient.onSync(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 88 -> HellfireRingClient.onErupt(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 89 -> HellfireRingClient.onFizzle(m.entityId(), new Vec3(x, y, z), a > 0.5f);
			case 90 -> HellfireRingClient.onHit(new Vec3(x, y, z), new Vec3(dx, dy, dz), a > 0.5f);
			case 110 -> RedolantPunchClient.onStart(m.entityId(), Math.round(a));
			case 111 -> RedolantPunchClient.onImpact(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 112 -> RedolantPunchClient.onCrater(new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 113 -> RedolantPunchClient.onSlam(new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 114 -> RedolantPunchClient.onDebris(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 118 -> CollarClient.onGrind(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 119 -> BreakingNewsClient.onStart(m.entityId(), Math.round(a));
			case 120 -> BreakingNewsClient.onWave(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			case 121 -> BreakingNewsClient.onBreach(new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 122 -> DeadlineClient.onStart(m.entityId());
			case 123 -> DeadlineClient.onJab(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 124 -> DeadlineClient.onFinish(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), Math.round(a));
			case 125 -> NewsflashClient.onDash(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a > 0.5f);
			case 126 -> NewsflashClient.onHit(m.entityId(), new Vec3(x, y, z), new Vec3(dx, dy, dz), a);
			default -> {
			}
		}
	}

	// ---- tick & persistence -------------------------------------------------

	public static void clientTick() {
		// Runs once per client tick and advances emitters, then blades, then Zephyr ambience.
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// With no level loaded, all state is dropped so emitters and blades do not carry over into
		// the next world.
		if (level == null) {
			clear();
			return;
		}
		// While paused or before Fx is ready nothing advances, so ages freeze rather than run out.
		if (mc.isPaused() || !Fx.ready()) return;
		Iterator<Emitter> it = EMITTERS.iterator();
		while (it.hasNext()) {
			Emitter em = it.next();
			Entity e = em.entityId >= 0 ? level.getEntity(em.entityId) : null;
			// age++ compares the old value and then increments it, so tick sees ages 1 through
			// maxAge. For maxAge 10, ages 1..10 are ticked and the eleventh call removes the
			// emitter. A missing or dead entity short-circuits before age changes.
			if ((em.entityId >= 0 && (e == null || !e.isAlive())) || em.age++ >= em.maxAge) {
				it.remove();
				continue;
			}
			// For entity-bound emitters, e is the live entity checked just above.
			em.tick(level, e);
		}
		Iterator<Blade> bit = BLADES.values().iterator();
		while (bit.hasNext()) {
			Blade b = bit.next();
			// Blade.tick returns true only once the blade has been dead long enough to drop.
			if (b.tick(level)) bit.remove();
		}
		tickZephyr(level);
	}

	/**
	 * Empties every collection this class owns; clientTick calls it whenever the level is gone.
	 */
	public static void clear() {
		EMITTERS.clear();
		BLADES.clear();
		ZEPHYR.clear();
		ZEPHYR_STATE.clear();
	}

	private static void add(Emitter em) {
		// A new emitter replaces an existing one only when both the concrete class and a
		// non-negative entity id match. Emitters with negative ids therefore never replace each
		// other and simply run until maxAge. Each anonymous emitter created in startWhirl or
		// startLegSweep is its own class, so a repeat cast replaces only the same kind of emitter.
		EMITTERS.removeIf(o -> o.getClass() == em.getClass() && o.entityId == em.entityId && em.entityId >= 0);
		EMITTERS.add(em);
	}

	/**
	 * Base for per-tick effects: a non-negative entityId ties the emitter to an entity whose loss
	 * ends it, maxAge is its lifetime in ticks, and clientTick advances age before each tick call.
	 */
	private abstract static class Emitter {
		final int entityId;
		final int maxAge;
		int age;

		Emitter(int entityId, int maxAge) {
			this.entityId = entityId;
			this.maxAge = maxAge;
		}

		abstract void tick(ClientLevel level, Entity e);
	}

	private static final class DashTrail extends Emitter {
		final boolean ground;
		final boolean steel;
		boolean started;

		DashTrail(int entityId, int ticks, boolean ground, boolean steel) {
			// The requested length is clamped to 2..40 ticks. For example a = 100 gives 40 and a =
			// 0 gives 2.
			super(entityId, Math.max(2, Math.min(40, ticks)));
			this.ground = ground;
			this.steel = steel;
		}

		@Override
		void tick(ClientLevel level, Entity e) {
			// started makes the wind ribbons spawn only on the first tick; they then follow the
			// entity on their own for maxAge ticks.
			if (!started) {
				started = true;
				windTrail(level, e, maxAge);
			}
			// Dust is kicked on even ages only while grounded, and the entity's last-tick
			// displacement is used as the kick direction.
			if (ground && e.onGround() && age % 2 == 0) {
				FxRecipes.dustKick(level, e.getX(), e.getY(), e.getZ(), e.getX() - e.xo, e.getZ() - e.zo, 0.35f);
			}
		}
	}

	/** Persistent charge-up: ground grains and wind streaks drawn inward, plus a ground ring at each stage step. */
	private static final class Charge extends Emitter {
		Charge(int entityId) {
			// Lasts 125 ticks unless kind 12 cancels it or a new charge for the same entity
			// replaces it.
			super(entityId, 125);
		}

		@Override
		void tick(ClientLevel level, Entity e) {
			// The distance LOD scales every count below; at zero or less the whole tick is
			// skipped, including the stage rings at ages 40 and 80.
			float lod = FxRecipes.lod(e.getX(), e.getZ());
			if (lod <= 0) return;
			RandomSource r = level.random;
			// Ages 1..39 are stage 0, 40..79 stage 1 and 80 onward stage 2, so grain density is
			// 0.6, 1.4 then 2.2 times lod.
			int stage = age < 40 ? 0 : age < 80 ? 1 : 2;
			double cx = e.getX(), cz = e.getZ(), midY = e.getY() + e.getBbHeight() * 0.5;
			BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
			BlockState ground = FxRecipes.groundBelow(level, cx, e.getY() + 0.3, cz, 2, gp);
			// Grains take the colour of the block found below the entity and fall back to AIR_DARK
			// when none is found.
			float[] dust = ground != null ? FxRecipes.dustColor(level, gp, ground) : FxRecipes.AIR_DARK;

			// ground grains pulled inward toward the body
			int n = Fx.count(level, (0.6f + 0.8f * stage) * lod);
			for (int i = 0; i < n; i++) {
				double a = r.nextDouble() * Math.PI * 2;
				// Grains start 1.0 to 1.9 blocks out with velocity 0.06 of their offset toward the
				// centre. A grain at radius 1.5 starts moving 0.09 blocks per tick inward, damped
				// by 0.95 each tick.
				double rad = 1.0 + r.nextDouble() * 0.9;
				double sx = cx + Math.cos(a) * rad, sz = cz + Math.sin(a) * rad;
				// With ground found, grains sit just above the top of that block; otherwise they
				// start at the entity's feet.
				double sy = ground != null ? gp.getY() + 1.05 : e.getY();
				float k = 0.6f + r.nextFloat() * 0.35f;
				Fx.grain(level, sx, sy, sz)
						.velocity((cx - sx) * 0.06, 0.04 + r.nextDouble() * 0.04, (cz - sz) * 0.06)
						.physics(0.95, 0).size(0.03f, 0.03f).life(14 + r.nextInt(8))
						.color(dust[0] * k, dust[1] * k, dust[2] * k).minLight(5).spawn();
			}

			// wind streaks drawn toward the body, denser each stage
			n = Fx.count(level, (0.3f + 0.5f * stage) * lod);
			for (int i = 0; i < n; i++) {
				double a = r.nextDouble() * Math.PI * 2;
				// Streaks start 1.6 to 2.4 blocks out and within 0.6 above or below mid-body, with
				// 0.12 of their offset toward the body centre as velocity.
				double rad = 1.6 + r.nextDouble() * 0.8;
				double sx = cx + Math.cos(a) * rad, sz = cz + Math.sin(a) * rad;
				double sy = midY + (r.nextDouble() - 0.5) * 1.2;
				Fx.streak(level, sx, sy, sz)
						.blend(FxParticle.Blend.SOFT).dissolveFrom(1.0f).intensity(0.55f).fade(0.20f, 0.50f)
						.velocity((cx - sx) * 0.12, (midY - sy) * 0.12, (cz - sz) * 0.12)
						.physics(0.9, 0).size(0.022f, 0.016f).stretch(3.5f, 1.0f).life(8 + r.nextInt(4))
						.color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2]).minLight(5).spawn();
			}

			// ground ring as each new stage begins
			if (age == 40 || age == 80) {
				// Only the first tick of each new stage draws a ring, 0.4 strong for stage 1 and
				// 0.7 for stage 2.
				FxRecipes.groundImpact(level, cx, e.getY(), cz, age == 40 ? 0.4f : 0.7f);
			}
		}
	}

	/** Dust kicked up while sliding on the ground; a wind trail while airborne. */
	private static final class Slide extends Emitter {

		final boolean airborne;
		boolean started;

		Slide(int entityId, int ticks, boolean airborne) {
			// Same 2..40 tick clamp as DashTrail.
			super(entityId, Math.max(2, Math.min(40, ticks)));
			this.airborne = airborne;
		}

		@Override
		void tick(ClientLevel level, Entity e) {
			double mx = e.getX() - e.xo, mz = e.getZ() - e.zo;
			// Counts as moving when the squared horizontal step exceeds 0.01, i.e. more than 0.1
			// blocks per tick.
			boolean moving = mx * mx + mz * mz > 1.0E-2;
			// An airborne slide only spawns the wind ribbons once; the grounded branch below then
			// never fires for it.
			if (airborne && !started) {
				started = true;
				windTrail(level, e, maxAge);
			}
			// A grounded slide kicks dust every tick it is on the ground and moving, in its
			// direction of motion.
			if (!airborne && e.onGround() && moving) {
				FxRecipes.dustKick(level, e.getX(), e.getY(), e.getZ(), mx, mz, 0.3f);
			}
		}
	}

	/** Three wind ribbons that follow the entity at fixed body offsets for the given number of ticks. */
	private static void windTrail(ClientLevel level, Entity e, int ticks) {
		// Skips every ribbon when the entity is beyond LOD range.
		if (FxRecipes.lod(e.getX(), e.getZ()) <= 0) return;
		int id = e.getId();
		// Each pair is a fraction of the entity's height and a sideways offset along its right
		// vector.
		double[][] offs = {{0.30, -0.22}, {0.58, 0.18}, {0.85, -0.05}};
		Vec3 move = new Vec3(e.getX() - e.xo, 0, e.getZ() - e.zo);
		// Sideways uses horizontal motion when the squared step exceeds 1.0E-4 and falls back to
		// the look direction when the entity is nearly still.
		Vec3 right = FxRecipes.rightOf(move.lengthSqr() > 1.0E-4 ? move : e.getLookAngle());
		for (double[] o : offs) {
			double hy = e.getBbHeight() * o[0], side = o[1];
			FxParticle rb = Fx.ribbon(level, e.getX() + right.x * side, e.getY() + hy, e.getZ() + right.z * side, 16);
			// The ribbon re-resolves the entity by id each frame and follows it only while its age
			// is at most ticks. After that, or if the entity is gone, it stays where it was last
			// placed and fades over the extra 10 ticks of life.
			rb.motion(q -> {
				Entity t = level.getEntity(id);
				if (t != null && q.age() <= ticks) q.place(t.getX() + right.x * side, t.getY() + hy, t.getZ() + right.z * side);
			});
			rb.settle();
			rb.blend(FxParticle.Blend.SOFT).size(0.028f, 0.020f).life(ticks + 10).dissolveFrom(1.0f)
					.intensity(0.5f).fade(0.05f, 0.60f)
					.color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2], FxRecipes.AIR_DARK[0], FxRecipes.AIR_DARK[1], FxRecipes.AIR_DARK[2])
					.minLight(5).spawn();
		}
	}

	/**
	 * The whirl is two air arcs around the entity plus a 10-tick emitter that kicks dust along a
	 * radius-2 circle.
	 */
	private static void startWhirl(ClientLevel level, int entityId, float startYawDeg) {
		Entity e = level.getEntity(entityId);
		// If the entity is unknown or out of LOD range, neither the arcs nor the dust emitter are
		// created.
		if (e == null || FxRecipes.lod(e.getX(), e.getZ()) <= 0) return;
		Vec3 u = new Vec3(0, 0, 1), v = new Vec3(-1, 0, 0); // horizontal frame
		double a0 = Math.toRadians(startYawDeg) + 1.2566370614359172; // start yaw plus 2*PI/5
		// The arc centre follows the entity and falls back to the position captured at cast time
		// if the entity disappears.
		FxRecipes.slashArc(level, () -> {
			Entity t = level.getEntity(entityId);
			return t != null ? t.position().add(0, 1.15, 0) : e.position().add(0, 1.15, 0);
		}, u, v, 2.3, a0, Math.PI * 2, 10, 0.07f, 0.65f, FxRecipes.AIR, FxRecipes.AIR_DARK);
		// second, smaller arc slightly lower and a little behind the first
		FxRecipes.slashArc(level, () -> {
			Entity t = level.getEntity(entityId);
			return t != null ? t.position().add(0, 1.0, 0) : e.position().add(0, 1.0, 0);
		}, u, v, 1.6, a0 - 0.3, Math.PI * 2, 10, 0.04f, 0.4f, FxRecipes.AIR, FxRecipes.AIR_DARK);
		// Because ages run 1..10, the dust point steps 36 degrees per tick from a0. Only even ages
		// emit, giving five kicks around the circle.
		add(new Emitter(entityId, 10) {
			@Override
			void tick(ClientLevel lv, Entity t) {
				double a = a0 + age * Math.PI * 2 / 10;
				// With u = +Z and v = -X, angle a maps to (-sin a, cos a) times 2 around the
				// entity. The kick direction (cos a, sin a) is tangent to that circle.
				double px = t.getX() - Math.sin(a) * 2.0, pz = t.getZ() + Math.cos(a) * 2.0;
				if (age % 2 == 0) FxRecipes.dustKick(lv, px, t.getY(), pz, Math.cos(a), Math.sin(a), 0.25f);
			}
		});
	}

	/** Low sweep: a full arc near the ground plus dust kicked along it for eight ticks. */
	private static void startLegSweep(ClientLevel level, int entityId, float refAngleDeg) {
		// Like the whirl, nothing is spawned when the entity is unknown or out of LOD range.
		Entity e = level.getEntity(entityId);
		if (e == null || FxRecipes.lod(e.getX(), e.getZ()) <= 0) return;
		Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 0, 1); // horizontal frame
		double a0 = Math.toRadians(refAngleDeg);
		FxRecipes.slashArc(level, () -> {
			Entity t = level.getEntity(entityId);
			return t != null ? t.position().add(0, 0.35, 0) : e.position().add(0, 0.35, 0);
		}, u, v, 1.3, a0, Math.PI * 2, 8, 0.045f, 0.5f, FxRecipes.AIR, FxRecipes.AIR_DARK).minLight(5);
		add(new Emitter(entityId, 8) {
			@Override
			void tick(ClientLevel lv, Entity t) {
				// With ages 1..8 and the half-step offset, dust lands at 1.5/8 through 8.5/8 of a
				// turn past a0, on the same 1.3 radius as the arc.
				double a = a0 + (age + 0.5) * Math.PI * 2 / 8;
				double px = t.getX() + Math.cos(a) * 1.3, pz = t.getZ() + Math.sin(a) * 1.3;
				// (-sin a, cos a) is the circle's tangent, so dust is thrown along the sweep.
				FxRecipes.dustKick(lv, px, t.getY(), pz, -Math.sin(a), Math.cos(a), 0.3f);
			}
		});
	}

	/**
	 * e may be null; only the ground ring under the defender needs it.
	 */
	private static void parry(ClientLevel level, Entity e, double x, double y, double z, double dx, double dy, double dz) {
		FxRecipes.sparks(level, x, y, z, dx, dy + 0.3, dz, 12);
		// short steel arc across the deflection line
		Vec3 d = new Vec3(dx, dy, dz), right = FxRecipes.rightOf(d);
		Vec3 c = new Vec3(x, y, z);
		// The arc is fixed at the contact point and spans 2.4 radians starting at -1.2, symmetric
		// about the deflection's right vector in the plane of right and up.
		FxRecipes.slashArc(level, () -> c, right, new Vec3(0, 1, 0), 0.6, -1.2, 2.4, 2, 0.05f, 0.8f, FxRecipes.STEEL, FxRecipes.AIR);
		if (e != null) FxRecipes.groundImpact(level, e.getX(), e.getY(), e.getZ(), 0.5f);
	}

	/**
	 * Client-side track of an in-flight wind blade: advances along its direction each tick, kills
	 * itself after 44 ticks, and is removed 8 ticks after dying.
	 */
	private static final class Blade {
		/**
		 * Blocks per tick; over its 44 live ticks a blade covers about 79 blocks.
		 */
		static final double SPEED = 1.8;
		Vec3 pos;
		final Vec3 dir;
		final Vec3 right;
		int age;
		int deadTicks;
		boolean dead;
		FxParticle crescent;

		Blade(Vec3 pos, Vec3 dir) {
			this.pos = pos;
			// A near-zero direction falls back to +Z so normalize and rightOf get a usable vector.
			this.dir = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);
			this.right = FxRecipes.rightOf(this.dir);
		}

		Vec3 center() {
			// The visual trails 0.35 blocks behind the tracked tip.
			return pos.subtract(dir.scale(0.35));
		}

		/**
		 * On the tick age passes 44 the blade dies, and deadTicks becomes 1 that same tick. It
		 * returns true once deadTicks exceeds 8, i.e. on the ninth tick counting the killing one.
		 */
		boolean tick(ClientLevel level) {
			if (!dead) {
				pos = pos.add(dir.scale(SPEED));
				if (++age > 44) kill();
			}
			return dead && ++deadTicks > 8;
		}

		/**
		 * Calling it more than once has no further effect. The crescent is null when LOD skipped
		 * the visual at start.
		 */
		void kill() {
			if (dead) return;
			dead = true;
			if (crescent != null) crescent.expireSoon(4);
		}
	}

	/** Active blades by caster id; a new blade replaces the caster's old one. */
	private static final Map<Integer, Blade> BLADES = new HashMap<>();

	/**
	 * The blade is registered before the LOD check, so endBlade still finds and stops it even when
	 * no crescent was spawned.
	 */
	private static void startBlade(ClientLevel level, int id, Vec3 pos, Vec3 dir) {
		Blade b = new Blade(pos, dir);
		BLADES.put(id, b);
		if (FxRecipes.lod(pos.x, pos.z) <= 0) return;
		Vec3 c = b.center();
		FxParticle cr = Fx.crescent(level, c.x, c.y, c.z).oriented(b.right, b.dir, 0.5f);
		// The crescent follows the blade centre only while the blade is alive; after kill it stays
		// put while it fades.
		cr.motion(q -> {
			if (!b.dead) {
				Vec3 now = b.center();
				q.place(now.x, now.y, now.z);
			}
		});
		cr.size(1.5f, 1.5f).life(50).intensity(0.85f).fade(0.04f, 0.30f)
				.color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2]).minLight(5).spawn();
		b.crescent = cr;
	}

	/**
	 * The server's end position snaps the blade before it dies; unknown ids are ignored. The blade
	 * stays in BLADES until its tick reports it removable.
	 */
	private static void endBlade(ClientLevel level, int id, Vec3 pos) {
		Blade b = BLADES.get(id);
		if (b != null) {
			b.pos = pos;
			b.kill();
		}
	}

	/** Entity ids with Zephyr active, and per id the last vertical motion and airborne flag. */
	private static final Set<Integer> ZEPHYR = new HashSet<>();
	/**
	 * Index 0 holds the previous tick's vertical step and index 1 holds 1 when that tick was
	 * airborne, else 0.
	 */
	private static final Map<Integer, double[]> ZEPHYR_STATE = new HashMap<>();

	/**
	 * Ambient wind around Zephyr players: a burst on a sudden upward jump in mid-air, wisps while
	 * moving and puffs while gliding. Emission is LOD-gated and the pass is skipped while no one
	 * has Zephyr active.
	 */
	private static void tickZephyr(ClientLevel level) {
		if (ZEPHYR.isEmpty()) return;
		RandomSource r = level.random;
		for (Integer id : ZEPHYR) {
			// Unknown ids, non-players and spectators are skipped, and their saved state is left
			// unchanged.
			if (!(level.getEntity(id) instanceof Player p) || p.isSpectator()) continue;
			double dy = p.getY() - p.yo, hs = Math.sqrt((p.getX() - p.xo) * (p.getX() - p.xo) + (p.getZ() - p.zo) * (p.getZ() - p.zo));
			boolean airborne = !p.onGround();
			// The first time an id is seen, state is seeded from the current tick, so dy - st[0]
			// is 0 and no burst fires.
			double[] st = ZEPHYR_STATE.computeIfAbsent(id, k -> new double[] {dy, airborne ? 1 : 0});
			boolean wasAirborne = st[1] > 0.5;
			float lod = FxRecipes.lod(p.getX(), p.getZ());

			// mid-air jump: a wind burst at the feet
			if (airborne && wasAirborne && dy - st[0] > 0.3) {
				FxRecipes.windBurst(level, p.getX(), p.getY(), p.getZ(), 0.45f);
			}

			if (lod > 0) {
				// wisps while moving horizontally
				if (hs > 0.08 && r.nextFloat() < 0.30f * lod) {
					wisp(level, p, r);
				}
				// puffs circling just below the feet while gliding
				if (airborne && wasAirborne && dy > -0.10 && dy < 0.03 && (p.tickCount % 2) == 0) {
					// The angle advances 0.8 radians between emitted puffs, circling at radius
					// 0.45 with a tangential drift.
					double a = p.tickCount * 0.4;
					float s = 0.06f + r.nextFloat() * 0.04f;
					Fx.puff(level, p.getX() + Math.cos(a) * 0.45, p.getY() - 0.1, p.getZ() + Math.sin(a) * 0.45)
							.blend(FxParticle.Blend.SOFT).velocity(-Math.sin(a) * 0.04, -0.01, Math.cos(a) * 0.04)
							.physics(0.92, 0).size(s, s * 2.2f).life(14 + r.nextInt(7))
							.dissolveFrom(1.0f).intensity(0.35f).fade(0.20f, 0.60f)
							.color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2])
							.minLight(5).spawn();
				}
			}
			// Saved for the next tick's jump and glide comparisons.
			st[0] = dy;
			st[1] = airborne ? 1 : 0;
		}
	}

	/** One ribbon that spirals upward around the player. */
	private static void wisp(ClientLevel level, Player p, RandomSource r) {
		// The id is captured so each motion step looks the player up again.
		int id = p.getId();
		double hy = 0.2 + r.nextDouble() * 1.4, rad = 0.5 + r.nextDouble() * 0.2;
		double sign = r.nextBoolean() ? 1 : -1, a0 = r.nextDouble() * Math.PI * 2;
		FxParticle w = Fx.ribbon(level, p.getX() + Math.cos(a0) * rad, p.getY() + hy, p.getZ() + Math.sin(a0) * rad, 12);
		// angle and relY live on the particle, so each motion step continues from the previous
		// one.
		w.angle = a0; w.relY = hy;
		w.motion(q -> {
			Entity t = level.getEntity(id);
			// If the player is gone, the ribbon stops moving and just fades out.
			if (t == null) return;
			// Each step turns 0.22 radians in a random direction and rises 0.02. Over an 18 to 26
			// tick life that is roughly 4 to 5.7 radians of turn and 0.36 to 0.52 blocks of rise.
			q.angle += 0.22 * sign;
			q.relY += 0.02;
			q.place(t.getX() + Math.cos(q.angle) * rad, t.getY() + q.relY, t.getZ() + Math.sin(q.angle) * rad);
		});
		w.settle();
		float width = 0.020f + r.nextFloat() * 0.015f;
		w.blend(FxParticle.Blend.SOFT).size(width, width * 0.6f).life(18 + r.nextInt(9))
				.dissolveFrom(1.0f).intensity(0.45f).fade(0.25f, 0.55f)
				.color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2], FxRecipes.AIR_DARK[0], FxRecipes.AIR_DARK[1], FxRecipes.AIR_DARK[2])
				.minLight(5).spawn();
	}
}

package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.HeadlineDebris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Client side of the punch: the arm pose, the FOV kick, camera feedback,
 *  and the impact, debris, slam and crater effects. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class RedolantPunchClient {
	/** Ticks the strike is held after the windup, then ticks it takes to recover. */
	private static final float HOLD     = 4f;
	private static final float RECOVER  = 11f;

	private static final class Punch {
		int age; int windup = 8; int hitAt = -1; float power = 1f; boolean left;
		float impact; // set to 1 on impact, decays each tick; drives the arm tremble
	}
	private static final Map<Integer, Punch> PUNCHES = new HashMap<>();

	/** Lingering dust over a crater, emitted along the crater surface. */
	private static final class Dust {
		net.minecraft.world.phys.Vec3 at, n; float[] color; int age, life; float radius;
	}
	private static final java.util.List<Dust> DUSTS = new java.util.ArrayList<>();

	private RedolantPunchClient() {}

	public static void onStart(int id, int code) {
		Punch p = new Punch();
		// Worked example: code 17 gives the left hand and a windup of 8 ticks; code 3 gives 1
		// tick, raised to the minimum of 2.
		p.left = (code & 1) != 0;         // hand in bit 0
		p.windup = Math.max(2, code / 2); // windup ticks in the rest
		// A new start for the same entity replaces any running punch.
		PUNCHES.put(id, p);
		// pull the cloth to the punching side as the arm rears back
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		Entity e = level != null ? level.getEntity(id) : null;
		if (e != null && Fx.ready()) CapeCloth.impulse(id, p.left ? 0.4f : -0.4f, 0.2f, 0.5f, 5f);
	}

	/** code % 10 is the hit kind, code / 100 is the power in tenths. */
	private static final int KIND_LIQUID = 3;  // a liquid hit: treated as kind 2 but without the wall slam

	public static void onImpact(int id, net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir, int code) {
		int kind = code % 10;
		boolean liquid = kind == KIND_LIQUID;
		if (liquid) kind = 2; // otherwise handled like kind 2
		// The integer division runs first, so code 1502 gives kind 2 and power 15 / 10 = 1.5;
		// anything under 1000 gives power 1.
		float power = Math.max(1, code / 100 / 10f);
		// every kind ends the windup
		Punch p = PUNCHES.get(id);
		// An early impact jumps the punch to the end of its windup, so the strike pose starts at
		// once; hitAt marks the moment fovOffset snaps from.
		if (p != null) { p.age = Math.max(p.age, p.windup); p.hitAt = p.age; p.impact = 1f; }
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		net.minecraft.world.phys.Vec3 d = dir.lengthSqr() > 1e-6 ? dir.normalize()
				: new net.minecraft.world.phys.Vec3(0, 0, 1);
		net.minecraft.world.phys.Vec3 d0 = dir.lengthSqr() > 1e-6 ? dir.normalize()
				: new net.minecraft.world.phys.Vec3(0, 0, 1);
		// hit strength by kind, scaled by power
		float hitK = (kind == 2 ? 1f : kind == 1 ? 0.85f : 0.45f) * power;
		if (mc.player != null) {
			if (mc.player.getId() == id) {
				// own hit: on the ground push along the punch; a kind 2 hit in
				// the air recoils away from it
				net.minecraft.world.phys.Vec3 impulse = net.minecraft.world.phys.Vec3.ZERO;
				net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(d0.x, 0, d0.z);
				// A near-vertical punch has no horizontal part, so no push; a grounded kind 2 hit
				// gets no impulse at all.
				if (mc.player.onGround() && flat.lengthSqr() > 1e-4 && kind != 2)
					impulse = flat.normalize().scale(0.5);
				else if (kind == 2 && !mc.player.onGround())
					impulse = d0.scale(-0.5 * Math.min(1.5f, power));
				FlightClient.impulse(impulse);
				// feedback: shake, lens punch and a pitch kick
				if (p != null) p.power = hitK; // read by fovOffset
				// At hitK 1 this gives 0.9; from hitK of about 1.29 upward it stays at 1.
				ImpactAberration.hit(Math.min(1f, 0.55f + 0.35f * hitK)); // the lens punch
				FlightClient.shake(2f + 2.6f * hitK, 9 + Math.round(5f * hitK));
				// hitK is capped at 2 here, so the kick never exceeds 6.6.
				FlightClient.pitchKick(2.2f + 2.2f * Math.min(2f, hitK));
			} else {
				double dist = mc.player.position().distanceTo(at);
				// onlookers shake with squared distance falloff; kind 2 reaches farther
				float k = (float) net.minecraft.util.Mth.clamp(
						1 - dist / (kind == 2 ? 30 * Math.sqrt(power) : 16), 0, 1);
				if (k > 0) {
					FlightClient.shake((0.8f + 2.6f * hitK) * k * k, 6 + Math.round(8 * k));
					if (kind == 2) ImpactAberration.hit(0.6f * k * k); // a near kind 2 hit also warps the view
				}
			}
		}
		Entity e = level.getEntity(id);
		// This runs before the Fx.ready check, so the cape reacts even when no particles are
		// spawned.
		if (e != null) CapeCloth.impulse(id, 0, -0.3f, 1f, kind == 0 ? 10f : 14f);
		if (!Fx.ready()) return;
		float ps = (float) Math.sqrt(power); // visuals grow sub-linearly
		// step back 0.35 blocks along the punch, except for kind 0
		net.minecraft.world.phys.Vec3 fist = at.subtract(d.scale(kind == 0 ? 0 : 0.35));
		// three rings expanding along the punch direction
		FxRecipes.shockRing(level, fist.x, fist.y, fist.z, d, 0.10f, 1.4f * ps, 4, 1.0f, 0);
		FxRecipes.shockRing(level, fist.x + d.x*0.5, fist.y + d.y*0.5, fist.z + d.z*0.5, d, 0.20f, 2.8f * ps, 7, 0.65f, 1);
		FxRecipes.shockRing(level, fist.x + d.x*1.2, fist.y + d.y*1.2, fist.z + d.z*1.2, d, 0.30f, 4.2f * ps, 10, 0.4f, 2);
		if (kind == 0) {
			// a trail of smaller rings further along the punch
			for (int i = 0; i < 4; i++) {
				// The trail rings sit at 1.5, 2.8, 4.1 and 5.4 blocks, growing wider and fainter,
				// down to 0.19.
				double t = 1.5 + i * 1.3;
				FxRecipes.shockRing(level, fist.x + d.x * t, fist.y + d.y * t, fist.z + d.z * t, d,
						0.4f + i * 0.3f, 1.6f + i * 0.6f, 6, 0.4f - i * 0.07f, 1 + i);
			}
		} else if (kind == 1) {
			FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, 1.5f * ps);
		} else if (liquid) {
			// nothing beyond the rings for a liquid hit
		} else {
			FxRecipes.wallSlam(level, at.x - d.x*0.3, at.y - d.y*0.3, at.z - d.z*0.3, d.x, d.y, d.z);
		}
	}

	/** A flying debris block: a Fx.block moved along HeadlineDebris.step until
	 *  it lands, puffs dust at the landing spot, and expires once its cell is
	 *  filled or after a timeout. */
	public static void onDebris(Vec3 start, Vec3 vel, int stateId) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready()) return;
		BlockState state = Block.stateById(stateId);
		if (state.isAir()) return;
		double[] pos = {start.x, start.y, start.z};
		double[] v = {vel.x, vel.y, vel.z};
		BlockPos[] cell = {null}; // landing cell, once grounded
		int[] landed = {0};
		int[] flying = {0};
		// The arrays are one-element holders so the motion lambda can update position, velocity,
		// landing cell and counters between ticks.
		Fx.block(level, start.x, start.y, start.z, state, 1f).size(0.49f, 0.49f).life(200).motion(fp -> {
			if (cell[0] == null) {
				BlockPos c = HeadlineDebris.step(level, pos, v);
				fp.place(pos[0], pos[1], pos[2]);
				if (c != null) {
					cell[0] = c;
					fp.stopSpin();
					// a small ring of dust in the colour of the ground below
					float[] dust = FxRecipes.dustColor(level, c.below(), level.getBlockState(c.below()));
					// Five puffs, 72 degrees apart, on a 0.5 block circle just below the block's
					// centre.
					for (int i = 0; i < 5; i++) {
						double a = i / 5.0 * Math.PI * 2;
						Fx.puff(level, pos[0] + Math.cos(a) * 0.5, pos[1] - 0.4, pos[2] + Math.sin(a) * 0.5)
								.velocity(Math.cos(a) * 0.06, 0.02, Math.sin(a) * 0.06).physics(0.85, 0)
								.size(0.3f, 0.55f).life(16).fade(0f, 0.6f).intensity(0.6f)
								.color(dust[0], dust[1], dust[2]).minLight(5).spawn();
					}
				} else if (++flying[0] > 160) fp.expireSoon(1);
			} else if (!level.getBlockState(cell[0]).isAir() || ++landed[0] > 30) fp.expireSoon(1);
		}).spawn();
	}

	/** A slam: nearby players shake, then a wall-slam burst and a ring. */
	public static void onSlam(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir, float k) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		if (mc.player != null) {
			// Players within 24 blocks shake, with the same squared falloff as the punch.
			float c = (float) net.minecraft.util.Mth.clamp(1 - mc.player.position().distanceTo(at) / 24.0, 0, 1);
			if (c > 0) FlightClient.shake((0.8f + 2.2f * k) * c * c, 6 + Math.round(6 * c));
		}
		if (!Fx.ready()) return;
		net.minecraft.world.phys.Vec3 d = dir.lengthSqr() > 1e-6 ? dir.normalize()
				: new net.minecraft.world.phys.Vec3(0, -1, 0);
		FxRecipes.wallSlam(level, at.x - d.x * 0.3, at.y - d.y * 0.3, at.z - d.z * 0.3,
				d.x, d.y, d.z);
		// a ring just in front of the slam point
		FxRecipes.shockRing(level, at.x - d.x * 0.2, at.y - d.y * 0.2, at.z - d.z * 0.2,
				d, 0.3f, 2.8f * k + 1.0f, 9, 0.5f, 0);
	}

	/** A crater: the blocks in the radius burst out as chunks, grains and dust. */
	public static void onCrater(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 n, float radius) {
		// particle budget scale, clamped so large radii don't flood the screen
		float rs = net.minecraft.util.Mth.clamp(radius / 4.2f, 0.4f, 2.2f);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready()) return;
		net.minecraft.util.RandomSource r = level.random;
		float lod = FxRecipes.lod(at.x, at.z);
		// No particles at all where the level of detail drops to zero.
		if (lod <= 0) return;
		net.minecraft.world.phys.Vec3 nn = n.lengthSqr() > 1e-6 ? n.normalize() : new net.minecraft.world.phys.Vec3(0, 1, 0);
		// The helper axis is kept away from the normal so the cross product never collapses to
		// near zero; u and v then span the crater plane.
		net.minecraft.world.phys.Vec3 helper = Math.abs(nn.y) < 0.9 ? new net.minecraft.world.phys.Vec3(0, 1, 0)
				: new net.minecraft.world.phys.Vec3(1, 0, 0);
		net.minecraft.world.phys.Vec3 u = nn.cross(helper).normalize();
		net.minecraft.world.phys.Vec3 v = nn.cross(u).normalize();
		// the solid cells inside the radius
		java.util.List<net.minecraft.world.level.block.state.BlockState> states = new java.util.ArrayList<>();
		java.util.List<net.minecraft.core.BlockPos> spots = new java.util.ArrayList<>();
		// Half a block back along the normal, so the scan is centred inside the struck surface
		// rather than in the air in front of it.
		net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(at.subtract(nn.scale(0.5)));
		// The cube scan covers (2R+1)^3 cells; only those whose centre lies within the radius are
		// kept.
		int R = Math.max(1, Math.round(radius));
		for (int dx = -R; dx <= R; dx++) for (int dy = -R; dy <= R; dy++) for (int dz = -R; dz <= R; dz++) {
			net.minecraft.core.BlockPos p = base.offset(dx, dy, dz);
			net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
			// skip air and fluids
			if (!s.isAir() && s.getFluidState().isEmpty()
					&& net.minecraft.world.phys.Vec3.atCenterOf(p).distanceToSqr(at) < radius * radius) {
				states.add(s);
				spots.add(p);
			}
		}
		if (states.isEmpty()) return;
		// blend the crater's real palette for the dust, from up to 8 cells
		float[] color = new float[3];
		for (int i = 0; i < Math.min(8, states.size()); i++) {
			float[] c = FxRecipes.dustColor(level, spots.get(i), states.get(i));
			color[0] += c[0]; color[1] += c[1]; color[2] += c[2];
		}
		int cn = Math.min(8, states.size());
		// cn is at least 1 here, since an empty crater returned above.
		color[0] /= cn; color[1] /= cn; color[2] /= cn;

		// block chunks thrown out of the crater
		int n1 = Fx.count(level, 40 * rs * lod);
		for (int i = 0; i < n1; i++) {
			var s = states.get(r.nextInt(states.size()));
			double a = r.nextDouble() * Math.PI * 2, out = 0.12 + r.nextDouble() * 0.30,
					up = 0.25 + r.nextDouble() * 0.45;
			net.minecraft.world.phys.Vec3 vel = u.scale(Math.cos(a) * out)
					.add(v.scale(Math.sin(a) * out)).add(nn.scale(up));
			// about a third are larger chunks
			float size = r.nextFloat() < 0.3f ? 0.14f + r.nextFloat() * 0.12f
					: 0.05f + r.nextFloat() * 0.07f;
			net.minecraft.world.phys.Vec3 from = at.add(u.scale((r.nextDouble() - 0.5) * 1.4))
					.add(v.scale((r.nextDouble() - 0.5) * 1.4));
			Fx.block(level, from.x, from.y, from.z, s, size > 0.12f ? 0.5f : 0.25f)
					.velocity(vel.x, vel.y, vel.z).physics(0.98, 0.06)
					.size(size, size)
					.life(50 + r.nextInt(40)).collide().spawn();
		}
		// shrapnel — small colored grains, gravity does the rest
		int n2 = Fx.count(level, 30 * rs * lod);
		for (int i = 0; i < n2; i++) {
			double a = r.nextDouble() * Math.PI * 2, out = 0.08 + r.nextDouble() * 0.25;
			net.minecraft.world.phys.Vec3 vel = u.scale(Math.cos(a) * out)
					.add(v.scale(Math.sin(a) * out))
					.add(nn.scale(0.15 + r.nextDouble() * 0.4));
			float k = 0.6f + r.nextFloat() * 0.35f;
			Fx.grain(level, at.x, at.y, at.z)
					.velocity(vel.x, vel.y, vel.z).physics(0.96, 0.05).size(0.04f, 0.04f).life(20 + r.nextInt(16))
					.color(color[0] * k, color[1] * k, color[2] * k).minLight(5).spawn();
		}
		// dust puffs spread evenly around the rim, pushed outward
		net.minecraft.world.phys.Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		int n3 = Fx.count(level, 20 * rs * lod);
		for (int i = 0; i < n3; i++) {
			// Evenly spaced angles with up to 0.25 radians of jitter, so the rim is covered
			// without gaps.
			double a = (double) i / Math.max(1, n3) * Math.PI * 2 + r.nextDouble() * 0.25;
			double sp = (0.3 + r.nextDouble() * 0.3) * Math.sqrt(rs);
			net.minecraft.world.phys.Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
			net.minecraft.world.phys.Vec3 from = at.add(out.scale(0.5 * radius)).add(nn.scale(0.15));
			// 6.0 is a squared distance, about 2.45 blocks; the smoke below uses 9.0, 3 blocks.
			if (from.distanceToSqr(cam) < 6.0) continue; // too close to the camera
			float sz = 0.3f + r.nextFloat() * 0.3f;
			float k = 0.85f + r.nextFloat() * 0.2f;
			Fx.puff(level, from.x, from.y, from.z)
					.velocity(out.x * sp, out.y * sp, out.z * sp)
					.physics(0.84, 0).size(sz, sz * 2f).life(22 + r.nextInt(14)).fade(0f, 0.5f).intensity(0.7f)
					.color(color[0] * k, color[1] * k, color[2] * k).minLight(5).spawn();
		}
		// slow smoke rising inside the crater
		int n4 = Fx.count(level, 6 * rs * lod);
		for (int i = 0; i < n4; i++) {
			double a = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * radius * 0.8;
			net.minecraft.world.phys.Vec3 from = at.add(u.scale(Math.cos(a) * rad))
					.add(v.scale(Math.sin(a) * rad)).add(nn.scale(0.3 + r.nextDouble() * 0.4));
			if (from.distanceToSqr(cam) < 9.0) continue; // too close to the camera
			net.minecraft.world.phys.Vec3 vel = u.scale(Math.cos(a) * 0.04)
					.add(v.scale(Math.sin(a) * 0.04)).add(nn.scale(0.03 + r.nextDouble() * 0.04));
			float sz = 0.6f + r.nextFloat() * 0.5f;
			float k = 0.9f + r.nextFloat() * 0.15f;
			Fx.puff(level, from.x, from.y, from.z)
					.velocity(vel.x, vel.y, vel.z).physics(0.92, -0.001)
					.size(sz, sz * 1.7f).life(35 + r.nextInt(20)).fade(0.1f, 0.6f).intensity(0.5f)
					.color(color[0] * k, color[1] * k, color[2] * k).minLight(5).spawn();
		}
		// shockwaves: a faster inner ring and a wider ring tinted with the dust colour
		FxRecipes.shockRing(level, at.x + nn.x*0.1, at.y + nn.y*0.1, at.z + nn.z*0.1, nn, 0.4f, radius * 2.6f, 10, 0.55f, 0);
		FxRecipes.shockRing(level, at.x + nn.x*0.1, at.y + nn.y*0.1, at.z + nn.z*0.1, nn, 0.4f, radius * 4.0f, 15, 0.35f, 2, color);
		// The same colour array is kept by the dust and tinted further per puff.
		Dust ds = new Dust(); ds.at = at; ds.n = nn; ds.color = color; ds.life = 40; ds.radius = radius;
		DUSTS.add(ds);
	}

	/** Ages the punches and keeps crater dust rising while it lasts. */
	@SubscribeEvent
	public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		// This check comes before the pause check, so frozen time also holds the crater dust.
		if (FxClock.frozen()) return; // ages hold, poses hold
		Minecraft mc = Minecraft.getInstance();
		if (mc.isPaused()) return;
		var it = PUNCHES.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			Punch p = en.getValue();
			p.age++;
			p.impact *= 0.72f; // the impact tremble fades quickly
			// Worked example: with windup 8 the entry is dropped once age passes 25, two ticks
			// after the pose has fully recovered.
			if (p.age > p.windup + HOLD + RECOVER + 2) it.remove();
		}
		ClientLevel level = mc.level;
		// Crater dust belongs to a level, so leaving the level drops it.
		if (level == null) { DUSTS.clear(); return; }
		var dit = DUSTS.iterator();
		while (dit.hasNext()) {
			Dust d = dit.next();
			if (++d.age > d.life) { dit.remove(); continue; }
			// Dust puffs every third tick, so a 40 tick life gives 13 emissions.
			if (!Fx.ready() || d.age % 3 != 0) continue;
			// Density falls linearly from 1 to 0 over the dust's life.
			float k = 1f - (float) d.age / d.life; // the dust thins as it settles
			net.minecraft.util.RandomSource r = level.random;
			net.minecraft.world.phys.Vec3 helper = Math.abs(d.n.y) < 0.9 ? new net.minecraft.world.phys.Vec3(0, 1, 0)
					: new net.minecraft.world.phys.Vec3(1, 0, 0);
			net.minecraft.world.phys.Vec3 u = d.n.cross(helper).normalize();
			net.minecraft.world.phys.Vec3 v = d.n.cross(u).normalize();
			int n = Fx.count(level, 1.2f * k * net.minecraft.util.Mth.clamp(d.radius / 4.2f, 0.5f, 2f));
			for (int i = 0; i < n; i++) {
				double a = r.nextDouble() * Math.PI * 2, rad = d.radius * (0.5 + r.nextDouble() * 0.7);
				net.minecraft.world.phys.Vec3 from = d.at.add(u.scale(Math.cos(a) * rad))
						.add(v.scale(Math.sin(a) * rad)).add(d.n.scale(0.2));
				float sz = 0.5f + r.nextFloat() * 0.6f;
				float c = 0.9f + r.nextFloat() * 0.15f;
				net.minecraft.world.phys.Vec3 drift = u.scale(Math.cos(a) * 0.015).add(v.scale(Math.sin(a) * 0.015));
				Fx.puff(level, from.x, from.y, from.z)
						.velocity(drift.x, drift.y + 0.025 + r.nextDouble() * 0.02, drift.z)
						.physics(0.95, -0.001).size(sz, sz * 2f).life(50 + r.nextInt(30)).fade(0.25f, 0.6f).intensity(0.3f * k + 0.1f)
						.color(d.color[0] * c, d.color[1] * c, d.color[2] * c).minLight(5).spawn();
			}
		}
	}

	/** Scale FOV by the punch's extra factor. The extra amount is multiplied
	 *  by fovEffectScale, so a 0 slider disables it. */
	@SubscribeEvent
	public static void onComputeFov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
		// Only the configured FOV is scaled, so zoom views that replace it are left alone.
		if (!event.usedConfiguredFov()) return; // spyglass & friends: hands off
		float extra = fovOffset((float) event.getPartialTick());
		if (extra != 0) event.setFOV(event.getFOV()
				* (1 + extra * Minecraft.getInstance().options.fovEffectScale().get()));
	}

	/** Ease-out cubic. */
	private static float easeOut(float x) {
		x = net.minecraft.util.Mth.clamp(x, 0f, 1f);
		return 1f - (1f - x) * (1f - x) * (1f - x);
	}

	public static float fovOffset(float pt) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return 0;
		Punch p = PUNCHES.get(mc.player.getId());
		if (p == null) return 0;
		// widens while winding up, snaps in at impact, overshoots out, then
		// settles back to 0
		final float OUT = 0.09f;
		float t = p.age + pt;
		// Before impact the FOV widens smoothly to 0.09 over the windup.
		if (p.hitAt < 0) return OUT * smooth(t / p.windup);          // settle in
		float s = t - p.hitAt;                                       // since impact
		// Worked example: at power 1 the snap is 0.16 and the overshoot 0.065; both stop growing
		// at power 2.
		float in = 0.12f + 0.04f * Math.min(2f, p.power);            // how far it snaps in
		float back = 0.05f + 0.015f * Math.min(2f, p.power);
		if (s < 1f) return net.minecraft.util.Mth.lerp(smooth(s), OUT, -in);   // hard snap in
		if (s < 4f) return net.minecraft.util.Mth.lerp(easeOut((s - 1f) / 3f), -in, back); // recovers
		if (s < 10f) return net.minecraft.util.Mth.lerp(smooth((s - 4f) / 6f), back, 0); // back to calm
		return 0;
	}

	/** Smoothstep. */
	private static float smooth(float x) {
		x = net.minecraft.util.Mth.clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	// Pose weights for a punch: {cock, strike, leftHanded, impact}, or null when idle.
	//   cock 0→1: the punching hand swings back during the windup.
	//   strike 0→1: the punch goes out after the windup, holds for HOLD ticks,
	//             then recovers to neutral over RECOVER ticks.
	public static float[] pose(int id, float pt) {
		Punch p = PUNCHES.get(id);
		if (p == null) return null; // no punch, no pose
		final int W = p.windup;
		float t = p.age + pt;
		float cock, strike;
		if (t < W) {
			// windup: ease toward full cock (W-0.5 divisor reaches it just before the end)
			float x = t / (W - 0.5f);
			cock = 1 - (1 - Math.min(1, x)) * (1 - Math.min(1, x)) * (1 - Math.min(1, x)); // easeOutCubic drive
			strike = 0;                                  // no strike during the windup
		} else {
			float s = t - W;
			cock = 1 - smooth(s / 1.2f);                // unwinds almost instantly
			// At s = 0 the strike is already about 0.18, so the arm moves at once; it peaks at s =
			// 1.1, holds until HOLD, and is back at 0 at HOLD + RECOVER.
			strike = s < HOLD ? smooth((s + 0.4f) / 1.5f) : 1 - smooth((s - HOLD) / RECOVER);
		}
		// Returning null at rest leaves the vanilla pose untouched.
		if (cock <= 0.001f && strike <= 0.001f) return null;
		return new float[]{cock, strike, p.left ? 1 : 0, p.impact};
	}

	public static void apply(HumanoidModel<?> m, Player player, float pt) {
		float[] w = pose(player.getId(), pt);
		if (w == null) return;
		float cock = w[0], strike = w[1];
		// -1 for a left-hand punch, which mirrors every side-dependent angle below.
		float sx = w[2] > 0.5f ? -1 : 1;
		// e blends the whole pose in from the current model pose; mix picks between the cock and
		// strike targets.
		float e = Math.max(cock, strike);               // unified blend driver
		float mix = strike / Math.max(0.001f, cock + strike); // 0 = cock, 1 = strike
		float shake = 0.03f * w[3];                     // arm tremble after the impact

		// TORSO: twist back into the cock and through into the strike, with a
		// slight pitch
		float twist = sx * (0.55f * cock - 0.42f * strike);
		m.body.yRot = net.minecraft.util.Mth.lerp(e, m.body.yRot, twist);
		m.body.xRot += -0.12f * cock + 0.30f * strike;

		// ARM 1 — the punch hand, blended between the cock pose (at the hip)
		// and the strike pose (aimed where the head looks).
		float by = m.body.yRot;
		// The shoulder pivots are moved on a circle of radius 5 around the twisted body yaw, so
		// the arms stay attached to the turned torso.
		m.rightArm.z = net.minecraft.util.Mth.sin(by) * 5;
		m.rightArm.x = -net.minecraft.util.Mth.cos(by) * 5;
		m.leftArm.z = -net.minecraft.util.Mth.sin(by) * 5;
		m.leftArm.x = net.minecraft.util.Mth.cos(by) * 5;
		ModelPart punch = sx > 0 ? m.rightArm : m.leftArm;
		ModelPart other = sx > 0 ? m.leftArm : m.rightArm;
		// -pi/2 plus head pitch points the arm along the look direction, clamped to -3..0.2
		// radians.
		float aimX = net.minecraft.util.Mth.clamp(-1.5707964f + m.head.xRot, -3.0f, 0.2f);
		float aimY = m.head.yRot;
		float cx = 0.7f, cy = by + sx * 0.25f, cz = sx * 0.35f; // cock: hand to the hip
		float px = net.minecraft.util.Mth.lerp(mix, cx, aimX)
				+ net.minecraft.util.Mth.sin(player.tickCount * 3.1f) * shake;
		float py = net.minecraft.util.Mth.lerp(mix, cy, aimY);
		float pz = net.minecraft.util.Mth.lerp(mix, cz, sx * 0.06f);
		punch.xRot = net.minecraft.util.Mth.lerp(e, punch.xRot, px);
		punch.yRot = net.minecraft.util.Mth.lerp(e, punch.yRot, py);
		punch.zRot = net.minecraft.util.Mth.lerp(e, punch.zRot, pz);

		// ARM 2 — the counter-arm, swinging the opposite way.
		float ox = net.minecraft.util.Mth.lerp(mix, -0.75f, 0.55f);
		float oy = by;
		float oz = net.minecraft.util.Mth.lerp(mix, -sx * 0.2f, -sx * 0.25f);
		other.xRot = net.minecraft.util.Mth.lerp(e, other.xRot, ox);
		other.yRot = net.minecraft.util.Mth.lerp(e, other.yRot, oy);
		other.zRot = net.minecraft.util.Mth.lerp(e, other.zRot, oz);

		// LEGS (grounded only): the front leg drives forward, the back leg
		// pushes behind it.
		if (!FlightClient.isFlying(player) && player.onGround()) {
			ModelPart front = sx > 0 ? m.leftLeg : m.rightLeg;
			ModelPart back = sx > 0 ? m.rightLeg : m.leftLeg;
			front.xRot = net.minecraft.util.Mth.lerp(e, front.xRot, -0.20f * cock - 0.45f * strike);
			back.xRot = net.minecraft.util.Mth.lerp(e, back.xRot, 0.25f * cock + 0.45f * strike);
		}

		// Keeps the hat layer matching the head after the pose changes.
		m.hat.copyFrom(m.head);
	}
}

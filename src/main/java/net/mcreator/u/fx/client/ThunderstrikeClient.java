package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.procedures.ThunderstrikeProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of Thunderstrike (kinds -55..-57): rebuilds each cast's bolt paths from the same seeds the server
 * carves with, grows the leader, and lands the bolt as a {@link BoltArcClient} arc. Also the bolt clients' shared
 * helpers (ground effects, delayed thunder, blood, smoothing), the frame hook that draws the arcs through
 * {@link BoltRenderTypes}, and the pose hook the arm mixin calls.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class ThunderstrikeClient {

	private ThunderstrikeClient() {}

	/** One cast as the server announced it. */
	private static final class Cast {
		int owner, target, n, age, struck, wind = -1;
		boolean storm;
		float scale, topY;
		Vec3 point0;
		List<Vec3>[] paths;
	}

	private static final Map<Integer, Cast> CASTS = new HashMap<>();

	private static final class Job {
		int left;
		Runnable run;
	}

	private static final List<Job> JOBS = new ArrayList<>();
	/** Leader arcs: thin, no impact, silent (BoltCore.F_THIN | F_NO_IMPACT | F_SILENT). */
	private static final int LEADER_FLAGS = 32 | 8 | 128;
	private static final float[] FLASH = {0.85f, 0.88f, 1f}, FLASH_STORM = {0.6f, 0.65f, 0.9f};
	private static final Vector3f BLOOD = new Vector3f(0.42f, 0.03f, 0.03f);
	private static float dark;

	// code: bit0 storm, bit1 single, bits2+ scale×10 (ThunderstrikeProcedure.code)
	@SuppressWarnings("unchecked")
	public static void onCast(int id, Vec3 point, int owner, int target, int code, float topY) {
		Cast c = new Cast();
		c.owner = owner;
		c.target = target;
		c.storm = (code & 1) != 0;
		c.n = (code & 2) != 0 ? 1 : ThunderstrikeProcedure.bolts(c.storm);
		c.scale = (code >> 2) / 10f;
		c.topY = topY;
		c.point0 = point;
		c.paths = new List[c.n];
		for (int i = 0; i < c.n; i++)
			c.paths[i] = ThunderstrikeProcedure.channel(point, topY, c.storm, RandomSource.create(ThunderstrikeProcedure.seed(id, i)));
		CASTS.put(id, c);
	}

	public static void onStrike(int id, Vec3 at, int bolt, float topY) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Cast c = CASTS.get(id);
		boolean storm = c != null && c.storm;
		float scale = c != null ? c.scale : 1f;
		List<Vec3> path = c != null && bolt < c.n ? shifted(c, bolt, c.paths[bolt].size(), at)
				: ThunderstrikeProcedure.channel(at, topY, false, RandomSource.create(ThunderstrikeProcedure.seed(id, bolt)));
		// storm | thick/huge by scale (as the server's shell count) | sky flash; strikes now, so ground effects follow
		int flags = (storm ? 1 : 0) | (scale >= 2.4f ? 16 : scale >= 1.6f ? 2 : 0) | 64;
		BoltArcClient.add(path, ThunderstrikeProcedure.seed(id, bolt), flags, storm ? 3 : 1, 0);
		blood(level, at, Math.min(4, (storm ? 4.2 : 3.2) * Math.sqrt(scale) * 0.6));
		if (c == null) return;
		c.struck = bolt + 1;
		if (c.struck >= c.n) CASTS.remove(id);
	}

	public static void onEnd(int id) {
		CASTS.remove(id);
	}

	/** A bolt path with its lower part moved to the live anchor (as the server's carve). */
	private static List<Vec3> shifted(Cast c, int b, int upTo, Vec3 anchor) {
		Vec3 shift = anchor.subtract(c.point0);
		List<Vec3> src = c.paths[b], out = new ArrayList<>(upTo);
		for (int i = 0; i < upTo; i++)
			out.add(ThunderstrikeProcedure.moved(src.get(i), c.topY, c.point0.y, shift));
		return out;
	}

	/** Impact at a bolt's end: crack, delayed thunder, thrown ground, sparks and smoke. */
	public static void groundEffects(ClientLevel level, Vec3 at, boolean storm, int id, int bolt) {
		Minecraft mc = Minecraft.getInstance();
		RandomSource r = RandomSource.create(id * 31L + bolt);
		level.playLocalSound(at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, storm ? 2.6f : 2f, 0.5f + 0.2f * r.nextFloat(), false);
		// thunder arrives later the farther the camera is (0.45 ticks per metre, at most 45)
		double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(at);
		later((int) Mth.clamp(d * 0.45, 0, 45), () -> thunder(at, d < 32, storm ? 1f : 0.85f, 0.8f + 0.2f * r.nextFloat()));
		if (!Fx.ready()) return;
		BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.2, at.z));
		int n = Fx.count(level, storm ? 24 : 16);
		for (int i = 0; i < n; i++) {
			double a = r.nextDouble() * Mth.TWO_PI, sp = 0.12 + 0.25 * r.nextDouble();
			double vx = Math.cos(a) * sp, vz = Math.sin(a) * sp;
			if (!ground.isAir())
				Fx.block(level, at.x, at.y + 0.05, at.z, ground, 0.3f).velocity(vx, 0.25 + 0.3 * r.nextDouble(), vz)
						.physics(0.98, 0.06).size(0.08f, 0.08f).life(20 + r.nextInt(15)).collide().spawn();
			Fx.spark(level, at.x, at.y + 0.1, at.z).velocity(vx * 2, 0.2 + 0.4 * r.nextDouble(), vz * 2)
					.physics(0.9, 0.04).size(0.06f, 0.02f).life(6 + r.nextInt(6)).color(0.75f, 0.8f, 1f).emissive(true).spawn();
			if (i % 3 == 0)
				Fx.puff(level, at.x, at.y + 0.2, at.z).velocity(vx * 0.3, 0.04 + 0.05 * r.nextDouble(), vz * 0.3)
						.physics(0.92, -0.002).size(0.5f, 1.4f).life(30 + r.nextInt(20)).color(0.3f, 0.3f, 0.32f).spawn();
		}
	}

	/** Runs a job after the given client ticks. */
	public static void later(int ticks, Runnable run) {
		Job j = new Job();
		j.left = ticks;
		j.run = run;
		JOBS.add(j);
	}

	/** Thunder roll at a point; near ones also crack. */
	public static void thunder(Vec3 at, boolean near, float volume, float pitch) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		level.playLocalSound(at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, volume * 10000f, pitch, false);
		if (near)
			level.playLocalSound(at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, volume * 2f, pitch * 0.6f, false);
	}

	/** Blood spray from the living bodies within the radius, away from the centre. */
	public static void blood(ClientLevel level, Vec3 c, double radius) {
		RandomSource r = level.random;
		DustParticleOptions dust = new DustParticleOptions(BLOOD, 1f);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(radius), LivingEntity::isAlive)) {
			if (e == Minecraft.getInstance().player) continue;
			Vec3 chest = e.position().add(0, e.getBbHeight() * 0.6, 0);
			Vec3 away = chest.subtract(c).multiply(1, 0, 1);
			away = away.lengthSqr() < 1e-4 ? Vec3.ZERO : away.normalize();
			for (int i = 0; i < 6; i++)
				level.addParticle(dust, chest.x, chest.y, chest.z, away.x * 0.2 + r.nextGaussian() * 0.05, 0.1 + r.nextDouble() * 0.1, away.z * 0.2 + r.nextGaussian() * 0.05);
		}
	}

	/** Smoothstep on 0..1 (clamped). */
	public static float smooth(float x) {
		return CamaraRig.sm(x);
	}

	/** Bolt poses on the player model; the poses live in {@link BoltArcClient}. */
	public static void apply(HumanoidModel<?> m, Player player, float pt) {
		BoltArcClient.apply(m, player, pt);
	}

	// ================================ tick ================================

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || mc.isPaused() || FxClock.frozen()) return;
		// A job may queue another, so the pass runs over a copy.
		for (Job j : new ArrayList<>(JOBS)) {
			if (--j.left < 0) {
				JOBS.remove(j);
				j.run.run();
			}
		}
		for (Iterator<Map.Entry<Integer, Cast>> it = CASTS.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Cast> e = it.next();
			Cast c = e.getValue();
			// Casts from the Thunderstrike key show the call pose and wait out the wind-up before the leader.
			if (c.wind < 0) c.wind = BoltArcClient.calling(c.owner) ? ThunderstrikeProcedure.WIND : 0;
			c.age++;
			// A cast whose strikes never came (lost, unloaded) is dropped.
			if (c.age > c.wind + ThunderstrikeProcedure.strikeAge(c.storm, c.n) + 40) {
				it.remove();
				continue;
			}
			Vec3 anchor = c.target >= 0 && level.getEntity(c.target) instanceof LivingEntity t && t.isAlive() ? t.position() : c.point0;
			for (int b = c.struck; b < c.n; b++) {
				int dur = ThunderstrikeProcedure.leaderTicks(c.storm, b);
				float t = (float) (c.age - (c.wind + ThunderstrikeProcedure.strikeAge(c.storm, b) - dur)) / dur;
				// The leader grows until the strike; the server's strike message lands the bolt.
				if (t > 0f && t < 1f)
					BoltArcClient.add(shifted(c, b, ThunderstrikeProcedure.reveal(t, c.paths[b].size()), anchor),
							ThunderstrikeProcedure.seed(e.getKey(), b) + c.age, LEADER_FLAGS, 0, 0);
			}
		}
	}

	// ================================ frame ================================

	/** Draws the arcs after the weather, as vanilla lightning; with Iris a depth pass first, then the colour. */
	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || BoltArcClient.empty() || OpaqueDepth.shadowPass()) return;
		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		Vector3f left = camera.getLeftVector();
		Vector3f right = new Vector3f(-left.x(), -left.y(), -left.z());
		Vector3f up = new Vector3f(camera.getUpVector());
		Matrix4f pose = event.getPoseStack().last().pose();
		float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		if (OpaqueDepth.irisShaders()) {
			BoltArcClient.draw(buffers.getBuffer(BoltRenderTypes.IRIS_DEPTH), pose, cam, right, up, pt, true);
			buffers.endBatch(BoltRenderTypes.IRIS_DEPTH);
			BoltArcClient.draw(buffers.getBuffer(BoltRenderTypes.iris()), pose, cam, right, up, pt, false);
			buffers.endBatch(BoltRenderTypes.iris());
			return;
		}
		BoltArcClient.draw(buffers.getBuffer(BoltRenderTypes.FABULOUS), pose, cam, right, up, pt, false);
		buffers.endBatch(BoltRenderTypes.FABULOUS);
		// The weather stage still draws into the weather target after this.
		if (Minecraft.useShaderTransparency()) BoltRenderTypes.rebindWeather();
	}

	/** Sky darkening eased toward the arcs' target, and their flash on the fog colour. */
	@SubscribeEvent
	public static void onFogColor(ViewportEvent.ComputeFogColor event) {
		Vec3 cam = event.getCamera().getPosition();
		dark += (BoltArcClient.darkTarget(cam) - dark) * 0.1f;
		float f = BoltArcClient.empty() ? 0f : BoltArcClient.flash(cam, event.getCamera().getLookVector());
		if (dark < 0.001f && f <= 0f) return;
		float[] tint = BoltArcClient.flashStorm() ? FLASH_STORM : FLASH;
		float k = 1f - dark;
		event.setRed(Math.min(1f, event.getRed() * k + f * tint[0]));
		event.setGreen(Math.min(1f, event.getGreen() * k + f * tint[1]));
		event.setBlue(Math.min(1f, event.getBlue() * k + f * tint[2]));
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		CASTS.clear();
		JOBS.clear();
		dark = 0f;
		BoltArcClient.clear();
	}
}

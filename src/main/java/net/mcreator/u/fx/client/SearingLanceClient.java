package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.u.procedures.SearingLanceProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the Searing Lance: the palm charge-up (flame drawn into the
 * palms, embers, a looping hum), the laser beam with its impact sparks and
 * lights, the melt/hit particles, and the glowing heated blocks left behind.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class SearingLanceClient {
	private SearingLanceClient() {
	}

	// ---- tuning ---------------------------------------------------------
	/** ticks the arms take to rise. */
	private static final float ARM_IN = 4f;
	/** beam proportions (blocks). */
	private static final float LASER_CORE = 0.011f, LASER_INNER = 0.028f, LASER_HALO = 0.12f;
	/** pulses travelling the beam. */
	private static final int PULSES = 7;
	private static final float PULSE_PERIOD = 10f;
	/** heat glow cap. */
	private static final float HEAT_GLOW_MAX = 0.55f;
	/** local predictions that are never confirmed within this many ticks are discarded. */
	private static final int PREDICT_TIMEOUT = 20;
	/** light levels at the beam end and at the palms. */
	private static final int LIGHT_END = 15, LIGHT_PALMS = 12;

	private static final class Lance {
		final int id;
		int age, fireAge, fade = -1;
		boolean confirmed, firing;
		Vec3 dir, prevDir, end, prevEnd;
		float hitHeat = -1f;
		LoopSound charge, beam;
		int nextSizzle;

		Lance(int id) {
			this.id = id;
		}

		/**
		 * Charge heat reaches 1 after 50 ticks, e.g. age 25 gives 0.5.
		 */
		float heat(float pt) {
			return Mth.clamp((age + pt) / 50f, 0f, 1f);
		}

		float beamAlpha(float pt) {
			if (!firing)
				return 0f;
			// The beam fades in over 2 ticks, and out over the 8 fade ticks set by onEnd.
			float in = Mth.clamp((fireAge + pt) / 2f, 0f, 1f);
			if (fade < 0)
				return in;
			return in * Mth.clamp((fade - pt) / 8f, 0f, 1f);
		}
	}

	/** streams keyed by casting player id. */
	private static final Map<Integer, Lance> LANCES = new HashMap<>();

	/**
	 * Residual surface heat: blockpos → {heat, prev heat, cool rate, fx scale}.
	 * Decays every tick; drives smoke from the block top and ember sparks.
	 */
	private static final Map<BlockPos, float[]> HOT = new HashMap<>();
	/** Client-side cooldown after the local player's lance ends. */
	private static long localCooldownUntil;
	private static ClientLevel lastLevel;

	// =====================================================================
	// palm targeting — interpolated, centred on the palms
	// =====================================================================

	/** Arm raise 0..1 — rises during charge, holds during fire. */
	public static float armRaise(int playerId, float pt) {
		Lance l = LANCES.get(playerId);
		if (l == null)
			return 0f;
		// After release the arms drop in step with the 8-tick beam fade.
		if (l.firing && l.fade >= 0)
			return Mth.clamp((l.fade - pt) / 8f, 0, 1); // recoil back down
		// Smoothstep over ARM_IN ticks: arms are fully raised by age 4.
		return smooth((l.age + pt) / ARM_IN);
	}

	/**
	 * Strain 0..1: 0 early (calm), ramps from mid-charge to 0.8 at full
	 * heat on the charge arm; a firing arm is fully taut (1).
	 */
	public static float armStrain(int playerId, float pt) {
		Lance l = LANCES.get(playerId);
		if (l == null)
			return 0f;
		if (l.firing)
			return l.fade >= 0 ? 0f : 1f;
		float h = l.heat(pt);
		// E.g. h=0.75 gives 0.4, and full heat gives 0.8.
		return h < 0.5f ? 0f : (h - 0.5f) * 1.6f; // 0 until half heat, 0.8 by full
	}

	/** Point in front of the eyes the palms reach toward (beam direction while firing). */
	public static Vec3 palmsTarget(Player p, float pt) {
		Vec3 dir = beamDir(p.getId(), pt);
		// 0.3 below the eyes and 0.62 ahead along the beam, or along the view when not firing.
		return p.getEyePosition(pt).add(0, -0.3, 0).add((dir != null ? dir : p.getViewVector(pt)).scale(0.62));
	}

	/** Interpolated beam direction, or null when the player isn't firing. */
	@Nullable
	public static Vec3 beamDir(int playerId, float pt) {
		Lance l = LANCES.get(playerId);
		if (l != null && l.firing && l.dir != null) {
			Vec3 d = l.prevDir.lerp(l.dir, pt);
			// Near-opposite directions can lerp to almost zero length; the current direction is
			// used then, since normalising would blow up.
			return d.lengthSqr() < 1e-6 ? l.dir : d.normalize();
		}
		return null;
	}

	@Nullable
	public static Vec3 beamDir(int playerId) {
		return beamDir(playerId, 1f);
	}

	public static float heat(int playerId, float pt) {
		Lance l = LANCES.get(playerId);
		return l == null ? 0f : l.firing ? 1f : l.heat(pt);
	}

	public static boolean active(int playerId) {
		return LANCES.containsKey(playerId);
	}

	/**
	 * Smoothstep: 0 to 1 with zero slope at both ends; x=0.5 gives 0.5.
	 */
	private static float smooth(float x) {
		x = Mth.clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	// =====================================================================
	// INCOMING PACKETS
	// =====================================================================

	/**
	 * LOCAL prediction: this machine's own player starts charging — begin the
	 * stream at once instead of a server round-trip later. Skipped during the
	 * local cooldown or when a stream already exists; onHeat confirms it.
	 */
	public static void predictHeat(Player player) {
		long now = player.level().getGameTime();
		// A new stream is predicted only after the cooldown and only if none exists. An
		// unconfirmed prediction is dropped after PREDICT_TIMEOUT ticks.
		if (now >= localCooldownUntil && !LANCES.containsKey(player.getId()))
			LANCES.put(player.getId(), new Lance(player.getId()));
	}

	/** predicted charge (local) OR confirmation (remote owner). */
	public static void onHeat(int id) {
		Lance l = LANCES.get(id);
		// A lance that is still fading out is replaced, so a new charge starts from age 0 instead
		// of inheriting the dying beam.
		if (l == null || l.fade >= 0) {
			l = new Lance(id);
			LANCES.put(id, l);
		}
		l.confirmed = true;
	}

	/** the burst leaves the palms — blast visuals and the held hum. */
	public static void onFire(int id, Vec3 start, Vec3 dir) {
		// computeIfAbsent lets a fire packet with no earlier heat packet still start a beam. A
		// repeated fire packet only marks it confirmed.
		Lance l = LANCES.computeIfAbsent(id, Lance::new);
		l.confirmed = true;
		if (l.firing)
			return;
		l.firing = true;
		// Lifting age to at least 50 makes heat() return 1, so a beam that skipped the charge
		// still shows full heat.
		l.age = Math.max(l.age, 50);
		l.dir = l.prevDir = dir.normalize();
		// A provisional tip 30 blocks out gives the renderer an end before the first trace or
		// onFront arrives.
		l.end = l.prevEnd = start.add(l.dir.scale(30));
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready())
			return;
		Vec3 palms = palmsWorld(level, l);
		RandomSource r = level.random;
		FireFx.heat(level, palms, Vec3.ZERO, 1.2f, 0.7f, 4);
		// the palms let go of the charge: a short ember shower
		for (int i = 0; i < 6; i++)
			FireFx.ember(level, palms, unit(r).scale(0.1).add(l.dir.scale(0.08)).add(0, 0.04, 0));
		// the charge hum ends, the beam hum takes over
		if (l.charge != null)
			l.charge.done = true;

		int id2 = id;
		l.beam = new LoopSound(SoundEvents.BEACON_AMBIENT, () -> {
			Lance cur = LANCES.get(id2);
			ClientLevel lv = Minecraft.getInstance().level;
			// Returning null once fading starts makes the beam hum fade out by itself.
			return cur != null && lv != null && cur.fade < 0 ? palmsWorld(lv, cur) : null;
		}, () -> 1.1f, () -> 1.8f);
		Minecraft.getInstance().getSoundManager().play(l.beam);
		level.playLocalSound(palms.x, palms.y, palms.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7f, 1.7f, false);
	}

	/** per-tick stream tip update from the server. */
	public static void onFront(int id, Vec3 end, Vec3 dir, float hitHeat) {
		Lance l = LANCES.get(id);
		if (l == null || !l.firing)
			return;
		// a REMOTE owner's aim comes from this packet; the local caster's
		// beam is traced on this client every tick.
		Minecraft mc = Minecraft.getInstance();
		boolean local = mc.player != null && mc.player.getId() == id;
		// The local caster's end and direction are traced in tick(), so server values would only
		// fight the local aim.
		if (!local) {
			l.end = end;
			l.dir = dir.normalize();
		}

		l.hitHeat = hitHeat;

		// A negative hitHeat means no block was hit. Only values in [0, 1) warm a block here.
		if (hitHeat >= 0f && hitHeat < 1f) {
			// Nudge 0.02 along the beam so a tip lying exactly on a block face lands in the hit
			// block, not the air in front of it.
			BlockPos pos = BlockPos.containing(end.add(dir.normalize().scale(0.02)));
			// Keyed by an immutable copy, so a mutable position cannot change the key later.
			float[] h = HOT.computeIfAbsent(pos.immutable(), k -> new float[2]);
			h[0] = Math.max(h[0], Math.min(1f, hitHeat)); // absorb heat; the cool-down decays it
		}
	}

	/** a block melted away — the scorch particles. */
	public static void onMelt(Vec3 center, Vec3 dir, int stateId) {
		ClientLevel level = Minecraft.getInstance().level;
		// Removed before the level check, so the glow goes even when no particles can be spawned.
		HOT.remove(BlockPos.containing(center)); // the block is gone, no glow to show
		if (level == null || !Fx.ready())
			return;
		BlockState st = Block.stateById(stateId);
		RandomSource r = level.random;
		float lod = FxRecipes.lod(center.x, center.z);
		if (lod <= 0f)
			return;
		if (st.getFluidState().is(FluidTags.WATER)) {
			// water turns to steam
			for (int i = 0; i < 3; i++)
				FireFx.steam(level, center.add((r.nextDouble() - 0.5) * 0.7, 0.1 + r.nextDouble() * 0.4,
						(r.nextDouble() - 0.5) * 0.7), 1.3f);
			return;
		}
		if (!st.isAir()) {
			int n = Fx.count(level, 7 * lod);
			for (int i = 0; i < n; i++) {
				Vec3 p = center.add((r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8);
				float s = 0.03f + r.nextFloat() * 0.04f;
				Fx.block(level, p.x, p.y, p.z, st, 0.25f)
						.velocity((r.nextDouble() - 0.5) * 0.12 - dir.x * 0.04, 0.05 + r.nextDouble() * 0.1,
								(r.nextDouble() - 0.5) * 0.12 - dir.z * 0.04)
						.physics(0.98, 0.05).size(s, s).life(18 + r.nextInt(14))
						.color(1f, 0.62f, 0.3f, 0.55f, 0.35f, 0.3f) // molten
						.minLight(15).collide().spawn();
			}
		}
		// steam and smoke where the block stood
		for (int i = 0; i < 3; i++)
			FireFx.steam(level, center.add((r.nextDouble() - 0.5) * 0.6, (r.nextDouble() - 0.3) * 0.6,
					(r.nextDouble() - 0.5) * 0.6), 1.0f);
		FireFx.smoke(level, center.add(0, 0.3, 0), new Vec3(0, 0.03, 0), 1.3f);
		// sparks where the block stood
		for (int i = 0; i < Fx.count(level, 6 * lod); i++)
			Fx.streak(level, center.x, center.y, center.z)
					.velocity((r.nextDouble() - 0.5) * 0.4 - dir.x * 0.2, 0.1 + r.nextDouble() * 0.2,
							(r.nextDouble() - 0.5) * 0.4 - dir.z * 0.2)
					.physics(0.94, 0.035).size(0.022f, 0.016f).stretch(2.5f, 1f).life(10 + r.nextInt(10))
					.fade(0f, 0.4f).color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2], FireFx.EMBER_DEEP[0], FireFx.EMBER_DEEP[1], FireFx.EMBER_DEEP[2]).slideCollide(0.04f).spawn();
		FireFx.heat(level, center, Vec3.ZERO, 1.4f, 0.55f, 6); // the exposed cell
	}

	/** the beam hits something; item = an item lying in the world. */
	public static void onHit(Vec3 pos, Vec3 dir, boolean item) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready())
			return;
		RandomSource r = level.random;
		if (item) { // a light singe: tongues, a little smoke, embers
			FireFx.heat(level, pos, Vec3.ZERO, 0.6f, 0.5f, 4);
			for (int i = 0; i < 3; i++)
				FireFx.streamFlame(level, pos, unit(r).scale(0.05).add(0, 0.04, 0), r.nextFloat(), 0.5f, null).expireSoon(6 + r.nextInt(4));
			FireFx.smoke(level, pos.add(0, 0.15, 0), new Vec3(0, 0.02, 0), 0.7f);
			for (int i = 0; i < 3; i++)
				FireFx.ember(level, pos, unit(r).scale(0.08).add(0, 0.06, 0));
			return;
		}
		for (int i = 0; i < 5; i++) {
			Vec3 v = unit(r).scale(0.08).add(0, 0.04, 0);
			FireFx.streamFlame(level, pos, v, r.nextFloat(), 0.7f, null).expireSoon(8 + r.nextInt(5));
		}
		FireFx.heat(level, pos, Vec3.ZERO, 0.9f, 0.45f, 5);
		for (int i = 0; i < 4; i++)
			Fx.streak(level, pos.x, pos.y, pos.z)
					.velocity((r.nextDouble() - 0.5) * 0.3, 0.08 + r.nextDouble() * 0.15, (r.nextDouble() - 0.5) * 0.3)
					.physics(0.93, 0.035).size(0.02f, 0.015f).stretch(2.5f, 1f).life(6 + r.nextInt(8))
					.fade(0f, 0.4f).color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2], FireFx.EMBER[0], FireFx.EMBER[1], FireFx.EMBER[2]).spawn();
	}

	/** released or cancelled — the snuff-out. */
	public static void onEnd(int id, Vec3 tip) {
		Lance l = LANCES.get(id);
		if (l == null)
			return;
		ClientLevel level = Minecraft.getInstance().level;
		// A charge that never fired is removed at once. A firing beam fades instead so it can
		// render its last 8 ticks.
		if (!l.firing) { // charge broken
			stopSounds(l);
			LANCES.remove(id);
			if (level != null)
				FireLight.clearStream(level, lightId(id));
			return;
		}
		// Fade is set only once, so a repeated end packet does not restart it.
		if (l.fade < 0)
			l.fade = 8;
		if (l.beam != null)
			l.beam.done = true;
		if (level != null && Fx.ready()) {
			Vec3 palms = palmsWorld(level, l);
			FireFx.snuff(level, palms, l.dir);
		}
		// the local player's cooldown
		if (level != null && Minecraft.getInstance().player != null
				&& Minecraft.getInstance().player.getId() == id)
			localCooldownUntil = level.getGameTime() + 60;
	}

	/** Server-synced block heat; keeps the higher heat and its cool rate / fx scale. */
	public static void heatBlock(BlockPos pos, float heat, float cool, float fx) {
		float[] h = HOT.get(pos);
		// A two-element entry from onFront is widened to four, keeping its heat and previous heat
		// so the glow does not jump.
		if (h == null || h.length < 4) { // short entries (from onFront) are rebuilt, keeping the heat
			float[] n = new float[]{0, 0, cool, fx};
			if (h != null) {
				n[0] = h[0];
				n[1] = h[1];
			}
			h = n;
			HOT.put(pos.immutable(), h);
		}
		// Only a hotter update replaces the cool rate and fx scale; a cooler one leaves the entry
		// alone.
		if (heat > h[0]) {
			h[0] = Math.min(1f, heat);
			h[2] = cool;
			h[3] = fx;
		}
	}

	public static int hotCount() {
		return HOT.size();
	}

	public static void clear() {
		for (Lance l : LANCES.values())
			stopSounds(l);
		LANCES.clear();
		HOT.clear();
	}

	private static void stopSounds(Lance l) {
		if (l.charge != null)
			l.charge.done = true;
		if (l.beam != null)
			l.beam.done = true;
	}

	private static int lightId(int playerId) {
		return 4_000_000 + playerId;
	}

	// =====================================================================
	// CLIENT TICK — particles + lifecycle
	// =====================================================================

	public static void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Also runs when the level becomes null, so leaving a world drops every stream and every
		// hot block before the null check returns.
		if (level != lastLevel) {
			clear(); // world switch: streams are level-local
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || !Fx.ready())
			return;
		coolBlocks(level);
		if (LANCES.isEmpty())
			return;
		Iterator<Lance> it = LANCES.values().iterator();
		while (it.hasNext()) {
			Lance l = it.next();
			if (tick(level, l)) {
				stopSounds(l);
				FireLight.clearStream(level, lightId(l.id));
				it.remove();
			}
		}
	}

	private static void coolBlocks(ClientLevel level) {
		if (HOT.isEmpty())
			return;
		RandomSource r = level.random;
		Iterator<Map.Entry<BlockPos, float[]>> it = HOT.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BlockPos, float[]> e = it.next();
			float[] h = e.getValue();
			BlockPos pos = e.getKey();
			// A block gone to air loses its heat at once. The ember check below only looks at the
			// block above for smoke.
			if (level.getBlockState(pos).isAir()) {
				it.remove();
				continue; // block gone, the heat goes with it
			}
			h[1] = h[0];
			// Two-element entries come from onFront and cool by 1/60 per tick, so full heat lasts
			// 60 ticks. Server-synced entries use their own rate in h[2].
			h[0] -= h.length > 2 ? h[2] : 0.016666668f;
			if (h[0] <= 0) {
				it.remove();
				continue;
			}
			float fx = h.length > 3 ? h[3] : 1f;
			// Smoke chance per tick is a quarter of the heat times fx, e.g. 0.25 at full heat with
			// fx 1.
			if (r.nextFloat() < h[0] * 0.25f * fx) { // a lazy wisp off the block
				Vec3 top = Vec3.atCenterOf(pos).add((r.nextDouble() - 0.5) * 0.8, 0.55, (r.nextDouble() - 0.5) * 0.8);
				if (level.getBlockState(pos.above()).isAir())
					FireFx.smoke(level, top, new Vec3(0, 0.015, 0), 0.5f + h[0] * 0.4f);
			}
			// Cinder chance is (h - 0.5) * 0.3 * fx, at most 0.15 per tick.
			if (h[0] > 0.5f && r.nextFloat() < (h[0] - 0.5f) * 0.3f * fx) // cinder embers
				FireFx.ember(level, Vec3.atCenterOf(pos).add((r.nextDouble() - 0.5) * 1.02, (r.nextDouble() - 0.5) * 1.02,
						(r.nextDouble() - 0.5) * 1.02), unit(r).scale(0.05).add(0, 0.06, 0));
		}
	}

	/** @return true when the stream is over. */
	private static boolean tick(ClientLevel level, Lance l) {
		Entity e = level.getEntity(l.id);
		if (!(e instanceof Player p) || !p.isAlive())
			return true; // caster gone or dead
		RandomSource r = level.random;
		if (!l.firing) {
			l.age++;
			// Only the server confirms a lance. A prediction still unconfirmed after 20 ticks of
			// charge is dropped.
			if (!l.confirmed && l.age > PREDICT_TIMEOUT)
				return true; // the server never confirmed the prediction
			// Charges never run past 80 ticks, even when confirmed.
			if (l.age > 80)
				return true; // guard against a charge that never ends
			chargeTick(level, l, p, r);
			return false;
		}
		l.fireAge++;
		// Copy the previous end and direction before they change, so the renderer can interpolate
		// between the last two ticks.
		l.prevEnd = l.end;
		l.prevDir = l.dir;
		// While fading, aim and tracing stop; fade counts 8 down to -1, so the stream ends on the
		// 9th tick after onEnd.
		if (l.fade >= 0)
			return --l.fade < 0;
		// Beams never run past 130 ticks, even if no end packet arrives.
		if (l.fireAge > 130)
			return true;
		// the local caster's beam is aimed and traced here every tick;
		// remote owners are updated by onFront
		Minecraft mc = Minecraft.getInstance();
		if (p == mc.player) {
			Vec3 start = SearingLanceProcedure.palmsApprox(p, l.dir);
			l.dir = SearingLanceProcedure.turn(l.dir, SearingLanceProcedure.aimDir(p, level, start));
			Vec3 far = start.add(l.dir.scale(30));
			BlockHitResult bh = SearingLanceProcedure.castBeam(level, start, far, p);
			l.end = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : far;
		}
		beamTick(level, l, r);
		return false;
	}

	// =====================================================================
	// CHARGE — flame drawn into the palms, embers, the charge hum
	// =====================================================================

	private static void chargeTick(ClientLevel level, Lance l, Player p, RandomSource r) {
		float h = l.heat(0f);
		Vec3 palms = palmsWorld(level, l);
		float lod = FxRecipes.lod(palms.x, palms.z);
		// age is incremented before this call and starts at 0, so ignition runs exactly once per
		// lance.
		if (l.age == 4) {
			// ignition: embers, two one-shot sounds and the looping hum.
			// The loop fades out by itself once this lance leaves LANCES.
			for (int i = 0; i < 5; i++)
				FireFx.ember(level, palms, unit(r).scale(0.1).add(0, 0.05, 0));
			level.playLocalSound(palms.x, palms.y, palms.z, SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.8f, 1.4f, false);
			level.playLocalSound(palms.x, palms.y, palms.z, SoundEvents.GUARDIAN_ATTACK, SoundSource.PLAYERS, 0.6f, 1.1f, false);
			int id = l.id;
			l.charge = new LoopSound(SoundEvents.FIRE_AMBIENT, () -> {
				Lance cur = LANCES.get(id);
				ClientLevel lv = Minecraft.getInstance().level;
				return cur != null && lv != null ? palmsWorld(lv, cur) : null;
			}, () -> {
				Lance cur = LANCES.get(id);
				// Charge hum volume ramps from 0.3 to 1.4 with heat, and pitch from 0.7 to 1.8.
				return cur == null ? 0f : 0.3f + 1.1f * cur.heat(0f);
			}, () -> {
				Lance cur = LANCES.get(id);
				return cur == null ? 1f : 0.7f + 1.1f * cur.heat(0f);
			});
			Minecraft.getInstance().getSoundManager().play(l.charge);
		}
		if (l.age < 4f || lod <= 0)
			return;

		// flame drawn INTO the palms from the fists
		Minecraft mc = Minecraft.getInstance();
		boolean fp = p == mc.player && mc.options.getCameraType().isFirstPerson();

		for (int side = 0; side < 2; side++) {
			Vec3 fist = FlameHands.fistWorld(p, fp, side == 1);
			Vec3 toward = palms.subtract(fist);
			// Flames per fist grow with heat, e.g. h=0.5 and lod 1 gives a rate of 0.95.
			int n = Fx.count(level, (0.25f + 1.4f * h) * lod);
			for (int i = 0; i < n; i++) {
				Vec3 v = toward.scale(0.08).add((r.nextDouble() - 0.5) * 0.02, 0.015 + r.nextDouble() * 0.02, (r.nextDouble() - 0.5) * 0.02);
				FxParticle f = FireFx.streamFlame(level, fist.add(toward.scale(0.3 + r.nextDouble() * 0.4)), v, r.nextFloat(),
						0.3f + 0.2f * h, null);
				f.size(0.015f + 0.02f * h, 0.04f + 0.05f * h);
				f.expireSoon(5 + r.nextInt(4));
			}
		}

		// white-hot motes rising off the palms
		if (r.nextFloat() < 0.6f * h * lod) {
			Fx.pixel(level, palms.x + (r.nextDouble() - 0.5) * 0.2, palms.y + 0.05,
					palms.z + (r.nextDouble() - 0.5) * 0.2).blend(FxParticle.Blend.SOFT)
					.velocity(0, 0.03 + r.nextDouble() * 0.02, 0).physics(0.95, 0)
					.size(0.02f, 0.05f).life(10 + r.nextInt(8))
					.intensity(0.3f).fade(0.2f, 0.6f).color(1f, 0.93f, 0.82f)
					.minLight(12).spawn();
		}
		// Spark chance is (h - 0.5) * 1.4, about 0.7 at full heat; nothing below 0.55.
		if (h > 0.55f && r.nextFloat() < (h - 0.5f) * 1.4f * lod) {
			Vec3 d = unit(r);
			Fx.streak(level, palms.x, palms.y, palms.z)
					.velocity(d.x * 0.15, d.y * 0.1 + 0.06, d.z * 0.15).physics(0.9, 0.02)
					.size(0.015f, 0.012f).stretch(2f, 1f).life(5 + r.nextInt(5))
					.color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2], FireFx.EMBER[0], FireFx.EMBER[1], FireFx.EMBER[2]).spawn();
		}
		// palm light ramps with the heat
		if (l.age % 2 == 0 && h > 0.3f)
			FireLight.set(level, lightId(l.id) * 4, palms, 6 + (int) (8 * h));
	}

	// =====================================================================
	// BEAM — impact sparks, flame licks and sizzle at the tip; water steams
	// =====================================================================

	private static void beamTick(ClientLevel level, Lance l, RandomSource r) {
		Vec3 a = palmsWorld(level, l);
		Vec3 b = l.end;
		float lod = FxRecipes.lod(b.x, b.z);
		// impact fx only when the tip hit a block or stopped short of full range
		boolean onBlock = l.hitHeat >= 0 || b.distanceToSqr(a) < 870.25;
		if (lod > 0 && onBlock) {
			// embers sputter off the impact
			float heat = Math.max(0, l.hitHeat);
			for (int i = 0; i < Fx.count(level, (1.5f + 2f * heat) * lod); i++) {
				Vec3 d = unit(r).subtract(l.dir.scale(1.2)).normalize();
				Fx.streak(level, b.x, b.y, b.z).velocity(d.x * 0.25, d.y * 0.18 + 0.08,
								d.z * 0.25).physics(0.93, 0.035).size(0.018f, 0.013f).stretch(2.5f, 1f)
						.life(5 + r.nextInt(7))
						.fade(0f, 0.4f).color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2], FireFx.EMBER[0], FireFx.EMBER[1], FireFx.EMBER[2]).slideCollide(0.04f).spawn();
			}
			// heat at the contact point, scaled by the current hit heat
			FireFx.heat(level, b, Vec3.ZERO, 0.5f + 0.4f * heat, 0.3f, 3);
			if (heat > 0.25f && r.nextFloat() < heat) { // the hot block licks flame up
				Vec3 v = l.dir.scale(-0.04).add(0, 0.035, 0);
				FireFx.streamFlame(level, b.subtract(l.dir.scale(0.1)), v, r.nextFloat(), 0.5f, null)
						.expireSoon(6 + r.nextInt(5));
			}
			if (l.fireAge >= l.nextSizzle) {
				l.nextSizzle = l.fireAge + 6 + r.nextInt(6);
				level.playLocalSound(b.x, b.y, b.z,
						heat > 0.5f ? SoundEvents.LAVA_POP : SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 0.7f, 0.9f + r.nextFloat() * 0.5f, false);
			}
		}
		// water along the path steams
		if (lod > 0 && r.nextFloat() < 0.5f) {
			Vec3 p = a.lerp(b, r.nextDouble());
			if (level.getFluidState(BlockPos.containing(p)).is(FluidTags.WATER))
				FireFx.steam(level, p.add(0, 0.2, 0), 0.8f);
		}
		// lights: palms, tip, midpoint
		if (l.fireAge % 2 == 0) {
			// Each lance owns light slots lightId*4 + 0, +1 and +2 for palms, tip and midpoint;
			// the charge palm light reuses slot +0, so the beam takes it over. Refreshed every
			// second tick.
			FireLight.set(level, lightId(l.id) * 4, a, 12);
			FireLight.set(level, lightId(l.id) * 4 + 1, b.subtract(l.dir.scale(0.4)), 15);
			FireLight.set(level, lightId(l.id) * 4 + 2, a.lerp(b, 0.5), 12);
		}
	}

	// =====================================================================
	// SHARED
	// =====================================================================

	/** world position midway between the caster's fists; falls back to the beam end. */
	private static Vec3 palmsWorld(ClientLevel level, Lance l) {
		Entity e = level.getEntity(l.id);
		if (e instanceof Player p) {
			Minecraft mc = Minecraft.getInstance();
			boolean fp = p == mc.player && mc.options.getCameraType().isFirstPerson();
			Vec3 r = FlameHands.fistWorld(p, fp, false);
			Vec3 lf = FlameHands.fistWorld(p, fp, true);
			return r.add(lf).scale(0.5);
		}
		// Without the caster entity the beam end stands in, then the origin.
		return l.end != null ? l.end : Vec3.ZERO;
	}

	private static Vec3 unit(RandomSource r) {
		// u uniform in [-1, 1] as the height, plus a uniform angle, gives an even spread over the
		// unit sphere.
		double u = r.nextDouble() * 2 - 1, a = r.nextDouble() * Math.PI * 2;
		double s = Math.sqrt(1 - u * u);
		return new Vec3(s * Math.cos(a), u, s * Math.sin(a));
	}

	// =====================================================================
	// RENDERING — hot blocks, charge cores and beams, after entities
	// =====================================================================

	private static RenderType hotBlockType;
	private static RenderType hotBlockType() {
		if (hotBlockType == null) hotBlockType = RenderType.eyes(TextureAtlas.LOCATION_BLOCKS);
		return hotBlockType;
	}

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		if (LANCES.isEmpty() && HOT.isEmpty()) return;
		if (!Fx.ready()) return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		// The camera gives a left vector, so it is negated to get screen right for billboards.
		Vector3f right = new Vector3f(camera.getLeftVector()).negate();
		Vector3f up = new Vector3f(camera.getUpVector());
		PoseStack ps = event.getPoseStack();
		Matrix4f pose = ps.last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		// animation time for the flicker and pulses
		float time = (level.getGameTime() % 100000L) + pt;

		// 0) heated blocks
		if (!HOT.isEmpty()) {
			drawHotBlocks(level, pose, buffers, cam, pt, time);
			// Flushed right away, in this stage, so hot blocks are drawn before the beams.
			buffers.endBatch(hotBlockType());
		}

		// 1) charge cores and beams
		boolean drew = false;
		for (Lance l : LANCES.values()) {
			Entity e = level.getEntity(l.id);
			if (!(e instanceof Player p)) continue;
			Minecraft m2 = Minecraft.getInstance();
			boolean fp = p == m2.player && m2.options.getCameraType().isFirstPerson();
			if (!l.firing) {
				// the heat core is not drawn for the local player in first person
				if (!fp && l.age >= 4f) {
					Vec3 c = palmsWorld(level, l).subtract(cam);
					drawHeatCore(pose, buffers, new Vector3f((float) c.x, (float) c.y, (float) c.z),
							new Vector3f(), right, up, l.heat(pt), time, l.id, 1f);
					drew = true;
				}
				continue;
			}
			float alpha = l.beamAlpha(pt);
			if (alpha <= 0 || l.end == null) continue;
			Vec3 a = palmsWorld(level, l).subtract(cam);
			// All geometry is camera-relative: world positions minus the camera position.
			Vec3 b = l.prevEnd.lerp(l.end, pt).subtract(cam);
			drawLaser(pose, buffers, new Vector3f((float) a.x, (float) a.y, (float) a.z),
					new Vector3f((float) b.x, (float) b.y, (float) b.z), right, up, alpha,
					time, l.id, Math.max(0, l.hitHeat), l.hitHeat >= 0);
			drew = true;
		}
		// The three beam and core batches are flushed only if something was drawn this frame.
		if (drew) {
			buffers.endBatch(FlameHands.flameType());
			buffers.endBatch(FlameHands.glowType());
			buffers.endBatch(FlameHands.softType());
		}
	}

	/**
	 * Draws every heated block as a slightly inflated full-bright cube with the
	 * block's particle texture, tinted from dark red to molten by its heat.
	 */
	private static void drawHotBlocks(ClientLevel level, Matrix4f pose, MultiBufferSource buffers, Vec3 cam, float pt, float time) {
		VertexConsumer vc = buffers.getBuffer(hotBlockType());
		BlockModelShaper shaper = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper();
		for (Map.Entry<BlockPos, float[]> e : HOT.entrySet()) {
			BlockPos pos = e.getKey();
			// Heat is interpolated from last tick's value so the glow changes smoothly between
			// ticks.
			float h = Mth.clamp(Mth.lerp(pt, e.getValue()[1], e.getValue()[0]), 0f, 1f);
			if (h <= 0.02f) continue;
			BlockState st = level.getBlockState(pos);
			if (st.isAir()) continue;
			TextureAtlasSprite sp = shaper.getParticleIcon(st); // the block's own texture
			// gentle flicker between 0.8 and 1.0
			float flick = 0.9f + 0.1f * Mth.sin(time * 1.3f + pos.hashCode() * 0.37f);
			// Brightness runs from 0.12 at zero heat to 1 at full, times the flicker.
			float k = (0.12f + 0.88f * h) * flick;
			float cr, cg, cb; // dark red → red-hot → molten
			// Two ramps meet at h=0.5. E.g. h=0.25 gives t=0.5 and colour (0.775, 0.2, 0.04)
			// before brightness.
			if (h < 0.5f) {
				float t = h / 0.5f;
				cr = Mth.lerp(t, 0.55f, 1f);
				cg = Mth.lerp(t, 0.08f, 0.32f);
				cb = Mth.lerp(t, 0.02f, 0.06f);
			} else {
				float t = (h - 0.5f) / 0.5f;
				cr = 1f;
				cg = Mth.lerp(t, 0.32f, 0.78f);
				cb = Mth.lerp(t, 0.06f, 0.42f);
			}
			cube(vc, pose, (float) (pos.getX() - cam.x), (float) (pos.getY() - cam.y),
					(float) (pos.getZ() - cam.z), sp, cr * k, cg * k, cb * k);
		}
	}

	/** 6 faces of a unit cube at (x,y,z), inflated slightly, solid heat colour, full bright. */
	private static void cube(VertexConsumer vc, Matrix4f pose, float x, float y, float z, TextureAtlasSprite sp, float r, float g, float b) {
		// Inflated by 0.004 on every side so the glow faces do not z-fight with the block's own
		// faces.
		final float e = 0.004f;
		float x0 = x - e, y0 = y - e, z0 = z - e, x1 = x + 1 + e, y1 = y + 1 + e, z1 = z + 1 + e;
		float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
		// Packed light 0xF000F0 is full block and sky light, so the faces ignore world lighting.
		int L = 0xF000F0;
		// top
		FlameHands.quad(vc, pose, x0, y1, z0, u0, v0, x1, y1, z0, u1, v0, x1, y1, z1, u1, v1, x0, y1, z1, u0, v1, r, g, b, L);
		// bottom
		FlameHands.quad(vc, pose, x0, y0, z0, u0, v0, x1, y0, z0, u1, v0, x1, y0, z1, u1, v1, x0, y0, z1, u0, v1, r, g, b, L);
		// -z / +z / -x / +x
		FlameHands.quad(vc, pose, x0, y0, z0, u1, v1, x1, y0, z0, u0, v1, x1, y1, z0, u0, v0, x0, y1, z0, u1, v0, r, g, b, L);
		FlameHands.quad(vc, pose, x0, y0, z1, u0, v1, x1, y0, z1, u1, v1, x1, y1, z1, u1, v0, x0, y1, z1, u0, v0, r, g, b, L);
		FlameHands.quad(vc, pose, x0, y0, z0, u0, v1, x0, y0, z1, u1, v1, x0, y1, z1, u1, v0, x0, y1, z0, u0, v0, r, g, b, L);
		FlameHands.quad(vc, pose, x1, y0, z0, u1, v1, x1, y0, z1, u0, v1, x1, y1, z1, u0, v0, x1, y1, z0, u1, v0, r, g, b, L);
	}

	/** The heat core between the palms: a flickering soft glow, and above
	 *  0.35 heat a white centre glow plus a small flame sprite nudged toward
	 *  the camera. */
	static void drawHeatCore(Matrix4f pose, MultiBufferSource buffers, Vector3f c, Vector3f cam, Vector3f right, Vector3f up, float h, float time, int seed, float scale) {
		if (!Fx.ready()) return;
		float flick = 0.85f + 0.15f * Mth.sin(time * 3.3f + seed) * Mth.sin(time * 1.7f);
		float g = 0.55f * scale * (0.25f + 0.75f * h) * flick;
		float a = (0.25f + 0.6f * h) * flick;
		float cr = 1f, cg = Mth.lerp(h, 0.45f, 0.9f), cb = Mth.lerp(h, 0.12f, 0.7f);
		VertexConsumer glow = buffers.getBuffer(FlameHands.softType());
		FlameHands.softGlow(glow, pose, c, right, up, g, cr * a, cg * a, cb * a);
		if (h > 0.35f) {
			FlameHands.softGlow(glow, pose, c, right, up, g * 0.45f, a, a, a * 0.9f); // the white centre
			// the flame core, offset slightly toward the camera so it sits in front of the glow
			Vector3f toCam = new Vector3f(cam).sub(c);
			if (toCam.lengthSquared() > 1e-6f) toCam.normalize(0.02f * scale);
			// Core size grows from 0 at heat 0.35 to full at heat 1.
			float core = 0.045f * scale * ((h - 0.35f) / 0.65f) * flick;
			VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
			FlameHands.billboard(vc, pose, new Vector3f(c).add(toCam), right, up, core,
					Fx.flameSprite(seed, (int) (time * 0.9f) & 1), 1f, 0xF000F0, false);
		}
	}

	/** beam mesh: core strip + inner glow + soft halo, travelling pulses,
	 *  a source glow and an impact cluster. */
	private static void drawLaser(Matrix4f pose, MultiBufferSource buffers, Vector3f a, Vector3f b,
			Vector3f right, Vector3f up, float alpha, float time, int seed, float heat, boolean onBlock) {
		Vector3f d = new Vector3f(b).sub(a);
		float len = d.length();
		// A beam shorter than 1e-3 is skipped, so normalising d cannot divide by nearly zero.
		if (len < 1e-3f) return;
		d.div(len);
		float flick = 0.88f + 0.12f * Mth.sin(time * 5.3f + seed) * Mth.sin(time * 2.9f);
		TextureAtlasSprite px = Fx.pixelSprite();
		// the white-hot core
		VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
		strip(vc, pose, a, b, d, right, 0.011f * alpha * (0.85f + 0.15f * flick), px, false, 1f, 0.97f, 0.86f);
		VertexConsumer glow = buffers.getBuffer(FlameHands.glowType());
		float ia = 0.75f * alpha * flick;
		strip(glow, pose, a, b, d, right, 0.028f * alpha, px, false, 1f * ia, 0.5f * ia, 0.14f * ia); // inner glow
		float ha = 0.32f * alpha * flick;
		VertexConsumer soft = buffers.getBuffer(FlameHands.softType());
		// soft additive halo in the heat colour
		softStrip(soft, pose, a, b, d, right, 0.12f * alpha, FireFx.HEAT[0] * ha, FireFx.HEAT[1] * ha,
				FireFx.HEAT[2] * ha);
		// pulses travelling along the beam
		for (int k = 0; k < PULSES; k++) {
			// Each of the 7 pulses is offset by 1/7 of the beam length, and each one crosses it in
			// PULSE_PERIOD (10) ticks.
			float t = (time / PULSE_PERIOD + k / (float) PULSES) % 1f;
			Vector3f p = new Vector3f(d).mul(len * t).add(a);
			float s = 0.035f * alpha * (0.7f + 0.3f * Mth.sin(time * 2f + k));
			FlameHands.softGlow(soft, pose, p, right, up, s, 0.9f * alpha, 0.75f * alpha, 0.45f * alpha);
		}
		// glow at the source
		FlameHands.softGlow(soft, pose, a, right, up, 0.16f * alpha * flick, ia * 1.2f, ia * 0.95f, ia * 0.6f);
		// impact: a soft glow growing with the heat and a bright point at the hit
		if (onBlock) {
			float tip = (0.22f + 0.2f * heat) * alpha * flick;
			FlameHands.softGlow(soft, pose, b, right, up, tip, ia * 1.3f, ia * (0.8f + 0.2f * heat), ia * (0.45f + 0.3f * heat));

			FlameHands.billboard(vc, pose, new Vector3f(b).sub(new Vector3f(d).mul(0.02f)), right, up,
					0.035f * alpha * flick, px, 1f, 0xF000F0, false);
		}
	}

	/** A soft strip along p0→p1 sampled at the centre column of the soft texture. */
	private static void softStrip(VertexConsumer vc, Matrix4f pose, Vector3f p0, Vector3f p1, Vector3f d, Vector3f fallback,
								  float w, float r, float g, float b) {
		Vector3f mid = new Vector3f(p0).add(p1).mul(0.5f);
		// Positions are camera-relative, so -mid points at the camera; crossing with the beam
		// gives a width axis facing the viewer.
		Vector3f side = new Vector3f(d).cross(new Vector3f(mid).negate());
		if (side.lengthSquared() < 1e-8f) side.set(fallback);
		side.normalize(w);
		// u stays at 0.5 while v runs 1 to 0 across the width, so the strip is sampled across the
		// soft texture's centre column.
		FlameHands.quad(vc, pose, p0.x - side.x, p0.y - side.y, p0.z - side.z, 0.5f, 1f,
				p1.x - side.x, p1.y - side.y, p1.z - side.z, 0.5f, 1f,
				p1.x + side.x, p1.y + side.y, p1.z + side.z, 0.5f, 0f,
				p0.x + side.x, p0.y + side.y, p0.z + side.z, 0.5f, 0f,
				r, g, b, 0xF000F0);
	}

	/** a camera-facing strip from p0 to p1 (perpendicular to the beam and the view). */
	private static void strip(VertexConsumer vc, Matrix4f pose, Vector3f p0, Vector3f p1, Vector3f d,
			Vector3f fallback, float w, TextureAtlasSprite sp, boolean soft, float r, float g, float b) {
		Vector3f mid = new Vector3f(p0).add(p1).mul(0.5f);
		Vector3f side = new Vector3f(d).cross(new Vector3f(mid).negate());
		// Looking straight along the beam makes the cross product vanish; the fallback is the
		// camera's right vector.
		if (side.lengthSquared() < 1e-8f) side.set(fallback); // looking along the beam: use the fallback axis
		side.normalize(w);
		// soft: sample the centre u only
		float u0 = soft ? (sp.getU0() + sp.getU1()) * 0.5f : sp.getU0();
		float u1 = soft ? u0 : sp.getU1();
		FlameHands.quad(vc, pose, p0.x - side.x, p0.y - side.y, p0.z - side.z, u0, sp.getV1(),
				p1.x - side.x, p1.y - side.y, p1.z - side.z, u1, sp.getV1(),
				p1.x + side.x, p1.y + side.y, p1.z + side.z, u1, sp.getV0(),
				p0.x + side.x, p0.y + side.y, p0.z + side.z, u0, sp.getV0(),
				r, g, b, 0xF000F0);
	}

	/** A looping sound that follows a moving position. Position, volume and
	 *  pitch are polled every tick; a null position or {@code done} fades it
	 *  out and stops it. */
	static final class LoopSound extends AbstractTickableSoundInstance {
		private final Supplier<Vec3> pos;
		private final Supplier<Float> vol, pitchS;
		boolean done;

		LoopSound(SoundEvent sound, Supplier<Vec3> pos, Supplier<Float> vol, Supplier<Float> pitch) {
			super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
			this.pos = pos;
			this.vol = vol;
			this.pitchS = pitch;
			this.looping = true;
			this.delay = 0;
			// Starts near silent and eases toward the supplied volume over the first ticks.
			this.volume = 0.05f;
			this.pitch = pitch.get();
			Vec3 p = pos.get();
			if (p != null) {
				this.x = p.x;
				this.y = p.y;
				this.z = p.z;
			}
		}

		@Override
		public boolean canStartSilent() {
			// Lets the sound start although its first volume is near zero.
			return true;
		}

		@Override
		public void tick() {
			Vec3 p = done ? null : pos.get();
			if (p == null) {
				// Halving per tick from 1.1 drops below 0.02 and stops after 6 ticks.
				volume *= 0.5f;
				if (volume < 0.02f) stop();
				return;
			}
			x = p.x;
			y = p.y;
			z = p.z;
			// ease toward the target volume instead of jumping
			volume += (vol.get() - volume) * 0.4f;
			pitch = pitchS.get();
		}
	}

}

package net.mcreator.u.fx.client;

import net.mcreator.u.fx.UFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * U's effects system — a small archetype library on top of vanilla Particle,
 * registered into the vanilla client ParticleEngine.
 *
 * <h2>The archetypes</h2>
 * Each registered type is a sprite set fed into FxParticle with its own
 * settings. Spawn any of them through the providers, or build them through
 * the archetype methods below.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class Fx {
	private Fx() {}

	// Frame counts of each sprite strip.
	private static final int PUFF_FRAMES = 6, GLOW_FRAMES = 4, SPARK_FRAMES = 4, STREAK_FRAMES = 3, RING_FRAMES = 4,
			RIBBON_FRAMES = 3, CRESCENT_FRAMES = 4;
	/**
	 * The flame strip holds 2 variants of 8 frames in one set of 16 sprites. Variant v starts at
	 * sprite v * 8.
	 */
	public static final int FLAME_FRAMES = 8, FLAME_VARIANTS = 2;
	public static final int JET_FRAMES = 4, BEAM_FRAMES = 4;
	/** The spirit-flame strip has the flame's layout: 2 variants of 8 frames in 16 sprites. */
	public static final int SPIRIT_FRAMES = 8, SPIRIT_VARIANTS = 2;
	public static final int WALL_FRAMES = 16, FUSE_FRAMES = 5, CHAR_FRAMES = 5, TRAIL_FRAMES = 8, CORE_FRAMES = 16,
			COMET_FRAMES = 16;

	/**
	 * These stay null until registerProviders runs its factories. The xSprite accessors
	 * dereference them directly, so calling one before ready() is true throws
	 * NullPointerException.
	 */
	private static SpriteSet // set on each registration
			puffSprites, glowSprites, sparkSprites, streakSprites, ringSprites, pixelSprites, ribbonSprites, crescentSprites,
			flameSprites,
			jetSprites, beamSprites, wallSprites, fuseSprites, charSprites, trailSprites, coreSprites, cometSprites,
			spiritSprites;

	/**
	 * Each factory stores its SpriteSet in a static field as a side effect, so the archetype and
	 * accessor methods can reach it. Every provider ignores the particle type argument.
	 */
	@SubscribeEvent
	public static void registerProviders(RegisterParticleProvidersEvent event) {
		// PUFF — cutout body.
		event.registerSpriteSet(UFx.PUFF.get(), sprites -> {
			puffSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, PUFF_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).size(0.50f, 0.70f).life(30).velocity(vx, vy, vz);
		});

		// GLOW — a short-lived fleck.
		event.registerSpriteSet(UFx.GLOW.get(), sprites -> {
			glowSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, GLOW_FRAMES)
					.size(0.60f, 1.00f).life(14).fade(0.1f, 0.6f).velocity(vx, vy, vz);
		});

		// SPARK — a small twinkling dot.
		event.registerSpriteSet(UFx.SPARK.get(), sprites -> {
			sparkSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, SPARK_FRAMES)
					.size(0.12f, 0.12f).life(20).twinkle(0.5f).velocity(vx, vy, vz);
		});

		// STREAK — STRETCH orientation draws it along its travel.
		event.registerSpriteSet(UFx.STREAK.get(), sprites -> {
			streakSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, STREAK_FRAMES)
					.shape(FxParticle.Shape.STRETCH).size(0.10f, 0.08f).life(12).velocity(vx, vy, vz);
		});

		// RING — a FLAT ring.
		event.registerSpriteSet(UFx.RING.get(), sprites -> {
			ringSprites = sprites;
			// RING, BEAM, WALL, FUSE, CHAR, TRAIL, CORE and COMET providers never pass vx, vy, vz
			// on, so the spawn velocity arguments have no effect for them.
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, RING_FRAMES)
					.shape(FxParticle.Shape.FLAT).size(0.30f, 4.00f).life(16).fade(0.0f, 0.5f);
		});

		// PIXEL — a single-frame dust mote.
		event.registerSpriteSet(UFx.PIXEL.get(), sprites -> {
			pixelSprites = sprites;
			// A frame count of 1 makes PIXEL a single static sprite.
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, 1)
					.size(0.05f, 0.05f).life(40).fade(0.20f, 0.5f).velocity(vx, vy, vz);
		});

		// RIBBON — a cutout body dragging a 10-tick trail.
		event.registerSpriteSet(UFx.RIBBON.get(), sprites -> {
			ribbonSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, RIBBON_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).trail(10).size(0.30f, 0.30f).life(20).velocity(vx, vy, vz);
		});

		// CRESCENT — a soft-blended crescent.
		event.registerSpriteSet(UFx.CRESCENT.get(), sprites -> {
			crescentSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, CRESCENT_FRAMES)
					.blend(FxParticle.Blend.SOFT).size(1.50f, 1.50f).life(20).velocity(vx, vy, vz);
		});

		// FLAME — always the first variant here; flame() rolls a random one.
		event.registerSpriteSet(UFx.FLAME.get(), sprites -> {
			flameSprites = sprites;
			// Starts at offset 0 of the 16-sprite flame set, so provider-spawned flames always use
			// the first variant.
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, FLAME_FRAMES)
					.variant(0, FLAME_VARIANTS * FLAME_FRAMES).blend(FxParticle.Blend.CUTOUT)
					.emissive(true).dissolveFrom(0.0f).fade(0.0f, 0.0f)
					.size(0.20f, 0.40f).life(18).velocity(vx, vy, vz);
		});

		// JET — STRETCH orientation, so it points where it travels.
		event.registerSpriteSet(UFx.JET.get(), sprites -> {
			jetSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, JET_FRAMES)
					.shape(FxParticle.Shape.STRETCH).blend(FxParticle.Blend.CUTOUT).emissive(true)
					.size(0.15f, 0.15f).life(10).velocity(vx, vy, vz);
		});

		// BEAM — a cutout, emissive bead.
		event.registerSpriteSet(UFx.BEAM.get(), sprites -> {
			beamSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, BEAM_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).emissive(true).size(0.10f, 0.10f).life(10);
		});

		// WALL — a cutout, emissive flame-wall slab.
		event.registerSpriteSet(UFx.WALL.get(), sprites -> {
			wallSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, WALL_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).emissive(true).size(0.50f, 0.50f).life(32);
		});
		// FUSE/CHAR — cutout surface marks.
		event.registerSpriteSet(UFx.FUSE.get(), sprites -> {
			fuseSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, FUSE_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).size(0.20f, 0.20f).life(20);
		});
		event.registerSpriteSet(UFx.CHAR.get(), sprites -> {
			charSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, CHAR_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).size(0.30f, 0.30f).life(20);
		});
		// TRAIL/CORE/COMET — cutout and emissive; CORE and COMET loop their frames.
		event.registerSpriteSet(UFx.TRAIL.get(), sprites -> {
			trailSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, TRAIL_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).emissive(true).size(0.30f, 0.30f).life(20);
		});
		event.registerSpriteSet(UFx.CORE.get(), sprites -> {
			coreSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, CORE_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).emissive(true).loop(2, CORE_FRAMES).size(0.50f, 0.50f).life(40);
		});
		event.registerSpriteSet(UFx.COMET.get(), sprites -> {
			cometSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, COMET_FRAMES)
					.blend(FxParticle.Blend.CUTOUT).emissive(true).loop(2, COMET_FRAMES).size(0.50f, 0.50f).life(40);
		});
		// SPIRIT — Solarion's spirit flame, built like FLAME: always the first variant here.
		event.registerSpriteSet(UFx.SPIRIT.get(), sprites -> {
			spiritSprites = sprites;
			return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, sprites, SPIRIT_FRAMES)
					.variant(0, SPIRIT_VARIANTS * SPIRIT_FRAMES).blend(FxParticle.Blend.CUTOUT)
					.emissive(true).dissolveFrom(0.0f).fade(0.0f, 0.0f)
					.size(0.20f, 0.07f).life(12).velocity(vx, vy, vz);
		});
	}

	// =====================================================================
	// ARCHETYPES
	// =====================================================================

	/** True once every sprite set has been registered. */
	public static boolean ready() {
		// Checks all 18 fields. Adding a sprite set means adding it here too.
		return puffSprites != null && glowSprites != null && sparkSprites != null && streakSprites != null
				&& ringSprites != null && pixelSprites != null && ribbonSprites != null && crescentSprites != null
				&& flameSprites != null && jetSprites != null && beamSprites != null
				&& wallSprites != null && fuseSprites != null && charSprites != null && trailSprites != null
				&& coreSprites != null && cometSprites != null && spiritSprites != null;
	}

	/** A cutout puff, randomly flipped, dissolving from 0.5 with no fade. */
	public static FxParticle puff(ClientLevel level, double x, double y, double z) {
		// The archetypes set only looks and skip size, life and velocity, so callers chain those
		// themselves.
		return new FxParticle(level, x, y, z, puffSprites, PUFF_FRAMES)
				.blend(FxParticle.Blend.CUTOUT).flip(level.random.nextBoolean()).dissolveFrom(0.5f).fade(0.0f, 0.0f);
	}

	/** A glow fleck dissolving from 0.55. */
	public static FxParticle glow(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, glowSprites, GLOW_FRAMES).dissolveFrom(0.55f);
	}

	/** A spark dot dissolving from 0.5. */
	public static FxParticle spark(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, sparkSprites, SPARK_FRAMES).dissolveFrom(0.5f);
	}

	/** A streak stretched along its travel, dissolving from 0.55. */
	public static FxParticle streak(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, streakSprites, STREAK_FRAMES).shape(FxParticle.Shape.STRETCH).dissolveFrom(0.55f);
	}

	/** A FLAT ring with a random yaw, dissolving from 0.4. */
	public static FxParticle ring(ClientLevel level, double x, double y, double z) {
		// 6.2832 is about 2π, so the yaw is uniform in [0, 2π).
		return new FxParticle(level, x, y, z, ringSprites, RING_FRAMES)
				.shape(FxParticle.Shape.FLAT).dissolveFrom(0.4f).yaw(level.random.nextFloat() * 6.2832f);
	}

	/** A single-frame dust mote. */
	public static FxParticle pixel(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, pixelSprites, 1);
	}

	/** A cutout body dragging a trail of trailTicks, dissolving from 0.6 with no fade. */
	public static FxParticle ribbon(ClientLevel level, double x, double y, double z, int trailTicks) {
		return new FxParticle(level, x, y, z, ribbonSprites, RIBBON_FRAMES)
				.blend(FxParticle.Blend.CUTOUT).trail(trailTicks).dissolveFrom(0.6f).fade(0.0f, 0.0f);
	}

	/** A soft-blended crescent dissolving from 0.7. */
	public static FxParticle crescent(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, crescentSprites, CRESCENT_FRAMES)
				.blend(FxParticle.Blend.SOFT).dissolveFrom(0.7f);
	}

	/** One flame body: cutout, emissive, randomly flipped, with no fade. Each body
	 * rolls one of the flame variants at birth. */
	public static FxParticle flame(ClientLevel level, double x, double y, double z) {
		// v is 0 or 1, so the offset passed to variant() is 0 or 8.
		int v = level.random.nextInt(FLAME_VARIANTS);
		return new FxParticle(level, x, y, z, flameSprites, FLAME_FRAMES)
				.variant(v * FLAME_FRAMES, FLAME_VARIANTS * FLAME_FRAMES).blend(FxParticle.Blend.CUTOUT).emissive(true)
				.flip(level.random.nextBoolean()).dissolveFrom(0.0f).fade(0.0f, 0.0f);
	}

	/** One spirit flame: the flame's form on the spirit strip, each body rolling one of its
	 * variants at birth. */
	public static FxParticle spirit(ClientLevel level, double x, double y, double z) {
		int v = level.random.nextInt(SPIRIT_VARIANTS);
		return new FxParticle(level, x, y, z, spiritSprites, SPIRIT_FRAMES)
				.variant(v * SPIRIT_FRAMES, SPIRIT_VARIANTS * SPIRIT_FRAMES).blend(FxParticle.Blend.CUTOUT).emissive(true)
				.flip(level.random.nextBoolean()).dissolveFrom(0.0f).fade(0.0f, 0.0f);
	}

	// =================================================================
	// SPRITE FRAME SOURCES — one frame of each strip, the frame index
	// wrapped into the strip's range.
	// =================================================================

	public static TextureAtlasSprite flameSprite(int variant, int frame) {
		// floorMod wraps negatives into range. For example, variant -1 gives 1 and frame -1 gives
		// 7, so the index is 1*8+7 = 15. The 15 is the set size minus one, so SpriteSet.get's
		// age*(size-1)/lifetime returns the index unchanged.
		return flameSprites.get(Math.floorMod(variant, FLAME_VARIANTS) * FLAME_FRAMES + Math.floorMod(frame, FLAME_FRAMES), 15);
	}

	public static TextureAtlasSprite spiritSprite(int variant, int frame) {
		// The same wrapping and direct index as flameSprite.
		return spiritSprites.get(Math.floorMod(variant, SPIRIT_VARIANTS) * SPIRIT_FRAMES + Math.floorMod(frame, SPIRIT_FRAMES), 15);
	}

	public static TextureAtlasSprite jetSprite(int frame) {
		// The second argument is the strip length minus one, so the frame maps straight to a
		// sprite index. This holds only while the set holds exactly JET_FRAMES sprites.
		return jetSprites.get(Math.floorMod(frame, JET_FRAMES), 3);
	}

	public static TextureAtlasSprite beamSprite(int frame) {
		return beamSprites.get(Math.floorMod(frame, BEAM_FRAMES), 3);
	}

	public static TextureAtlasSprite wallSprite(int frame) {
		return wallSprites.get(Math.floorMod(frame, WALL_FRAMES), 15);
	}

	public static TextureAtlasSprite fuseSprite(int frame) {
		// 4 is FUSE_FRAMES - 1, the same direct frame mapping.
		return fuseSprites.get(Math.floorMod(frame, FUSE_FRAMES), 4);
	}

	public static TextureAtlasSprite charSprite(int frame) {
		return charSprites.get(Math.floorMod(frame, CHAR_FRAMES), 4);
	}

	public static TextureAtlasSprite trailSprite(int frame) {
		// 7 is TRAIL_FRAMES - 1.
		return trailSprites.get(Math.floorMod(frame, TRAIL_FRAMES), 7);
	}

	public static TextureAtlasSprite cometSprite(int frame) {
		return cometSprites.get(Math.floorMod(frame, COMET_FRAMES), 15);
	}

	public static TextureAtlasSprite coreSprite(int frame) {
		return coreSprites.get(Math.floorMod(frame, CORE_FRAMES), 15);
	}

	public static TextureAtlasSprite pixelSprite() {
		// Age 0 over lifetime 1 always gives the first sprite.
		return pixelSprites.get(0, 1);
	}

	public static TextureAtlasSprite glowSprite(int frame) {
		return glowSprites.get(Math.floorMod(frame, GLOW_FRAMES), 3);
	}

	// =====================================================================
	// ROLES
	// =====================================================================

	/** A cutout dust grain with no fade. */
	public static FxParticle grain(ClientLevel level, double x, double y, double z) {
		return new FxParticle(level, x, y, z, pixelSprites, 1).blend(FxParticle.Blend.CUTOUT).fade(0.0f, 0.0f);
	}

	/** A block chip wearing the block's particle texture, with no fade. */
	public static FxParticle chip(ClientLevel level, double x, double y, double z, BlockState state) {
	// No sprite set is given here. The texture comes from terrain() below, so that call must come
	// before the particle is used.
	FxParticle p = new FxParticle(level, x, y, z, null, 1);

		// This is the block model's particle sprite for this exact state.
		p.terrain(Minecraft.getInstance().getBlockRenderer().getBlockModelShaper()
				.getParticleIcon(state));
		return p.fade(0.0f, 0.0f);
	}

	/** A cube chip of the block, limited to a sub-region of its particle texture,
	 * with a random value in [-0.25, 0.25) passed to cube(). */
	public static FxParticle block(ClientLevel level, double x, double y, double z, BlockState state, float subRegion) {
		FxParticle p = chip(level, x, y, z, state).subRegion(subRegion);

		// (r - 0.5) * 0.5 maps r in [0, 1) to [-0.25, 0.25).
		return p.cube((level.random.nextFloat() - 0.5f) * 0.5f);
	}

	// =====================================================================
	// DENSITY — how many particles belong at a point, from camera distance and
	// the particle quality option.
	// =====================================================================

	/** Fill factor for a world point at (x,z): 1 within fullRange of the camera,
	 *  falling linearly to 0.3 at maxRange, and 0 beyond it — scaled by the
	 *  particle setting (all 1, decreased 0.5, minimal 0.2). */
	public static float density(double x, double z, double fullRange, double maxRange) {
		Minecraft mc = Minecraft.getInstance();
		Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
		// Horizontal distance only. A camera high above the point still counts as distance 0.
		double d = Math.sqrt((cam.x - x) * (cam.x - x) + (cam.z - z) * (cam.z - z));
		// If fullRange >= maxRange, every d past fullRange has already returned here, so the
		// division below never divides by zero or by a negative span.
		if (d > maxRange) return 0.0f; // beyond maxRange nothing spawns
		// Falls from 1 to 0.3 across the band. For example, fullRange 16, maxRange 48 and d 32
		// give 1 - 16/32 * 0.7 = 0.65.
		float dist = d <= fullRange ? 1.0f : (float) (1.0 - (d - fullRange) / (maxRange - fullRange) * 0.7);
		ParticleStatus status = mc.options.particles().get();
		// Every status other than ALL and DECREASED, i.e. MINIMAL, gets 0.2.
		float opt = status == ParticleStatus.ALL ? 1.0f
				: (status == ParticleStatus.DECREASED ? 0.5f : 0.2f);
		// The result is in [0, 1]. For example, 0.65 at DECREASED gives 0.325.
		return dist * opt;
	}

	/** A fractional count to a whole one, the fraction as odds: 6.4 gives 7
	 *  with 40% odds, else 6. Zero or less gives 0. */
	public static int count(ClientLevel level, float n) {
		// NaN also ends up at 0. It fails this test, but (int) NaN is 0 and no float is below NaN.
		if (n <= 0.0f) return 0;
		// For positive n the cast truncates, which equals floor.
		int k = (int) n;

		// The expected result equals n. For example, 6.4 gives k = 6 and rounds up when the roll
		// is below 0.4.
		return level.random.nextFloat() < n - k ? k + 1 : k;
	}

	/** The map colour of the given block as RGB in 0..1, or a fallback gray
	 * when it has none. */
	public static float[] groundColor(ClientLevel level, BlockPos pos, BlockState state) {
		MapColor mc = state.getMapColor(level, pos);

		// A null map colour and a colour value of 0 both fall back to the gray below.
		int col = mc == null ? 0 : mc.col;

		if (col == 0) {
			return new float[] {0.58f, 0.52f, 0.44f};
		}

		// Unpacks 0xRRGGBB. For example, 0x7F3300 gives {0.498, 0.2, 0.0}.
		return new float[] {((col >> 16) & 0xFF) / 255.0f, ((col >> 8) & 0xFF) / 255.0f, (col & 0xFF) / 255.0f};
	}
}

package net.mcreator.u.fx.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Procedural, palette-quantized flare textures (pixel art): a 256² sun that
 * builds up and erupts, a thin animated flame ring, and an animated lava wall.
 *
 * Every written colour is one of four palette tones with the intensity carried
 * in ALPHA. Intensity is quantized into 4 levels and written with ordered
 * dithering plus per-cell hash flicker.
 */
@OnlyIn(Dist.CLIENT)
final class FlareTextures extends RenderType {

	/** Texture resolutions. */
	static final int SUN = 256, RING_W = 512, RING_H = 32, WALL_W = 256, WALL_H = 64;
	static final float K = 2f;

	/**
	 * Never instantiated. Extending RenderType only gives access to its protected shards such as
	 * LIGHTNING_TRANSPARENCY, NO_CULL, COLOR_WRITE and LIGHTMAP.
	 */
	private FlareTextures(String s, com.mojang.blaze3d.vertex.VertexFormat f, VertexFormat.Mode m, int b, boolean a, boolean c, Runnable x, Runnable y) {
		super(s, f, m, b, a, c, x, y);
	}

	private static final ResourceLocation SUN_ID =
			ResourceLocation.fromNamespaceAndPath("u_", "dynamic/solar_flare_sun");
	private static final ResourceLocation RING_ID =
			ResourceLocation.fromNamespaceAndPath("u_", "dynamic/solar_flare_ring");
	private static final ResourceLocation WALL_ID =
			ResourceLocation.fromNamespaceAndPath("u_", "dynamic/solar_flare_wall");
	private static DynamicTexture sunTex, ringTex, wallTex;
	private static RenderType sunType, ringType, wallType;
	private static DynamicTexture whiteTex;
	private static final ResourceLocation WHITE_ID =
			ResourceLocation.fromNamespaceAndPath("u_", "dynamic/solar_flare_white");
	private static final RenderStateShard.ShaderStateShard POS_TEX_COLOR =
			new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

	/**
	 * COLOR_WRITE leaves depth untouched, so overlapping additive quads never hide each other.
	 * NO_CULL keeps quads visible from both sides.
	 */
	private static RenderType type(String name, ResourceLocation tex) {
		return RenderType.create(
				name, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
				RenderType.CompositeState.builder()
						.setShaderState(POS_TEX_COLOR)
						.setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
						.setTransparencyState(LIGHTNING_TRANSPARENCY) // additive
						.setCullState(NO_CULL)
						.setWriteMaskState(COLOR_WRITE)
						.createCompositeState(false));
	}

	private static void ensure() {
		// sunTex is the only "already built" check for every field below, so all of them must be
		// assigned in this one call.
		if (sunTex != null) return;
		Minecraft mc = Minecraft.getInstance();
		sunTex = new DynamicTexture(SUN, SUN, true);
		ringTex = new DynamicTexture(RING_W, RING_H, true);
		wallTex = new DynamicTexture(WALL_W, WALL_H, true);
		mc.getTextureManager().register(SUN_ID, sunTex);
		mc.getTextureManager().register(RING_ID, ringTex);
		mc.getTextureManager().register(WALL_ID, wallTex);
		sunType = type("u_flare_sun", SUN_ID);
		ringType = type("u_flare_ring", RING_ID);
		wallType = type("u_flare_wall", WALL_ID);

		// Particle-format variants (with a 1×1 white texture), the scene copy
		// texture and the sky-masked variants.
		whiteTex = new DynamicTexture(1, 1, false);
		// An opaque white texel multiplies by 1, so the particle shader shows the vertex colour
		// alone.
		whiteTex.getPixels().setPixelRGBA(0, 0, 0xFFFFFFFF);
		whiteTex.upload();
		mc.getTextureManager().register(WHITE_ID, whiteTex);
		sunIris = particle("u_flare_sun_iris", SUN_ID);
		ringIris = particle("u_flare_ring_iris", RING_ID);
		whiteIris = particle("u_flare_white_iris", WHITE_ID);
		// Until maskSetup creates the scene target, getId returns 0, meaning no texture is bound.
		mc.getTextureManager().register(SCENE_ID, new SceneTexture());
		sunMasked = masked("u_flare_sun_masked", SUN_ID);
		ringMasked = masked("u_flare_ring_masked", RING_ID);
	}

	// ---- Iris-friendly particle variants ------------------------------------

	private static final RenderStateShard.ShaderStateShard PARTICLE =
			new RenderStateShard.ShaderStateShard(GameRenderer::getParticleShader);
	/** Sky mask shader; while null the masked getters return the plain types. */
	static ShaderInstance skyShader;

	/**
	 * The PARTICLE format carries a lightmap coordinate, hence the LIGHTMAP state the other
	 * variants lack.
	 */
	private static RenderType particle(String name, ResourceLocation tex) {
		return RenderType.create(
				name, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, 4096, false, false,
				RenderType.CompositeState.builder()
						.setShaderState(PARTICLE)
						.setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
						.setTransparencyState(LIGHTNING_TRANSPARENCY) // additive
						.setCullState(NO_CULL)
						.setLightmapState(LIGHTMAP)
						.setWriteMaskState(COLOR_WRITE)
						.createCompositeState(false));
	}

	private static RenderType sunIris, ringIris, whiteIris;

	// ---- sky-masked variants ------------------------------------------------

	static final Vector3f SUN_DIR = new Vector3f(0f, 1f, 0f);
	/** Copy of the main colour buffer, sampled by the sky shader. */
	private static TextureTarget scene;
	private static final ResourceLocation SCENE_ID =
			ResourceLocation.fromNamespaceAndPath("u_", "dynamic/solar_flare_scene");
	private static RenderType sunMasked, ringMasked;

	/** Exposes the scene copy's colour attachment under SCENE_ID. */
	private static final class SceneTexture extends AbstractTexture {
		@Override
		public void load(ResourceManager rm) {
		}

		@Override
		public int getId() {
			return scene == null ? 0 : scene.getColorTextureId();
		}

		/**
		 * The id belongs to the scene target, so doing nothing here keeps the texture manager from
		 * deleting it.
		 */
		@Override
		public void releaseId() {
		}
	}

	/** Copies the main framebuffer into the scene target and feeds the sky shader. */
	private static void maskSetup() {
		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.getMainRenderTarget();
		// The blit copies main 1:1 with GL_NEAREST, so the copy must follow main's size on every
		// call, for example after a window resize.
		if (scene == null) {
			scene = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
		} else if (scene.width != main.width || scene.height != main.height) {
			scene.resize(main.width, main.height, Minecraft.ON_OSX);
		}
		// GL_READ_FRAMEBUFFER / GL_DRAW_FRAMEBUFFER
		GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
		GlStateManager._glBindFramebuffer(36009, scene.frameBufferId);
		// GL_COLOR_BUFFER_BIT, GL_NEAREST
		GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0, scene.width, scene.height, 16384, 9728);
		// The blit left scene bound for drawing. Rebinding main sends the following quads back to
		// the screen, and false keeps the viewport.
		main.bindWrite(false);
		// Sampler 1 gets the scene copy, while sampler 0 stays the flare texture.
		RenderSystem.setShaderTexture(1, scene.getColorTextureId());
		if (skyShader != null) {
			skyShader.safeGetUniform("ScreenSize").set(main.width, main.height);
			skyShader.safeGetUniform("SunDir").set(SUN_DIR.x, SUN_DIR.y, SUN_DIR.z);
		}
	}

	private static final RenderStateShard.ShaderStateShard SKY_SHADER =
			new RenderStateShard.ShaderStateShard(() -> skyShader);

	private static RenderType masked(String name, ResourceLocation tex) {
		return RenderType.create(
				name, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
				RenderType.CompositeState.builder()
						.setShaderState(SKY_SHADER)
						.setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
						.setTransparencyState(LIGHTNING_TRANSPARENCY) // additive
						.setTexturingState(new RenderStateShard.TexturingStateShard("u_flare_scene", FlareTextures::maskSetup, () -> {
						}))
						.setCullState(NO_CULL)
						.setWriteMaskState(COLOR_WRITE)
						.createCompositeState(false));
	}

	/**
	 * The shader is checked on every call, so the masked types take over as soon as skyShader is
	 * set.
	 */
	static RenderType sunMasked() { ensure(); return skyShader != null ? sunMasked : sunType; }

	static RenderType ringMasked() { ensure(); return skyShader != null ? ringMasked : ringType; }

	static RenderType sunIris() { ensure(); return sunIris; }

	static RenderType ringIris() { ensure(); return ringIris; }

	static RenderType whiteIris() { ensure(); return whiteIris; }

	static RenderType sun() { ensure(); return sunType; }

	static RenderType ring() { ensure(); return ringType; }

	static RenderType wall() { ensure(); return wallType; }

	// ---- procedural pixels ----------------------------------------------------

	/**
	 * Fire palette as RGB, tones 0..3 from light to dark. RGB is constant per
	 * tone and only the ALPHA varies.
	 */
	private static final int[][] PAL = {
			{255, 214, 120}, {255, 164, 46}, {244, 106, 20}, {196, 54, 10}};

	/** One pixel (ABGR): palette tone with intensity 0..1 carried in ALPHA;
	 * near-zero intensity is fully transparent. */
	private static int px(int tone, float intensity) {
		// Exactly 0 means "nothing here", and add and plot skip such pixels. Negative intensities
		// also land here.
		if (intensity <= 0.004f)
			return 0;
		intensity = Math.min(1f, intensity);
		int[] c = PAL[Mth.clamp(tone, 0, 3)];
		// Red goes in the low byte. Alpha 255 makes the int negative, which the >>> in add reads
		// back correctly.
		return (((int) (intensity * 255f)) << 24) | (c[2] << 16) | (c[1] << 8) | c[0];
	}

	/** Adds two pixels: each colour is weighted by its alpha and summed, then
	 * the brightest channel is normalized to 255 and its magnitude goes to
	 * alpha (clamped). A negligible sum becomes transparent. */
	private static int add(int a, int b) {
		if (a == 0) return b;
		if (b == 0) return a;
		float aa = (a >>> 24) / 255f, ba = (b >>> 24) / 255f;
		float r = (a & 255) * aa + (b & 255) * ba;
		float g = ((a >> 8) & 255) * aa + ((b >> 8) & 255) * ba;
		float bl = ((a >> 16) & 255) * aa + ((b >> 16) & 255) * ba;
		float m = Math.max(r, Math.max(g, bl));
		// This also keeps the division below from dividing by m = 0.
		if (m <= 0.5f) // negligible sum is dropped
			return 0;
		// For example, tone 0 at alpha 255 plus tone 3 at alpha 128 gives r=353, g=241, b=125.
		// Alpha clamps to 255 and RGB scales by 255/353 to 255,174,90.
		float na = Math.min(255f, m);
		float f = 255f / m;
		return (((int) na) << 24) | (Math.min(255, (int) (bl * f)) << 16) | (Math.min(255, (int) (g * f)) << 8) | Math.min(255, (int) (r * f));
	}

	/** Integer hash noise in 0..1. */
	static float hash(int x, int y, int z) {
		// Products overflow and wrap under Java int arithmetic, which the mixing relies on. The
		// 24-bit mask makes both 0 and 1 reachable.
		int h = x * 374761393 + y * 668265263 + z * 1274126177;
		h = (h ^ (h >>> 13)) * 1274126177;
		return ((h ^ (h >>> 16)) & 0xFFFFFF) / (float) 0xFFFFFF;
	}

	/** 4×4 Bayer thresholds for ordered dithering. */
	private static final float[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

	private static boolean dither(int x, int y, float k) {
		// Thresholds run from 1/32 to 31/32, so k ≤ 1/32 never draws and k > 31/32 always does. x
		// & 3 also cycles correctly for negative coordinates.
		return k > (BAYER[((y & 3) * 4) + (x & 3)] + 0.5f) / 16f;
	}

	/** Quantize k (0 cool .. 1 hot) into tone indices 0(hot)..3(cool). */
	private static int step4(float k) {
		// A higher k gives a lighter tone. Callers that add 1 can reach 4, which px clamps to 3.
		return k > 0.75f ? 0 : k > 0.5f ? 1 : k > 0.25f ? 2 : 3;
	}

	/**
	 * The sun, per phase-elapsed {@code e}: a growing halo with edge sparks
	 * and prominences during the buildup, then a flash, an expanding
	 * shockwave with rays and a fading afterglow.
	 */
	static void paintSun(float e, int t, float core) {
		ensure();
		NativeImage img = sunTex.getPixels();
		if (img == null) return;
		// This must equal R in prominences.
		final int R = 600; // buildup length
		final float mid = SUN / 2f - 0.5f;
		// react rises toward 1 before e = 600 and drops to 0 at detonation. For example, e = 300
		// gives 0.5^1.5 ≈ 0.35.
		float react = e < R ? (float) Math.pow(e / R, 1.5f) : 0f;
		float contract = e < R ? smooth(R - 45, R, e) : 0f;
		float wake = smooth(0f, 120f, e);
		float s = e - R;
		float after = s >= 0 ? (float) Math.exp(-s / 160f) * (1f - smooth(120f, 390f, s)) : 0f;
		float flash = s >= 0 ? (float) Math.exp(-s / 30f) * smooth(-1f, 5f, s) : 0f;
		// The shock starts at the body edge and approaches core + 116.
		float shock = s >= 0 ? core + 116f * (1f - (float) Math.exp(-s / 9f)) : 0f;
		// Halo radius and strength: growing with the buildup, then the afterglow.
		float haloR = s < 0 ? (core + 2f * (2f + 26f * react)) * (1f - 0.5f * contract) : core + 2f * (2f + 16f * after);
		float haloK = s < 0 ? wake * (0.25f + 0.7f * react) * (1f - 0.3f * contract) : 0.55f * after;
		int frame = t / 2;
		// Flicker noise cell size.
		int cell = Math.max(1, SUN / 64);
		for (int y = 0; y < SUN; y++) {
			for (int x = 0; x < SUN; x++) {
				// Chebyshev distance makes every shape square. mid = 127.5 centres it between
				// texels, so d is at least 0.5.
				float d = Math.max(Math.abs(x - mid), Math.abs(y - mid));
				int c = 0;
				if (d > core - 0.5f && d < haloR) {
					float lv = 1f - (d - core) / Math.max(1f, haloR - core);
					// q is 0.25, 0.5, 0.75 or 1. Scaling by 3.99 instead of 4 maps q = 1 to tone 0
					// rather than -1.
					float q = (float) Math.ceil(lv * 4f) / 4f; // 4 steps
					float fl = 0.85f + 0.15f * hash(x / cell, y / cell, (frame));
					if (dither(x, y, 0.35f + 0.65f * lv))
						c = px(3 - (int) (q * 3.99f), haloK * q * fl);
				}
				// Buildup sparks around the edge, density rising with the buildup.
				if (s < 0 && d >= core - 2f && d < core + 5f && hash(x, y, frame) > 1f - (0.07f + 0.25f * react) * wake)
					c = add(c, px(1, 0.4f + 0.6f * react));
				// Body glows late in the buildup and while contracting.
				if (d < core - 0.5f && (react > 0.4f || contract > 0f))
					c = add(c, px(0, 0.25f * react + 0.9f * contract));
				// Detonation flash around the body.
				if (s >= 0 && d < core + 10f) {
					float lv = 1f - d / (core + 10f);
					if (dither(x, y, 0.4f + 0.6f * lv))
						c = add(c, px(step4(lv) + 1 /* one tone cooler */, flash * (0.5f + 0.5f * lv)));
				}
				// Every texel is overwritten here, so prominences and rays, which add onto
				// existing texels, must run after this loop.
				img.setPixelRGBA(x, y, c);
			}
		}
		// Prominence arcs off the edge, until shortly after detonation.
		if (s < 40) prominences(img, e, react * wake, core, mid);
		// The shockwave: expanding 16-spoke star rays.
		if (s >= 0 && s < 120) rays(img, s, shock, core, mid);
		sunTex.upload();
	}

	/** smoothstep remap helper. */
	private static float smooth(float a, float b, float x) {
		float u = Mth.clamp((x - a) / (b - a), 0f, 1f);
		return u * u * (3f - 2f * u);
	}

	/** Additive splat with bounds check. */
	private static void plot(NativeImage img, int x, int y, int c) {
		if (x < 0 || y < 0 || x >= SUN || y >= SUN || c == 0) return;
		img.setPixelRGBA(x, y, add(img.getPixelRGBA(x, y), c));
	}

	/**
	 * Off-limb prominence arcs: each is anchored on one side of the square
	 * body and bowed out as a half-ellipse, growing in and fading over its
	 * life. Some arcs lift off the surface late in their life.
	 */
	private static void prominences(NativeImage img, float e, float react, float core, float mid) {
		final int n = 34;
		final int R = 600;
		for (int i = 0; i < n; i++) {
			// Start times spread over the buildup.
			float start = R * (float) Math.pow(i / (float) n, 0.65) - 20f * hash(i, 1, 7);
			float dur = 45f + 50f * hash(i, 2, 7);
			float life = (e - start) / dur;
			if (life <= 0f || life >= 1f) continue;
			int side = (int) (hash(i, 3, 7) * 4f); // +x,-x,+y,-y
			// Tangential anchor offset and arc radius, which grows in over
			// the first part of its life.
			float off = (hash(i, 4, 7) - 0.5f) * 1.5f * core;
			float rad = 2f * (2f + 7f * hash(i, 5, 7)) * (0.6f + 0.8f * start / R) * smooth(0f, 0.45f, life);
			// About 30% of arcs lift away from the surface late in life.
			boolean erupt = hash(i, 6, 7) > 0.7f;
			// Lift grows from 0 at life 0.55 to 27 texels at life 1.
			float lift = erupt ? Math.max(0f, life - 0.55f) * 30f * 2f : 0f;
			// Amplitude: rises and falls over its life.
			float k = Mth.sin(life * (float) Math.PI) * (0.6f + 0.4f * react) * smooth(0f, 120f, e);
			// Outward normal by side (0:+x 1:-x 2:+y 3:-y).
			float nx = side == 0 ? 1f : side == 1 ? -1f : 0f, ny = side == 2 ? 1f : side == 3 ? -1f : 0f;
			float tx = -ny, ty = nx; // tangent
			float cx = mid + nx * core + tx * off + nx * lift, cy = mid + ny * core + ty * off + ny * lift;
			// At least 6 steps keeps small arcs connected.
			int steps = Math.max(6, (int) (rad * 5f));
			for (int j = 0; j <= steps; j++) {
				float a = (float) Math.PI * j / steps; // half-ellipse out
				float px = cx + tx * Mth.cos(a) * rad + nx * Mth.sin(a) * rad;
				float py = cy + ty * Mth.cos(a) * rad + ny * Mth.sin(a) * rad;
				// Apex in tone 1, legs in tone 2.
				int tone = Mth.sin(a) > 0.8f ? 1 : 2;
				plot(img, Math.round(px), Math.round(py), px(tone, k));
				if (rad > 10f) // darker outer fringe on large arcs
					plot(img, Math.round(px + nx), Math.round(py + ny), px(3, k * 0.7f));
			}
		}
	}

	private static void rays(NativeImage img, float s, float shock, float core, float mid) {
		// Brightest at birth, gone by s = 120.
		float fade = 1f - smooth(50f, 120f, s);
		for (int i = 0; i < 16; i++) {
			double ang = 2 * Math.PI * i / 16.0;
			float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang);
			float len = shock * (i % 2 == 0 ? 1f : 0.7f) * (0.8f + 0.4f * hash(i, 9, 3));
			// Rays start outside the body, and their inner half empties as the shock grows.
			for (int k = (int) Math.max(core, shock * 0.5f); k < len; k++) {
				// Sparse texels, pattern stepping with time.
				if (hash(i, k / 2, (int) s / 3) < 0.25f) continue;
				float lv = 1f - k / Math.max(1f, len);
				plot(img, Math.round(mid + dx * k), Math.round(mid + dy * k),
						px(step4(lv), fade * (0.4f + 0.6f * lv)));
			}
		}
	}

	/** Direct pixel access to the sun and ring textures. */
	static NativeImage sunPixels() { ensure(); return sunTex.getPixels(); }

	/**
	 * These return the live images. Changes reach the GPU only at the next upload, which the paint
	 * methods perform.
	 */
	static NativeImage ringPixels() { ensure(); return ringTex.getPixels(); }

	/**
	 * The ring: a flame band with a jagged, flickering crown, a dithered body
	 * that brightens toward the crown, and sparks along the crown.
	 */
	static void paintRing(int t) {
		ensure();
		NativeImage img = ringTex.getPixels();
		if (img == null) return;
		int frame = t / 2;
		for (int u = 0; u < RING_W; u++) {
			// jit is 0..5 per 4-column group and changes every 6 ticks (frame / 3 with frame = t /
			// 2).
			int jit = (int) (hash(u >> 2, 0, frame / 3) * 5.99f);
			// edge is at least 26, so the lv division never divides by zero. Rows above edge stay
			// transparent.
			int edge = RING_H - 1 - jit; // crown jaggedness
			for (int v = 0; v < RING_H; v++) { // v: 0 = base, edge = crown
				int c = 0;
				if (v <= edge) {
					float lv = (float) v / edge; // 1 at crown, 0 at base
					float k = lv * lv;
					if (dither(u, v, k)) {
						// The top two rows are forced to the lightest tone. Sparks below replace
						// the pixel rather than add to it.
						int tone = v >= edge - 1 ? 0 : step4(lv);
						c = px(tone, 0.35f + 0.65f * lv);
					}
					// Sparks near the crown.
					if (v >= edge - 3 && hash(u, v, frame) > 0.85f)
						c = px(0, 1f);
				}
				img.setPixelRGBA(u, v, c);
			}
		}
		ringTex.upload();
	}

	/**
	 * The lava wall: noisy column streams fading toward the top and softened
	 * at both sides, with sparks travelling along each column.
	 */
	static void paintWall(int t) {
		ensure();
		NativeImage img = wallTex.getPixels();
		if (img == null) return;
		for (int u = 0; u < WALL_W; u++) {
			// Column streams at three rates.
			float n = 0.45f * hash(u >> 4, 1, t / 20)
					+ 0.3f * hash(u >> 2, 2, t / 10)
					+ 0.25f * hash(u, 3, t / 4);
			// Soft fade toward both side edges.
			float side = Math.min(1f, Math.min(u, WALL_W - 1 - u) / 48f);
			for (int v = 0; v < WALL_H; v++) { // v = 0 at the bottom row
				float h = v / (float) (WALL_H - 1);
				// side reaches 1 at 48 texels from each edge; for example, u = 24 gives 0.5. The
				// top row keeps 15% of n.
				float k = n * (1f - h * 0.85f) * side;
				int c = 0;
				if (dither(u, v, k))
					c = px(step4(k) + (h > 0.6f ? 1 : 0), 0.45f + 0.55f * k);
				// Sparks: two-texel drops moving along each column on its own lane.
				int lane = (int) (hash(u, 5, 0) * 1000f);
				// sparkV cycles through 0..87 but only 0..63 are on the texture, which leaves a
				// gap between drops. lane offsets each column's phase.
				int sparkV = ((t * 2 + lane) % 88);
				// A new hash per cycle decides whether that drop shows, in about 40% of cycles.
				if (v == sparkV || v == sparkV - 1)
					if (hash(u, 6, (t * 2 + lane) / 88) > 0.6f) c = add(c, px(0, 0.8f * side));
				// Image row 0 is the top, so v = 0 lands on the bottom row.
				img.setPixelRGBA(u, WALL_H - 1 - v, c);
			}
		}
		wallTex.upload();
	}
}

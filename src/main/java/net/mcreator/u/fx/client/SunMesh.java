/*
 * Draws a flaming sphere and fire jets into a caller-supplied vertex consumer, using
 * camera-relative positions because near-camera culling measures distance from the origin. The
 * static initializer builds a unit icosphere once. `draw` first calls `body`, which displaces
 * every sphere vertex with scrolling value noise and a bulge toward the tail, storing positions
 * and brightness in shared static scratch arrays that `near` reads back. It then emits
 * lava-textured triangles and calls `tongues`, which lays out hashed, periodically re-rolled fire
 * sprites through `fireCross`. `stream` reuses `fireCross` to chain blades between two points.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Hot "sun" head: an icosphere whose corners are displaced by time-shifted value noise and
 * bulged along the tail direction, textured per face with a small window of the lava sprite.
 * Vertex brightness depends on the angle between the surface direction and the view vector.
 * Tongues are fire quad-sprites (RenderType.text) anchored on the head, leaning along the tail. */
@OnlyIn(Dist.CLIENT)
final class SunMesh {
	private SunMesh() {
	}

	// ==================== icosphere ====================
	private static final float[] SV;
	/**
	 * SF holds three vertex indices per triangle into SV, which stores x, y, z for each
	 * unit-length vertex.
	 */
	private static final int[] SF;

	static {
		List<float[]> v = new ArrayList<>();
		// Golden ratio; the twelve points (±1, ±t, 0) and their cyclic permutations are the
		// corners of a regular icosahedron, normalized onto the unit sphere below.
		float t = (1f + (float) Math.sqrt(5f)) / 2f;
		float[][] base = {{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0}, {0, -1, t}, {0, 1, t}, {0, -1, -t},
				{0, 1, -t}, {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}};
		for (float[] p : base)
			v.add(unit(p[0], p[1], p[2]));
		int[][] f = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4}, {11, 10, 2},
				{10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11},
				{6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
		List<int[]> faces = new ArrayList<>(List.of(f));
		for (int level = 0; level < 3; level++) { // 1280 faces after three subdivisions
			// Each level splits every triangle into four, so faces go 20, 80, 320, 1280 and
			// vertices 12, 42, 162, 642; the per-level cache makes an edge shared by two faces get
			// one midpoint vertex instead of a duplicate.
			Map<Long, Integer> cache = new HashMap<>();
			List<int[]> nf = new ArrayList<>();
			for (int[] fa : faces) {
				int a = mid(v, cache, fa[0], fa[1]);
				int b = mid(v, cache, fa[1], fa[2]);
				int c = mid(v, cache, fa[2], fa[0]);
				nf.add(new int[]{fa[0], a, c});
				nf.add(new int[]{fa[1], b, a});
				nf.add(new int[]{fa[2], c, b});
				// The three corner triangles plus the central one keep the parent's winding order.
				nf.add(new int[]{a, b, c});
			}
			faces = nf;
		}
		// Flattens the lists into packed arrays so the per-frame loops index them without boxing.
		SV = new float[v.size() * 3];
		for (int i = 0; i < v.size(); i++) {
			SV[i * 3] = v.get(i)[0];
			SV[i * 3 + 1] = v.get(i)[1];
			SV[i * 3 + 2] = v.get(i)[2];
		}
		SF = new int[faces.size() * 3];
		for (int i = 0; i < faces.size(); i++) {
			SF[i * 3] = faces.get(i)[0];
			SF[i * 3 + 1] = faces.get(i)[1];
			SF[i * 3 + 2] = faces.get(i)[2];
		}
	}

	private static float[] unit(float x, float y, float z) {
		float l = Mth.sqrt(x * x + y * y + z * z);
		return new float[]{x / l, y / l, z / l};
	}

	private static int mid(List<float[]> v, Map<Long, Integer> cache, int a, int b) {
		// Orders the pair so edge (a, b) and edge (b, a) map to the same key: smaller index in the
		// high 32 bits, larger in the low bits.
		long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
		Integer got = cache.get(key);
		if (got != null)
			return got;
		float[] p = v.get(a), q = v.get(b);
		// The midpoint of two unit vectors lies inside the sphere, so it is pushed back out to
		// radius one.
		v.add(unit((p[0] + q[0]) * .5f, (p[1] + q[1]) * .5f, (p[2] + q[2]) * .5f));
		cache.put(key, v.size() - 1);
		return v.size() - 1;
	}

	// ==================== noise ====================
	private static float hash3(int x, int y, int z) {
		// Mixes the lattice coordinates with wrapping int arithmetic and keeps 16 bits, so the
		// result lies in [0, 1].
		int h = x * 374761393 + y * 668265263 + z * 1442695041;
		h = (h ^ (h >>> 13)) * 1274126177;
		return ((h ^ (h >>> 16)) & 0xffff) / 65535f;
	}

	private static float noise3(float x, float y, float z) {
		// Value noise: hashes the eight lattice corners around the point and blends them
		// trilinearly, giving a smooth result in [0, 1].
		int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
		float fx = x - ix, fy = y - iy, fz = z - iz;
		// Smoothstep fade, so the slope is zero at each lattice cell boundary and cells join
		// without creases.
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		fz = fz * fz * (3 - 2 * fz);
		float x00 = Mth.lerp(fz, hash3(ix, iy, iz), hash3(ix, iy, iz + 1));
		float x01 = Mth.lerp(fz, hash3(ix, iy + 1, iz), hash3(ix, iy + 1, iz + 1));
		float x10 = Mth.lerp(fz, hash3(ix + 1, iy, iz), hash3(ix + 1, iy, iz + 1));
		float x11 = Mth.lerp(fz, hash3(ix + 1, iy + 1, iz), hash3(ix + 1, iy + 1, iz + 1));
		return Mth.lerp(fx, Mth.lerp(fy, x00, x01), Mth.lerp(fy, x10, x11));
	}

	private static float h32(int a, int b, int c) {
		int n = a * 73856093 ^ b * 19349663 ^ c * 83492791;
		n = (n ^ (n >>> 13)) * 1274126177;
		// Keeps 24 bits, giving a value in [0, 1] that the jets use for their per-lap random
		// choices.
		return ((n ^ (n >>> 16)) & 0xffffff) / (float) 0xffffff;
	}

	// ==================== hot magic palette (gradient) ====================
	private static final float[] PAL_T = {0f, .22f, .42f, .6f, .78f, .92f, 1f};
	private static final float[][] PAL = {{110, 22, 12}, {196, 52, 18}, {240, 108, 28}, {255, 168, 48},
			{255, 220, 108}, {255, 248, 222}, {255, 255, 244}};

	private static void color(float h, float[] out) {
		h = Mth.clamp(h, 0f, 1f);
		for (int i = 0; i < PAL_T.length - 1; i++)
			if (h <= PAL_T[i + 1]) {
				float t = (h - PAL_T[i]) / (PAL_T[i + 1] - PAL_T[i]);
				out[0] = Mth.lerp(t, PAL[i][0], PAL[i + 1][0]) / 255f;
				out[1] = Mth.lerp(t, PAL[i][1], PAL[i + 1][1]) / 255f;
				out[2] = Mth.lerp(t, PAL[i][2], PAL[i + 1][2]) / 255f;
				return;
			}
		out[0] = out[1] = 1f;
		out[2] = .96f;
	}

	// ==================== textured body ====================
	private static final float NEAR2 = .36f; // squared distance from the camera below which geometry is culled

	private static RenderType type;

	/**
	 * Created on first call and cached; callers need it to obtain the consumer that `draw` and
	 * `stream` write into.
	 */
	static RenderType type() {
		if (type == null)
			type = RenderType.text(TextureAtlas.LOCATION_BLOCKS);
		return type;
	}

	private static TextureAtlasSprite sprite(ResourceLocation id) {
		// Looked up from the block atlas on every call, so a reloaded atlas is picked up.
		return Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id);
	}

	private static final ResourceLocation LAVA = ResourceLocation.withDefaultNamespace("block/lava_still");
	private static final ResourceLocation FIRE_0 = ResourceLocation.withDefaultNamespace("block/fire_0");
	private static final ResourceLocation FIRE_1 = ResourceLocation.withDefaultNamespace("block/fire_1");

	/**
	 * `fl` scales bulge, jet count and jet length from its low end at 0 to its high end at 1;
	 * `tail` is used as a unit direction.
	 */
	static void draw(Matrix4f pose, VertexConsumer vc, Vector3f c, Vec3 tail, float fl, float rad, float time,
			int seed) {
		if (rad <= .01f)
			return; // nothing to draw for a vanishing head
		float tx = (float) tail.x, ty = (float) tail.y, tz = (float) tail.z;
		body(pose, vc, c, tx, ty, tz, fl, rad, time, seed);
		tongues(pose, vc, c, tx, ty, tz, fl, rad, time, seed);
	}

	/**
	 * Scratch buffers shared by every call; `body` overwrites them each time and grows them only
	 * when the mesh has more vertices than they hold.
	 */
	private static float[] px, py, pz, pl;

	private static void body(Matrix4f pose, VertexConsumer vc, Vector3f c, float tx, float ty, float tz, float fl,
			float rad, float time, int seed) {
		int nv = SV.length / 3;
		if (px == null || px.length < nv) {
			px = new float[nv];
			py = new float[nv];
			pz = new float[nv];
			pl = new float[nv];
		}
		// For example fl = 0.5 gives 0.3, so a vertex pointing straight down the tail (a = 1)
		// grows by 30 percent of the radius.
		float bulge = Mth.lerp(fl, .15f, .45f);
		float so = (seed & 0xff) * .37f; // per-head offset so salted copies decorrelate
		for (int i = 0; i < nv; i++) {
			float dx = SV[i * 3], dy = SV[i * 3 + 1], dz = SV[i * 3 + 2];
			// Two noise octaves scroll along y over time; adding `so` to a different axis in each
			// shifts the pattern per seed.
			float n1 = noise3(dx * 2.2f + 3.1f + so, dy * 2.2f - time * .04f, dz * 2.2f + 7.7f);
			float n2 = noise3(dx * 4.6f + 11.3f, dy * 4.6f - time * .09f, dz * 4.6f + 5.1f + so);
			float along = dx * tx + dy * ty + dz * tz;
			float a = Math.max(0f, along);
			// Noise moves the radius by up to ±8 and ±4 percent; with both at 0.5 and a = 1, fl =
			// 0.5, r = 1.3 · rad.
			float r = rad * (1f + (n1 - .5f) * .16f + (n2 - .5f) * .08f + bulge * a * a);
			float x = c.x + dx * r, y = c.y + dy * r, z = c.z + dz * r;
			px[i] = x;
			py[i] = y;
			pz[i] = z;
			// brightness from the angle between the surface direction and the view vector
			float il = Mth.invSqrt(x * x + y * y + z * z);
			// Since the camera sits at the origin, (x, y, z) is the view vector to this vertex.
			float fres = Math.abs((dx * x + dy * y + dz * z) * il); // |cos(angle incl. displacement)|
			// Head-on vertices (fres = 1) reach 1.0 and silhouette vertices (fres = 0) fall to
			// 0.72; the last term lifts vertices facing away from the tail when fl is high.
			pl[i] = Math.min(1f, .72f + .28f * Mth.sqrt(fres) + fl * .1f * Math.max(0f, -along));
		}
		TextureAtlasSprite sp = sprite(LAVA);
		// For example rad = 2 gives 0.28 of the sprite's width and height per face.
		float frac = Mth.clamp(rad * .14f, .08f, 1f); // size of the per-face window into the sprite
		for (int f = 0; f < SF.length; f += 3) {
			int a = SF[f], b = SF[f + 1], d = SF[f + 2];
			// One vertex within 0.6 units of the camera drops the whole face.
			if (near(a) || near(b) || near(d))
				continue; // face touches the camera
			// deterministic per-face offset of the lava window
			int h = f * 2654435 + seed ^ (f >>> 3);
			// The low 10 bits pick the u offset and the next 10 bits pick v, each scaled into [0,
			// 1 − frac] so the window ends inside the sprite.
			float ou = (h & 1023) / 1023f * (1f - frac);
			float ov = ((h >>> 10) & 1023) / 1023f * (1f - frac);
			float u0 = sp.getU(ou), u1 = sp.getU(ou + frac), um = sp.getU(ou + frac * .5f);
			float v0 = sp.getV(ov), v1 = sp.getV(ov + frac);
			// triangle as a degenerate quad, emitted in both windings
			vert(vc, pose, px[a], py[a], pz[a], pl[a], 1f, u0, v1);
			vert(vc, pose, px[b], py[b], pz[b], pl[b], 1f, u1, v1);
			vert(vc, pose, px[d], py[d], pz[d], pl[d], 1f, um, v0);
			vert(vc, pose, px[d], py[d], pz[d], pl[d], 1f, um, v0);
			vert(vc, pose, px[d], py[d], pz[d], pl[d], 1f, um, v0);
			vert(vc, pose, px[d], py[d], pz[d], pl[d], 1f, um, v0);
			vert(vc, pose, px[b], py[b], pz[b], pl[b], 1f, u1, v1);
			vert(vc, pose, px[a], py[a], pz[a], pl[a], 1f, u0, v1);
		}
	}

	/**
	 * Reads positions written by the current `body` call, so it is only meaningful after that loop
	 * has run.
	 */
	private static boolean near(int i) {
		return px[i] * px[i] + py[i] * py[i] + pz[i] * pz[i] < NEAR2;
	}

	private static void vert(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float bright, float a,
			float u, float v) {
		// Colour is a grey brightness multiplied into the texture, with fixed light and an up
		// normal, so `bright` is the only shading.
		vc.addVertex(pose, x, y, z).setColor(bright, bright, bright, a).setUv(u, v).setOverlay(
				OverlayTexture.NO_OVERLAY)
				.setLight(0x00F000F0).setNormal(0f, 1f, 0f);
	}

	// ==================== body jets ====================
	private static void tongues(Matrix4f pose, VertexConsumer vc, Vector3f c, float tx, float ty, float tz,
			float fl, float rad, float time, int seed) {
		Vector3f tl = new Vector3f(tx, ty, tz);
		TextureAtlasSprite f0 = sprite(FIRE_0), f1 = sprite(FIRE_1);
		// 12 jets at fl = 0 up to 18 at fl = 1; fl = 0.5 rounds to 15.
		int k = Math.round(Mth.lerp(fl, 12f, 18f));
		for (int j = 0; j < k; j++) {
			// Lifetimes of 20, 25, 30 and 35 time units cycle by jet index.
			float life = 20f + j % 4 * 5f;
			float cyc = time / life + j * .618f;
			// `lap` changes once per lifetime, re-rolling direction, length, width and spin, while
			// `ph` runs 0 to 1 within the lap.
			int lap = Mth.floor(cyc);
			float ph = cyc - lap;
			int hs = seed * 31 + j; // per-head salt -> salted copies don't sync
			Vector3f dirb = new Vector3f(h32(hs, lap, 0) * 2f - 1f, h32(hs, lap, 1) * 2f - 1f,
					h32(hs, lap, 2) * 2f - 1f);
			// A near-zero random vector cannot be normalized, so the tail direction takes its
			// place.
			if (dirb.lengthSquared() < 1e-4f)
				dirb.set(tl);
			// Adding the scaled tail direction leans every jet toward the tail, more strongly as
			// fl grows.
			dirb.normalize().add(new Vector3f(tl).mul(Mth.lerp(fl, .9f, 1.25f))).normalize();
			// Rises from 0 at the start of a lap to 1 at mid-lap and back; for example ph = 0.25
			// gives about 0.81.
			float env = (float) Math.pow(Mth.sin((float) Math.PI * ph), .6f);
			float len = rad * (.8f + .7f * h32(hs, lap, 7)) * env * Mth.lerp(fl, 1f, 2.2f) + .05f;
			float wid = rad * (.42f + .18f * h32(hs, lap, 9)) * (.6f + .4f * env) + .03f;
			// The blade axis leans further toward the tail than the root direction does.
			Vector3f axis = new Vector3f(dirb).lerp(tl, Mth.lerp(fl, .55f, .85f)).normalize();
			Vector3f root = new Vector3f(dirb).mul(rad * .7f).add(c);
			if (j == 0) { // first jet: core flame straight along the tail
				axis.set(tl);
				root.set(tl).mul(rad * .35f).add(c);
				len = rad * Mth.lerp(fl, 1.35f, 2.8f);
				wid = rad * Mth.lerp(fl, .9f, 1.05f);
			}
			float spin = h32(hs, lap, 4) * (float) Math.PI;
			// Alternates the two fire frames by jet parity and offsets time so neighbouring jets
			// sway out of step.
			fireCross(pose, vc, root, axis, len, wid, spin, (j & 1) == 0 ? f0 : f1, time + j * 7f);
		}
	}

	/** A 2-blade fire quad-sprite along `axis` with a swaying tip. */
	private static void fireCross(Matrix4f pose, VertexConsumer vc, Vector3f root, Vector3f axis, float len, float wid,
			float spin, TextureAtlasSprite sp, float time) {
		// The helper axis is chosen far from `axis` so the cross product never collapses, giving
		// an orthonormal frame e1, e2 around a unit axis.
		Vector3f ref = Math.abs(axis.y) < .9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
		Vector3f e1 = new Vector3f(axis).cross(ref).normalize();
		Vector3f e2 = new Vector3f(axis).cross(e1).normalize();
		float cs = Mth.cos(spin), sn = Mth.sin(spin);
		// Rotating the frame by `spin` gives two perpendicular blade directions, so the two blades
		// form a cross seen from any side.
		Vector3f s1 = new Vector3f(e1).mul(cs).add(new Vector3f(e2).mul(sn));
		Vector3f s2 = new Vector3f(e2).mul(cs).sub(new Vector3f(e1).mul(sn));
		Vector3f sway = new Vector3f(s1).mul(Mth.sin(time * .35f) * wid * .18f)
				.add(new Vector3f(s2).mul(Mth.cos(time * .29f) * wid * .18f)); // flicker: tip sway
		Vector3f top = new Vector3f(axis).mul(len).add(root).add(sway);
		float hw = wid * .5f;
		for (int p = 0; p < 2; p++) { // blades
			Vector3f s = p == 0 ? s1 : s2;
			float ax = s.x * hw, ay = s.y * hw, az = s.z * hw;
			float x0 = root.x - ax, y0 = root.y - ay, z0 = root.z - az;
			float x1 = root.x + ax, y1 = root.y + ay, z1 = root.z + az;
			float x2 = top.x + ax, y2 = top.y + ay, z2 = top.z + az;
			float x3 = top.x - ax, y3 = top.y - ay, z3 = top.z - az;
			// Only the root-left and tip-right corners are tested, so a blade is dropped only when
			// both lie within 0.6 units of the camera.
			if (x0 * x0 + y0 * y0 + z0 * z0 < NEAR2 && x2 * x2 + y2 * y2 + z2 * z2 < NEAR2)
				continue; // both root and tip corners at the camera
			// Each blade shows the whole sprite, bottom edge at the root and top edge at the tip.
			float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
			vert(vc, pose, x0, y0, z0, 1f, 1f, u0, v1);
			vert(vc, pose, x1, y1, z1, 1f, 1f, u1, v1);
			vert(vc, pose, x2, y2, z2, 1f, 1f, u1, v0);
			vert(vc, pose, x3, y3, z3, 1f, 1f, u0, v0);
			vert(vc, pose, x3, y3, z3, 1f, 1f, u0, v0);
			vert(vc, pose, x2, y2, z2, 1f, 1f, u1, v0);
			vert(vc, pose, x1, y1, z1, 1f, 1f, u1, v1);
			vert(vc, pose, x0, y0, z0, 1f, 1f, u0, v1);
		}
	}

	/** Flame stream from a to b: blades evenly spaced along the chord with lerped width,
	 * so it reads as one connected, possibly tapered jet. */
	static void stream(Matrix4f pose, VertexConsumer vc, Vector3f a, Vector3f b, float w0, float w1, float time,
			int seed) {
		Vector3f d = new Vector3f(b).sub(a);
		float len = d.length();
		if (len < .05f)
			return;
		d.div(len);
		TextureAtlasSprite f0 = sprite(FIRE_0), f1 = sprite(FIRE_1);
		// For example len = 3, w0 = 0.5, w1 = 0.3 gives ceil(3.75) = 4 blades of segment 0.75,
		// each 1.0125 long so it overlaps the next.
		int n = Mth.clamp(Mth.ceil(len / Math.max(.35f, w0 + w1)), 1, 10);
		float seg = len / n;
		for (int i = 0; i < n; i++) {
			float s = (i + .5f) / n;
			Vector3f root = new Vector3f(d).mul(seg * i).add(a);
			float w = Mth.lerp(s, w0, w1) * 2f;
			// Addition binds tighter than &, so the frame choice alternates on the parity of i +
			// seed.
			fireCross(pose, vc, root, d, seg * 1.35f, w, i * 1.1f + seed, (i + seed & 1) == 0 ? f0 : f1,
					time + i * 3f);
		}
	}
}

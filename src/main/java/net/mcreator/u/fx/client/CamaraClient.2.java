package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {
	/** Vínculo con una entidad: ranura, id, punto de anclaje, instante y la entidad si se conoce. */
	record Link(int slot, int entityId, Vec3 at, long time, Entity entity) {}

	private static final RandomSource RND = RandomSource.create();


	// Forma que sigue al dueño: cuatro strands que suben por el hombro y se enroscan en espiral.
	static final class JForm extends Growth {
		final int owner;

		float endAt = -1;
		final Vector3f[] poly = CamaraRig.arr(40);

		JForm(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
			super(id, pos, dir);
			// The owner entity id travels in dir.x and is rounded back to an int.
			owner = (int) Math.round(dir.x);

			for (int i = 0; i < 4; i++) {
				CamaraRig.Strand s = new CamaraRig.Strand(r, 20, 0.2f, 0.12f, 0.05f, i % 2 == 0 ? 0 : 1);
				s.kink = 0.05f;
				s.curl = 0.35f;
				s.k1 = 160;
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			if (st == 0 && endAt < 0) endAt = level.getGameTime() - born;
		}

		private final Vector3f B = new Vector3f(); private final Vector3f S = new Vector3f(); private final Vector3f H = new Vector3f();
		private final Vector3f AX = new Vector3f(); private final Vector3f RR = new Vector3f(); private final Vector3f SIDE = new Vector3f(); private final Vector3f UPV = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			Entity e = level.getEntity(owner);
			// The form ends on the first update after state 0, after 30 ticks of age, or once the
			// owner is gone or removed.
			if (e == null || e.isRemoved() || endAt >= 0 || a > 30) return false;
			ownerFrame(this, e, pt);

			float g = CamaraRig.sm(a / 10f);

			B.set(-0.12f, 1.42f, -0.22f);
			S.set(-0.40f, 1.78f, -0.08f);
			H.set(-0.42f, 2.05f, -0.30f);
			AX.set(0, 0.12f, 1).normalize();
			RR.set(H).fma(-1.1f, AX);
			SIDE.set(1, 0, 0);
			UPV.set(AX).cross(SIDE).normalize();

			for (int i = 0; i < strands.size(); i++) {
				CamaraRig.Strand s = strands.get(i);

				// Points 0 to 11 form a quadratic Bezier from B through S to RR, and q = 11 gives
				// u = 1, so point 11 is exactly RR.
				for (int q = 0; q < 12; q++) {
					float u = q / 11f;
					float iu = 1 - u;
					poly[q].set(iu * iu * B.x + 2 * iu * u * S.x + u * u * RR.x,
							iu * iu * B.y + 2 * iu * u * S.y + u * u * RR.y,
							iu * iu * B.z + 2 * iu * u * S.z + u * u * RR.z);
				}

				// Points 12 to 39 spiral three turns along AX from RR, with u running from 1/28 to
				// 1. Each strand is offset a quarter turn, so the four strands are evenly spaced.
				// The radius shrinks from 0.08 to 0.024.
				for (int q = 12; q < 40; q++) {
					float u = (q - 11) / 28f;
					float ang = i * (float) (Math.PI / 2) + u * 3.0f * (float) (Math.PI * 2);
					float rad = 0.08f * (1 - u * 0.7f);
					poly[q].set(RR).fma(u * 2.5f, AX).fma(Mth.cos(ang) * rad, SIDE).fma(Mth.sin(ang) * rad, UPV);
				}

				// Segment length is the polyline length over the segment count, floored at 0.05 so
				// a collapsed path cannot give zero.
				s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 40) / s.n);
				CamaraRig.resample(poly, 40, s.n, s.L, s.p);
				// Later strands lag. At g = 0.5, strand 0 gets 0.575 and strand 3 gets 0.455.
				s.g = CamaraRig.clamp01(g * 1.15f - i * 0.04f);
			}

			glowK = 1f + g * 0.8f;
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			if (RND.nextInt(2) == 0) {
				CamaraRig.Strand s = strands.get(RND.nextInt(strands.size()));
				// Embers come only from strands that are visibly grown.
				if (s.g > 0.2f) ember(level, world(s.tip(new Vector3f())), 0.03);
			}
		}
	}

	// Jabalina: vuela con gravedad; al clavarse (estado 2 en una entidad, 3 en otro
	// caso) queda fija y, clavada en una entidad, la sigue y se recoge hasta ocultarse.
	static final class Javelin extends Growth {
		final Vec3 p0, v0;
		float stuckAt = -1, endAt = -1;
		int stuckMode;
		Vec3 stickPos, stickDir, offset;
		Entity pinned;
		final List<CamaraRig.Strand> spear = new ArrayList<>();
		final List<CamaraRig.Strand> pins = new ArrayList<>();
		final List<CamaraRig.Strand> wraps = new ArrayList<>();
		final float[] pinAng = new float[3];
		boolean crumbled;

		final Vector3f[] poly = CamaraRig.arr(20);

		Javelin(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
			super(id, pos, dir);
			p0 = pos;
			v0 = dir;

			for (int i = 0; i < 3; i++) {
				CamaraRig.Strand s = new CamaraRig.Strand(r, 10, 0.27f, 0.14f, 0.08f, i == 0 ? 0 : 1);
				s.spring = false;
				s.kink = 0.03f;
				s.curl = 0;
				s.flex = 0;
				spear.add(s);
				strands.add(s);
			}

			CamaraRig.Strand tip = new CamaraRig.Strand(r, 4, 0.2f, 0.17f, 0.02f, 0);
			tip.spring = false;
			tip.kink = 0;
			tip.curl = 0;
			tip.flex = 0;
			spear.add(tip);
			strands.add(tip);

			for (int i = 0; i < 3; i++) {
				pinAng[i] = i * 6.2831855f / 3f + r.nextFloat() * 0.6f;
				CamaraRig.Strand s = new CamaraRig.Strand(r, 9, 0.25f, 0.20f, 0.05f, 0);
				s.g = 0;
				s.curl = 0.70f;
				pins.add(s);
				strands.add(s);
			}

			for (int i = 0; i < 11; i++) {
				CamaraRig.Strand s = new CamaraRig.Strand(r, 16, 0.20f, 0.21f, 0.15f, i % 3 == 0 ? 1 : 0);
				s.g = 0;
				s.spring = false;
				s.kink = 0.04f;
				s.curl = 0.30f;
				s.flex = 0;
				wraps.add(s);
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			float now = level.getGameTime() - born;
			// Only the first sticking state counts. Mode 1 means stuck in an entity and mode 2
			// means stuck anywhere else.
			if ((st == 2 || st == 3) && stuckAt < 0) {
				stuckAt = now;
				stuckMode = st == 2 ? 1 : 2;
				// Se fija un poco más allá del impacto, en la dirección de vuelo.
				stickDir = d.lengthSqr() > 1.0E-6 ? d.normalize() : new Vec3(0, -1, 0);
				stickPos = p.add(stickDir.scale(0.45));
				if (stuckMode == 1 && !links.isEmpty()) {
					// The linked entity is used if the link holds one; otherwise it is looked up
					// by id.
					pinned = links.get(0).entity() != null ? links.get(0).entity() : level.getEntity(links.get(0).entityId());
					if (pinned != null) {
						offset = stickPos.subtract(pinned.position());
						CamaraSymbiote.start(pinned, p, 64);
					}
				}
			} else if (st == 0 && endAt < 0) {
				endAt = now;
			}
		}

		private final Vector3f D = new Vector3f(); private final Vector3f SA = new Vector3f(); private final Vector3f SB = new Vector3f();
		private final Vector3f C = new Vector3f(); private final Vector3f RG = new Vector3f();
		private final Vector3f CTRL = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			// After the end state there are 10 ticks of fade, then removal.
			if (endAt >= 0 && a - endAt > 10) return false;
			// A javelin that never sticks is removed after 70 ticks.
			if (stuckAt < 0 && endAt < 0 && a > 70) return false;

			Vec3 tipW, d;

			if (stuckAt < 0) {

				double g = 0.025;
				// The velocity loses g each tick, so the drop after a ticks is g*a*(a-1)/2. At a =
				// 10 that is 0.025*45 = 1.125.
				tipW = p0.add(v0.scale(a)).add(0, -g * a * (a - 1) * 0.5, 0);
				d = v0.add(0, -g * a, 0).normalize();
			} else {
				d = stickDir;
				// Clavada en una entidad la sigue; si no, queda quieta.
				if (stuckMode == 1 && pinned != null && !pinned.isRemoved() && offset != null)
					tipW = new Vec3(Mth.lerp(pt, pinned.xo, pinned.getX()),
							Mth.lerp(pt, pinned.yo, pinned.getY()),
							Mth.lerp(pt, pinned.zo, pinned.getZ())).add(offset);
				else tipW = stickPos;
			}

			ox = tipW.x;
			oy = tipW.y;
			oz = tipW.z;
			fx = 0;
			fz = 1;

			D.set((float) d.x, (float) d.y, (float) d.z);
			// When D is nearly vertical the cross with up vanishes, so the X axis is used instead.
			SA.set(D).cross(0, 1, 0);
			if (SA.lengthSquared() < 1e-4f) SA.set(1, 0, 0);
			SA.normalize();
			SB.set(D).cross(SA).normalize();

			float fade = endAt < 0 ? 1 : 1 - CamaraRig.sm((a - endAt) / 8f);

			// Clavada en una entidad, la parte trasera se recoge hasta ocultar la lanza.
			float shrink = stuckMode == 1 ? CamaraRig.sm((a - stuckAt) / 12f) : 0f;
			// The rear end moves from -2.7 to -0.25 along D as shrink goes from 0 to 1.
			float rear = -2.7f + 2.45f * shrink;
			// Past 0.97 shrink the spear is hidden outright.
			float spearK = shrink > 0.97f ? 0.0f : fade;

			for (int i = 0; i < 3; i++) {
				CamaraRig.Strand s = spear.get(i);

				for (int k = 0; k <= s.n; k++) {
					float u = (float) k / s.n;
					// Three strands sit 120 degrees apart and make three turns. Their radius
					// tapers from 0.075 to 0.0375.
					float ang = i * 6.2831855f / 3f + u * 3.0f * (float) (Math.PI * 2);
					float rad = 0.075f * (1 - u * 0.5f);
					s.p[k].set(D).mul(rear + u * (-0.30f - rear)).fma(Mth.cos(ang) * rad, SA).fma(Mth.sin(ang) * rad, SB);
				}

				s.g = spearK;
			}

			CamaraRig.Strand tip = spear.get(3);

			// The tip runs from -0.45 in steps of 0.2, so its far end lies ahead of the stick
			// point.
			for (int k = 0; k <= tip.n; k++) tip.p[k].set(D).mul(-0.45f + k * 0.2f);
			tip.g = spearK;

			glowK = 1.3f * fade;
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			if (stuckAt < 0 && endAt < 0) {
				for (int k = 0; k < 5; k++)
					ember(level, world(new Vector3f(D).mul(-2.6f - RND.nextFloat() * 2.6f)), 0.01);
				for (int k = 0; k < 2; k++)
					ash(level, world(new Vector3f(D).mul(-2.4f - RND.nextFloat() * 2.6f)), 0);
				if (a % 2 == 0) smoke(level, world(new Vector3f(D).mul(-3.0f)), 0.12f);
			} else if (stuckMode == 1 && pinned != null && a > stuckAt && a < stuckAt + 60 && RND.nextInt(2) == 0) {
				Vec3 q = pinned.position().add((RND.nextDouble() - 0.5) * pinned.getBbWidth(), RND.nextDouble() * pinned.getBbHeight(), (RND.nextDouble() - 0.5) * pinned.getBbWidth());
				if (RND.nextInt(3) == 0) ember(level, q, 0.03); else ash(level, q, 0.01);
			} else if (stuckAt >= 0 && a == (int) stuckAt + 1) {

				for (int i = 0; i < 14; i++) ember(level, new Vec3(ox, oy, oz).add((RND.nextDouble() - 0.5) * 0.8, (RND.nextDouble() - 0.5) * 0.8, (RND.nextDouble() - 0.5) * 0.8), 0.1);
			} else if (endAt >= 0 && RND.nextInt(2) == 0) {
				Vec3 p = randomPoint();
				if (p != null) crumble(level, p, 2);
			} else if (RND.nextInt(4) == 0) {
				Vec3 p = randomPoint();
				if (p != null) ember(level, p, 0.03);
			}
		}
	}

	// Atadura: tentáculos que brotan del suelo (o de la cara de un bloque) y enroscan a las entidades vinculadas.
	static final class Bind extends Growth {
		final float R;
		final List<CamaraRig.Strand> ground = new ArrayList<>();
		final List<float[]> gdef = new ArrayList<>();
		final Map<Link, CamaraRig.Strand[]> coils = new HashMap<>();
		final BlockState gstate;
		float endAt = -1;
		final Vector3f[] poly = CamaraRig.arr(15);

		final boolean surface;
		final Vector3f nrm; final Quaternionf toN;

		Bind(int id, Vec3 pos, Vec3 dir, ClientLevel level, int face) {
			super(id, pos, dir);
			// The radius comes from dir.x and is never below 1.
			R = (float) Math.max(1.0, dir.x);
			// Only face indices 0 to 5 other than UP use surface mode. Any other value grows from
			// the ground.
			surface = face >= 0 && face < 6 && face != Direction.UP.get3DDataValue();
			if (surface) {
				Direction d = Direction.from3DDataValue(face);
				nrm = new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
			} else nrm = new Vector3f(0, 1, 0);
			// This rotates local +Y onto the face normal, and is the identity for ground mode.
			toN = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), nrm);
			// The block is sampled 0.3 behind the face, inside the block the tentacles grow from.
			gstate = surface
					? level.getBlockState(BlockPos.containing(pos.x - nrm.x * 0.3, pos.y - nrm.y * 0.3, pos.z - nrm.z * 0.3))
					: groundState(level, pos);

			for (int i = 0; i < 18; i++) {
				// The square root of a uniform value spreads roots evenly over a disc of radius
				// 0.9R.
				float rr = R * 0.9f * Mth.sqrt(r.nextFloat());
				float a = r.nextFloat() * (float) (Math.PI * 2);
				// Layout is x, z, heading, start delay (0 to 4 ticks), signed curl (0.2 to 0.45)
				// and sway phase.
				gdef.add(new float[] { Mth.cos(a) * rr, Mth.sin(a) * rr, r.nextFloat() * 6.2831853f,
						r.nextFloat() * 4f, (r.nextFloat() < 0.5f ? -1 : 1) * (0.2f + r.nextFloat() * 0.25f),
						r.nextFloat() * 6f });
				CamaraRig.Strand s = new CamaraRig.Strand(r, 7, 0.30f, 0.26f, 0.05f, 0);
				ground.add(s);
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			if (st == 0 && endAt < 0) endAt = level.getGameTime() - born;
		}

		private final Vector3f L0 = new Vector3f(); private final Vector3f D0 = new Vector3f(); private final Vector3f E = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			float t = a / 20f;
			// Without an end state the bind ends by itself after 146 ticks.
			if (endAt < 0 && a > 146) endAt = a;
			float sink = endAt < 0 ? 0 : CamaraRig.sm((a - endAt) / 10f);
			if (endAt >= 0 && a - endAt > 12) return false;

			for (int i = 0; i < ground.size(); i++) {
				float[] d = gdef.get(i);
				CamaraRig.Strand s = ground.get(i);
				final float curl = d[4], ph = d[5];
				CamaraRig.fk(s.p, s.n, s.L, L0.set(d[0], -0.25f, d[1]),
						D0.set(Mth.cos(d[2]), 0.45f, Mth.sin(d[2])),
						(k, dd) -> {
							// Each segment turns by curl plus a small sway and dips a little, so
							// the tentacle arcs over.
							CamaraRig.rot(dd, 0, 1, 0, curl + 0.06f * Mth.sin(t * 2f + k + ph));
							dd.y -= 0.12f;
						});
				if (surface) {
					for (int k = 0; k <= s.n; k++) toN.transform(s.p[k]);
				} else snap(s);
				// Growth waits d[3] ticks, ramps over 6 ticks, and is scaled down by sink.
				s.g = CamaraRig.sm((a - d[3]) / 6f) * (1 - sink);
			}

			for (Link lk : links) {
				// Coils are built once per Link, keyed by record equality over all five
				// components.
				CamaraRig.Strand[] cs = coils.computeIfAbsent(lk, k -> {
					CamaraRig.Strand[] arr = new CamaraRig.Strand[4];

					for (int q = 0; q < 3; q++) {
						arr[q] = new CamaraRig.Strand(r, 14, 0.20f, 0.13f, 0.05f, 0);
						arr[q].kink = 0.05f;
						arr[q].flex = 0;
						arr[q].k1 = 260;
						strands.add(arr[q]);
					}
					arr[3] = new CamaraRig.Strand(r, 10, 0.30f, 0.18f, 0.10f, 0);
					strands.add(arr[3]);
					return arr;
				});
				Entity e = lk.entity() != null && !lk.entity().isRemoved() ? lk.entity() : level.getEntity(lk.entityId());
				// An unresolved entity is skipped, and its coils keep their previous points and
				// glow.
				if (e == null) continue;

				double ex = Mth.lerp(pt, e.xo, e.getX()), ey = Mth.lerp(pt, e.yo, e.getY()), ez = Mth.lerp(pt, e.zo, e.getZ());
				local(ex, ey, ez, E);
				// For a width of 0.6 and height of 1.8 this gives rad 0.45 and hh 1.17, capped at
				// 1.4.
				float rad = e.getBbWidth() * 0.55f + 0.12f;
				float hh = Math.min(e.getBbHeight() * 0.65f, 1.4f);
				float la = a - (lk.time() - born);
				float g = CamaraRig.sm(la / 6f) * (1 - sink);

				for (int q = 0; q < 3; q++) {
					CamaraRig.Strand s = cs[q];

					for (int k = 0; k <= s.n; k++) {
						float u = (float) k / s.n;
						// Three coils sit 120 degrees apart and make 1.2 turns, rotating at 0.6
						// radians per second.
						float ang = q * 6.2831855f / 3f + u * 2.4f * (float) Math.PI + t * 0.6f;
						s.p[k].set(E.x + Mth.cos(ang) * rad, E.y - 0.35f + u * (hh + 0.35f), E.z + Mth.sin(ang) * rad);
					}

					s.g = g;
				}

				CamaraRig.Strand teth = cs[3];
				Vector3f at = local(lk.at().x, lk.at().y, lk.at().z, new Vector3f());

				// The tether runs from the anchor to the entity and sags -0.30 at both ends and
				// -0.05 at the middle.
				for (int k = 0; k <= 14; k++) {
					float u = k / 14f;
					poly[k].set(at).lerp(E, u);
					poly[k].y += -0.30f + 0.25f * Mth.sin(u * 3.1415927f);
				}

				teth.L = Math.max(0.05f, CamaraRig.polyLen(poly, 15) / teth.n);
				CamaraRig.resample(poly, 15, teth.n, teth.L, teth.p);
				teth.g = g;
			}
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			// A dirt burst fills the first 8 ticks.
			if (a < 8) {
				for (int i = 0; i < 8; i++) {
					float rr = R * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831853f;

					Vector3f o = toN.transform(new Vector3f(Mth.cos(an) * rr, 0.05f, Mth.sin(an) * rr));
					Vec3 q = pos.add(o.x, o.y, o.z);
					if (!surface) q = q.add(0, groundRel(q.x, q.z), 0);
					dirtN(level, q, gstate, nrm, 0.25);
				}
			}
			if (RND.nextInt(2) == 0) {
				Vec3 p = randomPoint();
				if (p != null) ember(level, p, 0.03);
			}
		}
	}

}

package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.fx.DoomsunMessage;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.DoomsunProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the doomsun skill.
 *
 * The client predicts its owner's own charge, so the sun grows the instant the
 * key is down, and reconciles from {@link DoomsunMessage}s: charge, sync,
 * launch, flight ticks, end and cancel. Debris is simulated here: ripped
 * blocks and items become short-lived particles that circle the sun and
 * stream fire into it.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class DoomsunClient {
	private DoomsunClient() {
	}

	// ---- sun state --------------------------------------------------------

	private static final int CHARGE = 0, FLIGHT = 1, DONE = 2;

	/** Ticks of local charging before we give up waiting for server confirm. */
	private static final int PREDICT_TIMEOUT = 20;
	/** While charging, the hold is re-asserted at most once per this many ticks. */
	private static final int HEARTBEAT_TICKS = 4;
	/** After local release, how long we wait for the launch burst. */
	private static final int LAUNCH_WAIT = 25;

	private static final int LIGHT_BASE = 1_870_000;
	private static final int MAX_DEBRIS = 180;
	private static final float WALL_HEAT = 0.95F;
	private static final float WALL_COOL = 1f / 240f;
	private static final float WALL_FX = 0.10F;
	private static final int MAX_HOT = 1_600;

	private static final class SunState {
		final int id;
		final int seed;
		boolean local;
		boolean confirmed;
		boolean released;
		boolean releaseSent;
		boolean holdFlight;
		int phase = CHARGE;
		/**
		 * -1 means the skill key is unknown; watchKey then picks the single held key.
		 */
		int key = -1;
		int age;
		int missing;
		int heartbeat;
		int sinceSync;
		int waitLaunch;
		int flyAge;
		int sinceFly;
		/**
		 * -1 means no throw has started. From 0 it counts ticks since release and drives
		 * pushCurve.
		 */
		int throwAge = -1;
		float charge;
		float raise, raiseO;
		float push, pushO;
		Vec3 center;
		Vec3 pos, posO;
		Vec3 step = Vec3.ZERO;
		Vec3 launchOff = Vec3.ZERO, launchOffO = Vec3.ZERO;
		float radius, radiusO;
		Vec3 target;
		float targetRadius;
		SearingLanceClient.LoopSound roar, crackle;
		Vec3 tail = new Vec3(0, 1, 0), tailO = new Vec3(0, 1, 0);
		float tailLen = 0.55F, tailLenO = 0.55F;

		SunState(int id) {
			this.id = id;
			// The per-sun seed decorrelates the flame hashes so two suns never flicker alike.
			this.seed = id * 197 + 31;
		}
	}

	/**
	 * Keyed by owner entity id; at most one sun per owner.
	 */
	private static final Map<Integer, SunState> SUNS = new HashMap<>();
	/**
	 * Maps grabbed entity id to owner id.
	 */
	private static final Map<Integer, Integer> GRABBED = new HashMap<>();
	private static final List<FxParticle> DEBRIS = new ArrayList<>();
	private static final Map<Integer, Integer> FLASHES = new HashMap<>();
	private static ClientLevel lastLevel;
	private static long ticks;
	private static KeyMapping[] holdKeys;

	// ---- render access ----------------------------------------------------

	/** {raise, push, charge, time} or null when no sun draws on this entity. */
	public static float[] pose(int id, float pt) {
		SunState s = SUNS.get(id);
		if (s == null) return null;
		float raise = Mth.lerp(pt, s.raiseO, s.raise);
		float push = Mth.lerp(pt, s.pushO, s.push);
		// Below 0.001 the pose is treated as off, so renderers skip the arm pose.
		if (raise <= 0.001F && push <= 0.001F) return null;
		return new float[] {raise, push, s.charge, ticks + pt};
	}

	public static boolean active(int id) {
		SunState s = SUNS.get(id);
		return s != null && (s.raise > 0.001F || s.push > 0.001F);
	}

	/** Where the owner's ball sits this frame (for FX anchoring). */
	public static Vec3 ballCenter(Player p, float pt) {
		SunState s = SUNS.get(p.getId());
		if (s == null || s.phase == DONE) return null;
		return renderCenter(p, s, pt);
	}

	/** Channel power for arc recoil, 0..1. */
	public static float rootPower(int id, float pt) {
		SunState s = SUNS.get(id);
		if (s == null || s.phase != CHARGE || s.released) return 0;
		// Raise times a factor of 0.35 at no charge up to 1 at full charge. It is zero once
		// released or out of CHARGE.
		return Mth.lerp(pt, s.raiseO, s.raise) * (0.35F + 0.65F * s.charge);
	}

	private static Vec3 renderCenter(net.minecraft.world.entity.Entity owner, SunState s, float pt) {
		float r = Mth.lerp(pt, s.radiusO, s.radius);
		// While charging, the ball follows the owner's interpolated position so it does not lag a
		// moving player.
		if (s.phase == CHARGE)
			return owner == null ? s.center : owner.getPosition(pt).add(0, owner.getEyeHeight() + 1.1 + r, 0);
		if (s.pos == null) return s.center;
		// the launch offset fades out, easing the ball from where it was drawn
		// onto the server path.
		return s.posO.lerp(s.pos, pt).add(s.launchOffO.lerp(s.launchOff, pt));
	}

	// ---- events from messages --------------------------------------------

	/** Owner pressed the skill key: instant client charge while the server event travels. */
	public static void predictStart(Player player, int key) {
		SunState s = SUNS.get(player.getId());
		if (s != null && s.phase != DONE) return; // already charging/flying (mash guard)
		s = new SunState(player.getId());
		s.local = true;
		s.key = key;
		SUNS.put(player.getId(), s);
	}

	public static void onCharge(int id, int key) {
		SunState s = SUNS.get(id);
		// A predicted charge keeps its local age; the server only confirms it and may supply the
		// key.
		if (s != null && s.local && s.phase == CHARGE) {
			s.confirmed = true; // predicted already — keep the growth, key may refine
			if (key >= 0) s.key = key;
			return;
		}
		// A second charge for a sun already charging or flying is ignored.
		if (s != null && s.phase != DONE) return;
		s = new SunState(id);
		s.confirmed = true;
		s.key = key;
		s.local = Minecraft.getInstance().player != null
				&& Minecraft.getInstance().player.getId() == id;
		SUNS.put(id, s);
	}

	/** Sync batch: soft-correct the charge age. */
	public static void onSync(int id, float charge) {
		SunState s = SUNS.get(id);
		if (s == null) {
			// a sun the client missed the charge event for: start it fully raised.
			s = new SunState(id);
			s.confirmed = true;
			s.raiseO = s.raise = 1;
			SUNS.put(id, s);
		}
		if (s.phase != CHARGE) return;
		s.sinceSync = 0;
		s.confirmed = true;
		// The server sends charge as a fraction; scaling by 160 turns it back into a local age in
		// ticks. For example, charge 0.5 gives age 80. A local age of 83 is kept, while 86 would
		// be reset to 80.
		int age = Math.round(charge * 160.0F);
		// Small drift is left alone so the predicted growth does not stutter on every sync.
		if (Math.abs(age - s.age) > 4) s.age = age; // real divergence only
	}

	public static void onLaunch(int id, Vec3 pos, Vec3 dir, float radius) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		SunState s = SUNS.get(id);
		net.minecraft.world.entity.Entity owner = level.getEntity(id);
		// Where the charging ball was drawn; kept as a render-only offset that
		// shrinks to zero so the thrown ball doesn't jump.
		Vec3 drawn = null;
		if (s == null || s.phase == DONE) {
			s = new SunState(id);
			SUNS.put(id, s);
		} else if (s.phase == CHARGE && owner != null) {
			drawn = renderCenter(owner, s, 1F);
		}
		s.phase = FLIGHT;
		s.released = true;
		s.radiusO = s.radius = radius;
		s.center = pos;
		s.posO = s.pos = pos;
		// The ball moves 0.5 blocks per tick along the throw direction until the first flight
		// update replaces the step.
		s.step = dir.normalize().scale(0.5);
		s.flyAge = 0;
		s.sinceFly = 0;
		// The distance is compared squared, so blending only happens when the drawn ball was
		// within 4 blocks of the server position.
		if (drawn != null && drawn.distanceToSqr(pos) < 16) {
			// only blend from the drawn spot when it is close; otherwise the
			// ball simply starts on the server position.
			s.launchOff = s.launchOffO = drawn.subtract(pos);
		}
		// If the local release already started the throw kick, it is not restarted here.
		if (s.throwAge < 0) s.throwAge = 0;
		launchFx(level, s, owner, pos, dir.normalize(), radius);
	}

	public static void onFly(int id, Vec3 pos, Vec3 step, float radius) {
		SunState s = SUNS.get(id);
		// A sun is created here when the charge and launch were missed, placed at the server
		// position.
		if (s == null || s.phase == DONE) { // joined mid-flight
			s = new SunState(id);
			s.phase = FLIGHT;
			s.released = true;
			s.center = pos;
			s.posO = s.pos = pos;
			s.radiusO = s.radius = radius;
			SUNS.put(id, s);
		}
		// A sun still in CHARGE ignores flight updates until its launch arrives.
		if (s.phase != FLIGHT) return;
		s.target = pos; // taken on the next tick
		s.targetRadius = radius;
		s.step = step;
	}

	/** End: a negative power is a fizzle (water). */
	public static void onEnd(int id, Vec3 pos, Vec3 dir, float power) {
		ClientLevel level = Minecraft.getInstance().level;
		SunState s = SUNS.get(id);
		// State is kept as DONE so the pose can fade; removal happens in tick.
		if (s != null) {
			s.phase = DONE;
			s.center = pos;
			stopSounds(s);
		}
		if (level == null || !Fx.ready()) return;
		FireLight.clearStream(level, LIGHT_BASE + id);
		if (power < 0) fizzle(level, pos, -power);
		else if (power > 0) collapse(level, id, pos, power);
	}

	/** Remember which owner's sun holds this entity. */
	public static void onGrab(int entityId, int ownerId) {
		GRABBED.put(entityId, ownerId);
	}

	public static void onDrop(int entityId) {
		GRABBED.remove(entityId);
	}

	/** Abort: water fizzle, otherwise a small burst. */
	public static void onCancel(int id, boolean water) {
		ClientLevel level = Minecraft.getInstance().level;
		SunState s = SUNS.get(id);
		Vec3 c = null;
		if (s != null && level != null) {
			net.minecraft.world.entity.Entity owner = level.getEntity(id);
			if (s.phase == CHARGE && owner != null) c = renderCenter(owner, s, 1F);
			s.phase = DONE;
			stopSounds(s);
		}
		// Grab links for this owner are dropped even when no sun state exists.
		GRABBED.values().removeIf(o -> o == id);
		if (level == null || !Fx.ready()) return;
		FireLight.clearStream(level, LIGHT_BASE + id);
		// The burst only plays for a cancel during charge with the owner loaded.
		if (c != null && s != null) {
			if (water) fizzle(level, c, s.radius);
			else FireFx.explosion(level, c, new Vec3(0, 1, 0), 0.5F + s.radius * 0.3F);
		}
	}

	/** The break/graze stream from the server. */
	public static void onBatch(DoomsunMessage msg) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready()) return;
		SunState s = SUNS.get(msg.owner());
		// With s null, rip and item fall back to a plain impact burst and feedFire aims straight
		// up.
		if (s != null && s.phase == DONE) s = null; // late batch: no new streams
		RandomSource r = level.random;
		// kinds, ids and pos are parallel arrays. pos is flattened as x, y, z triples, so entry i
		// reads pos[3i] to pos[3i + 2].
		int n = msg.kinds().length;
		int melts = 0;
		int meltFx = 0;
		// Dead debris is pruned first so the MAX_DEBRIS check below counts only live particles.
		DEBRIS.removeIf(f -> !f.isAlive());
		for (int i = 0; i < n; i++) {
			Vec3 at = new Vec3(msg.pos()[i * 3], msg.pos()[i * 3 + 1], msg.pos()[i * 3 + 2]);
			int id = msg.ids()[i];
			switch (msg.kinds()[i]) {
				case 0 -> rip(level, s, msg.owner(), at, Block.stateById(id), r);
				case 1 -> item(level, s, msg.owner(), at, id, r);
				case 2 -> feedFire(level, s, at, r);
				case 3 -> {
					// cap melt particles per batch
					melts++;
					heatWalls(level, net.minecraft.core.BlockPos.containing(at));
					// At most 8 melt ejecta per batch, each with a 60% chance, so a large batch
					// still spawns only a handful.
					if (meltFx < 8 && r.nextFloat() < 0.6F) {
						meltFx++;
						melt(level, s, at, Block.stateById(id), r);
					}
				}
				case 4 -> FireFx.steam(level, at, 1.3F);
				default -> {
				}
			}
		}
		// The chance grows 5% per melt: 13 or more melts always play. Volume grows 0.1 per melt up
		// to 6 melts, reaching 1.4.
		if (melts > 0 && s != null && s.center != null && r.nextFloat() < 0.35F + 0.05F * melts)
			level.playLocalSound(s.center.x, s.center.y, s.center.z,
					r.nextBoolean() ? SoundEvents.LAVA_POP : SoundEvents.FIRE_AMBIENT,
					SoundSource.BLOCKS, 0.8F + 0.1F * Math.min(6, melts),
					0.6F + r.nextFloat() * 0.3F, false);
	}

	/** A voxel ripped off terrain: the block itself takes the orbit. */
	private static void rip(ClientLevel level, SunState s, int ownerId, Vec3 at, BlockState st,
			RandomSource r) {
		if (st.isAir()) return;
		// A non-positive LOD means the spot is too far to animate. Rips over the debris cap also
		// become impacts instead of orbiters.
		if (s == null || DEBRIS.size() >= MAX_DEBRIS || FxRecipes.lod(at.x, at.z) <= 0) {
			// no sun to feed (cap/ghost/far away): the rip is just an impact.
			FireFx.ignition(level, at, new Vec3(0, 1, 0), Vec3.ZERO, 0.5F, null);
			return;
		}
		// Full cubes and leaves use a single whole block particle. Other shapes become one or two
		// smaller chips.
		boolean cube = st.is(BlockTags.LEAVES) || st.isCollisionShapeFullBlock(level,
				net.minecraft.core.BlockPos.containing(at));
		// biome tint so grass and leaves match the terrain
		int col = Minecraft.getInstance().getBlockColors().getColor(st, level,
				net.minecraft.core.BlockPos.containing(at), 0);
		// A colour of -1 means the block has no tint, so it is drawn white. Otherwise the packed
		// RGB bytes are split into 0..1 channels.
		float[] tint = col == -1 ? new float[] {1f, 1f, 1f}
				: new float[] {(col >> 16 & 255) / 255f, (col >> 8 & 255) / 255f, (col & 255) / 255f};
		// Chips add a second piece 35% of the time. Cubes are always one.
		int pieces = cube ? 1 : 1 + (r.nextFloat() < 0.35F ? 1 : 0);
		for (int k = 0; k < pieces; k++) {
			double x = at.x + (r.nextDouble() - 0.5) * 0.4;
			double y = at.y + (r.nextDouble() - 0.5) * 0.4;
			double z = at.z + (r.nextDouble() - 0.5) * 0.4;
			FxParticle f = cube
					? Fx.block(level, x, y, z, st, 0.5F).size(0.1F, 0.1F)
					: Fx.chip(level, x, y, z, st).subRegion(1F).size(0.17F, 0.13F);
			debris(level, f, ownerId, r, tint);
		}
		if (r.nextFloat() < 0.5F)
			Fx.grain(level, at.x, at.y - 0.3, at.z).velocity((r.nextDouble() - 0.5) * 0.05, 0.05,
					(r.nextDouble() - 0.5) * 0.05).physics(0.9, 0.02).size(0.03F, 0.02F)
					.life(10 + r.nextInt(8)).color(0.45F, 0.36F, 0.26F).spawn();
	}

	/** Dropped item: its particle spins in the loop. */
	private static void item(ClientLevel level, SunState s, int ownerId, Vec3 at, int itemId,
			RandomSource r) {
		if (s == null || DEBRIS.size() >= MAX_DEBRIS) {
			FireFx.ignition(level, at, new Vec3(0, 1, 0), Vec3.ZERO, 0.4F, null);
			return;
		}
		Item it = BuiltInRegistries.ITEM.byId(itemId);
		TextureAtlasSprite sprite = Minecraft.getInstance().getItemRenderer()
				.getModel(new ItemStack(it), level, null, 0).getParticleIcon();
		// a flat quad of the item's own art, untinted
		FxParticle f = new FxParticle(level, at.x, at.y, at.z, null, 1);
		f.terrain(sprite);
		f.subRegion(1F).fade(0F, 0F).size(0.16F, 0.12F);
		debris(level, f, ownerId, r, new float[] {1f, 1f, 1f});
	}

	private static void debris(ClientLevel level, FxParticle f, int ownerId, RandomSource r,
			float[] tint) {
		// orbit state: aux (ring offset), relY (height), omega (speed factor)
		f.color(tint[0], tint[1], tint[2], 0.2F, 0.16F, 0.14F).life(36 + r.nextInt(30));
		// aux widens the orbit ring by up to 0.9 blocks and also offsets the flame cadence. relY
		// spans -1..1 of the height band, and omega scales the orbit speed 0.75 to 1.25 times.
		f.aux = r.nextDouble() * 0.9;
		f.relY = (r.nextDouble() * 2 - 1); // unit height band, scaled by radius
		f.omega = 0.75 + r.nextDouble() * 0.5;
		f.motion(q -> debrisMotion(level, q, ownerId));
		f.spawn();
		DEBRIS.add(f);
	}

	/** Circle the sun, spiral in toward the core, and flame out on the way. */
	private static void debrisMotion(ClientLevel level, FxParticle q, int ownerId) {
		SunState s = SUNS.get(ownerId);
		if (s == null || s.phase == DONE || s.center == null) {
			q.drag = 0.96;
			q.grav = 0.04;
			q.integrate();
			return;
		}
		Vec3 c = s.center;
		double rad = s.radius;
		double dx = q.px() - c.x, dz = q.pz() - c.z;
		double hd = Math.sqrt(dx * dx + dz * dz);
		double ang = Math.atan2(dz, dx);
		double t = (double) q.age() / Math.max(1, q.life()); // 0 spawn -> 1 absorbed
		// hold a ring just past the surface, then pull in toward the core
		double ring = rad * 1.1 + 0.45 + q.aux;
		// For the first 70% of life the target is the ring; in the last 30% it slides to 0.4 of
		// the radius. For example, with rad 2 and aux 0.3 the ring is 2.95, and at t = 0.85 the
		// target is 1.875.
		double target = t < 0.7 ? ring : Mth.lerp((t - 0.7) / 0.3, ring, rad * 0.4);
		// Each tick moves at most 0.4 outward or 0.7 inward, and never closer than 0.05 to the
		// axis. This avoids a zero radius where atan2 would be undefined.
		double nhd = Math.max(0.05, hd + Mth.clamp((target - hd) * 0.12, -0.7, 0.4));
		// angular speed falls off with distance; charge speeds the loop
		double omega = Math.min(0.45, (0.3 + 0.25 * s.charge) / Math.max(0.7, nhd)) * q.omega;
		// The angular step is in radians per tick. With charge 1 and nhd 2 it is 0.275 times
		// q.omega; the 0.45 cap only binds within about 1.2 blocks.
		ang += omega;
		double ty = c.y + q.relY * rad * 0.8;
		double ny = q.py() + Mth.clamp((ty - q.py()) * 0.12, -0.5, 0.5);
		q.place(c.x + Math.cos(ang) * nhd, ny, c.z + Math.sin(ang) * nhd);

		// small flames peel off along the orbit
		RandomSource r = level.random;
		Vec3 at = new Vec3(q.px(), q.py(), q.pz());
		// Flames only start after a quarter of the life, on every third tick, staggered by aux so
		// debris do not flare in unison.
		if (t > 0.25 && (q.age() + (int) (q.aux * 10)) % 3 == 0) {
			FireFx.streamFlame(level, at, new Vec3(-Math.sin(ang) * 0.05, 0.04,
							Math.cos(ang) * 0.05), r.nextFloat(), 0.3F + 0.35F * (float) t, null)
					.expireSoon(6 + r.nextInt(3));
		}
		// crushing in: shrink over the last stretch
		q.sizeMul = t > 0.8 ? (float) (1 - (t - 0.8) / 0.2 * 0.8) : 1F;
		// The absorb burst fires on the last living tick. At that point the particle has shrunk to
		// 0.2 of its size.
		if (q.age() >= q.life() - 1) {
			// absorbed: a little burst of fire funneling in
			Vec3 in = c.subtract(at);
			in = in.lengthSqr() < 1e-6 ? Vec3.ZERO : in.normalize();
			for (int i = 0; i < 2; i++)
				FireFx.streamFlame(level, at, in.scale(0.2).add(0, 0.03, 0), r.nextFloat(),
						0.6F, null).expireSoon(6 + r.nextInt(4));
			if (r.nextFloat() < 0.5F)
				FireFx.ember(level, at, in.scale(0.1).add(0, 0.06, 0));
		}
	}

	/** Short flame puffs from this spot feed the core. */
	private static void feedFire(ClientLevel level, SunState s, Vec3 at, RandomSource r) {
		Vec3 to = s == null || s.center == null ? new Vec3(0, 1, 0) : s.center.subtract(at);
		Vec3 d = to.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : to.normalize();
		// Puff speed grows 0.03 per block of distance and caps at 0.45, so spots 11 or more blocks
		// away all feed at the same speed.
		double sp = Math.min(0.45, 0.12 + to.length() * 0.03);
		for (int i = 0; i < 3; i++)
			FireFx.streamFlame(level, at, d.scale(sp).add((r.nextDouble() - 0.5) * 0.06, 0.02,
					(r.nextDouble() - 0.5) * 0.06), r.nextFloat(), 0.7F, null).expireSoon(12 + r.nextInt(6));
		FireFx.ember(level, at, d.scale(0.15));
	}

	/**
	 * Magma ejecta on the melting surface: embers, some smoke, and now and then
	 * a hot block chip that falls and collides.
	 */
	private static void melt(ClientLevel level, SunState s, Vec3 at, BlockState st, RandomSource r) {
		if (FxRecipes.lod(at.x, at.z) <= 0) return;
		// ejecta leans against the flight direction
		Vec3 back = s != null ? s.step.normalize().scale(-1) : new Vec3(0, 1, 0);
		FireFx.ember(level, at, back.scale(0.1).add((r.nextDouble() - 0.5) * 0.12,
				0.08 + r.nextDouble() * 0.08, (r.nextDouble() - 0.5) * 0.12));
		if (r.nextFloat() < 0.3F)
			FireFx.smoke(level, at, back.scale(0.05), 1.4F);
		// occasionally a molten chip of the block itself falls
		if (r.nextFloat() < 0.25F && !st.isAir()) {
			Vec3 v = back.scale(0.2 + r.nextDouble() * 0.15)
					.add((r.nextDouble() - 0.5) * 0.2, 0.15 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.2);
			Fx.block(level, at.x, at.y, at.z, st, 0.3F).velocity(v.x, v.y, v.z).physics(0.97, 0.045)
					.size(0.06F, 0.04F).life(20 + r.nextInt(14)).color(1f, 0.62f, 0.3f, 0.3f, 0.2f, 0.18f)
					.collide().spawn();
		}
	}

	/** Heat the solid blocks around a melted spot. */
	private static void heatWalls(ClientLevel level, net.minecraft.core.BlockPos pos) {
		// the hot-block budget is shared with SearingLanceClient
		if (SearingLanceClient.hotCount() > MAX_HOT) return;
		for (Direction d : Direction.values()) {
			net.minecraft.core.BlockPos n = pos.relative(d);
			BlockState st = level.getBlockState(n);
			// Only solid, fluid-free, solid-rendering neighbours are heated. Each call can add up
			// to six blocks to the shared budget.
			if (!st.isAir() && st.getFluidState().isEmpty() && st.isSolidRender(level, n))
				SearingLanceClient.heatBlock(n, WALL_HEAT, WALL_COOL, WALL_FX);
		}
	}

	// ---- tick -------------------------------------------------------------

	public static void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// A world change, including leaving to the menu where the level is null, wipes all sun
		// state, lights and sounds.
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || !Fx.ready()) return;
		ticks++;
		// marker flashes
		Iterator<Map.Entry<Integer, Integer>> fit = FLASHES.entrySet().iterator();
		while (fit.hasNext()) {
			Map.Entry<Integer, Integer> e = fit.next();
			// Flash timers count down by one per unpaused tick. A flash stored as 10 clears its
			// light stream after 9 decrements.
			if (e.getValue() <= 1) {
				FireLight.clearStream(level, e.getKey());
				fit.remove();
			} else {
				e.setValue(e.getValue() - 1);
			}
		}
		// drop dead debris every few ticks
		if (!DEBRIS.isEmpty() && (ticks & 7) == 0)
			DEBRIS.removeIf(f -> !f.isAlive());
		// grabbed targets stream fire
		grabbedFx(level);

		if (SUNS.isEmpty()) return;
		Iterator<SunState> it = SUNS.values().iterator();
		while (it.hasNext()) {
			SunState s = it.next();
			if (tick(mc, level, s)) {
				stopSounds(s);
				FireLight.clearStream(level, LIGHT_BASE + s.id);
				// A sun removed while still holding flight has to release it here, or the player
				// would stay suspended.
				if (s.holdFlight) {
					s.holdFlight = false;
					FlightClient.resumeWith(Vec3.ZERO);
				}
				it.remove();
			}
		}
	}

	private static boolean tick(Minecraft mc, ClientLevel level, SunState s) {
		net.minecraft.world.entity.Entity e = level.getEntity(s.id);
		// A dead owner is treated like a missing one, and the CHARGE branch gives up after 40
		// ticks.
		Player p = e instanceof Player pl && pl.isAlive() ? pl : null;
		s.raiseO = s.raise;
		s.pushO = s.push;
		s.radiusO = s.radius;
		s.posO = s.pos;
		s.launchOffO = s.launchOff;
		// The blend offset shrinks by 28% each tick. After 5 ticks about 19% of it is left, after
		// 10 ticks about 4%, so the drawn ball settles onto the server path within half a second.
		s.launchOff = s.launchOff.scale(0.72); // the throw handoff
		s.tailO = s.tail;
		s.tailLenO = s.tailLen;
		// render-only tail state, smoothed toward its target every tick
		boolean moving = s.phase == FLIGHT && s.step.lengthSqr() > 1.0e-6;
		// The tail points opposite the motion, tilted up by 0.18. At rest it points straight up.
		Vec3 want = moving
				? s.step.normalize().scale(-1).add(0, 0.18, 0).normalize()
				: new Vec3(0, 1, 0);
		// The tail turns 30% of the way toward its target each tick. A near-zero blend, from
		// opposite vectors, snaps straight to the target.
		Vec3 nt = s.tail.lerp(want, 0.3);
		s.tail = nt.lengthSqr() < 1.0e-6 ? want : nt.normalize();
		// The length eases 20% per tick toward 1 when moving and 0.55 at rest.
		s.tailLen += ((moving ? 1F : 0.55F) - s.tailLen) * 0.2F;
		// First person changes where the palm origins are taken from, and only the local owner can
		// be viewed that way.
		boolean fp = s.local && mc.options.getCameraType().isFirstPerson();

		if (s.throwAge >= 0) s.throwAge++;
		// A throwAge of -1 means no throw yet, which pushCurve turns into zero push.
		s.push = pushCurve(s.throwAge);
		boolean up = s.phase == CHARGE && !s.released;
		// Raise climbs 0.12 per tick, so a full raise takes 9 ticks. It falls 0.09 per tick, about
		// 12 ticks from full, but it is held during the first 8 ticks of the throw so the arms
		// stay up through the kick.
		s.raise = up ? Math.min(1.0F, s.raise + 0.12F)
				: Math.max(0.0F, s.raise - (s.throwAge < 0 || s.throwAge >= 8 ? 0.09F : 0.0F));

		switch (s.phase) {
			case CHARGE -> {
				if (p == null) {
					// owner missing: give up after a while
					if (++s.missing > 40) s.phase = DONE;
					break;
				}
				s.missing = 0;
				if (s.local) {
					// A prediction the server never confirmed ends after 20 ticks of growth. A
					// confirmed local sun has no sync timeout and is only ended by release or by
					// the owner going missing.
					if (!s.confirmed && s.age > PREDICT_TIMEOUT) s.phase = DONE;
					else if (!s.released) watchKey(s);
				} else if (++s.sinceSync > HEARTBEAT_TICKS * 10) {
					s.phase = DONE;
				}
				if (s.released) {
					// if the launch burst never arrives, stop tracking the sun
					if (++s.waitLaunch > LAUNCH_WAIT) s.phase = DONE;
				} else s.age++; // local growth
				s.charge = (float) DoomsunProcedure.charge(s.age);
				s.radius = (float) DoomsunProcedure.radius(s.charge);
				// On the first tick radiusO is still 0. Copying the radius in stops the render
				// lerp from growing the ball from nothing.
				if (s.radiusO <= 0) s.radiusO = s.radius;
				// The centre sits 1.1 + radius above the eyes, so the bottom of the ball stays 1.1
				// blocks over the head at every size.
				s.center = p.position().add(0, p.getEyeHeight() + 1.1 + s.radius, 0);
				if (s.phase != DONE) chargeFx(level, s, p, fp);
			}
			case FLIGHT -> {
				s.flyAge++;
				if (s.target != null) {
					s.pos = s.target;
					s.radius = s.targetRadius;
					s.target = null;
					s.sinceFly = 0;
				} else if (s.pos != null) {
					s.pos = s.pos.add(s.step); // straight-line leash between updates
					s.sinceFly++;
				}
				s.center = s.pos;
				// A flight gets 40 ticks without an update, or 230 ticks in total, before it is
				// dropped.
				if (s.sinceFly > 40 || s.flyAge > 230)
					s.phase = DONE; // no updates or flying too long — stop tracking
				else flightFx(level, s);
			}
			default -> {
			}
		}
		// This runs for every phase change, so a cancel, timeout or release always hands flight
		// back the same tick.
		if (s.holdFlight && (s.phase != CHARGE || s.released)) {
			s.holdFlight = false;
			FlightClient.resumeWith(Vec3.ZERO); // charge ended: give flight back
		}
		lights(level, s);
		sounds(mc, s);
		// A sun is only dropped once it is DONE and both the raise and push poses have faded to
		// zero. An ended sun therefore stays in the map for a few ticks while the arms lower.
		return s.phase == DONE && s.raise <= 0 && s.push <= 0;
	}

	/** Throw-kick envelope: quick rise, short hold, fast fall (ticks since release). */
	private static float pushCurve(int t) {
		// Ticks 0 to 3 ease up, ticks 3 to 8 hold at 1, and ticks 8 to 14 ease down. For example,
		// t = 11 gives 1 - smooth(0.5) = 0.5.
		if (t < 0 || t >= 14) return 0;
		if (t < 3) return smooth(t / 3F);
		if (t < 8) return 1;
		return 1 - smooth((t - 8) / 6F);
	}

	private static float smooth(float x) {
		x = Mth.clamp(x, 0, 1);
		// This is smoothstep: 0 at x = 0, 1 at x = 1, with flat ends. Input outside 0..1 is
		// clamped first.
		return x * x * (3 - 2 * x);
	}

	// ---- FX ---------------------------------------------------------------

	/** Charging: palms pour fire into the sun and it drinks dust from the ground. */
	private static void chargeFx(ClientLevel level, SunState s, Player p, boolean fp) {
		RandomSource r = level.random;
		float c = s.charge, rad = s.radius;
		Vec3 ctr = s.center;
		// Remote charges are scaled by distance LOD; the owner's own charge always draws at full
		// density.
		float lod = s.local ? 1F : FxRecipes.lod(ctr.x, ctr.z); // local pour is always near
		if (lod <= 0) return;

		// both fists pour flame into the sun
		if (s.raise > 0.6F && !s.released) {
			for (int side = 0; side < 2; side++) {
				Vec3 palm = FlameHands.fistWorld(p, fp, side == 1);
				Vec3 to = ctr.subtract(palm);
				Vec3 d = to.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : to.normalize();
				int n = Fx.count(level, (1 + 2.5F * c) * lod);
				for (int i = 0; i < n; i++) {
					Vec3 v = d.scale(0.22 + 0.18 * c + r.nextDouble() * 0.05)
							.add((r.nextDouble() - 0.5) * 0.05, 0, (r.nextDouble() - 0.5) * 0.05)
							.add(p.getDeltaMovement());
					FireFx.streamFlame(level, palm, v, r.nextFloat(), 0.4F + 0.5F * c, null);
				}
			}
		}
		// the sun itself: flames lick out of the surface
		sunSurface(level, ctr, rad, Vec3.ZERO, lod, 1F, r);
		// suction: dust streaming from the ground all around
		double range = DoomsunProcedure.pullRange(rad);
		// Dust count rises from 0.4 to 3.0 expected grains per tick with charge, before LOD.
		int dust = Fx.count(level, (0.4F + 2.6F * c) * lod);
		net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
		for (int i = 0; i < dust; i++) {
			double a = r.nextDouble() * Math.PI * 2;
			double d = range * (0.45 + 0.55 * r.nextDouble()); // mostly far: drawn in from outside
			double x = ctr.x + Math.cos(a) * d;
			double z = ctr.z + Math.sin(a) * d;
			// The ground search starts 3 blocks above the owner's feet and looks up to 8 down.
			// Columns with no ground in that window spawn nothing.
			BlockState g = FxRecipes.groundBelow(level, x, p.getY() + 3, z, 8, m);
			if (g == null) continue;
			float[] col = FxRecipes.dustColor(level, m, g);
			FxParticle f = Fx.grain(level, x, m.getY() + 1.05, z).size(0.028F, 0.02F).life(50)
					.color(col[0], col[1], col[2]);
			int id = s.id;
			f.motion(q -> inflowMotion(q, id));
			f.spawn();
		}
		// scorch marks on the ground below
		if (c > 0.6F && r.nextFloat() < 0.05F * c * lod) {
			double a = r.nextDouble() * Math.PI * 2;
			double d = r.nextDouble() * rad * 1.2;
			BlockState g = FxRecipes.groundBelow(level, ctr.x + Math.cos(a) * d, p.getY() + 1,
					ctr.z + Math.sin(a) * d, 4, m);
			if (g != null)
				FlameFormClient.addScorch(level, ctr.x + Math.cos(a) * d, m.getY() + 1,
						ctr.z + Math.sin(a) * d, r.nextFloat() * 360, 1.2F + r.nextFloat() * 0.6F);
		}
	}

	/** Pull dust toward the sun — and vanish on reaching it ("absorbed"). */
	private static void inflowMotion(FxParticle q, int ownerId) {
		SunState s = SUNS.get(ownerId);
		if (s == null || s.phase == DONE || s.center == null) {
			q.drag = 0.9;
			q.grav = 0.02;
			q.integrate();
			return;
		}
		Vec3 c = s.center;
		double dx = c.x - q.px(), dz = c.z - q.pz();
		double hd = Math.sqrt(dx * dx + dz * dz);
		// The absorb zone is a short cylinder: 1.05 radii across and 1.3 radii up and down from
		// the centre.
		if (hd < s.radius * 1.05 && Math.abs(c.y - q.py()) < s.radius * 1.3) {
			q.remove(); // absorbed
			return;
		}
		double inv = 1 / Math.max(0.3, hd);
		// pull grows stronger closer in, scaled by charge
		double range = DoomsunProcedure.pullRange(s.radius);
		double near = Mth.clamp(1 - hd / range, 0, 1);
		// Far grains drift in at 0.012 per tick. At the core with full charge the pull reaches
		// 0.042.
		double a = 0.012 + 0.03 * near * s.charge;
		// close in, the flow also moves vertically toward the centre
		double lift = hd < range * 0.6 ? (c.y - q.py()) * 0.004 + 0.006 * near : 0.002;
		// The tangential term is 0.7 of the pull, turned 90 degrees, so grains spiral in rather
		// than fly straight.
		q.push(dx * inv * a - dz * inv * a * 0.7, lift,
				dz * inv * a + dx * inv * a * 0.7); // + a slight swirl
		q.drag = 0.93;
		q.integrate();
	}

	/** Flame + smoke + embers streaming out of the sun surface. */
	private static void sunSurface(ClientLevel level, Vec3 ctr, float rad, Vec3 inherit,
			float lod, float density, RandomSource r) {
		// The count grows with radius. density 1 is used while charging and 0.35 in flight.
		int n = Fx.count(level, (0.8F + 2.2F * rad) * lod * density);
		for (int i = 0; i < n; i++) {
			Vec3 u = unit(r);
			// Half of the points low on the sphere are mirrored upward, so the flames favour the
			// top of the ball.
			if (u.y < -0.3 && r.nextBoolean()) u = new Vec3(u.x, -u.y, u.z);
			Vec3 at = ctr.add(u.scale(rad * 0.85));
			Vec3 v = u.scale(0.05).add(0, 0.06, 0).add(inherit.scale(0.6));
			FxParticle f = FireFx.streamFlame(level, at, v, r.nextFloat(), 1F, null);
			f.size(0.10F + 0.12F * rad, 0.3F + 0.35F * rad);
			f.expireSoon(8 + r.nextInt(7)); // surface flames are short-lived puffs
		}
		// heavy dark smoke off the crest
		if (r.nextFloat() < (0.2F + 0.35F * rad) * lod * density) {
			FireFx.smoke(level, ctr.add((r.nextDouble() - 0.5) * rad, rad * 0.95,
					(r.nextDouble() - 0.5) * rad), new Vec3(0, 0.05, 0).add(inherit.scale(0.3)),
					1F + 0.55F * rad);
		}
		if (r.nextFloat() < 0.6F * lod * density) {
			Vec3 u = unit(r);
			FireFx.ember(level, ctr.add(u.scale(rad)), u.scale(0.1).add(0, 0.08, 0).add(inherit.scale(0.5)));
		}
	}

	/** Launch burst: flame out of both palms, a heat bloom and a shock ring. */
	private static void launchFx(ClientLevel level, SunState s, net.minecraft.world.entity.Entity owner,
			Vec3 pos, Vec3 dir, float rad) {
		RandomSource r = level.random;
		if (owner instanceof Player p) {
			Minecraft mc = Minecraft.getInstance();
			boolean fp = s.local && mc.options.getCameraType().isFirstPerson();
			// the throw: flame bursts out of both palms toward the ball
			for (int side = 0; side < 2; side++) {
				Vec3 palm = FlameHands.fistWorld(p, fp, side == 1);
				Vec3 d = pos.subtract(palm).normalize();
				for (int i = 0; i < 6; i++)
					FireFx.streamFlame(level, palm, d.scale(0.35 + r.nextDouble() * 0.2)
							.add((r.nextDouble() - 0.5) * 0.1, 0, (r.nextDouble() - 0.5) * 0.1),
							r.nextFloat(), 0.9F, null);
			}
		}
		// The bloom and ring scale with the launch radius: a radius 2 ball gives a bloom of 5 and
		// a ring growing from 0.6 to 4.6.
		FireFx.heat(level, pos, Vec3.ZERO, 2.5F * rad, 0.7F, 6); // flash bloom on the launch size
		FxRecipes.shockRing(level, pos.x, pos.y, pos.z, dir, 0.3F * rad, 1.8F * rad + 1, 10, 0.45F, 0);
	}

	/** Flying: the ball trails fire and smoke. */
	private static void flightFx(ClientLevel level, SunState s) {
		RandomSource r = level.random;
		Vec3 ctr = s.center;
		if (ctr == null) return;
		float rad = s.radius;
		float lod = FxRecipes.lod(ctr.x, ctr.z);
		if (lod <= 0) return;
		sunSurface(level, ctr, rad, s.step, lod, 0.35F, r);
		Vec3 dir = s.step.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : s.step.normalize();
		// a thin trail behind the path
		int n = Fx.count(level, (0.4F + 0.7F * rad) * lod);
		for (int i = 0; i < n; i++) {
			Vec3 at = ctr.subtract(dir.scale(rad * 0.8)).add(unit(r).scale(rad * 0.5));
			Vec3 v = dir.scale(-0.04).add(unit(r).scale(0.03)).add(0, 0.03, 0);
			FxParticle f = FireFx.streamFlame(level, at, v, r.nextFloat(), 1F, null);
			f.size(0.12F + 0.1F * rad, 0.35F + 0.3F * rad);
			f.expireSoon(10 + r.nextInt(6));
		}
		if (r.nextFloat() < (0.2F + 0.15F * rad) * lod)
			FireFx.smoke(level, ctr.subtract(dir.scale(rad * 1.2)).add(0, rad * 0.4, 0)
					.add(unit(r).scale(rad * 0.4)), new Vec3(0, 0.04, 0), 1.3F + 0.5F * rad);
	}

	/** Detonation: the column bursts, a ring blasts out, the world flashes. */
	private static void collapse(ClientLevel level, int id, Vec3 pos, float rad) {
		RandomSource r = level.random;
		float lod = FxRecipes.lod(pos.x, pos.z); // the explosion and flash still show far off
		float power = 1.0F + rad * 0.45F;
		FireFx.explosion(level, pos, new Vec3(0, 1, 0), power);
		if (lod > 0) {
			// flames bursting outward along a ring
			int n = Fx.count(level, (14 + 10 * rad) * lod);
			for (int i = 0; i < n; i++) {
				// Each flame gets its own slice of the circle with random jitter inside it, so the
				// ring has no gaps even at low counts.
				double a = (i + r.nextDouble()) / n * Math.PI * 2;
				Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
				Vec3 at = pos.add(d.scale(rad * 0.6)).add(0, -rad * 0.3, 0);
				FxParticle f = FireFx.streamFlame(level, at, d.scale(0.3 + 0.08 * rad + r.nextDouble() * 0.1)
						.add(0, 0.03, 0), r.nextFloat(), 1.2F + 0.25F * rad, null);
				f.expireSoon(14 + r.nextInt(8));
			}
			for (int i = 0; i < Fx.count(level, (8 + 4 * rad) * lod); i++) { // column smoke
				FireFx.smoke(level, pos.add(unit(r).scale(rad * 0.5)), new Vec3((r.nextDouble() - 0.5) * 0.04,
						0.06 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.04), 2F + 0.5F * rad)
						.delay(3 + i);
			}
			FxRecipes.shockRing(level, pos.x, pos.y, pos.z, new Vec3(0, 1, 0), 0.5F, 3.5F + 2 * rad, 12, 0.6F, 0);
		}
		// short light flash
		FireLight.set(level, (LIGHT_BASE + id) * 4 + 1, pos, 15);
		// The flash light stream is cleared by clientTick after about 10 ticks. The FLASHES key is
		// the stream id, while the light itself uses key times 4 plus 1.
		FLASHES.put(LIGHT_BASE + id, 10);
	}

	/** Fizzle: steam bursts and a couple of embers winking out. */
	private static void fizzle(ClientLevel level, Vec3 pos, float rad) {
		RandomSource r = level.random;
		for (int i = 0; i < 6 + (int) (rad * 5); i++)
			FireFx.steam(level, pos.add(unit(r).scale(rad * 0.8)), 1.5F + rad * 0.3F);
		for (int i = 0; i < 6; i++)
			FireFx.ember(level, pos, unit(r).scale(0.12).add(0, 0.1, 0));
	}

	/** Targets held by a charging sun burn from inside. */
	private static void grabbedFx(ClientLevel level) {
		if (GRABBED.isEmpty()) return;
		RandomSource r = level.random;
		Iterator<Map.Entry<Integer, Integer>> it = GRABBED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> en = it.next();
			net.minecraft.world.entity.Entity e = level.getEntity(en.getKey());
			SunState s = SUNS.get(en.getValue());
			if (e == null || !e.isAlive() || s == null || s.phase != CHARGE) {
				it.remove(); // entity gone or the sun is no longer charging
				continue;
			}
			float lod = FxRecipes.lod(e.getX(), e.getZ());
			AABB bb = e.getBoundingBox();
			for (int i = 0; i < Fx.count(level, 1.6F * lod); i++) {
				Vec3 at = new Vec3(Mth.lerp(r.nextDouble(), bb.minX, bb.maxX),
						Mth.lerp(r.nextDouble(), bb.minY, bb.maxY),
						Mth.lerp(r.nextDouble(), bb.minZ, bb.maxZ));
				FireFx.streamFlame(level, at, e.getDeltaMovement().scale(-0.25).add(0, 0.03, 0),
						r.nextFloat(), 0.55F, null).expireSoon(8 + r.nextInt(5));
			}
			if (r.nextFloat() < 0.25F * lod)
				FireFx.smoke(level, bb.getCenter(), e.getDeltaMovement().scale(-0.2), 0.9F);
		}
	}

	private static Vec3 unit(RandomSource r) {
		// A uniform height in -1..1 plus a uniform angle gives an evenly spread unit vector.
		double u = r.nextDouble() * 2 - 1;
		double a = r.nextDouble() * Math.PI * 2;
		double s = Math.sqrt(1 - u * u);
		return new Vec3(s * Math.cos(a), u, s * Math.sin(a));
	}

	private static void lights(ClientLevel level, SunState s) {
		// Each sun's steady light uses stream id times 4. Times 4 plus 1 is the detonation flash,
		// so the two never overwrite each other.
		int key = (LIGHT_BASE + s.id) * 4;
		if (s.phase == DONE || s.center == null) {
			FireLight.set(level, key, null, 0);
			return;
		}
		// The light position is refreshed on even ticks only. Charge light runs from 6 at zero
		// charge to 15 at full.
		if ((ticks & 1) == 0)
			FireLight.set(level, key, s.center, s.phase == FLIGHT ? 15
					: 6 + (int) (9 * s.charge)); // flight is always at full light
	}

	// ---- sounds -----------------------------------------------------------

	private static void sounds(Minecraft mc, SunState s) {
		boolean on = s.phase == CHARGE || s.phase == FLIGHT;
		if (!on) {
			stopSounds(s);
			return;
		}
		// New loops are only built once the old roar has finished, so an ongoing sound is never
		// doubled.
		if (s.roar != null && !s.roar.done) return; // still playing
		int id = s.id;
		// The suppliers look the sun up by id on every call, so they follow whatever state is
		// current. They fall silent, at volume 0 and no position, once it is gone or DONE.
		s.roar = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING, () -> soundPos(id),
				() -> {
					SunState cur = SUNS.get(id);
					return cur == null ? 0F : cur.phase == FLIGHT ? 1.2F : 0.15F + 0.85F * cur.charge;
				}, () -> {
					SunState cur = SUNS.get(id);
					return cur == null ? 0.5F : cur.phase == FLIGHT ? 0.38F : 0.6F - 0.22F * cur.charge;
				});
		s.crackle = new SearingLanceClient.LoopSound(SoundEvents.FIRE_AMBIENT, () -> soundPos(id),
				() -> {
					SunState cur = SUNS.get(id);
					return cur == null ? 0F : cur.phase == FLIGHT ? 2F : 0.6F + 1.4F * cur.charge;
				}, () -> 0.6F);
		mc.getSoundManager().play(s.roar);
		mc.getSoundManager().play(s.crackle);
	}

	private static Vec3 soundPos(int id) {
		SunState cur = SUNS.get(id);
		return cur == null || cur.phase == DONE ? null : cur.center;
	}

	private static void stopSounds(SunState s) {
		if (s.roar != null) s.roar.done = true;
		if (s.crackle != null) s.crackle.done = true;
	}

	// ---- lifecycle --------------------------------------------------------

	public static void clear() {
		ClientLevel level = Minecraft.getInstance().level;
		for (SunState s : SUNS.values()) {
			stopSounds(s);
			if (level != null) FireLight.clearStream(level, LIGHT_BASE + s.id);
			// Flight is handed back for any sun cleared mid-charge, since clientTick will not see
			// it again.
			if (s.holdFlight) FlightClient.resumeWith(Vec3.ZERO);
		}
		SUNS.clear();
		GRABBED.clear();
		DEBRIS.clear();
		FLASHES.clear();
	}

	// ---- own-player hooks -------------------------------------------------

	/** Charging suspends flight: the player hovers, slowly sinking. */
	@SubscribeEvent
	public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		// Only the own player is damped. Remote players' ticks are ignored.
		if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p)) return;
		SunState s = SUNS.get(p.getId());
		// Hovering applies only while the owner is still holding a local charge.
		if (s == null || !s.local || s.phase != CHARGE || s.released) return;
		if (!s.holdFlight && FlightClient.localFlying()) {
			s.holdFlight = true;
			FlightClient.suspended = true;
		}
		if (s.holdFlight) {
			// damp the motion so the player hangs in place instead of drifting
			Vec3 m = p.getDeltaMovement();
			// Horizontal speed loses 25% per tick. Vertical speed keeps 30%, with falling capped
			// at 0.03 blocks per tick for a slow sink. Fall distance is reset so the hover never
			// adds landing damage.
			p.setDeltaMovement(m.x * 0.75, Math.max(m.y * 0.3, -0.03), m.z * 0.75);
			p.resetFallDistance();
		}
	}

	/** Locate the charged skill's key; tell the server once it lifts. */
	private static void watchKey(SunState s) {
		// Index order must match the key numbers sent with the skill: 0 X through 5 R.
		if (holdKeys == null)
			holdKeys = new KeyMapping[] {
					UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
					UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		// A negative or out-of-range key means the skill key is not known yet.
		if (s.key < 0 || s.key >= holdKeys.length) {
			// unknown key: take whichever single key is held
			int found = -1;
			for (int i = 0; i < holdKeys.length; i++) {
				if (holdKeys[i].isDown()) {
					// With two or more skill keys down, nothing is chosen and no heartbeat is sent
					// this tick.
					if (found >= 0) return; // chord: wait for a single key
					found = i;
				}
			}
			if (found >= 0) s.key = found;
			heartbeat(s);
			return;
		}
		// A lift during the first two ticks of growth is ignored.
		if (!holdKeys[s.key].isDown() && s.age >= 2) {
			// The release message goes out once; later ticks only keep the local state released.
			if (!s.releaseSent) {
				s.releaseSent = true;
				SkillHoldMessage.send((byte) 4, false);
			}
			s.released = true; // freeze growth now; the burst arrives next
			if (s.throwAge < 0) s.throwAge = 0; // start the throw kick
			return;
		}
		heartbeat(s);
	}

	private static void heartbeat(SunState s) {
		// The hold message goes out every fourth call, not every tick.
		if (++s.heartbeat >= HEARTBEAT_TICKS) {
			s.heartbeat = 0;
			SkillHoldMessage.send((byte) 4, true); // keep-alive for the held skill
		}
	}

	// ---- rendering --------------------------------------------------------

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SUNS.isEmpty()
				|| !Fx.ready())
			return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		Vector3f leftV = camera.getLeftVector();
		Vector3f upV = camera.getUpVector();
		Vector3f right = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
		Vector3f up = new Vector3f(upV.x(), upV.y(), upV.z());
		Matrix4f pose = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		float time = ticks + pt;
		boolean drew = false;
		for (SunState s : SUNS.values()) {
			if (s.phase == DONE || s.center == null) continue;
			// A charge with age 0 has no size yet, so nothing is drawn.
			if (s.phase == CHARGE && s.age <= 0) continue; // not grown yet
			net.minecraft.world.entity.Entity owner = level.getEntity(s.id);
			Vec3 c = renderCenter(owner, s, pt);
			if (c == null) continue;
			c = c.subtract(cam);
			// Suns more than 200 blocks from the camera are skipped.
			if (c.lengthSqr() > 200 * 200) continue;
			// A charging ball scales up over its first 6 ticks on top of the radius, so it never
			// pops in at full size.
			float grow = s.phase == CHARGE ? Mth.clamp(s.age / 6F, 0, 1) : 1F;
			float rad = Mth.lerp(pt, s.radiusO, s.radius) * grow;
			drawSun(pose, buffers, new Vector3f((float) c.x, (float) c.y, (float) c.z), right, up,
					rad, time, s.seed, s.phase == FLIGHT ? 1F : 0.5F + 0.5F * s.charge);
			drew = true;
		}
		// The three layers are ended together so the sun draws as one unit after the entity pass.
		if (drew) {
			// flush the sun's buffers now
			buffers.endBatch(FlameHands.flameType());
			buffers.endBatch(FlameHands.glowType());
			buffers.endBatch(FlameHands.softType());
		}
	}

	/** The sun's own inferno: roiling body billboards, rising interior licks,
	 *  a toward-the-camera core mass, and a soft heat bloom. c is camera-relative. */
	static void drawSun(Matrix4f pose, MultiBufferSource buffers, Vector3f c, Vector3f right,
			Vector3f up, float rad, float time, int seed, float heat) {
		if (rad <= 0.01F) return;
		VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
		// body: large flames drifting upward through the core
		int body = 8;
		for (int k = 0; k < body; k++) {
			float period = 10F + (k % 3) * 2.5F;
			// Each body flame runs its own loop. k / body spreads their phases evenly, and the k %
			// 3 term gives periods of 10, 12.5 and 15 ticks.
			float cyc = time / period + (float) k / body;
			int lap = Mth.floor(cyc);
			float ph = cyc - lap;
			// Hashing with the lap number gives every loop a fresh position and sprite while
			// staying deterministic per frame.
			int h = FlameHands.hash(seed, 50 + k, lap);
			Vector3f u = sphere(h);
			Vector3f p = u.mul(rad * 0.28F).add(c)
					.add(0, rad * (0.5F * ph - 0.25F), 0);
			// Points are camera-relative, so this drops flames within 0.9 blocks of the eye.
			if (p.lengthSquared() < 0.81F) continue; // too close to the camera
			float size = rad * (0.8F + 0.25F * Mth.sin(ph * Mth.PI));
			// The frame stays within 0..2 even as the phase nears 1.
			int frame = Math.min(2, (int) (ph * 3));
			FlameHands.billboard(vc, pose, p, right, up, size, Fx.flameSprite(h >> 8, frame),
					1F, LightTexture.FULL_BRIGHT, (h >> 20 & 1) == 0);
		}
		// interior licks: rising outward from the core
		int n = Math.min(90, 12 + (int) (rad * 19));
		// The lick count grows 19 per block of radius from 12, capped at 90: rad 2 gives 50, and
		// the cap is reached near rad 4.1. Larger balls also cycle slower.
		float period = 3.2F + rad * 1.1F;
		for (int k = 0; k < n; k++) {
			float cyc = time / period + (float) k / n;
			int lap = Mth.floor(cyc);
			float ph = cyc - lap;
			int h = FlameHands.hash(seed, k, lap);
			Vector3f p = sphere(h).mul(rad * (0.55F + 0.5F * ph))
					.add(c).add(0, rad * 0.6F * ph * ph, 0);
			if (p.lengthSquared() < 0.81F) continue;
			float size = rad * (0.22F + 0.3F * ph);
			int frame = Math.min(7, (int) (ph * 8));
			FlameHands.billboard(vc, pose, p, right, up, size, Fx.flameSprite(h >> 8, frame),
					1F, LightTexture.FULL_BRIGHT, (h >> 20 & 1) == 0);
		}
		// core mass toward the camera so the sun reads round from every angle;
		// skipped when it would sit too close to the camera.
		Vector3f toCam = new Vector3f(c).negate();
		// With the camera at the centre the offset stays zero and the core sits at the centre.
		if (toCam.lengthSquared() > 1e-6F) toCam.normalize(rad * 0.3F);
		Vector3f core = new Vector3f(c).add(toCam);
		if (core.lengthSquared() > 0.81F)
			FlameHands.billboard(vc, pose, core, right, up, rad * 0.55F,
					Fx.flameSprite(seed, (int) (time * 0.5F) & 1), 1F, LightTexture.FULL_BRIGHT,
					((int) (time * 0.25F) & 1) == 0);

		// heat bloom: a flickering wide wash
		VertexConsumer glow = buffers.getBuffer(FlameHands.softType());
		// The flicker stays between 0.76 and 1.0 and scales both the glow size and its strength.
		float flick = 0.88F + 0.12F * Mth.sin(time * 1.3F + seed) * Mth.sin(time * 0.7F);
		float a = 0.42F * heat * flick;
		FlameHands.softGlow(glow, pose, c, right, up, rad * 2.6F * flick,
				FireFx.HEAT[0] * a, FireFx.HEAT[1] * a, FireFx.HEAT[2] * a);
	}

	private static Vector3f sphere(int h) {
		// The low 10 bits set the angle and the next 10 set the height. A uniform height with a
		// uniform angle spreads the points evenly over the sphere.
		float th = (h & 1023) / 1023f * Mth.TWO_PI;
		float z = ((h >> 10) & 1023) / 1023f * 2 - 1;
		float s = Mth.sqrt(Math.max(0, 1 - z * z));
		return new Vector3f(s * Mth.cos(th), z, s * Mth.sin(th));
	}
}

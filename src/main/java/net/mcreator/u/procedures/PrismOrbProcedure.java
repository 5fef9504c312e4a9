package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.PrismOrbClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Prism orb (Heliosera skill 4): a thrown orb that bounces, rolls or sticks to a
// target, then bursts into a spherical fan of shards.
public class PrismOrbProcedure {
	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "SKILL_4";

	// --- mode picker (shift+F menu) ---
	public static final int TIMED = 0;  // timed: sticks/bounces, bursts on recast or when the fuse runs out
	public static final int IMPACT = 1; // impact: first hit bursts instantly

	// --- physics ---
	public static final double RADIUS = 0.20D;      // orb collision radius
	public static final double SPEED = 1.35D;       // launch speed
	public static final double GRAVITY = 0.035D;    // per tick
	public static final double DRAG = 0.985D;       // airborne per-tick damping

	// --- lifetime ---
	public static final int FUSE = 100;       // timed mode fuse
	public static final int MAX_FLIGHT = 100; // safety fuse for impact mode

	// --- ground rolling ---
	public static final double LAND_SPEED = 0.16D;    // contact speed that lands instead of bouncing
	public static final double ROLL_FRICTION = 0.86D; // per-tick XZ damping while grounded
	public static final double ROLL_STOP = 0.012D;    // XZ speed below which it comes to rest
	public static final int COOLDOWN = 200;

	private static final double BOUNCE = 0.42D;      // bounce elasticity
	private static final double FRICTION = 0.72D;    // tangential speed retained per collision
	private static final int THROW_TICKS = 5;        // launch window
	private static final int ARM_MIN = 4;            // age before a recast can burst the orb

	// --- embedded hit ---
	private static final float STICK_DAMAGE = 2.0F;

	// --- burst ---
	public static final int SHARDS = 20;
	private static final double SHARD_SPEED = 1.45D;
	private static final double SHARD_PUSH = 0.12D;
	private static final int SHARD_RANGE = 7;
	private static final int SHARD_SIZE_N = 7;
	private static final int HITS_PER_TARGET = 6;
	private static final float SHARD_DAMAGE = 3.0F;
	private static final float SHARD_DAMAGE_FAR = 1.0F;

	private static final double JITTER = 0.16D; // random spread added to each shard direction

	private static final String MODE_TAG = "u13_prism_orb_mode";

	/** One live server-side orb. */
	private static final class Orb {
		int id;
		int age;
		int mode;
		int stuckTo = -1; // entity id; -1 = not stuck
		ServerLevel level;
		Vec3 pos;
		Vec3 vel;
		boolean grounded;
		Vec3 local = Vec3.ZERO; // embedded offset in the host's yaw-rotated frame
	}

	private static final Map<UUID, Orb> ORBS = new HashMap<>();
	private static final Map<UUID, Integer> MODES = new HashMap<>();
	private static int nextId = 1;

	static {
		NeoForge.EVENT_BUS.register(PrismOrbProcedure.class);
	}

	/**
	 * Calling this forces class initialization, which runs the static block and registers the
	 * event listeners.
	 */
	public static void init() {
	}

	// =========================== INPUT ===========================

	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player player) {
			if (player.isSpectator() || !player.isAlive()) return;
			if (player.level().isClientSide()) {
				if (player.isShiftKeyDown() && FMLEnvironment.dist.isClient())
					PrismOrbClient.openMenu(player, InfernoTorrentProcedure.holdKeyIndex(player));
				return;
			}
			if (player.isShiftKeyDown()) return; // shift+F is the client-only mode picker
			Orb orb = ORBS.get(player.getUUID());
			if (orb != null) {
				// Impact orbs ignore recasts. A timed orb must be ARM_MIN ticks old, so a quick
				// second press right after the throw doesn't burst it in the hand.
				if (orb.mode == TIMED && orb.age >= ARM_MIN) burst(player, orb); // timed: recast bursts
				return;
			}
			// Only reached with no live orb, so each player holds at most one.
			if (!SkillUse.allow(player, CHARACTER, SLOT)) return;
			throwOrb(player);
			return;
		}
	}

	public static boolean active(Player player) {
		return ORBS.containsKey(player.getUUID());
	}

	/** True during the first THROW_TICKS ticks after the throw. */
	public static boolean throwing(Player player) {
		Orb o = ORBS.get(player.getUUID());
		return o != null && o.age < THROW_TICKS;
	}

	public static int mode(Player player) {
		Integer m = MODES.get(player.getUUID());
		if (m == null) {
			// A missing tag reads as 0, i.e. TIMED; the clamped value stays cached in MODES until
			// logout.
			m = Mth.clamp(player.getPersistentData().getInt(MODE_TAG), TIMED, IMPACT);
			MODES.put(player.getUUID(), m);
		}
		return m;
	}

	public static void setMode(Player player, int mode) {
		mode = Mth.clamp(mode, TIMED, IMPACT);
		MODES.put(player.getUUID(), mode);
		player.getPersistentData().putInt(MODE_TAG, mode);
		if (player instanceof ServerPlayer sp) SkillFx.stateTo(sp, player, (byte) -32, mode);
	}

	// =========================== THROW ===========================

	/** Where the orb sits at the main hand. */
	private static Vec3 hand(Player player) {
		double by = player.yBodyRot * Mth.DEG_TO_RAD;
		// At yaw 0 (facing +Z) this points to -X.
		Vec3 r = new Vec3(-Math.cos(by), 0.0D, -Math.sin(by)); // body right
		boolean right = player.getMainArm() == HumanoidArm.RIGHT;
		Vec3 look = player.getLookAngle();
		return player.position().add(0.0D, player.isCrouching() ? 1.2D : 1.45D, 0.0D)
				.add(r.scale(right ? 0.32D : -0.32D)).add(look.scale(0.45D));
	}

	private static void throwOrb(Player player) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();

		// Launch point = hand, pulled back to the eye if a block is between them.
		Vec3 start = hand(player);
		if (level.clip(new ClipContext(eye, start, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
			start = eye.add(look.scale(0.2D));

		// Aim point: the block under the crosshair, else 30 blocks down the look.
		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(30.0D)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// At least 3 blocks, so a crosshair target right in front doesn't swing the hand-offset
		// launch direction steeply sideways.
		double aimDist = aim.getType() == HitResult.Type.MISS ? 30.0D : Math.max(3.0D, aim.getLocation().distanceTo(eye));
		// Aims from the hand toward the crosshair point, so the shoulder offset converges on the
		// target instead of running parallel to the look.
		Vec3 dir = eye.add(look.scale(aimDist)).subtract(start).normalize();

		Orb o = new Orb();
		o.id = nextId++;
		// Ids wrap after 100000; they only need to tell apart orbs that are alive at the same
		// time.
		if (nextId > 100_000) nextId = 1;
		o.level = level;
		o.mode = mode(player);
		o.pos = start;
		// 1.35 along the aim plus 0.06 lift, plus half the thrower's horizontal motion and a fifth
		// of its vertical.
		o.vel = dir.scale(SPEED).add(0.0D, 0.06D, 0.0D).add(player.getDeltaMovement().multiply(0.5D, 0.2D, 0.5D));
		ORBS.put(player.getUUID(), o);
		player.swing(InteractionHand.MAIN_HAND, true);
		// Owner id and mode share one value; mode is 0 or 1, so id*2+mode keeps both.
		SkillFx.play(level, (byte) -29, o.pos, o.vel, player.getId() * 2 + o.mode, o.id);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
				SoundSource.PLAYERS, 0.9F, 1.3F);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(),
				SoundSource.PLAYERS, 0.6F, 1.5F);
	}

	// =========================== FLIGHT (server ticks) ===========================

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ORBS.isEmpty()) return;
		Iterator<Map.Entry<UUID, Orb>> it = ORBS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Orb> e = it.next();
			Orb o = e.getValue();
			// Looked up in the orb's own level, so an owner who changed dimension is null here and
			// the orb vanishes.
			Player owner = o.level.getPlayerByUUID(e.getKey());
			if (owner != null && owner.isAlive() && owner.level() == o.level
					&& CHARACTER.equals(SkillUse.character(owner))) {
				o.age++;
				boolean done = tick(owner, o);
				// Both fuses are 100 ticks; reaching one without a hit or recast bursts in place.
				if (!done && o.age >= (o.mode == TIMED ? FUSE : MAX_FLIGHT)) {
					burst(owner, o, false);
					done = true;
				}
				if (done) it.remove();
				continue;
			}
			// Owner gone or switched character: the orb vanishes without a burst.
			SkillFx.play(o.level, (byte) -31, o.pos, Vec3.ZERO, 1.0F, o.id);
			it.remove();
		}
	}

	/** Advances one orb by a tick; returns true once it has burst. */
	private static boolean tick(Player owner, Orb o) {
		ServerLevel level = o.level;
		// An orb entering an unloaded chunk bursts at once.
		if (!level.hasChunkAt(BlockPos.containing(o.pos))) return burstNow(owner, o);
		if (o.stuckTo >= 0) {
			Entity t = level.getEntity(o.stuckTo);
			if (t instanceof LivingEntity le && le.isAlive()) {
				o.pos = fromLocal(le, o.local);
				return false;
			}
			// Host lost: drop free from where it was.
			o.stuckTo = -1;
			o.vel = Vec3.ZERO;
			sync(o);
		}

		// Resting on the floor: roll until friction stops it or support is lost.
		if (o.grounded) {
			if (!supported(level, o.pos)) {
				o.grounded = false;
				sync(o);
			} else {
				o.vel = roll(o.vel);
				// roll returns the shared Vec3.ZERO instance once at rest, which is why this
				// identity check works. A resting orb skips the sweep and just waits out its fuse.
				if (o.vel == Vec3.ZERO) return false;
			}
		}
		// A grounded orb gets neither drag nor gravity; roll has already damped it.
		if (!o.grounded) o.vel = o.vel.scale(DRAG).subtract(0.0D, GRAVITY, 0.0D);

		Vec3 to = o.pos.add(o.vel);
		// Nearest living entity along the path.
		LivingEntity hitE = null;
		Vec3 hitP = null;
		double best = Double.MAX_VALUE;
		for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(o.pos, to).inflate(RADIUS + 0.4D), entity -> valid(owner, entity, o))) {
			AABB bb = le.getBoundingBox().inflate(RADIUS);
			// Already overlapping the inflated box counts as a hit at distance 0.
			Vec3 p = bb.contains(o.pos) ? o.pos : bb.clip(o.pos, to).orElse(null);
			if (p == null) continue;
			double d = p.distanceToSqr(o.pos);
			if (d < best) {
				best = d;
				hitE = le;
				hitP = p;
			}
		}
		BlockHitResult sweep = level.clip(new ClipContext(o.pos, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, CollisionContext.empty()));
		boolean block = sweep.getType() == HitResult.Type.BLOCK;

		// The entity only counts when it is no farther than the block hit, and it wins ties.
		if (hitE != null && (!block || best <= sweep.getLocation().distanceToSqr(o.pos))) {
			if (o.mode == IMPACT) {
				o.pos = hitP;
				return burstNow(owner, o);
			}
			// Stick: carry in the host's local frame; damage once; burst later in place.
			Vec3 surface = hitE.getBoundingBox().clip(o.pos, to).orElse(hitP);
			o.pos = surface;
			o.stuckTo = hitE.getId();
			o.local = toLocal(hitE, surface);
			o.vel = Vec3.ZERO;
			// Cleared so the stick damage lands even while the host is still in hurt cooldown from
			// another hit.
			hitE.invulnerableTime = 0;
			hitE.hurt(level.damageSources().thrown(owner, owner), STICK_DAMAGE);
			level.playSound(null, surface.x, surface.y, surface.z, SoundEvents.AMETHYST_CLUSTER_HIT,
					SoundSource.PLAYERS, 1.0F, 1.2F);
			level.playSound(null, surface.x, surface.y, surface.z, SoundEvents.SLIME_BLOCK_PLACE,
					SoundSource.PLAYERS, 0.5F, 1.6F);
			sync(o);
			return false;
		}

		if (block) {
			Vec3 normal = Vec3.atLowerCornerOf(sweep.getDirection().getNormal());
			if (o.mode == IMPACT) {
				o.pos = sweep.getLocation().add(normal.scale(0.08D));
				return burstNow(owner, o);
			}
			Vec3 v = o.vel;
			double vn = v.dot(normal);
			Vec3 tangent = v.subtract(normal.scale(vn));
			// Puts the centre one radius off the face so the next sweep does not start inside the
			// block.
			o.pos = sweep.getLocation().add(normal.scale(RADIUS));
			if (o.grounded) {
				// Rolling into a wall: keep height, bounce off horizontally.
				o.pos = new Vec3(o.pos.x, to.y, o.pos.z);
				o.vel = tangent.subtract(normal.scale(vn * BOUNCE));
				o.vel = new Vec3(o.vel.x, 0.0D, o.vel.z);
			} else if (normal.y > 0.5D && Math.abs(vn) < LAND_SPEED) {
				// Slow floor contact: land and start rolling.
				o.grounded = true;
				o.vel = new Vec3(tangent.x * FRICTION, 0.0D, tangent.z * FRICTION);
			} else {
				// Bounce: tangential speed keeps 72%, normal speed reverses at 42%. Falling at vn
				// = -0.5 onto a floor leaves +0.21 upward.
				o.vel = tangent.scale(FRICTION).subtract(normal.scale(vn * BOUNCE));
			}
			// Impact sounds, volume riding impact strength.
			float vol = (float) Mth.clamp(Math.abs(vn) * 1.6D, 0.15D, 1.0D);
			if (Math.abs(vn) > 0.06D) {
				level.playSound(null, o.pos.x, o.pos.y, o.pos.z, SoundEvents.AMETHYST_BLOCK_HIT,
						SoundSource.PLAYERS, vol, 1.1F + level.random.nextFloat() * 0.2F);
				level.playSound(null, o.pos.x, o.pos.y, o.pos.z, SoundEvents.GLASS_HIT,
						SoundSource.PLAYERS, vol * 0.5F, 1.4F);
			}
			sync(o);
			return false;
		}

		o.pos = to;
		return false;
	}

	/** Sends the orb's current state; the extra value is the host id, -2 when grounded, -1 when free. */
	private static void sync(Orb o) {
		SkillFx.play(o.level, (byte) -30, o.pos, o.vel, o.stuckTo >= 0 ? o.stuckTo : o.grounded ? -2.0F : -1.0F, o.id);
	}

	// =========================== THE ROLL ===========================

	/** One tick of grounded rolling; returns Vec3.ZERO once the orb has come to rest. */
	public static Vec3 roll(Vec3 v) {
		double x = v.x * ROLL_FRICTION;
		double z = v.z * ROLL_FRICTION;
		// Squared to avoid a square root: 0.012² = 0.000144. Returning the Vec3.ZERO constant
		// itself is what the caller's == test relies on.
		if (x * x + z * z < 0.000144D) return Vec3.ZERO; // ROLL_STOP squared
		return new Vec3(x, 0.0D, z);
	}

	/** True if something solid lies just under pos. */
	public static boolean supported(Level level, Vec3 pos) {
		// The probe spans from 0.06 below to 0.02 above the orb's bottom (pos.y - RADIUS) and is
		// 0.1 wide, so a slight gap under the orb still counts as support.
		return !level.noCollision(new AABB(pos.subtract(0.05D, 0.26D, 0.05D), pos.add(0.05D, -0.18000000000000002D, 0.05D)));
	}

	// =========================== BURSTS ===========================

	private static boolean burstNow(Player owner, Orb o) {
		burst(owner, o, false);
		return true;
	}

	private static void burst(Player owner, Orb o) {
		burst(owner, o, true);
	}

	private static void burst(Player owner, Orb o, boolean remove) {
		// The tick loop passes false because it drops the entry through its iterator; removing
		// from ORBS mid-iteration would throw ConcurrentModificationException. The recast path
		// passes true.
		if (remove) ORBS.remove(owner.getUUID());
		ServerLevel level = o.level;
		Vec3 c = o.pos;
		SkillFx.play(level, (byte) -31, c, Vec3.ZERO, 0.0F, o.id);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
				SoundSource.PLAYERS, 1.4F, 0.9F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK,
				SoundSource.PLAYERS, 1.0F, 1.3F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST,
				SoundSource.PLAYERS, 0.8F, 1.5F);

		// One shared hit group for all shards of this burst.
		Map<Integer, Integer> group = new HashMap<>();
		double rotA = level.random.nextDouble() * Math.PI * 2.0D;
		double rotB = (level.random.nextDouble() - 0.5D) * Math.PI;
		double golden = Math.PI * (3.0D - Math.sqrt(5.0D));
		for (int i = 0; i < SHARDS; i++) {
			// y steps evenly from 0.95 (i=0) to -0.95 (i=19). golden is the golden angle, about
			// 2.4 rad, which spreads successive shards in longitude.
			double y = 1.0D - (i + 0.5D) * 2.0D / SHARDS;
			double r = Math.sqrt(1.0D - y * y);
			double th = golden * i + rotA;
			// Fibonacci sphere, rotated by a random frame
			Vec3 d = new Vec3(Math.cos(th) * r, y, Math.sin(th) * r).xRot((float) rotB);
			d = d.add((level.random.nextDouble() - 0.5D) * 2.0D * JITTER,
					(level.random.nextDouble() - 0.5D) * 2.0D * JITTER,
					(level.random.nextDouble() - 0.5D) * 2.0D * JITTER).normalize();
			// Speed varies 0.85–1.15×, about 1.23 to 1.67; each shard starts 0.1 out from the
			// centre.
			PrismVolleyProcedure.launch(owner, c.add(d.scale(0.1D)), d,
					SHARD_SPEED * (0.85D + level.random.nextDouble() * 0.3D),
					SHARD_RANGE, SHARD_SIZE_N, SHARD_DAMAGE, SHARD_DAMAGE_FAR, SHARD_PUSH, group, HITS_PER_TARGET);
		}
	}

	// =========================== HELPERS ===========================

	private static Vec3 toLocal(LivingEntity e, Vec3 world) {
		// Rotating by +yaw here and -yaw in fromLocal undo each other, so the offset stays fixed
		// relative to the host's body as it turns.
		return world.subtract(e.position()).yRot((float) (e.yBodyRot * Mth.DEG_TO_RAD));
	}

	/** Embedded orb follows its host's body yaw. */
	public static Vec3 fromLocal(LivingEntity e, Vec3 local) {
		return e.position().add(local.yRot((float) (-e.yBodyRot * Mth.DEG_TO_RAD)));
	}

	private static boolean valid(Player owner, LivingEntity e, Orb o) {
		if (e == owner) return false;
		if (!e.isAlive() || e.isSpectator()) return false;
		if (owner.isAlliedTo(e)) return false;
		// Pets owned by the caster are never targets.
		return !(e instanceof OwnableEntity pet) || !owner.getUUID().equals(pet.getOwnerUUID());
	}

	// =========================== LIFECYCLE ===========================

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp)
			SkillFx.stateTo(sp, sp, (byte) -32, mode(sp));
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// Dropped without any burst or vanish effect.
		ORBS.remove(id);
		MODES.remove(id);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ORBS.clear();
		MODES.clear();
	}
}

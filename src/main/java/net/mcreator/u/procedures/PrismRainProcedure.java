package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Heliosera's prism rain.
 *
 * A quick back-hop, then COUNT crystal shards are fired from alternating hands
 * over FIRE_TICKS ticks onto an ellipse around the aimed point. Each bolt is
 * moved by its velocity every tick and checked against blocks and entities
 * along that step. A shard that hits deals DAMAGE, lodges in the entity or
 * block and stays for STUCK_LIFE ticks.
 */
public class PrismRainProcedure {
	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "SKILL_5";

	public static final int COUNT = 30;
	// Firing starts at this cast age and is spread over FIRE_TICKS ticks.
	public static final int FIRE_START = 5;
	public static final int FIRE_TICKS = 6;
	/**
	 * Ticks after firing during which the caster still counts as busy.
	 */
	public static final int LINGER = 6;
	// How long an embedded shard persists before crumbling.
	public static final int STUCK_LIFE = 200;
	// Crystal size.
	public static final float SIZE = 0.45F;
	// Client entity-id space for bolts: 3,000,001 … 3,900,000.
	public static final int ID_BASE = 3_000_000;
	public static final int COOLDOWN = 300;

	// Back-hop, applied to the caster on activation.
	private static final double LEAP_BACK = 0.85;
	private static final double LEAP_UP = 0.72;
	private static final double HOVER = 0.30;
	// Flight speed (blocks/tick).
	private static final double SPEED = 2.2;
	// Extra ticks a bolt may fly past its target distance before it is dropped.
	private static final int EXTRA_TICKS = 8;

	// Aim: full reach for blocks, distance ahead for the fallback ground point.
	private static final double AIM_RANGE = 28.0;
	private static final double GROUND_AHEAD = 11.0;
	// Ellipse half-axes (forward / side).
	private static final double AREA_FWD = 4.5;
	private static final double AREA_SIDE = 3.6;

	// Extra margin around entity hitboxes.
	private static final double HIT_RADIUS = 0.12;
	private static final double EMBED = 0.13499999642372132;   // how deep a hit shard sinks into an entity
	private static final double EMBED_BLOCK = 0.09899999737739563; // same for blocks

	// Damage per shard; each target takes at most HITS_PER_TARGET of them.
	private static final float DAMAGE = 1.6F;
	private static final int HITS_PER_TARGET = 6;

	/**
	 * Longest a cast waits for the caster to land, in ticks.
	 */
	private static final int SAFE_FALL = 80;
	/**
	 * Bolt phases: in flight, then lodged.
	 */
	private static final int FLY = 0;
	private static final int STUCK = 1;

	private static final Map<UUID, Cast> CASTS = new HashMap<>();
	private static final List<Bolt> BOLTS = new ArrayList<>();
	private static final Map<UUID, Map<Integer, Integer>> HITS = new HashMap<>();
	private static int nextId = 1;

	static {
		// Handlers are registered when this class is first loaded.
		NeoForge.EVENT_BUS.register(PrismRainProcedure.class);
	}

	private static final class Cast {
		ServerLevel level;
		int age;
		int shot;
		// Same map as the caster's HITS entry, counting hits per target id.
		final Map<Integer, Integer> hits = new HashMap<>();
	}

	private static final class Bolt {
		int id;
		// World position and unit direction; while stuck in an entity the
		// body-local offset/direction are kept so the position can follow it.
		Vec3 pos;
		Vec3 dir;
		// Per-tick velocity.
		Vec3 vel;
		Vec3 localOff;
		Vec3 localDir;
		int phase;
		int age;
		/**
		 * Maximum flight ticks, set in shoot().
		 */
		int range;
		/**
		 * -1 means lodged in a block or not attached to an entity.
		 */
		int target = -1;
		/**
		 * Game time at which a lodged shard ends.
		 */
		long expireAt;
		ServerLevel level;
		java.util.UUID owner;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		if (player.level().isClientSide() || busy(player))
			return;
		// A cooldown blocks the trigger only, never a cast already rolling, so this guard sits after busy().
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;
		ServerLevel level = (ServerLevel) player.level();
		Cast c = new Cast();
		c.level = level;
		CASTS.put(player.getUUID(), c);
		// Each cast starts a fresh hit map under the owner, so the HITS_PER_TARGET cap counts from
		// this cast. Shards still flying from an earlier cast count against it too.
		HITS.put(player.getUUID(), c.hits);

		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		// When looking straight up or down the horizontal look vanishes, so facing is taken from
		// yaw instead.
		if (flat.lengthSqr() < 1.0E-3) {
			float yaw = player.getYRot() * Mth.DEG_TO_RAD;
			flat = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
		}
		flat = flat.normalize();
		player.setDeltaMovement(-flat.x * LEAP_BACK, LEAP_UP, -flat.z * LEAP_BACK);
		// Flags the velocity change so it is sent to the client.
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		// Cast-start effect on the caster.
		SkillFx.onEntity(player, (byte) -33, Vec3.ZERO, 0.0F);

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
				SoundSource.PLAYERS, 1.0F, 1.3F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 0.5F, 0.8F);
	}

	public static boolean busy(Player player) {
		Cast c = CASTS.get(player.getUUID());
		// Busy only for 17 ticks (5 + 6 + 6). After that a new cast may replace this entry while
		// the old one is still waiting to land.
		return c != null && c.age < totalTicks();
	}

	public static int totalTicks() {
		return FIRE_START + FIRE_TICKS + LINGER;
	}

	/** Even shots come from the caster's main arm, odd shots from the off arm. */
	public static boolean mainHand(int shot) {
		return (shot & 1) == 0;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!CASTS.isEmpty()) {
			Iterator<Map.Entry<UUID, Cast>> it = CASTS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, Cast> e = it.next();
				Cast c = e.getValue();
				Player player = c.level.getPlayerByUUID(e.getKey());
				// The cast ends if the caster is gone, dead, in another level or no longer this
				// character. Its bolts keep flying.
				if (player == null || !player.isAlive() || player.level() != c.level
						|| !CHARACTER.equals(SkillUse.character(player))) {
					it.remove();
					continue;
				}
				c.age++;

				// Landing only counts once the hop has had time to leave the ground.
				boolean landed = c.age > 11 && player.onGround();
				if (!landed)
					player.fallDistance = 0.0F;

				if (c.age >= FIRE_START && c.shot < COUNT) {
					// Slow the fall while firing so the caster hangs in the air.
					Vec3 v = player.getDeltaMovement();
					// Only a falling, airborne caster is slowed: vertical speed to 30%, horizontal
					// to 80%.
					if (v.y < 0.0 && !player.onGround()) {
						player.setDeltaMovement(v.x * 0.8, v.y * 0.3, v.z * 0.8);
						player.hurtMarked = true;
					}
					// Spread the volley over the fire window instead of dumping
					// it on one tick.
					int due = Math.min(COUNT, (int) Math.ceil(COUNT * (c.age - FIRE_START + 1.0) / FIRE_TICKS));
					Vec3 center = aimCenter(player, c.level);
					// The loop fires however many shots the schedule has reached, so the volley
					// stays on time even if aimCenter moves between ticks.
					boolean first = c.shot == 0;
					while (c.shot < due) {
						shoot(player, c, center);
						c.shot++;
					}
					Vec3 h = player.getEyePosition();
					c.level.playSound(null, h.x, h.y, h.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
							0.9F, 1.5F + 0.08F * (c.age - FIRE_START));
					c.level.playSound(null, h.x, h.y, h.z, SoundEvents.TRIDENT_THROW.value(),
							SoundSource.PLAYERS, 0.35F, 1.8F + 0.05F * (c.age - FIRE_START));
					// Break sound once, on the first volley tick.
					if (first)
						c.level.playSound(null, h.x, h.y, h.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
								SoundSource.PLAYERS, 0.9F, 1.3F);
				}

				// The cast stays past totalTicks() until the caster lands, or at most SAFE_FALL
				// ticks, so fallDistance keeps being zeroed and the back-hop never causes fall
				// damage.
				if (c.shot >= COUNT && c.age >= totalTicks() && (landed || c.age > SAFE_FALL))
					it.remove();
			}
		}
		if (!BOLTS.isEmpty()) {
			Iterator<Bolt> it = BOLTS.iterator();
			while (it.hasNext()) {
				if (tick(it.next()))
					it.remove();
			}
		}
		// With nothing active, the per-owner hit counts are released.
		if (CASTS.isEmpty() && BOLTS.isEmpty())
			HITS.clear();
	}

	/** Where the cast looks — the ellipse is laid flat, on the ground. */
	private static Vec3 aimCenter(Player player, ServerLevel level) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(AIM_RANGE)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (aim.getType() == HitResult.Type.BLOCK)
			return aim.getLocation();
		// Sky aim: project a point ahead along the horizontal facing, then drop
		// to whatever floor is under it.
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		// When looking straight up or down the ground probe drops from the eye itself.
		flat = flat.lengthSqr() < 1.0E-3 ? Vec3.ZERO : flat.normalize();
		Vec3 ahead = eye.add(flat.scale(GROUND_AHEAD));
		BlockHitResult floor = level.clip(new ClipContext(ahead, ahead.add(0.0, -40.0, 0.0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// With no floor within 40 blocks, the full-range point along the look is used.
		return floor.getType() == HitResult.Type.BLOCK ? floor.getLocation() : eye.add(look.scale(AIM_RANGE));
	}

	private static void shoot(Player player, Cast c, Vec3 center) {
		ServerLevel level = c.level;
		RandomSource r = level.random;

		// Main arm right with an even shot gives the right hand. A left-handed caster mirrors
		// this.
		boolean right = (player.getMainArm() == HumanoidArm.RIGHT) == mainHand(c.shot);
		float angle = right ? 0.18F : -0.18F; // yaw offset aims the spawn at that hand
		Vec3 start = PrismScatterProcedure.hand(player.position(), player.yBodyRot, player.getYHeadRot(),
				player.getXRot(), player.isCrouching(), right, angle)
				.add((r.nextDouble() - 0.5) * 0.12, (r.nextDouble() - 0.5) * 0.12, (r.nextDouble() - 0.5) * 0.12);
		// A spawn behind a wall would fire the shard from inside the geometry.
		Vec3 eye = player.getEyePosition();
		if (level.clip(new ClipContext(eye, start, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
				.getType() == HitResult.Type.BLOCK)
			start = eye;

		// Uniform sample over the ellipse: r = sqrt(rand) keeps the density even.
		Vec3 look = player.getLookAngle();
		Vec3 fwd = new Vec3(look.x, 0.0, look.z);
		// With no horizontal facing, the ellipse is oriented along +Z.
		fwd = fwd.lengthSqr() < 1.0E-3 ? new Vec3(0.0, 0.0, 1.0) : fwd.normalize();
		Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
		double rad = Math.sqrt(r.nextDouble());
		double ang = r.nextDouble() * Math.PI * 2.0;

		Vec3 target = center.add(fwd.scale(Math.cos(ang) * rad * AREA_FWD)).add(side.scale(Math.sin(ang) * rad * AREA_SIDE));
		Vec3 to = target.subtract(start);
		double dist = to.length();
		// The shot counter still advances in the caller, so a skipped shot means fewer than COUNT
		// bolts.
		if (dist < 1.0E-3)
			return;

		Bolt b = new Bolt();
		b.id = nextId++;
		// Ids run from 1 to 900,000 and then wrap. This keeps ID_BASE + id inside 3,000,001 to
		// 3,900,000.
		if (nextId > 900_000)
			nextId = 1;
		b.level = level;
		b.owner = player.getUUID();
		b.pos = start;
		b.dir = to.scale(1.0 / dist);
		// Speed ranges from 2.024 to 2.376 blocks per tick.
		b.vel = b.dir.scale(SPEED * (0.92 + r.nextDouble() * 0.16)); // ±8% per-shard speed jitter
		// Flight budget in ticks. Example: at 20 blocks and 2.2 blocks/tick, ceil(9.09) + 8 = 18
		// ticks.
		b.range = (int) Math.ceil(dist / b.vel.length()) + EXTRA_TICKS;
		BOLTS.add(b);
		SkillFx.play(level, (byte) -34, b.pos, b.vel, player.getId(), ID_BASE + b.id);
	}

	private static boolean tick(Bolt b) {
		ServerLevel level = b.level;
		long now = level.getGameTime();

		if (b.phase == STUCK)
			return stuckTick(b, now);

		Player owner = level.getPlayerByUUID(b.owner);
		// Because of short-circuiting, age only advances while the owner is present and the chunk
		// is loaded. Reason 3 marks a flying bolt dropped.
		if (owner == null || !level.hasChunkAt(BlockPos.containing(b.pos)) || ++b.age > b.range) {
			end(b, 3);
			return true;
		}

		Vec3 to = b.pos.add(b.vel);
		// On contact, collide() has already moved the bolt to its lodged tip, so the step is not
		// applied.
		if (!collide(b, owner, to, now))
			b.pos = to;
		return false;
	}

	/** Adds a web node for each of this owner's lodged shards that is not about to expire. */
	public static void webNodes(UUID owner, long now, List<PrismWebProcedure.Node> out) {
		for (Bolt b : BOLTS) {
			if (b.phase != STUCK || !owner.equals(b.owner))
				continue;
			// Shards within 10 ticks of expiring are left out of the web.
			if (now >= b.expireAt - 10L)
				continue;
			out.add(new PrismWebProcedure.Node(ID_BASE + b.id, b.pos.subtract(b.dir.scale(0.21149999439716338)),
					b.target, 2));
		}
	}

	/**
	 * Checks the step from b.pos to {@code to} against blocks and entities; the
	 * nearest contact wins and lodges the shard there.
	 */
	private static boolean collide(Bolt b, Player owner, Vec3 to, long now) {
		ServerLevel level = b.level;
		BlockHitResult bh = level.clip(new ClipContext(b.pos, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				CollisionContext.of(owner)));
		// Distances are squared. An entity must be strictly nearer than the block hit to take the
		// shard.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(b.pos) : Double.MAX_VALUE;
		LivingEntity hitEntity = null;
		Vec3 hitPos = null;
		// The query box is padded so that hitboxes reaching into the step from outside its bounds
		// are still found.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(b.pos, to).inflate(0.62),
				e -> valid(owner, e))) {
			AABB bb = e.getBoundingBox().inflate(HIT_RADIUS);
			// A bolt already inside the inflated box hits at its current position, since clipping
			// from inside the box would find no entry point.
			Vec3 p = bb.contains(b.pos) ? b.pos : bb.clip(b.pos, to).orElse(null);
			if (p != null && p.distanceToSqr(b.pos) < best) {
				best = p.distanceToSqr(b.pos);
				hitEntity = e;
				hitPos = p;
			}
		}

		if (hitEntity != null) {
			// Clamp the raw contact to the victim's box, then push it EMBED deep
			// along the flight.
			AABB bb = hitEntity.getBoundingBox();
			Vec3 tip = new Vec3(Mth.clamp(hitPos.x, bb.minX, bb.maxX),
					Mth.clamp(hitPos.y, bb.minY, bb.maxY), Mth.clamp(hitPos.z, bb.minZ, bb.maxZ))
					.add(b.dir.scale(EMBED));
			// Keep the tip slightly inside the box, even for thin hitboxes.
			double mx = Math.min(0.03, bb.getXsize() * 0.25);
			double my = Math.min(0.03, bb.getYsize() * 0.25);
			double mz = Math.min(0.03, bb.getZsize() * 0.25);
			tip = new Vec3(Mth.clamp(tip.x, bb.minX + mx, bb.maxX - mx),
					Mth.clamp(tip.y, bb.minY + my, bb.maxY - my), Mth.clamp(tip.z, bb.minZ + mz, bb.maxZ - mz));
			// Clear i-frames so consecutive shards land, up to HITS_PER_TARGET per target.
			Map<Integer, Integer> hits = HITS.computeIfAbsent(b.owner, k -> new HashMap<>());
			int n = hits.getOrDefault(hitEntity.getId(), 0);
			// Past the cap the shard still lodges and shows, but deals no damage.
			if (n < HITS_PER_TARGET) {
				hits.put(hitEntity.getId(), n + 1);
				hitEntity.invulnerableTime = 0;
				hitEntity.hurt(level.damageSources().thrown(owner, owner), DAMAGE);
			}
			b.phase = STUCK;
			b.target = hitEntity.getId();
			b.expireAt = now + STUCK_LIFE;
			float yaw = PrismShardProcedure.bodyYaw(hitEntity);
			// The offset and direction are rotated by the body yaw here. stuckTick rotates by -yaw
			// to rebuild world space as the target turns.
			b.localOff = PrismShardProcedure.rot(tip.subtract(hitEntity.position()), yaw);
			b.localDir = PrismShardProcedure.rot(b.dir, yaw);
			b.pos = tip;
			SkillFx.playNear(level, tip, (byte) -21, b.localOff, b.localDir, hitEntity.getId(),
					ID_BASE + b.id);
			// Ids are sequential, so about one shard in three clinks.
			if (b.id % 3 == 0) // ≈10 clinks per 30-shard rain
				level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.AMETHYST_CLUSTER_PLACE,
						SoundSource.PLAYERS, 0.6F, 1.9F);
			return true;
		}

		if (bh.getType() == HitResult.Type.BLOCK) {
			Vec3 tip = bh.getLocation().add(b.dir.scale(EMBED_BLOCK));
			b.phase = STUCK;
			b.target = -1;
			b.expireAt = now + STUCK_LIFE;
			b.pos = tip;
			SkillFx.play(level, (byte) -21, tip, b.dir, -1.0F, ID_BASE + b.id);
			if (b.id % 4 == 0)
				level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.AMETHYST_CLUSTER_PLACE,
						SoundSource.PLAYERS, 0.5F, 1.8F);
			return true;
		}

		return false;
	}

	private static boolean stuckTick(Bolt b, long now) {
		ServerLevel level = b.level;
		if (now >= b.expireAt) {
			end(b, 0);
			return true;
		}
		// Shards lodged in blocks never move until they expire.
		if (b.target < 0)
			return false;
		Entity t = level.getEntity(b.target);
		if (t == null || !t.isAlive()) {
			// The target left play/died: drop the lodged crystal straight down to
			// the floor under it and leave it there until its lifetime runs out.
			if (!level.hasChunkAt(BlockPos.containing(b.pos)))
				return false;
			// Clearing the target makes the drop happen once. From then on the shard sits like a
			// block-lodged one.
			b.target = -1;
			BlockHitResult floor = level.clip(new ClipContext(b.pos, b.pos.add(0.0, -32.0, 0.0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
			// With no floor within 32 blocks, the shard stays where it was.
			if (floor.getType() == HitResult.Type.BLOCK)
				b.pos = floor.getLocation().add(0.0, 0.03, 0.0);
			SkillFx.play(level, (byte) -21, b.pos, b.dir, -1.0F, ID_BASE + b.id);
			return false;
		}
		// Follow the target: turn the body-local anchor back into world space.
		float yaw = PrismShardProcedure.bodyYaw(t);
		b.pos = t.position().add(PrismShardProcedure.rot(b.localOff, -yaw));
		b.dir = PrismShardProcedure.rot(b.localDir, -yaw);
		return false;
	}

	private static void end(Bolt b, int reason) {
		SkillFx.play(b.level, (byte) -23, b.pos, b.dir, reason, ID_BASE + b.id);
		// Break sound when a lodged shard expires, only for 1 in 5 shards so a
		// full volley does not play it 30 times.
		if (reason == 0 && b.id % 5 == 0)
			b.level.playSound(null, b.pos.x, b.pos.y, b.pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
					SoundSource.PLAYERS, 0.45F, 1.9F);
	}

	/**
	 * Skips the caster, dead or spectating entities, allies and the caster's own pets.
	 */
	private static boolean valid(Player owner, LivingEntity e) {
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		java.util.UUID id = event.getEntity().getUUID();
		CASTS.remove(id);
		HITS.remove(id);
		Iterator<Bolt> it = BOLTS.iterator();
		while (it.hasNext()) {
			Bolt b = it.next();
			// Logging out ends every bolt of that player with reason 2, lodged ones included.
			if (b.owner.equals(id)) {
				end(b, 2);
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Shutdown drops all state without playing end effects.
		CASTS.clear();
		BOLTS.clear();
		HITS.clear();
	}
}

/*
 * Runs a toggled passive that links the owner's prism nodes into a web of damaging light lines.
 * The on/off flag lives in the player's persistent data, while the per-player web lives in the
 * static WEBS map. Each server tick, `gather` refills the node list from the shard, rain and
 * zenith procedures. Every REBUILD ticks, `edges` greedily rebuilds the links, and a chime sounds
 * for new ones. On even ticks, `cut` hits living entities crossing a link. Web state is dropped on
 * toggle-off, on a character change, on logout and when the server stops.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class PrismWebProcedure {
	public static final String CHARACTER = "HELIOSERA", SLOT = "PASSIVE_2";
	private static final String KEY = "u13_prism_web";
	/**
	 * Lengths are in blocks; a link may span MIN_LEN up to MAX_LEN, or up to HUB_LEN when either
	 * end has a cap of at least HUB_CAP.
	 */
	public static final double NODE_BACK = 0.47, MIN_LEN = 1.6, MAX_LEN = 9.0, HUB_LEN = 14.0;
	public static final int ZENITH_ID = 4_000_000, ZENITH_LEAVE = 24, HUB_CAP = 6, MAX_EDGES = 40, REBUILD = 4;
	public static final double ZENITH_UP = 2.7;
	private static final float DAMAGE = 2.0F; private static final int HIT_CD = 10, SLOW_TICKS = 30, SLOW_AMP = 1, HEARTBEAT = 40;
	public static final int COOLDOWN = 20;
	/**
	 * Entries are created lazily in `onPlayerTick`, keyed by owner UUID.
	 */
	private static final Map<UUID, Web> WEBS = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(PrismWebProcedure.class);
	}

	/**
	 * `host` is the entity id a node sits on, and a negative value means it has none. `cap` is the
	 * most links the node may take.
	 */
	public record Node(int id, Vec3 pos, int host, int cap) {}
	/**
	 * `edges` holds node-id pairs. `keys` mirrors them as `key` values so a rebuild can spot links
	 * that are new. `cd` maps a victim's entity id to the game time when it may next be hit.
	 */
	private static final class Web {
		final List<Node> nodes = new ArrayList<>();
		List<int[]> edges = new ArrayList<>();
		final Set<Long> keys = new HashSet<>();
		final Map<Integer, Long> cd = new HashMap<>();
	}

	/**
	 * Turning on needs `SkillUse.allow`; turning off is always allowed and also discards the web.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide()) return;
		boolean on = isOn(player);
		if (!on && !SkillUse.allow(player, CHARACTER, SLOT)) return;
		player.getPersistentData().putBoolean(KEY, !on);
		// state id -53: prism web on/off
		SkillFx.broadcastState(player, (byte) -53, on ? 0F : 1F);
		if (on) WEBS.remove(player.getUUID());
		player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, on ? 1.2F : 1.8F);
	}

	public static boolean isOn(Player player) { return player.getPersistentData().getBoolean(KEY); }

	/**
	 * Pairs outside the length range are dropped first. The rest are taken shortest-first while
	 * both ends have spare cap and the line is clear, up to MAX_EDGES. For example, nodes 10 apart
	 * link when one cap is 6 (100 ≤ 14²) but not when the caps are 2 and 3 (100 > 9²).
	 */
	public static List<int[]> edges(Level level, List<Node> nodes) {
		List<int[]> out = new ArrayList<>(); int n = nodes.size(); if (n < 2) return out;
		List<double[]> cand = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Node a = nodes.get(i);
			for (int j = i + 1; j < n; j++) {
				Node b = nodes.get(j);
				// Two nodes on the same host never link, but hostless nodes can link to each
				// other.
				if (a.host() >= 0 && a.host() == b.host()) continue;
				double max = (a.cap() < HUB_CAP && b.cap() < HUB_CAP) ? MAX_LEN : HUB_LEN;
				double d2 = a.pos().distanceToSqr(b.pos());
				if (d2 < MIN_LEN * MIN_LEN || d2 > max * max) continue;
				cand.add(new double[]{d2, Math.min(a.id(), b.id()), Math.max(a.id(), b.id()), i, j});
			}
		}
		// Ties on distance fall back to the lower and then the higher id, so the same nodes always
		// yield the same links.
		cand.sort(Comparator.comparingDouble((double[] c) -> c[0]).thenComparingDouble(c -> c[1]).thenComparingDouble(c -> c[2]));
		int[] deg = new int[n];
		for (double[] c : cand) {
			int i = (int) c[3], j = (int) c[4];
			Node a = nodes.get(i), b = nodes.get(j);
			// The raycast runs last, only for pairs that still have cap room.
			if (deg[i] >= a.cap() || deg[j] >= b.cap() || !clear(level, a.pos(), b.pos())) continue;
			deg[i]++; deg[j]++; out.add(new int[]{a.id(), b.id()});
			if (out.size() >= MAX_EDGES) break;
		}
		return out;
	}

	private static boolean clear(Level level, Vec3 a, Vec3 b) {
		Vec3 d = b.subtract(a); double len = d.length(); if (len < 0.001) return false;
		// Each end is trimmed by min(0.3, 20% of the length), so a 1-block link loses 0.2 at each
		// end. This keeps blocks right at a node from counting as obstructions.
		Vec3 u = d.scale(1D / len); double cut = Math.min(0.3D, len * 0.2D);
		Vec3 from = a.add(u.scale(cut)), to = b.subtract(u.scale(cut));
		HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		return hit.getType() != HitResult.Type.BLOCK;
	}

	// order-independent key for an edge: lower id in the high 32 bits
	public static long key(int a, int b) { int lo = Math.min(a, b), hi = Math.max(a, b); return ((long) lo << 32) | (hi & 0xFFFF_FFFFL); }

	/**
	 * Refills `out` in place, sorted by id, so `edges` and the lookups see a stable order.
	 */
	private static void gather(Player owner, ServerLevel level, List<Node> out) {
		out.clear();
		UUID id = owner.getUUID(); long now = level.getGameTime();
		PrismShardProcedure.webNodes(id, now, out);
		PrismRainProcedure.webNodes(id, now, out);
		ZenithShardProcedure.webNodes(id, out);
		out.sort(Comparator.comparingInt(Node::id));
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!((Object) event.getEntity() instanceof Player player) || player.level().isClientSide() || !(player.level() instanceof ServerLevel level)) return;
		if (!isOn(player)) return;
		// A character change drops the web but leaves the flag on.
		if (!CHARACTER.equals(SkillUse.character(player))) { WEBS.remove(player.getUUID()); return; }
		long now = level.getGameTime();
		// The heartbeat rebroadcast happens before the alive check, so it continues while the
		// owner is dead or spectating.
		if (now % HEARTBEAT == 0) SkillFx.broadcastState(player, (byte) -53, 1F);
		if (!player.isAlive() || player.isSpectator()) return;
		Web w = WEBS.computeIfAbsent(player.getUUID(), k -> new Web());
		gather(player, level, w.nodes);
		// Clearing `keys` here makes every link that later forms chime as new.
		if (w.nodes.size() < 2) { w.edges = new ArrayList<>(); w.keys.clear(); return; }
		if (now % REBUILD == 0) {
			List<int[]> next = edges(level, w.nodes);
			int chimes = 0; Set<Long> keys = new HashSet<>();
			for (int[] e : next) {
				long k = key(e[0], e[1]); keys.add(k);
				// At most two new links chime per rebuild, at pitch 1.8 and then 2.0.
				if (!w.keys.contains(k) && chimes < 2) {
					Vec3 m = pos(w, e[0]).add(pos(w, e[1])).scale(0.5D);
					level.playSound(null, m.x, m.y, m.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45F, 1.8F + 0.2F * chimes++);
				}
			}
			w.edges = next; w.keys.clear(); w.keys.addAll(keys);
		}
		// Links are rebuilt only every REBUILD ticks while nodes change every tick, so a link may
		// name a node that has since gone.
		if (now % 2 == 0) cut(player, level, w, now);
	}

	private static Vec3 pos(Web w, int id) { for (Node n : w.nodes) if (n.id() == id) return n.pos(); return null; }
	private static Node node(Web w, int id) { for (Node n : w.nodes) if (n.id() == id) return n; return null; }

	private static void cut(Player owner, ServerLevel level, Web w, long now) {
		for (int[] e : w.edges) {
			Node na = node(w, e[0]), nb = node(w, e[1]);
			if (na == null || nb == null) continue;
			Vec3 a = na.pos(), b = nb.pos();
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, new AABB(a, b).inflate(0.4D), x -> valid(owner, x))) {
				// Entities carrying either end node are not hit by that link.
				if (v.getId() == na.host() || v.getId() == nb.host()) continue;
				AABB bb = v.getBoundingBox().inflate(0.05D);
				// The hit point is an endpoint inside the box, or else where the segment first
				// enters it.
				Vec3 at = bb.contains(a) ? a : bb.contains(b) ? b : bb.clip(a, b).orElse(null);
				if (at == null) continue;
				// The cooldown is per victim across all links, so an entity touching several links
				// is hit once per HIT_CD ticks.
				Long next = w.cd.get(v.getId());
				if (next != null && now < next) continue;
				w.cd.put(v.getId(), now + HIT_CD);
				// Resetting the damage immunity window lets this hit land even right after other
				// damage.
				v.invulnerableTime = 0;
				v.hurt(level.damageSources().thrown(owner, owner), DAMAGE);
				v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_AMP, false, false, true), owner);
				SkillFx.play(level, (byte) -54, at, b.subtract(a).normalize(), 0F, owner.getId());
				level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.7F, 1.7F + level.random.nextFloat() * 0.3F);
			}
		}
		// Expired cooldowns are pruned only once the map exceeds 64 entries.
		if (w.cd.size() > 64) w.cd.values().removeIf(t -> t < now);
	}

	private static boolean valid(Player owner, LivingEntity e) {
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Resends the on-state on login so clients show the web again.
		if ((Object) event.getEntity() instanceof Player p && isOn(p)) SkillFx.broadcastState(p, (byte) -53, 1F);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) { WEBS.remove(event.getEntity().getUUID()); }

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) { WEBS.clear(); }
}

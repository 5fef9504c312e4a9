package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Shared player-movement restriction for Luminex skills. Each restriction is keyed by a
 * skill key and applied as transient attribute modifiers on movement speed and, optionally,
 * jump strength. The modifier ids are derived from the key, so a re-cast replaces the
 * modifier rather than stacking it. Expiry is checked against the level's game time.
 *
 * The class also holds shared line-of-sight, knockback and facing helpers.
 */
public final class LuminexSkillMovement {
	private LuminexSkillMovement() {
	}

	/** Active locks per player, keyed by skill id, with game-time expiry. */
	private static final Map<UUID, Map<String, Long>> LOCKS = new HashMap<>();

	static {
		// The handlers below receive events only once this class has been loaded.
		NeoForge.EVENT_BUS.register(LuminexSkillMovement.class);
	}

	/**
	 * Apply (or refresh) a movement restriction for one skill's window.
	 * @param speedFactor multiplier applied to movement speed: 1.0 = unchanged, 0.0 = stopped
	 * @param blockJump   when true, JUMP_STRENGTH is driven to 0 so the caster cannot jump
	 */
	public static void restrict(Player player, String key, int ticks, double speedFactor, boolean blockJump) {
		// With ticks = 0 the lock is removed at the next player tick check.
		apply(player, key, player.level().getGameTime() + ticks, speedFactor, blockJump);
	}

	/**
	 * Restrict the player with no expiry, until {@link #release} is called.
	 */
	public static void hold(Player player, String key, double speedFactor, boolean blockJump) {
		// now >= Long.MAX_VALUE never holds, so only release removes this lock.
		apply(player, key, Long.MAX_VALUE, speedFactor, blockJump);
	}

	/** Remove a restriction immediately. */
	public static void release(Player player, String key) {
		removeModifiers(player, key);
		Map<String, Long> locks = LOCKS.get(player.getUUID());
		if (locks != null) {
			locks.remove(key);
			if (locks.isEmpty())
				LOCKS.remove(player.getUUID());
		}
	}

	private static void apply(Player player, String key, long until, double speedFactor, boolean blockJump) {
		if (player.level().isClientSide())
			return;
		// Movement speed: factor 1.0 -> add 0 -> no change; 0 -> -1 -> stopped.
		setModifier(player, Attributes.MOVEMENT_SPEED, id(key, "speed"), speedFactor - 1.0);
		if (blockJump) {
			setModifier(player, Attributes.JUMP_STRENGTH, id(key, "jump"), -1.0);
		} else {
			// Without blockJump, a jump lock left by an earlier cast under the same key is lifted.
			AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
			if (jump != null)
				jump.removeModifier(id(key, "jump"));
		}
		Map<String, Long> locks = LOCKS.computeIfAbsent(player.getUUID(), u -> new HashMap<>());
		// A second cast never shortens an active lock.
		locks.merge(key, until, Math::max);
	}

	private static void setModifier(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
		AttributeInstance instance = player.getAttribute(attribute);
		if (instance == null)
			return;
		// ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, and a modifier with the
		// same id replaces the earlier one. Locks under different keys multiply, so two 0.5 locks
		// leave 0.25 speed.
		instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void removeModifiers(Player player, String key) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.removeModifier(id(key, "speed"));
		AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
		if (jump != null)
			jump.removeModifier(id(key, "jump"));
	}

	private static ResourceLocation id(String key, String kind) {
		// The key becomes part of a resource path, so it must use only characters valid there or
		// ResourceLocation throws.
		return ResourceLocation.fromNamespaceAndPath("u_", "luminex_lock_" + key + "_" + kind);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		if (player.level().isClientSide())
			return;
		Map<String, Long> locks = LOCKS.get(player.getUUID());
		if (locks == null)
			return;
		long now = player.level().getGameTime();
		Iterator<Map.Entry<String, Long>> it = locks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			// Checked on each server-side player tick, so a lock ends on the first tick at or
			// after its expiry.
			if (now >= entry.getValue()) {
				removeModifiers(player, entry.getKey());
				it.remove();
			}
		}
		if (locks.isEmpty())
			LOCKS.remove(player.getUUID());
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Transient modifiers are never persisted; just drop the bookkeeping.
		LOCKS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Locks do not carry over a respawn.
		LOCKS.remove(event.getEntity().getUUID());
	}

	// --- shared casting rules -----------------------------------------------------

	/** True if nothing solid sits between the two points. */
	public static boolean hasClearPath(LivingEntity from, Vec3 start, Vec3 end) {
		// Liquids do not block the path.
		HitResult hit = from.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, from));
		return hit.getType() == HitResult.Type.MISS;
	}

	/**
	 * How much knockback an entity takes, 0..1, after its knockback resistance.
	 */
	public static double knockbackScale(LivingEntity victim) {
		double resistance = victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		// A resistance of 1 or more gives 0; a negative resistance is capped at 1.
		return Math.max(0.0, Math.min(1.0, 1.0 - resistance));
	}

	/**
	 * Is {@code point} within the given horizontal cone ahead of {@code origin}? Points
	 * closer than 0.5 blocks always count as in front.
	 *
	 * @param forwardHoriz unit vector, horizontal, pointing where the line should run
	 * @param minDot the cosine of the tolerated half-angle (0.2588 ≈ 75°)
	 */
	public static boolean isInFront(Vec3 origin, Vec3 forwardHoriz, Vec3 point, double minDot) {
		// Height is ignored; only the horizontal offset counts.
		Vec3 rel = new Vec3(point.x - origin.x, 0, point.z - origin.z);
		double len = rel.length();
		if (len < 0.5)
			return true;
		return rel.scale(1.0 / len).dot(forwardHoriz) >= minDot;
	}

	/**
	 * True if a ray between the two entities' mid-heights hits no block.
	 */
	public static boolean canReach(LivingEntity from, LivingEntity to) {
		return hasClearPath(from,
				new Vec3(from.getX(), from.getY(0.5), from.getZ()),
				new Vec3(to.getX(), to.getY(0.5), to.getZ()));
	}
}

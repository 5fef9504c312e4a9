package net.mcreator.u.nullwater;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.network.UModVariables;
import net.mcreator.u.skill.U13Progress;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Nullwater drains a player's power: after enough time submerged the active character is stored
 * (persisted) and cleared, every fire technique is interrupted, and the POWERLESS effect is applied.
 * The effect lasts indefinitely while the player stays in Nullwater and for a fixed window after
 * they surface; once it ends the stored power is restored.
 *
 * Living entities in Nullwater also take periodic magic damage.
 */
public final class PowerDrain {
	/** Ticks submerged before the drain fires. */
	public static final int EXPOSE_TICKS = 200;
	/** Drain window after the player surfaces. */
	public static final int DURATION = 600;
	/** HP lost per damage tick. */
	private static final float DAMAGE = 1.0F;
	/**
	 * Hits land when tickCount is a multiple of 20, so with DAMAGE at 1.0 a submerged entity loses
	 * 1 HP every 20 ticks.
	 */
	private static final int DAMAGE_INTERVAL = 20;
	/** How fast exposure bleeds off while out of Nullwater. */
	private static final int EXPOSE_DECAY = 2;

	/** Persistent key holding the power to restore once the drain ends (empty == nothing to restore). */
	private static final String TAG = "u13_nullwater_power";
	/**
	 * Written to ActiveCharacter for as long as a drain lasts. Restore overwrites it with the
	 * stored power.
	 */
	private static final String NONE = "\"BOS\"";

	private PowerDrain() {}

	/** Submersion ticks per player; cleared on logout (never persisted). */
	private static final Map<UUID, Integer> EXPOSURE = new HashMap<>();

	/** True while the entity is in Nullwater. */
	public static boolean inNullwater(LivingEntity e) {
		return e.isInFluidType(Nullwater.TYPE.value());
	}

	/**
	 * getCompound hands back a new, detached tag when the key is absent, so every writer puts the
	 * compound back afterwards. Data under PERSISTED_NBT_TAG survives death, which carries the
	 * drain across a respawn.
	 */
	private static CompoundTag kept(Player p) {
		return p.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
	}

	/** True while a drain is in effect. */
	public static boolean drained(Player p) {
		// Presence of the key is what counts. A stored "" still means drained.
		return kept(p).contains(TAG);
	}

	/** The power to restore ("" when there was none). */
	public static String storedPower(Player p) {
		// Returns "" both for "no power stored" and "not drained"; use drained() to tell them
		// apart.
		return kept(p).getString(TAG);
	}

	/** Ends the drain and the inhibitor outright, without restoring the stored power. */
	public static void clearForFlare(ServerPlayer p) {
		CompoundTag k = kept(p);
		k.remove(TAG);
		p.getPersistentData().put(Player.PERSISTED_NBT_TAG, k);
		p.removeEffect(Nullwater.POWERLESS);
		// Re-entering the fluid builds exposure from zero again.
		EXPOSURE.remove(p.getUUID());
	}

	/** Stores and clears the player's power and binds them in the inhibitor. */
	public static void drain(ServerPlayer p) {
		boolean inFluid = inNullwater(p);
		// Only the first drain stores the power. A repeat call must not overwrite it with NONE.
		if (!drained(p)) {
			UModVariables.PlayerVariables v = p.getData(UModVariables.PLAYER_VARIABLES);
			String power = U13Progress.hasPower(p) ? v.ActiveCharacter : "";
			// The power is stored before ActiveCharacter is overwritten; reversing these steps
			// would store NONE.
			CompoundTag k = kept(p);
			k.putString(TAG, power);
			p.getPersistentData().put(Player.PERSISTED_NBT_TAG, k);
			interruptAll(p);
			v.ActiveCharacter = NONE;
			v.markSyncDirty();
			p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1f, 0.8f);
			p.displayClientMessage(Component.translatable("u13.nullwater.drained").withStyle(ChatFormatting.DARK_AQUA), true);
		}
		// Out of the fluid: the fixed countdown starts now. Still submerged: an infinite effect
		// that the player tick handler swaps for the countdown once they leave.
		setTimer(p, inFluid ? -1 : DURATION);
	}

	/** Drains the player for at least {@code ticks}, or indefinitely while they are in Nullwater. */
	public static void drainFor(ServerPlayer p, int ticks) {
		MobEffectInstance cur = p.getEffect(Nullwater.POWERLESS);
		// Already carries a matching or longer bind.
		if (drained(p) && cur != null && (cur.isInfiniteDuration() || cur.getDuration() >= ticks))
			return;
		if (!drained(p)) {
			UModVariables.PlayerVariables v = p.getData(UModVariables.PLAYER_VARIABLES);
			String power = U13Progress.hasPower(p) ? v.ActiveCharacter : "";
			CompoundTag k = kept(p);
			k.putString(TAG, power);
			p.getPersistentData().put(Player.PERSISTED_NBT_TAG, k);
			interruptAll(p);
			v.ActiveCharacter = NONE;
			v.markSyncDirty();
			p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1f, 1.3f);
			p.displayClientMessage(Component.translatable("u13.nullwater.drained").withStyle(ChatFormatting.DARK_AQUA), true);
		}
		// While submerged, ticks is ignored and the bind is infinite; it only applies on land.
		setTimer(p, inNullwater(p) ? -1 : ticks);
	}

	/** Give the stored power back. */
	private static void restore(ServerPlayer p) {
		CompoundTag k = kept(p);
		String power = k.getString(TAG);
		// The key is removed even when nothing is restored, which ends the drained state.
		k.remove(TAG);
		p.getPersistentData().put(Player.PERSISTED_NBT_TAG, k);
		if (!power.isEmpty()) {
			UModVariables.PlayerVariables v = p.getData(UModVariables.PLAYER_VARIABLES);
			v.ActiveCharacter = power;
			v.markSyncDirty();
			p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.2f);
			p.displayClientMessage(Component.translatable("u13.nullwater.restored").withStyle(ChatFormatting.GOLD), true);
		}
	}

	// Only replaces the effect when the requested duration differs from the current one.
	private static void setTimer(ServerPlayer p, int duration) {
		MobEffectInstance cur = p.getEffect(Nullwater.POWERLESS);
		// An infinite effect reports -1, so calling setTimer(p, -1) every tick leaves it
		// untouched.
		if (cur != null && cur.getDuration() == duration) {
			return;
		}
		if (cur != null) {
			// addEffect does not shorten a longer or infinite effect, so the old one is removed
			// first; otherwise the switch to the countdown would never happen.
			p.removeEffect(Nullwater.POWERLESS);
		}
		p.addEffect(new MobEffectInstance(Nullwater.POWERLESS, duration, 0, false, true, true));
	}

	/** Shut down every active fire technique: a drained body holds none of them. */
	private static void interruptAll(Player p) {
		net.mcreator.u.procedures.FlameFormProcedure.interrupt(p);
		net.mcreator.u.procedures.KindleProcedure.interrupt(p);
		net.mcreator.u.procedures.InfernoTorrentProcedure.interrupt(p);
		net.mcreator.u.procedures.BackdraftProcedure.interrupt(p);
		net.mcreator.u.procedures.SearingLanceProcedure.interrupt(p);
		net.mcreator.u.procedures.FlameVortexProcedure.interrupt(p);
		net.mcreator.u.procedures.DoomsunProcedure.interrupt(p);
		net.mcreator.u.procedures.WildfireProcedure.interrupt(p);
		net.mcreator.u.procedures.CollarProcedure.interrupt(p);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Dead players and spectators neither take damage nor build exposure.
		boolean in = p.isAlive() && !p.isSpectator() && inNullwater(p);
		if (in && p.tickCount % DAMAGE_INTERVAL == 0) {
			p.hurt(p.damageSources().magic(), DAMAGE);
		}

		// Read before any restore below, so a player restored this tick cannot be drained again on
		// the same tick.
		boolean isDrained = drained(p);
		if (isDrained) {
			UModVariables.PlayerVariables v = p.getData(UModVariables.PLAYER_VARIABLES);
			// A power gained during the drain is stored in place of the old one and cleared again.
			if (U13Progress.hasPower(p)) {
				CompoundTag k = kept(p);
				k.putString(TAG, v.ActiveCharacter);
				p.getPersistentData().put(Player.PERSISTED_NBT_TAG, k);
				v.ActiveCharacter = NONE;
				v.markSyncDirty();
			}
			// With the effect gone, the power returns once the player is alive. A dead player
			// keeps the stored power until they respawn without the effect.
			if (!p.hasEffect(Nullwater.POWERLESS)) {
				// Inhibitor spent: the power returns.
				if (p.isAlive()) restore(p);
			} else if (in) {
				// Still (or again) submerged: hold an infinite effect until they leave the fluid.
				setTimer(p, -1);
			} else if (p.getEffect(Nullwater.POWERLESS).isInfiniteDuration()) {
				// Just left the fluid; the countdown starts now.
				setTimer(p, DURATION);
			}
		}

		// Exposure buildup: a short wade is safe; the drain only fires past the delay.
		UUID id = p.getUUID();
		if (in && !isDrained) {
			// Counts consecutive-ish submerged ticks starting at 1. At 200 ticks the drain fires.
			int t = EXPOSURE.merge(id, 1, Integer::sum);
			if (t >= EXPOSE_TICKS) {
				EXPOSURE.remove(id);
				drain(p);
			}
		} else {
			// Out of the fluid, exposure drops by 2 per tick. For example, 150 ticks in and then
			// 30 out leaves 90, so 110 more submerged ticks are needed.
			Integer t = EXPOSURE.get(id);
			if (t != null) {
				// Dropping the entry at 2 or below keeps zero and negative counts out of the map.
				if (t <= EXPOSE_DECAY) EXPOSURE.remove(id);
				else EXPOSURE.put(id, t - EXPOSE_DECAY);
			}
		}
	}

	/** Living non-player entities in Nullwater take periodic magic damage. */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity e)) return;
		// Players are handled in onPlayerTick, so they are not hit twice.
		if (e instanceof Player || e.level().isClientSide() || !e.isAlive()) return;
		if (inNullwater(e) && e.tickCount % DAMAGE_INTERVAL == 0) {
			e.hurt(e.damageSources().magic(), DAMAGE);
		}
	}

	/** A glass bottle used on a Nullwater source fills with Nullwater. */
	@SubscribeEvent
	public static void onRightClickItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
		net.minecraft.world.item.ItemStack stack = event.getItemStack();
		if (!stack.is(net.minecraft.world.item.Items.GLASS_BOTTLE)) return;
		net.minecraft.world.entity.player.Player player = event.getEntity();
		net.minecraft.world.level.Level level = event.getLevel();
		// Only intercept looking AT a source; anything else falls through to vanilla behaviour.
		net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
		net.minecraft.world.phys.Vec3 to = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
		// SOURCE_ONLY makes the clip ignore flowing Nullwater.
		net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(eye, to,
				net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY, player));
		if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
		net.minecraft.core.BlockPos pos = hit.getBlockPos();
		if (!level.getFluidState(pos).is(Nullwater.SOURCE.get()) || !level.mayInteract(player, pos)) return;
		// Cancelled on both sides so vanilla's water-bottle fill never runs.
		event.setCanceled(true);
		event.setCancellationResult(net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide()));
		// Passing the player excludes them on the server; their own client plays the sound
		// locally.
		level.playSound(player, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.BOTTLE_FILL,
				net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
		if (!level.isClientSide()) {
			player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(net.minecraft.world.item.Items.GLASS_BOTTLE));
			// createFilledResult handles creative mode and partial stacks of bottles.
			player.setItemInHand(event.getHand(), net.minecraft.world.item.ItemUtils.createFilledResult(stack, player,
					new net.minecraft.world.item.ItemStack(Nullwater.BOTTLE.get())));
		}
	}

	/** Exposure never carries over a logout; the drain itself is persisted. */
	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		EXPOSURE.remove(event.getEntity().getUUID());
	}
}

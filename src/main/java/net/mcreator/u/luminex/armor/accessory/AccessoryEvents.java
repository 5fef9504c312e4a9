/*
 * Server-side handlers keep each player's accessory attachment in step with clients and with death
 * rules. Login, dimension change and respawn set the force flag. The post-tick handler then sends
 * the full set to the player and every tracker and records it as synced; otherwise it resends to
 * the owner alone every 40 ticks while anything is worn. On death with keepInventory off, the
 * drops event moves each worn item into the drop list. With it on, the clone copies the old
 * attachment instead.
 */
package net.mcreator.u.luminex.armor.accessory;

import net.mcreator.u.UMod;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mechanics for the accessory system: setup-time network registration, the
 * server-side sync/keep-on-death/drop rules, and start-tracking so a player who
 * starts tracking another player receives their accessories.
 */
@EventBusSubscriber(modid = "u_")
public final class AccessoryEvents {
	private AccessoryEvents() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		// Registers both payloads with their codecs and handlers; each handler ignores messages
		// that arrive on the wrong side.
		UMod.addNetworkMessage(AccessorySyncMessage.TYPE, AccessorySyncMessage.STREAM_CODEC, AccessorySyncMessage::handleData);
		UMod.addNetworkMessage(AccessoryOpenMessage.TYPE, AccessoryOpenMessage.STREAM_CODEC, AccessoryOpenMessage::handleData);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
		// Broadcast a change immediately; otherwise resend to the player itself every
		// 40 ticks while anything is equipped.
		if (inv.needsSync()) {
			// Marked before sending, so the recorded copies equal exactly what of(player) packs on
			// this tick.
			inv.markSynced();
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, AccessorySyncMessage.of(player));
		} else if (player.tickCount % 40 == 0 && !inv.isAllEmpty()) {
			PacketDistributor.sendToPlayer(player, AccessorySyncMessage.of(player));
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only player targets count; the viewer receives the target's current set so its copy of
		// the target's attachment gets filled.
		if (event.getTarget() instanceof Player target && event.getEntity() instanceof ServerPlayer viewer)
			PacketDistributor.sendToPlayer(viewer, AccessorySyncMessage.of(target));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		event.getEntity().getData(LuminexArmor.ACCESSORIES).forceResync();
	}

	@SubscribeEvent
	public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		event.getEntity().getData(LuminexArmor.ACCESSORIES).forceResync();
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		event.getEntity().getData(LuminexArmor.ACCESSORIES).forceResync();
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Only clones after a death are handled here.
		if (!event.isWasDeath())
			return;
		Player player = event.getEntity();
		if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
			// Under keepInventory the drops handler returns early, so the old attachment still
			// holds the items; copyFrom also forces a resync.
			player.getData(LuminexArmor.ACCESSORIES).copyFrom(event.getOriginal().getData(LuminexArmor.ACCESSORIES));
		}
	}

	@SubscribeEvent
	public static void onDrops(LivingDropsEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY))
			return;
		AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
		for (int i = 0; i < inv.size(); i++) {
			ItemStack stack = inv.get(i);
			if (stack.isEmpty())
				continue;
			// A copy drops just below eye height, and the slot is then cleared, so an item is
			// never both dropped and kept.
			ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), stack.copy());
			drop.setDefaultPickUpDelay();
			event.getDrops().add(drop);
			inv.set(i, ItemStack.EMPTY);
		}
	}
}

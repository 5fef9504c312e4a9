/*
 * Carries one player's entity id and a snapshot of every accessory slot from the server to a
 * client. of copies the slots in index order. The codec writes the id, the count and each stack,
 * empty ones included, and reads them back the same way. The client handler writes the stacks into
 * the matching entity's attachment on the main thread.
 */
package net.mcreator.u.luminex.armor.accessory;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the full accessory set of one player (fixed order, see
 * {@link AccessorySlotType}).
 */
public record AccessorySyncMessage(int entityId, List<ItemStack> stacks) implements CustomPacketPayload {
	public static final Type<AccessorySyncMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "luminex_accessory_sync"));
	/**
	 * The count prefix lets the decoder size its list, and the optional codec keeps empty stacks
	 * so slot positions stay aligned.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, AccessorySyncMessage> STREAM_CODEC = StreamCodec.of(
			(buf, msg) -> {
				buf.writeVarInt(msg.entityId);
				buf.writeVarInt(msg.stacks.size());
				for (ItemStack stack : msg.stacks) {
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
				}
			},
			buf -> {
				int id = buf.readVarInt();
				int n = buf.readVarInt();
				List<ItemStack> stacks = new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					stacks.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
				}
				return new AccessorySyncMessage(id, stacks);
			});

	/**
	 * Copies are taken so later changes on the server cannot alter a message still waiting to be
	 * encoded.
	 */
	public static AccessorySyncMessage of(Player player) {
		AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
		List<ItemStack> stacks = new ArrayList<>(inv.size());
		for (int i = 0; i < inv.size(); i++)
			stacks.add(inv.get(i).copy());
		return new AccessorySyncMessage(player.getId(), stacks);
	}

	@Override
	public Type<AccessorySyncMessage> type() {
		return TYPE;
	}

	public static void handleData(AccessorySyncMessage message, IPayloadContext context) {
		// A message received on the server side is ignored.
		if (context.flow() != PacketFlow.CLIENTBOUND)
			return;
		context.enqueueWork(() -> {
			// If the entity is not loaded on this client or is not a player, the update is dropped
			// until the next send.
			if (context.player().level().getEntity(message.entityId) instanceof Player player) {
				AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
				// Only the overlapping slots are written: a shorter list leaves later slots
				// unchanged, and extra entries are ignored. Example: 4 slots and 3 stacks writes
				// indices 0 to 2.
				for (int i = 0; i < Math.min(inv.size(), message.stacks.size()); i++) {
					inv.set(i, message.stacks.get(i));
				}
			}
		});
	}
}

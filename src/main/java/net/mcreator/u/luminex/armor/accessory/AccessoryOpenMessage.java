package net.mcreator.u.luminex.armor.accessory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: request to open the accessory menu. The stack on the cursor
 * is carried over into the new menu; the client-sent {@code carried} stack is
 * only used for creative players.
 */
public record AccessoryOpenMessage(ItemStack carried) implements CustomPacketPayload {
	public static final Type<AccessoryOpenMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "luminex_accessory_open"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AccessoryOpenMessage> STREAM_CODEC = StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC, AccessoryOpenMessage::carried,
			AccessoryOpenMessage::new);

	@Override
	public Type<AccessoryOpenMessage> type() {
		return TYPE;
	}

	public static void handleData(AccessoryOpenMessage message, IPayloadContext context) {
		// Dropped if it arrives on the client side.
		if (context.flow() != PacketFlow.SERVERBOUND)
			return;
		// Runs on the main thread, where the player's menus may be changed.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player))
				return;
			// Menu already open: nothing to do, and the cursor stack stays where it is.
			if (player.containerMenu instanceof AccessoryMenu)
				return;
			// Take the cursor stack off the old menu before opening, then put it on the new one.
			ItemStack carried = player.isCreative() ? message.carried() : player.containerMenu.getCarried();
			// Cleared first so that closing the old menu cannot also return or drop the same
			// stack.
			player.containerMenu.setCarried(ItemStack.EMPTY);
			player.openMenu(AccessoryMenu.provider());
			if (!carried.isEmpty() && player.containerMenu instanceof AccessoryMenu menu) {
				menu.setCarried(carried);
				// Sends the carried stack to the client right away.
				menu.broadcastChanges();
			}
		});
	}
}

/*
 * Resets one of six per-player slot strings to "BOS" when a client asks. The handler ignores
 * packets not bound for the server and queues the change as deferred work on the receiving side.
 * Inside that work, slot numbers 0 to 5 pick Slot_X, C, V, G, Y and R in that order.
 */
package net.mcreator.u.ui;

import net.mcreator.u.network.UModVariables;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SlotClearMessage(byte slot) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<SlotClearMessage> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("u_", "slot_clear"));
	/**
	 * One signed byte is sent, so values above 127 arrive negative and fall to the default branch.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SlotClearMessage> STREAM_CODEC = StreamCodec.of((buf, m) -> {
		buf.writeByte(m.slot());
	}, buf -> new SlotClearMessage(buf.readByte()));

	@Override
	public CustomPacketPayload.Type<SlotClearMessage> type() {
		return TYPE;
	}

	public static void handleData(final SlotClearMessage message, final IPayloadContext context) {
		if (context.flow() != PacketFlow.SERVERBOUND)
			return;
		context.enqueueWork(() -> {
			Player entity = context.player();
			if (!(entity instanceof ServerPlayer player))
				return;
			UModVariables.PlayerVariables vars = player.getData(UModVariables.PLAYER_VARIABLES);
			switch (message.slot()) {
				case 0 -> vars.Slot_X = "BOS";
				case 1 -> vars.Slot_C = "BOS";
				case 2 -> vars.Slot_V = "BOS";
				case 3 -> vars.Slot_G = "BOS";
				case 4 -> vars.Slot_Y = "BOS";
				case 5 -> vars.Slot_R = "BOS";
				// Any other value, such as 6 or -1, leaves every slot untouched and skips the sync
				// below.
				default -> {
					return;
				}
			}
			// Reached only after a valid slot changed, so a sync is requested just on real
			// changes.
			vars.markSyncDirty();
		});
	}

}

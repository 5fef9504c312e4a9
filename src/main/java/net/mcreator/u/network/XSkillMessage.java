/*
 * Carries a key event as two ints to the server and runs the matching procedure there for the
 * sending player. handleData accepts only serverbound packets and queues pressAction on the main
 * thread, and registerMessage adds the payload at common setup. Type 0 runs
 * XSkillOnKeyPressedProcedure and type 1 the shared release procedure.
 */
package net.mcreator.u.network;

import net.mcreator.u.UMod;
import net.mcreator.u.procedures.OnKeyReleasedProcedure;
import net.mcreator.u.procedures.XSkillOnKeyPressedProcedure;
import net.minecraft.core.SectionPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber
public record XSkillMessage(int eventType, int pressedms) implements CustomPacketPayload {
	public static final Type<XSkillMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "key_x_skill"));
	/**
	 * The wire order is fixed as eventType and then pressedms, each a 4-byte int, and the reader's
	 * two readInt calls must keep that order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, XSkillMessage> STREAM_CODEC = StreamCodec
			.of((RegistryFriendlyByteBuf buffer, XSkillMessage message) -> {
				buffer.writeInt(message.eventType);
				buffer.writeInt(message.pressedms);
			}, buffer -> new XSkillMessage(buffer.readInt(), buffer.readInt()));

	@Override
	public Type<XSkillMessage> type() {
		return TYPE;
	}

	public static void handleData(final XSkillMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// The work is queued to run on the main thread, and any exception it throws ends the
			// connection with the exception's message.
			context.enqueueWork(() -> pressAction(context.player(), message.eventType, message.pressedms)).exceptionally(e -> {
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	public static void pressAction(Player entity, int type, int pressedms) {
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// security measure to prevent arbitrary chunk generation
		if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
			return;
		// This is reached only when the player's chunk is loaded; for x = 35.2 the chunk
		// coordinate is 2 (35 >> 4). Any other type skips both branches and does nothing.
		if (type == 0) {
			XSkillOnKeyPressedProcedure.execute(entity);
		}
		if (type == 1) {
			// The release procedure is shared with the other key messages.
			OnKeyReleasedProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		UMod.addNetworkMessage(TYPE, STREAM_CODEC, XSkillMessage::handleData);
	}
}

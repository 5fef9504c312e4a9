/*
 * Carries a key event from client to server as two ints, and on the server runs the matching
 * procedure for the sending player. The codec writes eventType then pressedms and reads them back
 * in that order. registerMessage hands the type, codec and handler to the mod's network setup
 * during common setup. handleData acts only on serverbound packets and defers pressAction to the
 * main thread through enqueueWork.
 */
package net.mcreator.u.network;

import net.mcreator.u.UMod;
import net.mcreator.u.procedures.OnKeyReleasedProcedure;
import net.mcreator.u.procedures.YPassiveOnKeyPressedProcedure;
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
public record YPassiveMessage(int eventType, int pressedms) implements CustomPacketPayload {

	public static final Type<YPassiveMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "key_y_passive"));
	/**
	 * The reader builds the record from two readInt calls in write order, so swapping these writes
	 * would swap the two values on arrival.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, YPassiveMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, YPassiveMessage message) -> {
		buffer.writeInt(message.eventType);
		buffer.writeInt(message.pressedms);
	}, (RegistryFriendlyByteBuf buffer) -> new YPassiveMessage(buffer.readInt(), buffer.readInt()));

	@Override
	public Type<YPassiveMessage> type() {
		return TYPE;
	}

	public static void handleData(final YPassiveMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// If the queued work throws, the sending client is disconnected with the exception
			// message as the reason.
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
		// Does nothing when the chunk holding the player's position is not loaded.
		if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
			return;
		// Type 0 runs the press procedure and type 1 the release procedure; any other value runs
		// neither.
		if (type == 0) {
			YPassiveOnKeyPressedProcedure.execute(entity);
		}
		if (type == 1) {
			OnKeyReleasedProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		UMod.addNetworkMessage(YPassiveMessage.TYPE, YPassiveMessage.STREAM_CODEC, YPassiveMessage::handleData);
	}
}

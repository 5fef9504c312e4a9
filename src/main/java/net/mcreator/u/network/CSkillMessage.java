/*
 * Tells the server that the C skill key was pressed (eventType 0) or released (eventType 1). The
 * record is encoded as two ints, written and read in the same order. handleData accepts only
 * serverbound packets, runs the action on the main thread and disconnects the sender with the
 * exception message if it throws.
 */
package net.mcreator.u.network;

import net.mcreator.u.UMod;
import net.mcreator.u.procedures.CSkillOnKeyPressedProcedure;
import net.mcreator.u.procedures.OnKeyReleasedProcedure;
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
public record CSkillMessage(int eventType, int pressedms) implements CustomPacketPayload {
	/**
	 * Channel id distinct from the G key message, so each key reaches its own handler.
	 */
	public static final Type<CSkillMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "key_c_skill"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CSkillMessage> STREAM_CODEC = StreamCodec
			.of((RegistryFriendlyByteBuf buffer, CSkillMessage message) -> {
				buffer.writeInt(message.eventType);
				buffer.writeInt(message.pressedms);
			}, buffer -> new CSkillMessage(buffer.readInt(), buffer.readInt()));

	@Override
	public Type<CSkillMessage> type() {
		return TYPE;
	}

	public static void handleData(final CSkillMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// Work is queued so the procedures run on the server thread, not the network thread.
			context.enqueueWork(() -> pressAction(context.player(), message.eventType, message.pressedms)).exceptionally(e -> {
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	/**
	 * Position comes from the player, not the packet, so the chunk check tests whether the
	 * player's own chunk is loaded.
	 */
	public static void pressAction(Player entity, int type, int pressedms) {
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// security measure to prevent arbitrary chunk generation
		if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
			return;
		// Type 0 runs the C press procedure and type 1 the shared release procedure; any other
		// value does nothing.
		if (type == 0) {
			CSkillOnKeyPressedProcedure.execute(entity);
		}
		if (type == 1) {
			OnKeyReleasedProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// Registered once at common setup with the same helper the other messages use.
		UMod.addNetworkMessage(TYPE, STREAM_CODEC, CSkillMessage::handleData);
	}
}

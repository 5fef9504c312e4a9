/*
 * Carries a button index and a block position from the aura skill menu to the server, which runs
 * the procedure that matches the index. The codec writes four ints in record order and reads them
 * back in the same order. handleData acts only on serverbound packets and queues the action on the
 * main thread; if it throws, the sender is disconnected with the exception message. Registration
 * happens at common setup through UMod.addNetworkMessage.
 */
package net.mcreator.u.network;

import net.mcreator.u.UMod;
import net.mcreator.u.procedures.CAssignmentProcedure;
import net.mcreator.u.procedures.GAssignmentProcedure;
import net.mcreator.u.procedures.RAssignmentProcedure;
import net.mcreator.u.procedures.SelectPassive1Procedure;
import net.mcreator.u.procedures.SelectPassive2Procedure;
import net.mcreator.u.procedures.SelectSkill1Procedure;
import net.mcreator.u.procedures.SelectSkill2Procedure;
import net.mcreator.u.procedures.SelectSkill3Procedure;
import net.mcreator.u.procedures.SelectSkill4Procedure;
import net.mcreator.u.procedures.SelectSkill5Procedure;
import net.mcreator.u.procedures.SelectSkill6Procedure;
import net.mcreator.u.procedures.SelectUlti1Procedure;
import net.mcreator.u.procedures.SelectUlti2Procedure;
import net.mcreator.u.procedures.VAssignmentProcedure;
import net.mcreator.u.procedures.XAssignmentProcedure;
import net.mcreator.u.procedures.YAssignmentProcedure;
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
public record AuraSkillMenuButtonMessage(int buttonID, int x, int y, int z) implements CustomPacketPayload {
	/**
	 * Channel id shared by sender and receiver; both sides must use the same namespace and path.
	 */
	public static final Type<AuraSkillMenuButtonMessage> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("u_", "aura_skill_menu_buttons"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AuraSkillMenuButtonMessage> STREAM_CODEC = StreamCodec
			.of((RegistryFriendlyByteBuf buffer, AuraSkillMenuButtonMessage message) -> {
				// The write order must match the reader's constructor argument order; swapping two
				// writes would, for example, deliver x as the button id.
				buffer.writeInt(message.buttonID);
				buffer.writeInt(message.x);
				buffer.writeInt(message.y);
				buffer.writeInt(message.z);
			}, buffer -> new AuraSkillMenuButtonMessage(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()));

	@Override
	public Type<AuraSkillMenuButtonMessage> type() {
		return TYPE;
	}

	public static void handleData(final AuraSkillMenuButtonMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// enqueueWork moves the action off the network thread; exceptionally turns a failure
			// into a disconnect instead of losing it silently.
			context.enqueueWork(() -> handleButtonAction(context.player(), message.buttonID, message.x, message.y, message.z)).exceptionally(e -> {
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// The chunk check uses the x and z sent in the message, not the player's position; if that
		// chunk is not loaded, no button does anything, including those that ignore the position.
		Level world = entity.level();
		// security measure to prevent arbitrary chunk generation
		if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
			return;
		// IDs 0–5 select skills 1–6, 6–7 passives 1–2 and 8–9 ultimates 1–2, all using only the
		// player; the ifs are separate, but since the ids differ at most one matches, and any
		// other value does nothing.
		if (buttonID == 0) {

			SelectSkill1Procedure.execute(entity);
		}
		if (buttonID == 1) {

			SelectSkill2Procedure.execute(entity);
		}
		if (buttonID == 2) {

			SelectSkill3Procedure.execute(entity);
		}
		if (buttonID == 3) {

			SelectSkill4Procedure.execute(entity);
		}
		if (buttonID == 4) {

			SelectSkill5Procedure.execute(entity);
		}
		if (buttonID == 5) {

			SelectSkill6Procedure.execute(entity);
		}
		if (buttonID == 6) {

			SelectPassive1Procedure.execute(entity);
		}
		if (buttonID == 7) {

			SelectPassive2Procedure.execute(entity);
		}
		if (buttonID == 8) {

			SelectUlti1Procedure.execute(entity);
		}
		if (buttonID == 9) {

			SelectUlti2Procedure.execute(entity);
		}
		// IDs 10–15 run the assignment procedures, which also get the world and the sent position.
		if (buttonID == 10) {

			XAssignmentProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 11) {

			CAssignmentProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 12) {

			VAssignmentProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 13) {

			GAssignmentProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 14) {

			YAssignmentProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 15) {

			RAssignmentProcedure.execute(world, x, y, z, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// Ties the type, codec and handler together once, during common setup.
		UMod.addNetworkMessage(TYPE, STREAM_CODEC, AuraSkillMenuButtonMessage::handleData);
	}
}

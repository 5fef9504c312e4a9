package net.mcreator.u.network;

import java.util.function.Supplier;

import net.mcreator.u.UMod;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The per-player variables: the active character, the six key slots, the skill being assigned and the U13
 * level and XP. They are saved with the player, copied to the new player on respawn and dimension change, and sent
 * to the player's own client.
 */
public class UModVariables {
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "u_");
	public static final Supplier<AttachmentType<PlayerVariables>> PLAYER_VARIABLES = ATTACHMENT_TYPES.register("player_variables", () -> AttachmentType.serializable(() -> new PlayerVariables()).build());

	/**
	 * Call once from the mod's constructor with the mod bus: binds the attachment and adds the sync payload.
	 */
	public static void register(IEventBus modBus) {
		ATTACHMENT_TYPES.register(modBus);
		UMod.addNetworkMessage(PlayerVariablesSyncMessage.TYPE, PlayerVariablesSyncMessage.STREAM_CODEC, PlayerVariablesSyncMessage::handleData);
	}

	@EventBusSubscriber(modid = "u_")
	public static class EventBusVariableHandlers {
		@SubscribeEvent
		public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
			if (event.getEntity() instanceof ServerPlayer player)
				player.getData(PLAYER_VARIABLES).syncPlayerVariables(player);
		}

		@SubscribeEvent
		public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
			if (event.getEntity() instanceof ServerPlayer player)
				player.getData(PLAYER_VARIABLES).syncPlayerVariables(player);
		}

		@SubscribeEvent
		public static void onPlayerChangedDimensionSyncPlayerVariables(PlayerEvent.PlayerChangedDimensionEvent event) {
			if (event.getEntity() instanceof ServerPlayer player)
				player.getData(PLAYER_VARIABLES).syncPlayerVariables(player);
		}

		/**
		 * Variables marked dirty during the tick go to the client once, at the end of the player's tick.
		 */
		@SubscribeEvent
		public static void onPlayerTickUpdateSyncPlayerVariables(PlayerTickEvent.Post event) {
			if (event.getEntity() instanceof ServerPlayer player && player.getData(PLAYER_VARIABLES)._syncDirty)
				player.getData(PLAYER_VARIABLES).syncPlayerVariables(player);
		}

		/**
		 * Every variable survives death and the return from the End: the new player gets a copy of the old one's.
		 */
		@SubscribeEvent
		public static void clonePlayer(PlayerEvent.Clone event) {
			PlayerVariables original = event.getOriginal().getData(PLAYER_VARIABLES);
			PlayerVariables clone = event.getEntity().getData(PLAYER_VARIABLES);
			clone.ActiveCharacter = original.ActiveCharacter;
			clone.CurrentTriggeredSkill = original.CurrentTriggeredSkill;
			clone.SelectedSkillToAssign = original.SelectedSkillToAssign;
			clone.Slot_X = original.Slot_X;
			clone.Slot_C = original.Slot_C;
			clone.Slot_V = original.Slot_V;
			clone.Slot_G = original.Slot_G;
			clone.Slot_Y = original.Slot_Y;
			clone.Slot_R = original.Slot_R;
			clone.U13Level = original.U13Level;
			clone.U13XP = original.U13XP;
		}
	}

	public static class PlayerVariables implements INBTSerializable<CompoundTag> {
		boolean _syncDirty = false;
		// "BOS" means no character, no skill and an empty slot.
		public String ActiveCharacter = "BOS";
		public String CurrentTriggeredSkill = "BOS";
		public String SelectedSkillToAssign = "BOS";
		public String Slot_X = "BOS";
		public String Slot_C = "BOS";
		public String Slot_V = "BOS";
		public String Slot_G = "BOS";
		public String Slot_Y = "BOS";
		public String Slot_R = "BOS";
		public double U13Level = 0;
		public double U13XP = 0;

		@Override
		public CompoundTag serializeNBT(HolderLookup.Provider lookupProvider) {
			CompoundTag nbt = new CompoundTag();
			nbt.putString("ActiveCharacter", ActiveCharacter);
			nbt.putString("CurrentTriggeredSkill", CurrentTriggeredSkill);
			nbt.putString("SelectedSkillToAssign", SelectedSkillToAssign);
			nbt.putString("Slot_X", Slot_X);
			nbt.putString("Slot_C", Slot_C);
			nbt.putString("Slot_V", Slot_V);
			nbt.putString("Slot_G", Slot_G);
			nbt.putString("Slot_Y", Slot_Y);
			nbt.putString("Slot_R", Slot_R);
			nbt.putDouble("U13Level", U13Level);
			nbt.putDouble("U13XP", U13XP);
			return nbt;
		}

		@Override
		public void deserializeNBT(HolderLookup.Provider lookupProvider, CompoundTag nbt) {
			ActiveCharacter = nbt.getString("ActiveCharacter");
			CurrentTriggeredSkill = nbt.getString("CurrentTriggeredSkill");
			SelectedSkillToAssign = nbt.getString("SelectedSkillToAssign");
			Slot_X = nbt.getString("Slot_X");
			Slot_C = nbt.getString("Slot_C");
			Slot_V = nbt.getString("Slot_V");
			Slot_G = nbt.getString("Slot_G");
			Slot_Y = nbt.getString("Slot_Y");
			Slot_R = nbt.getString("Slot_R");
			U13Level = nbt.getDouble("U13Level");
			U13XP = nbt.getDouble("U13XP");
		}

		/**
		 * Marks the variables for sending to the player's client at the end of its tick. On the client it does
		 * nothing.
		 */
		public void markSyncDirty() {
			_syncDirty = true;
		}

		public void syncPlayerVariables(Entity entity) {
			if (entity instanceof ServerPlayer serverPlayer) {
				_syncDirty = false;
				PacketDistributor.sendToPlayer(serverPlayer, new PlayerVariablesSyncMessage(this));
			}
		}
	}

	/**
	 * Server to client: the whole variable set, as the NBT the player is saved with.
	 */
	public record PlayerVariablesSyncMessage(PlayerVariables data) implements CustomPacketPayload {
		public static final Type<PlayerVariablesSyncMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "player_variables_sync"));
		public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVariablesSyncMessage> STREAM_CODEC = StreamCodec
				.of((RegistryFriendlyByteBuf buffer, PlayerVariablesSyncMessage message) -> buffer.writeNbt(message.data().serializeNBT(buffer.registryAccess())), (RegistryFriendlyByteBuf buffer) -> {
					PlayerVariablesSyncMessage message = new PlayerVariablesSyncMessage(new PlayerVariables());
					message.data.deserializeNBT(buffer.registryAccess(), buffer.readNbt());
					return message;
				});

		@Override
		public Type<PlayerVariablesSyncMessage> type() {
			return TYPE;
		}

		public static void handleData(final PlayerVariablesSyncMessage message, final IPayloadContext context) {
			if (context.flow() == PacketFlow.CLIENTBOUND && message.data != null) {
				// Copied into the client player's own attachment on the main thread.
				context.enqueueWork(() -> {
					Player player = context.player();
					player.getData(PLAYER_VARIABLES).deserializeNBT(player.registryAccess(), message.data.serializeNBT(player.registryAccess()));
				}).exceptionally(e -> {
					context.connection().disconnect(Component.literal(e.getMessage()));
					return null;
				});
			}
		}
	}
}

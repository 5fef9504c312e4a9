package net.mcreator.u.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.u.UMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Synced per-player gender preference. Client-side code calls {@link #request(Player, boolean)},
 * the server stores it in persistent NBT and re-broadcasts it to every tracker of that player.
 * Updates are pushed on login, respawn, dimension change, start-tracking and explicit change.
 */
public final class Preferences {

	private Preferences() {
	}

	private static final String TAG_FEMALE = "u_pref_female";
	/** entity id -> gender, receives every player's packet that the client sees. */
	private static final Map<Integer, Boolean> CLIENT = new ConcurrentHashMap<>();

	/** Server side reads the persistent NBT; client side reads the synced mirror. */
	public static boolean female(Player p) {
		if (p == null)
			return false;
		if (p.level().isClientSide())
			return CLIENT.getOrDefault(p.getId(), false);
		// A missing tag reads as false, so players who never chose default to false.
		return p.getPersistentData().getBoolean(TAG_FEMALE);
	}

	public static void request(Player local, boolean female) {
		// Updates the local mirror at once so client-side reads see the new choice before the
		// server echoes it back.
		CLIENT.put(local.getId(), female);
		PacketDistributor.sendToServer(new Message(local.getId(), female));
	}

	public static void init() {
		NeoForge.EVENT_BUS.register(Preferences.class);
		UMod.addNetworkMessage(Message.TYPE, Message.STREAM_CODEC, (payload, context) -> Message.handleData(payload, context));
	}

	private static void broadcast(ServerPlayer p) {
		// The player is included so its own client mirror matches the stored value.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Message(p.getId(), female(p)));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p)
			broadcast(p);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer p)
			broadcast(p);
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p)
			broadcast(p);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Copies the value from the old entity so the preference survives death and End-exit
		// respawns.
		event.getEntity().getPersistentData().putBoolean(TAG_FEMALE, event.getOriginal().getPersistentData().getBoolean(TAG_FEMALE));
	}

	/** A player just came into view for {@code viewer}: send them its current state. */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only the new viewer is sent the state; existing trackers already hold it.
		if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer)
			PacketDistributor.sendToPlayer(viewer, new Message(target.getId(), female(target)));
	}

	public record Message(int id, boolean female) implements CustomPacketPayload {
		public static final Type<Message> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "preferences"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Message> STREAM_CODEC = StreamCodec.of((buf, m) -> {
			// Entity id as a VarInt, then one boolean byte.
			buf.writeVarInt(m.id());
			buf.writeBoolean(m.female());
		}, buf -> new Message(buf.readVarInt(), buf.readBoolean()));

		@Override
		public Type<Message> type() {
			return TYPE;
		}

		public static void handleData(final Message m, final IPayloadContext context) {
			context.enqueueWork(() -> {
				// The same payload runs both ways: serverbound it is a change request, clientbound
				// a sync update.
				if (context.flow() == PacketFlow.SERVERBOUND) {
					Player sender = context.player();
					if (sender instanceof ServerPlayer p) {
						// The packet's id is ignored here; only the sending player's own value is
						// changed.
						p.getPersistentData().putBoolean(TAG_FEMALE, m.female());
						broadcast(p);
					}
				} else {
					CLIENT.put(m.id(), m.female());
				}
			});
		}
	}
}

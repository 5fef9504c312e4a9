/*
 * Carries one player's idle and emote animation state in two hops. send builds a client-to-server
 * packet with entity 0. On the server, handleData rewrites it with the sender's own entity id and
 * relays it to every client tracking that player, and to the player itself. On the client,
 * handleData passes the fields to GroundIdle.onPacket, and the codec must read the five fields in
 * exactly the order it writes them.
 */
package net.mcreator.u.fx;

import net.mcreator.u.fx.client.GroundIdle;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Boşta/emote animasyon durumu. İstemci sunucuya yollar (entity = 0); sunucu paketi
 * gönderen oyuncunun entity id'siyle onu izleyenlere ve kendisine yayar.
 */
public record IdleEmoteMessage(int entity, byte idle, byte emote, byte seq, boolean mirror) implements CustomPacketPayload {

	public static final Type<IdleEmoteMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "idle_emote"));
	/**
	 * entity is written as a VarInt, so small ids take fewer bytes than a fixed int; the three
	 * bytes and the boolean follow in the order the reader lambda expects.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, IdleEmoteMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, IdleEmoteMessage message) -> {
		buffer.writeVarInt(message.entity());
		buffer.writeByte(message.idle());
		buffer.writeByte(message.emote());
		buffer.writeByte(message.seq());
		buffer.writeBoolean(message.mirror());
	}, (RegistryFriendlyByteBuf buffer) -> new IdleEmoteMessage(buffer.readVarInt(), buffer.readByte(), buffer.readByte(), buffer.readByte(), buffer.readBoolean()));

	@Override
	public Type<IdleEmoteMessage> type() {
		return TYPE;
	}

	public static void handleData(IdleEmoteMessage message, final IPayloadContext context) {
		if (context.flow() == PacketFlow.SERVERBOUND) {
			context.enqueueWork(() -> {
				Player player = context.player();
				// The entity id inside the incoming packet is never used; only the sender's own id
				// is relayed, and nothing is sent if the context player is not a ServerPlayer.
				if (player instanceof ServerPlayer serverPlayer)
					PacketDistributor.sendToPlayersTrackingEntityAndSelf(serverPlayer,
							new IdleEmoteMessage(serverPlayer.getId(), message.idle(), message.emote(), message.seq(), message.mirror()));
			});
		} else {
			// Every flow other than serverbound lands here; enqueueWork defers the call to the
			// main thread rather than running it on the network thread.
			context.enqueueWork(() -> GroundIdle.onPacket(message.entity(), message.idle(), message.emote(), message.seq(), message.mirror()));
		}
	}

	public static void send(int idle, int emote, int seq, boolean mirror) {
		// Each int keeps only its low 8 bits, so seq 300 arrives as 44 and 200 arrives as -56.
		PacketDistributor.sendToServer(new IdleEmoteMessage(0, (byte) idle, (byte) emote, (byte) seq, mirror));
	}
}

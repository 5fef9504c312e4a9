/*
 * Describes a single skill effect sent from server to client: a kind byte, an entity id, a
 * position, a direction vector and one extra float a. The client handler passes it to
 * SkillFxClient.onMessage on the main thread.
 */
package net.mcreator.u.fx;

import net.mcreator.u.fx.client.SkillFxClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SkillFxMessage(byte kind, int entityId, float x, float y, float z, float dx, float dy, float dz, float a) implements CustomPacketPayload {

    public static final Type<SkillFxMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "skill_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillFxMessage> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeByte(m.kind());
                // The id is shifted by one before the VarInt write so that -1 is sent as 0 in one
                // byte instead of a five-byte negative VarInt; for example 42 goes out as 43.
                buf.writeVarInt(m.entityId() + 1);
                buf.writeFloat(m.x());
                buf.writeFloat(m.y());
                buf.writeFloat(m.z());
                buf.writeFloat(m.dx());
                buf.writeFloat(m.dy());
                buf.writeFloat(m.dz());
                buf.writeFloat(m.a());
            },
            buf -> new SkillFxMessage(buf.readByte(), buf.readVarInt() - 1,
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat()));

    @Override
    public Type<SkillFxMessage> type() {
        return TYPE;
    }

    public static void handleData(final SkillFxMessage message, final IPayloadContext context) {
        // Only client-bound deliveries are handled, and the call is queued onto the client main
        // thread.
        if (context.flow() != PacketFlow.CLIENTBOUND)
            return;
        context.enqueueWork(() -> SkillFxClient.onMessage(message));
    }
}

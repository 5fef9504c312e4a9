/*
 * Sends the client's aim point and hit face to the server, which passes them to
 * HellfireRingProcedure.onAim for the sending player. The position travels as three floats and the
 * face as its 3D data value in one byte, and send and the codec must agree on that layout.
 */
package net.mcreator.u.fx;

import net.mcreator.u.procedures.HellfireRingProcedure;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's Hellfire aim point and the block face it hit, sent to the server.
 */
public record HellfireAimMessage(float x, float y, float z, byte face) implements CustomPacketPayload {

    public static final Type<HellfireAimMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "hellfire_aim"));

    /**
     * Coordinates are narrowed to float before sending, so the server receives float precision.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HellfireAimMessage> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeFloat(m.x());
                buf.writeFloat(m.y());
                buf.writeFloat(m.z());
                buf.writeByte(m.face());
            },
            buf -> new HellfireAimMessage(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte()));

    @Override
    public Type<HellfireAimMessage> type() {
        return TYPE;
    }

    public static void handleData(final HellfireAimMessage m, final IPayloadContext context) {
        // Only server-bound deliveries are acted on; enqueueWork moves the call onto the server
        // main thread.
        if (context.flow() != PacketFlow.SERVERBOUND)
            return;
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // The aim is applied only when the sender is a ServerPlayer.
            if (contextPlayer instanceof ServerPlayer player)
                HellfireRingProcedure.onAim(player, new Vec3(m.x(), m.y(), m.z()),
                        Direction.from3DDataValue(m.face()));
        });
    }

    /**
     * The face is packed with get3DDataValue and unpacked in handleData with from3DDataValue.
     */
    public static void send(Vec3 pos, Direction face) {
        PacketDistributor.sendToServer(new HellfireAimMessage(
                (float) pos.x, (float) pos.y, (float) pos.z, (byte) face.get3DDataValue()));
    }
}

/*
 * Carries a batch of effect entries from server to client, each entry being a kind byte, a
 * three-float position and an int id, plus one owner id for the whole batch. On the server, Batch
 * accumulates entries in growable arrays and flush packs them into one message sent to players
 * near a point. The codec interleaves each entry's fields, and the client handler passes the
 * decoded batch to DoomsunClient.onBatch on the main thread.
 */
package net.mcreator.u.fx;

import java.util.Arrays;

import net.mcreator.u.fx.client.DoomsunClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * pos is flat with three floats per entry, so entry i sits at pos[i*3] to pos[i*3+2]; its length
 * must be three times that of kinds and ids.
 */
public record DoomsunMessage(int owner, float[] pos, int[] ids, byte[] kinds) implements CustomPacketPayload {

    public static final byte RIP = 0;
    public static final byte ITEM = 1;
    public static final byte FIRE = 2;
    public static final byte MELT = 3;
    public static final byte STEAM = 4;

    public static final Type<DoomsunMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "doomsun"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DoomsunMessage> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeVarInt(m.owner());
                // The entry count comes from kinds alone, so pos and ids must hold at least that
                // many entries or the loop indexes past their ends.
                int count = m.kinds().length;
                buf.writeVarInt(count);
                for (int i = 0; i < count; i++) {
                    buf.writeByte(m.kinds()[i]);
                    buf.writeFloat(m.pos()[i * 3]);
                    buf.writeFloat(m.pos()[i * 3 + 1]);
                    buf.writeFloat(m.pos()[i * 3 + 2]);
                    buf.writeVarInt(m.ids()[i]);
                }
            },
            buf -> {
                int owner = buf.readVarInt();
                // The decoded count is capped at 256, the same limit Batch.add enforces, which
                // bounds the arrays allocated from a received length.
                int count = Math.min(256, buf.readVarInt());
                float[] pos = new float[count * 3];
                int[] ids = new int[count];
                byte[] kinds = new byte[count];
                for (int i = 0; i < count; i++) {
                    kinds[i] = buf.readByte();
                    pos[i * 3] = buf.readFloat();
                    pos[i * 3 + 1] = buf.readFloat();
                    pos[i * 3 + 2] = buf.readFloat();
                    ids[i] = buf.readVarInt();
                }
                return new DoomsunMessage(owner, pos, ids, kinds);
            });

    @Override
    public Type<DoomsunMessage> type() {
        return TYPE;
    }

    public static void handleData(DoomsunMessage message, IPayloadContext context) {
        // Only client-bound deliveries are handled, and enqueueWork defers the client call onto
        // the main thread instead of the network thread.
        if (context.flow() != PacketFlow.CLIENTBOUND)
            return;
        context.enqueueWork(() -> DoomsunClient.onBatch(message));
    }

    /** Collects entries and sends them to nearby players as one message. */
    public static final class Batch {

        /**
         * Starts with room for 16 entries, so pos gets 48 floats, three per entry.
         */
        private float[] pos = new float[48];
        private int[] ids = new int[16];
        private byte[] kinds = new byte[16];
        private int count;

        public void add(byte kind, double x, double y, double z, int id) {
            if (count >= 256)
                return; // entries are capped at 256 per batch
            // When full, capacity doubles: at 16 entries pos grows to 96 floats and ids and kinds
            // to 32 slots.
            if (count == kinds.length) {
                pos = Arrays.copyOf(pos, count * 6);
                ids = Arrays.copyOf(ids, count * 2);
                kinds = Arrays.copyOf(kinds, count * 2);
            }
            pos[count * 3] = (float) x;
            pos[count * 3 + 1] = (float) y;
            pos[count * 3 + 2] = (float) z;
            ids[count] = id;
            kinds[count] = kind;
            count++;
        }

        public boolean isEmpty() {
            return count == 0;
        }

        /**
         * Does nothing when empty; otherwise sends to players within 96 blocks of (x, y, z).
         */
        public void flush(ServerLevel level, int owner, double x, double y, double z) {
            if (count == 0)
                return;
            // The arrays are copied and trimmed to count, so later adds reusing the buffers cannot
            // alter a sent message.
            PacketDistributor.sendToPlayersNear(level, null, x, y, z, 96.0,
                    new DoomsunMessage(owner, Arrays.copyOf(pos, count * 3),
                            Arrays.copyOf(ids, count), Arrays.copyOf(kinds, count)));
            // Resetting count keeps the grown arrays for reuse by the next batch.
            count = 0;
        }
    }
}

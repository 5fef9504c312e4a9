package net.mcreator.u.flight;

import net.mcreator.u.flight.client.FlightClient;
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
 * The shared flight model protocol.
 *
 * <p>A single CustomPacketPayload used in both directions with a {@code kind} byte:
 * <ul>
 *   <li>serverbound — client input: {@link #START} ({@code data>0} = start in the dive
 *       stance), {@link #STOP} ({@code data!=0} asks for a dive slam), {@link #SPRINT}
 *       (held state in {@code data}), {@link #ROLL} (direction in {@code data}),
 *       {@link #DIVE} (held; {@code data>0} = variant + 1), {@link #BOOST} (one-shot),
 *       {@link #AFTERBURN} (held), {@link #ANIM} (one-shot animation code). Honored only
 *       from an authorized player.</li>
 *   <li>clientbound — server handshake/state: {@link #ALLOW} (you're now authorized
 *       for this style, or {@code style=""} to revoke), {@link #STATE} (authoritative
 *       per-player state; {@code data} packs flying/sprint/dive/burn flags and the dive
 *       variant), {@link #ROLL_EVENT} (someone rolled; {@code data} = direction),
 *       {@link #BOOST_EVENT}, {@link #HARD_LAND_EVENT} (play the landing effect),
 *       {@link #RESUME}, {@link #ANIM_EVENT}.</li>
 * </ul>
 * {@code entityId} addresses the target player for all event kinds (-1 when unused).
 * {@code style} is the flight style key, empty when unused.
 */
public record FlightMessage(byte kind, int entityId, byte data, String style) implements CustomPacketPayload {

    // ── Serverbound: client input ──
    public static final byte START = 1;
    public static final byte STOP = 2;
    public static final byte SPRINT = 3;
    public static final byte ROLL = 4;
    public static final byte DIVE = 5;
    public static final byte BOOST = 6;
    public static final byte AFTERBURN = 7;

    // ── Serverbound: a one-shot animation ──
    public static final byte ANIM = 8;

    // ── Clientbound: server → client ──
    public static final byte ALLOW = 10;
    public static final byte STATE = 11;
    public static final byte ROLL_EVENT = 12;
    public static final byte BOOST_EVENT = 13;
    public static final byte HARD_LAND_EVENT = 14;
    /** Tells the owning client to re-assert its flight. */
    public static final byte RESUME = 15;
    /** Clientbound: play a one-shot anim code on an entity's model. */
    public static final byte ANIM_EVENT = 16;

    public static final Type<FlightMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "flight"));

    /**
     * Writer and reader must keep the same field order and the same 64-character style limit, so
     * style keys must fit in 64 characters. An entityId of -1 is still written as a VarInt, taking
     * five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightMessage> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeByte(msg.kind());
                buf.writeVarInt(msg.entityId());
                buf.writeByte(msg.data());
                buf.writeUtf(msg.style(), 64);
            },
            buf -> new FlightMessage(buf.readByte(), buf.readVarInt(), buf.readByte(), buf.readUtf(64))
    );

    @Override
    public Type<FlightMessage> type() {
        return TYPE;
    }

    // ── Clientbound factories ──

    static FlightMessage allow(String style) {
        // The codec cannot write null, so a null style becomes the empty string, which the client
        // reads as a revoke.
        return new FlightMessage(ALLOW, -1, (byte) 0, style == null ? "" : style);
    }

    static FlightMessage resume(String style) {
        return new FlightMessage(RESUME, -1, (byte) 0, style == null ? "" : style);
    }

    static FlightMessage state(int targetId, String style, boolean flying, boolean sprint, boolean dive, boolean burn, int diveVariant) {
        // The low four bits are flags (flying 1, sprint 2, dive 4, burn 8) and the high four hold
        // the dive variant. For example, flying and diving with variant 3 gives 1 | 4 | 0x30 =
        // 0x35. Variants 8 and above set the sign bit, so the byte arrives negative and readers
        // must mask it.
        return new FlightMessage(STATE, targetId,
                (byte) ((flying ? 1 : 0) | (sprint ? 2 : 0) | (dive ? 4 : 0) | (burn ? 8 : 0)
                        | ((diveVariant & 0xF) << 4)),
                style == null ? "" : style);
    }

    static FlightMessage roll(int sourceId, byte dir) {
        return new FlightMessage(ROLL_EVENT, sourceId, dir, "");
    }

    static FlightMessage boost(int sourceId) {
        return new FlightMessage(BOOST_EVENT, sourceId, (byte) 0, "");
    }

    static FlightMessage anim(int sourceId, byte code) {
        return new FlightMessage(ANIM_EVENT, sourceId, code, "");
    }

    static FlightMessage hardLand(int targetId, String style) {
        return new FlightMessage(HARD_LAND_EVENT, targetId, (byte) 0, style == null ? "" : style);
    }

    // ── Serverbound send ──

    public static void send(byte kind, byte data) {
        // The server reads only kind and data from serverbound packets, so entityId and style
        // carry their unused values.
        PacketDistributor.sendToServer(new FlightMessage(kind, -1, data, ""));
    }

    // ── Handler ──

    public static void handleData(final FlightMessage message, final IPayloadContext context) {
        // enqueueWork runs the handler on the main thread, which keeps Flight's HashMap
        // single-threaded.
        context.enqueueWork(() -> {
            if (context.flow() == PacketFlow.SERVERBOUND) {
                Player player = context.player();
                // Input always applies to the sending connection's player. The client's entityId
                // and style are never used.
                if (player instanceof ServerPlayer sp)
                    Flight.onInput(sp, message.kind(), message.data());
            } else {
                FlightClient.onMessage(message.kind(), message.entityId(), message.data(), message.style());
            }
        });
    }
}

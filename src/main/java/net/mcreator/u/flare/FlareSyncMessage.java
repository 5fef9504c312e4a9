/*
 * Carries the server's flare countdown to clients as two ints: ticks until the next burst and
 * ticks since the last one. handleData ignores packets that are not flowing clientbound, and uses
 * enqueueWork to defer SolarFlareClient.onSync to the main thread.
 */
package net.mcreator.u.flare;

import net.mcreator.u.fx.client.SolarFlareClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 太阳耀斑同步包。决议在服务端：算出【距下一次耀斑还剩多少 tick】下发给客户端，客户端据此倒计时。
 * payload：toBurst（距耀斑 tick，负=已过点/正在结算）、sinceLast（距上次耀斑 tick）。
 */
public record FlareSyncMessage(int toBurst, int sinceLast) implements CustomPacketPayload {
    public static final Type<FlareSyncMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "solar_flare_sync"));
    /**
     * Writer and reader must keep the same field order, toBurst then sinceLast. The reader depends
     * on Java evaluating constructor arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlareSyncMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buf, FlareSyncMessage m) ->
            { buf.writeInt(m.toBurst); buf.writeInt(m.sinceLast); },
            (RegistryFriendlyByteBuf buf) -> new FlareSyncMessage(buf.readInt(), buf.readInt()));

    @Override public Type<FlareSyncMessage> type() { return TYPE; }

    public static void handleData(FlareSyncMessage message, final IPayloadContext context) {
        if (context.flow() != PacketFlow.CLIENTBOUND) return;
        context.enqueueWork(() -> SolarFlareClient.onSync(message.toBurst, message.sinceLast));
    }
}

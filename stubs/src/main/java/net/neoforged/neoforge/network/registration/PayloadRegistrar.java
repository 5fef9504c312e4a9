// Stand-in for NeoForge's PayloadRegistrar (not served here): only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, EnumSet.of(PacketFlow.SERVERBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, EnumSet.of(PacketFlow.CLIENTBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, EnumSet.of(PacketFlow.SERVERBOUND, PacketFlow.CLIENTBOUND));
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows) {
        // Registers at once with no check that the registration phase is still open, and stores
        // the handler unwrapped, while NeoForge by default runs handlers on the main thread.
        NetworkRegistry.register(new PayloadRegistration<>(type, codec, handler, Collections.unmodifiableSet(EnumSet.copyOf(flows)), version, optional));
        return this;
    }
}

// Stand-in for NeoForge's PayloadRegistration (not served here): only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** One registered payload type: its codec, handler, the directions it may travel, and the registrar's version. */
public record PayloadRegistration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows,
        String version, boolean optional) {
}

/*
 * Wires the mod into the host at construction time. Each feature's init receives the mod bus, and
 * payload types wait in an insertion-ordered map until the payload-registration event reads them
 * out. The registration flag closes that map, so addNetworkMessage must run before the event. A
 * call made after the event, or one for a type already queued, throws.
 */
package net.mcreator.u;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.mcreator.u.boltbinder.BoltbinderGear;
import net.mcreator.u.flare.SolarFlare;
import net.mcreator.u.fx.UFx;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.init.UModMenus;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.nullwater.Nullwater;
import net.mcreator.u.procedures.CollarProcedure;
import net.mcreator.u.redolant.RedolantGear;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's entry point. The host constructs it with the mod bus; the constructor starts every part once.
 * Payloads collected by {@link #addNetworkMessage} (during construction and during common setup) are registered
 * both ways when the host posts {@link RegisterPayloadHandlersEvent}.
 */
@Mod(UMod.MODID)
public class UMod {
    public static final String MODID = "u_";
    public static final Logger LOGGER = LogManager.getLogger(UMod.class);

    /**
     * Pairs a payload's codec with its handler under one type variable, so playBidirectional can
     * recover both together with a single unchecked cast.
     */
    private record NetworkMessage<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    /**
     * Keyed by payload type; LinkedHashMap keeps registration in the order the messages were
     * added.
     */
    private static final Map<CustomPacketPayload.Type<?>, NetworkMessage<?>> MESSAGES = new LinkedHashMap<>();
    private static boolean networkingRegistered;

    public UMod(IEventBus modBus, ModContainer container) {
        // The listener only fires later, when the host posts the event, so messages added by the
        // calls below still reach MESSAGES in time.
        modBus.addListener(UMod::registerNetworking);
        UFx.init(modBus);
        Nullwater.init(modBus);
        BoltbinderGear.init(modBus);
        RedolantGear.init(modBus);
        HelioseraGear.init(modBus);
        SolarionGear.init(modBus);
        LuminexArmor.init(modBus);
        UCreativeTabs.init(modBus);
        SolarFlare.init(modBus);
        CollarProcedure.registerNetworking();
        UModVariables.register(modBus);
        UModMenus.register(modBus);
    }

    public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (networkingRegistered)
            throw new IllegalStateException("network message " + type.id() + " added after payload registration");
        // putIfAbsent returns the earlier entry for a repeated type, so the first codec and
        // handler stay in place and the second call throws.
        if (MESSAGES.putIfAbsent(type, new NetworkMessage<>(codec, handler)) != null)
            throw new IllegalStateException("network message " + type.id() + " added twice");
    }

    private static void registerNetworking(RegisterPayloadHandlersEvent event) {
        // The "1" is the version string given to the registrar for every payload in the map.
        PayloadRegistrar registrar = event.registrar("1");
        MESSAGES.forEach((type, message) -> playBidirectional(registrar, type, message));
        // Set only after the loop, so any later addNetworkMessage call fails instead of being
        // quietly ignored.
        networkingRegistered = true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void playBidirectional(PayloadRegistrar registrar, CustomPacketPayload.Type<?> type, NetworkMessage<?> message) {
        // The cast holds because addNetworkMessage always stores a message whose codec and handler
        // share the payload class T of its key.
        NetworkMessage<T> m = (NetworkMessage<T>) message;
        registrar.playBidirectional((CustomPacketPayload.Type<T>) type, m.codec(), m.handler());
    }
}

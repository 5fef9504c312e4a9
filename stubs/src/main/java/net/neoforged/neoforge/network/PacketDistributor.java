// Stand-in for NeoForge's PacketDistributor (not served here): only what this mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * In-process delivery: each payload is encoded with its registered stream codec into a Netty buffer, decoded
 * again (every byte must be read), and handed to the registered handler. Server-bound payloads run on the
 * server with the local client's ServerPlayer; client-bound payloads run on the one local client, and only
 * when they are sent to its player (the ServerPlayer with the LocalPlayer's entity id).
 */
public final class PacketDistributor {
    private static final Logger LOGGER = LogManager.getLogger(PacketDistributor.class);

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = localPlayer();
        // Unlike NeoForge, which writes a server-bound payload to the client's connection, this
        // stub needs a server running in the same process. It throws IllegalStateException when
        // there is no such server or no local player.
        if (server == null || local == null)
            throw new IllegalStateException("sendToServer with no running server or no local player");
        ServerPlayer sender = null;
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (p.getId() == local.getId())
                sender = p;
        if (sender == null)
            throw new IllegalStateException("the server has no player for the local client (entity id " + local.getId() + ")");
        for (CustomPacketPayload p : all(payload, payloads))
            deliver(PacketFlow.SERVERBOUND, p, sender, server.registryAccess());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player local = localPlayer();
        // A payload for any player other than the local one is still encoded and decoded, which
        // tests its codec, but its handler is then skipped. NeoForge instead sends it over that
        // player's connection.
        Player receiver = local != null && local.getId() == player.getId() ? local : null;
        RegistryAccess access = player.getServer().registryAccess();
        for (CustomPacketPayload p : all(payload, payloads))
            deliver(PacketFlow.CLIENTBOUND, p, receiver, access);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : List.copyOf(level.players()))
            sendToPlayer(p, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : List.copyOf(level.players()))
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius)
                sendToPlayer(p, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            throw new IllegalStateException("sendToAllPlayers with no running server");
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers()))
            sendToPlayer(p, payload, payloads);
    }

    /** Every player in the entity's level except the entity itself (the single client sees its whole level). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level)
            for (ServerPlayer p : List.copyOf(level.players()))
                if (p != entity)
                    sendToPlayer(p, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self)
            sendToPlayer(self, payload, payloads);
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }

    @Nullable
    private static Player localPlayer() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.player;
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        List<CustomPacketPayload> list = new ArrayList<>(1 + payloads.length);
        list.add(payload);
        list.addAll(List.of(payloads));
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PacketFlow flow, T payload, @Nullable Player receiver, RegistryAccess access) {
        PayloadRegistration<T> reg = (PayloadRegistration<T>) NetworkRegistry.get(payload.type().id());
        if (reg == null)
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered");
        if (!reg.flows().contains(flow))
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered for " + flow);
        ByteBuf raw = Unpooled.buffer();
        T decoded;
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, access);
            reg.codec().encode(buf, payload);
            decoded = reg.codec().decode(buf);
            if (raw.readableBytes() > 0)
                throw new IllegalStateException("payload " + payload.type().id() + " left " + raw.readableBytes() + " bytes unread");
        } finally {
            raw.release();
        }
        if (receiver != null)
            reg.handler().handle(decoded, new Context(flow, receiver));
    }

    private static final class Context implements IPayloadContext {
        private final PacketFlow flow;
        private final Player player;
        private Connection connection;

        Context(PacketFlow flow, Player player) {
            this.flow = flow;
            this.player = player;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public PacketFlow flow() {
            return flow;
        }

        @Override
        public Connection connection() {
            // The Connection made here is a new one with no channel behind it, unlike NeoForge,
            // which gives the connection the payload came in on.
            if (connection == null)
                connection = new Connection(flow);
            return connection;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Server-bound work waits for the server's next tick, as on the server thread: the client's own
            // prediction after a send runs first.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (flow == PacketFlow.SERVERBOUND && server != null) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                server.execute(() -> enqueueWork(task, done));
                return done;
            }
            return enqueueWork(task, new CompletableFuture<>());
        }

        private CompletableFuture<Void> enqueueWork(Runnable task, CompletableFuture<Void> done) {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                LOGGER.error("Work of a {} payload failed", flow, e);
                done.completeExceptionally(e);
            }
            return done;
        }
    }
}

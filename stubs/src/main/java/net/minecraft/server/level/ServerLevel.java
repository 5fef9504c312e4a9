// Stand-in for Minecraft's ServerLevel (not served here): only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server side of a level: it knows its server, its players and its saved data, and counts particles sent. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private long particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
        random.setSeed(getSeed()); // the world's seed: the host's world has a fixed one, so its draws repeat
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return 0L;
    }

    /** One tick: time advances, then every entity and block entity ticks. */
    public void tick() {
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.levelTick();
        }
        tickBlockEntities();
    }

    /** Sends the new state (and the block entity's update packet, if it gives one) to every player here. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        net.minecraft.world.level.block.entity.BlockEntity be = getBlockEntity(pos);
        net.minecraft.network.protocol.Packet<?> data = be == null ? null : be.getUpdatePacket();
        for (ServerPlayer p : players()) {
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos.immutable(), newState));
            if (data != null) p.connection.send(data);
        }
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        for (ServerPlayer p : players())
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(entity.getId(), event));
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        player.discard();
    }

    public boolean addFreshEntityWithPassengers(Entity entity) {
        return addFreshEntity(entity);
    }

    /** Particles are not drawn on the server; the count is kept. Returns the players within 32 blocks. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particlesSent += Math.max(count, 1);
        int players = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32 * 32) players++;
        }
        return players;
    }

    public long getParticlesSent() {
        return particlesSent;
    }
}

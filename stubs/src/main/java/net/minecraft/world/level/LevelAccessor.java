// Stand-in for Minecraft's LevelAccessor (not served here): only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    default List<Entity> getEntities(Entity except, AABB box) {
        // Keeps every entity, spectators included, unlike Minecraft, whose two-argument form
        // leaves spectators out.
        return getEntities(except, box, e -> true);
    }

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // Spectators are kept here too, where Minecraft's two-argument form leaves them out.
        return getEntitiesOfClass(type, box, e -> true);
    }

    List<? extends Player> players();

    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(Player except, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }
}

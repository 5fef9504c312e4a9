// Stand-in for Minecraft's LevelReader (not served here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    LevelChunk getChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    /** No block collision box meets the box (entities are not obstacles here). */
    boolean noCollision(Entity entity, AABB box);

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /**
     * Every chunk counts as present in this stub, while Minecraft reports only chunks that are
     * actually loaded.
     */
    default boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }
}

// Stand-in for Minecraft's LevelChunkSection (not served here): only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A view of a 16x16x16 cube of the level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** The state at section-local coordinates (0-15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(chunk.getMinBlockX() + x, (sectionY << 4) + y, chunk.getMinBlockZ() + z));
    }

    public boolean hasOnlyAir() {
        return !level.hasNonAirIn(chunk.x, sectionY, chunk.z);
    }

    /** Whether some state in the section may match (air counts when the section is not full). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return level.anyStateIn(chunk.x, sectionY, chunk.z, predicate);
    }
}

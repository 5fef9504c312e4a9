// Stand-in for Minecraft's ChunkSource (not served here): only what this mod calls.
package net.minecraft.world.level.chunk;

/** The level's chunks; here every chunk exists. */
public class ChunkSource {
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }
}

// Stand-in for Minecraft's LevelChunk (not served here): only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A view of one 16x16 column of the level's blocks, split into 16-high sections. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        int count = level.getHeight() >> 4;
        this.sections = new LevelChunkSection[count];
        int minSection = level.getMinBuildHeight() >> 4;
        for (int i = 0; i < count; i++) sections[i] = new LevelChunkSection(level, pos, minSection + i);
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (level.getMinBuildHeight() >> 4);
    }
}

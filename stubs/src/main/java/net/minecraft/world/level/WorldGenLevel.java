// Stand-in for Minecraft's WorldGenLevel (not served here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();

    long getSeed();
}

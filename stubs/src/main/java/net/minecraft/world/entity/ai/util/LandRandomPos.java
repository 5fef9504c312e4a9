// Stand-in for Minecraft's LandRandomPos (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A random free spot standing on a motion-blocking block, within the given ranges of the mob. */
public class LandRandomPos {
    /**
     * Unlike Minecraft, which weighs candidates by the mob's walk target value, restriction and
     * path costs, this stub returns the first of ten tries that stands on solid ground without
     * fluid.
     */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontalRange, int verticalRange) {
        Level level = mob.level();
        RandomSource random = mob.getRandom();
        BlockPos origin = mob.blockPosition();
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos pos = origin.offset(random.nextInt(2 * horizontalRange + 1) - horizontalRange,
                    random.nextInt(2 * verticalRange + 1) - verticalRange,
                    random.nextInt(2 * horizontalRange + 1) - horizontalRange);
            for (int i = 0; i < verticalRange && solid(level, pos); i++)
                pos = pos.above();
            for (int i = 0; i < verticalRange && !solid(level, pos.below()); i++)
                pos = pos.below();
            if (!solid(level, pos) && solid(level, pos.below()) && level.getFluidState(pos).isEmpty())
                return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    private LandRandomPos() {
    }
}

// Stand-in for Minecraft's BlockGetter (not served here): only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    @Override
    default int getHeight() {
        // This stub gives a fixed height of 384 starting at -64, where Minecraft leaves height and
        // minimum build height to each implementation.
        return 384;
    }

    @Override
    default int getMinBuildHeight() {
        return -64;
    }

    /**
     * Walks the blocks along the segment (a 3D DDA) and returns the first hit on a block shape or, when the
     * context picks fluids, a fluid surface; a miss reports the end point.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-14) return miss(from, d);
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int ex = floor(to.x), ey = floor(to.y), ez = floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - frac(from.z) : frac(from.z));
        // The walk gives up after 100000 blocks and reports a miss at the end point; Minecraft's
        // block walk has no such cap.
        for (int guard = 0; guard < 100000; guard++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1.0) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1.0) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1.0) break;
                z += sz;
                tz += tdz;
            }
        }
        return miss(to, d);
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        BlockHitResult a = clipShape(context.getBlockShape(state, this, pos), pos, from, to);
        BlockHitResult b = clipShape(context.getFluidShape(fluid, this, pos), pos, from, to);
        if (a == null) return b;
        if (b == null) return a;
        return from.distanceToSqr(a.getLocation()) <= from.distanceToSqr(b.getLocation()) ? a : b;
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        if (shape.isEmpty()) return null;
        Vec3 d = to.subtract(from);
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            if (box.contains(from)) return new BlockHitResult(from, nearest(d).getOpposite(), pos, true);
            double[] lo = {box.minX, box.minY, box.minZ};
            double[] hi = {box.maxX, box.maxY, box.maxZ};
            double[] o = {from.x, from.y, from.z};
            double[] v = {d.x, d.y, d.z};
            double tMin = 0.0, tMax = 1.0;
            int axis = -1;
            boolean ok = true;
            for (int i = 0; i < 3 && ok; i++) {
                if (Math.abs(v[i]) < 1.0E-12) {
                    ok = o[i] >= lo[i] && o[i] <= hi[i];
                } else {
                    double t1 = (lo[i] - o[i]) / v[i], t2 = (hi[i] - o[i]) / v[i];
                    double near = Math.min(t1, t2), far = Math.max(t1, t2);
                    if (near > tMin) {
                        tMin = near;
                        axis = i;
                    }
                    tMax = Math.min(tMax, far);
                    ok = tMin <= tMax;
                }
            }
            if (!ok || axis < 0 || tMin >= bestT) continue;
            bestT = tMin;
            Direction face = switch (axis) {
                case 0 -> v[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> v[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> v[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
            best = new BlockHitResult(from.add(d.scale(tMin)), face, pos, false);
        }
        return best;
    }

    private static BlockHitResult miss(Vec3 at, Vec3 d) {
        return BlockHitResult.miss(at, nearest(d), BlockPos.containing(at.x, at.y, at.z));
    }

    /** The direction closest to a vector (UP for a zero vector). */
    private static Direction nearest(Vec3 d) {
        // Ties and the zero vector differ from Minecraft's Direction.getNearest, which favours the
        // vertical axis on ties and gives NORTH for zero; here x wins ties and zero gives UP.
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az && ax > 0) return d.x > 0 ? Direction.EAST : Direction.WEST;
        if (az >= ay && az > 0) return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
        return d.y >= 0 ? Direction.UP : Direction.DOWN;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}

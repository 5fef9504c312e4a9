// Stand-in for Minecraft's Shapes (not served here): only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Min above max gives an empty shape here, where Minecraft's Shapes.box throws
        // IllegalArgumentException.
        if (x2 <= x1 || y2 <= y1 || z2 <= z1) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Boxes are only concatenated, with overlaps kept, where Minecraft merges them, so toAabbs
        // can list more boxes than the game's shape.
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }

    /** ONLY_FIRST: the parts of a outside b. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> rest = new ArrayList<>(a.toAabbs());
        for (AABB cut : b.toAabbs()) {
            List<AABB> next = new ArrayList<>();
            for (AABB box : rest) subtract(box, cut, next);
            rest = next;
        }
        return new VoxelShape(rest);
    }

    /** Adds to out the up to six boxes covering box minus cut. */
    private static void subtract(AABB box, AABB cut, List<AABB> out) {
        if (!box.intersects(cut)) {
            out.add(box);
            return;
        }
        double x1 = Math.max(box.minX, cut.minX), x2 = Math.min(box.maxX, cut.maxX);
        double y1 = Math.max(box.minY, cut.minY), y2 = Math.min(box.maxY, cut.maxY);
        if (box.minX < x1) out.add(new AABB(box.minX, box.minY, box.minZ, x1, box.maxY, box.maxZ));
        if (x2 < box.maxX) out.add(new AABB(x2, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        if (box.minY < y1) out.add(new AABB(x1, box.minY, box.minZ, x2, y1, box.maxZ));
        if (y2 < box.maxY) out.add(new AABB(x1, y2, box.minZ, x2, box.maxY, box.maxZ));
        if (box.minZ < cut.minZ) out.add(new AABB(x1, y1, box.minZ, x2, y2, cut.minZ));
        if (cut.maxZ < box.maxZ) out.add(new AABB(x1, y1, cut.maxZ, x2, y2, box.maxZ));
    }
}

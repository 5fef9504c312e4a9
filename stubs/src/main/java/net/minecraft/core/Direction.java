// Stand-in for Minecraft's Direction (not served here): only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE, -1),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE, -1),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE, 2),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE, 0),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE, 1),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE, 3);

    private final Vec3i normal;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int data2d;

    Direction(int x, int y, int z, Axis axis, AxisDirection axisDirection, int data2d) {
        this.normal = new Vec3i(x, y, z);
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.data2d = data2d;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from3DDataValue(int v) {
        return values()[Math.abs(v % 6)];
    }

    /**
     * Negative input wraps with floorMod here, so -1 gives EAST (data value 3). Minecraft takes
     * the absolute value of the remainder, which maps -1 to WEST (data value 1). fromYRot comes
     * out the same either way, because Minecraft masks its argument with & 3 first.
     */
    public static Direction from2DDataValue(int v) {
        int d = Math.floorMod(v, 4);
        for (Direction dir : values()) {
            if (dir.data2d == d) return dir;
        }
        throw new IllegalStateException();
    }

    public float toYRot() {
        return (data2d & 3) * 90f;
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == dir) return d;
        }
        throw new IllegalArgumentException();
    }

    /**
     * For a zero vector every dot product is 0, and DOWN wins because it is checked first against
     * the starting -Double.MAX_VALUE. Minecraft starts from Float.MIN_VALUE, so it returns NORTH
     * for a zero vector.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return getName();
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }

        public AxisDirection opposite() {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }

        public List<Direction> shuffledCopy(RandomSource random) {
            List<Direction> list = new ArrayList<>(Arrays.asList(faces));
            for (int i = list.size() - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                Direction t = list.get(i);
                list.set(i, list.get(j));
                list.set(j, t);
            }
            return list;
        }

        public Direction getRandomDirection(RandomSource random) {
            return faces[random.nextInt(faces.length)];
        }

        public boolean test(Direction d) {
            return d != null && Arrays.asList(faces).contains(d);
        }
    }
}

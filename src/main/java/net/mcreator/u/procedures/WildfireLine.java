package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A player-drawn fire line: a wall of fire up to {@link #MAX_LENGTH} blocks long that crawls along
 * block surfaces and may turn corners onto neighbouring faces.
 *
 * <p>Each edge between two points on the same surface is a rectangle {@code origin + u*len*uD + v*h*eD},
 * with {@code eD} the extrusion axis of the point; an edge between two points at the same spot on
 * different surfaces is a quarter-circle fan. Edge {@code i} ignites at {@code igniteDelay(i)}, so the
 * fire travels along the line at {@link #SPARK_SPEED}.
 *
 * <p>Pure geometry: every call takes the level/player/target in.
 */
public final class WildfireLine {

    // ---- geometry ----------------------------------------------------------------------------------
    /** Reach of the aim ray. */
    public static final double DRAW_RANGE = 20.0;
    public static final double MAX_LENGTH = 28.0; // maximum line length in blocks
    /** Step length used when growing or resampling the line. */
    public static final double STEP = 0.5;
    /** One movement increment of the crawl. */
    private static final double SUB = 0.05;
    // ---- drawing -----------------------------------------------------------------------------------
    public static final double DRAW_SPEED = 1.6;  // blocks/tick of line growth while drawing
    public static final int MAX_DRAW_TICKS = 60;
    /** A click shorter than this is a tap. */
    public static final int TAP_TICKS = 5;
    public static final double TAP_START = 1.3;   // distance in front of the player where a tapped line starts
    public static final double TAP_LENGTH = 12.0; // length of a tapped straight line
    public static final int MIN_POINTS = 3;       // fewer than this is not a line

    // ---- ignition & death animation (ticks) -------------------------------------------------------
    private static final double STEP_FACE = STEP * 4.2; // height spread that still counts as a floor-bound wall run
    public static final double SPARK_SPEED = 1.5;    // blocks/tick the spark races along the line
    public static final int SPARK_FLIGHT = 4;
    public static final int RISE_TICKS = 6;       // how long the wall takes to reach full height
    public static final int WALL_TICKS = 160;     // how long the wall stands at full height
    public static final int SINK_TICKS = 14;

    public static final double HEIGHT = 3.6;    // full wall height
    public static final double HALF_THICK = 0.35; // contact band each side of the wall plane
    /** Walls lower than this do not count for contact. */
    public static final double ACTIVE_HEIGHT = 1.2;

    /** A point and the surface it sits on: {@code pos} is a point ON the surface, {@code normal} points
     *  away from it into the open side. */
    public record Surf(Vec3 pos, Direction normal) {}

    /** Line points, oldest first. */
    public final List<Vec3> points = new ArrayList<>();
    /** Surface normal of each point. */
    public final List<Direction> normals = new ArrayList<>();
    /** Arc length from the first point to each point — point i ignites at cum.get(i)/SPARK_SPEED. */
    private final List<Double> cum = new ArrayList<>();
    /**
     * Total arc length; always equals the last entry of cum, or 0 when empty.
     */
    public double length;

    private Vec3[] ext = new Vec3[0]; // per-point extrusion axis, cached
    private int extFor = -1;          // points.size() it was computed for
    // heading of the last crawl step, biases the next one
    private Vec3 momentum;

    public void clear() {
        points.clear();
        normals.clear();
        cum.clear();
        length = 0;
        extFor = -1;
        momentum = null;
    }

    public int size() {
        return points.size();
    }

    public Vec3 last() {
        return points.get(points.size() - 1);
    }

    public Direction lastNormal() {
        return normals.get(normals.size() - 1);
    }

    public void add(Vec3 p, Direction n) {
        if (!points.isEmpty())
            length += last().distanceTo(p);
        cum.add(length);
        points.add(p);
        normals.add(n);
        // Any change to the points invalidates the cached extrusion axes.
        extFor = -1;
    }

    // index 0 restarts the line, index size() appends; any other index is ignored
    public void set(int index, Vec3 p, Direction n) {
        if (index == 0)
            clear();
        if (index == points.size())
            add(p, n);
    }

    // ---- timing ------------------------------------------------------------------------------------

    public double distanceAt(int i) {
        return cum.get(i);
    }

    public double igniteDelay(int i) {
        // At 1.5 blocks/tick a point 6 blocks along the line ignites 4 ticks after the first.
        return cum.get(i) / SPARK_SPEED;
    }

    public double totalTicks() {
        // Last ignition plus 180 ticks of rise, stand and sink; a 28-block line lasts 28 / 1.5 +
        // 180, about 198.7 ticks.
        return (points.isEmpty() ? 0 : igniteDelay(points.size() - 1)) + RISE_TICKS + WALL_TICKS + SINK_TICKS;
    }

    /** Wall height at a given age: eases up with an overshoot, stands, then sinks out. */
    public static double height(double age) {
        if (age <= 0)
            return 0;
        if (age < RISE_TICKS) {
            double t = age / RISE_TICKS;
            double c = 1.9, u = t - 1;
            // Back-eased rise: 0 at t = 0 and exactly HEIGHT at t = 1, peaking above it mid-way;
            // at age 3 (t = 0.5) it gives 3.6 * 1.1125, about 4.0.
            return HEIGHT * (1 + (c + 1) * Math.pow(u, 3) + c * Math.pow(u, 2));
        }
        double burn = age - RISE_TICKS;
        if (burn < WALL_TICKS)
            return HEIGHT;
        double s = (burn - WALL_TICKS) / SINK_TICKS;
        // Sinks quadratically: half-way through the 14 sink ticks the wall is at 0.75 * 3.6 = 2.7.
        return s >= 1 ? 0 : HEIGHT * (1 - s * s);
    }

    /** Wall height at point i. Zero before its spark arrives. */
    public double heightAt(int i, double t) {
        return height(t - igniteDelay(i));
    }

    /** The spark's position {@code t} ticks after it left the first point, or null when the line is
     *  empty, before it started or after it reached the end. */
    public Vec3 sparkAt(double t) {
        if (points.isEmpty() || t < 0)
            return null;
        double d = t * SPARK_SPEED;
        if (d > length)
            return null;
        for (int i = 1; i < points.size(); i++)
            if (d <= cum.get(i)) {
                // Corner edges have zero length; k is forced to 0 there instead of dividing by
                // zero.
                double a = cum.get(i - 1), k = cum.get(i) - a < 1e-6 ? 0 : (d - a) / (cum.get(i) - a);
                return points.get(i - 1).lerp(points.get(i), k);
            }
        return last();
    }

    public AABB bounds() {
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -Double.MAX_VALUE, y1 = x1, z1 = x1;
        for (Vec3 p : points) {
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            z0 = Math.min(z0, p.z);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
            z1 = Math.max(z1, p.z);
        }
        // Inflated by HEIGHT + 0.5 = 4.1 so walls extruded in any direction from a point stay
        // inside.
        return new AABB(x0, y0, z0, x1, y1, z1).inflate(HEIGHT + 0.5);
    }

    // ---- extrusion: how points grow into walls ------------------------------------------------------
    //
    // Each run of contiguous same-normal points extrudes along its surface normal. A run on a wall face
    // (horizontal normal) that sits between floor points (or between ceiling points) and spreads at most
    // STEP_FACE in height is extruded straight up (or down) instead, like the floor line around it.

    public Vec3 extrude(int i) {
        // Recomputed lazily only when the point count changed since the last computation.
        if (extFor != points.size())
            computeExtrude();
        return ext[i];
    }

    private void computeExtrude() {
        int n = points.size();
        ext = new Vec3[n];
        for (int i = 0; i < n;) {
            Direction d = normals.get(i);
            int j = i;
            while (j + 1 < n && normals.get(j + 1) == d)
                j++;
            Vec3 e = Vec3.atLowerCornerOf(d.getNormal());
            if (d.getAxis().isHorizontal()) {
                Direction before = i > 0 ? normals.get(i - 1) : null, after = j + 1 < n ? normals.get(j + 1) : null;
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
                for (int k = i; k <= j; k++) {
                    lo = Math.min(lo, points.get(k).y);
                    hi = Math.max(hi, points.get(k).y);
                }
                // A run counts as floor-bound only with at least one neighbouring run, and every
                // neighbour it has is UP; a line lying wholly on one wall keeps its horizontal
                // normal.
                boolean floorish = (before == null || before == Direction.UP) && (after == null || after == Direction.UP) && (before != null || after != null);
                boolean ceilish = (before == null || before == Direction.DOWN) && (after == null || after == Direction.DOWN) && (before != null || after != null);
                // STEP_FACE is 2.1 blocks, so a step of up to two blocks inside a floor line still
                // stands upright.
                if (hi - lo <= STEP_FACE && floorish)
                    e = new Vec3(0, 1, 0); // step within a floor line: stand upright
                else if (hi - lo <= STEP_FACE && ceilish)
                    e = new Vec3(0, -1, 0);
            }
            for (int k = i; k <= j; k++)
                ext[k] = e;
            i = j + 1;
        }
        extFor = n;
    }

    // ---- surfaces & the solid test -------------------------------------------------------------------

    /** True when the point is inside the collision shape of its block, or in an unloaded chunk. */
    public static boolean solidAt(Level level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        // Unloaded chunks count as solid, so the crawl treats them as a wall and never steps into
        // them.
        if (!level.hasChunkAt(pos))
            return true;
        BlockState st = level.getBlockState(pos);
        VoxelShape shape = st.getCollisionShape(level, pos);
        if (shape.isEmpty())
            return false;
        double lx = p.x - pos.getX(), ly = p.y - pos.getY(), lz = p.z - pos.getZ();
        // Bounds are inclusive, so a point exactly on a face of the shape counts as solid.
        for (AABB bb : shape.toAabbs())
            if (lx >= bb.minX && lx <= bb.maxX && ly >= bb.minY && ly <= bb.maxY && lz >= bb.minZ && lz <= bb.maxZ)
                return true;
        return false;
    }

    private static boolean wet(Level level, Vec3 p) {
        return !level.getFluidState(BlockPos.containing(p)).isEmpty();
    }

    /** A point lies on a surface when just behind it (against the normal) is solid and just in front of
     *  it is neither solid nor fluid. */
    private static boolean onSurface(Level level, Vec3 p, Direction n) {
        Vec3 nv = Vec3.atLowerCornerOf(n.getNormal());
        Vec3 out = p.add(nv.scale(0.03));
        // The 0.03 offsets put both probes just off the plane, so a point exactly on a block face
        // tests the two neighbouring blocks.
        return solidAt(level, p.subtract(nv.scale(0.03))) && !solidAt(level, out) && !wet(level, out);
    }

    /** The top of the first collision shape in column (x, z), scanning down from {@code fromY + up} to
     *  {@code fromY - down}, or NaN when none is found, fluid or an unloaded chunk is met, or the surface
     *  has no free air above it. */
    public static double groundY(Level level, double x, double z, double fromY, double up, double down) {
        // Both ends are inclusive block rows, scanned top-down, so the highest surface in the
        // range wins.
        int top = Mth.floor(fromY + up), bottom = Mth.floor(fromY - down);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int by = top; by >= bottom; by--) {
            pos.set(Mth.floor(x), by, Mth.floor(z));
            // the line never burns in or over fluid
            if (!level.hasChunkAt(pos) || !level.getFluidState(pos).isEmpty())
                return Double.NaN;
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty())
                continue;
            double surface = by + shape.max(Direction.Axis.Y);
            // A shape whose top rises above the scan start is rejected rather than treated as
            // ground, e.g. fromY 64.2 and up 0.5 scan from y = 64, and a full block there tops out
            // at 65 > 64.701.
            if (surface > fromY + up + 0.001)
                return Double.NaN;
            // the surface needs open, dry air right above it
            Vec3 above = new Vec3(x, surface + 0.03, z);
            if (solidAt(level, above) || wet(level, above))
                return Double.NaN;
            return surface;
        }
        return Double.NaN;
    }

    /** The surface point the player is aiming at, or null: the face the view ray hits, or, on a miss,
     *  the ground below the end of the ray. */
    public static Surf aimPoint(Level level, Player p) {
        Vec3 eye = p.getEyePosition(), look = p.getViewVector(1), end = eye.add(look.scale(DRAW_RANGE));
        // Fluid.ANY makes the ray stop on fluid, so aiming at water yields null rather than the
        // bed beneath it.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (hit.getType() != HitResult.Type.MISS) {
            if (!level.getFluidState(hit.getBlockPos()).isEmpty())
                return null; // lines don't burn on fluid
            Direction n = hit.getDirection();
            Vec3 at = hit.getLocation();
            if (!onSurface(level, at, n))
                return null;
            return new Surf(at, n);
        }
        // On a miss the ground is searched from 0.5 above the ray's end down to 8 below it.
        double gy = groundY(level, end.x, end.z, end.y, 0.5, 8.0);
        if (Double.isNaN(gy))
            return null;
        return new Surf(new Vec3(end.x, gy, end.z), Direction.UP);
    }

    // ---- growing the line ----------------------------------------------------------------------------

    private static Vec3 project(Vec3 v, Vec3 n) {
        return v.subtract(n.scale(v.dot(n)));
    }

    private static double comp(Vec3 v, Direction.Axis a) {
        return a == Direction.Axis.X ? v.x : a == Direction.Axis.Y ? v.y : v.z;
    }

    private static Vec3 only(Vec3 v, Direction.Axis a) {
        return new Vec3(a == Direction.Axis.X ? v.x : 0, a == Direction.Axis.Y ? v.y : 0, a == Direction.Axis.Z ? v.z : 0);
    }

    /**
     * Crawl the line across its surfaces toward {@code target}, spending up to {@code budget} blocks of
     * movement in steps of at most {@link #STEP}, while the line is shorter than {@link #MAX_LENGTH}.
     * An empty line just gets the target as its first point. Returns the number of points added.
     */
    public int extendToward(Level level, Surf target, Vec3 player, double budget) {
        if (points.isEmpty()) {
            add(target.pos(), target.normal());
            return 1;
        }
        int before = points.size();
        // Crawling stops once less than half a step (0.25) of budget is left.
        while (budget >= STEP * 0.5 && length < MAX_LENGTH - 0.001) {
            int mark = points.size();
            double moved = crawl(level, target.pos(), player, Math.min(STEP, budget));
            if (moved <= 0)
                break;
            budget -= moved;
            // turned straight back onto where it was three points ago: undo this step and stop
            if (points.size() >= 4 && last().distanceToSqr(points.get(points.size() - 4)) < 0.04) {
                // Removes every point added by the rejected step, corner points included.
                while (points.size() > mark)
                    removeLast();
                break;
            }
        }
        return points.size() - before;
    }

    private void removeLast() {
        int i = points.size() - 1;
        points.remove(i);
        normals.remove(i);
        cum.remove(i);
        // Length is restored from the remaining arc lengths, so it stays equal to the last cum
        // entry.
        length = cum.isEmpty() ? 0 : cum.get(cum.size() - 1);
        extFor = -1;
    }

    /**
     * Move the head of the line up to {@code step} blocks along its surface toward {@code target}, in
     * {@link #SUB} increments. Hitting a solid block turns the line up onto that face; running off an
     * edge turns it down around the edge; at most two turns are taken per call. Fluid, leaving the
     * player's reach or exceeding {@link #MAX_LENGTH} stops it. Returns the distance moved, or 0 when
     * nothing was laid.
     */
    private double crawl(Level level, Vec3 target, Vec3 player, double step) {
        Vec3 p = last();
        Direction n = lastNormal();
        Vec3 nv = Vec3.atLowerCornerOf(n.getNormal());

        // already at the aim point on this surface: nothing left to lay
        Vec3 toT = project(target.subtract(p), nv);
        // Stops when the aim is within 0.3 on this plane; with momentum set, the true 3D distance
        // must also be under 0.3, so a fresh corner does not stall on a target that merely
        // projects near it.
        if (toT.length() < 0.3 && (momentum == null || target.distanceTo(p) < 0.3))
            return 0;

        // direction of travel: this surface's share of the way to the aim, nudged by momentum
        Vec3 d = toT.lengthSqr() > 1e-8 ? toT.normalize() : Vec3.ZERO;
        if (momentum != null) {
            Vec3 m = project(momentum, nv);
            // Momentum is added at half weight, bending the heading without overriding the aim.
            if (m.lengthSqr() > 1e-8)
                d = d.add(m.normalize().scale(0.5));
        }
        if (d.lengthSqr() < 1e-8)
            return 0;
        d = d.normalize();

        double moved = 0;
        int turns = 0;
        // With STEP = 0.5 and SUB = 0.05 a full call makes at most 10 straight sub-moves, plus up
        // to two turns.
        while (moved < step - 1e-6) {
            Vec3 q = p.add(d.scale(SUB));
            Vec3 outQ = q.add(nv.scale(0.03)); // the air side of the plane
            Vec3 inQ = q.subtract(nv.scale(0.03)); // the solid side
            if (wet(level, outQ)) {
                break; // water ends the line
            } else if (solidAt(level, outQ)) {
                // ran into a block: turn up onto its face
                if (++turns > 2)
                    break;
                Direction.Axis ax = blockingAxis(level, p.add(nv.scale(0.03)), d, n.getAxis());
                if (ax == null)
                    break;
                // The new face's normal points against the heading along the blocked axis, e.g.
                // moving +X into a block yields a WEST-facing face.
                Direction nn = Direction.fromAxisAndDirection(ax, comp(d, ax) > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
                p = bisect(level, p, q, nv, true); // inside corner
                addCorner(p, n, nn);
                Vec3 oldN = nv;
                n = nn;
                nv = Vec3.atLowerCornerOf(n.getNormal());
                // After a turn the old normal becomes the heading, so the line climbs the new
                // face.
                d = oldN; // continue away from the old surface, up the new face
                momentum = d;
            } else if (!solidAt(level, inQ)) {
                // ran off an edge: turn down around it
                if (++turns > 2)
                    break;
                Direction.Axis ax = leavingAxis(level, p.subtract(nv.scale(0.03)), d, n.getAxis());
                if (ax == null)
                    break;
                // Going around an edge, the new normal points along the heading, e.g. moving +X
                // off an edge yields an EAST-facing face.
                Direction nn = Direction.fromAxisAndDirection(ax, comp(d, ax) > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
                p = bisect(level, p, q, nv, false);
                addCorner(p, n, nn);
                Vec3 oldN = nv;
                n = nn;
                nv = Vec3.atLowerCornerOf(n.getNormal());
                d = oldN.scale(-1); // continue down the new face
                momentum = d;
            } else if (q.distanceToSqr(player.x, player.y, player.z) > (DRAW_RANGE + 1) * (DRAW_RANGE + 1)) {
                // out of reach
                break;
            } else {
                p = q;
                moved += SUB;
            }
        }

        // a turn-only step still counts as progress so the corner is kept
        if (moved <= 0 && turns == 0)
            return 0;
        if (last().distanceToSqr(p) > 1e-6) {
            // The head is not laid when it would push the line past MAX_LENGTH; returning 0 stops
            // extendToward, but corner points added during this call stay.
            if (length + last().distanceTo(p) > MAX_LENGTH)
                return 0;
            add(p, n);
        }
        momentum = d;
        // A turn-only call reports SUB, not 0, so extendToward still spends budget and its loop
        // ends, and the corner points already added are kept.
        return Math.max(moved, SUB);
    }

    /** Add a corner: the point on the old surface (unless the line already ends there with that normal),
     *  then the same point on the new surface. */
    private void addCorner(Vec3 p, Direction oldN, Direction newN) {
        // Skips the old-surface point when the line already ends there with that normal, so
        // back-to-back turns don't duplicate it.
        if (last().distanceToSqr(p) > 1e-6 || lastNormal() != oldN)
            add(p, oldN);
        add(p, newN);
    }

    /**
     * The axis along which the heading {@code d} runs into a solid block, or null. The face's own axis is
     * never a candidate; of the blocked axes, the one with the largest heading component wins.
     */
    private static Direction.Axis blockingAxis(Level level, Vec3 from, Vec3 d, Direction.Axis normal) {
        Direction.Axis best = null;
        double bw = 0;
        for (Direction.Axis a : Direction.Axis.values()) {
            if (a == normal || Math.abs(comp(d, a)) < 1e-4)
                continue;
            // Probes 0.075 blocks along each axis separately from a point 0.03 off the surface; on
            // equal components the earlier axis in X, Y, Z order wins because the test is strict.
            if (solidAt(level, from.add(only(d, a).normalize().scale(1.5 * SUB))) && Math.abs(comp(d, a)) > bw) {
                bw = Math.abs(comp(d, a));
                best = a;
            }
        }
        return best;
    }

    /** The axis along which the heading {@code d} leaves the solid ground behind the surface, or null.
     *  The face's own axis is never a candidate; the largest heading component wins. */
    private static Direction.Axis leavingAxis(Level level, Vec3 from, Vec3 d, Direction.Axis normal) {
        Direction.Axis best = null;
        double bw = 0;
        for (Direction.Axis a : Direction.Axis.values()) {
            if (a == normal || Math.abs(comp(d, a)) < 1e-4)
                continue;
            if (!solidAt(level, from.add(only(d, a).normalize().scale(1.5 * SUB))) && Math.abs(comp(d, a)) > bw) {
                bw = Math.abs(comp(d, a));
                best = a;
            }
        }
        return best;
    }

    /** Binary-search the boundary between {@code p} (valid) and {@code q} (invalid). {@code concave}
     *  selects the failure: solid in front of the plane (inside corner) or nothing solid behind it
     *  (outside edge). */
    private static Vec3 bisect(Level level, Vec3 p, Vec3 q, Vec3 nv, boolean concave) {
        Vec3 a = p, b = q;
        // Six halvings of a 0.05 step narrow the boundary to under 0.001 blocks; the valid side is
        // returned.
        for (int k = 0; k < 6; k++) {
            Vec3 m = a.lerp(b, 0.5);
            boolean bad = concave ? solidAt(level, m.add(nv.scale(0.03))) : !solidAt(level, m.subtract(nv.scale(0.03)));
            if (bad)
                b = m;
            else
                a = m;
        }
        return a;
    }

    // ---- casting ---------------------------------------------------------------------------------------

    /** Lay a straight line, up to {@link #TAP_LENGTH} long, starting on the ground {@link #TAP_START}
     *  blocks in front of the player and heading the way the player faces. */
    public void buildStraight(Level level, Player p) {
        clear();
        // Minecraft yaw is in degrees; with it in radians, (-sin, 0, cos) is the horizontal
        // forward vector.
        float yaw = p.getYRot() * (float) (Math.PI / 180);
        // horizontal facing: the line is laid flat even when the player looks up or down
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 s = p.position().add(fwd.scale(TAP_START));
        // Ground is sought from 1.25 above to 2.6 below the player's feet at the start spot.
        double gy = groundY(level, s.x, s.z, p.getY(), 1.25, 2.6);
        if (Double.isNaN(gy)) return;
        add(new Vec3(s.x, gy, s.z), Direction.UP);
        momentum = fwd;
        // bounded number of crawl steps toward a point ahead of the head
        int guard = 0;
        // The guard caps the loop at 80 crawl calls even if each call makes little progress.
        while (length < TAP_LENGTH && guard++ < 80) {
            // The target stays 6 blocks ahead of the head, so the crawl never arrives and keeps
            // the momentum heading.
            double moved = crawl(level, last().add(fwd.scale(6.0)), p.position(), STEP);
            if (moved <= 0) break;
        }
    }

    public void smooth(Level level) {
        if (points.size() < 4) return;
        // Each run of points on one surface plane is smoothed and resampled into STEP segments; runs
        // shorter than four points, or whose smoothed form leaves the surface, are kept as they were.
        java.util.List<Vec3> outP = new java.util.ArrayList<>();
        java.util.List<Direction> outN = new java.util.ArrayList<>();
        int n = points.size();
        for (int i = 0; i < n;) {
            Direction d = normals.get(i);
            // a run shares the normal and the coordinate along it
            double plane = comp(points.get(i), d.getAxis());
            int j = i;
            while (j + 1 < n && normals.get(j + 1) == d && Math.abs(comp(points.get(j + 1), d.getAxis()) - plane) < 0.01) j++;
            java.util.List<Vec3> run = new java.util.ArrayList<>(points.subList(i, j + 1));
            // Runs under four points are kept as they are; a null result from smoothRun also keeps
            // the original run.
            java.util.List<Vec3> sm = run.size() >= 4 ? smoothRun(level, run, d) : null;
            java.util.List<Vec3> keep = sm != null ? sm : run;
            for (Vec3 q : keep) { outP.add(q); outN.add(d); }
            i = j + 1;
        }
        // rebuild through clear()/add() so length and arc lengths match the new points
        clear();
        for (int k = 0; k < outP.size(); k++) {
            Vec3 q = outP.get(k);
            // The 0.5 slack tolerates the small length change from resampling; points past it are
            // dropped.
            if (!points.isEmpty() && length + last().distanceTo(q) > MAX_LENGTH + 0.5) break;
            add(q, outN.get(k));
        }
    }

    /** Chaikin-smooth one run twice and resample it into STEP segments, keeping both endpoints.
     *  Returns null when any resampled point no longer lies on the surface. */
    private static java.util.List<Vec3> smoothRun(Level level, java.util.List<Vec3> pts, Direction n) {
        // Each Chaikin pass turns k points into 2k, so a 4-point run becomes 8, then 16, before
        // resampling.
        for (int it = 0; it < 2; it++) {
            java.util.List<Vec3> out = new java.util.ArrayList<>();
            out.add(pts.get(0));
            for (int i = 0; i + 1 < pts.size(); i++) {
                Vec3 a = pts.get(i), b = pts.get(i + 1);
                out.add(a.lerp(b, 0.25));
                out.add(a.lerp(b, 0.75));
            }
            out.add(pts.get(pts.size() - 1));
            pts = out;
        }
        // resample into equal STEP segments along the smoothed polyline
        java.util.List<Vec3> res = new java.util.ArrayList<>();
        res.add(pts.get(0));
        double acc = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 a = pts.get(i), b = pts.get(i + 1);
            double seg = a.distanceTo(b);
            if (seg < 1e-9) continue;
            // acc is the distance already covered since the last sample, carried into this
            // segment.
            double d = STEP - acc;
            while (d <= seg) { res.add(a.lerp(b, d / seg)); d += STEP; }
            acc = seg - (d - STEP);
        }
        Vec3 end = pts.get(pts.size() - 1);
        // A last sample within 0.2 of the end is snapped onto it, otherwise the end is appended,
        // so the final segment is between 0.2 and 0.7 blocks long.
        if (res.get(res.size() - 1).distanceToSqr(end) > 0.04) res.add(end); else res.set(res.size() - 1, end);
        for (Vec3 q : res)
            if (!onSurface(level, q, n))
                return null;
        return res;
    }

    // ---- contact geometry -----------------------------------------------------------------------------
    // rect: {origin xyz, u xyz, e xyz, len, h} for an edge between two same-surface points with the same
    // extrusion. fan: {origin xyz, e1 xyz, e2 xyz, radius} for an edge between two points at one spot
    // with perpendicular extrusions. Both are null while the wall is lower than ACTIVE_HEIGHT.

    private double[] rect(int i, double t) {
        if (i + 1 < points.size() && normals.get(i) == normals.get(i + 1)) {
            Vec3 e = extrude(i);
            // Both ends must share one extrusion axis, else the edge straddles a run boundary and
            // forms no rectangle.
            if (!e.equals(extrude(i + 1))) return null;
            Vec3 a = points.get(i), b = points.get(i + 1);
            Vec3 u = b.subtract(a); double len = u.length();
            if (len < 1e-3) return null;
            u = u.scale(1.0 / len);
            // Edges running more than 60 degrees toward the extrusion axis (|cos| > 0.5) form no
            // rectangle, e.g. a vertical edge on a floor run.
            if (Math.abs(u.dot(e)) > 0.5) return null;
            // The lower of the two endpoints governs, so a rectangle is active only once both ends
            // have ignited and reached ACTIVE_HEIGHT.
            double h = Math.min(heightAt(i, t), heightAt(i + 1, t));
            if (h < ACTIVE_HEIGHT) return null;
            return new double[]{a.x, a.y, a.z, u.x, u.y, u.z, e.x, e.y, e.z, len, h};
        }
        return null;
    }

    private double[] fan(int i, double t) {
        // Fans exist only on zero-length edges, i.e. the two points addCorner lays at one spot.
        if (i + 1 >= points.size() || points.get(i).distanceToSqr(points.get(i + 1)) > 1e-6) return null;
        Vec3 e1 = extrude(i), e2 = extrude(i + 1);
        // Only near-perpendicular extrusions (|dot| at most 0.1) form a fan; the radius is the
        // wall height at point i.
        if (Math.abs(e1.dot(e2)) > 0.1) return null;
        double h = heightAt(i, t);
        if (h < ACTIVE_HEIGHT) return null;
        Vec3 o = points.get(i);
        return new double[]{o.x, o.y, o.z, e1.x, e1.y, e1.z, e2.x, e2.y, e2.z, h};
    }

    private static Vec3 onFan(double[] f, Vec3 p) {
        double dx = p.x - f[0], dy = p.y - f[1], dz = p.z - f[2];
        // Coordinates are clamped to the positive quadrant, then scaled back onto the radius if
        // outside it.
        double x1 = Math.max(0, dx * f[3] + dy * f[4] + dz * f[5]);
        double x2 = Math.max(0, dx * f[6] + dy * f[7] + dz * f[8]);
        double r = Math.sqrt(x1 * x1 + x2 * x2);
        if (r > f[9]) { x1 *= f[9] / r; x2 *= f[9] / r; }
        return new Vec3(f[0] + f[3] * x1 + f[6] * x2, f[1] + f[4] * x1 + f[7] * x2, f[2] + f[5] * x1 + f[8] * x2);
    }

    private static Vec3 onRect(double[] r, Vec3 p) {
        double dx = p.x - r[0], dy = p.y - r[1], dz = p.z - r[2];
        double u = Mth.clamp(dx * r[3] + dy * r[4] + dz * r[5], 0, r[9]);
        double v = Mth.clamp(dx * r[6] + dy * r[7] + dz * r[8], 0, r[10]);
        return new Vec3(r[0] + r[3] * u + r[6] * v, r[1] + r[4] * u + r[7] * v, r[2] + r[5] * u + r[8] * v);
    }

    public boolean touches(AABB bb, double t) {
        // Only the box centre's closest point on each surface is tested, against the box grown by
        // 0.35 on each side.
        Vec3 c = bb.getCenter(); AABB grown = bb.inflate(HALF_THICK);
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] r = rect(i, t);
            if (r != null && grown.contains(onRect(r, c))) return true;
            double[] f = fan(i, t);
            if (f != null && grown.contains(onFan(f, c))) return true;
        }
        return false;
    }

    /** Closest point on any active rectangle or fan, or null when none is active. */
    public Vec3 closest(Vec3 p, double t) {
        Vec3 best = null; double bd = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] f = fan(i, t);
            if (f != null) {
                Vec3 q = onFan(f, p);
                if (q.distanceToSqr(p) < bd) { bd = q.distanceToSqr(p); best = q; }
            }
            double[] r = rect(i, t);
            if (r == null) continue;
            Vec3 q = onRect(r, p); double d = q.distanceToSqr(p);
            if (d < bd) { bd = d; best = q; }
        }
        return best;
    }

    /** Where the segment {@code from}-{@code to} first crosses an active rectangle or fan, or null. */
    public Vec3 crossing(Vec3 from, Vec3 to, double t) {
        Vec3 ray = to.subtract(from);
        Vec3 best = null; double bs = Double.MAX_VALUE;
        // Edges are tested in line order and the hit nearest to from along the segment is returned.
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] f = fan(i, t);
            if (f != null) {
                Vec3 e1 = new Vec3(f[3], f[4], f[5]), e2 = new Vec3(f[6], f[7], f[8]);
                Vec3 o = new Vec3(f[0], f[1], f[2]);
                Vec3 m = e1.cross(e2); double den = ray.dot(m);
                if (Math.abs(den) > 1e-9) {
                    // s is the fraction along from-to where the segment meets the plane; values
                    // outside 0 to 1 lie beyond the segment's ends.
                    double s = o.subtract(from).dot(m) / den;
                    if (s >= 0 && s <= 1) {
                        Vec3 x = from.add(ray.scale(s));
                        Vec3 rel = x.subtract(o);
                        double x1 = rel.dot(e1), x2 = rel.dot(e2);
                        if (x1 >= 0 && x2 >= 0 && x1 * x1 + x2 * x2 <= f[9] * f[9] && s < bs) { bs = s; best = x; }
                    }
                }
            }
            double[] r = rect(i, t);
            if (r == null) continue;
            Vec3 u = new Vec3(r[3], r[4], r[5]), e = new Vec3(r[6], r[7], r[8]);
            Vec3 m = u.cross(e); double den = ray.dot(m);
            if (Math.abs(den) < 1e-9) continue;
            Vec3 a = new Vec3(r[0], r[1], r[2]);
            double s = a.subtract(from).dot(m) / den;
            if (s < 0 || s > 1) continue;
            Vec3 x = from.add(ray.scale(s));
            Vec3 rel = x.subtract(a);
            double pu = rel.dot(u), pv = rel.dot(e);
            // small tolerance along the edge and just below the wall base
            if (pu >= -SUB && pu <= r[9] + SUB && pv >= -0.2 && pv <= r[10] && s < bs)
                { bs = s; best = x; }
        }
        return best;
    }

}

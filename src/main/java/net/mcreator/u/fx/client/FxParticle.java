package net.mcreator.u.fx.client;

import java.util.ArrayDeque;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The one particle behind every U effect: a vanilla {@link Particle} configured through a fluent
 * builder, then {@link #spawn()}ed into the client particle engine.
 *
 * <p>Each tick it either runs its {@link Motion} callback, which moves it by itself (calling
 * {@link #integrate()}, {@link #place} or {@link #push}), or integrates on its own: gravity, the
 * move with optional block collision, then drag. Life, fade, dissolve, colour and size ramps run
 * over {@code age / life}. Sprites come from the type's sprite set (a flipbook over the life, a
 * loop, or one variant's strip) or from a terrain sprite.</p>
 *
 * <p>The public fields are free per-particle state for motion callbacks ({@code speed, angle,
 * aux, omega}, the heading {@code hx/hy/hz}, {@code relY}, {@code radiusAdd/radiusAddVel},
 * {@code wrap, flag}); {@code drag}, {@code grav} and {@code sizeMul} are read every tick, and
 * {@code blocked} holds the axes the last move was stopped on (1 x, 2 y, 4 z).</p>
 */
@OnlyIn(Dist.CLIENT)
public class FxParticle extends Particle {

    /** CUTOUT draws on the opaque (alpha-tested) sheet, SOFT on the translucent one. */
    public enum Blend {
        CUTOUT, SOFT
    }

    /**
     * BILLBOARD faces the camera, FLAT lies level (turned by {@link #yaw}), STRETCH lies along its
     * travel. {@link #oriented} overrides all three with a fixed plane.
     */
    public enum Shape {
        BILLBOARD, FLAT, STRETCH
    }

    /** Per-tick behaviour replacing the default integration. */
    @FunctionalInterface
    public interface Motion {
        void step(FxParticle p);
    }

    private static final int FULL_BRIGHT = 0xF000F0;

    // ---- free state for motion callbacks ----
    public double speed, angle, aux, omega, hx, hy, hz, relY, radiusAdd, radiusAddVel;
    /** Velocity kept per tick (1 = none lost) and downward acceleration per tick. */
    public double drag = 1.0, grav;
    public int wrap, flag, blocked;
    /** Extra scale on the drawn size, set by motion callbacks. */
    public float sizeMul = 1.0f;

    private final SpriteSet sprites;
    private final int frames;
    private int variantOffset, setSize;
    private int loopTicks, loopFrames;
    private TextureAtlasSprite terrain;
    private float regionU0 = 0f, regionV0 = 0f, region = 1f;

    private Blend blend = Blend.SOFT;
    private Shape shape = Shape.BILLBOARD;
    private Vec3 planeU, planeV;
    private float aspect = 1f, yaw, stretchLen = 1f, stretchWidth = 1f;
    private boolean flip, cube;
    private float spin;

    private float size0 = 0.1f, size1 = 0.1f;
    private float[] color0 = {1f, 1f, 1f}, color1 = {1f, 1f, 1f};
    private float fadeIn, fadeOut, dissolveFrom = 1f, twinkle, intensity = 1f, twinkleNow = 1f;
    private boolean emissive;
    private int minLight, fluidView = 2;

    /** 0 no block collision; otherwise the half-size of the collision box. */
    private float collideR;
    private boolean groundFriction;

    private int delay;
    private Motion motion;
    private boolean spawned;

    private int trailMax;
    private final ArrayDeque<double[]> trail = new ArrayDeque<>();

    /**
     * @param sprites the type's sprite set, or null when the texture comes from {@link #terrain}
     * @param frames  frames in one strip of the set (1 for a single static sprite)
     */
    public FxParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, int frames) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.frames = Math.max(1, frames);
        this.setSize = this.frames;
        this.lifetime = 20;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    // =====================================================================
    // BUILDER
    // =====================================================================

    public FxParticle velocity(double vx, double vy, double vz) {
        setVel(vx, vy, vz);
        return this;
    }

    /** Drag is the share of velocity kept each tick; grav is subtracted from vy each tick (negative rises). */
    public FxParticle physics(double drag, double grav) {
        this.drag = drag;
        this.grav = grav;
        return this;
    }

    /** Size at birth and at death, as the half-extent of the quad; it ramps linearly between. */
    public FxParticle size(float start, float end) {
        this.size0 = start;
        this.size1 = end;
        return this;
    }

    public FxParticle life(int ticks) {
        this.lifetime = Math.max(1, ticks);
        return this;
    }

    public FxParticle color(float r, float g, float b) {
        return color(r, g, b, r, g, b);
    }

    /** Colour at birth, ramping to the second colour at death. */
    public FxParticle color(float r0, float g0, float b0, float r1, float g1, float b1) {
        this.color0 = new float[] {r0, g0, b0};
        this.color1 = new float[] {r1, g1, b1};
        return this;
    }

    /** Shares of the life spent fading in at the start and out at the end. */
    public FxParticle fade(float in, float out) {
        this.fadeIn = in;
        this.fadeOut = out;
        return this;
    }

    /** Random per-tick flicker: alpha drops by up to this share. */
    public FxParticle twinkle(float amount) {
        this.twinkle = amount;
        return this;
    }

    /** Drawn full bright whatever the light at its position. */
    public FxParticle emissive(boolean on) {
        this.emissive = on;
        return this;
    }

    /** Overall alpha. */
    public FxParticle intensity(float alpha) {
        this.intensity = alpha;
        return this;
    }

    /** The block light it is drawn with never falls below this level (0..15). */
    public FxParticle minLight(int level) {
        this.minLight = Mth.clamp(level, 0, 15);
        return this;
    }

    public FxParticle blend(Blend blend) {
        this.blend = blend;
        return this;
    }

    public FxParticle shape(Shape shape) {
        this.shape = shape;
        return this;
    }

    /** Keeps the last {@code points} positions (one per tick plus any {@link #trailPoint}s) and draws a ribbon through them. */
    public FxParticle trail(int points) {
        this.trailMax = Math.max(0, points);
        resetTrail();
        return this;
    }

    /** Frames are taken from sprite {@code offset} on, in a set of {@code setSize} sprites. */
    public FxParticle variant(int offset, int setSize) {
        this.variantOffset = offset;
        this.setSize = Math.max(1, setSize);
        return this;
    }

    /** Cycles the first {@code frames} frames, {@code ticksPerFrame} ticks each, instead of playing the strip once over the life. */
    public FxParticle loop(int ticksPerFrame, int frames) {
        this.loopTicks = Math.max(1, ticksPerFrame);
        this.loopFrames = Math.max(1, frames);
        return this;
    }

    /** From this share of the life on it dissolves away (1 = never). */
    public FxParticle dissolveFrom(float t) {
        this.dissolveFrom = t;
        return this;
    }

    /** Mirrors the sprite horizontally. */
    public FxParticle flip(boolean flip) {
        this.flip = flip;
        return this;
    }

    /** Turn of a FLAT quad about the vertical, in radians. */
    public FxParticle yaw(float radians) {
        this.yaw = radians;
        return this;
    }

    /** STRETCH proportions: length and width as multiples of the size. */
    public FxParticle stretch(float length, float width) {
        this.stretchLen = length;
        this.stretchWidth = width;
        return this;
    }

    /** Lies in the plane spanned by u (width) and v (height); aspect scales the extent along v. */
    public FxParticle oriented(Vec3 u, Vec3 v, float aspect) {
        this.planeU = u;
        this.planeV = v;
        this.aspect = aspect;
        return this;
    }

    /** Collides with blocks through a box of half-size {@code radius}, sliding along what it touches. */
    public FxParticle slideCollide(float radius) {
        this.collideR = Math.max(0.001f, radius);
        this.groundFriction = false;
        updateBox();
        return this;
    }

    /** Collides with blocks through a box of its own size, stopping and rubbing on the ground like block debris. */
    public FxParticle collide() {
        this.collideR = Math.max(0.01f, Math.max(size0, size1) * 0.5f);
        this.groundFriction = true;
        updateBox();
        return this;
    }

    /** Stays hidden and still for this many ticks before its life starts. */
    public FxParticle delay(int ticks) {
        this.delay = Math.max(0, ticks);
        return this;
    }

    /** Draws this (block or item) sprite instead of the sprite set. */
    public FxParticle terrain(TextureAtlasSprite sprite) {
        this.terrain = sprite;
        return this;
    }

    /** Uses a random square of this share of the sprite's side, like a chip broken off it. */
    public FxParticle subRegion(float share) {
        this.region = Mth.clamp(share, 0.01f, 1f);
        this.regionU0 = level.random.nextFloat() * (1f - region);
        this.regionV0 = level.random.nextFloat() * (1f - region);
        return this;
    }

    /** Drawn as a little cube tumbling at {@code spin} radians per tick. */
    public FxParticle cube(float spin) {
        this.cube = true;
        this.spin = spin;
        return this;
    }

    /** How it shows while it sits in a fluid: 2 whole, 1 at half alpha, 0 hidden. */
    public FxParticle fluidView(int level) {
        this.fluidView = level;
        return this;
    }

    /** Starts it a share of one tick's travel ahead, so motes spawned together are staggered along their path. */
    public FxParticle prime(float lead) {
        setPos(x + xd * lead, y + yd * lead, z + zd * lead);
        settle();
        return this;
    }

    /** Replaces the default integration; the callback moves the particle itself. */
    public FxParticle motion(Motion motion) {
        this.motion = motion;
        return this;
    }

    /** Makes the current position the previous one too, so the first frame draws no jump, and restarts the trail there. */
    public FxParticle settle() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        resetTrail();
        return this;
    }

    /** Hands it to the client particle engine (once). */
    public FxParticle spawn() {
        if (!spawned) {
            spawned = true;
            Minecraft.getInstance().particleEngine.add(this);
        }
        return this;
    }

    // =====================================================================
    // RUNTIME
    // =====================================================================

    /** Dies within {@code ticks} from now, unless its life ends sooner. */
    public void expireSoon(int ticks) {
        lifetime = Math.min(lifetime, age + Math.max(0, ticks));
    }

    /** Moves it straight to a point, without collision; the step counts as its travel. */
    public void place(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void push(double dx, double dy, double dz) {
        xd += dx;
        yd += dy;
        zd += dz;
    }

    public void setVel(double vx, double vy, double vz) {
        xd = vx;
        yd = vy;
        zd = vz;
    }

    /** Stops a tumbling cube. */
    public void stopSpin() {
        spin = 0f;
        oRoll = roll;
    }

    /** Adds a point to the trail between ticks, for a smooth stroke. */
    public void trailPoint(double x, double y, double z) {
        if (trailMax <= 0)
            return;
        trail.addLast(new double[] {x, y, z});
        while (trail.size() > trailMax)
            trail.removeFirst();
    }

    /** One step of the default physics: gravity, the move (with collision if set), then drag. */
    public void integrate() {
        yd -= grav;
        move(xd, yd, zd);
        xd *= drag;
        yd *= drag;
        zd *= drag;
    }

    public double vx() {
        return xd;
    }

    public double vy() {
        return yd;
    }

    public double vz() {
        return zd;
    }

    public double px() {
        return x;
    }

    public double py() {
        return y;
    }

    public double pz() {
        return z;
    }

    public int age() {
        return age;
    }

    public int life() {
        return lifetime;
    }

    /** How far it moved this tick. */
    public Vec3 lastStep() {
        return new Vec3(x - xo, y - yo, z - zo);
    }

    @Override
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        updateBox();
    }

    /** Moves by (dx, dy, dz), stopped by block collision shapes when collision is on. */
    @Override
    public void move(double dx, double dy, double dz) {
        blocked = 0;
        if (collideR <= 0f) {
            setPos(x + dx, y + dy, z + dz);
            return;
        }
        AABB box = box(x, y, z);
        double my = clip(box, 1, dy);
        box = box.move(0, my, 0);
        double mx = clip(box, 0, dx);
        box = box.move(mx, 0, 0);
        double mz = clip(box, 2, dz);
        if (mx != dx) {
            blocked |= 1;
            xd = 0;
        }
        if (my != dy) {
            blocked |= 2;
            yd = 0;
        }
        if (mz != dz) {
            blocked |= 4;
            zd = 0;
        }
        onGround = dy < 0 && my != dy;
        if (onGround && groundFriction) {
            xd *= 0.7;
            zd *= 0.7;
        }
        setPos(x + mx, y + my, z + mz);
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        if (FxClock.frozen())
            return;
        if (delay > 0) {
            delay--;
            return;
        }
        age++;
        blocked = 0;
        roll += spin;
        twinkleNow = twinkle > 0 ? 1f - twinkle * level.random.nextFloat() : 1f;
        if (motion != null)
            motion.step(this);
        else
            integrate();
        if (!isAlive())
            return;
        trailPoint(x, y, z);
        if (age >= lifetime)
            remove();
    }

    // =====================================================================
    // DRAWING
    // =====================================================================

    @Override
    public ParticleRenderType getRenderType() {
        if (terrain != null)
            return ParticleRenderType.TERRAIN_SHEET;
        return blend == Blend.CUTOUT ? ParticleRenderType.PARTICLE_SHEET_OPAQUE
                : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        if (emissive)
            return FULL_BRIGHT;
        int packed = super.getLightColor(partialTick);
        int block = Math.max((packed & 0xFFFF) >> 4, minLight);
        int sky = packed >> 20 & 0xF;
        return block << 4 | sky << 20;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        if (delay > 0)
            return;
        TextureAtlasSprite sprite = sprite();
        if (sprite == null)
            return;
        float pt = FxClock.pt(partialTick);
        float t = Mth.clamp((age - 1 + pt) / lifetime, 0f, 1f);
        float a = intensity * fadeAlpha(t) * twinkleNow;
        if (dissolveFrom < 1f && t > dissolveFrom)
            a *= 1f - (t - dissolveFrom) / (1f - dissolveFrom);
        if (fluidView < 2 && !level.getFluidState(BlockPos.containing(x, y, z)).isEmpty())
            a *= fluidView / 2f;
        if (a <= 0.003f)
            return;
        float r = Mth.lerp(t, color0[0], color1[0]);
        float g = Mth.lerp(t, color0[1], color1[1]);
        float b = Mth.lerp(t, color0[2], color1[2]);
        float s = Mth.lerp(t, size0, size1) * sizeMul;
        int light = getLightColor(pt);

        float u0 = sprite.getU(regionU0), u1 = sprite.getU(regionU0 + region);
        float v0 = sprite.getV(regionV0), v1 = sprite.getV(regionV0 + region);
        if (flip) {
            float k = u0;
            u0 = u1;
            u1 = k;
        }
        Vec3 cam = camera.getPosition();
        Vector3f c = new Vector3f((float) (Mth.lerp(pt, xo, x) - cam.x), (float) (Mth.lerp(pt, yo, y) - cam.y),
                (float) (Mth.lerp(pt, zo, z) - cam.z));
        Quad q = new Quad(buffer, u0, u1, v0, v1, r, g, b, a, light);

        if (trailMax > 0)
            renderTrail(q, camera, cam, s);
        if (cube) {
            renderCube(q, c, s, Mth.lerp(pt, oRoll, roll));
            return;
        }
        if (planeU != null) {
            q.draw(c, vec(planeU).mul(s), vec(planeV).mul(s * aspect));
            return;
        }
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
        switch (shape) {
            case FLAT -> q.draw(c, new Vector3f(Mth.cos(yaw) * s, 0, Mth.sin(yaw) * s),
                    new Vector3f(-Mth.sin(yaw) * s, 0, Mth.cos(yaw) * s));
            case STRETCH -> {
                Vector3f dir = new Vector3f((float) (x - xo), (float) (y - yo), (float) (z - zo));
                if (dir.lengthSquared() < 1e-10f)
                    dir.set((float) xd, (float) yd, (float) zd);
                if (dir.lengthSquared() < 1e-10f) {
                    q.draw(c, new Vector3f(left).mul(-s), new Vector3f(up).mul(s));
                    break;
                }
                float half = s * stretchLen + dir.length() * 0.5f;
                dir.normalize();
                Vector3f side = new Vector3f(dir).cross(c);
                if (side.lengthSquared() < 1e-10f)
                    side.set(left);
                side.normalize().mul(s * stretchWidth);
                q.draw(c, side, dir.mul(half));
            }
            default -> q.draw(c, new Vector3f(left).mul(-s), new Vector3f(up).mul(s));
        }
    }

    private TextureAtlasSprite sprite() {
        if (terrain != null)
            return terrain;
        if (sprites == null)
            return null;
        int f;
        if (loopFrames > 0)
            f = (age / loopTicks) % loopFrames;
        else
            f = Math.min(frames - 1, age * frames / Math.max(1, lifetime));
        return sprites.get(variantOffset + f, Math.max(1, setSize - 1));
    }

    private float fadeAlpha(float t) {
        float k = 1f;
        if (fadeIn > 0f && t < fadeIn)
            k = t / fadeIn;
        if (fadeOut > 0f && t > 1f - fadeOut)
            k = Math.min(k, (1f - t) / fadeOut);
        return Mth.clamp(k, 0f, 1f);
    }

    /** A camera-facing strip through the trail points, tapering toward the oldest. */
    private void renderTrail(Quad q, Camera camera, Vec3 cam, float width) {
        int n = trail.size();
        if (n < 2)
            return;
        Vector3f[] pts = new Vector3f[n];
        int i = 0;
        for (double[] p : trail) {
            pts[i++] = new Vector3f((float) (p[0] - cam.x), (float) (p[1] - cam.y), (float) (p[2] - cam.z));
        }
        for (i = 0; i < n - 1; i++) {
            Vector3f a = pts[i], b = pts[i + 1];
            Vector3f seg = new Vector3f(b).sub(a);
            if (seg.lengthSquared() < 1e-10f)
                continue;
            Vector3f mid = new Vector3f(a).add(b).mul(0.5f);
            Vector3f side = new Vector3f(seg).cross(mid);
            if (side.lengthSquared() < 1e-10f)
                side.set(camera.getUpVector());
            float w = width * (i + 1f) / (n - 1f);
            side.normalize().mul(w);
            q.draw(mid, side, seg.mul(0.5f));
        }
    }

    private void renderCube(Quad q, Vector3f c, float s, float rollNow) {
        Quaternionf rot = new Quaternionf().rotateY(rollNow).rotateX(rollNow * 0.7f);
        Vector3f ax = rot.transform(new Vector3f(s, 0, 0));
        Vector3f ay = rot.transform(new Vector3f(0, s, 0));
        Vector3f az = rot.transform(new Vector3f(0, 0, s));
        q.draw(new Vector3f(c).add(ax), az, ay);
        q.draw(new Vector3f(c).sub(ax), new Vector3f(az).negate(), ay);
        q.draw(new Vector3f(c).add(ay), ax, az);
        q.draw(new Vector3f(c).sub(ay), ax, new Vector3f(az).negate());
        q.draw(new Vector3f(c).add(az), new Vector3f(ax).negate(), ay);
        q.draw(new Vector3f(c).sub(az), ax, ay);
    }

    private static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /** One textured, coloured quad: centre c, half-extents a (u across) and b (v up). */
    private record Quad(VertexConsumer buf, float u0, float u1, float v0, float v1, float r, float g, float b,
            float a, int light) {
        void draw(Vector3f c, Vector3f ha, Vector3f hb) {
            vertex(c.x - ha.x - hb.x, c.y - ha.y - hb.y, c.z - ha.z - hb.z, u0, v1);
            vertex(c.x - ha.x + hb.x, c.y - ha.y + hb.y, c.z - ha.z + hb.z, u0, v0);
            vertex(c.x + ha.x + hb.x, c.y + ha.y + hb.y, c.z + ha.z + hb.z, u1, v0);
            vertex(c.x + ha.x - hb.x, c.y + ha.y - hb.y, c.z + ha.z - hb.z, u1, v1);
        }

        private void vertex(float x, float y, float z, float u, float v) {
            buf.addVertex(x, y, z).setUv(u, v).setColor(r, g, b, a).setLight(light);
        }
    }

    // =====================================================================
    // COLLISION
    // =====================================================================

    private AABB box(double x, double y, double z) {
        double h = collideR > 0f ? collideR : 0.1;
        return new AABB(x - h, y - h, z - h, x + h, y + h, z + h);
    }

    private void updateBox() {
        setBoundingBox(box(x, y, z));
    }

    private void resetTrail() {
        trail.clear();
        if (trailMax > 0)
            trail.addLast(new double[] {x, y, z});
    }

    /** How far the box may move by d along the axis (0 x, 1 y, 2 z) before a block's collision shape stops it. */
    private double clip(AABB box, int axis, double d) {
        if (d == 0)
            return 0;
        AABB swept = box.expandTowards(axis == 0 ? d : 0, axis == 1 ? d : 0, axis == 2 ? d : 0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(swept.minX); bx <= Mth.floor(swept.maxX); bx++)
            for (int by = Mth.floor(swept.minY) - 1; by <= Mth.floor(swept.maxY); by++)
                for (int bz = Mth.floor(swept.minZ); bz <= Mth.floor(swept.maxZ); bz++) {
                    pos.set(bx, by, bz);
                    BlockState st = level.getBlockState(pos);
                    if (st.isAir())
                        continue;
                    VoxelShape shape = st.getCollisionShape(level, pos);
                    if (shape.isEmpty())
                        continue;
                    for (AABB part : shape.toAabbs())
                        d = clipAgainst(box, part.move(bx, by, bz), axis, d);
                }
        return d;
    }

    private static double clipAgainst(AABB box, AABB solid, int axis, double d) {
        final double eps = 1e-7;
        double[] bMin = {box.minX, box.minY, box.minZ}, bMax = {box.maxX, box.maxY, box.maxZ};
        double[] sMin = {solid.minX, solid.minY, solid.minZ}, sMax = {solid.maxX, solid.maxY, solid.maxZ};
        for (int o = 0; o < 3; o++) {
            if (o != axis && (bMax[o] <= sMin[o] + eps || bMin[o] >= sMax[o] - eps))
                return d; // no overlap across this axis: cannot be hit
        }
        if (d > 0 && bMax[axis] <= sMin[axis] + eps)
            return Math.min(d, Math.max(0, sMin[axis] - bMax[axis]));
        if (d < 0 && bMin[axis] >= sMax[axis] - eps)
            return Math.max(d, Math.min(0, sMax[axis] - bMin[axis]));
        return d; // already inside: let it move out
    }
}

package net.mcreator.u.tailor.client;

import java.lang.reflect.Method;

import net.mcreator.u.UMod;
import net.mcreator.u.tailor.CuttingTableBlock;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Leans a player over a cutting table: camera down onto the surface.
 * Everything here is client-only and presentation-only.
 *
 * <ul>
 *   <li>The camera view is forced to first person while viewing and restored
 *       on exit.</li>
 *   <li>The overhead camera reflects protected {@link Camera#setPosition}. If
 *       that reflection ever fails we log once and give up on the camera only.
 *       The lookup is by name, so a rename degrades us instead of crashing.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class TableView {
    private static final float FOV = 70f;
    private static final float SPEED = 0.1f;     // per tick, either way

    /** Height of the UI's own menu strip, above the board. */
    public static final int STRIP_H = 96;

    private static BlockPos pos;                 // main block of the table being viewed
    private static boolean active;
    /**
     * t stays within [0, 1].
     */
    private static float t = 0f;                 // 0 = standing, 1 = leaning
    private static float prevT = 0f;
    /**
     * null means no view is saved, so the next open saves the current one.
     */
    private static CameraType savedCam;          // the view to put back on exit

    private TableView() { }

    /** Spot currently under the cursor, or -1. Cleared as soon as the view closes. */
    private static int hoverSpot = -1;
    private static boolean hoverOut;

    // Camera positioning is a protected implementation detail. Resolving it
    // lazily and by name means a rename degrades the camera, never the mod.
    private static Method camSetPos;
    private static boolean camFailed;

    // View-projection for the frame being rendered, captured from the same
    // matrices the camera uses. null while standing.
    private static Matrix4f viewProj;
    private static Vec3 frameCam;

    // ---- lifecycle --------------------------------------------------------

    /** Start leaning over the table at {@code main}; the lean restarts from
     *  standing when the table changes. */
    static void open(BlockPos main) {
        Minecraft mc = Minecraft.getInstance();
        // Moving to a different table restarts the lean from standing. Reopening the same table
        // mid-exit resumes from the current t.
        if (pos == null || !pos.equals(main)) { prevT = 0f; t = 0f; }
        pos = main;
        active = true;
        // The view is saved only when none is held. Reopening during the exit animation must not
        // overwrite it with the forced first person.
        if (savedCam == null) {
            savedCam = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    /** Stand the player back up. Returns immediately; {@link #tick} smooths
     *  the way down, and pick() returns null from here on. */
    static void close() {
        active = false;
        // Clearing the hover state here means nothing is hovered while the view walks back.
        hoverSpot = -1;
        hoverOut = false;
    }

    /** Whether the table at {@code main} is being viewed (including the
     *  walk-back after a close). */
    public static boolean viewing(BlockPos main) {
        // This is true during the exit animation too, until t returns to 0.
        return pos != null && t > 0f && pos.equals(main);
    }

    /** Whether any table is being viewed, including the exit animation. */
    public static boolean leaning() {
        return pos != null;
    }

    /** Board coordinates are only honest once the camera has landed; during the
     *  glide the board re-projects under the cursor. */
    static boolean ready() {
        // This is false during the exit animation, because it requires active.
        return active && t >= 1f && viewProj != null;
    }

    /** Hovered spot, or -1. */
    public static int hoverSpot() {
        return hoverSpot;
    }

    /** Whether the hovered spot reads as "outside". */
    public static boolean hoverOut() {
        return hoverOut;
    }

    /** Written as the cursor moves. */
    static void hover(int spot, boolean out) {
        hoverSpot = spot;
        hoverOut = out;
    }

    // ---- per-tick ---------------------------------------------------------

    /** Runs for as long as pos is set, not just while active - otherwise the
     *  exit animation would freeze mid-lean. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        // prevT is updated even once pos is null, so interpolation never starts from a stale
        // value.
        prevT = t;
        if (pos == null) return;

        // SPEED 0.1 takes 10 ticks each way, and t stays clamped to [0, 1].
        t = active ? Math.min(1f, t + SPEED) : Math.max(0f, t - SPEED);

        Minecraft mc = Minecraft.getInstance();
        // The saved view is restored only when the exit animation has fully finished.
        if (!active && t <= 0f) {
            pos = null;
            viewProj = null;
            if (savedCam != null) mc.options.setCameraType(savedCam);
            savedCam = null;
            return;
        }

        // Exit when the table block goes away.
        if (active && mc.level != null
            && !(mc.level.getBlockState(pos).getBlock() instanceof CuttingTableBlock)) {
            active = false;
        }
    }

    private static float eased(float pt) {
        float x = Mth.lerp(pt, prevT, t);
        // This is smoothstep. x = 0.25 gives 0.15625, and x = 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }

    // ---- layout -----------------------------------------------------------

    private static double gw() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }
    private static double gh() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    /** GUI pixels per board block: fits the 2-block board beside the menu strip,
     *  never below 30. */
    static double ppb() {
        // Example: a 480x270 GUI gives min(220.8, 81), so ppb is 81.
        return Math.max(30.0, Math.min(gw() * 0.92 / 2.0, (gh() - STRIP_H - 12) / 2.0));
    }

    /** Where the 2-block board column starts (its top edge). */
    static double tableTopY() {
        // The margin above the board is half of what remains after the board and the strip.
        // Example: (270 - 162 - 96) / 2 = 6.
        return (gh() - 2.0 * ppb() - STRIP_H) / 2.0;
    }

    /** The board's front edge on screen. */
    public static int frontY() {
        return (int) Math.round(tableTopY() + 2.0 * ppb());
    }

    /** The board's left/right edges - the board spans the whole 2 blocks. */
    public static int tableLeftX()  { return (int) Math.round(gw() / 2.0 - ppb()); }
    public static int tableRightX() { return (int) Math.round(gw() / 2.0 + ppb()); }

    // ---- coordinate transforms --------------------------------------------

    private static Direction facing() {
        Minecraft mc = Minecraft.getInstance();
        BlockState s = mc.level != null && pos != null ? mc.level.getBlockState(pos) : null;
        return s != null && s.hasProperty(CuttingTableBlock.FACING)
            ? s.getValue(CuttingTableBlock.FACING) : Direction.NORTH;
    }

    /** How many quarter-turns the facing is away from north. */
    private static int turns(Direction f) {
        return switch (f) {
            case SOUTH -> 2;
            case EAST -> 1;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** Board-local (16 = one block) -> world point. */
    static Vec3 toWorld(float lx, float ly, float lz) {
        double x = lx / 16.0;
        double z = lz / 16.0;
        // Each quarter-turn maps (x, z) -> (1 - z, x) inside the unit footprint. With one turn
        // (EAST), local (0, 0) becomes (1, 0).
        for (int q = 0, n = turns(facing()); q < n; q++) {
            double nx = 1.0 - z;
            double nz = x;
            x = nx;
            z = nz;
        }
        return new Vec3(pos.getX() + x, pos.getY() + ly / 16.0, pos.getZ() + z);
    }

    /** Inverse for the cursor: world x/z -> board-local x/z. */
    static float[] toLocal(double wx, double wz) {
        double x = wx - pos.getX();
        double z = wz - pos.getZ();
        // This inverts the rotation in toWorld: (x, z) -> (z, 1 - x) undoes (x, z) -> (1 - z, x).
        // Applying both returns the original point.
        for (int q = 0, n = turns(facing()); q < n; q++) {
            double nx = z;
            double nz = 1.0 - x;
            x = nx;
            z = nz;
        }
        return new float[] { (float) (x * 16.0), (float) (z * 16.0) };
    }

    private static float targetYaw() {
        return facing().getOpposite().toYRot();
    }

    // ---- camera positioning ----------------------------------------------

    /** Horizontal forward at the target yaw (MC yaw: 0 = +Z, increasing to -X). */
    private static Vec3 forward() {
        float y = targetYaw() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(y), 0, Mth.cos(y));
    }

    /**
     * Overhead eye position: high enough above the board's top face that one
     * block spans {@link #ppb()} GUI pixels at the fixed FOV.
     */
    private static Vec3 target() {
        double ppb = ppb();
        // At vertical FOV 70, gh/ppb blocks must fill the screen height. Example: gh 270, ppb 81
        // gives d = 135 / (81 * tan 35°), about 2.38 blocks above the top face.
        double d = (gh() / 2.0) / (ppb * Math.tan(Math.toRadians(FOV / 2.0)));
        // Slide along the view axis so the board's centre lands where the
        // layout puts it on screen, not at the screen centre.
        double centreY = tableTopY() + ppb;
        // Example: tableTopY 6, ppb 81, so centreY = 87 and shift = (135 - 87) / 81, about 0.59
        // blocks along the forward axis.
        double shift = (gh() / 2.0 - centreY) / ppb;
        return toWorld(0f, 16f, 16f).add(0, d, 0).subtract(forward().scale(shift));
    }

    /**
     * Cursor -> board-local top-face point, by unprojecting with the camera's own
     * matrices (captured per frame). Gated on {@link #ready()} - mid-glide the
     * board is still re-projecting under the cursor.
     */
    static float[] pick(double gx, double gy) {
        if (!ready() || pos == null) return null;

        // Converts GUI pixels to normalized device coordinates. GUI y grows downward, so it is
        // flipped.
        double nx = 2.0 * gx / gw() - 1.0;
        double ny = 1.0 - 2.0 * gy / gh();
        Matrix4f inv = new Matrix4f(viewProj).invert();
        // GL clip depth is [-1, 1]: near and far ends of the cursor ray.
        Vector3f a = inv.transformProject(new Vector3f((float) nx, (float) ny, -1f));
        Vector3f b = inv.transformProject(new Vector3f((float) nx, (float) ny, 1f));

        // The captured matrices are camera-relative, so the plane height is taken relative to
        // frameCam and frameCam is added back to the hit point.
        double plane = pos.getY() + 1.0 - frameCam.y;
        double dy = b.y - a.y;
        // Guards the division below.
        if (Math.abs(dy) < 1e-6) return null;     // cursor ray runs along the board
        double k = (plane - a.y) / dy;
        return toLocal(frameCam.x + a.x + (b.x - a.x) * k,
                       frameCam.z + a.z + (b.z - a.z) * k);
    }

    /** Board-local top-face point -> GUI coordinates; off-screen (-999) when
     *  behind the camera or before the first captured frame. */
    static float[] project(float lx, float lz) {
        // -999 places the point off-screen.
        if (viewProj == null || frameCam == null) return new float[] { -999f, -999f };

        Vec3 w = toWorld(lx, 16f, lz).subtract(frameCam);
        Vector4f v = viewProj.transform(new Vector4f((float) w.x, (float) w.y, (float) w.z, 1f));
        // A w of 0 or less means the point is at or behind the camera plane.
        if (v.w <= 0f) return new float[] { -999f, -999f };
        return new float[] {
            (float) ((v.x / v.w + 1f) / 2f * gw()),
            (float) ((1f - v.y / v.w) / 2f * gh())
        };
    }

    /** Captures the frame's view-projection and camera position for pick/project. */
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent e) {
        // Capturing at a single stage records the matrices once per frame.
        if (pos == null || e.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;
        viewProj = new Matrix4f(e.getProjectionMatrix()).mul(e.getModelViewMatrix());
        frameCam = e.getCamera().getPosition();
    }

    /** Eased camera position and angles between the player's eye and the
     *  overhead view: {x, y, z, yaw, pitch}, or null when not leaning. */
    public static double[] override(Vec3 eye, float yaw, float pitch, float pt) {
        // Both t and prevT are checked, so the frame in which t first reaches 0 still interpolates
        // from prevT.
        if (pos == null || (t <= 0f && prevT <= 0f) || Minecraft.getInstance().level == null) return null;

        float k = eased(pt);
        Vec3 to = target();
        Vec3 p = eye.lerp(to, k);
        // A small arc upward mid-glide.
        double lift = Math.sin(k * Math.PI) * 0.35;
        // Pitch 90 looks straight down.
        return new double[] { p.x, p.y + lift, p.z, Mth.rotLerp(k, yaw, targetYaw()), Mth.lerp(k, pitch, 90f) };
    }

    /**
     * LOWEST priority runs after other handlers, so their angles are where the lerp starts and
     * these values are applied last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (pos == null || (t <= 0f && prevT <= 0f) || camFailed) return;

        float k = eased((float) e.getPartialTick());
        e.setRoll(Mth.lerp(k, e.getRoll(), 0f));
        // The position is forced only once the glide has fully landed. Before that the player's
        // own eye position is used.
        if (k >= 1f) {
            e.setYaw(targetYaw());
            e.setPitch(90f);
            try {
                // The method lookup is cached after the first success.
                if (camSetPos == null) {
                    camSetPos = Camera.class.getDeclaredMethod("setPosition", Vec3.class);
                    camSetPos.setAccessible(true);
                }
                camSetPos.invoke(e.getCamera(), target());
            } catch (ReflectiveOperationException | RuntimeException ex) {
                UMod.LOGGER.warn("Cutting table camera disabled: {}", ex.toString());
                camFailed = true;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov e) {
        if (pos == null || (t <= 0f && prevT <= 0f)) return;
        e.setFOV(Mth.lerp(eased((float) e.getPartialTick()), e.getFOV(), FOV));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hands(RenderHandEvent e) {
        if (pos != null && t > 0f) e.setCanceled(true); // no held item over the table
    }

    /** Hides the local player's body while leaning, leaving head and hat parts
     *  visible at normal scale. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void body(RenderPlayerEvent.Pre e) {
        if (pos == null || t <= 0f || e.getEntity() != Minecraft.getInstance().player) return;

        e.setCanceled(true);
        PlayerModel<AbstractClientPlayer> m = e.getRenderer().getModel();
        for (ModelPart part : new ModelPart[] { m.head, m.hat }) {
            part.visible = true;
            part.zScale = 1f;
            part.yScale = 1f;
            part.xScale = 1f;
        }
    }

    @SubscribeEvent
    public static void outline(RenderHighlightEvent.Block e) {
        if (pos != null && t > 0f) e.setCanceled(true); // no selection box on the table
    }

    @SubscribeEvent
    public static void hud(RenderGuiLayerEvent.Pre e) {
        if (pos != null && t > 0f) e.setCanceled(true); // no HUD layers while leaning
    }
}

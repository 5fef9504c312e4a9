package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

    /**
     * Insertion order is kept, so growths tick and draw in the order they were added. Shots and
     * poses use plain hash maps, where order does not matter.
     */
    private static final Map<Integer, Growth> GROWTHS = new LinkedHashMap<>();
    private static final Map<Integer, Shot> SHOTS = new HashMap<>();
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    private static final RandomSource RND = RandomSource.create();

    // Fin local (tiempo de juego) por id de crecimiento: al vencer, el
    // crecimiento vuelve al estado 0 y la entrada se olvida.
    private static final Map<Integer, Long> LOCAL_END = new HashMap<>();

    /** Proyectil de fuego: cuerpo a máxima luminosidad + humo y ascuas. */
    static final class Shot {
        /**
         * p* hold the previous tick's position. Rendering and ember trails interpolate between p*
         * and the current position.
         */
        double x, y, z, px, py, pz, vx, vy, vz;
        int age;

        Shot(Vec3 p, Vec3 v) {
            this.x = this.px = p.x;
            this.y = this.py = p.y;
            this.z = this.pz = p.z;
            this.vx = v.x;
            this.vy = v.y;
            this.vz = v.z;
        }
    }

    /// Mueve los proyectiles; al golpear un bloque estallan sobre el punto de
    /// impacto y desaparecen. Caducan a los 42 ticks.
    private static void tickShots(ClientLevel level) {
        Iterator<Shot> it = SHOTS.values().iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // The previous position is saved before the age check and the move, so the trail and
            // the interpolation always span exactly the last step.
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            // Age is raised before the check, so a shot makes at most 42 moves before it is
            // dropped.
            if (++s.age > 42) {
                it.remove();
                continue;
            }
            Vec3 a = new Vec3(s.x, s.y, s.z);
            Vec3 b = new Vec3(s.x + s.vx, s.y + s.vy, s.z + s.vz);
            // Clipping the whole step from a to b stops fast shots from passing through thin
            // blocks. Fluid.ANY means a water or lava surface also counts as a hit.
            BlockHitResult hr = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, CollisionContext.empty()));
            if (hr.getType() == HitResult.Type.BLOCK) {
                // With power 0 the burst gives a 0.25 flash, 6 sparks, 3 ash bits and 0.2 smoke.
                hitBurst(level, hr.getLocation(), new Vec3(s.vx, s.vy, s.vz), 0.0F);
                it.remove();
                continue;
            }
            s.x = b.x;
            s.y = b.y;
            s.z = b.z;
            // Gravity is applied after the move, so it bends the next step, not this one.
            s.vy -= 0.018; // leve arco de caída tipo proyectil
            for (int k = 0; k < 3; k++) {
                double u = RND.nextDouble();
                // Embers are scattered at random points along the segment just travelled, not only
                // at its end.
                Vec3 q = new Vec3(Mth.lerp(u, s.px, s.x), Mth.lerp(u, s.py, s.y), Mth.lerp(u, s.pz, s.z));
                ember(level, q, 0.01);
            }
            ash(level, new Vec3(s.px, s.py, s.pz), 0.0);
            if (s.age % 3 == 0) smoke(level, new Vec3(s.px, s.py, s.pz), 0.10F);
        }
    }

    /// Cuerpo del proyectil: caja orientada por la velocidad, solo en el
    /// material 2 y a máxima luminosidad.
    private static final float[] SHOT_UV = new float[12];
    private static final Vector3f SC = new Vector3f(), SA = new Vector3f(), SB = new Vector3f(),
            SL = new Vector3f();

    private static void drawShots(CamaraRig.Ctx ctx, Vec3 cam, float pt) {
        if (ctx.mat != 2) return;
        // glowK is saved and restored, so the forced 1.6 only applies to shots and never leaks
        // into later draws.
        float gk = ctx.glowK;
        ctx.glowK = 1.6F;
        for (Shot s : SHOTS.values()) {
            double x = Mth.lerp(pt, s.px, s.x), y = Mth.lerp(pt, s.py, s.y),
                    z = Mth.lerp(pt, s.pz, s.z);
            ctx.frame(x, y, z, cam.x, cam.y, cam.z, 0, 1);
            SL.set((float) s.vx, (float) s.vy, (float) s.vz).normalize();
            SA.set(SL).cross(0, 1, 0);
            // A near-vertical velocity makes the cross product with up almost zero. In that case
            // the X axis is used as the side vector.
            if (SA.lengthSquared() < 1.0e-4F) SA.set(1, 0, 0);
            SA.normalize();
            SB.set(SL).cross(SA).normalize();
            // The cross-section axes are scaled to 0.05 and the length axis to 0.35, giving a thin
            // box stretched along the flight direction.
            SA.mul(0.05F);
            SB.mul(0.05F);
            SL.mul(0.35F);
            // 0xF000F0 is the packed lightmap value for full block and sky light.
            CamaraRig.box(ctx, SC.set(0, 0, 0), SA, SB, SL, SHOT_UV, 0, 255, 0xF000F0);
        }
        ctx.glowK = gk;
    }

    // ======================= helpers de partícula =======================

    /// Estado del bloque bajo el punto; tierra si es aire.
    static BlockState groundState(ClientLevel level, Vec3 at) {
        // Sampling 0.3 below the point means a point resting on a surface reads the block it lies
        // on.
        BlockState st = level.getBlockState(BlockPos.containing(at.x, at.y - 0.3, at.z));
        return st.isAir() ? Blocks.DIRT.defaultBlockState() : st;
    }

    /// Y de superficie bajo (x,z) cerca de y (cima del bloque sólido más alto).
    static double groundY(ClientLevel level, double x, double y, double z) {
        // The scan runs from 5 blocks above down to 8 below, so the highest solid block with free
        // space above it wins. If none is found, y is returned unchanged.
        for (int dy = 5; dy >= -8; dy--) {
            BlockPos bp = BlockPos.containing(x, y + dy, z);
            if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()
                    && level.getBlockState(bp.above()).getCollisionShape(level, bp.above()).isEmpty()) {
                return bp.getY() + 1.0;
            }
        }
        return y;
    }

    static boolean dense(Vec3 at) {
        // Nothing spawns until Fx is ready. After that, spawning is random, with a chance taken
        // from Fx.density at this x/z.
        return Fx.ready() && RND.nextFloat() < Fx.density(at.x, at.z, 24.0, 72.0);
    }

    /// Trozo de tierra/piedra real que salta y cae con gravedad. A veces
    /// deja además una estela de polvo.
    static void dirt(ClientLevel level, Vec3 at, BlockState st, double spread, double up) {
        if (!dense(at)) return;
        Fx.chip(level, at.x, at.y, at.z, st)
                .velocity((RND.nextDouble() - 0.5) * spread, up * (0.5 + RND.nextDouble()), (RND.nextDouble() - 0.5) * spread)
                .physics(0.98, 0.04)
                .size(0.035F + RND.nextFloat() * 0.03F, 0.03F).life(25 + RND.nextInt(20))
                .collide().spawn();
        // About one chip in three also leaves a dust puff.
        if (RND.nextInt(3) == 0) dust(level, at, st);
    }

    /// Estela de polvo del color del terreno (ancha, corta, que se eleva y
    /// disipa con el drag).
    static void dust(ClientLevel level, Vec3 at, BlockState st) {
        float[] c = Fx.groundColor(level, BlockPos.containing(at.x, at.y - 0.3, at.z), st);
        float s = 0.18F + RND.nextFloat() * 0.15F;
        Fx.puff(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.05, 0.02 + RND.nextDouble() * 0.03, (RND.nextDouble() - 0.5) * 0.05)
                .physics(0.90, -0.001).size(s, s * 1.8F).life(18 + RND.nextInt(12))
                .color(c[0] * 0.8F, c[1] * 0.8F, c[2] * 0.8F).minLight(3).spawn();
    }

    /// Dirt despedido en una dirección concreta `n`.
    static void dirtN(ClientLevel level, Vec3 at, BlockState st, Vector3f n, double speed) {
        if (!dense(at)) return;
        // The launch speed is random, between 0.5 and 1.5 times the given speed.
        double v = speed * (0.5 + RND.nextDouble());
        Fx.chip(level, at.x, at.y, at.z, st)
                .velocity(n.x * v + (RND.nextDouble() - 0.5) * 0.12, n.y * v + (RND.nextDouble() - 0.5) * 0.12,
                        n.z * v + (RND.nextDouble() - 0.5) * 0.12)
                .physics(0.98, 0.04)
                .size(0.035F + RND.nextFloat() * 0.03F, 0.03F).life(25 + RND.nextInt(20))
                .collide().spawn();
        if (RND.nextInt(3) == 0) dust(level, at, st);
    }

    /// Ascua incandescente (pixel con emisión): gravedad negativa (flota
    /// hacia arriba salvo que se lance hacia abajo) y titileo.
    static void ember(ClientLevel level, Vec3 at, double vy) {
        if (!dense(at)) return;
        float k = 0.75F + RND.nextFloat() * 0.25F;
        Fx.pixel(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.03, vy * (0.4 + RND.nextDouble()), (RND.nextDouble() - 0.5) * 0.03)
                .physics(0.95, -0.0012).size(0.04F + RND.nextFloat() * 0.025F, 0.012F).life(16 + RND.nextInt(24))
                .color(1.0F, 0.72F * k, 0.30F * k, 0.55F, 0.08F, 0.02F).twinkle(0.55F).emissive(true)
                .fade(0.0F, 0.35F)
                .spawn();
    }

    /// Ceniza oscura que cae o se eleva (nunca blanca).
    static void ash(ClientLevel level, Vec3 at, double up) {
        if (!dense(at)) return;
        float g = 0.13F + RND.nextFloat() * 0.10F;
        Fx.pixel(level, at.x, at.y, at.z).blend(FxParticle.Blend.CUTOUT)
                .velocity((RND.nextDouble() - 0.5) * 0.04, up * (0.5 + RND.nextDouble()), (RND.nextDouble() - 0.5) * 0.04)
                .physics(0.94, 0.0016).size(0.045F + RND.nextFloat() * 0.035F, 0.03F)
                .life(45 + RND.nextInt(40)).color(g, g * 0.92F, g * 0.95F, g * 1.6F, g * 1.5F, g * 1.5F)
                .minLight(3).fade(0.0F, 0.0F)
                .spawn();
    }

    /// Humo (bocanada oscura que se eleva y disipa).
    static void smoke(ClientLevel level, Vec3 at, float size) {
        if (!dense(at)) return;
        float g = 0.10F + RND.nextFloat() * 0.05F;
        Fx.puff(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.02, 0.02 + RND.nextDouble() * 0.02, (RND.nextDouble() - 0.5) * 0.02)
                .physics(0.93, -0.0015).size(size, size * 2.0F).life(26 + RND.nextInt(16))
                .color(g, g * 0.9F, g * 0.9F, g * 2.2F, g * 2.1F, g * 2.1F).minLight(2)
                .spawn();
    }

    /// Llama breve que sube y se apaga.
    static void flame(ClientLevel level, Vec3 at, float size) {
        if (!dense(at)) return;
        Fx.flame(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.02, 0.03 + RND.nextDouble() * 0.03,
                        (RND.nextDouble() - 0.5) * 0.02)
                .physics(0.92, -0.002).size(size, size * 0.40F).life(10 + RND.nextInt(8))
                .spawn();
    }

    /// Destello de luz naranja.
    static void flash(ClientLevel level, Vec3 at, float size) {
        // Flashes skip the density roll and only need Fx to be ready.
        if (!Fx.ready()) return;
        Fx.glow(level, at.x, at.y, at.z).color(1.0F, 0.5F, 0.16F, 0.60F, 0.12F, 0.03F)
                .size(size, size * 1.5F).life(6).intensity(0.8F).spawn();
    }

    /// Estallido de impacto: destello, chispas en la dirección opuesta, ceniza y humo.
    static void hitBurst(ClientLevel level, Vec3 at, Vec3 dir, float power) {
        flash(level, at, 0.25F + power * 0.30F);
        // With power 1 the burst gives 18 sparks, 8 ash bits, a 0.55 flash and 0.35 smoke.
        int n = 6 + (int) (power * 12);
        // A zero direction falls back to straight up, which avoids normalizing a zero vector.
        Vec3 d = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 1, 0);
        for (int i = 0; i < n; i++) {
            Vec3 q = at.add((RND.nextDouble() - 0.5) * 0.4, (RND.nextDouble() - 0.5) * 0.4,
                    (RND.nextDouble() - 0.5) * 0.4);
            if (!Fx.ready() || !dense(q)) continue;
            float k = 0.75F + RND.nextFloat() * 0.25F;
            double v = 0.08 + RND.nextDouble() * 0.18;
            Fx.pixel(level, q.x, q.y, q.z)
                    .velocity(-d.x * v * 0.6 + (RND.nextDouble() - 0.5) * v, v * 0.8,
                            -d.z * v * 0.6 + (RND.nextDouble() - 0.5) * v)
                    .physics(0.90, 0.012).size(0.04F, 0.015F).life(10 + RND.nextInt(10))
                    .color(1.0F, 0.75F * k, 0.32F * k, 0.60F, 0.10F, 0.02F).emissive(true)
                    .fade(0.0F, 0.30F)
                    .spawn();
        }
        for (int i = 0; i < 3 + (int) (power * 5); i++) {
            ash(level, at.add((RND.nextDouble() - 0.5) * 0.5, (RND.nextDouble() - 0.5) * 0.5,
                    (RND.nextDouble() - 0.5) * 0.5), 0.03);
        }
        smoke(level, at, 0.2F + power * 0.15F);
    }

    /** Lluvia de ceniza (y alguna brasa) que cae desde arriba sobre un disco. */
    static void ashFall(ClientLevel level, Vec3 c, float r, float n, float emberChance) {
        for (int i = 0; i < Fx.count(level, n); i++) {
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            float rr = r * Mth.sqrt(RND.nextFloat());
            float an = RND.nextFloat() * 6.2831855F;
            // Particles start between 4 and 11 blocks above the centre.
            Vec3 q = c.add(Mth.cos(an) * rr, 4.0 + RND.nextDouble() * 7.0, Mth.sin(an) * rr);
            if (!dense(q)) continue;
            // emberChance is a probability from 0 to 1. The negative vy launches these embers
            // downward.
            if (RND.nextFloat() < emberChance) ember(level, q, -0.01);
            else {
                float g = 0.10F + RND.nextFloat() * 0.12F;
                Fx.pixel(level, q.x, q.y, q.z).blend(FxParticle.Blend.CUTOUT)
                        .velocity((RND.nextDouble() - 0.5) * 0.03, -0.02 - RND.nextDouble() * 0.02,
                                (RND.nextDouble() - 0.5) * 0.03)
                        .physics(0.97, 0.0006).size(0.05F + RND.nextFloat() * 0.05F, 0.04F)
                        .life(110 + RND.nextInt(80)).color(g, g * 0.93F, g * 0.95F, g * 1.4F, g * 1.35F, g * 1.35F)
                        .minLight(3).fade(0.0F, 0.0F).collide()
                        .spawn();
            }
        }
    }

    /// Humo rasante del disco: bocanadas oscuras y lentas a ras del suelo
    /// que giran, se ensanchan y disipan (nunca blanco).
    static void groundSmoke(ClientLevel level, Vec3 c, float r) {
        float rr = r * Mth.sqrt(RND.nextFloat());
        float an = RND.nextFloat() * 6.2831855F;
        Vec3 q = c.add(Mth.cos(an) * rr, 0.2, Mth.sin(an) * rr);
        if (!dense(q)) return;
        float g = 0.09F + RND.nextFloat() * 0.05F;
        float sz = 0.5F + RND.nextFloat() * 0.5F;
        Fx.puff(level, q.x, q.y, q.z)
                .velocity(-Math.sin(an) * 0.02, 0.004, Math.cos(an) * 0.02)
                .physics(0.96, 0.0).size(sz, sz * 1.8F).life(50 + RND.nextInt(30))
                .color(g, g * 0.9F, g * 0.9F, g * 1.8F, g * 1.7F, g * 1.7F)
                .minLight(2).spawn();
    }

    /** Ráfaga de ascuas y ceniza alrededor de un punto. */
    static void crumble(ClientLevel level, Vec3 at, int n) {
        for (int i = 0; i < n; i++) {
            Vec3 q = at.add((RND.nextDouble() - 0.5) * 0.3, (RND.nextDouble() - 0.5) * 0.3,
                    (RND.nextDouble() - 0.5) * 0.3);
            if (RND.nextInt(3) == 0) ember(level, q, 0.03); else ash(level, q, 0.02);
        }
    }

    // ======================= tick (grower + humo/brasas/shots) =======================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, growths, shots and poses are cleared. LOCAL_END is left as it is.
        if (level == null) {
            GROWTHS.clear();
            SHOTS.clear();
            POSES.clear();
            return;
        }
        // While paused or frozen nothing advances, including LOCAL_END expiry, so the end times
        // are checked against game time once things resume.
        if (mc.isPaused() || FxClock.frozen()) return;
        watchTick();
        CamaraRig.tickFlicker(RND);
        tickSwingTilt(level);
        if (!LOCAL_END.isEmpty()) {
            long now = level.getGameTime();
            // Returning true drops the entry. A growth still present is reset to state 0 first and
            // notified through onState. An entry with no growth is simply dropped.
            LOCAL_END.entrySet().removeIf(e -> {
                if (now < e.getValue()) return false;
                Growth g = GROWTHS.get(e.getKey());
                if (g != null) {
                    g.state = 0;
                    g.stateAt = now;
                    g.onState(0, g.pos, g.dir, level);
                }
                return true;
            });
        }
        for (Growth g : GROWTHS.values()) {
            g.tick(level, (int) (level.getGameTime() - g.born));
            // Partículas vivas proporcionales a lo visible de los filamentos.
            int vis = 0;
            // Only strands with g above 0.05 count, weighted by g times n.
            for (CamaraRig.Strand st : g.strands) if (st.g > 0.05F) vis += (int) (st.g * st.n);
            // For example, vis 120 gives rate 3 times glowK. Any vis of 240 or more is capped at 6
            // times glowK.
            float rate = Math.min(6.0F, vis / 40.0F) * g.glowK; // escala con el brillo del crecimiento
            for (int i = 0; i < Fx.count(level, rate); i++) {
                Vec3 p = g.randomPoint();
                if (p == null) continue;
                // This rolls ash 3 times in 6, embers 2 in 6 and smoke 1 in 6.
                int k = RND.nextInt(6);
                if (k < 3) ash(level, p, 0.01);
                else if (k < 5) ember(level, p, 0.03);
                else smoke(level, p, 0.12F + RND.nextFloat() * 0.10F);
            }
        }
        tickShots(level);
    }

    // ======================= render (base + glow por material) =======================

    private static final CamaraRig.Ctx CTX = new CamaraRig.Ctx();
    private static long lastNs;

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Early returns here also skip updating lastNs, so the first frame after an idle stretch
        // gets the 0.05 cap.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || (GROWTHS.isEmpty() && SHOTS.isEmpty())) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();

        // Delta real entre frames, acotado a 0.05 s (0 en pausa o en el primer frame).
        long now = System.nanoTime();
        // For example, a 16 ms frame gives dt 0.016, and a 200 ms hitch is clamped to 0.05.
        float dt = lastNs == 0 || mc.isPaused() ? 0.0F : Math.min(0.05F, (now - lastNs) / 1.0e9F);
        lastNs = now;
        Iterator<Growth> it = GROWTHS.values().iterator();
        while (it.hasNext()) {
            Growth g = it.next();
            boolean keep;
            try {
                // Un fallo al actualizar descarta el crecimiento en lugar de
                // romper el frame.
                float age = g.age(level, pt);
                keep = g.update(level, age, pt);
                if (keep) for (CamaraRig.Strand s : g.strands) CamaraRig.branch(s, age / 20.0F, dt);
            } catch (RuntimeException ex) {
                keep = false;
            }
            if (!keep) {
                it.remove();
            }
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Base y luz por material; los proyectiles se dibujan en el material 2.
        CamaraRig.Ctx ctx = CTX;
        ctx.level = level;
        ctx.last = event.getPoseStack().last();
        ctx.pose = ctx.last.pose();
        // Pass 0 draws the base of all 7 materials, then pass 1 draws the glow. Every base layer
        // is therefore flushed before any glow.
        for (int pass = 0; pass < 2; pass++) {
            for (int m = 0; m < 7; m++) {
                // El material 6 no tiene pasada de glow.
                if (pass == 1 && m == 6) continue;
                ctx.mat = m;
                ctx.glowPass = pass == 1;
                ctx.vc = buffers.getBuffer(pass == 0 ? CamaraRig.base(m) : CamaraRig.glow(m));
                for (Growth g : GROWTHS.values()) {
                    ctx.frame(g.ox, g.oy, g.oz, cam.x, cam.y, cam.z, g.fx, g.fz);
                    ctx.glowK = g.glowK;
                    g.draw(ctx);
                }
                // This runs for every material and pass, but drawShots returns except for material
                // 2. Shots therefore appear in that material's base and glow.
                drawShots(ctx, cam, pt);
                // Each render type is flushed right after use, so the material and pass order
                // above is the order on screen.
                buffers.endBatch(pass == 0 ? CamaraRig.base(m) : CamaraRig.glow(m));
            }
        }
    }

    record Pose(int kind, int dur, long start) {
    }
}

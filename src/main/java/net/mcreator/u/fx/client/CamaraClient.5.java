package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.mcreator.u.fx.SkillHoldMessage;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

    private static final Map<Integer, Growth> GROWTHS = new LinkedHashMap<>();
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    private static final RandomSource RND = RandomSource.create();
    static Hook localHook;

    private static Vec3 constrainRope(Vec3 wantedPos, Vec3 anchor, double length) {
        Vec3 rel = wantedPos.subtract(anchor);
        double d = rel.length();
        // Slack rope or a wanted point on the anchor is left as is; the 1e-6 guard keeps the next
        // line from dividing by about zero.
        if (d <= length || d < 1.0E-6) return wantedPos;
        // For example, a point 10 away with length 4 is scaled by 0.4 onto the rope sphere.
        return anchor.add(rel.scale(length / d)); // tensa a corda
    }

    private static Vec3 swingInput(LocalPlayer p) {
        net.minecraft.client.Options o = net.minecraft.client.Minecraft.getInstance().options;
        double f = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        double s = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        if (f == 0 && s == 0) return Vec3.ZERO;
        double yaw = Math.toRadians(p.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // direção de movimento no mundo a partir das teclas e do yaw
        Vec3 in = new Vec3(s * cos - f * sin, 0.0, f * cos + s * sin);
        // A diagonal key pair gives length sqrt(2) and is normalized to 1; a single key already
        // has length 1.
        return in.lengthSqr() > 1.0 ? in.normalize() : in;
    }

    // estado por entidade [prev, cur, dx, dy, dz]
    private static final Map<Integer, float[]> SWING_TILT = new HashMap<>();
    private static final Set<Integer> TILT_PUSHED = new HashSet<>();

    private static Hook swingHook(int ownerId) {
        for (Growth gg : GROWTHS.values())
            if (gg instanceof Hook h && h.owner == ownerId && h.decision == 2 && !h.done) return h;
        return null;
    }

    private static void tickSwingTilt(ClientLevel level) {
        for (Growth gg : GROWTHS.values()) {
            if (gg instanceof Hook h && h.decision == 2 && !h.done)
                SWING_TILT.computeIfAbsent(h.owner, k -> new float[] {0f, 0f, 0f, 1f, 0f});
        }
        SWING_TILT.entrySet().removeIf(en -> {
            final float[] s = en.getValue();
            final net.minecraft.world.entity.Entity e = level.getEntity(en.getKey());
            final Hook h = swingHook(en.getKey());
            final boolean on = h != null && e != null && !e.onGround()
                    && level.getGameTime() - h.born >= h.travel; // só no ar, depois do gancho chegar
            s[0] = s[1];
            // Moving 0.22 per tick takes the blend from 0 to 1 in 5 ticks (0.22 * 5 = 1.1,
            // clamped), and back down just as fast.
            s[1] = on ? Math.min(1f, s[1] + 0.22f) : Math.max(0f, s[1] - 0.22f);
            // Drop the entry only once both prev and cur reach 0, so the lerp between them has
            // valid data down to the last fading frame.
            return !on && s[1] <= 0f && s[0] <= 0f;
        });
    }

    // inclina o corpo do "para cima" até a direção da corda, com smoothstep
    static Quaternionf swingTilt(Player p, float pt) {
        final float[] s = SWING_TILT.get(p.getId());
        if (s == null) return null;
        final float b = Mth.lerp(pt, s[0], s[1]);
        // A near-zero blend returns null, so the render hook pushes nothing.
        if (b <= 0.001f) return null;
        final Hook h = swingHook(p.getId());
        if (h != null && p.level() instanceof ClientLevel cl) {
            final Vec3 an = h.anchor(cl, pt);
            final Vec3 c = new Vec3(Mth.lerp(pt, p.xo, p.getX()),
                    Mth.lerp(pt, p.yo, p.getY()) + p.getBbHeight() * 0.5, Mth.lerp(pt, p.zo, p.getZ()));
            Vec3 d = an.subtract(c);
            if (d.lengthSqr() > 1.0e-4) {
                d = d.normalize();
                s[2] = (float) d.x; s[3] = (float) d.y; s[4] = (float) d.z; // última direção válida fica guardada
            }
        }
        final Quaternionf q = new Quaternionf().rotationTo(0f, 1f, 0f, s[2], s[3], s[4]);
        // Smoothstep eases both ends; for example b = 0.25 gives 0.15625 and b = 0.5 gives 0.5.
        final float k = b * b * (3f - 2f * b); // smoothstep
        // Slerp from identity by k for a partial tilt; near 1 the full rotation is returned
        // directly.
        return k < 0.999f ? new Quaternionf().slerp(q, k) : q;
    }

    // peso eased do tilt
    static float swingTiltWeight(Player p, float pt) {
        final float[] s = SWING_TILT.get(p.getId());
        if (s == null) return 0f;
        final float b = Mth.lerp(pt, s[0], s[1]);
        return b * b * (3f - 2f * b);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre e) {
        final Quaternionf q = swingTilt(e.getEntity(), e.getPartialTick());
        if (q == null) return;
        final PoseStack ps = e.getPoseStack();
        ps.pushPose();
        TILT_PUSHED.add(e.getEntity().getId());
        // Translate to mid-height, rotate, then translate back, so the body pivots around its
        // centre and not its feet.
        final float cy = e.getEntity().getBbHeight() * 0.5f;
        ps.translate(0f, cy, 0f);
        ps.mulPose(q);
        ps.translate(0f, -cy, 0f);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post e) {
        // Pop only when Pre pushed for this same entity, so every pushPose gets exactly one
        // popPose and the stack stays balanced.
        if (TILT_PUSHED.remove(e.getEntity().getId())) e.getPoseStack().popPose();
    }

    static boolean hookActive() {
        // Decision 0 counts as not active even while the hook is still flying.
        return localHook != null && !localHook.done && localHook.decision != 0;
    }

    // 0 = nada, 1 = puxando até o alvo, 2 = gancho solto neste tick
    static int hookTick(LocalPlayer p, boolean jumpPress, boolean jumpHeld) {
        final Hook h = localHook;
        if (h == null) return 0;
        final ClientLevel level = (ClientLevel) p.level();
        final float a = level.getGameTime() - h.born;
        if (!h.done && GROWTHS.containsValue(h)) {
            // Pulling or swinging starts only after the hook has spent its travel ticks and a
            // decision has been made.
            if (!(a < h.travel) && h.decision != 0) {
                final Vec3 an = h.anchor(level, 0f);
                p.position().add(0.0, 1.1, 0.0);
                if (h.decision == 2) {
                    h.engaged = true;
                    final int r = swing(p, h, an, jumpPress);
                    if (r == 2) {
                        h.done = true;
                        h.handed = true;
                        localHook = null;
                        SkillHoldMessage.send((byte) 108, true);
                    }
                    return r;
                }
                h.engaged = true;
                final Vec3 to = an.subtract(p.position().add(0.0, 1.0, 0.0));
                final double d = to.length();
                // The pull gives up 34 ticks after the hook arrives.
                final boolean timeUp = a > h.travel + 34;
                if (!(d < 1.8) && !jumpPress && !timeUp) {
                    // Speed starts at 0.4 on arrival and gains 0.14 per tick, reaching the 1.75
                    // cap after about 9.6 ticks.
                    final double sp = Math.min(1.75, 0.4 + (a - h.travel) * 0.14);
                    // Blending 40% toward the target velocity each tick keeps some of the current
                    // momentum, so turns stay smooth.
                    final Vec3 v = p.getDeltaMovement().lerp(to.normalize().scale(sp), 0.4);
                    p.setDeltaMovement(v);
                    // Reset so the height lost or gained while pulled does not count as a fall.
                    p.fallDistance = 0f;
                    return 1;
                }
                // chegou, pulou ou estourou o tempo: solta com impulso
                Vec3 v = p.getDeltaMovement();
                // A jump release keeps momentum (x1.15, +0.3 up); otherwise speed drops to 45%
                // with a 0.42 hop.
                if (jumpPress) v = v.scale(1.15).add(0.0, 0.3, 0.0);
                else v = v.scale(0.45).add(0.0, 0.42, 0.0);
                p.setDeltaMovement(v);
                p.fallDistance = 0f;
                h.done = true;
                h.handed = true;
                localHook = null;
                SkillHoldMessage.send((byte) 108, true);
                return 2;
            }
            return 0;
        }
        // The hook is finished or gone from GROWTHS; report a release (2) only once, and only if
        // it had engaged.
        localHook = null;
        if (h.engaged && !h.handed) {
            h.handed = true;
            return 2;
        }
        return 0;
    }

    // ids locais são negativos para não colidir com os do servidor
    private static int localIds = -1;
    private static final Map<Integer, Long> LOCAL_END = new HashMap<>();

    static boolean busy(int playerId) { return POSES.containsKey(playerId); }

    // efeitos locais de idle: partículas e sons na mão do jogador; o código 22 ergue um BeastG temporário
    static void idleEvent(Player pl, int code, Vec3 hand) {
        ClientLevel level = (ClientLevel) pl.level();
        switch (code) {
            case 20 -> { // brasas + crepitar
                for (int i = 0; i < 3; i++)
                    ember(level, hand.add((RND.nextDouble() - 0.5) * 0.08, 0.05, (RND.nextDouble() - 0.5) * 0.08), 0.03);
                level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.PLAYERS, 0.25f, 1.3f, false);
            }
            case 21 -> { // cinzas caindo da mão
                for (int i = 0; i < 3; i++)
                    ash(level, hand.add((RND.nextDouble() - 0.5) * 0.1, -0.1, (RND.nextDouble() - 0.5) * 0.1), -0.01);
            }
            case 22 -> { // BeastG emerge do chão atrás do jogador
                final float yaw = pl.yBodyRot * Mth.DEG_TO_RAD;
                final Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                // Placed 2.8 blocks behind, along the body yaw, not the head yaw.
                final Vec3 b0 = pl.position().subtract(fwd.scale(2.8));
                // The ground search starts one block above the feet, so a base slightly above foot
                // level is still found.
                final Vec3 base = new Vec3(b0.x, groundY(level, b0.x, pl.getY() + 1, b0.z), b0.z);
                // Local ids count down from -1, so each BeastG gets a new negative key.
                final int id = localIds--;
                GROWTHS.put(id, new BeastG(id, base, fwd, level));
                // This local BeastG expires 100 game ticks after it spawns.
                LOCAL_END.put(id, level.getGameTime() + 100L);
                level.playLocalSound(base.x, base.y, base.z, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 0.7f, 0.85f, false);
                level.playLocalSound(base.x, base.y, base.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.9f, 0.6f, false);
            }
            case 23 -> { // sopro de chama curto + fumaça
                level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35f, 1.6f, false);
                for (int i = 0; i < 9; i++) ember(level, hand, 0.06);
                for (int i = 0; i < 3; i++) smoke(level, hand, 0.3f);
            }
            case 24 -> { // brasas em volta do corpo
                for (int i = 0; i < 14; i++)
                    ember(level, pl.position().add((RND.nextDouble() - 0.5) * 0.6,
                            0.2 + RND.nextDouble() * 1.5, (RND.nextDouble() - 0.5) * 0.6), 0.03);
            }
            case 25 -> { // anel de brasas e fumaça no chão sob a mão
                final double gy = groundY(level, hand.x, hand.y + 0.5, hand.z);
                final Vec3 g = new Vec3(hand.x, gy + 0.05, hand.z);
                level.playLocalSound(g.x, g.y, g.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.8f, 1.1f, false);
                for (int i = 0; i < 10; i++) {
                    final double an = RND.nextDouble() * Math.PI * 2;
                    final double r = 0.2 + RND.nextDouble() * 0.6;
                    final Vec3 o = g.add(Math.cos(an) * r, 0, Math.sin(an) * r);
                    if (i % 2 == 0) ember(level, o, 0.05); else smoke(level, o, 0.35f);
                }
            }
            default -> {}
        }
    }

    // mira visual local: raycast dos olhos até o bloco ou a entidade viva mais próxima
    static Vec3 aimPoint(ClientLevel level, Entity owner, Vec3 eye, Vec3 look, double range) {
        Vec3 end = eye.add(look.scale(range));
        var bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (bh.getType() == HitResult.Type.BLOCK) end = bh.getLocation();
        // best starts at the block hit distance, so only entities in front of the block can
        // shorten the aim.
        double best = eye.distanceToSqr(end);
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
                x -> x != owner && x.isAlive())) {
            // Boxes are grown by 0.3, which makes thin targets easier to hit.
            Optional<Vec3> hit = le.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                end = hit.get();
            }
        }
        return end;
    }

    /** Ancora o growth ao dono já interpolado. */
    static void ownerFrame(Growth g, net.minecraft.world.entity.Entity e, float pt) {
        g.ox = Mth.lerp(pt, e.xo, e.getX());
        g.oy = Mth.lerp(pt, e.yo, e.getY());
        g.oz = Mth.lerp(pt, e.zo, e.getZ());
        // Living entities use interpolated body yaw; others use their plain Y rotation.
        final float yaw = (e instanceof LivingEntity le ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : e.getYRot()) * Mth.DEG_TO_RAD;
        g.fx = -Mth.sin(yaw);
        g.fz = Mth.cos(yaw);
    }

    // chicotes presos às costas do dono que se estendem até o ponto mirado; dir.x = dono, dir.y = passo (1, 2 ou 3)
    static final class Arms extends Growth {
        final int owner;
        final int step;
        // por chicote: [lado, desvio, 0 = principal / 1 = secundário]
        final List<float[]> whips = new ArrayList<>();

        Arms(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            // Owner id and step arrive packed into dir as doubles and are rounded back to ints.
            owner = (int) Math.round(dir.x);
            step = (int) Math.round(dir.y);
            // Side -1 whips exist for steps 1 and 3, side 1 whips for steps 2 and 3; step 3
            // spreads each pair by ±0.12.
            if (step == 1 || step == 3) {
                whips.add(new float[] {-1f, step == 3 ? -0.12f : 0f, 0f});
                whips.add(new float[] {-1f, step == 3 ? -0.12f : 0f, 1f});
            }
            if (step == 2 || step == 3) {
                whips.add(new float[] {1f, step == 3 ? 0.12f : 0f, 0f});
                whips.add(new float[] {1f, step == 3 ? 0.12f : 0f, 1f});
            }
            for (float[] w : whips) {
                final CamaraRig.Strand st = w[2] == 0f ? new CamaraRig.Strand(r, 14, 0.42f, 0.17f, 0.04f, 0)
                        : new CamaraRig.Strand(r, 12, 0.42f, 0.08f, 0.03f, 1);
                st.spring = false;
                st.flex = 0f;
                st.curl = 0f;
                st.kink = 0.03f;
                strands.add(st);
            }
        }

        /**
         * Scratch vectors are reused on every update, so per-frame work creates no new objects.
         */
        private final Vector3f ROOT = new Vector3f();
        private final Vector3f P1 = new Vector3f();
        private final Vector3f TL = new Vector3f();
        private final Vector3f TG = new Vector3f();
        private final Vector3f D = new Vector3f();
        private final Vector3f AX = new Vector3f();
        private final Vector3f DV = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            final Entity e = level.getEntity(owner);
            // The effect lasts at most 16 ticks of age, and ends early if the owner is gone.
            if (e == null || e.isRemoved() || a > 16f) return false;
            ownerFrame(this, e, pt);
            if (e instanceof LivingEntity le) {
                // The head yaw replaces the body yaw from ownerFrame, so the whips follow where
                // the head faces.
                final float hy = Mth.rotLerp(pt, le.yHeadRotO, le.yHeadRot) * Mth.DEG_TO_RAD;
                fx = -Mth.sin(hy);
                fz = Mth.cos(hy);
            }
            final Vec3 eye = e.getEyePosition(pt);
            final Vec3 t = aimPoint(level, e, eye, e.getViewVector(pt), 6.5);
            local(t.x, t.y, t.z, TL);
            final float ext = CamaraRig.sm(a / 2f) * (1f - CamaraRig.sm((a - 9f) / 3f));
            final float hitT = step == 3 ? 7f : 4f;
            for (int w = 0; w < whips.size(); w++) {
                final float[] wd = whips.get(w);
                final CamaraRig.Strand s = strands.get(w);
                final float side = wd[0];
                final boolean main = wd[2] == 0f;
                ROOT.set(side * (main ? 0.17f : 0.23f), 1.36f, -0.2f);
                P1.set(side * 0.38f, 1.66f, 0.08f);
                TG.set(TL).add(main ? 0f : side * 0.12f, main ? 0f : 0.08f, 0f);
                D.set(TG).sub(P1);
                // A minimum of 0.5 keeps the divide below from using a near-zero length.
                final float dist = Math.max(0.5f, D.length());
                D.div(dist);
                // passo 3 varre em pé (eixo horizontal), os outros varrem de lado (eixo Y)
                if (step == 3) {
                    AX.set(D).cross(0f, 1f, 0f);
                    // When aiming straight up or down, the cross product with up is zero, so X is
                    // used as the sweep axis.
                    if (AX.lengthSquared() < 0.0001f) AX.set(1f, 0f, 0f);
                    AX.normalize();
                } else {
                    AX.set(0f, 1f, 0f);
                }
                final float start = step == 3 ? 1.25f : side * 1.15f;
                s.p[0].set(ROOT);
                s.p[1].set(ROOT).lerp(P1, 0.55f).add(0f, 0.07f, 0f);
                s.p[2].set(P1);
                final int m = s.n - 2;
                // The 0.02 floor keeps segments from shrinking to zero length while retracted.
                final float segL = dist / m * Math.max(0.02f, ext);
                for (int i = 0; i < m; i++) {
                    // Each segment lags 0.3 ticks behind the one before, so the sweep travels down
                    // the whip.
                    final float ti = a - i * 0.3f;
                    final float k = CamaraRig.sm(ti / hitT);
                    // leve ricochete amortecido depois do golpe
                    final float over = ti > hitT
                            ? -0.12f * (float) Math.exp(-(ti - hitT) * 0.6f) * Mth.sin((ti - hitT) * 1.4f) : 0f;
                    // The angle goes from start to 0 as k rises, then the ricochet term swings it
                    // slightly past.
                    final float ang = start * (1f - k) + start * over;
                    DV.set(D).rotateAxis(ang, AX.x, AX.y, AX.z);
                    if (!main) DV.add(0.04f * Mth.sin(i * 1.3f + a), 0.04f * Mth.cos(i * 1.1f + a), 0f).normalize();
                    s.p[3 + i].set(s.p[2 + i]).fma(segL, DV);
                }
                s.L = segL;
                s.g = ext > 0.02f ? 1f : 0f;
            }
            glowK = 1.3f;
            return true;
        }

        @Override
        void tick(ClientLevel level, int a) {
            // Ticks 4 and 7 match the hitT values, where the whips finish their strike.
            if (a == 4 || a == 7) {
                for (CamaraRig.Strand s : strands) ember(level, world(s.tip(new Vector3f())), 0.1);
            }
        }
    }
}

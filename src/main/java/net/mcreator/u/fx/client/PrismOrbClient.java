/*
 * Simulates and draws thrown faceted glass orbs on the client, and runs the two-option mode wheel
 * for the same skill. onStart, onState and onBurst create, update and remove entries in the ORBS
 * map by orb id. onClientTick then moves each orb every tick: it follows an entity, rolls on
 * terrain or flies under gravity, and it also updates the orb's light, spawns motes and drops the
 * orb after 160 ticks or on a level change. At render time a per-frame Model is built for each orb
 * within 160 blocks, using positions and rotations interpolated by partial tick. Glass faces, edge
 * lines and camera-facing glows are then drawn in three separate batches from one shared 24-vertex
 * mesh built in the static block.
 */
package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.radial.RadialMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Prism 구슬 클라이언트 연출 — 파셋 유리 다면체 모델 + 모서리 빛 라인 + 코어 백열 라인,
 * 비행 중 자유 tumble, 지형 굴림, 엔티티 추종, 모드 0의 크랙 차오름과 폭발 연출.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismOrbClient {
    /**
     * Holds only static members and state, so it is never instantiated.
     */
    private PrismOrbClient() {
    }

    /** 구슬 반경 배율. */
    private static final float SIZE = 0.23f;
    /** 날 때의 자유 tumble(rad/tick, 축은 orb id 시드별 고정). */
    private static final float SPIN_FLY = 0.32f;
    /** 크랙이 차오르는 틱(=66부터). */
    private static final int CRACK_TICKS = 34;
    /** FireLight 광원 밝기. */
    private static final int LIGHT = 9;

    /** PrismShardClient 와 공용 팔레트. */
    private static final float[] HOT = PrismShardClient.HOT;
    private static final float[] GOLD = PrismShardClient.GOLD;
    private static final float[] AMBER = PrismShardClient.AMBER;

    /** per-orb 클라 상태. */
    private static final class Orb {
        /**
         * id is the ORBS key; owner and mode are unpacked from the packed int in onStart.
         */
        final int id, owner, mode;
        /**
         * Derived as id*131+17 (id 2 gives 279) and used as the seed for the tumble axis, start
         * yaw, per-face shade variation and crack layout, so these stay the same on every frame.
         */
        final int seed;
        /**
         * Incremented once per unpaused tick; it drives the 160-tick lifetime, the mode 0 crack
         * start at 66 and the glow pulse phase.
         */
        int age;
        /** >=0 = 추종 엔티티 id, -1 = 없음. */
        int stuckTo = -1;
        /**
         * Set to 4 on contact and counted down each tick; it adds up to 50% glow (4/4 × 0.5) that
         * fades over four ticks.
         */
        int bounceFlash;
        /**
         * prev is overwritten with pos at the start of each tick before any move, so rendering can
         * lerp prev→pos; vel is in blocks per tick.
         */
        Vec3 pos, prev, vel;
        /** 추종 시 엔티티 로컬 오프셋(몸통 yaw 기준). */
        Vec3 local = Vec3.ZERO;
        /** 지형 굴림 중. */
        boolean grounded;
        /**
         * prevRot takes a copy of rot at the start of each tick, and rendering slerps between the
         * two.
         */
        final org.joml.Quaternionf rot, prevRot;
        final org.joml.Vector3f axis;

        /**
         * Only sets starting state; motion comes from later onState calls and client ticks.
         */
        Orb(int id, int owner, int mode, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.owner = owner;
            this.mode = mode;
            this.seed = id * 131 + 17;
            // prev starts equal to pos, so the first frame interpolates from the spawn point and
            // not from an unset value.
            this.prev = this.pos = pos;
            this.vel = vel;
            // A fresh RandomSource seeded per orb gives every orb with the same id the same tumble
            // axis.
            var r = net.minecraft.util.RandomSource.create(seed);
            this.axis = new org.joml.Vector3f(r.nextFloat() - 0.5f, r.nextFloat() - .5f, r.nextFloat() - .5f);
            // A near-zero random vector cannot be normalized, so a fixed fallback axis is used
            // instead.
            if (axis.lengthSquared() < 1.0e-4f) axis.set(0.3f, 1, .2f);
            axis.normalize();
            // Start yaw is seed*0.37 rad, so orbs thrown together do not share one orientation.
            this.rot = new org.joml.Quaternionf().rotationY(seed * 0.37f);
            this.prevRot = new org.joml.Quaternionf(rot);
        }
    }

    /**
     * Keyed by orb id, so a second onStart with the same id replaces the earlier orb.
     */
    private static final Map<Integer, Orb> ORBS = new HashMap<>();
    /** 레벨 교체 감지용 — 바뀌면 구슬/잔광 목록을 비운다. */
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

    /**
     * skill_4 모드 선택 휠 — 현재 모드(0/1)와 휠 스펙.
     */
    private static int mode = 0;
    /**
     * Built lazily on the first openMenu call and then reused, so the translated labels are
     * resolved once.
     */
    private static RadialMenu.Spec spec;
    /** 아이콘 팔레트(외곽선 / 그림자 / 중간 / 밝음 / 흰빛). */
    private static final int OUT = 0xFF3A2405;
    private static final int DARK = 0xFFB0660F;
    private static final int MID = 0xFFF0AE2C;
    private static final int LITE = 0xFFFFE08A;
    private static final int WHITE = 0xFFFFFBEA;

    /**
     * Opens only for the local player and only when no wheel is already open; the wheel starts on
     * the current mode.
     */
    public static void openMenu(net.minecraft.world.entity.player.Player player, int keyIndex) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (player != mc.player || RadialMenu.isOpen()) return;
        if (spec == null)
            spec = new RadialMenu.Spec(net.mcreator.u.client.radial.RadialTheme.HELIOSERA,
                    java.util.List.of(
                            new RadialMenu.Option(net.minecraft.network.chat.Component
                                    .translatable("u13.skill.heliosera.skill_4.mode0").getString(),
                                    net.minecraft.network.chat.Component.translatable(
                                            "u13.skill.heliosera.skill_4.mode0.hint").getString(),
                                    PrismOrbClient::iconTimed),
                            new RadialMenu.Option(net.minecraft.network.chat.Component
                                    .translatable("u13.skill.heliosera.skill_4.mode1").getString(),
                                    net.minecraft.network.chat.Component.translatable(
                                            "u13.skill.heliosera.skill_4.mode1.hint").getString(),
                                    PrismOrbClient::iconImpact)), 180f);
        // The callback stores the choice locally before sending it, so the next open highlights
        // it; the sent flag is true for mode 1.
        RadialMenu.open(spec, keyIndex, mode, i -> {
            mode = i;
            net.mcreator.u.fx.SkillHoldMessage.send(net.mcreator.u.fx.SkillHoldMessage.PRISM_ORB_MODE, i == 1);
        });
    }

    /**
     * Clamps incoming values, e.g. 5→1 and -3→0.
     */
    public static void onMode(int m) {
        mode = net.minecraft.util.Mth.clamp(m, 0, 1);
    }

    /**
     * Paints an octagonal disc of radius r centred at (cx,cy); pixels whose distance lies between
     * r-1 and r become the outline.
     */
    private static void orbPixels(RadialMenu.Pixels px, float cx, float cy,
                                  float r, float time, float k) {
        int x0 = (int) Math.floor(cx - r - 1), x1 = (int) Math.ceil(cx + r + 1);
        int y0 = (int) Math.floor(cy - r - 1), y1 = (int) Math.ceil(cy + r + 1);
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float dx = x + 0.5f - cx, dy = y + .5f - cy;
            // 팔각형 실루엣 — 체비쇼프 거리와 가중 맨해튼 거리 중 큰 값.
            float d = Math.max(Math.max(Math.abs(dx), Math.abs(dy)),
                    (Math.abs(dx) + Math.abs(dy)) * 0.76f);
            // Example at dx=dy=3: the Chebyshev term is 3 and the weighted Manhattan term is
            // 6×0.76=4.56, so d=4.56 and diagonal corners are trimmed off.
            if (d > r) continue;
            if (d > r - 1f) { px.set(x, y, OUT); continue; }
            // Example with r=4.4 at dx=dy=-2: s=(1.2+1.6)/4.4≈0.64, which is above 0.5, so the
            // pixel gets LITE.
            float s = (-dx * 0.6f - dy * 0.8f) / r; // 좌상 광원
            int c = s > .5f ? LITE : s > 0 ? MID : s > -.45f ? DARK : 0xFF8A4A0A;
            // 대각 파셋선 하이라이트.
            if (Math.abs(dx + dy) < 0.6f && s > -.3f) c = RadialMenu.lerpColor(c, WHITE, .35f);
            px.set(x, y, c);
        }
        // 좌상 하이라이트 점(맥동).
        float tw = 0.6f + 0.4f * net.minecraft.util.Mth.sin(time * 5);
        // k scales the twinkle, so at k=0 the dot stays plain LITE.
        px.set(Math.round(-r * 0.45f + cx) - 1, Math.round(-r * .45f + cy) - 1,
                RadialMenu.lerpColor(LITE, WHITE, tw * k));
    }

    /** mode0 — 구슬 + 타이머 호. */
    private static void iconTimed(RadialMenu.Pixels px, net.mcreator.u.client.radial.RadialTheme th,
                                  float k, float time) {
        // The orb is drawn a half pixel low to leave room for the arc above it.
        orbPixels(px, 0, 0.5f, 4.4f, time, k);
        // head runs from 0 to 1 and wraps every 1/0.9 ≈ 1.11 time units, setting where the arc
        // highlight sits.
        float head = (time * 0.9f) % 1.0f;
        for (int y = -8; y <= 8; y++) for (int x = -8; x <= 8; x++) {
            // The arc's centre is offset to (-0.5, -1), and only pixels in the 6.2–7.3 distance
            // band are painted.
            float dx = x + 0.5f, dy = y + 1f, d = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy);
            if (d < 6.2f || d > 7.3f) continue;
            // 12시 기준 시계방향으로 3/4만 채운다.
            float a = (float) (Math.atan2(dx, -dy) / (Math.PI * 2));
            if (a < 0) a += 1f;
            if (a > 0.75f) continue;
            int c = MID;
            // a/0.75 maps the painted arc to 0..1 so it can be compared with head; the moving
            // highlight appears only when k is above 0.5.
            float hd = Math.abs(a / 0.75f - head);
            if (k > .5f && hd < 0.08f) c = WHITE; // 호를 따라 도는 하이라이트.
            else if (a < 0.08f) c = LITE;
            px.set(x, y, c);
        }
        // A three-pixel cap sits above the arc's top end.
        px.set(0, -9, LITE);
        px.set(-1, -9, MID);
        px.set(1, -9, MID);
    }

    /** mode1 — 구슬이 벽에 닿아 파편을 흩뿌리는 임팩트. */
    private static void iconImpact(RadialMenu.Pixels px, net.mcreator.u.client.radial.RadialTheme th,
                                   float k, float time) {
        // 우측 벽 기둥.
        for (int y = -7; y <= 7; y++) for (int x = 4; x <= 6; x++) {
            // Colour alternates on x + y/2, which gives brick-like offsets every two rows; the x=4
            // face column is then overridden to the lighter tone.
            int c = ((x + (y >> 1)) & 1) == 0 ? 0xFF6E5A44 : 0xFF54442F;
            if (x == 4) c = 0xFF8C765A;
            px.set(x, y, c);
        }
        px.fill(4, -7, 3, 1, 0xFF2B2117); // 위/아래 테두리
        px.fill(4, 7, 3, 1, 0xFF2B2117);
        orbPixels(px, -1.5f, 0.5f, 3.9f, time, k);
        // The contact flash pulses between 0 and 1 when k is above 0.5, and otherwise stays at
        // 0.3.
        float p = k > .5f ? 0.5f + 0.5f * net.minecraft.util.Mth.sin(time * 7) : 0.3f;
        int fl = RadialMenu.lerpColor(LITE, WHITE, p); // 접촉 플래시
        px.set(3, 0, fl);
        px.set(3, -1, LITE);
        px.set(3, 1, LITE);
        px.set(2, 0, WHITE);
        // (time*6)%2 lies in [0,2), so after rounding the shards step outward by 0, 1 or 2 pixels.
        int off = k > .5f ? Math.round((time * 6) % 2) : 0; // 흩어지는 파편 — 선택 시 움직임.
        px.set(1, -5 - off, LITE);
        px.set(0, -6 - off, MID);
        px.set(1, 6 + off, LITE);
        px.set(0, 7 + off, MID);
        px.set(-6 - off, -4, LITE);
        px.set(-7 - off, -5, MID);
        px.set(-6 - off, 5, LITE);
        px.set(-7 - off, 6, MID);
    }

    // ── 시작/상태/폭발 ──
    public static void onStart(int id, Vec3 pos, Vec3 vel, int packed) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        Orb o = new Orb(id, packed >> 1, packed & 1, pos, vel);
        ORBS.put(id, o);
        PrismShardClient.flash(pos, 0.30f, 4);
        if (!Fx.ready()) return;
        net.minecraft.util.RandomSource r = level.random;
        for (int i = 0; i < 5; i++)
            PrismShardClient.mote(level, pos.add(rnd(r, 0.08)), vel.scale(0.05).add(rnd(r, 0.04)),
                    0.035f + r.nextFloat() * 0.025f, 5 + r.nextInt(4));
    }

    /**
     * target ≥ 0 is an entity to follow, -2 means rolling on terrain, and any other negative value
     * means free flight; updates for unknown ids or with no level are ignored.
     */
    public static void onState(int id, Vec3 pos, Vec3 vel, int target) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        Orb o = ORBS.get(id);
        if (level == null || o == null) return;
        // Read before stuckTo is overwritten, so the flash below fires only on entering the stuck
        // state, not on every update while stuck.
        boolean wasStuck = o.stuckTo >= 0;
        o.pos = pos;
        o.vel = vel;
        o.stuckTo = target >= 0 ? target : -1;
        o.grounded = target == -2;
        if (target >= 0) {
            // 추종 전환 — 지점의 엔티티 로컬 좌표 포착.
            var e = level.getEntity(target);
            // The world offset is rotated by the body yaw into an entity-local frame; model()
            // rotates it back by the negative yaw. For non-living targets the previous local is
            // kept.
            if (e instanceof net.minecraft.world.entity.LivingEntity le)
                o.local = pos.subtract(le.position()).yRot(le.yBodyRot * (float) (Math.PI / 180.0));
        }
        // Flashes when the orb newly sticks, or when it was free and now moves faster than 0.01
        // blocks per tick (lengthSqr above 1e-4); a zero-velocity free update makes no flash.
        if (!wasStuck && (target >= 0 || vel.lengthSqr() > 1.0e-4)) {
            o.bounceFlash = 4; // 닿은 순간/반사 순간의 번쩍임.
            PrismShardClient.flash(pos, target >= 0 ? 0.32f : 0.20f, 4);
            if (Fx.ready()) {
                net.minecraft.util.RandomSource r = level.random;
                for (int i = 0; i < (target >= 0 ? 7 : 4); i++)
                    PrismShardClient.mote(level, pos.add(rnd(r, 0.10)),
                            rnd(r, 0.07).add(0, 0.03, 0), 0.03f + r.nextFloat() * 0.025f, 6 + r.nextInt(5));
            }
        }
    }

    /**
     * Each entry is {orb id, game tick at which its burst light is cleared}.
     */
    private static final java.util.List<long[]> BURST_LIGHTS = new java.util.ArrayList<>();

    /** per-orb 광원 스트림 id. */
    private static int stream(int id) {
        // Adds a fixed base offset to the orb id, e.g. id 3 gives 6500003; the flight light uses
        // this value ×4 and the burst light ×4+1.
        return 6500000 + id;
    }

    /**
     * The orb is removed from ORBS before the level check, so it is dropped even when no level is
     * loaded; kind 0 explodes and any other kind vanishes quietly.
     */
    public static void onBurst(int id, Vec3 pos, int kind) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        Orb o = ORBS.remove(id);
        if (level == null) return;
        // 비행 광원을 끄고, 폭발 시엔 짧은 섬광 광원(BURST_LIGHTS 가 만료 처리).
        FireLight.clearStream(level, stream(id));
        if (kind != 0) { // 폭발 없는 소멸 — 작은 플래시만
            PrismShardClient.flash(pos, 0.25f, 4);
            return;
        }
        // 폭발 — 섬광 + 파편 + 충격 링.
        PrismShardClient.flash(pos, 1.10f, 7);
        PrismShardClient.flash(pos, 0.55f, 4);
        FireLight.set(level, stream(id) * 4 + 1, pos, 15);
        // Expires four ticks after the current game time; onClientTick clears it once now reaches
        // that tick.
        BURST_LIGHTS.add(new long[]{id, level.getGameTime() + 4});
        if (!Fx.ready()) return;
        net.minecraft.util.RandomSource r = level.random;
        // 26개의 짧은 빛 파편(무작위 방향).
        for (int i = 0; i < 26; i++) {
            // Direction comes from a normalized random cube vector and speed from 0.08 to 0.30;
            // each mote starts 40% of that vector out from the centre.
            Vec3 v = rnd(r, 1.0).normalize().scale(0.08 + r.nextDouble() * 0.22);
            PrismShardClient.mote(level, pos.add(v.scale(0.4)), v, 0.035f + r.nextFloat() * 0.045f,
                    7 + r.nextInt(10));
        }
        for (int i = 0; i < 12; i++) // 제자리 주변에 오래 남는 잔불 알갱이
            PrismShardClient.mote(level, pos.add(rnd(r, 0.3)), rnd(r, 0.025).add(0, 0.012, 0),
                    0.045f + r.nextFloat() * 0.04f, 16 + r.nextInt(14));
        // 충격 링 — 수평 금빛 링 + 임의 방향 백열 링.
        FxRecipes.shockRing(level, pos.x, pos.y, pos.z,
                new Vec3(0, 1, 0), 0.100f, 1.60f, 6, 0.55f, 0, GOLD);
        FxRecipes.shockRing(level, pos.x, pos.y, pos.z,
                rnd(r, 1.0).normalize(), 0.080f, 1.10f, 5, 0.40f, 0, HOT);
    }

    /**
     * Each component is uniform in [-s, s); for example s=0.08 gives up to ±0.08 per axis.
     */
    private static Vec3 rnd(net.minecraft.util.RandomSource r, double s) {
        return new Vec3((r.nextDouble() - .5) * 2 * s, (r.nextDouble() - .5) * 2 * s,
                (r.nextDouble() - .5) * 2 * s);
    }

    // ── 클라 틱 ──
    @SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        // Runs before the pause check, so orbs and burst lights from a previous level, or from
        // before leaving to no level, never carry over.
        if (level != lastLevel) {
            ORBS.clear();
            BURST_LIGHTS.clear();
            lastLevel = level;
        }
        // While paused or frozen nothing advances, including burst-light expiry and orb lifetimes.
        if (level == null || mc.isPaused() || FxClock.frozen()) return;
        // 폭발 섬광 광원을 만료 틱에 끈다.
        if (!BURST_LIGHTS.isEmpty()) {
            long now = level.getGameTime();
            // Expired entries clear their light as a side effect of the removal test.
            BURST_LIGHTS.removeIf(l -> {
                if (now < l[1]) return false;
                FireLight.clearStream(level, stream((int) l[0]));
                return true;
            });
        }
        if (ORBS.isEmpty()) return;
        boolean fx = Fx.ready();
        for (Iterator<Orb> it = ORBS.values().iterator(); it.hasNext(); ) {
            Orb o = it.next();
            // Age, flash decay and the prev/prevRot snapshot come before any movement, so each
            // tick's render interpolation covers exactly one step.
            o.age++;
            if (o.bounceFlash > 0) o.bounceFlash--;
            o.prev = o.pos;
            o.prevRot.set(o.rot);
            // Because age is incremented first, removal happens on the tick age reaches 161, i.e.
            // after 160 updates, and the orb's light is cleared with it.
            if (o.age > 160) { // 최대 수명 초과 — 정리.
                FireLight.clearStream(level, stream(o.id));
                it.remove();
                continue;
            }
            boolean moving = true;
            // While stuck, the position is taken from the entity each tick; if the entity is gone
            // or dead, the orb stays where it was. Stuck orbs neither spin nor leave a trail.
            if (o.stuckTo >= 0) {
                var e = level.getEntity(o.stuckTo);
                if (e instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive())
                    o.pos = net.mcreator.u.procedures.PrismOrbProcedure.fromLocal(le, o.local);
                moving = false;
            } else if (o.grounded) {
                // 지형 굴림 — 속도 갱신은 PrismOrbProcedure.roll.
                o.vel = net.mcreator.u.procedures.PrismOrbProcedure.roll(o.vel);
                moving = false;
                // This is a reference comparison, so movement is skipped only when roll returns
                // the Vec3.ZERO constant itself.
                if (o.vel != Vec3.ZERO) {
                    Vec3 to = o.pos.add(o.vel);
                    net.minecraft.world.phys.BlockHitResult bh = level.clip(new net.minecraft.world.level.ClipContext(
                            o.pos, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE,
                            net.minecraft.world.phys.shapes.CollisionContext.empty()));
                    if (bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        // 막히면 멈춘다.
                        o.vel = Vec3.ZERO;
                    } else {
                        o.pos = to;
                        // 진행 방향으로 구르는 회전(굴린 거리 / 반경).
                        double sp = Math.sqrt(o.vel.x * o.vel.x + o.vel.z * o.vel.z);
                        // The roll axis (vz, 0, -vx) is horizontal and perpendicular to travel;
                        // the angle is distance/radius, e.g. speed 0.1 gives 0.1/0.23 ≈ 0.43 rad
                        // per tick.
                        org.joml.Vector3f ax = new org.joml.Vector3f((float) o.vel.z, 0, (float) -o.vel.x).normalize();
                        o.rot.premul(new org.joml.Quaternionf().rotationAxis((float) (sp / (double) SIZE), ax));
                    }
                }
            } else {
                // 자유 비행 — 감쇠 + 중력, 블록에 닿으면 표면 바깥쪽에 붙여 멈춘다.
                o.vel = o.vel.scale(0.985).subtract(0, 0.035, 0);
                // Damping and gravity come first, e.g. vel (0.5, 0, 0) becomes (0.4925, -0.035, 0)
                // before the ray test.
                Vec3 to = o.pos.add(o.vel);
                net.minecraft.world.phys.BlockHitResult bh = level.clip(new net.minecraft.world.level.ClipContext(
                        o.pos, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        net.minecraft.world.phys.shapes.CollisionContext.empty()));
                if (bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    // The hit point is pushed 0.2 blocks out along the hit face normal, so the orb
                    // of radius 0.23 rests mostly outside the block.
                    o.pos = bh.getLocation().add(net.minecraft.world.phys.Vec3.atLowerCornerOf(bh.getDirection().getNormal()).scale(0.2));
                    o.vel = Vec3.ZERO;
                    moving = false;
                } else {
                    o.pos = to;
                }
            }
            // Free flight adds 0.32 rad per tick about the seeded axis; premul applies it in world
            // space after any earlier rotation.
            if (moving) o.rot.premul(new org.joml.Quaternionf().rotationAxis(SPIN_FLY, o.axis));
            // Light position is refreshed only on even ages, so it trails by up to one tick.
            if ((o.age % 2) == 0) // 구슬 광원(2틱마다 갱신)
                FireLight.set(level, stream(o.id) * 4, o.pos, LIGHT);
            // 비행 중 잔상 꼬리.
            if (fx && moving && o.vel.lengthSqr() > 0.04 && level.random.nextFloat() < 0.7f) {
                net.minecraft.util.RandomSource r = level.random;
                PrismShardClient.mote(level, o.prev.add(rnd(r, 0.08)), rnd(r, 0.015),
                        0.030f + r.nextFloat() * 0.025f, 6 + r.nextInt(5));
            }
            // 모드 0 — 크랙이 차오르는 동안 표면에서 튀는 불티.
            if (fx && o.mode == 0 && o.age > 66 && level.random.nextFloat() < 0.45f) {
                net.minecraft.util.RandomSource r = level.random;
                Vec3 d = rnd(r, 1.0).normalize();
                PrismShardClient.mote(level, o.pos.add(d.scale(SIZE)), d.scale(0.03),
                        0.025f + r.nextFloat() * 0.020f, 5 + r.nextInt(4));
            }
        }
    }

    // ── 파셋 모델 빌드 ──
    /** 소사방입방팔면체 24꼭짓점 — 단위 반경으로 정규화. */
    private static final org.joml.Vector3f[] VERTS = new org.joml.Vector3f[24];
    /**
     * 26 faces: 6 axis squares, 12 edge squares and 8 corner triangles, each listed as a vertex
     * loop.
     */
    private static final int[][] FACES;
    /**
     * Each undirected edge appears once, collected from consecutive vertex pairs of every face
     * loop.
     */
    private static final int[][] EDGES;

    static {
        // Vertices are (±1, ±1, ±t) with one axis stretched by t=1+√2≈2.414; norm=1/√(2+t²)≈0.357
        // brings each to unit length.
        float t = 1f + net.minecraft.util.Mth.SQRT_OF_TWO;
        float norm = 1f / net.minecraft.util.Mth.sqrt(2f + t * t);
        // Three stretch axes times eight sign octants give all 24 slots, indexed by vi.
        for (int k = 0; k < 3; k++) for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) for (int sz = -1; sz <= 1; sz += 2) {
                float[] c = {sx, sy, sz};
                c[k] *= t;
                VERTS[vi(k, sx, sy, sz)] = new org.joml.Vector3f(c[0], c[1], c[2]).mul(norm);
            }
        java.util.List<int[]> faces = new java.util.ArrayList<>();
        // 축 방향 정사각형 6장 — 축 k 부호 s 고정, 나머지 두 축 부호를 돌며 4꼭짓점.
        for (int k = 0; k < 3; k++) for (int s = -1; s <= 1; s += 2) {
            // The sign pairs are ordered to walk around the square, so the four indices form a
            // loop and not a crossed quad.
            int[][] signs = {{1, 1}, {1, -1}, {-1, -1}, {-1, 1}};
            int[] f = new int[4];
            for (int j = 0; j < 4; j++) {
                int[] sg = new int[3];
                sg[k] = s;
                sg[(k + 1) % 3] = signs[j][0];
                sg[(k + 2) % 3] = signs[j][1];
                f[j] = vi(k, sg[0], sg[1], sg[2]);
            }
            faces.add(f);
        }
        // 모서리 정사각형 12장 — 축 쌍(a,b) 3개 × 부호 조합 4개.
        for (int a = 0; a < 3; a++) for (int b = a + 1; b < 3; b++) {
            int c = 3 - a - b;
            for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
                int[] f = new int[4];
                for (int j = 0; j < 4; j++) {
                    // Example a=0, b=1, c=2 with sa=sb=+1 gives vertices 7, 15, 14, 6: the two
                    // c-positive vertices, then the c-negative ones in reverse, forming a loop.
                    int sc = (j == 0 || j == 1) ? 1 : -1;
                    int[] sg = new int[3];
                    sg[a] = sa;
                    sg[b] = sb;
                    sg[c] = sc;
                    f[j] = vi(j == 0 || j == 3 ? a : b, sg[0], sg[1], sg[2]);
                }
                faces.add(f);
            }
        }
        // 꼭짓점 삼각형 8장 — 팔분면마다 하나.
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2)
            for (int sz = -1; sz <= 1; sz += 2)
                faces.add(new int[]{vi(0, sx, sy, sz), vi(1, sx, sy, sz), vi(2, sx, sy, sz)});
        FACES = faces.toArray(new int[0][]);
        // 모서리(중복 제거) — 빛 라인용.
        java.util.List<int[]> edges = new java.util.ArrayList<>();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int[] f : FACES) for (int j = 0; j < f.length; j++) {
            int p = f[j], q = f[(j + 1) % f.length];
            // Packs the pair with the smaller index first; since indices stay below 24, min*64+max
            // is unique, e.g. (15,7) gives 463.
            int key = Math.min(p, q) * 64 + Math.max(p, q);
            if (seen.add(key)) edges.add(new int[]{p, q});
        }
        EDGES = edges.toArray(new int[0][]);
    }

    /**
     * Index is stretch axis × 8 plus sign bits, e.g. k=2 with signs (+, -, +) gives 16+4+0+1 = 21,
     * in the range 0..23.
     */
    private static int vi(int k, int sx, int sy, int sz) {
        return k * 8 + (sx > 0 ? 4 : 0) + (sy > 0 ? 2 : 0) + (sz > 0 ? 1 : 0);
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Skips all render setup when no orb exists.
        if (ORBS.isEmpty()) return;
        PrismStage.run(event, PrismOrbClient::drawStage);
    }

    private static void drawStage(RenderLevelStageEvent event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null) return;
        // time wraps game time at 100000 so the float keeps its sub-tick precision for the flicker
        // phases.
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        net.minecraft.client.Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        org.joml.Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
        // Camera right is the negated left vector, which billboard glows need together with up.
        org.joml.Vector3f camRight = new org.joml.Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        org.joml.Vector3f camUp = new org.joml.Vector3f(upV.x(), upV.y(), upV.z());
        org.joml.Matrix4f pose = event.getPoseStack().last().pose();

        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = IrisOverlay.world();
        float time = level.getGameTime() % 100000 + pt;

        // Models are built first so each render type is filled once and ended once: glass, then
        // lines, then glow.
        java.util.List<Model> models = new java.util.ArrayList<>(ORBS.size());
        for (Orb o : ORBS.values()) {
            Model m = model(level, o, cam, pt);
            if (m != null) models.add(m);
        }
        if (models.isEmpty()) return;

        com.mojang.blaze3d.vertex.VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
        for (Model m : models) drawGlass(glass, pose, m);
        // Glass is flushed before the edge lines are started, so the lines are drawn after the
        // faces.
        buffers.endBatch(PrismRenderTypes.glass());

        com.mojang.blaze3d.vertex.VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
        for (Model m : models) drawEdges(light, pose, m, time);
        buffers.endBatch(PrismRenderTypes.light());

        // 카메라를 향하는 소프트 글로우.
        com.mojang.blaze3d.vertex.VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
        for (Model m : models) {
            // Glow fades through near(dist); the halo radius 0.598 is 2.6×SIZE and the core radius
            // 0.2185 is 0.95×SIZE.
            float a = m.glow * PrismShardClient.near(m.dist);
            // 넓은 금빛 후광 + 작은 백열 코어.
            FlameHands.softGlow(glow, pose, m.c, camRight, camUp, 0.598f,
                    GOLD[0] * a * 0.42f, GOLD[1] * a * 0.38f, GOLD[2] * a * 0.30f);
            FlameHands.softGlow(glow, pose, m.c, camRight, camUp, 0.2185f,
                    HOT[0] * a * 0.8f, HOT[1] * a * 1.0f * 0.8f, HOT[2] * a * 0.8f);
        }
        buffers.endBatch(PrismRenderTypes.soft());
    }

    /**
     * Per-frame snapshot of one orb: c is the centre relative to the camera, and v holds the 24
     * rotated and scaled vertices in the same space.
     */
    private static final class Model {
        org.joml.Vector3f c;
        final org.joml.Vector3f[] v = new org.joml.Vector3f[24];
        float dist;
        float glow;
        float crack; // 0..1
        int seed;
        Orb orb;
    }

    private static Model model(net.minecraft.client.multiplayer.ClientLevel level, Orb o, Vec3 cam, float pt) {
        // While stuck to a live entity, the position is rebuilt from the entity's interpolated
        // position and interpolated body yaw, so it follows smoothly between ticks.
        Vec3 p = o.prev.lerp(o.pos, pt);
        if (o.stuckTo >= 0) {
            var e = level.getEntity(o.stuckTo);
            if (e instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive()) {
                Vec3 lp = le.getPosition(pt);
                p = lp.add(o.local.yRot(-net.minecraft.util.Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) * (float) (Math.PI / 180.0)));
            }
        }
        Vec3 rel = p.subtract(cam);
        // Orbs farther than 160 blocks return null and are not drawn.
        if (rel.lengthSqr() > 160.0 * 160.0) return null;
        Model m = new Model();
        m.orb = o;
        m.seed = o.seed;
        m.c = new org.joml.Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
        m.dist = m.c.length();
        float age = o.age + pt;
        if (o.mode == 0) {
            // In mode 0, k goes from 0 to 1 over 100 ticks and the pulse rate rises from 0.18 to
            // 1.08, e.g. age 50 gives 0.405.
            float k = net.minecraft.util.Mth.clamp(age / 100f, 0, 1);
            float freq = 0.18f + 0.9f * k * k; // 맥동 가속
            float pulse = 0.75f + 0.25f * net.minecraft.util.Mth.sin(age * freq * 2);
            // Crack is 0 until age 66 and reaches 1 at 100 (e.g. age 83 gives 0.5); at full crack
            // and full flash, glow reaches 2.25× the pulse.
            m.crack = net.minecraft.util.Mth.clamp((age - 66) / (float) CRACK_TICKS, 0, 1);
            m.glow = pulse * (1 + 0.5f * o.bounceFlash / 4f) * (1 + 0.5f * m.crack);
        } else {
            // Mode 1 only breathes gently between 0.84 and 1.0 of base glow.
            float pulse = 0.92f + 0.08f * net.minecraft.util.Mth.sin(age * 0.5f);
            m.glow = pulse * (1 + 0.5f * o.bounceFlash / 4f);
        }
        // Rotation is interpolated between the last two tick orientations.
        org.joml.Quaternionf q = new org.joml.Quaternionf(o.prevRot).slerp(o.rot, pt);
        float s = SIZE * (1f + 0.06f * m.crack * net.minecraft.util.Mth.sin(age * 2.2f));
        // VERTS entries are copied before transforming, so the shared mesh is never changed; size
        // wobbles by ±6% only while cracking.
        for (int i = 0; i < 24; i++)
            m.v[i] = q.transform(new org.joml.Vector3f(VERTS[i])).mul(s).add(m.c);
        return m;
    }

    /** 파셋 반투명 면 — 면별 플랫 셰이드, 시선에 비스듬할수록 불투명(프레넬), 앰버→백열 그라데이션. */
    private static void drawGlass(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f pose, Model m) {
        for (int[] f : FACES) {
            org.joml.Vector3f p0 = m.v[f[0]], p1 = m.v[f[1]], p2 = m.v[f[2]];
            // Triangles repeat their third vertex as a fourth so every face is sent as a quad;
            // that vertex then counts twice in the centre.
            org.joml.Vector3f p3 = f.length > 3 ? m.v[f[3]] : p2;
            org.joml.Vector3f center = new org.joml.Vector3f(p0).add(p1).add(p2).add(p3).mul(0.25f);
            // On this convex mesh centred on m.c, centre minus m.c is the face's outward normal.
            org.joml.Vector3f n = new org.joml.Vector3f(center).sub(m.c);
            if (n.lengthSquared() < 1.0e-10f) continue;
            n.normalize();
            float dist = center.length();
            if (dist < 1.0e-4f) continue;
            // facing is |cos| between the normal and the camera ray to the face, so alpha runs
            // from 0.2 head-on to 0.7 edge-on.
            float facing = Math.abs(n.dot(new org.joml.Vector3f(center).div(dist)));
            float fres = 1f - facing;
            // Normal y is mapped from -1..1 to 0..1, so downward faces lean amber and upward faces
            // lean HOT.
            float up = n.y() * 0.5f + 0.5f;
            float r = net.minecraft.util.Mth.lerp(up, AMBER[0], HOT[0]);
            float g = net.minecraft.util.Mth.lerp(up, AMBER[1], HOT[1]);
            float b = net.minecraft.util.Mth.lerp(up, AMBER[2], HOT[2]);
            float shade = 0.72f + 0.18f * up + 0.15f * fres;
            float alpha = 0.20f + 0.50f * fres * fres;
            // 결정적 면 변이 ±8%(면 인덱스·시드 해시).
            float var = 0.92f + 0.16f * (((f[0] * 7 + f[1] * 3 + m.seed) & 7) / 7f);
            // The hash picks 0..7 of 7 steps, giving 0.92..1.08; e.g. f[0]=0, f[1]=1, seed 17
            // gives 20&7=4, i.e. about 1.011.
            shade *= var;
            r = net.minecraft.util.Mth.clamp(r * shade, 0, 1);
            g = net.minecraft.util.Mth.clamp(g * shade, 0, 1);
            b = net.minecraft.util.Mth.clamp(b * shade, 0, 1);
            vc.addVertex(pose, p0.x, p0.y, p0.z).setColor(r, g, b, alpha);
            vc.addVertex(pose, p1.x, p1.y, p1.z).setColor(r, g, b, alpha);
            vc.addVertex(pose, p2.x, p2.y, p2.z).setColor(r, g, b, alpha);
            vc.addVertex(pose, p3.x, p3.y, p3.z).setColor(r, g, b, alpha);
        }
    }

    /** 빛 모서리선 + 코어 백열 라인 + 타이머 크랙. */
    private static void drawEdges(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f pose, Model m, float time) {
        // Width grows 0.0019 per block of distance to keep on-screen thickness similar; the 0.005
        // floor applies within about 2.6 blocks.
        float w = Math.max(0.005f, m.dist * 0.0019f);
        // Stronger glow raises edge alpha, capped at 1.
        float a = Math.min(1f, 0.55f + 0.3f * m.glow);
        float[] edge = {1f, 0.84f, 0.42f};
        for (int[] e : EDGES) {
            org.joml.Vector3f p = m.v[e[0]], q = m.v[e[1]];
            org.joml.Vector3f mid = new org.joml.Vector3f(p).add(q).mul(0.5f);
            // Compares the edge's outward direction with the camera-to-edge direction; a positive
            // value means the edge is on the far side.
            float inward = new org.joml.Vector3f(mid).sub(m.c).normalize().dot(new org.joml.Vector3f(mid).normalize());
            float k = inward > 0 ? 0.35f : 1f; // 카메라 반대편(뒤쪽) 모서리는 옅게
            PrismShardClient.line(vc, pose, p, q, 0, 0, w, edge, a * 0.75f * k, Float.NaN);
        }
        // 관통 코어 백열 라인(세로 + 대각).
        float core = 0.096599996f; // 코어 반길이
        // The core half-length of 0.0966 is 0.42×SIZE.
        org.joml.Vector3f c = m.c;
        float ca = 0.5f * m.glow;
        PrismShardClient.line(vc, pose, new org.joml.Vector3f(c).add(0, core, 0),
                new org.joml.Vector3f(c).add(0, -core, 0), 0, 0, w * 1.6f, HOT, ca, Float.NaN);
        // Vertices 0 and 23 lie in opposite octants; each is pulled to 40% of its distance from
        // the centre for the diagonal.
        PrismShardClient.line(vc, pose, new org.joml.Vector3f(m.v[0]).sub(c).mul(0.4f).add(c),
                new org.joml.Vector3f(m.v[23]).sub(c).mul(0.4f).add(c), 0, 0, w * 1.3f, HOT, ca * 0.7f, Float.NaN);
        // 타이머 크랙 — 임의 모서리를 표면 바로 위의 꺾인 점으로 잇는 지그재그선.
        if (m.crack > 0) {
            // Reseeding with the orb seed every frame picks the same edges each frame, and since
            // each pass draws a fixed number of values, earlier cracks stay put as count grows
            // from 1 to 8.
            net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(m.seed);
            int count = 1 + Math.round(m.crack * 7);
            for (int i = 0; i < count; i++) {
                int[] e = EDGES[r.nextInt(EDGES.length)];
                org.joml.Vector3f p = m.v[e[0]], q = m.v[e[1]];
                org.joml.Vector3f mid = new org.joml.Vector3f(p).add(q).mul(0.5f)
                        .sub(c).add((r.nextFloat() - .5f) * SIZE * 0.7f, (r.nextFloat() - .5f) * SIZE * 0.7f,
                                (r.nextFloat() - .5f) * SIZE * 0.7f);
                if (mid.lengthSquared() < 1.0e-8f) continue;
                // The kink point is set at radius 0.2346 (1.02×SIZE), just outside the surface.
                mid.normalize(0.2346f).add(c);
                // Crack brightness grows with progress and flickers with a phase offset per crack
                // index i.
                float ka = (0.5f + 0.5f * m.crack) * (0.7f + 0.3f * net.minecraft.util.Mth.sin(time * 1.3f + i));
                PrismShardClient.line(vc, pose, p, mid, 0, 0, w * 1.1f, HOT, ka, Float.NaN);
                PrismShardClient.line(vc, pose, mid, q, 0, 0, w * 1.1f, HOT, ka * 0.8f, Float.NaN);
            }
        }
    }
}

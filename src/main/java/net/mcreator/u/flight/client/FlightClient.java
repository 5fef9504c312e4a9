package net.mcreator.u.flight.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.u.flight.FlightMessage;
import net.mcreator.u.fx.client.AnastasiaArmUse;
import net.mcreator.u.fx.client.AnastasiaFlightStyle;
import net.mcreator.u.fx.client.BoltArcClient;
import net.mcreator.u.fx.client.CamaraWingFlight;
import net.mcreator.u.fx.client.ExclusiveClient;
import net.mcreator.u.fx.client.FlameFormClient;
import net.mcreator.u.fx.client.FlameVortexClient;
import net.mcreator.u.fx.client.FxClock;
import net.mcreator.u.fx.client.LiftoffClient;
import net.mcreator.u.fx.client.NewsflashClient;
import net.mcreator.u.fx.client.PressReleaseClient;
import net.mcreator.u.fx.client.RedolantFlightStyle;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The client half of flight: the local player's input and flight physics (sent to the server through
 * {@link FlightMessage}), the server's state and event packets, a {@link Visual} per flying player on this screen,
 * the style chosen by key and ticked, RedolantAnim, the body tilt and the camera kicks (shake, FOV, pitch).
 *
 * <p>Keys (vanilla): double tap of jump = take off / drop out; in the air jump / sneak = climb / sink; sprint
 * forward = sprint form, a double tap of sprint in it = afterburner, jump in it = boost; sneak while sprinting or
 * looking down = dive; double tap of left / right = roll; sneak + jump on the ground = coiled takeoff.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FlightClient {
    private FlightClient() {}

    static final String REDOLANT = "redolant";
    /** Double-tap window, in ticks. */
    private static final int TAP = 7;
    private static final double HOVER_SPEED = 0.55, CLIMB = 0.45, MAX_DIVE = 3.4;
    /** ANIM codes: emote 0..31 (bit 0x10 = mirrored), takeoff 32.., travel 48.., coil 64.. (bit 0x8 = mirrored). */
    private static final int A_TAKEOFF = 32, A_TRAVEL = 48, A_COIL = 64;

    /** One flying player as seen on this screen; fed by the server's state and events. */
    public static final class Visual {
        public String style = "";
        @Nullable FlightStyle impl;
        public boolean flying, sprint, dive, burn, rollSmall, newsFast;
        public int age, emoteAge = -1, emoteVariant, emoteDir = 1, takeoffAge = -1, takeoffVariant, animDir = 1,
            rollAge = -1, rollDir = 1, rollDirSign = 1, newsAge = -1, coilAge = -1, coilVariant, coilDir = 1,
            diveAge = -1, diveVariant, softLandAge = -1, travelAge = -1, travelVariant, landAge = -1, landVariant;
        public float hover, glide, fast, brake, pitch, prep, prepO, redSkill, redSkillO, surfRoll, surfRollO, useR, useL;
        float w, wO, pitchO, bank, bankO, tuck, tuckO, ph, phO, lastSpeed, heading, idleTicks;
        int idleVariant = -1;
        final float[] idle = new float[7], idleO = new float[7], anim = new float[11], animO = new float[11];
        /** Smoothed motion per tick, from position deltas (works the same for every player). */
        public Vec3 motion = Vec3.ZERO;
        @Nullable Vec3 prev;
        /** RedolantAnim's per-player state. */
        public Object red;
        private Object styleData;

        /** Flight weight 0..1, partial-tick lerped. */
        public float blend(float pt) { return Mth.lerp(pt, wO, w); }
        public int coilLen() { return len(RedolantAnim.COILS[Mth.clamp(coilVariant, 0, 3)], 14); }
        /** Hand flames are out while diving. */
        public boolean flamesOff() { return dive; }
        public Object styleData() { return styleData; }
        public void styleData(Object data) { styleData = data; }
    }

    private static final Map<Integer, Visual> VIS = new HashMap<>();
    private static Map<String, FlightStyle> styles;

    // ── the local rider ──
    @Nullable private static String allowed;
    private static boolean flying, sprint, dive, burn;
    /** Skills that move the player themselves hold the flight physics while set. */
    public static boolean suspended;
    /** A Liftoff charge in the air: hang in place. */
    public static boolean chargeHold;
    private static Vec3 vel = Vec3.ZERO;
    private static int liftTicks, liftTotal, prime, coil = -1, idleTicks, fastTicks, lastEmote = -1;
    private static double liftVy;
    private static boolean jumpWas, sprintWas, leftWas, rightWas;
    private static int jumpAt = -100, sprintAt = -100, leftAt = -100, rightAt = -100;

    // ── camera ──
    private static float shakeAmp, fovKick, fov = 1f, kick, kickO, kickVel;
    private static int shakeLeft, shakeLen;

    public static Visual visual(int id) { return VIS.get(id); }

    static FlightStyle style(String key) {
        if (styles == null) styles = Map.of(REDOLANT, new RedolantFlightStyle(), "anastasia", new AnastasiaFlightStyle());
        return styles.get(key);
    }

    /** Length in ticks of a clip, or the fallback when the clip is missing. */
    static int len(String clip, int dflt) {
        RedolantAnim.Clip c = RedolantAnim.clip(clip);
        return c == null ? dflt : (int) c.len;
    }

    /** Sprint-form airspeed of a style, blocks per tick. */
    public static double sprintSpeed(String style) {
        return REDOLANT.equals(style) ? 2.6 : "anastasia".equals(style) ? 2.0 : 1.8;
    }

    public static boolean localFlying() { return flying; }

    public static boolean isFlying(Player p) {
        if (p == Minecraft.getInstance().player) return flying;
        Visual v = VIS.get(p.getId());
        return v != null && v.flying;
    }

    public static boolean isRedolant(Player p) {
        Visual v = VIS.get(p.getId());
        return v != null && REDOLANT.equals(v.style);
    }

    // ── server → client ──

    public static void onMessage(byte kind, int entityId, byte data, String style) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer me = mc.player;
        switch (kind) {
            case FlightMessage.ALLOW -> {
                allowed = style.isEmpty() ? null : style;
                if (allowed == null) halt();
            }
            case FlightMessage.RESUME -> {
                allowed = style.isEmpty() ? allowed : style;
                if (!flying && me != null) { flying = true; vel = me.getDeltaMovement(); }
            }
            case FlightMessage.STATE -> {
                if (level == null) return;
                Visual v = VIS.computeIfAbsent(entityId, k -> new Visual());
                Player p = level.getEntity(entityId) instanceof Player pl ? pl : null;
                // Low nibble = flags, high nibble = dive variant; the byte may arrive negative.
                boolean f = (data & 1) != 0, sp = (data & 2) != 0, dv = (data & 4) != 0, bn = (data & 8) != 0;
                if (!style.isEmpty()) { v.style = style; v.impl = style(style); }
                boolean was = v.flying, wasDive = v.dive, wasBurn = v.burn;
                v.flying = f; v.sprint = sp; v.dive = dv; v.burn = bn; v.diveVariant = (data >> 4) & 0xF;
                if (me != null && entityId == me.getId()) {
                    // The server is the authority: follow its verdict.
                    if (!f && flying) halt();
                    else if (f && !flying) { flying = true; vel = me.getDeltaMovement(); }
                    if (f) { sprint = sp; dive = dv; burn = bn; }
                }
                if (p == null || v.impl == null) return;
                if (f && !was) v.impl.takeoff(level, p, v);
                if (f && dv && !wasDive) { v.diveAge = 0; v.impl.dive(level, p, v); }
                if (f && wasDive && !dv) v.impl.relaunch(level, p, v);
                if (f && bn != wasBurn) v.impl.afterburn(level, p, v, bn);
                if (!f && was) {
                    // A dive ends in the slam event, which plays the landing itself.
                    if (!wasDive) { v.softLandAge = 0; v.impl.land(level, p, v, false); }
                    v.impl.stop(v);
                }
            }
            case FlightMessage.ROLL_EVENT -> event(level, entityId, v -> {
                v.rollAge = 0;
                v.rollDir = data < 0 ? -1 : 1;
                v.rollDirSign = v.rollDir;
                v.rollSmall = Math.abs(data) < 2;
                return true;
            }, (s, p, v) -> s.roll(level, p, v));
            case FlightMessage.BOOST_EVENT -> {
                event(level, entityId, v -> true, (s, p, v) -> s.boost(level, p, v));
                if (me != null && entityId == me.getId()) { kickFov(0.06f); shake(0.5f, 4); }
            }
            case FlightMessage.HARD_LAND_EVENT -> {
                if (level == null) return;
                Visual v = VIS.computeIfAbsent(entityId, k -> new Visual());
                if (!style.isEmpty()) { v.style = style; v.impl = style(style); }
                v.landAge = 0;
                v.landVariant = level.random.nextInt(4);
                if (level.getEntity(entityId) instanceof Player p && v.impl != null) v.impl.land(level, p, v, true);
                if (me != null && entityId == me.getId()) { shake(2.2f, 10); pitchKick(3f); kickFov(-0.06f); }
            }
            case FlightMessage.ANIM_EVENT -> event(level, entityId, v -> {
                int c = data & 0xFF;
                int dir = (c & (c < A_TAKEOFF ? 0x10 : 0x8)) != 0 ? -1 : 1;
                if (c < A_TAKEOFF) { v.emoteAge = 0; v.emoteVariant = c & 0xF; v.emoteDir = dir; }
                else if (c < A_TRAVEL) { v.takeoffAge = 0; v.takeoffVariant = c & 3; v.animDir = dir; }
                else if (c < A_COIL) { v.travelAge = 0; v.travelVariant = c & 3; v.animDir = dir; }
                else { v.coilAge = 0; v.coilVariant = c & 3; v.coilDir = dir; }
                return false;
            }, null);
            default -> {}
        }
    }

    private interface Hook { void run(FlightStyle s, Player p, Visual v); }

    /** Applies an event to an entity's visual, then (when asked) lets its style react. */
    private static void event(@Nullable ClientLevel level, int id, Predicate<Visual> apply, @Nullable Hook hook) {
        if (level == null) return;
        Visual v = VIS.computeIfAbsent(id, k -> new Visual());
        if (apply.test(v) && hook != null && v.impl != null && level.getEntity(id) instanceof Player p) hook.run(v.impl, p, v);
    }

    // ── called by the skill clients ──

    /** Adds a push to the local flight velocity. */
    public static void impulse(Vec3 d) { vel = vel.add(d); }

    /** Lifts the suspension and continues flying with the given velocity. */
    public static void resumeWith(Vec3 v) {
        suspended = false;
        if (flying) vel = v;
    }

    /** Keeps a Newsflash dash's momentum for a few ticks instead of braking it. */
    public static void primeFromNewsflash() { prime = 12; }

    public static void startNewsBurst(int id) {
        Visual v = VIS.get(id);
        if (v != null) { v.newsAge = 0; v.newsFast = v.fast > 0.5f; }
    }

    /** Ends the local flight as a landing. */
    public static void land() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (flying && p != null) stop(p, false);
    }

    /** Starts flying for a Liftoff launch; false when flight is not allowed. */
    public static boolean startLiftoff(LocalPlayer p) {
        if (flying) return true;
        if (allowed == null || !p.isAlive() || p.isSpectator() || p.isPassenger()) return false;
        start(p, 1 + p.getRandom().nextInt(3));
        return true;
    }

    /** Rises about {@code height} blocks over {@code ticks} ticks. */
    public static void liftoff(double height, int ticks) {
        liftTotal = liftTicks = Math.max(1, ticks);
        // A linearly fading climb covers twice the average speed's distance: v0 = 2h / n.
        liftVy = 2.0 * height / liftTotal;
    }

    // ── local input and physics ──

    private static void start(LocalPlayer p, int takeoff) {
        flying = true; sprint = dive = burn = false;
        idleTicks = fastTicks = 0;
        vel = p.getDeltaMovement().add(0, p.onGround() ? 0.42 : 0.1, 0);
        RandomSource r = p.getRandom();
        // The variant goes first, so watchers already know it when the state says "flying".
        FlightMessage.send(FlightMessage.ANIM, (byte) (A_TAKEOFF + takeoff + (r.nextBoolean() ? 8 : 0)));
        FlightMessage.send(FlightMessage.START, (byte) 0);
    }

    private static void stop(LocalPlayer p, boolean slam) {
        flying = false;
        FlightMessage.send(FlightMessage.STOP, (byte) (slam ? 1 : 0));
        sprint = dive = burn = false;
        liftTicks = 0;
        p.setDeltaMovement(vel.x * 0.3, Math.min(vel.y, 0), vel.z * 0.3);
    }

    /** Local flight ends without a packet (the server already stopped it). */
    private static void halt() {
        flying = sprint = dive = burn = false;
        liftTicks = 0;
        coil = -1;
    }

    private static boolean down(KeyMapping k) {
        return k.isDown() && Minecraft.getInstance().screen == null;
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        // Shift and jump steer the flight; vanilla must not crouch or jump with them.
        if (flying && e.getEntity() == Minecraft.getInstance().player) {
            e.getInput().shiftKeyDown = false;
            e.getInput().jumping = false;
        }
    }

    @SubscribeEvent
    public static void onTickPre(PlayerTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (!(e.getEntity() instanceof LocalPlayer p) || p != mc.player) return;
        int now = p.tickCount;
        boolean jump = down(mc.options.keyJump), shift = down(mc.options.keyShift), run = down(mc.options.keySprint);
        boolean left = down(mc.options.keyLeft), right = down(mc.options.keyRight);
        boolean jumpPress = jump && !jumpWas, runPress = run && !sprintWas;
        boolean jumpTap = jumpPress && now > jumpAt && now - jumpAt <= TAP, runTap = runPress && now > sprintAt && now - sprintAt <= TAP;
        boolean leftTap = left && !leftWas && now > leftAt && now - leftAt <= TAP;
        boolean rightTap = right && !rightWas && now > rightAt && now - rightAt <= TAP;
        if (jumpPress) jumpAt = jumpTap ? -100 : now;
        if (runPress) sprintAt = runTap ? -100 : now;
        if (left && !leftWas) leftAt = leftTap ? -100 : now;
        if (right && !rightWas) rightAt = rightTap ? -100 : now;
        jumpWas = jump; sprintWas = run; leftWas = left; rightWas = right;

        boolean able = allowed != null && p.isAlive() && !p.isSpectator() && !p.isPassenger();
        if (!flying) {
            if (coil >= 0) {
                // Coiled on the ground: hold still, then spring up into flight.
                if (!able) { coil = -1; return; }
                p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
                if (--coil < 0) {
                    start(p, 1);
                    vel = new Vec3(0, 1.3, 0).add(p.getLookAngle().multiply(0.3, 0, 0.3));
                }
                return;
            }
            if (!able || suspended) return;
            if (shift && jumpPress && p.onGround()) {
                int cv = p.getRandom().nextInt(4);
                coil = len(RedolantAnim.COILS[cv], 14);
                FlightMessage.send(FlightMessage.ANIM, (byte) (A_COIL + cv + (p.getRandom().nextBoolean() ? 8 : 0)));
            } else if (jumpTap) start(p, p.onGround() ? 1 + p.getRandom().nextInt(3) : 0);
            return;
        }
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || p.isInWater()) { stop(p, false); return; }
        if (suspended) return;
        float fwd = p.input.forwardImpulse, strafe = p.input.leftImpulse;
        Vec3 look = p.getLookAngle();

        // form changes, each told to the server (it relays them to every watcher)
        if (jumpTap && !sprint && !dive) { stop(p, false); return; }
        boolean runWant = (run || sprint) && fwd > 0 && !dive;
        if (runWant != sprint) { sprint = runWant; if (!sprint) burn = false; FlightMessage.send(FlightMessage.SPRINT, (byte) (sprint ? 1 : 0)); }
        if (sprint && runTap) { burn = !burn; FlightMessage.send(FlightMessage.AFTERBURN, (byte) (burn ? 1 : 0)); }
        boolean diveWant = shift && (sprint || dive || p.getXRot() > 50f);
        if (diveWant != dive) {
            dive = diveWant;
            if (dive) { sprint = burn = false; }
            int dv = RedolantAnim.DIVE_BASE + p.getRandom().nextInt(RedolantAnim.DIVES.length);
            FlightMessage.send(FlightMessage.DIVE, (byte) (dive ? dv + 1 : 0));
        }
        if (sprint && jumpPress) { vel = vel.add(look.scale(0.8)); FlightMessage.send(FlightMessage.BOOST, (byte) 0); }
        if (leftTap || rightTap) {
            int dir = rightTap ? 1 : -1;
            double yaw = Math.toRadians(p.getYRot());
            Vec3 rightV = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            vel = vel.add(rightV.scale(dir * (sprint ? 1.1 : 0.6)));
            FlightMessage.send(FlightMessage.ROLL, (byte) (dir * (sprint ? 2 : 1)));
        }

        // physics
        if (dive) {
            vel = vel.add(look.scale(0.12)).add(0, -0.06, 0);
            if (vel.length() > MAX_DIVE) vel = vel.normalize().scale(MAX_DIVE);
        } else if (sprint) {
            Vec3 target = look.scale(sprintSpeed(allowed) * (burn ? 1.5 : 1.0));
            vel = vel.add(target.subtract(vel).scale(prime > 0 ? 0.02 : 0.08));
        } else {
            float yaw = p.getYRot() * Mth.DEG_TO_RAD;
            double tx = (-Mth.sin(yaw) * fwd + Mth.cos(yaw) * strafe) * HOVER_SPEED;
            double tz = (Mth.cos(yaw) * fwd + Mth.sin(yaw) * strafe) * HOVER_SPEED;
            double ty = (jump ? CLIMB : 0) - (shift ? CLIMB : 0);
            vel = vel.add(new Vec3(tx, ty, tz).subtract(vel).scale(prime > 0 ? 0.03 : 0.18));
        }
        if (prime > 0) prime--;
        if (chargeHold) vel = vel.scale(0.6);
        if (liftTicks > 0) {
            // Liftoff: the climb fades linearly to zero over its ticks.
            vel = new Vec3(vel.x * 0.8, liftVy * liftTicks / liftTotal, vel.z * 0.8);
            liftTicks--;
        }
        p.setDeltaMovement(vel);
        p.resetFallDistance();

        // idle emotes and travel variants, relayed so every screen plays the same one
        Visual v = VIS.get(p.getId());
        if (v == null) return;
        boolean still = fwd == 0 && strafe == 0 && !jump && !shift && v.hover > 0.9f && v.emoteAge < 0;
        idleTicks = still ? idleTicks + 1 : 0;
        if (idleTicks > 120) {
            idleTicks = 0;
            lastEmote = RedolantAnim.pickEmote(p, p.getRandom(), lastEmote);
            FlightMessage.send(FlightMessage.ANIM, (byte) (lastEmote | (p.getRandom().nextBoolean() ? 0x10 : 0)));
        }
        fastTicks = v.fast > 0.8f && !dive ? fastTicks + 1 : 0;
        if (fastTicks == 40) FlightMessage.send(FlightMessage.ANIM,
            (byte) (A_TRAVEL + p.getRandom().nextInt(RedolantAnim.TRAVEL.length) + (p.getRandom().nextBoolean() ? 8 : 0)));
    }

    @SubscribeEvent
    public static void onTickPost(PlayerTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!(e.getEntity() instanceof LocalPlayer p) || p != mc.player || !flying || suspended) return;
        // Something blocked the move: keep only what was achieved on that axis.
        if (p.horizontalCollision) vel = new Vec3(p.getDeltaMovement().x, vel.y, p.getDeltaMovement().z);
        if (p.onGround() && vel.y <= 0.01 && liftTicks == 0) stop(p, dive);
        else if (p.verticalCollision && !p.onGround() && vel.y > 0) vel = new Vec3(vel.x, 0, vel.z);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        halt();
        allowed = null;
        suspended = chargeHold = false;
        for (Visual v : VIS.values()) if (v.impl != null) v.impl.stop(v);
        VIS.clear();
    }

    // ── every visual, once per client tick ──

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        kickO = kick;
        // pitch kick: a damped spring back to 0
        kickVel = (kickVel - kick * 0.35f) * 0.6f;
        kick += kickVel;
        if (shakeLeft > 0) shakeLeft--;
        fovKick *= 0.8f;
        Iterator<Map.Entry<Integer, Visual>> it = VIS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Visual> en = it.next();
            Visual v = en.getValue();
            Entity ent = level.getEntity(en.getKey());
            if (!(ent instanceof Player p) || ent.isRemoved()) {
                if (v.impl != null) v.impl.stop(v);
                it.remove();
                continue;
            }
            tickVisual(level, p, v);
            if (v.flying && v.impl != null) v.impl.tick(level, p, v);
            boolean red = REDOLANT.equals(v.style);
            if (red) RedolantAnim.tick(level, v, p);
            if (!v.flying && v.w < 0.001f && v.landAge < 0 && v.softLandAge < 0 && v.coilAge < 0
                && (!red || !RedolantAnim.busy(v))) it.remove();
        }
    }

    private static float ease(float x, float target, float k) { return x + (target - x) * k; }

    private static int age(int a, int len) { return a < 0 ? -1 : a + 1 > len ? -1 : a + 1; }

    private static void tickVisual(ClientLevel level, Player p, Visual v) {
        v.age++;
        Vec3 pos = p.position();
        Vec3 d = v.prev == null ? Vec3.ZERO : pos.subtract(v.prev);
        if (d.lengthSqr() > 64) d = Vec3.ZERO; // a teleport is not motion
        v.prev = pos;
        v.motion = v.motion.lerp(d, 0.5);
        v.wO = v.w; v.pitchO = v.pitch; v.bankO = v.bank; v.tuckO = v.tuck; v.phO = v.ph; v.prepO = v.prep; v.redSkillO = v.redSkill;
        System.arraycopy(v.idle, 0, v.idleO, 0, 7);
        System.arraycopy(v.anim, 0, v.animO, 0, 11);
        boolean f = v.flying;
        float speed = (float) v.motion.length(), hs = (float) v.motion.horizontalDistance();
        v.w = ease(v.w, f ? 1f : 0f, 0.2f);
        float fastT = !f ? 0f : v.sprint || v.dive ? 1f : Mth.clamp((speed - 0.6f) / 0.6f, 0f, 1f);
        float glideT = f ? Mth.clamp((hs - 0.12f) / 0.3f, 0f, 1f) * (1f - fastT) : 0f;
        v.fast = ease(v.fast, fastT, 0.2f);
        v.glide = ease(v.glide, glideT, 0.2f);
        v.hover = ease(v.hover, f ? 1f - fastT - glideT : 0f, 0.2f);
        v.brake = ease(v.brake, f ? Mth.clamp((v.lastSpeed - speed) * 8f, 0f, 1f) : 0f, 0.3f);
        v.lastSpeed = speed;
        // body pitch in degrees: upright in a hover, level (90) at speed, past 90 in a dive
        float down = speed > 0.05f ? (float) Math.toDegrees(Math.asin(Mth.clamp(-v.motion.y / speed, -1, 1))) : 0f;
        v.pitch = ease(v.pitch, v.glide * (25f + down * 0.3f) + v.fast * Mth.clamp(90f + down, 30f, 178f), 0.25f);
        float heading = hs > 0.08f ? (float) Math.toDegrees(Math.atan2(-v.motion.x, v.motion.z)) : p.yBodyRot;
        float rate = Mth.wrapDegrees(heading - v.heading);
        v.heading = heading;
        v.bank = ease(v.bank, Mth.clamp(rate * 3f, -60f, 60f) * (v.glide + v.fast), 0.25f);
        v.ph += 0.11f + speed * 0.25f;
        Vec3 c = p.position();
        boolean near = f && v.dive && level.clip(new ClipContext(c, c.add(v.motion.normalize().scale(8)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.BLOCK;
        v.prep = ease(v.prep, near ? 1f : 0f, 0.3f);
        v.tuck = ease(v.tuck, v.rollAge >= 0 || v.coilAge >= 0 && v.coilAge < v.coilLen() ? 1f : 0f, 0.35f);
        float[] use = AnastasiaArmUse.skill(p, 1f);
        v.useR = ease(v.useR, use[0], 0.3f);
        v.useL = ease(v.useL, use[1], 0.3f);
        boolean red = REDOLANT.equals(v.style);
        v.redSkill = ease(v.redSkill, red && RedolantAnim.skillActive(p) ? 1f : 0f, 0.25f);

        // idle stance while hovering, changed now and then
        if (v.hover > 0.6f) {
            if (v.idleVariant < 0 || ++v.idleTicks > 240) {
                v.idleTicks = 0;
                v.idleVariant = red ? p.getRandom().nextInt(7) : 1 + p.getRandom().nextInt(4);
            }
        }
        for (int i = 0; i < 7; i++) v.idle[i] = ease(v.idle[i], i == v.idleVariant ? 1f : 0f, 0.08f);

        // pose weights: tk sw sk rk sm op pu pr, then the redolant arm layers
        float[] t = new float[11];
        if (f) {
            if (!red) {
                t[0] = v.tuck;
                t[1] = v.glide * 0.6f;
                t[2] = !v.dive && v.motion.y < -0.5 ? 0.7f : 0f;
                t[3] = v.dive ? 1f : 0f;
                t[4] = v.sprint && !v.burn ? v.fast : 0f;
                t[5] = v.brake;
                t[6] = v.burn ? v.fast : 0f;
                t[7] = v.prep;
            } else if (v.sprint) {
                // one fist forward, or both with the afterburner
                t[v.burn ? 9 : v.rollDirSign < 0 ? 10 : 8] = v.fast;
            }
        }
        for (int i = 0; i < 11; i++) v.anim[i] = ease(v.anim[i], t[i], 0.2f);

        // clip ages
        v.emoteAge = age(v.emoteAge, RedolantAnim.emoteLength(v.emoteVariant));
        v.takeoffAge = age(v.takeoffAge, len(RedolantAnim.TAKEOFFS[v.takeoffVariant & 3], 24));
        v.rollAge = age(v.rollAge, len("dash", 12));
        v.newsAge = age(v.newsAge, len(v.newsFast ? "news_sweep_fast" : "news_sweep", 20));
        v.coilAge = age(v.coilAge, v.coilLen() + len(RedolantAnim.LAUNCHES[v.coilVariant & 3], 12));
        v.softLandAge = age(v.softLandAge, len("land_soft", 16));
        v.travelAge = f && v.fast > 0.5f ? age(v.travelAge, len(RedolantAnim.TRAVEL[v.travelVariant % 3], 60)) : -1;
        v.landAge = age(v.landAge, 24);
        v.diveAge = f && v.dive ? Math.max(0, v.diveAge + 1) : -1;
    }

    // ── pose values read by the model mixin, the first-person body and the skill clients ──

    /**
     * Flight limb pose, or null outside flight: 0 blend, 1 hover, 2 glide, 3 fast, 4 body pitch (rad),
     * 5 time, 6 tuck, 7 dive, 8-10 forward/side/up motion, 11 phase, 12 bank, 13 brake, 14 surface roll (rad),
     * 15 redolant, 16-17 right/left limb use.
     */
    @Nullable
    public static float[] limbPose(Player p, float pt) {
        Visual v = VIS.get(p.getId());
        if (v == null) return null;
        float b = v.blend(pt);
        if (b < 0.001f) return null;
        double yaw = Math.toRadians(p.yBodyRot);
        Vec3 m = v.motion;
        float mf = (float) (m.x * -Math.sin(yaw) + m.z * Math.cos(yaw)), ms = (float) (m.x * -Math.cos(yaw) + m.z * -Math.sin(yaw));
        return new float[]{b, v.hover, v.glide, v.fast, Mth.lerp(pt, v.pitchO, v.pitch) * Mth.DEG_TO_RAD * b,
            v.age + pt, Mth.lerp(pt, v.tuckO, v.tuck), v.dive ? v.fast : 0f,
            Mth.clamp(mf / 0.6f, -1f, 1f), Mth.clamp(ms / 0.6f, -1f, 1f), Mth.clamp((float) m.y / 0.45f, -1f, 1f),
            Mth.lerp(pt, v.phO, v.ph), Mth.lerp(pt, v.bankO, v.bank) / 60f, v.brake,
            Mth.lerp(pt, v.surfRollO, v.surfRoll) * Mth.DEG_TO_RAD, REDOLANT.equals(v.style) ? 1f : 0f, v.useR, v.useL};
    }

    /** Idle stance weights (RedolantAnim.IDLES order), partial-tick lerped. */
    @Nullable
    public static float[] idlePose(Visual v, float pt) {
        float[] out = new float[7];
        for (int i = 0; i < 7; i++) out[i] = Mth.lerp(pt, v.idleO[i], v.idle[i]);
        return out;
    }

    @Nullable
    public static float[] idlePose(Player p, float pt) {
        Visual v = VIS.get(p.getId());
        return v == null ? null : idlePose(v, pt);
    }

    /** Pose weights {tuck, spread, skydive, rocket, superman, open, punch-up, prep, right fist, both fists, left fist}. */
    @Nullable
    public static float[] animPose(Player p, float pt) {
        Visual v = VIS.get(p.getId());
        if (v == null || v.blend(pt) < 0.001f) return null;
        float[] out = new float[11];
        for (int i = 0; i < 11; i++) out[i] = Mth.lerp(pt, v.animO[i], v.anim[i]) * v.blend(pt);
        return out;
    }

    /** Hero-landing crouch weight: the dive's landing prep, then the touchdown. */
    public static float landingPose(Player p, float pt) {
        Visual v = VIS.get(p.getId());
        if (v == null) return 0f;
        float prep = Mth.lerp(pt, v.prepO, v.prep) * 0.6f;
        if (v.landAge < 0) return prep;
        float t = v.landAge + pt;
        float k = t < 3 ? t / 3f : 1f - Mth.clamp((t - 12f) / 12f, 0f, 1f);
        return Math.max(prep, k * k * (3f - 2f * k));
    }

    public static int landingVariant(Player p) {
        Visual v = VIS.get(p.getId());
        return v == null ? 0 : v.landVariant;
    }

    /** Undoes the flight body pitch for arms that a skill aims (model space), or null on the ground. */
    @Nullable
    public static Quaternionf armCorrection(Player p) {
        Visual v = VIS.get(p.getId());
        if (v == null || v.w < 0.001f) return null;
        return new Quaternionf().rotationX(-v.pitch * Mth.DEG_TO_RAD * v.w);
    }

    /**
     * First-person camera follow: {spin, roll, flip°, flip axis xyz, dive flip°, dive flip active}, or null. The dash
     * roll turns about the view; the first ticks of a dive flip forward about the view's right.
     */
    @Nullable
    public static float[] cameraFollow(Player p, float pt, Vector3f view, Vector3f up) {
        Visual v = VIS.get(p.getId());
        if (v == null || v.blend(pt) < 0.001f) return null;
        float w = v.blend(pt);
        float roll = Mth.lerp(pt, v.bankO, v.bank) * 0.4f * w;
        float dash = v.rollAge >= 0 ? 360f * smooth((v.rollAge + pt) / len("dash", 12)) * v.rollDir * (v.rollSmall ? 0f : 1f) : 0f;
        boolean flip = v.diveAge >= 0 && v.diveAge < 12;
        Vector3f axis = flip ? new Vector3f(view).cross(up).normalize() : new Vector3f(view);
        float diveFlip = flip ? 360f * smooth((v.diveAge + pt) / 12f) : 0f;
        return new float[]{0f, roll, dash, axis.x, axis.y, axis.z, diveFlip, flip ? 1f : 0f};
    }

    private static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }

    // ── body tilt ──

    private static final Set<Integer> PUSHED = new HashSet<>();

    // On the living render events, which a cancelled RenderPlayerEvent.Pre (TableView's lean) skips with its Post:
    // the push is always popped.
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderLivingEvent.Pre<?, ?> e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Visual v = VIS.get(p.getId());
        float pt = e.getPartialTick(), fpt = FxClock.pt(pt);
        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        PUSHED.add(p.getId());
        // the skills' whole-body moves (crouch drops, leans, spins), each a no-op while its skill is idle
        LiftoffClient.applyTilt(p, ps, fpt); NewsflashClient.applyTilt(p, ps, fpt); PressReleaseClient.applyTilt(p, ps, fpt);
        ExclusiveClient.applyTilt(p, ps, fpt); BoltArcClient.applyTilt(p, ps, fpt); CamaraWingFlight.applyTilt(p, ps, fpt);
        FlameFormClient.applyFormTilt(p, ps, fpt); FlameVortexClient.applyTilt(p, ps, fpt);
        if (v == null || v.blend(pt) < 0.001f || FlameVortexClient.overridesBody(p)) return;
        float w = v.blend(pt);
        float pitch = Mth.lerp(pt, v.pitchO, v.pitch) * Mth.DEG_TO_RAD * w;
        float roll = (Mth.lerp(pt, v.bankO, v.bank) + Mth.lerp(pt, v.surfRollO, v.surfRoll)) * Mth.DEG_TO_RAD * w;
        if (v.rollAge >= 0) roll += Mth.TWO_PI * smooth((v.rollAge + pt) / len("dash", 12)) * v.rollDir;
        float twist = 0f, lift = 0f;
        float[] x = REDOLANT.equals(v.style) ? RedolantAnim.bodyExtras(p, pt) : null;
        if (x != null) { pitch += x[0]; twist = x[1]; roll += x[2]; lift = x[3]; }
        float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        float cy = p.getBbHeight() * 0.5f;
        // about the body's own axes: into its frame, pitch forward, roll, twist, back out
        ps.translate(0f, cy + lift, 0f);
        ps.mulPose(new Quaternionf().rotationY(-yaw).rotateX(pitch).rotateZ(roll).rotateY(twist).rotateY(yaw));
        ps.translate(0f, -cy, 0f);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderLivingEvent.Post<?, ?> e) {
        if (PUSHED.remove(e.getEntity().getId())) e.getPoseStack().popPose();
    }

    // ── camera kicks ──

    /** Camera shake of the given strength (degrees) fading over {@code ticks}. */
    public static void shake(float amp, int ticks) {
        if (shakeLeft > 0 && shakeAmp * shakeLeft / (float) shakeLen > amp) return; // a stronger one is running
        shakeAmp = amp; shakeLeft = shakeLen = Math.max(1, ticks);
    }

    /** A pitch jolt in degrees (positive looks down) that springs back. */
    public static void pitchKick(float deg) { kickVel += deg; }

    /** A short FOV pulse: +0.1 widens by 10 %. */
    public static void kickFov(float amount) { fovKick += amount; }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        float pt = (float) e.getPartialTick();
        float k = Mth.lerp(pt, kickO, kick);
        if (shakeLeft > 0) {
            float a = shakeAmp * (shakeLeft - pt) / shakeLen;
            float t = (System.nanoTime() % 1_000_000_000L) / 1e9f * 60f;
            e.setYaw(e.getYaw() + a * Mth.sin(t * 1.7f));
            e.setPitch(e.getPitch() + a * 0.8f * Mth.sin(t * 2.3f + 1f));
            e.setRoll(e.getRoll() + a * 0.5f * Mth.sin(t * 1.3f + 2f));
        }
        if (Math.abs(k) > 0.01f) e.setPitch(e.getPitch() + k);
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent e) {
        if (e.getPlayer() != Minecraft.getInstance().player) return;
        float target = flying ? 1f + Mth.clamp((float) (vel.length() - 0.6) * 0.06f, 0f, 0.15f) : 1f;
        fov += (target - fov) * 0.12f;
        float m = fov * (1f + fovKick);
        if (Math.abs(m - 1f) > 0.001f) e.setNewFovModifier(e.getNewFovModifier() * m);
    }
}

/*
 * Drives the client side of a ground-pound move for each caster entity id. The onStart, onMount,
 * onPound and onEnd entry points create or advance a State in the shared STATES map. The tick
 * handler ages every state, moves it from TENSE to LEAP after 4 ticks and drops it on timeouts.
 * The other handlers only read that map: the player tick steers the local player, and the FOV and
 * render hooks derive camera and body offsets. pose() turns phase and age into the weight array
 * that apply() and fpArm() consume, and flight stays suspended through FlightClient.suspended
 * until mount, end or a leap timeout.
 */
package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Ground Pound'un istemci tarafi.
 *
 * Vurus hissini kurar: kamera sarsintisi, kromatik sapma, yayilan sok halkasi,
 * toz, hiz cizgileri, FOV darbesi, oyuncu kol/govde pozu ve yere serilmis
 * hedefin yatirilmasi.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class GroundPoundClient {
    private GroundPoundClient() {
    }

    /**
     * Phases run in this order. TENSE moves to LEAP only in onClientTick, LEAP to MOUNT only in
     * onMount, and MOUNT to END only in onEnd.
     */
    private enum Phase {TENSE, LEAP, MOUNT, END}

    /**
     * Holds the record for one caster. age counts ticks since the current phase began and is reset
     * to 0 on each phase change, and the pose, FOV and timeout math all measure from it.
     */
    private static final class State {
        Phase phase = Phase.TENSE;
        int age;
        int targetId = -1;
        Vec3 point;
        /**
         * Set only for the local player when flight was active at start. It zeroes vertical speed
         * while tensing and tells the leap timeout to release suspended flight.
         */
        boolean wasFlying;
        /** Son vurusun tazeligi; her tick azalir. */
        float hit;
        /** Kilitlenmis yere-serilme yonu (derece). */
        float lieYaw;
    }

    /**
     * Keyed by caster entity id with one entry per caster, so a new start for the same id replaces
     * the old state.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /** Ayaga kalkis suresi (tick). */
    private static final int END_TICKS = 7;

    // ===== Sunucu baglantilari =====

    public static void onStart(int id, Vec3 point, int targetId) {
        Minecraft mc = Minecraft.getInstance();
        // Every start begins a fresh state in TENSE at age 0.
        State s = new State();
        s.point = point;
        s.targetId = targetId;
        STATES.put(id, s);

        // Only the local caster's flight is suspended; other casters just get the visual state.
        if (mc.player != null && mc.player.getId() == id && FlightClient.isFlying(mc.player)) {
            // Ucus, hamle boyunca askiya alinir.
            s.wasFlying = true;
            FlightClient.suspended = true;
        }
    }

    public static void onMount(int id, Vec3 point) {
        Minecraft mc = Minecraft.getInstance();
        // computeIfAbsent lets a mount arrive without a prior start. Such a state keeps targetId
        // -1, so targetPos falls back to point.
        State s = STATES.computeIfAbsent(id, k -> new State());
        s.phase = Phase.MOUNT;
        s.age = 0;
        s.point = point;

        // Kilitlenmis serme yonu: hedefe dogru, cok yakinsa bakis yonu.
        var level = mc.level;
        Entity caster = level != null ? level.getEntity(id) : null;
        if (caster != null) {
            Vec3 d = point.subtract(caster.position());
            // A squared horizontal distance above 0.04 means more than 0.2 blocks away. Example: a
            // point 1 block along +x gives atan2(-1, 0) = -90 degrees, the yaw whose forward
            // vector (-sin, cos) points at +x. Any closer and the caster's own yaw is kept.
            s.lieYaw = d.x * d.x + d.z * d.z > 0.04
                    ? (float) Math.toDegrees(Math.atan2(-d.x, d.z))
                    : caster.getYRot();
        }

        if (mc.player != null && mc.player.getId() == id) {
            // Landing clears flight whether the player was flying at start or started flying
            // later.
            if (s.wasFlying || FlightClient.isFlying(mc.player)) {
                FlightClient.suspended = false;
                FlightClient.land();
            }
            // Serilme anindaki darbe.
            FlightClient.shake(1.6F, 7);
            FlightClient.pitchKick(-1.5F);
        }
        // Pelerin darbeyi alir.
        CapeCloth.impulse(id, 0, 1, -0.3F, 10F);

        if (level != null && Fx.ready()) {
            FxRecipes.groundImpact(level, point.x, point.y, point.z, 1F);
        }
    }

    public static void onPound(int id, Vec3 ground, Vec3 flat, int code) {
        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            return;
        }

        // Code packs two digits: a tens digit of 1 marks the final hit, and the units digit is the
        // pound index. Example: 13 gives the final hit with i = 3, and 4 gives a regular pound
        // with i = 4.
        boolean fin = code / 10 % 10 == 1;
        int i = code % 10;

        State s = STATES.get(id);
        if (s != null) {
            s.hit = fin ? 1F : 0.4F;
            // Yerel yas, sunucunun vurus tick'ine en fazla 3 tick sapmayla hizalanir.
            int want = fin ? net.mcreator.u.procedures.GroundPoundProcedure.finalTick()
                    : net.mcreator.u.procedures.GroundPoundProcedure.poundTick(i);
            // Example: age 10 with want 12 snaps to 12, but age 20 is left running, so a large
            // mismatch never makes the animation jump.
            if (s.phase == Phase.MOUNT && Math.abs(s.age - want) <= 3) {
                s.age = want;
            }
        }

        if (mc.player != null) {
            if (mc.player.getId() == id) {
                if (fin) {
                    FlightClient.shake(3.2F, 12);
                    FlightClient.pitchKick(2.8F);
                    // Son vurusta kromatik sapma.
                    ImpactAberration.hit(0.65F);
                } else {
                    // Regular shake grows with the pound index: i = 0 gives 1.0 and i = 4 gives
                    // 1.6.
                    FlightClient.shake(1F + 0.15F * i, 4);
                    FlightClient.pitchKick(0.9F);
                }
            } else {
                // Yakindaki oyunculara mesafeyle azalan sarsinti.
                double dist = mc.player.position().distanceTo(ground);
                // Falloff reaches zero at 22 blocks for the final hit and 12 for the others.
                // Strength uses k squared, so a regular pound 6 blocks away gives k 0.5 and a
                // strength of 0.8 * 0.25 = 0.2.
                float k = (float) Mth.clamp(1 - dist / (fin ? 22 : 12), 0, 1);
                if (k > 0) {
                    FlightClient.shake((fin ? 2.4F : 0.8F) * k * k, fin ? 9 : 4);
                }
            }
        }

        if (Fx.ready()) {
            // The ring sits 0.1 above the ground and gets a larger radius and longer life on the
            // final hit.
            FxRecipes.shockRing(level, ground.x, ground.y + 0.1, ground.z,
                    new Vec3(0, 1, 0), 0.2F, fin ? 4.5F : 1.8F, fin ? 10 : 6,
                    fin ? 0.6F : 0.45F, 0);
        }
    }

    public static void onEnd(int id) {
        Minecraft mc = Minecraft.getInstance();
        State s = STATES.get(id);
        if (s == null) {
            return;
        }
        s.phase = Phase.END;
        s.age = 0;

        if (mc.player != null && mc.player.getId() == id) {
            FlightClient.suspended = false;
            // Ayaga kalkarken hafif ileri-yukari itme.
            float yr = mc.player.getYRot() * Mth.DEG_TO_RAD;
            // Pushes along the player's facing, with (-sin, cos) of yaw as forward: 0.45
            // horizontally and 0.5 upward.
            mc.player.setDeltaMovement(-Mth.sin(yr) * 0.45, 0.5, Mth.cos(yr) * 0.45);
        }
    }

    private static Vec3 targetPos(ClientLevel level, State s) {
        // Falls back to the stored point when there is no target id, the entity is not present in
        // the client level, or it is dead.
        Entity t = s.targetId >= 0 ? level.getEntity(s.targetId) : null;
        return t != null && t.isAlive() ? t.position() : s.point;
    }

    // ===== Oyuncu hareketi =====

    /**
     * Yerel oyuncunun hamle hareketi: gerilimde yavaslama, atilimda hedefe
     * dogru sicrama, serilmede hedefin yanina yapisma.
     */
    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own motion is driven here.
        if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p) || mc.level == null) {
            return;
        }
        State s = STATES.get(p.getId());
        if (s == null) {
            return;
        }
        Vec3 pos = p.position();
        Vec3 tp = targetPos(mc.level, s);

        switch (s.phase) {
            case TENSE -> {
                Vec3 v = p.getDeltaMovement();
                // Horizontal speed drops to 30% every tick while tensing. A caster that was flying
                // also has its vertical speed zeroed so it hangs in place.
                p.setDeltaMovement(v.x * 0.3, s.wasFlying ? 0 : v.y, v.z * 0.3);
            }
            case LEAP -> {
                // Hedefin 0.5 blok onune ve biraz yukarisina nisan alinir.
                Vec3 flatTo = new Vec3(tp.x - pos.x, 0, tp.z - pos.z);
                // The aim lies 0.5 blocks short of the target along the horizontal line from the
                // player. Straight above or below the target no offset is used, which avoids
                // normalizing a zero vector.
                Vec3 aim = tp.subtract(flatTo.lengthSqr() > 0.0001
                        ? flatTo.normalize().scale(0.5) : Vec3.ZERO).add(0, 0.25, 0);
                Vec3 d = aim.subtract(pos);
                double len = d.length();
                // Speed is the gap capped at 1.7 blocks per tick. A 5-block gap gives a velocity
                // of length 1.7, while a 1-block gap is covered in full in the next move.
                Vec3 v = len > 0.0001 ? d.scale(Math.min(1.7, len) / len) : Vec3.ZERO;
                // Grounded casters get an extra 0.28 upward for the first two leap ticks to lift
                // off.
                if (!s.wasFlying && s.age < 2) {
                    v = v.add(0, 0.28, 0);
                }
                p.setDeltaMovement(v);
                // Clearing fall distance every tick keeps the leap from counting as a fall.
                p.fallDistance = 0;
            }
            case MOUNT -> {
                // Serme yonunde hedefin hemen arkasina cekilir, hafif asagi bastirilir.
                float yr = s.lieYaw * Mth.DEG_TO_RAD;
                Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
                // fwd is the locked lie direction, so want sits 0.35 blocks behind the target
                // along it.
                Vec3 want = tp.subtract(fwd.scale(0.35));
                Vec3 d = want.subtract(pos);
                // Closes 60% of the gap per tick. Vertical motion only ever pulls down (min with
                // 0) plus a constant 0.04 press, so the player is never lifted toward the target.
                p.setDeltaMovement(d.x * 0.6, Math.min(0, d.y) * 0.6 - 0.04, d.z * 0.6);
                p.fallDistance = 0;
            }
        }
    }

    // ===== Tick: fazlar ve efektler =====

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (FxClock.frozen()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            // Without a level every state is dropped, so none carries over into the next world.
            STATES.clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }

        Iterator<Map.Entry<Integer, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, State> en = it.next();
            State s = en.getValue();
            // Hit freshness decays 1, 0.6, 0.36, 0.216 over successive ticks.
            s.age++;
            s.hit *= 0.6F;

            // Tense lasts 4 ticks. Resetting age starts LEAP timing at 0, and the LEAP block below
            // already runs in this same tick.
            if (s.phase == Phase.TENSE && s.age >= 4) {
                s.phase = Phase.LEAP;
                s.age = 0;
                // Sicrama aninda yerdeyse toz kaldir.
                Entity e = level.getEntity(en.getKey());
                if (e != null && Fx.ready() && e.onGround()) {
                    // Dust is kicked in the direction of the stored target point.
                    Vec3 d = s.point.subtract(e.position());
                    FxRecipes.dustKick(level, e.getX(), e.getY(), e.getZ(), d.x, d.z, 0.9F);
                }
                // Pelerin geriye savrulur.
                CapeCloth.impulse(en.getKey(), 0, 0, -1, 12F);
            }
            if (s.phase == Phase.LEAP) {
                Entity e = level.getEntity(en.getKey());
                // Birinci sahista kendi uzerine hiz cizgisi cizilmez.
                boolean mine = e == mc.player && mc.options.getCameraType().isFirstPerson();
                if (e != null && Fx.ready() && !mine) {
                    FxRecipes.speedLines(level, e, 5F, FxRecipes.AIR);
                }
                // A leap that gets no mount within 32 ticks is dropped, and any flight it
                // suspended is released.
                if (s.age > 32) {
                    if (s.wasFlying) {
                        FlightClient.suspended = false;
                    }
                    it.remove(); // zaman asimi
                }
            }
            if (s.phase == Phase.MOUNT && mc.player != null && en.getKey() == mc.player.getId()) {
                // Kamera asagi bakar.
                float want = Math.max(mc.player.getXRot(), 62F);
                mc.player.setXRot(Mth.lerp(0.35F, mc.player.getXRot(), want));
            }
            // A mount state is dropped 26 ticks after the final pound tick if no end has replaced
            // it.
            if (s.phase == Phase.MOUNT && s.age > net.mcreator.u.procedures
                    .GroundPoundProcedure.finalTick() + 6 + 20) {
                it.remove(); // zaman asimi
            }
            // END is kept for END_TICKS so pose() can blend out before the state is removed.
            if (s.phase == Phase.END && s.age > END_TICKS) {
                it.remove();
            }
        }
    }

    // ===== FOV darbesi =====

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov()) {
            return; // yalnizca ayarli FOV kullanilirken
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        State s = STATES.get(mc.player.getId());
        if (s == null) {
            return;
        }
        // Adds the partial tick so the FOV changes smoothly between ticks.
        float t = s.age + (float) event.getPartialTick();

        float extra;
        if (s.phase == Phase.TENSE) {
            // Tense narrows the view by up to 5% over 4 ticks. Leap starts 10% wider and returns
            // to normal over 8 ticks.
            extra = -0.05F * smooth(t / 4);
        } else if (s.phase == Phase.LEAP) {
            extra = 0.10F * (1 - smooth(t / 8));
        } else if (s.phase == Phase.MOUNT) {
            // Son vurustan 7 tick once hafif genisleme, vurusta sert daralma,
            // sonra geri acilma.
            float f = t - net.mcreator.u.procedures.GroundPoundProcedure.finalTick();
            // Example: f = -3.5 gives smooth(0.5) = 0.5, so the view is 2.5% wider. At f = 0 the
            // value jumps to -10% and eases back to 0 by f = 8.
            if (f > -7 && f < 0) {
                extra = 0.05F * smooth((f + 7) / 7);
            } else if (f >= 0 && f < 8) {
                extra = Mth.lerp(smooth(f / 8), -0.10F, 0F);
            } else {
                extra = 0F;
            }
        } else {
            extra = 0;
        }
        if (extra != 0) {
            // The change is multiplicative and scaled by the FOV effect option. A FOV of 70 with
            // extra -0.1 and scale 1 becomes 63, and scale 0 disables the pulse.
            event.setFOV(event.getFOV() * (1 + extra * mc.options.fovEffectScale().get()));
        }
    }

    private static float smooth(float x) {
        // Smoothstep on the clamped input: 0.25 gives 0.156, 0.5 gives 0.5, and 1 or more gives 1.
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ===== Poz =====

    /**
     * Poz agirlik vektoru: {e, tense, leap, mount, sr, sl, fr, fd, low, hit};
     * durum yoksa ya da etki bittiyse null.
     */
    public static float[] pose(int id, float pt) {
        State s = STATES.get(id);
        if (s == null) {
            return null;
        }
        float t = s.age + pt;
        // w = govde alcalma agirligi.
        float e = 1, tense = 0, leap = 0, mount = 0, sr = 0.6F, sl = 0.6F, fr = 0, fd = 0, w = 0;
        switch (s.phase) {
            // e equals the tense weight, so at t = 0 the result is null and the pose fades in over
            // 4 ticks.
            case TENSE -> e = tense = smooth(t / 4);
            case LEAP -> {
                // Leap fully takes over from tense within 1.5 ticks.
                leap = smooth(t / 1.5F);
                tense = 1 - leap;
            }
            case MOUNT -> {
                mount = smooth(t / 2);
                leap = 1 - mount;
                w = mount;
                float F = net.mcreator.u.procedures.GroundPoundProcedure.finalTick(), W = 7;
                // With W = 7, slams run until 6 ticks before F. The pull-back ramp fills the next
                // 5 ticks, and the final strike starts at F.
                if (t < F - W + 1) {
                    // Yumruk fazi: kollarin inis-cikisi (poundTick zamanlarindan).
                    float right = slam(t, true);
                    float left = slam(t, false);
                    sr = right;
                    sl = left;
                } else if (t < F) {
                    fr = smooth((t - (F - W + 1)) / (W - 2)); // son vurus icin yavas cekis
                } else {
                    fr = 1 - smooth((t - F) / 1);             // vurus
                    // At t = F both fr and fd are 1. fr falls to 0 within one tick, while fd holds
                    // at 1 until F + 3 and returns to 0 by F + 6.
                    fd = t - F < 3 ? smooth((t - F + 1) / 1) // inis
                            : 1 - smooth((t - F - 3) / 3);   // toparlanma
                }
            }
            // END fades body lowering, mount and overall weight together from 1 to 0 over
            // END_TICKS. sr and sl stay at their rest value of 0.6.
            case END -> w = mount = e = 1 - smooth(t / (float) END_TICKS);
        }
        // Null tells callers to leave the model and view untouched.
        if (e <= 0.001F) {
            return null;
        }
        return new float[]{e, tense, leap, mount, sr, sl, fr, fd, w, s.hit};
    }

    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        float[] w = pose(player.getId(), pt);
        if (w == null) {
            return;
        }
        float e = w[0], tense = w[1], leap = w[2], mount = w[3];
        float sr = w[4], sl = w[5], fr = w[6], fd = w[7];

        // Arm pitch follows head pitch offset by a quarter turn and is clamped to -3..0.2 radians,
        // so during the leap the arms point where the head looks.
        float aimX = Mth.clamp(-Mth.HALF_PI + m.head.xRot, -3F, 0.2F);
        float aimY = m.head.yRot;

        // Vurus sonrasi kol titremesi; w[9] (vurus tazeligi) ile soner.
        float jit = 0.03F * w[9] * Mth.sin((player.tickCount + pt) * 3.3F);

        // Toplanma + atilim.
        float rx = tense * 0.65F + leap * (aimX + 0.1F);
        float lx = tense * 0.65F + leap * (aimX + 0.1F);
        float rz = tense * 0.25F;
        float lz = -tense * 0.25F;
        float ry = 0;
        // Atilim: kollar nisan yonune uzanir.
        ry += leap * (aimY - 0.20F);
        float ly = leap * (aimY + 0.20F);

        if (mount > 0) {
            // Yumruk fazinda kollar sirayla iner; son vurusta ikisi birlikte.
            boolean fin = fr > 0 || fd > 0;
            // Arm x rotation is -2.9 when raised and -0.55 when lowered. Regular pounds lerp
            // between them by sr or sl, and the rest value 0.6 lands near -1.49.
            float up = -2.9F, down = -0.55F;
            // The final hit starts from that rest angle and pulls back to -3.05 as fr rises, then
            // swings to -0.40 as fd rises. The left arm copies it, so both strike together.
            float r = fin ? Mth.lerp(fd, Mth.lerp(fr, Mth.lerp(0.6F, up, down), -3.05F), down + 0.15F)
                    : Mth.lerp(sr, up, down);
            float l = fin ? r : Mth.lerp(sl, up, down);
            rx += mount * (r + jit);
            lx += mount * (l + jit);
            // Kollar iceri toplanir; son vurusta daha fazla.
            float inward = fin ? 0.35F : 0.12F;
            ry += mount * -inward;
            ly += mount * inward;
        }
        // e blends from the rotation the model already has to this target, so at e = 0 the
        // existing pose is kept.
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, rx);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, ry);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, rz);
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, lx);
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, ly);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, lz);

        // Govde egilmesi: cekiste geriye, yumruklarda ve inişte one.
        float lean = mount > 0
                ? (fr > 0 ? -0.25F * fr
                : 0.25F + 0.20F * Math.max(Math.max(sr, sl) - 0.6F, 0) * 2.5F + 0.35F * fd)
                : 0;
        // Body pitch is added rather than blended, so it stacks on what the model already set.
        // Example: sr = 1 gives a lean of 0.25 + 0.2 * 0.4 * 2.5 = 0.45, while during the
        // pull-back the lean is -0.25 * fr, which tilts backward.
        m.body.xRot += tense * 0.35F + leap * 0.45F + mount * lean;

        // Bacaklar: serilmede diz cokmus, iki yana acik.
        float legX = tense * -0.35F + leap * 0.45F + mount * -1.35F;
        // The right leg gets an extra 0.5 * tense, which staggers the legs while tensing.
        m.rightLeg.xRot = Mth.lerp(e, m.rightLeg.xRot, legX + tense * 0.5F);
        m.leftLeg.xRot = Mth.lerp(e, m.leftLeg.xRot, legX);
        m.rightLeg.yRot = Mth.lerp(e, m.rightLeg.yRot, mount * 0.35F);
        m.leftLeg.yRot = Mth.lerp(e, m.leftLeg.yRot, mount * -0.35F);
        m.rightLeg.zRot = Mth.lerp(e, m.rightLeg.zRot, mount * 0.12F);
        m.leftLeg.zRot = Mth.lerp(e, m.leftLeg.zRot, mount * -0.12F);
        // Serilmede bas asagi egilir.
        m.head.xRot = Mth.lerp(mount, m.head.xRot, Math.max(m.head.xRot, 0.8F));
        // The hat layer copies the head so it stays aligned.
        m.hat.copyFrom(m.head);
    }

    /** Bir kolun yumruk egrisi: 0 = yukarida, 1 = vurus, 0.6 = dinlenme. */
    private static float slam(float t, boolean right) {
        // best tracks the greatest offset among pounds at least 1.5 ticks past. out starts at the
        // rest value 0.6, which is returned before any pound.
        float best = -1, out = 0.6F;
        for (int i = 0; i < 6; i++) {
            // The right arm uses pound indices 0, 2 and 4 and the left uses 1, 3 and 5, so the
            // arms alternate.
            if ((i % 2 == 0) != right) {
                continue;
            }
            float T = net.mcreator.u.procedures.GroundPoundProcedure.poundTick(i);
            float d = t - T;
            // Windows are relative to each pound tick T. From 3.5 to 1 tick before T the value
            // falls from 0.6 to 0 as the arm lifts. Example: d = -2 gives 0.6 * (1 - smooth(0.6))
            // = 0.6 * 0.352 = 0.21.
            if (d >= -3.5F && d < -1) {
                return 0.6F * (1 - smooth((d + 3.5F) / 2.5F));  // kol kalkar
            }
            if (d >= -1 && d < 0) {
                return smooth(d + 1);                 // hizli inis
            }
            if (d >= 0 && d < 1.5F) {
                return 1;                            // vurus
            }
            // The first window match in index order returns at once. Otherwise the value eases
            // from 1 back to 0.6 over 2 ticks after the hold.
            if (d >= 1.5F && d > best) {
                best = d;
                out = Mth.lerp(smooth((d - 1.5F) / 2), 1, 0.6F); // dinlenmeye donus
            }
        }
        return out;
    }

    // ===== Yere serilmis vucut =====

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        if (e instanceof Player p) {
            float[] w = pose(p.getId(), FxClock.pt(event.getPartialTick()));
            // w[8] weights how far the rendered body is lowered, up to 0.42 blocks.
            if (w != null && w[8] > 0) {
                // Serilirken govde alcalir.
                event.getPoseStack().translate(0, -0.42 * w[8], 0);
            }
        }
        // Only entities in the sleeping pose are turned. Of the states in MOUNT or END that target
        // this entity, only the first one met is applied.
        if (e.hasPose(Pose.SLEEPING) && !STATES.isEmpty()) {
            for (State s : STATES.values()) {
                if (s.targetId != e.getId() || s.phase != Phase.MOUNT && s.phase != Phase.END) {
                    continue;
                }
                // Hedef serme yonune dondurulur ve boyuna gore geriye kaydirilir.
                float f = 90F - s.lieYaw;
                // Setting both the current and previous rotations stops render interpolation from
                // blending back toward the old yaw.
                e.yBodyRot = f;
                e.yBodyRotO = f;
                e.yHeadRot = f;
                e.yHeadRotO = f;
                float yr = s.lieYaw * Mth.DEG_TO_RAD;
                double h = e.getDimensions(Pose.STANDING).height() * e.getScale();
                // Example: a 1.8-block-tall entity at scale 1 moves 1.116 blocks back, opposite
                // the (-sin, cos) forward, and 0.18 up. Shorter entities rise less, and the rise
                // never exceeds 0.18.
                double back = 0.62 * h;
                event.getPoseStack()
                        .translate(Mth.sin(yr) * back, 0.14 * Math.min(1.0, h / 1.8) + 0.04, -Mth.cos(yr) * back);
                break;
            }
        }
    }

    // ===== Birinci sahis kollar =====

    /**
     * Birinci sahista bir kolun konumlari.
     *
     * @return {omuz, yumruk}
     */
    public static Vector3f[] fpArm(float[] w, boolean left, float time) {
        // sx mirrors the x coordinates for the left arm.
        float sx = left ? -1F : 1F;
        float tense = w[1], leap = w[2], mount = w[3];
        float fr = w[6], fd = w[7];

        // Dinlenme.
        Vector3f shoulder = new Vector3f(0.36F * sx, -0.55F, -0.25F);
        Vector3f fist = new Vector3f(0.25F * sx, -0.50F, -0.60F);

        // Toplanma.
        shoulder.lerp(new Vector3f(0.55F * sx, -0.75F, -0.10F), tense);
        // Vector3f.lerp works in place, so each stage blends from the previous result: rest, then
        // tense, then leap.
        fist.lerp(new Vector3f(0.45F * sx, -0.62F, -0.35F), tense);

        // Atilim: one uzanma.
        shoulder.lerp(new Vector3f(0.30F * sx, -0.45F, -0.35F), leap);
        fist.lerp(new Vector3f(0.20F * sx, -0.22F, -1.00F), leap);

        if (mount > 0) {
            // Yumruklar yukari kalkip iner; h = 1 yukarida, 0 asagida.
            boolean fin = fr > 0 || fd > 0;
            // For regular pounds h is 1 minus the slam value: 0 means the fist is up, 1 means it
            // is down, and the rest value 0.6 gives h 0.4.
            float s = fin ? 0 : (left ? w[5] : w[4]);
            float h = fin ? Mth.lerp(fd, Mth.lerp(fr, 0.4F, 1F), 0F)
                    : 1 - Mth.clamp((s - 0) / (1F), 0, 1);
            // While fd is still 0, the final pull-back moves h from 0.4 up to 1. Once fd rises,
            // the fist drops toward 0.
            if (fin && fd <= 0) { h = Mth.lerp(fr, 0.4F, 1F); }
            float lean = fin ? 0.06F : 0.14F; // son vurusta yumruklar ortaya yakin
            Vector3f upS = new Vector3f(0.34F * sx, -0.25F, -0.20F);
            Vector3f upF = new Vector3f(lean * sx, 0.45F, -0.5F);
            Vector3f dnS = new Vector3f(0.30F * sx, -0.50F, -0.30F);
            Vector3f dnF = new Vector3f(lean * sx, -0.58F, -0.72F);
            // The copies leave upS and dnS unchanged. h places the target between the down and up
            // positions, which is then blended in by the mount weight.
            Vector3f ms = new Vector3f(dnS).lerp(upS, h);
            Vector3f mf = new Vector3f(dnF).lerp(upF, h);
            shoulder.lerp(ms, mount);
            fist.lerp(mf, mount);
            // Vurus tazeligiyle yumruk titremesi.
            float sh = 0.02F * w[9];
            // Shake amplitude is 0.02 times the hit freshness. Different frequencies on x and y
            // keep the shake from tracing a straight line.
            fist.add(Mth.sin(time * 9.7F) * sh, Mth.sin(time * 12.1F + 1F) * sh, 0);
        }

        return new Vector3f[]{shoulder, fist};
    }

}

/*
 * Drives client-side flight animation for one character style. A bundled JSON resource is parsed
 * once into keyframed clips and static poses, each a 26-float channel vector. tick advances a
 * per-player State every client tick: spring-weighted clip slots, surface-pose weights, hip offset
 * and head-look target. apply and bodyExtras then sample the slots with partial-tick interpolation
 * and blend them onto a HumanoidModel. tick must run first for a player, because state() is what
 * attaches the State that apply, hip and bodyExtras look for; until then they return early or
 * null. Clip events play sounds and push the cape as a slot's age passes their time.
 */
package net.mcreator.u.flight.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.u.UMod;
import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.fx.client.BreakingNewsClient;
import net.mcreator.u.fx.client.CollarClient;
import net.mcreator.u.fx.client.DeadlineClient;
import net.mcreator.u.fx.client.ExclusiveClient;
import net.mcreator.u.fx.client.GroundPoundClient;
import net.mcreator.u.fx.client.LiftoffClient;
import net.mcreator.u.fx.client.NewsflashClient;
import net.mcreator.u.fx.client.ObituaryClient;
import net.mcreator.u.fx.client.PressReleaseClient;
import net.mcreator.u.fx.client.RedolantPunchClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Redolant uçuş animasyonları: klipler ve pozlar redolant_clips.json'dan
 * tembel yüklenir, Hermite eğrisiyle örneklenir ve katmanlar halinde
 * modele karıştırılır. JSON yoksa ya da bozuksa klipler boş kalır.
 *
 * Kanallar:
 *   0-4 sağ kol (xRot yRot zRot y z) · 5-9 sol kol · 10-14 sağ bacak ·
 *   15-19 sol bacak · 20 baş X · 21 baş Y · 22-24 gövde · 25 lift
 */
@OnlyIn(Dist.CLIENT)
public final class RedolantAnim {
    /**
     * Offsets into the 26-float pose vector. Each limb block holds five values (xRot, yRot, zRot,
     * y, z), so each limb starts five channels after the previous one. CH equals the total channel
     * count, although the arrays below use the literal 26.
     */
    static final int RA = 0, LA = 5, RL = 10, LL = 15, HX = 20, HY = 21, BP = 22, BS = 23, BB = 24, LIFT = 25, CH = 26;
    private RedolantAnim() {}

    /* ── gruplar: JSON anahtarı → kanal ofseti ── */
    private static final String[] GROUPS = {"ra", "rao", "la", "lao", "rl", "rlo", "ll", "llo", "head", "body", "lift"};
    /**
     * G_OFF and G_LEN run parallel to GROUPS: JSON key GROUPS[g] writes G_LEN[g] consecutive
     * channels starting at G_OFF[g]. For example, "rao" starts at 3 with length 2 and fills the
     * right arm's y and z positions, after "ra" has filled its three rotations.
     */
    private static final int[] G_OFF = {0, 3, 5, 8, 10, 13, 15, 18, 20, 22, 25};
    private static final int[] G_LEN = {3, 2, 3, 2, 3, 2, 3, 2, 2, 3, 1};
    /** Kanal başı zaman gecikmesi (tik). */
    private static final float[] LAG = new float[26];
    static {
        // sample() adds this lag to the clip time. Arm channels 0-9 read the clip 1 tick behind,
        // leg channels 10-19 read it 1.5 ticks behind, head channels 20-21 read it 1 tick ahead,
        // and body/lift channels read it on time, so the limbs trail the torso. For a non-looping
        // clip at t=0, the legs read t=-1.5, which is clamped to 0.
        for (int i = 0; i < 26; i++) LAG[i] = i < 10 ? -1f : i < 20 ? -1.5f : i < 22 ? 1f : 0f;
    }

    /* ── klip adları; dizideki sıra varyant indeksidir ── */
    public static final String[] EMOTES = {"salute", "wave", "flourish", "flex",
        "scan", "layout", "backflip", "pirouette", "hair", "knuckle", "laugh", "smug"};
    /**
     * Position in this array matters. layers() uses index i both to read the weight iw[i] from
     * FlightClient.idlePose and to phase-shift sampling by i*37 ticks.
     */
    public static final String[] IDLES = {"idle_stand", "idle_hips", "idle_crossed",
        "idle_watch", "idle_knee", "idle_recline", "idle_lean"};
    /** Duruş katmanlarında karışıma katılmayan indeks. */
    public static final int IDLE_RECLINE = 5;
    /**
     * tick() clamps the visual's takeoffVariant range-check against this array; an out-of-range
     * variant gives no takeoff clip.
     */
    public static final String[] TAKEOFFS = {"to_levitate", "to_fist", "to_tuck", "to_spin"};
    /**
     * COILS and LAUNCHES are index-aligned. tick() uses one clamped coilVariant for both, so coil
     * variant n always hands off to launch variant n.
     */
    public static final String[] COILS = {"coil", "coil_legs", "coil_ball", "coil_one"};
    public static final String[] LAUNCHES = {"launch", "launch_legs", "launch_ball", "launch_one"};
    /** Dalış varyantı = DIVE_BASE + indeks. */
    public static final String[] DIVES = {"dive_fist", "dive_stoop", "dive_cannon",
        "dive_lookback", "dive_bullet", "dive_knee"};
    /**
     * The visual's diveVariant counts from this base. tick() subtracts it to index DIVES, so a
     * variant below 8 or at 14 and above selects no dive clip.
     */
    static final int DIVE_BASE = 8;
    public static final String[] TRAVEL = {"fly_neck", "fly_shoulder", "fly_lookback"};
    /** Kamera önden bakarken seçilen emote havuzu (indeksler). */
    private static final int[] SHOWMAN = {0, 3, 8, 10, 11};
    /** Aşağıda seyirci varken seçilen emote havuzu (indeksler). */
    private static final int[] CROWD = {0, 1, 1, 3};

    /* ── yüzey pozları ── */
    static final int S_BRAKE = 0, S_FAST_BRAKE = 1, S_ARCH = 2, S_TUCK = 3, S_SKIM = 4, S_WATER = 5,
        S_WALL_SIDE = 6, S_WALL_FRONT = 7, SIT_COUNT = 8;
    /**
     * Indexed by the S_* constants. tickBody writes target weights into State.sw in this order,
     * and layers() looks up each pose by the same index.
     */
    private static final String[] SIT_POSES = {"brake", "fast_brake", "arch", "tuck", "skim", "water_hand",
        "wall_hand_side", "wall_hand_front"};

    /* ── klip deposu ── */
    @Nullable private static Map<String, Clip> clips;
    /**
     * Rest pose filled by load(). Non-additive clip keys and poses with "base":"neutral" start
     * from a copy of it.
     */
    private static float[] neutral;
    private static Map<String, float[]> poses;
    /** Poz katman modu: false = mutlak karıştırma, true = toplama. */
    private static Map<String, Boolean> poseAdd;
    /**
     * A trigger at time t on the clip's age axis. It carries an optional four-float cape impulse,
     * whose first component is negated when the slot is mirrored, and an optional sound key
     * resolved by sound().
     */
    static final class Event { float t; float[] cape; String sound; }
    /**
     * Keyframes are stored as full 26-channel vectors, not sparse deltas: times[i] is a key's time
     * in ticks and vals[i] the complete pose at that key. len clamps sampling of non-looping clips
     * and is the wrap period of looping ones.
     */
    static final class Clip {
        float len; boolean loop; boolean add; /** false: anahtarlar neutral'dan başlar; true: sıfırdan toplanır. */
        boolean mirror = true;
        float[] times; float[][] vals; Event[] events = new Event[0];
    }
    /** Adı belirtilen poz (örn. "dir_neutral") veya null. */
    @Nullable
    static float[] pose(String name) { clips(); return poses.get(name); }
    /**
     * Lazy loader. The first call to clip() or pose() parses the resource. Because load() assigns
     * the maps before reading, a missing or failing file still leaves non-null maps, and loading
     * is not attempted again.
     */
    private static Map<String, Clip> clips() { if (clips == null) load(); return clips; }
    @Nullable
    static Clip clip(String name) { return clips().get(name); }
    /** Emote klibinin uzunluğu (tik); klip yoksa 40. */
    public static int emoteLength(int variant) {
        // An out-of-range variant or a missing clip falls back to 40 ticks. The float length is
        // truncated, so a len of 37.5 reports 37.
        Clip c = variant >= 0 && variant < EMOTES.length ? clip(EMOTES[variant]) : null;
        return c == null ? 40 : (int) c.len;
    }

    /**
     * Copies JSON group values into p. An array fills at most G_LEN[g] channels, so extra entries
     * are ignored and a shorter array sets only the leading channels. A scalar sets only the
     * group's first channel. Groups absent from k leave p unchanged, which is how clip keys
     * inherit earlier values.
     */
    private static void apply(float[] p, JsonObject k) {
        for (int g = 0; g < GROUPS.length; g++) {
            JsonElement e = k.get(GROUPS[g]);
            if (e == null) continue;
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                for (int i = 0; i < G_LEN[g] && i < a.size(); i++)
                    p[G_OFF[g] + i] = a.get(i).getAsFloat();
            } else p[G_OFF[g]] = e.getAsFloat();
        }
    }

    private static void load() {
        clips = new HashMap<>(); neutral = new float[26];
        poses = new HashMap<>(); poseAdd = new HashMap<>();
        // The resource is read from the classpath. A null stream means the file is absent, and the
        // empty maps created above are kept.
        try (InputStream in = RedolantAnim.class.getResourceAsStream("/assets/u_/flight/redolant_clips.json")) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            apply(neutral, root.getAsJsonObject("neutral"));
            // Pose modes. "add" starts from zeros and is summed onto the model. "base":"neutral"
            // starts from the rest pose. Otherwise every channel starts as NaN, and the blenders
            // in apply() and bodyExtras() skip those channels entirely.
            if (root.has("poses")) for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("poses").entrySet()) {
                JsonObject o = en.getValue().getAsJsonObject();
                boolean add = o.has("mode") && "add".equals(o.get("mode").getAsString());
                float[] v = new float[26];
                if (add) Arrays.fill(v, 0f); // toplama tabanı
                else if (o.has("base") && "neutral".equals(o.get("base").getAsString())) System.arraycopy(neutral, 0, v, 0, 26);
                else Arrays.fill(v, Float.NaN); // NaN = bu kanala dokunulmaz
                apply(v, o);
                poses.put(en.getKey(), v);
                poseAdd.put(en.getKey(), add);
            }
            // Any exception thrown from here on is caught below. Clips stored before the failure
            // remain in the map, and the rest are simply absent.
            for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("clips").entrySet()) {
                JsonObject o = en.getValue().getAsJsonObject();
                Clip c = new Clip();
                c.len = o.get("len").getAsFloat();
                c.loop = o.has("loop") && o.get("loop").getAsBoolean();
                c.add = o.has("mode") && "add".equals(o.get("mode").getAsString());
                // Mirroring defaults to true when the key is omitted. Only an explicit false stops
                // tick() from mirroring the clip for a negative direction.
                c.mirror = !o.has("mirror") || o.get("mirror").getAsBoolean();
                JsonArray keys = o.getAsJsonArray("keys");
                c.times = new float[keys.size()]; c.vals = new float[keys.size()][];
                // Each key starts from the previous key's full vector, so a key that lists only
                // "ra" holds every other channel from the key before it. The first key starts from
                // the rest pose, or from zeros for additive clips. Keys are assumed to appear in
                // ascending t order, because sampleCh scans times[] linearly.
                float[] prev = c.add ? new float[26] : neutral.clone();
                for (int i = 0; i < keys.size(); i++) {
                    JsonObject k = keys.get(i).getAsJsonObject();
                    float[] p = prev.clone(); apply(p, k);
                    c.times[i] = k.get("t").getAsFloat(); c.vals[i] = p; prev = p;
                }
                if (o.has("events")) {
                    JsonArray ev = o.getAsJsonArray("events"); c.events = new Event[ev.size()];
                    for (int i = 0; i < ev.size(); i++) {
                        JsonObject e = ev.get(i).getAsJsonObject();
                        Event x = new Event(); x.t = e.get("t").getAsFloat();
                        if (e.has("cape")) {
                            JsonArray a = e.getAsJsonArray("cape");
                            // A cape event must supply at least four numbers. They are passed to
                            // CapeCloth.impulse in this order, and only the first is flipped for
                            // mirrored playback.
                            x.cape = new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()};
                        }
                        if (e.has("sound")) x.sound = e.get("sound").getAsString();
                        c.events[i] = x;
                    }
                }
                clips.put(en.getKey(), c);
            }
        } catch (Exception ex) {
            UMod.LOGGER.error("Redolant klipleri okunamadi", ex);
        }
    }

    /* ── örnekleme: tek kanal Hermite (Catmull-Rom ayarlı tanjantlar) ── */
    private static float sampleCh(Clip c, int ch, float t) {
        float[] T = c.times; int n = T.length;
        // With a single key the clip is constant.
        if (n == 1) return c.vals[0][ch];
        // Wraps looping time into [0, len) for negative times too. For example, with len=40 and
        // t=-1.5, -1.5 % 40 is -1.5, adding 40 gives 38.5, and 38.5 % 40 stays 38.5.
        if (c.loop) t = ((t % c.len) + c.len) % c.len;
        t = Mth.clamp(t, T[0], T[n - 1]);
        // Finds the segment [T[i], T[i+1]] containing t, stopping at the last segment n-2. For
        // example, with times {0,10,20} and t=15, i moves to 1 and stops there.
        int i = 0;
        while (i < n - 2 && t > T[i + 1]) i++;
        float t0 = T[i], t1 = T[i + 1], p0 = c.vals[i][ch], p1 = c.vals[i + 1][ch];
        float h = t1 - t0;
        // A zero-length segment, from duplicate key times, jumps straight to the later value
        // instead of dividing by zero.
        if (h <= 1e-6f) return p1;
        float s = (t - t0) / h;
        // Tangents are slopes per tick, so multiplying by the segment length h converts them to
        // the normalised parameter s in [0,1] that the Hermite basis expects.
        float m0 = tangent(c, ch, i) * h, m1 = tangent(c, ch, i + 1) * h;
        float s2 = s * s, s3 = s2 * s;
        // Cubic Hermite basis. At s=0.5 the weights are 0.5·p0 + 0.125·m0 + 0.5·p1 − 0.125·m1, so
        // the midpoint is the average of the ends bent by the tangents.
        return (2 * s3 - 3 * s2 + 1) * p0 + (s3 - 2 * s2 + s) * m0 + (-2 * s3 + 3 * s2) * p1 + (s3 - s2) * m1;
    }
    private static float tangent(Clip c, int ch, int j) {
        int n = c.times.length; float[] T = c.times;
        // Non-looping clips get flat tangents at their first and last keys, so motion eases in and
        // out of the ends.
        if (j == 0 || j == n - 1) {
            // On a looping clip with more than two keys, the seam tangent uses keys n-2 and 1 as
            // neighbours. Key n-2 is shifted back one period so the time span stays positive.
            if (c.loop && n > 2) {
                float a = c.vals[n - 2][ch], b = c.vals[1][ch], v = c.vals[0][ch];
                if ((v - a) * (b - v) <= 0) return 0f;
                return (b - a) / (T[1] - (T[n - 2] - c.len));
            }
            return 0f;
        }
        float a = c.vals[j - 1][ch], b = c.vals[j + 1][ch], v = c.vals[j][ch];
        if ((v - a) * (b - v) <= 0) return 0f; // yerel ekstremum: düz dur (taşma yok)
        // An interior key's slope is the central difference of its neighbours. For example, values
        // 0,1,3 at times 0,10,20 pass the monotonic test, since (1−0)·(3−1) > 0, and give a slope
        // of 3/20 = 0.15 per tick.
        return (b - a) / (T[j + 1] - T[j - 1]);
    }
    private static float[] sample(Clip c, float t, boolean mirror) {
        float[] out = new float[26];
        for (int ch = 0; ch < 26; ch++) {
            // The per-channel lag is applied before clamping. A non-looping clip therefore holds
            // its first or last values for lagged channels instead of extrapolating.
            float tt = t + LAG[ch];
            if (!c.loop) tt = Mth.clamp(tt, 0, c.len);
            out[ch] = sampleCh(c, ch, tt);
        }
        return mirror ? mirror(out) : out;
    }
    /**
     * Builds the left-right mirror image. Limb blocks swap sides with yRot and zRot negated while
     * xRot, y and z are kept. Head yaw and the body side and bank channels are negated; head
     * pitch, body pitch and lift keep their values.
     */
    private static float[] mirror(float[] p) {
        float[] m = p.clone();
        for (int[] pair : new int[][]{{RA, LA}, {RL, LL}}) {
            for (int k = 0; k < 2; k++) {
                int a = pair[k], b = pair[1 - k];
                m[a] = p[b]; m[a + 1] = -p[b + 1]; m[a + 2] = -p[b + 2]; m[a + 3] = p[b + 3]; m[a + 4] = p[b + 4];
            }
        }
        m[HY] = -p[HY]; m[BS] = -p[BS]; m[BB] = -p[BB]; // lift simetrik: çevrilmez
        return m;
    }

    /* ── ağırlığı yayla değişen klip yuvası ── */
    static final class Slot {
        /**
         * age is the clip time sampled this tick and ageO the previous one; pose() interpolates
         * between them with the partial tick. When the slot goes inactive, age stops advancing, so
         * a fading clip holds its last frame.
         */
        Clip clip; float age, ageO;
        float w, wO, wVel; // yaylı ağırlık geçişi
        boolean active, mirror; float scale = 1f;

        /** fire=false ise olaylar (ses/pelerin) tetiklenmez. */
        void tick(@Nullable Clip c, float newAge, boolean mir, float sc, float omegaIn, float omegaOut, State s, Player p, boolean fire) {
            // A negative age means the driver has no clip running; a null clip gives the same
            // result.
            boolean nowActive = c != null && newAge >= 0;
            wO = w;
            if (nowActive) {
                if (c != clip || !active || newAge < age) { // klip başladı ya da yeniden başladı
                    clip = c; age = newAge; ageO = newAge;
                    if (fire) fireEvents(c, -1f, newAge, mir, s, p);
                } else { ageO = age; if (fire) fireEvents(c, age, newAge, mir, s, p); age = newAge; }
                // Mirror and scale are latched only while the slot is active, so a fading slot
                // keeps its last orientation and strength.
                mirror = mir; scale = sc;
            } else { ageO = age; }
            // Rising and falling weights use separate rates, omegaIn and omegaOut, so a clip can
            // snap in and fade out slowly, or the reverse.
            active = nowActive;
            // yaylı hedef takibi
            float target = active ? 1f : 0f;
            float omega = target > w ? omegaIn : omegaOut;
            float change = w - target;
            // e is a rational approximation of exp(-omega), which gives a critically damped step
            // toward the target. Tracing w=0, wVel=0, omega=0.9 toward 1: e≈1/2.460≈0.4065 and
            // temp=-0.9, so wVel becomes 0.81·0.4065≈0.329 and w becomes 1+(-1.9)·0.4065≈0.228.
            float e = 1f / (1f + omega + 0.48f * omega * omega + 0.235f * omega * omega * omega);
            float temp = wVel + omega * change;
            wVel = (wVel - omega * temp) * e;
            // The clamp keeps the weight a valid blend factor. The spring itself may overshoot,
            // and the velocity is not reset when the clamp acts.
            w = Mth.clamp(target + (change + temp) * e, 0f, 1f);
        }
        /**
         * Interpolates weight between the previous and current tick for smooth rendering between
         * ticks.
         */
        float weight(float pt) { return Mth.lerp(pt, wO, w); }
        @Nullable
        float[] pose(float pt) {
            // Returns null once the weight and the previous weight have both fallen below 0.001,
            // so a faded-out slot costs nothing in layers() or busy().
            if (clip == null || Math.max(w, wO) < 0.001f) return null;
            return sample(clip, Mth.lerp(pt, ageO, age), mirror);
        }
    }

    /* ── oyuncu başına animasyon durumu ── */
    static final class State {
        /**
         * One slot per clip family, each faded independently by its own spring. Slots are combined
         * only at render time in layers().
         */
        final Slot emote = new Slot(), takeoff = new Slot(), dash = new Slot(), coil = new Slot(), launch = new Slot(), news = new Slot();
        float lookYaw, lookPitch, lookW, lookWO, lookYawO, lookPitchO;
        final float[] lookVel = new float[3]; // yay hızları: yaw, pitch, ağırlık
        /**
         * targetId -1 means no look target, and nodAge -1 means no nod is playing. stillTicks
         * counts consecutive ticks in which the head barely moved.
         */
        float lastHeadYaw, lastHeadPitch; int stillTicks, targetId = -1, nodAge = -1;
        boolean localCoil;
        final Slot softLand = new Slot(), travel = new Slot(), dive = new Slot(); // dive = uçarken dalış
        // ── yüzey poz ağırlıkları (S_* sırasıyla) ──
        final float[] sw = new float[8], swO = new float[8], swVel = new float[8];
        /**
         * Set only while hovering near a wall, and kept when the pose fades, so the fade-out keeps
         * the same side.
         */
        boolean wallLeft; // duvar sol taraftaysa yan duvar pozu aynalanır
        float hipX, hipXO, hipZ, hipZO, hipXVel, hipZVel; // uçarken ivmeye göre kalça ofseti
        /**
         * Previous tick's forward and side speed and view pitch. tickBody differences against
         * these to get per-tick acceleration and pitch rate.
         */
        double lastFs, lastSs; float lastPitch;
        /**
         * surfVel is a one-slot velocity array for springTo, which drives the visual's surfRoll.
         * wallHit and waterHit are cleared and recomputed each tick in tickBody.
         */
        final float[] surfVel = new float[1]; @Nullable Vec3 wallHit, waterHit; float wallPower; // toz/sıçrama konumu + şiddeti
    }
    /** Duvar sürtünmesi için temas noktası (yoksa null). */
    @Nullable
    public static Vec3 wallDust(FlightClient.Visual v) {
        // A hit point is reported only while wallPower is positive, which tickBody sets only when
        // a side wall is closer than 1.7 blocks.
        return v.red instanceof State s && s.wallPower > 0 ? s.wallHit : null;
    }
    public static float wallDustPower(FlightClient.Visual v) {
        return v.red instanceof State s ? s.wallPower : 0f;
    }
    /** Suya değme noktası (su pozu açıkken), yoksa null. */
    @Nullable
    public static Vec3 waterTouch(FlightClient.Visual v) {
        // sw[5] is the S_WATER pose weight. A touch point is reported only once that pose is more
        // than half blended in.
        return v.red instanceof State s && s.sw[5] > 0.5f ? s.waterHit : null;
    }
    /**
     * Attaches a fresh State whenever v.red holds anything else, including null. This is the only
     * place the State is created.
     */
    static State state(FlightClient.Visual v) {
        if (!(v.red instanceof State)) v.red = new State();
        return (State) v.red;
    }

    /* ── her tik: yuvalar, kamera, gövde, bakış ── */
    static void tick(ClientLevel level, FlightClient.Visual v, Player p) {
        // Each slot is fed its clip, or null when the visual's counter is negative or the variant
        // is out of range. Slot.tick then handles fading, restarts and events.
        State s = state(v);
        // Camera effects below apply only when this visual belongs to the player this client
        // controls.
        boolean local = p == Minecraft.getInstance().player;
        Clip em = v.emoteAge >= 0 && v.emoteVariant >= 0 && v.emoteVariant < EMOTES.length ? clip(EMOTES[v.emoteVariant]) : null;
        // Mirroring needs both a negative direction and a clip that allows it. The last two
        // numbers are the fade-in and fade-out spring rates.
        s.emote.tick(em, v.emoteAge, v.emoteDir < 0 && em != null && em.mirror, 1f, 0.9f, 0.32f, s, p, true);
        Clip to = v.takeoffAge >= 0 && v.takeoffVariant >= 0 && v.takeoffVariant < TAKEOFFS.length ? clip(TAKEOFFS[v.takeoffVariant]) : null;
        s.takeoff.tick(to, v.takeoffAge, v.animDir < 0 && to != null && to.mirror, 1f, 1.4f, 0.35f, s, p, true);
        Clip dash = v.rollAge >= 0 ? clip("dash") : null;
        // A small roll plays the same dash clip, with its additive weight scaled to 0.65 in
        // layers().
        s.dash.tick(dash, v.rollAge, v.rollDir < 0, v.rollSmall ? 0.65f : 1f, 1.6f, 0.5f, s, p, true);
        Clip news = v.newsAge >= 0 ? clip(v.newsFast ? "news_sweep_fast" : "news_sweep") : null;
        s.news.tick(news, v.newsAge, false, 1f, 2.0f, 0.45f, s, p, true);
        // Coil and launch share one clamped variant and one age counter. The coil slot runs for
        // ages 0..clen, and launch takes over from clen at its own age 0. For example, with
        // clen=12 at coilAge=12, both slots are active, coil at age 12 and launch at 0.
        int cv = Mth.clamp(v.coilVariant, 0, COILS.length - 1);
        int clen = v.coilLen();
        boolean coiling = v.coilAge >= 0 && v.coilAge <= clen;
        Clip coilClip = coiling ? clip(COILS[cv]) : null;
        s.coil.tick(coilClip, v.coilAge, v.coilDir < 0 && coilClip != null && coilClip.mirror, 1f, 1.2f, 0.6f, s, p, true);
        boolean launching = v.coilAge >= clen;
        Clip launchClip = launching ? clip(LAUNCHES[cv]) : null;
        s.launch.tick(launchClip, v.coilAge - clen, v.coilDir < 0 && launchClip != null && launchClip.mirror, 1f, 1.6f, 0.5f, s, p, true);
        // havada dalış: varyant DIVE_BASE + i
        int di = v.diveVariant - DIVE_BASE;
        // A dive clip plays only while flying with the dive flag set and a variant in the DIVES
        // range.
        Clip dv = v.dive && v.flying && di >= 0 && di < DIVES.length ? clip(DIVES[di]) : null;
        s.dive.tick(dv, v.diveAge, v.rollDirSign < 0 && dv != null && dv.mirror, 1f, 0.7f, 0.35f, s, p, true);
        // kamera + sallantı: yalnız yerel oyuncu için
        if (local) {
            // These effects are tied to exact ages, so each fires once per coil or roll rather
            // than every tick.
            if (coiling && v.coilAge == 0) FlightClient.kickFov(-0.05f);
            if (v.coilAge == clen) { FlightClient.kickFov(0.13f); FlightClient.shake(1.3f, 7); }
            if (v.rollAge == 1) { FlightClient.kickFov(v.rollSmall ? 0.025f : 0.05f); FlightClient.shake(v.rollSmall ? 0.25f : 0.55f, 4); }
        }
        // yumuşak iniş
        Clip soft = v.softLandAge >= 0 ? clip("land_soft") : null;
        // land_soft is never mirrored.
        s.softLand.tick(soft, v.softLandAge, false, 1f, 1.3f, 0.4f, s, p, true);
        Clip tr = v.travelAge >= 0 && v.travelVariant >= 0 && v.travelVariant < TRAVEL.length ? clip(TRAVEL[v.travelVariant]) : null;
        s.travel.tick(tr, v.travelAge, v.animDir < 0 && tr != null && tr.mirror, 1f, 0.8f, 0.3f, s, p, true);
        // Surface poses run before the look update, and both read s.emote.w, which has already
        // been updated above this tick.
        tickBody(level, v, p, s);
        tickLook(level, v, p, s);
    }

    /** İkinci dereceden yay; hız velHolder[0]'da tutulur. */
    private static float spring2(float x, float target, float[] velHolder, float omega, float zeta) {
        // Semi-implicit second-order spring. Velocity is updated first, then position moves by the
        // new velocity. For example, x=0, target 0.5, vel 0, omega 0.32: vel=0.1024·0.5=0.0512, so
        // x becomes 0.0512. A lower zeta lets the offset overshoot more.
        float vel = velHolder[0];
        vel += omega * omega * (target - x) - 2f * zeta * omega * vel;
        velHolder[0] = vel;
        return x + vel;
    }
    /**
     * Smoothstep on a clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625, easing the ends of
     * each distance ramp below.
     */
    private static float smooth01(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }
    @Nullable
    private static BlockHitResult ray(ClientLevel level, Player p, Vec3 from, Vec3 dir, double len, boolean fluids) {
        // Collider shapes are used for blocks; fluids are included only when asked. Anything that
        // is not a block hit, including a miss, comes back as null.
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(len)),
            ClipContext.Block.COLLIDER, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /** Yüzey poz ağırlıkları ve uçuştaki kalça ofseti (her istemci tiki). */
    private static void tickBody(ClientLevel level, FlightClient.Visual v, Player p, State s) {
        // Previous values are captured first so hip(), layers() and the surfRoll reader can
        // interpolate between the two ticks.
        s.hipXO = s.hipX; s.hipZO = s.hipZ; System.arraycopy(s.sw, 0, s.swO, 0, 8); v.surfRollO = v.surfRoll;
        float[] target = new float[8];
        // gövdeye göre ileri/yan hız ve ivme
        double yawR = Math.toRadians(p.yBodyRot);
        // Horizontal forward and right unit vectors from body yaw, using the game's convention
        // that yaw 0 faces +z.
        Vec3 fwdH = new Vec3(-Math.sin(yawR), 0, Math.cos(yawR));
        Vec3 rightH = new Vec3(-Math.cos(yawR), 0, -Math.sin(yawR));
        double fs = v.motion.dot(fwdH), ss = v.motion.dot(rightH);
        // Acceleration here is the per-tick change of forward and side speed, taken from last
        // tick's stored values.
        double af = fs - s.lastFs, as = ss - s.lastSs; s.lastFs = fs; s.lastSs = ss;
        float speed = (float) v.motion.length();
        float surfTarget = 0f; s.wallHit = null; s.waterHit = null; s.wallPower = 0f;
        float[] hv = new float[1];
        if (v.flying) {
            // Fast flight damps the forward hip swing. For example, af=0.05 gives 0.35 before
            // scaling; at fast=1, k=0.5 halves it to 0.175.
            float k = 1f - 0.5f * v.fast;
            float tx = (float) Mth.clamp(af * 7.0, -0.5, 0.5) * k;
            float tz = (float) Mth.clamp(as * 6.0, -0.4, 0.4) * (0.6f + 0.4f * k);
            hv[0] = s.hipXVel; s.hipX = spring2(s.hipX, tx, hv, 0.32f, 0.42f); s.hipXVel = hv[0];
            hv[0] = s.hipZVel; s.hipZ = spring2(s.hipZ, tz, hv, 0.32f, 0.42f); s.hipZVel = hv[0];
            Vec3 c = p.position().add(0, p.getBbHeight() * 0.5, 0);
            // Surface probing runs only in fast, non-diving flight above 0.6 blocks per tick.
            // Otherwise the S_SKIM, S_WATER, arch and tuck targets stay 0, and the fast-brake
            // target gets only the brake term set below.
            if (v.fast > 0.3f && !v.dive && speed > 0.6f) {
                Vec3 dir = v.motion.normalize();
                Vec3 right = new Vec3(-dir.z, 0, dir.x);
                // When motion is nearly vertical the horizontal perpendicular vanishes, so the
                // body's right vector is used instead.
                right = right.lengthSqr() < 1e-4 ? rightH : right.normalize();
                BlockHitResult hr = ray(level, p, c, right, 4.0, false);
                BlockHitResult hl = ray(level, p, c, right.scale(-1), 4.0, false);
                // A miss counts as 99 blocks, so it never wins the nearest-wall or ceiling
                // comparison.
                double dr = hr == null ? 99 : hr.getLocation().distanceTo(c);
                double dl = hl == null ? 99 : hl.getLocation().distanceTo(c);
                BlockHitResult hu = ray(level, p, c, new Vec3(0, 1, 0), 3.0, false);
                BlockHitResult hd = ray(level, p, c, new Vec3(0, -1, 0), 3.0, true);
                double du = hu == null ? 99 : hu.getLocation().distanceTo(c);
                double dd = hd == null ? 99 : hd.getLocation().distanceTo(c);
                // Ramps from 0 at 4 blocks to 1 at 1.5 blocks. For example, a nearest wall at 2.75
                // blocks gives smooth01(0.5)=0.5.
                float wall = smooth01((float) ((4.0 - Math.min(dr, dl)) / 2.5));
                // The ceiling counts only when it is closer than the floor, ramping from 3 blocks
                // down to 1.5.
                float ceil = du < dd ? smooth01((float) ((3.0 - du) / 1.5)) : 0f;
                boolean wallRight = dr <= dl;
                // Roll target in degrees: up to ±180 to fly inverted under a ceiling, otherwise up
                // to ∓90 toward the nearer wall. It is later scaled by v.fast in the surfRoll
                // spring.
                if (ceil > wall) surfTarget = 180f * ceil * (wallRight ? 1f : -1f);
                else surfTarget = (wallRight ? -90f : 90f) * wall;
                if (Math.min(dr, dl) < 1.7) {
                    s.wallHit = (wallRight ? hr : hl).getLocation();
                    // Dust strength grows as the wall nears 0.5 blocks and with speed up to 2. For
                    // example, a distance of 1.1 at speed 1.2 gives 0.5·0.6=0.3.
                    s.wallPower = (float) Mth.clamp((1.7 - Math.min(dr, dl)) / 1.2, 0, 1) * Math.min(1f, speed / 2f);
                }
                // The downward ray includes fluids. Water within 1.7 blocks selects the water-hand
                // pose fully; solid ground selects skimming only when vertical speed is under 60%
                // of total speed.
                if (hd != null && dd < 2.2) {
                    boolean water = !level.getFluidState(hd.getBlockPos()).isEmpty();
                    if (water && dd < 1.7) { target[5] = 1f; s.waterHit = hd.getLocation(); }
                    else if (!water && Math.abs(v.motion.y) < 0.6 * speed)
                        target[4] = smooth01((float) ((2.2 - dd) / 1.2));
                }
                // Look-ahead grows with speed, at least 3 blocks. For example, look=7 with a hit
                // 3.5 blocks away gives smooth01(0.5·1.6)=0.896 for the fast-brake pose.
                double look = Math.max(3.0, speed * 7.0);
                BlockHitResult ahead = ray(level, p, c, dir, look, false);
                if (ahead != null) target[1] = smooth01((float) (1.0 - ahead.getLocation().distanceTo(c) / look) * 1.6f);
                // pr is the per-tick change of the visual's pitch, which smooth01 ramps to full
                // arch or tuck weight at 5 units per tick. For example, pr=-2.5 gives arch weight
                // 0.5.
                float pr = v.pitch - s.lastPitch;
                target[2] = smooth01(-pr / 5f); // burun yukarı: arch, aşağı: tuck
                target[3] = smooth01(pr / 5f);
            }
            // Braking poses are suppressed while a dash roll is playing.
            float brake = v.rollAge >= 0 ? 0f : v.brake;
            target[1] = Math.max(target[1], brake * v.fast);
            // Slow braking uses the plain brake pose and fast braking the fast one. For example,
            // brake=1 at fast=0.25 gives brake weight 0.6 and fast-brake weight at least 0.25.
            if (v.fast < 0.5f) target[0] = brake * (1f - v.fast) * 0.8f;
            // Wall-hand poses need a still hover with no emote showing. Side walls within 1.35
            // blocks take priority over a wall ahead within 1.3.
            if (v.hover > 0.6f && speed < 0.05f && s.emote.w < 0.2f) {
                BlockHitResult hr = ray(level, p, c, rightH, 1.35, false);
                BlockHitResult hl = ray(level, p, c, rightH.scale(-1), 1.35, false);
                BlockHitResult hf = ray(level, p, c, fwdH, 1.3, false);
                // wallLeft is set when only the left ray hit, so layers() mirrors the side pose to
                // that side.
                if (hr != null || hl != null) { target[6] = 1f; s.wallLeft = hr == null; }
                else if (hf != null) target[7] = 1f;
            }
        } else {
            // On the ground the hip offset springs back to zero with higher damping.
            hv[0] = s.hipXVel; s.hipX = spring2(s.hipX, 0f, hv, 0.32f, 0.8f); s.hipXVel = hv[0];
            hv[0] = s.hipZVel; s.hipZ = spring2(s.hipZ, 0f, hv, 0.32f, 0.8f); s.hipZVel = hv[0];
        }
        s.lastPitch = v.pitch;
        for (int i = 0; i < 8; i++) { // yükseliş hızlı, iniş yavaş
            // Weights rise at rate 0.35 and fall at 0.18, each with its own velocity slot in
            // swVel, and are clamped to a valid blend range.
            float om = target[i] > s.sw[i] ? 0.35f : 0.18f;
            s.sw[i] = Mth.clamp(springTo(s.sw[i], target[i], s.swVel, i, om), 0f, 1f);
        }
        v.surfRoll = springTo(v.surfRoll, surfTarget * v.fast, s.surfVel, 0, 0.16f);
    }

    /** Kalça ofseti [x, z] (interp); durum yoksa null. */
    @Nullable
    static float[] hip(Player p, float pt) {
        // Returns null for players without a visual or a State, so callers must handle that before
        // applying the offset.
        FlightClient.Visual v = FlightClient.visual(p.getId());
        if (v == null || !(v.red instanceof State s)) return null;
        return new float[]{Mth.lerp(pt, s.hipXO, s.hipX), Mth.lerp(pt, s.hipZO, s.hipZ)};
    }

    /** Yön pozlarının ağırlıklı karışımı (toplam > 1 ise 1'e normalize). */
    @Nullable
    static float[] directional(float mf, float ms, float mu) {
        // Without a dir_neutral pose, no directional blend is produced. Each direction pose
        // contributes its difference from dir_neutral, scaled by its weight.
        float[] n = pose("dir_neutral");
        if (n == null) return null;
        float[] out = n.clone();
        String[] names = {"dir_fwd", "dir_back", "dir_right", "dir_up", "dir_down"};
        // mf splits into forward and back, mu into up and down, and ms uses its magnitude only,
        // with its sign handled by mirroring below.
        float[] w = {Math.min(1, Math.max(0, mf)), Math.min(1, Math.max(0, -mf)),
            Math.min(1, Math.abs(ms)), Math.min(1, Math.max(0, mu)), Math.min(1, Math.max(0, -mu))};
        float sum = 0; for (float x : w) sum += x;
        // Weights are scaled down only when their sum exceeds 1. For example, mf=0.8 and ms=0.6
        // sum to 1.4, so forward becomes 0.571 and right 0.429.
        float norm = sum > 1 ? 1f / sum : 1f;
        for (int k = 0; k < names.length; k++) {
            float[] d = pose(names[k]);
            if (d == null || w[k] <= 0) continue;
            if (k == 2 && ms < 0) d = mirror(d); // sola hareket: sağ pozu aynala
            float ww = w[k] * norm;
            // Only the 22 limb and head channels are offset; body and lift channels keep
            // dir_neutral's values.
            for (int i = 0; i < 22; i++) out[i] += (d[i] - n[i]) * ww;
        }
        return out;
    }

    /* ── olaylar ── */
    private static void fireEvents(Clip c, float from, float to, boolean mirror, State s, Player p) {
        for (Event e : c.events) {
            // Window (from, to]: an event fires on the tick whose age step crosses its time. A
            // start passes from=-1 so an event at t=0 still fires.
            if (!(e.t > from && e.t <= to)) continue;
            if (e.cape != null) CapeCloth.impulse(p.getId(),
                mirror ? -e.cape[0] : e.cape[0], e.cape[1], e.cape[2], e.cape[3]);
            if (e.sound != null) sound(p, e.sound);
        }
    }
    /** Olay ses anahtarı → vanilla SoundEvent. */
    private static void sound(Player p, String name) {
        SoundEvent se; float vol, pitch;
        // Maps event keys to built-in game sounds with fixed volume and pitch.
        switch (name) {
            case "whump": se = SoundEvents.BREEZE_JUMP; vol = 0.50f; pitch = 1.25f; break;
            case "flex": case "rustle": se = SoundEvents.ARMOR_EQUIP_LEATHER.value(); vol = 0.50f; pitch = 0.80f; break;
            case "click": se = SoundEvents.WOODEN_BUTTON_CLICK_ON; vol = 0.25f; pitch = 1.60f; break;
            case "crack": se = SoundEvents.BONE_BLOCK_HIT; vol = 0.35f; pitch = 1.90f; break;
            case "swish": se = SoundEvents.PLAYER_ATTACK_SWEEP; vol = 0.30f; pitch = 1.40f; break;
            case "inhale": se = SoundEvents.BREEZE_WHIRL; vol = 0.30f; pitch = 0.60f; break;
            case "punch": se = SoundEvents.PLAYER_ATTACK_WEAK; vol = 0.40f; pitch = 0.70f; break;
            case "flap": se = SoundEvents.ENDER_DRAGON_FLAP; vol = 0.35f; pitch = 1.70f; break;
            default: return; // bilinmeyen isim sessizce atlanır
        }
        // Played only on this client, at the player's position raised one block.
        p.level().playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), se, SoundSource.PLAYERS, vol, pitch, false);
    }

    /* ── bakış takibi ── */
    private static void tickLook(ClientLevel level, FlightClient.Visual v, Player p, State s) {
        s.lookWO = s.lookW; s.lookYawO = s.lookYaw; s.lookPitchO = s.lookPitch;
        float hy = p.getYHeadRot(), hp = p.getXRot();
        // A head turn counts as movement when yaw, wrapped across ±180, or pitch changes by more
        // than 0.6 degrees in one tick.
        boolean moved = Math.abs(Mth.wrapDegrees(hy - s.lastHeadYaw)) > 0.6f || Math.abs(hp - s.lastHeadPitch) > 0.6f;
        s.lastHeadYaw = hy; s.lastHeadPitch = hp;
        s.stillTicks = moved ? 0 : s.stillTicks + 1;
        // The nod counter runs from 0 to 16 and then resets to -1. apply() uses only its first 14
        // ticks.
        if (s.nodAge >= 0 && ++s.nodAge > 16) s.nodAge = -1;
        LivingEntity target = null;
        // Glancing means cruising in a glide at low speed without an emote. It searches a smaller
        // 9-block radius instead of 14.
        boolean glance = v.flying && v.glide > 0.5f && v.fast < 0.2f && s.emote.w < 0.2f;
        double radius = glance ? 9.0 : 14.0;
        // A search runs every 5th tick once the head has been still for over 50 ticks while
        // hovering, on every tick while a target is held with a still head, or every 3rd tick
        // while glancing.
        if ((v.flying && v.hover > 0.6f && s.stillTicks > 50 && s.emote.w < 0.2f && p.tickCount % 5 == 0)
            || (s.targetId >= 0 && !moved && v.hover > 0.6f) // mevcut hedef varken aramayı sürdür
            || (glance && p.tickCount % 3 == 0)) { // seyir bakışı: dar yarıçapta ara
            Vec3 eye = p.getEyePosition();
            double best = radius * radius;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(radius), c -> c != p && c.isAlive() && !c.isInvisible())) {
                double d = e.getEyePosition().distanceToSqr(eye);
                if (d >= best) continue;
                float[] a = lookAngles(p, e);
                // Candidates more than 1.1 radians to either side of the body's facing are
                // skipped.
                if (Math.abs(a[0]) > 1.1f) continue; // kafanın çevirebildiği ~63° yay
                best = d; target = e;
            }
            // If the scan finds nothing, the previous target is kept on ticks that are not
            // multiples of 5, while it is still alive.
            if (target == null && s.targetId >= 0 && p.tickCount % 5 != 0) {
                target = level.getEntity(s.targetId) instanceof LivingEntity le && le.isAlive() ? le : null;
            }
        }
        // Between glance scans the held target is kept, but only while it stays alive and inside
        // the radius.
        if (glance && target == null && s.targetId >= 0 && p.tickCount % 3 != 0) {
            target = level.getEntity(s.targetId) instanceof LivingEntity le
                && le.isAlive() && le.distanceToSqr(p) < radius * radius ? le : null;
        }
        // Outside glancing, head movement or a weak hover drops the target. Not flying, or an
        // emote above half weight, drops it in every case.
        if (!glance && (moved || v.hover <= 0.6f) || !v.flying || s.emote.w > 0.5f) target = null;
        if (target != null) {
            // A newly acquired target starts the nod.
            if (target.getId() != s.targetId) s.nodAge = 0;
            s.targetId = target.getId();
            float[] a = lookAngles(p, target);
            s.lookYaw = springTo(s.lookYaw, a[0], s.lookVel, 0, 0.22f);
            s.lookPitch = springTo(s.lookPitch, a[1], s.lookVel, 1, 0.22f);
        } else s.targetId = -1;
        // lookVel slots 0 and 1 hold the yaw and pitch springs, and slot 2 the weight. The weight
        // rises slowly, at rate 0.12 toward 0.75 when glancing or 1 otherwise, and falls at 0.3.
        s.lookW = Mth.clamp(springTo(s.lookW, target != null ? (glance ? 0.75f : 1f) : 0f, s.lookVel, 2, target != null ? 0.12f : 0.3f), 0f, 1f);
    }
    private static float[] lookAngles(Player p, LivingEntity e) {
        Vec3 d = e.getEyePosition().subtract(p.getEyePosition());
        // Yaw uses the game's convention of atan2(-dx, dz), so it compares directly with yBodyRot.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float rel = Mth.wrapDegrees(yaw - p.yBodyRot);
        // Pitch is already in radians and is negative when the target is above eye level, matching
        // head xRot where positive tilts down.
        float pitch = (float) -Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z));
        return new float[]{(float) Math.toRadians(rel), pitch};
    }
    private static float springTo(float x, float target, float[] vel, int slot, float omega) {
        float change = x - target;
        // Same critically damped step as Slot.tick, but velocity lives in vel[slot], so several
        // springs can share one array.
        float e = 1f / (1f + omega + 0.48f * omega * omega + 0.235f * omega * omega * omega);
        float temp = vel[slot] + omega * change;
        vel[slot] = (vel[slot] - omega * temp) * e;
        return target + (change + temp) * e;
    }

    /* ── emote seçimi ── */
    /** Kamera önden bakarken çoğunlukla SHOWMAN havuzu; değilse aşağıda
     *  oyuncu/köylü varsa CROWD havuzu; yoksa bütün liste. Son emote
     *  hemen tekrarlanmaz. */
    static int pickEmote(Player p, RandomSource r, int last) {
        Minecraft mc = Minecraft.getInstance();
        int[] pool = null;
        // A mirrored camera type picks SHOWMAN 75% of the time. Otherwise there is a 60% chance to
        // look for players or villagers more than 1.5 blocks below, within 16 blocks horizontally
        // and 20 vertically, and pick CROWD if any are there.
        if (mc.options.getCameraType().isMirrored() && r.nextInt(100) < 75) pool = SHOWMAN;
        else if (r.nextInt(100) < 60) {
            List<LivingEntity> crowd = p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(16, 20, 16),
                c -> (c instanceof Player || c instanceof Villager)
                    && c != p && c.getY() < p.getY() - 1.5);
            if (!crowd.isEmpty()) pool = CROWD;
        }
        int e;
        if (pool != null) {
            e = pool[r.nextInt(pool.length)];
            // Rerolls to another pool position offset 1 to length-1, never the same position, and
            // repeats while the value still equals last, since a pool may list an emote twice.
            while (e == last) e = pool[(indexOf(pool, e) + 1 + r.nextInt(pool.length - 1)) % pool.length];
        } else {
            e = r.nextInt(EMOTES.length);
            // Adding an offset of 1..length-1 modulo the length always lands on a different index
            // than last.
            if (e == last) e = (e + 1 + r.nextInt(EMOTES.length - 1)) % EMOTES.length;
        }
        return e;
    }
    /**
     * Returns 0 when the value is absent.
     */
    private static int indexOf(int[] a, int v) { for (int i = 0; i < a.length; i++) if (a[i] == v) return i; return 0; }

    /* ── katman karıştırma ── */
    /** Yetenek görsellerinden biri etkin mi. */
    static boolean skillActive(Player p) {
        int id = p.getId();
        // Queries each skill visual at partial tick 1; any one reporting a pose, extension or
        // active state makes this true.
        return RedolantPunchClient.pose(id, 1f) != null
            || CollarClient.extend(id, 1f) > 0f
            || DeadlineClient.pose(id, 1f) != null
            || BreakingNewsClient.pose(id, 1f) != null
            || GroundPoundClient.pose(id, 1f) != null
            || ObituaryClient.pose(id, 1f) != null
            || NewsflashClient.pose(p, 1f) > 0f
            || PressReleaseClient.active(id)
            || ExclusiveClient.active(id)
            || LiftoffClient.active(id);
    }

    /** Duruş klibi ağırlığı; lp[8] ve lp[9] büyüdükçe söner. */
    private static float idleWeight(float[] lp) {
        // (lp[1]+lp[2])·lp[0], reduced by up to 60% from |lp[8]| and 70% from |lp[9]|. For
        // example, lp[0]=1, lp[1]+lp[2]=1, lp[8]=0.5 and lp[9]=0 give 0.7.
        float mfw = Math.abs(lp[8]);
        float msd = Math.abs(lp[9]);
        return (lp[1] + lp[2]) * lp[0]
            * (1f - 0.6f * Math.min(1f, mfw)) * (1f - 0.7f * Math.min(1f, msd));
    }

    /** Etkin katmanlar: her biri {ağırlık, poz, toplama mı}. */
    private static List<Object[]> layers(FlightClient.Visual v, State s, float pt, @Nullable float[] lp) {
        List<Object[]> out = new ArrayList<>();
        // quiet falls toward 0 as the skill fade rises, silencing idles, the emote and travel
        // during abilities.
        float quiet = 1f - Mth.lerp(pt, v.redSkillO, v.redSkill);
        float hv = lp != null ? idleWeight(lp) * quiet : 0f;
        float[] iw = FlightClient.idlePose(v, pt);
        if (hv > 0.001f && iw != null) {
            // Idle clips run on the visual's own age, not on a slot, and each is offset by i·37
            // ticks so they do not move in lockstep.
            float time = v.age + pt;
            for (int i = 0; i < IDLES.length && i < iw.length; i++) {
                float w = iw[i] * hv;
                Clip c = w > 0.001f && i != IDLE_RECLINE ? clip(IDLES[i]) : null; // recline karışıma katılmaz
                if (c != null) out.add(new Object[]{w, sample(c, time + i * 37f, false), false});
            }
        }
        // yüzey pozları: her biri kendi ağırlığıyla
        for (int i = 0; i < 8; i++) {
            float w = Mth.lerp(pt, s.swO[i], s.sw[i]);
            float[] ps = w > 0.001f ? pose(SIT_POSES[i]) : null;
            if (ps != null) {
                // duvar sol taraftaysa aynala
                if (i == S_WALL_SIDE && s.wallLeft) ps = mirror(ps);
                // Each pose keeps the additive or absolute mode declared in the JSON.
                out.add(new Object[]{w, ps, poseAdd.get(SIT_POSES[i])});
            }
        }
        // dalış, hazırlık (prep) arttıkça söner
        float[] dp = s.dive.pose(pt);
        // The dive weight fades as prep rises.
        if (dp != null) out.add(new Object[]{s.dive.weight(pt) * (1f - Mth.lerp(pt, v.prepO, v.prep)), dp, false});
        // emote yetenek sırasında susar
        for (Slot sl : new Slot[]{s.takeoff, s.coil, s.softLand, s.emote, s.news}) {
            // Order matters for absolute layers, since each lerps over the result so far. Later
            // slots win: takeoff, then coil, landing, emote and news.
            float[] pose = sl.pose(pt);
            if (pose != null) out.add(new Object[]{sl.weight(pt) * (sl == s.emote ? quiet : 1f), pose, false});
        }
        // Additive slots come last and add on top. Their weight includes Slot.scale, which is 0.65
        // for a small dash.
        for (Slot sl : new Slot[]{s.dash, s.launch, s.travel}) {
            float[] pose = sl.pose(pt);
            if (pose != null) out.add(new Object[]{sl.weight(pt) * sl.scale * (sl == s.travel ? quiet : 1f), pose, true});
        }
        return out;
    }

    /** Modele klip/poz katmanlarını, baş takibini ve baş sallamayı uygular. */
    public static void apply(HumanoidModel<?> m, Player player, float pt, @Nullable float[] lp) {
        FlightClient.Visual v = FlightClient.visual(player.getId());
        // Nothing is drawn from this system until tick() has created the State.
        if (v == null || !(v.red instanceof State s)) return;
        // uçarken çömelme ofsetlerini sıfırla
        if (v.flying && m.crouching) { m.body.xRot = 0; m.body.y = 0; m.head.y = 0; m.rightArm.y = 2; m.leftArm.y = 2; }
        List<Object[]> ls = layers(v, s, pt, lp);
        if (!ls.isEmpty()) {
            // Only the 20 limb channels are read from the model. Head channels accumulate
            // separately and body channels are left to bodyExtras.
            float[] cur = read(m);
            float hx = 0, hy = 0; // baş değerleri katmanların toplamı olur
            for (Object[] l : ls) {
                float w = (float) l[0]; float[] p = (float[]) l[1];
                // Additive layers add value·weight. Absolute layers lerp the current value toward
                // the pose by the weight. NaN channels from partial poses are left untouched in
                // both cases.
                if ((boolean) l[2]) for (int i = 0; i < 20; i++) { if (!Float.isNaN(p[i])) cur[i] += p[i] * w; }
                else for (int i = 0; i < 20; i++) { if (!Float.isNaN(p[i])) cur[i] = Mth.lerp(w, cur[i], p[i]); }
                // Head channels are always summed as weighted offsets, whatever the layer's mode.
                if (!Float.isNaN(p[20])) hx += p[20] * w;
                if (!Float.isNaN(p[21])) hy += p[21] * w;
            }
            write(m, cur); m.head.xRot += hx; m.head.yRot += hy;
        }
        // baş takibi yay ağırlığıyla yükselir/iner; yetenek sırasında söner
        float lw = Mth.lerp(pt, s.lookWO, s.lookW) * (1f - Mth.lerp(pt, v.redSkillO, v.redSkill));
        // Head tracking pulls the head toward the look angles by the look weight, fading during
        // skills. Body pitch lp[4] is subtracted so the look stays aimed in world terms, and pitch
        // is clamped to ±1.2 radians.
        if (lw > 0.001f) {
            // gövde eğimini baş açısından düş
            float bodyPitch = lp != null ? lp[4] : 0f;
            m.head.yRot = Mth.lerp(lw, m.head.yRot, Mth.lerp(pt, s.lookYawO, s.lookYaw));
            m.head.xRot = Mth.lerp(lw, m.head.xRot,
                Mth.clamp(Mth.lerp(pt, s.lookPitchO, s.lookPitch) - bodyPitch, -1.2f, 1.2f));
        }
        // The nod adds up to 0.22 radians along a half sine over 14 ticks. After that the clamped
        // progress gives sin(π)=0 until nodAge resets.
        if (s.nodAge >= 0) m.head.xRot += 0.22f * Mth.sin(Mth.clamp((s.nodAge + pt) / 14f, 0f, 1f) * Mth.PI);
        // The hat layer copies the head last so it follows every head change above.
        m.hat.copyFrom(m.head);
    }

    /** Herhangi bir klip yuvası etkin mi. */
    static boolean busy(FlightClient.Visual v) {
        if (!(v.red instanceof State s)) return false;
        // A slot still fading out counts as busy, because the previous weight is checked as well.
        for (Slot sl : new Slot[]{s.takeoff, s.coil, s.launch, s.softLand, s.emote, s.dash, s.travel, s.dive, s.news})
            if (sl.w > 0.001f || sl.wO > 0.001f) return true;
        return false;
    }
    /** Gövde ek değerleri [BP, BS, BB, LIFT] (interp); katman yoksa null. */
    public static float[] bodyExtras(Player player, float pt) {
        FlightClient.Visual v = FlightClient.visual(player.getId());
        if (v == null || !(v.red instanceof State s)) return null;
        List<Object[]> ls = layers(v, s, pt, FlightClient.limbPose(player, pt));
        // The layers are rebuilt with FlightClient.limbPose for the same idle weighting as
        // apply().
        if (ls.isEmpty()) return null;
        float[] out = new float[4];
        for (Object[] l : ls) {
            float w = (float) l[0]; float[] p = (float[]) l[1];
            // Body and lift channels are summed as weighted offsets regardless of layer mode. A
            // layer with weight 0.5 and BP 0.4 adds 0.2.
            if (!Float.isNaN(p[BP])) out[0] += p[BP] * w;
            if (!Float.isNaN(p[BS])) out[1] += p[BS] * w;
            if (!Float.isNaN(p[BB])) out[2] += p[BB] * w;
            if (!Float.isNaN(p[LIFT])) out[3] += p[LIFT] * w;
        }
        return out;
    }

    /**
     * Channel layout matches the model parts: five values per limb in RA, LA, RL, LL order, the
     * same order write() uses.
     */
    private static float[] read(HumanoidModel<?> m) {
        float[] c = new float[20];
        put(c, RA, m.rightArm); put(c, LA, m.leftArm); put(c, RL, m.rightLeg); put(c, LL, m.leftLeg);
        return c;
    }
    private static void put(float[] c, int o, ModelPart part) {
        c[o] = part.xRot; c[o + 1] = part.yRot; c[o + 2] = part.zRot; c[o + 3] = part.y; c[o + 4] = part.z;
    }
    /**
     * Writes the blended limb channels back onto the model parts.
     */
    private static void write(HumanoidModel<?> m, float[] c) {
        get(c, RA, m.rightArm); get(c, LA, m.leftArm); get(c, RL, m.rightLeg); get(c, LL, m.leftLeg);
    }
    private static void get(float[] c, int o, ModelPart part) {
        part.xRot = c[o]; part.yRot = c[o + 1]; part.zRot = c[o + 2]; part.y = c[o + 3]; part.z = c[o + 4];
    }
}

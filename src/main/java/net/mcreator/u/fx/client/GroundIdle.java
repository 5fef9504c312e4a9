/*
 * Runs a client-side idle animation: once the local player has stood still long enough, it blends
 * base idle clips and occasionally plays an emote over them, and it fades both out on movement.
 * Each client tick, tickLocal picks clips through IdleClips and sends the choice with
 * IdleEmoteMessage. Choices from remote players arrive in onPacket, and both paths write the same
 * per-entity S records in STATES. onClientTick then eases the blend weights, ages emotes, fires
 * clip events and turns the head. At render time, eval samples the clips into the shared OUT
 * buffer, which apply/post, blendSolarion and the whole-body pose and camera handlers consume.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.u.UMod;
import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.client.ui.FpPrefs;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.fx.IdleEmoteMessage;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.tailor.client.TableView;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Yerde durma motoru: karakter hareketsiz kalınca temel durma klipleri
 * karışır, ara sıra bir duygu (emote) oynar; hareket edince söner.
 * Seçim listeleri {@link IdleClips}'te.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class GroundIdle {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private GroundIdle() {
    }

    // ═══════════════════════════════════════════════════ İSKELET (zaman çizelgesi)

    // Kanal indeksleri: 0..11 kol/bacak açıları, 12..13 gövde, 14..16 kafa,
    // 17..20 kol eklemi vektörleri, 21..22 diz bükümü, 23..24 tüm gövde.
    static final int RAX = 0;
    static final int RAY = 1;
    static final int RAZ = 2;
    static final int LAX = 3;
    static final int LAY = 4;
    static final int LAZ = 5;
    static final int RLX = 6;
    static final int RLY = 7;
    static final int RLZ = 8;
    static final int LLX = 9;
    static final int LLY = 10;
    static final int LLZ = 11;
    static final int BX = 12;  // gövde x dönüşü
    static final int BY = 13;  // gövde y dönüşü
    static final int HX = 14;  // kafa x dönüşü
    static final int HY = 15;  // kafa y dönüşü
    static final int HZ = 16;  // kafa z dönüşü
    static final int REX = 17; // sağ kol eklemi vektörü (x)
    static final int REZ = 18; // sağ kol eklemi vektörü (z)
    static final int LEX = 19; // sol kol eklemi vektörü (x)
    static final int LEZ = 20; // sol kol eklemi vektörü (z)
    static final int RKB = 21; // sağ diz bükümü
    static final int LKB = 22; // sol diz bükümü
    static final int LIFT = 23; // tüm gövde kaldırma
    static final int PITCH = 24; // tüm gövde öne-arkaya eğim (derece)
    static final int PROP = 25;

    /**
     * CH sizes every per-channel array: Clip.kt/kv/km, B.keys and Out.v/w. NAMES must list exactly
     * CH names in index order, because B.k resolves a name to its channel by position.
     */
    static final int CH = 26; // kanal sayısı

    /**
     * Entry i is the token name for channel i. The pseudo-names "re" and "le" are absent because
     * B.k expands them into the rex/rez or lex/lez pair.
     */
    static final String[] NAMES = {"rax","ray","raz","lax","lay","laz",
        "rlx","rly","rlz","llx","lly","llz","bx","by","hx","hy","hz","rex","rez","lex","lez","rkb","lkb","lift","pitch","prop"};

    /**
     * Codes returned by charOf and stored in S.ch. NONE means no idle plays for that player.
     */
    static final int NONE = 0, SOLARION = 1, HELIOSERA = 2, CAMARA = 3;

    /** Tek klibin zaman çizelgesi; kanal başına zamana göre sıralı anahtarlar. */
    static final class Clip {
        final String name;
        /**
         * For looping clips, sample wraps time modulo len. For emotes, onClientTick ends the emote
         * when its age reaches len.
         */
        final float len;        // uzunluk (tik)
        final boolean loop;
        /**
         * tickLocal mirrors a flagged emote on a coin flip. eval then reads the opposite-side
         * channels and flips signs.
         */
        final boolean mirror;   // duygudaysa: sol↔sağ aynalanabilir
        /**
         * A channel the clip never keys stays null, so sample returns NaN and eval leaves that
         * channel to other clips. After B.done, times are ascending.
         */
        final float[][] kt = new float[CH][]; // kanal başına zamanlar
        final float[][] kv = new float[CH][]; // kanal başına değerler
        final float[][] km = new float[CH][]; // anahtar başına teğet
        /**
         * Each entry is {time, code}. The code is cast back to int when passed to
         * GroundIdleFx.event.
         */
        final List<float[]> events = new ArrayList<>(); // olay anları: [t, kod]
        boolean show;
        int req;
        /**
         * eval adds an arm-spreading bump only while this idle's blend weight is strictly between
         * 0 and 1.
         */
        boolean around;         // geçişte ek kol hareketi uygulanır

        Clip(String name, float len, boolean loop, boolean mirror) {
            this.name = name;
            this.len = len;
            this.loop = loop;
            this.mirror = mirror;
        }

        /** Kanalı hermit ile örnekle; kanal yoksa NaN döner. */
        float sample(int c, float t) {
            float[] ts = kt[c];
            if (ts == null) return Float.NaN;
            float[] vs = kv[c];
            float[] ms = km[c];
            int n = ts.length;
            // A single key gives a constant value with no interpolation.
            if (n == 1) return vs[0];
            if (loop) {
                // Java's % keeps the dividend's sign, so the correction is needed. For example, t
                // = -3 with len = 40 gives -3, then 37.
                t = t % len;
                if (t < 0) t += len;
            }
            // Before the first key, a non-looping clip holds the first value. A looping clip
            // interpolates across the seam, treating the last key as lying len earlier. Example:
            // keys at 10 and 30 with len 40 and t = 5 use the segment from -10 to 10.
            if (t <= ts[0]) {
                if (!loop) return vs[0];
                return herm(ts[n - 1] - len, ts[0], vs[n - 1], vs[0], ms[n - 1], ms[0], t);
            }
            // After the last key the seam segment runs from the last key to the first key plus
            // len. For example, keys at 10 and 30 with len 40 and t = 35 use the segment from 30
            // to 50.
            if (t >= ts[n - 1]) {
                if (!loop) return vs[n - 1];
                return herm(ts[n - 1], ts[0] + len, vs[n - 1], vs[0], ms[n - 1], ms[0], t);
            }
            int i = 0;
            while (i < n - 2 && t > ts[i + 1]) i++;
            return herm(ts[i], ts[i + 1], vs[i], vs[i + 1], ms[i], ms[i + 1], t);
        }

        /** Hermit ara değer. */
        private static float herm(float t0, float t1, float v0, float v1, float m0, float m1, float t) {
            float h = t1 - t0;
            // Duplicate key times make a zero-length segment. Returning v1 avoids dividing by
            // zero.
            if (h <= 1e-4f) return v1;
            float s = (t - t0) / h, s2 = s * s, s3 = s2 * s;
            return (2 * s3 - 3 * s2 + 1) * v0 + (s3 - 2 * s2 + s) * h * m0
                + (-2 * s3 + 3 * s2) * v1 + (s3 - s2) * h * m1;
        }

        /** Anahtar teğetlerini üret: yerel tepe/dipte 0, aksi halde komşu
         *  eğimi; döngüde uçlar sarılır. */
        void build() {
            for (int c = 0; c < CH; c++) {
                float[] ts = kt[c];
                if (ts == null) continue;
                float[] vs = kv[c];
                int n = ts.length;
                float[] m = new float[n];
                for (int i = 0; i < n; i++) {
                    boolean hasPrev = i > 0 || loop;
                    boolean hasNext = i < n - 1 || loop;
                    // End keys of a non-looping clip, and single-key channels, get a flat tangent.
                    if (!hasPrev || !hasNext || n < 2) { m[i] = 0; continue; }
                    // For a looping clip the neighbours of the end keys come from the other end,
                    // shifted by len.
                    float tp = i > 0 ? ts[i - 1] : ts[n - 1] - len;
                    float vp = i > 0 ? vs[i - 1] : vs[n - 1];
                    float tn = i < n - 1 ? ts[i + 1] : ts[0] + len;
                    float vn = i < n - 1 ? vs[i + 1] : vs[0];
                    float d0 = vs[i] - vp, d1 = vn - vs[i];
                    // Where the value turns (d0 and d1 differ in sign, or either is zero) the
                    // tangent is 0, so the curve does not pass the key. Otherwise it is the
                    // central slope. Example: keys (0,0), (10,1), (20,3) at i = 1 give 3/20 =
                    // 0.15.
                    m[i] = (d0 * d1 <= 0f) ? 0f : (vn - vp) / Math.max(1e-3f, tn - tp);
                    // overshoot sınırı
                    float lim0 = 3f * Math.abs(d0) / Math.max(1e-3f, ts[i] - tp + (i > 0 ? 0 : 0)),
                          lim1 = 3f * Math.abs(d1) / Math.max(1e-3f, tn - ts[i]);
                    // The tangent is clamped to 3·|difference|/span on both sides, which keeps the
                    // curve from overshooting its neighbours. In the example the limits are 0.3
                    // and 0.6, so 0.15 stays.
                    m[i] = Mth.clamp(m[i], -Math.min(lim0, lim1), Math.min(lim0, lim1));
                }
                km[c] = m;
            }
        }
    }

    /** Clip kurucu: anahtarları kanal kanal biriktirir. */
    static final class B {
        final Clip c;
        /**
         * Holds {time, value} pairs per channel, in insertion order until done sorts them.
         */
        final List<List<float[]>> keys = new ArrayList<>(); // kanal → [t,v]

        B(String name, float len, boolean loop, boolean mirror) {
            c = new Clip(name, len, loop, mirror);
            for (int i = 0; i < CH; i++) keys.add(new ArrayList<>());
        }

        /** "rax=0.4 lay=0.2 re=1@2.3" — re/le büyüklük@açı → x/z vektörü. */
        B k(float t, String spec) {
            for (String tok : spec.trim().split("\\s+")) {
                if (tok.isEmpty()) continue;
                int eq = tok.indexOf('=');
                String n = tok.substring(0, eq), v = tok.substring(eq + 1);
                // A magnitude@angle token, with the angle in radians, becomes x = b·sin(d) and z =
                // b·cos(d). For example, "re=1@0" keys rex 0 and rez 1.
                if (n.equals("re") || n.equals("le")) {
                    int at = v.indexOf('@');
                    float b = Float.parseFloat(v.substring(0, at));
                    float d = Float.parseFloat(v.substring(at + 1));
                    // x + 1 relies on REZ = REX+1 and LEZ = LEX+1.
                    int x = n.equals("re") ? REX : LEX;
                    keys.get(x).add(new float[]{t, b * Mth.sin(d)});
                    keys.get(x + 1).add(new float[]{t, b * Mth.cos(d)});
                    continue;
                }
                int ch = -1;
                for (int i = 0; i < CH; i++) if (NAMES[i].equals(n)) ch = i;
                if (ch < 0) throw new IllegalArgumentException("idle kanal yok: " + n + " (" + c.name + ")");
                // Keying the same channel twice at one time keeps both keys. The resulting
                // zero-length segment makes herm return the later value.
                keys.get(ch).add(new float[]{t, Float.parseFloat(v)});
            }
            return this;
        }

        /** Olay anı: oynarken geçildiği tikte bir kez tetiklenir. */
        B ev(float t, int code) { c.events.add(new float[]{t, code}); return this; }

        B show() { c.show = true; return this; }

        B req(int r) { c.req = r; return this; }
        B around() { c.around = true; return this; }

        /**
         * Sorts each channel by time with a stable sort, copies the keys into kt/kv, leaves
         * unkeyed channels null and computes tangents. Keys added after this call never reach the
         * Clip.
         */
        Clip done() {
            for (int i = 0; i < CH; i++) {
                List<float[]> l = keys.get(i);
                if (l.isEmpty()) continue;
                l.sort((a, b) -> Float.compare(a[0], b[0]));
                c.kt[i] = new float[l.size()];
                c.kv[i] = new float[l.size()];
                for (int j = 0; j < l.size(); j++) {
                    c.kt[i][j] = l.get(j)[0];
                    c.kv[i][j] = l.get(j)[1];
                }
            }
            c.build();
            return c;
        }
    }

    // ═══════════════════════════════════════════════════ DURUM

    static final class S {
        int ch;                      // karakter
        int idle = -1;               // seçili temel durma
        /**
         * Eight slots, so eval blends at most the first eight idle clips of a character.
         */
        final float[] iw = new float[8];   // temel durma karışım ağırlıkları
        final float[] iwO = new float[8];
        float on, onO;               // genel idle ağırlığı
        /**
         * emote is -1 for none. age counts ticks since start. seq lets onPacket tell a repeated
         * message from a new emote.
         */
        int emote = -1, age, seq = -1;
        /**
         * cancel means the emote is fading out. Its ew then drops by 0.2 per tick instead of
         * following the envelope.
         */
        boolean mirror, cancel;      // duygu: aynalı / sönüyor
        float ew, ewO;               // duygu karışım ağırlığı
        int clock;                   // idle saati (tik)
        // Bakış (rad): yakındaki canlıya kafa çevirme
        float lookY, lookYO, lookX, lookXO;
        /**
         * These stay NaN until apply first runs, and post compares the arms against them.
         */
        float wroteRX = Float.NaN, wroteLX = Float.NaN, wroteRY, wroteLY; // son yazılan kol açıları (başka yazıcı tespiti)
    }

    /** Oyuncu durumları (varlık kimliğine göre). */
    private static final Map<Integer, S> STATES = new HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

    static S state(int id) {
        return STATES.get(id);
    }

    /** 0=normal 1=Solarion 2=Heliosera 3=Camara. */
    public static int charOf(Entity e) {
        if (e instanceof Player p) {
            String c;
            try {
                c = p.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter;
            } catch (RuntimeException ex) {
                return 0;
            }
            return "SOLARION".equals(c) ? 1 : "HELIOSERA".equals(c) ? 2 : "CAMARA".equals(c) ? 3 : 0;
        }
        return 0;
    }

    /** Karakter+seçimin klibi; null = yok. */
    static Clip idleClip(int ch, int v) {
        Clip[] a = IdleClips.idles(ch);
        return a != null && v >= 0 && v < a.length ? a[v] : null;
    }

    static Clip emoteClip(int ch, int v) {
        Clip[] a = IdleClips.emotes(ch);
        return a != null && v >= 0 && v < a.length ? a[v] : null;
    }

    /** The idle clip a player plays and the emote over it (for the example's state), or null without an idle. */
    public static String playing(int id) {
        S s = STATES.get(id);
        Clip i = s == null ? null : idleClip(s.ch, s.idle), e = s == null ? null : emoteClip(s.ch, s.emote);
        return i == null && e == null ? null : (i == null ? "-" : i.name) + (e == null ? "" : ", emote " + e.name);
    }

    /** Uzak oyuncudan gelen {@link IdleEmoteMessage}: emote<0 ise duygu söner. */
    public static void onPacket(int id, int idle, int emote, int seq, boolean mirror) {
        if (ReplayCompat.isLocal(id)) return;   // yerel oyuncu kendi durumunu sürüyor
        S s = STATES.computeIfAbsent(id, k -> new S());
        s.idle = idle;
        if (emote < 0) {
            if (s.emote >= 0 && !s.cancel) s.cancel = true;
        } else if (seq != s.seq) {
            start(s, emote, mirror);
        }
        s.seq = seq;
    }

    /**
     * Resetting age restarts the envelope fade-in, and clearing cancel revives a fading emote.
     */
    private static void start(S s, int emote, boolean mirror) {
        s.emote = emote;
        s.age = 0;
        s.mirror = mirror;
        s.cancel = false;
    }

    // ═══════════════════════════════════════════════════ İSTEMCİ ÇALIŞMASI

    private static int stillStart = -1;             // hareketsizlik eşiği (tik)
    private static int stillTicks;                  // hareketsiz tik sayısı
    /**
     * When an emote starts this is set to minus the emote's length. The next emote wait is
     * therefore counted from the end of the current emote.
     */
    private static int emoteCounter;                // duygu sayacı (negatifse = duygu oynuyor)
    private static int emoteWait = -1;              // duygu aralığı (tik)
    /**
     * Wraps to 0..127 through & 127.
     */
    private static int seqLocal;
    private static int lastEmote = -1;              // tekrar etmesin
    private static int beat;                        // değişiklik yokken yeniden gönderim sayacı
    /**
     * Compared against the local player's S.clock.
     */
    private static long idleNext;                   // sonraki idle seçiminin saati
    private static boolean keyHit;                  // tuş/fare girdisi yakalandı
    /**
     * Set by post when something else moved the arms after apply. still() returns false until
     * S.clock reaches this value.
     */
    private static int busyUntil;                   // kollara başka yazıcı dokunduysa bu saate dek durma sayılmaz

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getAction() == 0) return;
        if (mc.screen != null) return;
        int key = e.getKey();
        if (key >= 290 && key <= 314) return;        // F1-F25
        // Kamera/ekran görüntüsü/oyuncu listesi tuşları hareket sayılmaz.
        if (mc.options.keyTogglePerspective.matches(key, e.getScanCode())
            || mc.options.keyScreenshot.matches(key, e.getScanCode())
            || mc.options.keyPlayerList.matches(key, e.getScanCode())) return;
        keyHit = true;
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        if (Minecraft.getInstance().screen == null) keyHit = true;
    }

    /** Yerel oyuncu yerde hareketsiz mi duruyor. */
    private static boolean still(LocalPlayer p, int ch, S s) {
        Minecraft mc = Minecraft.getInstance();
        if (TableView.leaning()) return false;
        if (ch == NONE || !p.isAlive() || p.isSpectator() || !p.onGround() || p.isInWater() || p.isInLava() || p.isPassenger()
            || p.isSleeping() || p.isFallFlying() || p.isSwimming() || p.isShiftKeyDown() || p.isUsingItem()
            || p.swinging || p.hurtTime > 0 || p.isVisuallyCrawling()) return false;
        if (p.input.forwardImpulse != 0f || p.input.leftImpulse != 0f || p.input.jumping) return false;
        if (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) return false;
        Vec3 d = p.getDeltaMovement();
        // Horizontal speed above 0.01 blocks per tick counts as moving, even without input.
        if (d.x * d.x + d.z * d.z > 1e-4) return false;   // tuşa basılmasa da kayıyor
        FlightClient.Visual v = FlightClient.visual(p.getId());
        if (v != null && v.flying) return false;          // uçuşta yerde durma olmaz
        if (ch == SOLARION && SolarionClient.busy(p.getId())) return false;
        if (ch == CAMARA && (CamaraWingFlight.localFlying() || CamaraClient.busy(p.getId())))
            return false;
        return s.clock >= busyUntil;
    }

    /**
     * Movement stops everything at once. Stillness must last past a random threshold before an
     * idle is picked, and emotes follow on their own randomised wait.
     */
    private static void tickLocal(LocalPlayer p) {
        int ch = charOf(p);
        boolean hit = keyHit;
        keyHit = false;
        S s = STATES.get(p.getId());
        // A player with no character and no state skips all work.
        if (ch == NONE && s == null) return;
        if (s == null) STATES.put(p.getId(), s = new S());
        // Because idle is cleared and the emote cancelled below, the stop message goes out once
        // per stop rather than on every moving tick.
        boolean was = s.idle >= 0 || (s.emote >= 0 && !s.cancel);
        // Any key or mouse input counts as movement, even when the player does not move.
        if (hit || !still(p, ch, s)) {
            // Hareket: beklemeyi sıfırla, açık idle/duyguyu kapat.
            stillTicks = 0;
            stillStart = -1;
            emoteCounter = 0;
            if (was) {
                s.idle = -1;
                if (s.emote >= 0) s.cancel = true;
                IdleEmoteMessage.send(-1, -1, seqLocal, false);
            }
            return;
        }
        s.ch = ch;
        stillTicks++;
        emoteCounter++;
        net.minecraft.util.RandomSource r = p.getRandom();
        // nextInt(101) gives 0..100, so the threshold is 200..300. Example: 250 means the idle
        // begins on the 251st still tick.
        if (stillStart < 0) stillStart = 200 + r.nextInt(101); // 10-15 sn
        if (stillTicks <= stillStart) return;
        long now = s.clock;
        boolean changed = false;

        // Temel durma: 25-45 sn'de bir yeniden seçilir.
        IdleClips.Ctx ctx = IdleClips.ctx(p);
        // The current idle is kept while IdleClips.ok accepts it. At idleNext a new pick is made,
        // and the next check is set 500 to 899 ticks ahead.
        if (s.idle >= 0 && IdleClips.ok(idleClip(ch, s.idle), ctx)) {
            if (now >= idleNext) {
                // During an emote the idle stays, but idleNext still moves forward.
                if (s.emote < 0) { // duygu aktifken temel durma değişmesin
                    int n = IdleClips.pickIdle(ch, ctx, r, s.idle);
                    changed = n != s.idle;
                    s.idle = n;
                }
                idleNext = now + 500 + r.nextInt(400);
            }
        } else { // idle yok ya da artık geçerli değil → yeniden seç
            // -1 tells pickIdle there is no previous idle.
            s.idle = IdleClips.pickIdle(ch, ctx, r, -1);
            idleNext = now + 500 + r.nextInt(400);
            changed = true;
        }

        // Duygu: 20-40 sn bekleme; aynalı kamerada (ön görünüm) yarısı.
        if (emoteWait < 0) emoteWait = 400 + r.nextInt(400);
        boolean posing = Minecraft.getInstance().options.getCameraType().isMirrored();
        int wait = posing ? emoteWait / 2 : emoteWait;
        // emoteCounter counts from the first still tick, so the threshold period counts toward the
        // wait. Example: stillStart 250 and a mirrored wait of 300 give an emote on the 301st
        // still tick.
        if (s.emote < 0 && emoteCounter > wait) {
            int e = IdleClips.pickEmote(ch, ctx, r, lastEmote, posing);
            Clip c = emoteClip(ch, e);
            if (c != null) {
                lastEmote = e;
                seqLocal = (seqLocal + 1) & 127;
                start(s, e, c.mirror && r.nextBoolean());
                s.seq = seqLocal;
                // Example: a 60-tick emote sets the counter to -60, so it reaches 0 as the emote
                // ends.
                emoteCounter = -(int) c.len;
                emoteWait = 400 + r.nextInt(400);
                idleNext = Math.max(idleNext, now + (long) c.len + 200); // duygu uzunsa idle da beklesin
                changed = true;
            }
        }

        // Remote clients get the state at least every 40 ticks even when nothing changes. A fading
        // emote is sent as -1.
        if (changed || ++beat >= 40) {
            beat = 0;
            IdleEmoteMessage.send(s.idle, s.emote >= 0 && !s.cancel ? s.emote : -1, seqLocal, s.mirror);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level != lastLevel) {
            // Dünya değişince tüm durumları sıfırla.
            STATES.clear();
            busyUntil = 0;
            lastLevel = level;
        }
        if (level == null || mc.player == null || mc.isPaused() || FxClock.frozen()) return;
        if (!ReplayCompat.inReplay()) tickLocal(mc.player);
        Iterator<Map.Entry<Integer, S>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, S> en = it.next();
            S s = en.getValue();
            Entity e = level.getEntity(en.getKey());
            // Entries whose entity is gone or is not a player are cleared from GroundIdleFx and
            // removed.
            if (!(e instanceof Player pl)) {
                GroundIdleFx.clear(level, en.getKey());
                it.remove();
                continue;
            }
            int ch = charOf(pl);
            if (ch != s.ch && ch != NONE) s.ch = ch;
            // For a player with no character, idle and emote are dropped, so every weight fades to
            // zero.
            if (ch == NONE) { s.idle = -1; s.emote = -1; }
            s.clock++;
            s.onO = s.on;
            s.ewO = s.ew;
            // The previous values are saved before easing so eval can lerp between ticks.
            System.arraycopy(s.iw, 0, s.iwO, 0, s.iw.length);
            boolean act = s.idle >= 0 || (s.emote >= 0 && !s.cancel);
            float ton = act ? 1f : 0f;
            // The overall weight rises by 6% of the gap per tick and falls by 25%, so fade-in is
            // slower than fade-out. From 0, ten ticks reach about 0.46. Within 0.002 of the target
            // it snaps.
            s.on += (ton - s.on) * (ton > s.on ? 0.06f : 0.25f);
            if (Math.abs(ton - s.on) < 0.002f) s.on = ton;
            for (int i = 0; i < s.iw.length; i++) {
                float t = i == s.idle ? 1f : 0f;
                // The chosen idle's weight eases to 1 and the others ease to 0, which crossfades
                // idle changes.
                s.iw[i] += (t - s.iw[i]) * 0.06f;
                if (Math.abs(t - s.iw[i]) < 0.002f) s.iw[i] = t;
            }
            Clip ec = emoteClip(s.ch, s.emote);
            // An index that has no emote for the current character is dropped.
            if (s.emote >= 0 && ec == null) s.emote = -1; // bu karakterde olmayan duygu
            if (s.emote >= 0) {
                if (s.cancel) {
                    // From full weight the emote reaches 0 in five ticks and is then cleared.
                    s.ew = Math.max(0f, s.ew - 0.2f); // 5 tikte söner
                    if (s.ew <= 0f) {
                        s.emote = -1;
                        s.cancel = false;
                    }
                } else {
                    int prev = s.age;
                    s.age++;
                    // Events with a time in (previous age, age] fire, so each fires once per play.
                    for (float[] ev : ec.events)
                        if (ev[0] > prev && ev[0] <= s.age) GroundIdleFx.event(pl, s, (int) ev[1]);
                    s.ew = envelope(s.age, ec.len);
                    // The envelope is already 0 at len, so zeroing the weight causes no jump.
                    if (s.age >= ec.len) {
                        s.emote = -1;
                        s.ew = 0f;
                    }
                }
            } else {
                s.ew = 0f;
            }
            // An idle clip's events fire as its loop passes them, while no emote plays over it.
            Clip ic = idleClip(s.ch, s.idle);
            if (ic != null && s.emote < 0) {
                // Because clock is an integer, the window (t-1, t] passes each event time once per
                // loop.
                float t = s.clock % ic.len;
                for (float[] ev : ic.events)
                    if (ev[0] > t - 1 && ev[0] <= t) GroundIdleFx.event(pl, s, (int) ev[1]);
            }
            tickLook(level, pl, s);
            GroundIdleFx.tick(level, pl, s);
            // A remote player's record is removed once everything has faded. The local player's
            // record is kept.
            if (s.on <= 0f && s.ew <= 0f && s.idle < 0 && s.emote < 0 && pl != mc.player && allZero(s.iw)) {
                GroundIdleFx.clear(level, en.getKey());
                it.remove();
            }
        }
    }

    private static boolean allZero(float[] a) {
        for (float v : a) if (v > 0f) return false;
        return true;
    }

    // ═══════════════════════════════════════════════════ BAKIŞ

    /** Idle sırasında önde ve yakında duran en yakın canlıya kafayı çevir;
     *  yoksa bakış yavaşça sıfıra döner. */
    private static void tickLook(net.minecraft.client.multiplayer.ClientLevel level, Player pl, S s) {
        s.lookYO = s.lookY;
        s.lookXO = s.lookX;
        float ty = 0f, tx = 0f; // hedef (rad): y = sağ/sol bakış, x = yukarı/aşağı bakış
        // With no idle, or while an emote plays, the target is straight ahead.
        if (s.idle < 0 || (s.emote >= 0 && !s.cancel)) { ty = 0f; tx = 0f; }
        else if (s.on > 0.5f && s.clock % 2 == 0 || s.lookY != 0f) {
            net.minecraft.world.entity.LivingEntity best = null;
            double bd = 64;
            if (s.idle >= 0 && s.emote < 0) for (net.minecraft.world.entity.LivingEntity e
                : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                pl.getBoundingBox().inflate(8, 3, 8), x -> x != pl && !x.isInvisible() && x.isAlive())) {
                double d = e.distanceToSqr(pl);
                if (d < bd) {
                    Vec3 to = e.getEyePosition().subtract(pl.getEyePosition());
                    // atan2(z, x) minus 90 matches the game's yaw, where 0 faces +z. A target
                    // straight ahead along +z gives 90 - 90 = 0.
                    float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
                    if (Math.abs(Mth.wrapDegrees(yaw - pl.yBodyRot)) < 100f) { bd = d; best = e; }
                }
            }
            if (best != null) {
                Vec3 to = best.getEyePosition().subtract(pl.getEyePosition());
                float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
                // Negated because the game's pitch is positive when looking down.
                float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
                ty = Mth.clamp(Mth.wrapDegrees(yaw - pl.getYHeadRot()), -55f, 55f) * Mth.DEG_TO_RAD;
                tx = Mth.clamp(pitch - pl.getXRot(), -30f, 30f) * Mth.DEG_TO_RAD;
            }
        }
        // The look moves 10% of the way toward its target each tick and snaps to exactly 0 once
        // close, which lets the search stop.
        s.lookY += (ty - s.lookY) * 0.1f;
        s.lookX += (tx - s.lookX) * 0.1f;
        if (Math.abs(s.lookY) < 1e-3f && ty == 0f) s.lookY = 0f;
        if (Math.abs(s.lookX) < 1e-3f && tx == 0f) s.lookX = 0f;
    }

    /** Duygu zarfı: başta 8, sonda 10 tikte yumuşak giriş/çıkış. */
    private static float envelope(float age, float len) {
        return smooth(age / 8f) * smooth((len - age) / 10f);
    }

    /**
     * Smoothstep 3k²-2k³ on k clamped to [0, 1]. k = 0.5 gives 0.5.
     */
    static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3 - 2 * k);
    }

    // ═══════════════════════════════════════════════════ ÇIKIŞ (render)

    /** eval çıkışı: kanal başına değer (v) ve ağırlık (w). */
    static final class Out {
        final float[] v = new float[CH];  // kanal değeri
        final float[] w = new float[CH];  // karışım ağırlığı (0 = kanal boş)
        /**
         * The largest channel weight. eval returns null when it is at most 1e-3, and apply uses it
         * as the rig strength.
         */
        float max;
    }

    /** eval'ın tek tamponu (çağıran hemen kullanır). */
    private static final Out OUT = new Out();

    /** Idle karışımı + duygu + bakış; boşsa null. */
    static Out eval(Player pl, float pt) {
        S s = STATES.get(pl.getId());
        if (s == null || s.ch == NONE || charOf(pl) != s.ch) return null;
        float on = Mth.lerp(pt, s.onO, s.on);
        float e = Mth.lerp(pt, s.ewO, s.ew) * on;
        if (on <= 1e-3f) return null;
        Out o = OUT;
        Arrays.fill(o.v, 0f);
        Arrays.fill(o.w, 0f);
        float t = s.clock + pt;
        Clip[] idles = IdleClips.idles(s.ch);
        // Idle'lar kanal kanal ağırlıklı ortalanır.
        float[] sum = new float[CH], ws = new float[CH];
        // Idles are averaged per channel over only the clips that key it. Example: weights 0.3 and
        // 0.7 with values 1 and 2 give 1.7, and the weight is min(1, 1.0)·on.
        for (int i = 0; i < idles.length && i < s.iw.length; i++) {
            float w = Mth.lerp(pt, s.iwO[i], s.iw[i]);
            if (w <= 1e-3f) continue;
            Clip c = idles[i];
            for (int k = 0; k < CH; k++) {
                float v = c.sample(k, t);
                if (Float.isNaN(v)) continue;
                sum[k] += w * v;
                ws[k] += w;
            }
        }
        for (int k = 0; k < CH; k++) if (ws[k] > 0f) {
            o.v[k] = sum[k] / ws[k];
            o.w[k] = Math.min(1f, ws[k]) * on;
        }
        Clip ec = emoteClip(s.ch, s.emote);
        if (ec != null && e > 1e-3f) {
            // While fading, the emote time freezes at age, so the pose holds instead of playing
            // on.
            float et = s.cancel ? s.age : s.age + pt;
            for (int k = 0; k < CH; k++) {
                int src = s.mirror ? mirrorOf(k) : k;
                float v = ec.sample(src, et);
                if (Float.isNaN(v)) continue;
                if (s.mirror) v *= mirrorSign(k);
                float bw = o.w[k];
                // The weights are combined as a union. Example: bw = 1, e = 0.5 gives w2 = 1 and a
                // value halfway between idle and emote. With bw = 0, w2 = e and the value is the
                // emote's.
                float w2 = bw + e - e * bw;
                // Duygu, idle üstüne e ağırlığıyla biner.
                o.v[k] = w2 > 1e-5f ? ((1f - e) * bw * o.v[k] + e * v) / w2 : v;
                o.w[k] = w2;
            }
        }
        // around idle'larına geçiş sırasında kollar kısa süre açılır.
        for (int i = 0; i < idles.length && i < s.iw.length; i++) {
            if (!idles[i].around) continue;
            float r = Mth.lerp(pt, s.iwO[i], s.iw[i]) * on * (1f - e);
            if (r <= 1e-3f || r >= 0.999f) continue;
            // The bump 3.6·r·(1-r) peaks at 0.9 when r = 0.5. It is skipped once the crossfade is
            // complete.
            float b = 3.6f * r * (1f - r);
            bump(o, RAZ, b);
            bump(o, LAZ, -b); // sol taraf tersine
            bump(o, RAX, 0.15f * b);
            bump(o, LAX, 0.15f * b);
        }
        // Bakış kafa kanallarına eklenir; duygu güçlendikçe söner.
        float look = on * (1f - Math.min(1f, e * 1.5f));
        float ly = Mth.lerp(pt, s.lookYO, s.lookY);
        float lx = Mth.lerp(pt, s.lookXO, s.lookX);
        if (look > 0f && (ly != 0f || lx != 0f)) {
            // The existing head value is pre-multiplied by its weight and the weight is set to 1,
            // so post adds the sum directly. The vertical look is scaled by 0.6.
            float hy = o.w[HY] > 0f ? o.v[HY] * o.w[HY] : 0f;
            float hx = o.w[HX] > 0f ? o.v[HX] * o.w[HX] : 0f;
            o.v[HY] = hy + ly * look;
            o.w[HY] = 1f;
            o.v[HX] = hx + lx * look * 0.6f;
            o.w[HX] = 1f;
        }
        o.max = 0f;
        for (int k = 0; k < CH; k++) o.max = Math.max(o.max, o.w[k]);
        return o.max > 1e-3f ? o : null;
    }

    /** Kanal ağırlığı yeterliyse, ağırlığa göre ölçeklenmiş ek açı. */
    private static void bump(Out o, int k, float b) {
        // apply blends by weight, so adding b/w to the value moves the part by about b. Channels
        // with weight at most 0.01 are left alone.
        if (o.w[k] > 0.01f) o.v[k] += b / o.w[k];
    }

    /** Aynalı duyguda sağ↔sol kanal eşi. */
    private static int mirrorOf(int k) {
        return switch (k) {
            case RAX -> LAX; case RAY -> LAY; case RAZ -> LAZ;
            case LAX -> RAX; case LAY -> RAY; case LAZ -> RAZ;
            case RLX -> LLX; case RLY -> LLY; case RLZ -> LLZ;
            case LLX -> RLX; case LLY -> RLY; case LLZ -> RLZ;
            case RKB -> LKB; case LKB -> RKB;
            case REX -> LEX; case REZ -> LEZ;
            case LEX -> REX; case LEZ -> REZ;
            default -> k;
        };
    }

    /** Aynalı duyguda işareti ters dönen kanallar. */
    private static float mirrorSign(int k) {
        return switch (k) {
            case RAY, RAZ, LAY, LAZ, RLY, RLZ, LLY, LLZ, BY, HY, HZ, REX, LEX -> -1f;
            default -> 1f;
        };
    }

    /** Heliosera/Camara: kol, bacak, gövde ve eklem kanallarını modele uygula. */
    public static void apply(HumanoidModel<?> m, Player pl, float pt) {
        S s = STATES.get(pl.getId());
        if (s == null) return;
        pt = FxClock.pt(pt);
        if (s.ch == HELIOSERA || s.ch == CAMARA) {
            Out o = eval(pl, pt);
            if (o != null) {
                set(m.rightArm, o, RAX, RAY, RAZ);
                set(m.leftArm, o, LAX, LAY, LAZ);
                set(m.rightLeg, o, RLX, RLY, RLZ);
                set(m.leftLeg, o, LLX, LLY, LLZ);
                if (o.w[BX] > 0f) m.body.xRot = Mth.lerp(o.w[BX], m.body.xRot, o.v[BX]);
                if (o.w[BY] > 0f) m.body.yRot = Mth.lerp(o.w[BY], m.body.yRot, o.v[BY]);
                HeroRig.on(m, o.max);
                jointTo(m, 0, o, REX, REZ);
                jointTo(m, 1, o, LEX, LEZ);
                if (o.w[RKB] > 0f) HeroRig.knee(m, 2, o.w[RKB], o.v[RKB]);
                if (o.w[LKB] > 0f) HeroRig.knee(m, 3, o.w[LKB], o.v[LKB]);
                HeroRig.looseAll(m, o.max, 0f, 0f);
                // Gövde dönünce omuzlar da onunla döner.
                if (Math.abs(m.body.yRot) > 0.001f) {
                    m.rightArm.z = Mth.sin(m.body.yRot) * 5f;
                    m.rightArm.x = -Mth.cos(m.body.yRot) * 5f;
                    m.leftArm.z = -Mth.sin(m.body.yRot) * 5f;
                    m.leftArm.x = Mth.cos(m.body.yRot) * 5f;
                }
            }
        }
        s.wroteRX = m.rightArm.xRot;
        s.wroteLX = m.leftArm.xRot;
        s.wroteRY = m.rightArm.yRot;
        s.wroteLY = m.leftArm.yRot;
    }

    /** Ağırlıklı karıştırma; x ekseninde fark [-180°,180°]'ye sarılır. */
    private static void set(ModelPart part, Out o, int x, int y, int z) {
        if (o.w[x] > 0f) part.xRot += Mth.wrapDegrees((o.v[x] - part.xRot) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * o.w[x];
        if (o.w[y] > 0f) part.yRot = Mth.lerp(o.w[y], part.yRot, o.v[y]);
        if (o.w[z] > 0f) part.zRot = Mth.lerp(o.w[z], part.zRot, o.v[z]);
    }

    /** Eklem vektörünü büyüklük + yön açısına çevirip HeroRig'e ver. */
    private static void jointTo(HumanoidModel<?> m, int limb, Out o, int cx, int cz) {
        float w = Math.max(o.w[cx], o.w[cz]);
        if (w <= 0f) return;
        float x = o.v[cx];
        float z = o.v[cz];
        float b = Mth.sqrt(x * x + z * z);
        HeroRig.joint(m, limb, w, b, b > 1e-4f ? (float) Mth.atan2(x, z) : Mth.PI);
    }

    /** Son geçiş: kafa kanalları ve gövde eğiminin konum düzeltmesi. */
    public static void post(HumanoidModel<?> m, Player pl, float pt) {
        S s = STATES.get(pl.getId());
        if (s == null) return;
        pt = FxClock.pt(pt);
        Minecraft mc = Minecraft.getInstance();
        // apply'dan sonra kollara başka biri yazdıysa yerel idle bir süre beklesin.
        if (pl == mc.player && (s.ch == HELIOSERA || s.ch == CAMARA) && !Float.isNaN(s.wroteRX)) {
            float d = Math.abs(m.rightArm.xRot - s.wroteRX) + Math.abs(m.leftArm.xRot - s.wroteLX)
                + Math.abs(m.rightArm.yRot - s.wroteRY) + Math.abs(m.leftArm.yRot - s.wroteLY);
            if (d > 0.03f) busyUntil = s.clock + 10;
        }
        Out o = eval(pl, pt);
        if (o == null) return;
        if (o.w[HX] > 0f) m.head.xRot += o.v[HX] * o.w[HX];
        if (o.w[HY] > 0f) m.head.yRot += o.v[HY] * o.w[HY];
        if (o.w[HZ] > 0f) m.head.zRot += o.v[HZ] * o.w[HZ];
        float a = m.body.xRot;
        if (o.w[BX] > 0f && Math.abs(a) > 0.01f) {
            float y = 12f - 12f * Mth.cos(a);
            float z = -12f * Mth.sin(a);
            m.body.y = y;
            m.body.z = z;
            m.head.y = y;
            m.head.z = z;
            m.rightArm.y = y + 2f * Mth.cos(a);
            m.leftArm.y = y + 2f * Mth.cos(a);
            m.rightArm.z += z + 2f * Mth.sin(a);
            m.leftArm.z += z + 2f * Mth.sin(a);
        }
        // The hat copies the head so the outer layer follows the head.
        m.hat.copyFrom(m.head);
    }

    /**
     * The overall idle strength for a Solarion player, or 0 for any other character.
     */
    public static float solarionWeight(Player pl, float pt) {
        S s = STATES.get(pl.getId());
        if (s != null && s.ch == SOLARION) {
            Out o = eval(pl, pt);
            return o == null ? 0f : o.max;
        }
        return 0f;
    }

    /** Solarion hedef dizisine karıştır: 0..13 açı kanalları, 14.. eklem/diz. */
    public static void blendSolarion(Player pl, float pt, float[] tg) {
        Out o = eval(pl, pt);
        if (o == null) return;
        for (int k = 0; k <= BY; k++) {
            if (o.w[k] > 0f) tg[k] += Mth.wrapDegrees((o.v[k] - tg[k]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * o.w[k];
        }
        int j = 14;
        mix(tg, j, o, REX);
        mix(tg, j + 1, o, REZ);
        mix(tg, j + 2, o, LEX);
        mix(tg, j + 3, o, LEZ);
        if (o.w[RKB] > 0f) {
            tg[j + 4] = Mth.lerp(o.w[RKB], tg[j + 4], 0f);
            tg[j + 5] = Mth.lerp(o.w[RKB], tg[j + 5], o.v[RKB]);
        }
        if (o.w[LKB] > 0f) {
            tg[j + 6] = Mth.lerp(o.w[LKB], tg[j + 6], 0f);
            tg[j + 7] = Mth.lerp(o.w[LKB], tg[j + 7], o.v[LKB]);
        }
    }

    /** Yalın ağırlıklı karıştırma. */
    private static void mix(float[] tg, int i, Out o, int k) {
        if (o.w[k] > 0f) tg[i] = Mth.lerp(o.w[k], tg[i], o.v[k]);
    }

    // ═══════════════════════════════════════════════════ TÜM GÖVDE

    private static final Set<Integer> PUSHED = new HashSet<>();

    /**
     * Looked up once through reflection because the camera's setPosition is not public. camFailed
     * turns the camera move off after the first failure.
     */
    private static Method camSetPos;

    private static boolean camFailed;

    /** [kaldırma, eğim(derece)]; ikisi de ihmal edilebilirse null. */
    static float[] whole(Player pl, float pt) {
        S s = STATES.get(pl.getId());
        if (s == null) return null;
        Out o = eval(pl, pt);
        if (o == null) return null;
        float lift = o.w[LIFT] > 0f ? o.v[LIFT] * o.w[LIFT] : 0f;
        float pitch = o.w[PITCH] > 0f ? o.v[PITCH] * o.w[PITCH] : 0f;
        if (Math.abs(lift) < 1e-4f && Math.abs(pitch) < 0.01f) return null;
        return new float[]{lift, pitch};
    }

    /** Tüm gövdeyi kaldır ve gövdenin biraz önündeki bir nokta etrafında eğ. */
    public static void applyWhole(Player pl, float pt, PoseStack ps, float[] wh) {
        float yaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * Mth.DEG_TO_RAD;
        float fx = -Mth.sin(yaw) * 0.12f;
        float fz = Mth.cos(yaw) * 0.12f;
        ps.translate(fx, wh[0], fz);
        ps.mulPose(wholeRot(yaw, wh[1]));
        ps.translate(-fx, 0f, -fz);
    }

    /**
     * Undoes the yaw, pitches about the local X axis, then restores the yaw, so the tilt is always
     * forward or back relative to the body.
     */
    private static Quaternionf wholeRot(float yaw, float pitch) {
        return new Quaternionf().rotationY(-yaw).rotateX(pitch * Mth.DEG_TO_RAD).rotateY(yaw);
    }

    /**
     * Lowest priority, so this runs after other handlers. The push is recorded in PUSHED only when
     * a whole-body pose applies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player pl = event.getEntity();
        float pt = FxClock.pt(event.getPartialTick());
        float[] wh = whole(pl, pt);
        if (wh == null) return;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        PUSHED.add(pl.getId());
        applyWhole(pl, pt, ps, wh);
    }

    /** Birinci kişide tam gövde görünümü açık ve idle oynuyor mu. */
    public static boolean fpActive(Player p, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player && mc.getCameraEntity() == p && mc.options.getCameraType().isFirstPerson()
            && FpPrefs.fullBody()) {
            S s = STATES.get(p.getId());
            return s != null && s.ch != NONE && eval(p, FxClock.pt(pt)) != null;
        }
        return false;
    }

    /** Birinci kişi kamerasını tüm gövde kaldırma/eğimiyle birlikte taşı. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        float pt = FxClock.pt((float) event.getPartialTick());
        if (p == null || camFailed || !fpActive(p, pt)) return;
        float[] wh = whole(p, pt);
        if (wh == null) return;                    // idle kapalıysa dokunma (vanilla kalır)
        float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        Vector3f f = new Vector3f(-Mth.sin(yaw) * 0.12f, 0f, Mth.cos(yaw) * 0.12f);
        Vector3f eye = new Vector3f(0f, p.getEyeHeight(), 0f).sub(f); // applyWhole ile aynı dönüş noktası
        wholeRot(yaw, wh[1]).transform(eye);
        eye.add(f).add(0f, wh[0], 0f);             // + kaldırma
        Vec3 feet = p.getPosition(pt);
        try {
            if (camSetPos == null) {
                camSetPos = Camera.class.getDeclaredMethod("setPosition", Vec3.class);
                camSetPos.setAccessible(true);
            }
            camSetPos.invoke(event.getCamera(), feet.add(eye.x, eye.y, eye.z));
        } catch (ReflectiveOperationException | RuntimeException e) {
            UMod.LOGGER.warn("GroundIdle camera disabled: {}", e.toString());
            camFailed = true;
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // remove() reports whether Pre pushed for this id, so each push is popped once.
        if (PUSHED.remove(event.getEntity().getId())) event.getPoseStack().popPose();
    }
}

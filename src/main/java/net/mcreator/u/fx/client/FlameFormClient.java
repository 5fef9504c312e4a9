/*
 * Turns players into animated flame bodies on the client, keeping one Form per entity id in FORMS.
 * The public on* entry points create, restart, revert or drop a Form. clientTick then advances it:
 * IGNITE becomes ACTIVE after 30 ticks, a REVERT is removed when duration() runs out, and an
 * ACTIVE Form with no keepalive for over 70 game ticks is reaped. Once per rendered frame, compose
 * blends a 16-frame flame atlas over a CPU copy of the player's skin into a per-Form texture. The
 * border between flame and skin is chosen by comparing each texel's distance-field value with a
 * radius that grows or shrinks over time. A render layer records model-part matrices, which the
 * world-placement helpers use to spawn particles on the posed body. Scorch footprints sit in a
 * capped deque that is aged each tick and drawn after entities.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.mcreator.u.ui.Preferences;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state is static and shared by the event handlers, the tick and the public entry points;
 * clear() is the one call that empties every map, the skin cache and the scorch deque together.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FlameFormClient {

    /**
     * Values of Form.mode. A Form goes IGNITE to ACTIVE in clientTick at age 30, REVERT back to
     * ACTIVE through onSync, and is removed once a REVERT reaches duration(f).
     */
    private static final int IGNITE = 0;
    private static final int ACTIVE = 1;
    private static final int REVERT = 2;
    /** Animation frames stacked vertically in the flame atlas (64 rows each). */
    private static final int FRAMES = 16;
    /** Ticks per animation frame. */
    private static final float FRAME_TICKS = 3.0f;
    /** Yellow-white rim width at the flame front. */
    private static final float HOT_BAND = 1.0f;
    /** Ember tint band width on the skin just ahead of the flame front. */
    private static final float TINT_BAND = 2.2f;
    /** Dynamic-light stream base key (entity id + LIGHT_KEY_BASE). */
    private static final int LIGHT_KEY_BASE = 3_000_000;
    /** Light level of the owner's dynamic light. */
    private static final int LIGHT_LEVEL = 12;

    private FlameFormClient() {}

    /** ABGR ramp: near-white flame front, incandescent edge, char. */
    private static final int HOT = abgr(255, 244, 200, 255);
    /**
     * Skin tint in the band just ahead of the front for ignites and plain reverts; packed by abgr
     * so red is the low byte, the int layout NativeImage.getPixelRGBA uses and mix reads.
     */
    private static final int EMBER = abgr(255, 108, 20, 255);
    /**
     * Darker tint used instead of EMBER ahead of the front for hug and shake reverts, as chosen
     * when compose computes tint.
     */
    private static final int ASH = abgr(44, 34, 28, 255);
    /** Color drawn over the eye texels while blinking. */
    private static final int EYELID = abgr(226, 94, 10, 255);
    /** Blink length (ticks). */
    private static final int BLINK_TICKS = 3;

    /** Ignite animation variants. */
    public static final int IG_CLAP = 0, IG_SLAM = 1, IG_HEART = 2, IG_RAISE = 3,
            IG_BURST = 4, IG_COMET = 5, IG_ROCKET = 6, IG_PHOENIX = 7, IG_SKYDIVE = 8;
    /** Revert kinds / variants. */
    public static final int OFF_PLAIN = 0, OFF_HUG = 1, OFF_SHAKE = 2, OFF_SWEEP = 3;
    /** Pose slots of the weight array returned by {@link #formPose}. */
    public static final int F_KNEEL = 0;
    /**
     * Each slot gets its own weight from fenv in formPose, so several slots can be non-zero at
     * once while one envelope fades out and the next fades in.
     */
    public static final int F_OPEN = 1;
    public static final int F_HEART = 2;
    public static final int F_RAISE = 3;
    public static final int F_TUCK = 4;
    public static final int F_BURST = 5;
    public static final int F_HUG = 6;
    public static final int F_SHAKE = 7;
    public static final int F_SWEEP = 8;
    public static final int F_SWEEP_T = 9;
    public static final int F_DOWN = 10;
    public static final int F_WING_LOW = 11;
    public static final int F_WING_UP = 12;
    public static final int F_SPREAD = 13;
    /**
     * Length of the weight array, not a pose; it must stay one past the highest slot index or
     * formPose writes out of bounds.
     */
    public static final int F_COUNT = 14;

    /** One flame body: identity, phase, geometry, and the per-player texture. */
    public static final class Form {
        /**
         * Entity id; also the key in FORMS and CAPTURES, and part of the texture path and light
         * key.
         */
        final int id;
        /** Which animation is playing. */
        int variant;
        int mode;            // IGNITE | ACTIVE | REVERT
        int age;             // ticks in the current mode
        int kind;            // revert kind: 0 plain, 1 hug, 2 shake
        /**
         * World point a revert starts from; beginRevert spawns its one-shot particles here and
         * ensureField maps it into body pixels for shake reverts.
         */
        Vec3 contact = Vec3.ZERO;
        /** Lazily-built geometry + distance field for the current skin model. */
        FlameFormSkin skin;
        /**
         * Per-texel front distances, indexed through skin.baseOf. Null means rebuild: start,
         * beginRevert and a change of arm model clear it, and ensureField never builds one while
         * ACTIVE.
         */
        float[] field;
        /**
         * Largest value in field; radius scales its full extent from this, so a stale value would
         * make the front finish early or late.
         */
        float fieldMax = 1f;
        /** Game time of the last ACTIVE keepalive. */
        long lastSync;
        /** Consecutive client ticks the entity has been absent. */
        int missing;
        /**
         * Created on the first compose, registered under u_:flame_form/player_<id>, and released
         * by release(); loc stays null until then.
         */
        DynamicTexture tex;
        ResourceLocation loc;
        /** True once tex holds a valid composite. */
        boolean uploaded;
        /** Frame+blend+blink key — the upload is skipped when nothing changed. */
        int lastKey = Integer.MIN_VALUE;
        /** Last scorch position per foot. */
        final Vec3[] foot = new Vec3[2];
        /** Ticks counted while the client ticks. */
        long clock;
        /** Next blink scheduling point (clock). */
        long nextBlink;
        /** The lids are shut while clock < this. */
        long blinkUntil;

        /**
         * mode starts at 0, which is IGNITE; onSync overwrites it with ACTIVE when it creates a
         * Form.
         */
        Form(int id) {
            this.id = id;
        }
    }

    /**
     * Keyed by entity id. Entries are only removed through remove() or clear(), both of which
     * release the texture first.
     */
    private static final Map<Integer, Form> FORMS = new HashMap<>();

    /** Local prediction hook; does nothing. */
    public static void predictToggle(Player player) {
    }

    /** A caster ignited — start the ignite animation with the given variant. Repeats during
     *  the first ticks of an ignite are ignored. */
    public static void onIgnite(int id, int variant) {
        // A repeat ignite within the first three ticks of an ignite is dropped so the animation
        // does not restart; an ignite during ACTIVE or REVERT restarts from tick 0.
        Form f = FORMS.get(id);
        if (f != null && f.mode == IGNITE && f.age < 3) return;
        // start() leaves a Form in FORMS, so the get on the next line cannot return null.
        start(id);
        FORMS.get(id).variant = variant;
    }

    /**
     * Reuses an existing Form, so its texture, cached skin geometry and blink schedule carry over;
     * only mode, age, field and the upload key are reset, and the caller sets variant.
     */
    private static void start(int id) {
        Form f = FORMS.get(id);
        if (f == null) {
            f = new Form(id);
            FORMS.put(id, f);
        }
        f.mode = IGNITE;
        f.age = 0;
        f.field = null;                  // geometry rebuilt lazily against the current skin
        // MIN_VALUE never equals a computed key, so compose writes the texture again on the next
        // frame.
        f.lastKey = Integer.MIN_VALUE;
    }

    /** ACTIVE keepalive — creates the Form if this client missed the start, and brings a
     *  reverting Form back to ACTIVE. */
    public static void onSync(int id) {
        // A Form created here skips the ignite entirely and shows the full flame body on the next
        // composed frame.
        ClientLevel level = Minecraft.getInstance().level;
        Form f = FORMS.get(id);
        if (f == null) {
            f = new Form(id);
            FORMS.put(id, f);
            f.mode = ACTIVE;             // missed the start: appear already transformed
        } else if (f.mode == REVERT) {
            // A keepalive during a revert cancels it; the revert field is left as built but
            // compose and radius ignore it while ACTIVE.
            f.mode = ACTIVE;
            f.lastKey = Integer.MIN_VALUE;
        }
        // clientTick reaps an ACTIVE Form once game time runs more than 70 ticks past this value.
        if (level != null) f.lastSync = level.getGameTime();
    }

    /** Start a revert of the given kind; repeats of the same kind during its first ticks
     *  are ignored. */
    public static void onOff(int id, int kind, int variant, Vec3 at) {
        // A revert for an id with no Form does nothing, so no effects play for players this client
        // never saw transformed.
        Form f = FORMS.get(id);
        if (f == null) return;
        // Only a repeat of the same kind in the first three ticks is dropped; a different kind
        // restarts the revert at age 0.
        if (f.mode == REVERT && f.kind == kind && f.age < 3) return;
        beginRevert(f, kind, at);
        // For plain reverts the variant reuses the OFF_* numbers to pick the hug, shake or sweep
        // pose and front, while kind picks the effect set; other kinds store 0 because formPose
        // only animates plain reverts.
        f.variant = kind == OFF_PLAIN ? variant : 0;
    }

    /**
     * Clearing field makes ensureField choose the revert's origin on the next tick or frame;
     * resetting lastKey forces a fresh upload.
     */
    private static void beginRevert(Form f, int kind, Vec3 at) {
        f.mode = REVERT;
        f.kind = kind;
        f.age = 0;
        f.contact = at;
        f.field = null;
        f.lastKey = Integer.MIN_VALUE;
        // One-shot effects at the contact point.
        ClientLevel level = Minecraft.getInstance().level;
        // Shake gives a fizzle plus five steam puffs scattered up to 0.4 blocks sideways and 0–0.6
        // up; hug gives three smoke puffs within 0.25 blocks drifting up at 0.03 per tick; other
        // kinds spawn nothing here.
        if (level != null && Fx.ready()) {
            if (kind == OFF_SHAKE) {
                FireFx.fizzle(level, at);
                for (int i = 0; i < 5; i++) {
                    FireFx.steam(level, at.add((level.random.nextDouble() - 0.5) * 0.8,
                            level.random.nextDouble() * 0.6,
                            (level.random.nextDouble() - 0.5) * 0.8), 1.4f);
                }
            } else if (kind == OFF_HUG) {
                for (int i = 0; i < 3; i++) {
                    FireFx.smoke(level, at.add((level.random.nextDouble() - 0.5) * 0.5, 0.1,
                            (level.random.nextDouble() - 0.5) * 0.5), new Vec3(0, 0.03, 0), 0.8f);
                }
            }
        }
    }

    /** The form is gone: drop the Form, optionally with a fizzle at the player. */
    public static void onClear(int id, boolean steam) {
        // The fizzle sits one block above the feet and only plays when steam is requested and the
        // id still resolves to a Player in the level.
        ClientLevel level = Minecraft.getInstance().level;
        if (steam && level != null && Fx.ready() && level.getEntity(id) instanceof Player p) {
            FireFx.fizzle(level, p.position().add(0, 1.0, 0));
        }
        remove(id);
    }

    /**
     * Removing from FORMS first makes a second clear of the same id a no-op; afterwards the
     * texture is released and the light stream for this id is cleared.
     */
    private static void remove(int id) {
        Form f = FORMS.remove(id);
        if (f == null) return;
        release(f);
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            FireLight.clearStream(level, LIGHT_KEY_BASE + id);
        }
    }

    /** Release a Form's texture. */
    private static void release(Form f) {
        // Releasing through the texture manager frees the GPU texture; the Form keeps its skin
        // geometry and field, so a reused Form only needs a new texture.
        if (f.loc != null) {
            Minecraft.getInstance().getTextureManager().release(f.loc);
        }
        f.tex = null;
        f.loc = null;
        f.uploaded = false;
    }

    /** Total teardown for level unload / disconnect. */
    public static void clear() {
        // Cached skins are NativeImages holding native memory, so each is closed before the map is
        // emptied; the loaded flame atlas images are not touched here.
        for (Form f : FORMS.values()) release(f);
        FORMS.clear();
        CAPTURES.clear();
        SCORCH.clear();
        for (NativeImage img : SKINS.values()) img.close();
        SKINS.clear();
        RETRY.clear();
    }

    /** The Form's composite texture, or null. */
    @Nullable
    public static ResourceLocation texture(Player p) {
        // Null until compose has uploaded at least once, so callers fall back to the normal skin
        // during the frames before the first composite.
        Form f = FORMS.get(p.getId());
        return f != null && f.uploaded ? f.loc : null;
    }

    /** The composite when transformed, the player's skin otherwise. */
    public static ResourceLocation textureOr(AbstractClientPlayer p) {
        ResourceLocation t = texture(p);
        // Lets callers bind one texture without branching on whether the player is transformed.
        return t != null ? t : p.getSkin().texture();
    }

    /** Raises block light by the flame coverage; sky light is untouched. */
    public static int light(Player p, int packed) {
        // Block light becomes at least 15 × coverage, rounded. Half coverage gives round(7.5) = 8,
        // so a packed block level of 4 becomes 8, and ACTIVE gives 15. The partial tick keeps the
        // glow smooth between ticks.
        Form f = FORMS.get(p.getId());
        if (f == null || !f.uploaded) return packed;
        float c = coverage(f, f.age + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        int block = Math.max(LightTexture.block(packed), Math.round(15f * c));
        return LightTexture.pack(block, LightTexture.sky(packed));
    }

    /** Clap ignite pose: {weight, fling}, or null. */
    @Nullable
    public static float[] ignitePose(int id, float pt) {
        // Clap only. The weight eases in over ticks 0–4 and out over 23–30. Fling starts at tick
        // 11 and uses backOut over 3.5 ticks, so it overshoots. At t = 12.75, s = 0.5, x = -0.5,
        // and backOut gives 1 − 0.2625 + 0.275 = 1.0125.
        Form f = FORMS.get(id);
        if (f == null || f.mode != IGNITE || f.variant != IG_CLAP) return null;
        float t = f.age + pt;
        float in = smooth(Mth.clamp(t / 4f, 0f, 1f));
        float out = 1f - smooth(Mth.clamp((t - 23f) / 7f, 0f, 1f));
        float fling = t < 11f ? 0f : backOut(Mth.clamp((t - 11f) / 3.5f, 0f, 1f));
        return new float[] { in * out, fling };
    }

    /** Envelope: 0 before start, smooth rise over {@code in}, hold until holdEnd, smooth
     *  fall until outEnd, then 0. */
    private static float fenv(float t, float start, float in, float holdEnd, float outEnd) {
        // Example fenv(t, 0, 6, 13, 23): t = 3 gives smooth(0.5) = 0.5, t = 10 gives 1, t = 18
        // gives 1 − smooth(0.5) = 0.5, and t ≥ 23 gives 0. in must be above 0 and outEnd above
        // holdEnd, or the divisions blow up.
        if (t < start) return 0f;
        if (t < start + in) return smooth(Mth.clamp((t - start) / in, 0f, 1f));
        if (t < holdEnd) return 1f;
        if (t < outEnd) return 1f - smooth(Mth.clamp((t - holdEnd) / (outEnd - holdEnd), 0f, 1f));
        return 0f;
    }

    /** Pose slot weights ({@code F_*}) for the current ignite or plain revert, or null. */
    @Nullable
    public static float[] formPose(int id, float pt) {
        // Null for ACTIVE, for non-plain reverts, and for the clap ignite, which falls to the
        // default case because its pose comes from ignitePose instead.
        Form f = FORMS.get(id);
        if (f == null || !(f.mode == IGNITE || f.mode == REVERT && f.kind == OFF_PLAIN)) return null;
        float t = f.age + pt;
        float[] w = new float[F_COUNT];
        if (f.mode == IGNITE) {
            switch (f.variant) {
                case IG_SLAM:
                    w[F_KNEEL] = fenv(t, 0f, 6f, 13f, 23f);
                    w[F_OPEN] = fenv(t, 14f, 7f, 23f, 30f);
                    break;
                case IG_HEART:
                    w[F_HEART] = fenv(t, 0f, 6f, 9f, 16f);
                    w[F_OPEN] = fenv(t, 10f, 7f, 23f, 30f);
                    break;
                case IG_RAISE:
                    w[F_RAISE] = fenv(t, 0f, 8f, 11f, 20f);
                    w[F_OPEN] = fenv(t, 13f, 7f, 23f, 30f);
                    break;
                case IG_BURST:
                    w[F_TUCK] = fenv(t, 0f, 5f, 9f, 12f);
                    w[F_BURST] = fenv(t, 10f, 2.5f, 18f, 29f);
                    break;
                case IG_COMET:
                    // Comet and the rocket's kneel reuse other slots at reduced strength (0.75,
                    // 0.5, 0.55), so these envelopes never reach full weight.
                    w[F_TUCK] = 0.75f * fenv(t, 0f, 4f, 12f, 19f);
                    w[F_BURST] = 0.5f * fenv(t, 16f, 5f, 22f, 30f);
                    break;
                case IG_ROCKET:
                    w[F_KNEEL] = 0.55f * fenv(t, 0f, 4f, 6f, 9f);
                    // The down pose takes over at tick 6, just before clientTick's launch impulse
                    // at age 7, and holds until 22.
                    w[F_DOWN] = fenv(t, 6f, 2f, 22f, 30f);
                    break;
                case IG_PHOENIX:
                    w[F_WING_LOW] = fenv(t, 0f, 6f, 9f, 14f);
                    w[F_WING_UP] = fenv(t, 10f, 5f, 18f, 30f);
                    break;
                case IG_SKYDIVE:
                    w[F_SPREAD] = fenv(t, 0f, 5f, 18f, 30f);
                    break;
                default:
                    return null;
            }
        } else {
            // 26 matches duration() for plain reverts, so every pose fades to 0 exactly when
            // clientTick removes the Form.
            float dur = 26f;
            switch (f.variant) {
                case OFF_HUG:
                    w[F_HUG] = fenv(t, 0f, 6f, dur - 6f, dur);
                    break;
                case OFF_SHAKE:
                    w[F_SHAKE] = fenv(t, 0f, 4f, dur - 5f, dur);
                    break;
                case OFF_SWEEP:
                    w[F_SWEEP] = fenv(t, 0f, 3f, dur - 4f, dur);
                    // Same curve and tick range (3 to 22) as radius() uses for plain sweep
                    // reverts, so the sweeping arm and the flame front move together; at t = 12.5
                    // both are smooth(0.5) = 0.5.
                    w[F_SWEEP_T] = smooth(Mth.clamp((t - 3f) / 19f, 0f, 1f));
                    break;
                default:
                    return null;
            }
        }
        return w;
    }

    /** Whole-body offsets/rotations for ignite variants: crouch drop (slam, rocket),
     *  forward tilt (skydive), front flip (comet). */
    public static void applyFormTilt(Player p, PoseStack ps, float pt) {
        // Must run on the same pose stack the body is drawn with; outside IGNITE it leaves the
        // stack untouched.
        Form f = FORMS.get(p.getId());
        if (f == null || f.mode != IGNITE) return;
        float t = f.age + pt;
        if (f.variant == IG_SLAM || f.variant == IG_ROCKET) {
            // The drop reuses the kneel envelope of formPose for each variant; -0.375 is six model
            // pixels, so a full slam lowers the body 0.375 blocks and the rocket at most 0.55 ×
            // 0.375 ≈ 0.21.
            float k = f.variant == IG_SLAM ? fenv(t, 0f, 6f, 13f, 23f) : 0.55f * fenv(t, 0f, 4f, 6f, 9f);
            ps.translate(0f, -0.375f * k, 0f);
        } else if (f.variant == IG_SKYDIVE) {
            float k = fenv(t, 0f, 5f, 18f, 30f);
            // Translating to half the bounding-box height, rotating, and translating back pivots
            // the body about its middle instead of its feet.
            float cy = p.getBbHeight() * 0.5f;
            ps.translate(0f, cy, 0f);
            ps.mulPose(Axis.XP.rotationDegrees(-80f * k));
            ps.translate(0f, -cy, 0f);
        } else if (f.variant == IG_COMET) {
            // One full flip over 18 ticks with cubic easing: x = 0.5 gives e = 0.5, or 180°. From
            // tick 18 on, e = 1 and -360° leaves the body upright.
            float x = Mth.clamp(t / 18f, 0f, 1f);
            // cubic ease-in-out
            float e = x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3.0) / 2f;
            float cy = p.getBbHeight() * 0.5f;
            ps.translate(0f, cy, 0f);
            ps.mulPose(Axis.XP.rotationDegrees(-360f * e));
            ps.translate(0f, -cy, 0f);
        }
    }

    /**
     * True exactly when texture(p) has an uploaded composite.
     */
    public static boolean forceHat(Player p) {
        return texture(p) != null;
    }

    /** Plain reverts of the shake and sweep variants spread from the head. */
    private static boolean manualFromHead(Form f) {
        // These plain reverts use the head field instead of the chest field, and their flame sits
        // outside the radius.
        return f.mode == REVERT && f.kind == OFF_PLAIN && (f.variant == OFF_SHAKE || f.variant == OFF_SWEEP);
    }

    /** Which side of the radius the flame sits on: inside while igniting and for plain
     *  reverts that shrink, outside otherwise. */
    private static boolean flameInside(Form f) {
        // Decides whether texels below the radius are flame. A growing radius with flame inside
        // spreads fire; a growing radius with flame outside spreads skin.
        return f.mode == IGNITE || f.kind == OFF_PLAIN && !manualFromHead(f);
    }

    /** Field radius at elapsed {@code t}; -1 before an ignite's spread begins. */
    private static float radius(Form f, float t) {
        // The 1.03 × fieldMax + 0.5 ceiling puts the final radius past the farthest texel;
        // compose's strict fv < r test needs that to cover every texel. Ignites ease out
        // quadratically, so at half the spread time r = 0.75 × max. The -1 before the start keeps
        // the inside test false for any field value ≥ -1.
        float max = f.fieldMax * 1.03f + 0.5f;
        if (f.mode == IGNITE) {
            int st = igniteStart(f);
            float s = Mth.clamp((t - st) / igniteSpread(f), 0f, 1f);
            return t < st ? -1f : max * (1f - (1f - s) * (1f - s));
        }
        // Hug and shake kinds, and plain sweep and shake, grow from their origin; the remaining
        // plain reverts shrink from max to 0 around the chest. Hug lasts 50 ticks, so at tick 25 s
        // = 0.5 and r = 0.5 × max.
        float s = Mth.clamp(t / duration(f), 0f, 1f);
        if (f.kind == OFF_PLAIN) {
            if (f.variant == OFF_SWEEP) return max * smooth(Mth.clamp((t - 3f) / 19f, 0f, 1f));
            if (f.variant == OFF_SHAKE) return max * smooth(s);
            return max * (1f - smooth(s));
        }
        return max * smooth(s);
    }

    /** Flame coverage fraction (0–1); ACTIVE is fully covered. */
    private static float coverage(Form f, float t) {
        // Radius as a fraction of its ceiling, flipped when the flame lies outside. Halfway
        // through a plain chest revert r/max = 0.5 and the flame is inside, giving 0.5; halfway
        // through a hug it is 1 − 0.5.
        if (f.mode == ACTIVE) return 1f;
        float max = f.fieldMax * 1.03f + 0.5f;
        float r = Mth.clamp(radius(f, t) / max, 0f, 1f);
        return flameInside(f) ? r : 1f - r;
    }

    @SubscribeEvent
    public static void onScreenFire(RenderBlockScreenEffectEvent event) {
        // No burning overlay while in flame form.
        if (event.getOverlayType() != RenderBlockScreenEffectEvent.OverlayType.FIRE) return;
        // The fire overlay is suppressed during IGNITE and ACTIVE only, so a reverting player can
        // show it again.
        Form f = FORMS.get(event.getPlayer().getId());
        if (f != null && f.mode != REVERT) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // A player in flame form is never drawn with the vanilla fire.
        Form f = FORMS.get(event.getEntity().getId());
        // Clears both the local fire timer and the shared on-fire flag before the player is drawn.
        if (f != null && f.mode != REVERT && event.getEntity().isOnFire()) {
            event.getEntity().clearFire();
            event.getEntity().setSharedFlagOnFire(false);
        }
    }

    /** Per client tick: advances every Form, reaps finished or stale ones, and drives
     *  effects, blinking, lighting and scorch aging. */
    public static void clientTick() {
        // While paused nothing ages, so animations resume where they stopped. With no level, any
        // Forms left over are torn down.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            if (level == null && !FORMS.isEmpty()) clear();
            return;
        }
        long now = level.getGameTime();
        // Removals are collected in dead and applied after the loop, because remove() changes
        // FORMS and would break this iterator.
        Iterator<Map.Entry<Integer, Form>> it = FORMS.entrySet().iterator();
        ArrayList<Integer> dead = new ArrayList<>();
        while (it.hasNext()) {
            Form f = it.next().getValue();
            Entity e = level.getEntity(f.id);
            if (!(e instanceof Player p) || !p.isAlive()) {
                // An absent or dead player's Form does not age; after more than 40 consecutive
                // such ticks it is dropped, while a return within that window resets missing
                // below.
                if (++f.missing > 40) dead.add(f.id);
                continue;
            }
            f.missing = 0;
            f.age++;
            f.clock++;
            // Entering ACTIVE sets lastSync to now, which starts a fresh 70-tick keepalive window
            // even if no sync has arrived yet.
            if (f.mode == IGNITE && f.age >= 30) {
                f.mode = ACTIVE;
                f.age = 0;
                f.lastSync = now;
                f.lastKey = Integer.MIN_VALUE;
            } else if (f.mode == REVERT && f.age >= duration(f)) {
                dead.add(f.id);
                continue;
            } else if (f.mode == ACTIVE && now - f.lastSync > 70) {
                dead.add(f.id); // keepalives stopped
                continue;
            }
            // Runs before effects, which reads field and skin and would fail on a Form that has
            // neither yet.
            ensureField(f, p);
            // Local player's movement during the rocket and phoenix ignites.
            if (f.mode == IGNITE && p == mc.player) {
                Vec3 dm = p.getDeltaMovement();
                // The rocket launch happens once at age 7, keeping 30% of horizontal speed and
                // setting y to 0.95. The phoenix keeps y at least at a floor that falls from 0.32
                // to 0.12 over ages 9–20 (0.22 at age 15). Otherwise, falling faster than 0.06 is
                // eased 35% toward -0.06: y = -0.5 becomes -0.346.
                if (f.variant == IG_ROCKET && f.age == 7) {
                    p.setDeltaMovement(dm.x * 0.3, 0.95, dm.z * 0.3);
                } else if (f.variant == IG_PHOENIX && f.age >= 9 && f.age < 21) {
                    p.setDeltaMovement(dm.x * 0.8,
                            Math.max(dm.y, Mth.lerp((f.age - 9) / 12f, 0.32, 0.12)),
                            dm.z * 0.8);
                } else if (!p.onGround() && (f.variant == IG_ROCKET || f.variant == IG_PHOENIX)
                        && dm.y < -0.06) {
                    p.setDeltaMovement(dm.x, Mth.lerp(0.35, dm.y, -0.06), dm.z);
                }
            }
            // Fire is cleared every tick outside REVERT, so a player never burns while
            // transformed.
            if (f.mode != REVERT && (p.isOnFire() || p.getRemainingFireTicks() > 0)) {
                p.clearFire();
                p.setSharedFlagOnFire(false);
            }
            // clock and nextBlink both start at 0, so the first due point only schedules a first
            // blink 40–99 ticks ahead. After that, each due point shuts the lids for 3 ticks and
            // schedules the next blink 6 ticks later (20% chance, a double blink) or 60–120 ticks
            // later.
            long bt = f.clock;
            if (bt >= f.nextBlink) {
                if (f.nextBlink != 0) {
                    f.blinkUntil = bt + BLINK_TICKS;
                    // occasionally a quick double blink
                    f.nextBlink = level.random.nextFloat() < 0.2f ? bt + BLINK_TICKS + 3 : bt + 60 + level.random.nextInt(61);
                } else {
                    f.nextBlink = bt + 40 + level.random.nextInt(60);
                }
            }
            if (Fx.ready()) effects(level, f, p, now);
            // Owner light once enough of the body is aflame.
            float cov = coverage(f, f.age);
            FireLight.set(level, (LIGHT_KEY_BASE + f.id) * 4,
                    cov >= 0.35f ? p.position().add(0, 1.2, 0) : null, LIGHT_LEVEL);
        }
        for (int id : dead) remove(id);
        while (!SCORCH.isEmpty() && now - SCORCH.peekFirst().born() > SCORCH_LIFE) SCORCH.pollFirst();
        // Skin pruning runs once every 1024 game ticks, and only while something is cached.
        if (!SKINS.isEmpty() && (now & 0x3FF) == 0) pruneSkins(level);
    }

    /** Builds the skin geometry for the player's model and, unless ACTIVE, the distance
     *  field the flame front spreads along. */
    private static void ensureField(Form f, Player p) {
        // A change between wide and slim models rebuilds the geometry and clears the field,
        // because both are laid out per model.
        boolean slim = p instanceof AbstractClientPlayer acp && acp.getSkin().model() == PlayerSkin.Model.SLIM;
        if (f.skin == null || f.skin.slimArms != slim) {
            f.skin = FlameFormSkin.of(slim);
            f.field = null;
            f.lastKey = Integer.MIN_VALUE;
        }
        // ACTIVE needs no front, so no field is built. Otherwise the origin follows the animation:
        // feet for slam and rocket, chest for heart and burst, limbs for skydive, hands for clap,
        // raise, comet and phoenix.
        if (f.field == null && f.mode != ACTIVE) {
            FlameFormSkin s = f.skin;
            if (f.mode == IGNITE) {
                if (f.variant == IG_SLAM || f.variant == IG_ROCKET) {
                    f.field = s.fromFeet;
                    f.fieldMax = s.feetMax;
                } else if (f.variant == IG_HEART || f.variant == IG_BURST) {
                    f.field = s.fromChest;
                    f.fieldMax = s.chestMax;
                } else if (f.variant == IG_SKYDIVE) {
                    f.field = s.fromLimbs;
                    f.fieldMax = s.limbsMax;
                } else {
                    f.field = s.fromHands;
                    f.fieldMax = s.handsMax;
                }
            } else if (f.kind == OFF_PLAIN) {
                if (manualFromHead(f)) {
                    f.field = s.fromHead;
                    f.fieldMax = s.headMax;
                } else {
                    f.field = s.fromChest;
                    f.fieldMax = s.chestMax;
                }
            } else {
                // hug spreads from the top of the head, shake from the contact point
                float[] at = f.kind == OFF_HUG ? new float[] { 0f, 32f, 0f } : toBb(p, f.contact);
                // The field is built from this one origin, and its own maximum replaces fieldMax
                // so radius() scales to this field.
                f.field = s.field(new float[][] { at }, 1.2f);
                f.fieldMax = FlameFormSkin.max(f.field);
            }
        }
    }

    /** World position to body-local model pixels, clamped to the body box. */
    private static float[] toBb(Player p, Vec3 world) {
        // The world offset from the feet is turned by the body yaw into body space and scaled by
        // 16 pixels per block. It is then clamped to the 16 × 32 × 8 pixel body box, so a point
        // one block above the feet maps to y = 16.
        Vec3 rel = world.subtract(p.position());
        Vector3f v = new Quaternionf().rotationY((float) Math.toRadians(-(180f - p.yBodyRot)))
                .transform(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
        return new float[] { Mth.clamp(v.x * 16f, -8f, 8f), Mth.clamp(v.y * 16f, 0f, 32f),
                Mth.clamp(v.z * 16f, -4f, 4f) };
    }

    private static void effects(ClientLevel level, Form f, Player p, long now) {
        Minecraft mc = Minecraft.getInstance();
        RandomSource r = level.random;
        // When the local player is in first person, crossed texels only emit if they sit below 12
        // model pixels (leg height), and ACTIVE embers and hair flames are skipped.
        boolean fpSelf = p == mc.player && mc.options.getCameraType().isFirstPerson();
        if (f.mode == IGNITE) {
            igniteEffects(level, f, p, fpSelf, r);
        } else if (f.mode == REVERT && f.kind == OFF_PLAIN) {
            revertEffects(level, f, p, r);
        }
        // Particles on the texels the front crossed this tick.
        if ((f.mode == IGNITE || f.mode == REVERT) && f.field != null) {
            // The field values between last tick's radius and this tick's are the texels the front
            // passed. If r grows from 10 to 12.5, texels with 10 ≤ field < 12.5 are candidates;
            // when r does not move (before an ignite starts, or after it finishes), nothing
            // spawns.
            float r0 = radius(f, f.age - 1);
            float r1 = radius(f, f.age);
            float lo = Math.min(r0, r1);
            float hi = Math.max(r0, r1);
            if (hi - lo > 0.0001f) {
                ArrayList<Integer> crossed = new ArrayList<>();
                for (int i = 0; i < f.skin.n; i++) {
                    float v = f.field[i];
                    if (v >= lo && v < hi && (!fpSelf || f.skin.py[i] < 12f)) {
                        crossed.add(i);
                    }
                }
                // Per-tick cap, picked at random without replacement: 12 for ignites, 18 for
                // shake, 6 for hug, 10 otherwise, so a wide front does not flood particles.
                int budget = f.mode == IGNITE ? 12 : f.kind == OFF_SHAKE ? 18 : f.kind == OFF_HUG ? 6 : 10;
                for (int k = 0; k < budget && !crossed.isEmpty(); k++) {
                    int i = crossed.remove(r.nextInt(crossed.size()));
                    Vec3[] pn = texelWorld(f, p, i);
                    // Spawning 0.04 blocks out along the texel normal keeps particles off the skin
                    // surface.
                    Vec3 pos = pn[0].add(pn[1].scale(0.04));
                    if (f.mode == IGNITE) {
                        bodyFlame(level, pos, pn[1], 1f);
                        if (r.nextFloat() < 0.25f) {
                            FireFx.ember(level, pos, pn[1].scale(0.06).add(0, 0.05, 0));
                        }
                    } else if (f.kind == OFF_PLAIN) {
                        bodyFlame(level, pos, pn[1], 0.8f);
                        if (r.nextFloat() < 0.2f) {
                            FireFx.smoke(level, pos, pn[1].scale(0.02), 0.45f);
                        }
                    } else if (f.kind == OFF_HUG) {
                        FireFx.smoke(level, pos, pn[1].scale(0.02), 0.4f);
                        if (r.nextFloat() < 0.3f) {
                            FireFx.steam(level, pos, 0.4f);
                        }
                    } else {
                        FireFx.steam(level, pos, 0.7f);
                        if (r.nextFloat() < 0.3f) {
                            FireFx.smoke(level, pos, pn[1].scale(0.02), 0.5f);
                        }
                    }
                }
            }
        }
        // Embers, hair flames, ambient sound, rain hiss and scorch marks only run while ACTIVE.
        if (f.mode != ACTIVE) return;
        if (!fpSelf && f.skin != null) {
            // About 22% of ticks put an ember on a random texel, and 18% try a flame at the top of
            // the head, which is skipped when hairTexel finds none.
            if (r.nextFloat() < 0.22f) {
                int i = r.nextInt(f.skin.n);
                Vec3[] pn = texelWorld(f, p, i);
                FireFx.ember(level, pn[0].add(pn[1].scale(0.05)),
                        pn[1].scale(0.03).add((r.nextDouble() - 0.5) * 0.03, 0.05 + r.nextDouble() * 0.04,
                                (r.nextDouble() - 0.5) * 0.03));
            }
            if (r.nextFloat() < 0.18f) {
                int i = hairTexel(f.skin, r);
                if (i >= 0) {
                    Vec3[] pn = texelWorld(f, p, i);
                    bodyFlame(level, pn[0].add(pn[1].scale(0.06)), new Vec3(0, 1, 0), 0.5f);
                }
            }
        }
        if (r.nextInt(70) == 0) {
            level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
                    0.3f, 0.9f + r.nextFloat() * 0.3f, false);
        }
        // Rain hisses on the body.
        if (level.isRainingAt(BlockPos.containing(p.getX(), p.getBoundingBox().maxY + 0.2, p.getZ())) && f.skin != null) {
            for (int k = 0; k < 2; k++) {
                int i = rainTexel(f.skin, r);
                // Part 0 is the head matrix in texelWorld, so in first person rain smoke skips the
                // head.
                if (!fpSelf || f.skin.part[i] != 0) {
                    Vec3[] pn = texelWorld(f, p, i);
                    FireFx.smoke(level, pn[0].add(pn[1].scale(0.05)), new Vec3(0, 0.02, 0),
                            0.3f + r.nextFloat() * 0.12f);
                }
            }
            if (r.nextInt(9) == 0) {
                level.playLocalSound(p.getX(), p.getY() + 1.6, p.getZ(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.PLAYERS, 0.12f, 1.7f + r.nextFloat() * 0.3f, false);
            }
        }
        // Footprints are only laid while ACTIVE, since this call sits after the ACTIVE check.
        stepScorch(level, f, p, now);
    }

    private static Vec3 chestWorld(Player p) {
        double yaw = Math.toRadians(p.yBodyRot);
        // Offsets 0.22 blocks along the body's facing at 1.25 blocks up; Minecraft's yaw faces
        // (-sin, cos) in x and z.
        return p.position().add(-Math.sin(yaw) * 0.22, 1.25, Math.cos(yaw) * 0.22);
    }

    /**
     * One-shot effects fire on exact ages; age rises by one per tick, so each fires once per
     * ignite. Several are timed to meet other code: slam at 7 just before its front starts at 8,
     * the rocket blast at 7 with the launch impulse, and the clap release at 11 with its fling and
     * front start.
     */
    private static void igniteEffects(ClientLevel level, Form f, Player p, boolean fpSelf, RandomSource r) {
        int t = f.age;
        Vec3 up = new Vec3(0, 1, 0);
        switch (f.variant) {
            case IG_SLAM: {
                Vec3 fist = handWorld(f, p, fpSelf, false);
                if (t >= 3 && t < 7 && r.nextFloat() < 0.6f) {
                    FireFx.ember(level, fist, new Vec3((r.nextDouble() - 0.5) * 0.05, 0.05, (r.nextDouble() - 0.5) * 0.05));
                }
                if (t == 7) {
                    Vec3 feet = p.position().add(0, 0.02, 0);
                    FireFx.ignition(level, fist, up, Vec3.ZERO, 1f, null);
                    for (int i = 0; i < 4; i++) FireFx.surfaceBurn(level, feet, up, 1f, null);
                    FxRecipes.shockRing(level, feet.x, feet.y + 0.05, feet.z, up, 0.2f, 2.8f, 9, 0.5f, 0);
                    FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 0.8f);
                    level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 1f, 0.6f, false);
                    level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.PLAYERS, 0.3f, 1.6f, false);
                }
                break;
            }
            case IG_HEART: {
                Vec3 chest = chestWorld(p);
                if (t >= 2 && t < 8 && !fpSelf) {
                    // The chest flame grows with the tick, from scale 0.56 at t = 2 to 0.96 at t =
                    // 7.
                    bodyFlame(level, chest.add((r.nextDouble() - 0.5) * 0.1, 0, (r.nextDouble() - 0.5) * 0.1), up,
                            0.4f + 0.08f * t);
                }
                if (t == 5) {
                    level.playLocalSound(p.getX(), p.getY() + 1.2, p.getZ(), SoundEvents.FIRE_AMBIENT,
                            SoundSource.PLAYERS, 0.8f, 1.3f, false);
                }
                if (t == 8) {
                    FireFx.heat(level, chest, Vec3.ZERO, 1.3f, 0.6f, 6);
                    for (int i = 0; i < 8; i++) {
                        double a = i / 8.0 * Math.PI * 2.0;
                        FireFx.ember(level, chest, new Vec3(Math.cos(a) * 0.12, 0.04 + r.nextDouble() * 0.06, Math.sin(a) * 0.12));
                    }
                    level.playLocalSound(p.getX(), p.getY() + 1.2, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.8f, 1.2f, false);
                }
                break;
            }
            case IG_RAISE:
                if (t >= 3 && t < 9 && !fpSelf) {
                    // The ember angle advances 0.9 radians per tick plus jitter, and height climbs
                    // 0.2 blocks per tick from 0.6 at t = 2, tracing a rising spiral around the
                    // player.
                    double a = t * 0.9 + r.nextDouble();
                    FireFx.ember(level, p.position().add(Math.cos(a) * 0.6, 0.2 + t * 0.2, Math.sin(a) * 0.6),
                            new Vec3(0, 0.08, 0));
                }
                if (t == 9) {
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), up, Vec3.ZERO, 0.8f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), up, Vec3.ZERO, 0.8f, null);
                    level.playLocalSound(p.getX(), p.getY() + 2.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.9f, 0.8f, false);
                }
                break;
            case IG_BURST: {
                Vec3 chest = chestWorld(p);
                if (t >= 5 && t < 10 && r.nextFloat() < 0.6f) {
                    FireFx.ember(level, chest, new Vec3((r.nextDouble() - 0.5) * 0.08, 0.04, (r.nextDouble() - 0.5) * 0.08));
                }
                if (t == 10) {
                    FireFx.explosion(level, chest, up, 0.55f);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 1f, 0.7f, false);
                }
                break;
            }
            case IG_COMET:
                if (t == 3) {
                    // Flame from both hands is thrown opposite the look direction.
                    Vec3 back = p.getLookAngle().scale(-1.0);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), back, Vec3.ZERO, 0.8f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), back, Vec3.ZERO, 0.8f, null);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.9f, 0.85f, false);
                }
                break;
            case IG_ROCKET:
                if (t == 7) {
                    Vec3 feet = p.position().add(0, 0.02, 0);
                    Vec3 down = new Vec3(0, -1, 0);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), down, Vec3.ZERO, 0.9f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), down, Vec3.ZERO, 0.9f, null);
                    for (int i = 0; i < 4; i++) FireFx.surfaceBurn(level, feet, up, 1f, null);
                    FxRecipes.shockRing(level, feet.x, feet.y + 0.05, feet.z, up, 0.2f, 3f, 9, 0.5f, 0);
                    FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 0.9f);
                    level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                            1f, 0.55f, false);
                    level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.PLAYERS, 0.3f, 1.5f, false);
                }
                // exhaust stream under the feet while rising
                if (t > 7 && t < 20 && Fx.ready()) {
                    for (int i = 0; i < 3; i++) {
                        FireFx.streamFlame(level,
                                p.position().add((r.nextDouble() - 0.5) * 0.3, 0.05, (r.nextDouble() - 0.5) * 0.3),
                                new Vec3((r.nextDouble() - 0.5) * 0.08, -0.3 - r.nextDouble() * 0.2,
                                        (r.nextDouble() - 0.5) * 0.08).add(p.getDeltaMovement().scale(0.5)), 0f,
                                0.6f + r.nextFloat() * 0.4f, null).expireSoon(10 + r.nextInt(5));
                    }
                }
                break;
            case IG_PHOENIX:
                if (t == 7) {
                    double yaw = Math.toRadians(p.yBodyRot);
                    // The hands fire in opposite horizontal directions: multiply(-1, 1, -1)
                    // mirrors the vector in x and z and keeps the slight downward tilt.
                    Vec3 leftDir = new Vec3(Math.cos(yaw), -0.3, Math.sin(yaw));
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), leftDir, Vec3.ZERO, 0.7f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), leftDir.multiply(-1, 1, -1), Vec3.ZERO,
                            0.7f, null);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRE_AMBIENT,
                            SoundSource.PLAYERS, 1f, 1.1f, false);
                }
                if (t == 12) {
                    Vec3 feet = p.position();
                    FireFx.heat(level, feet.add(0, 0.8, 0), Vec3.ZERO, 1.6f, 0.5f, 6);
                    // Twelve embers are placed evenly on a 0.8-block ring at 0.6 up and pushed
                    // outward and slightly down.
                    for (int i = 0; i < 12; i++) {
                        double a = i / 12.0 * Math.PI * 2.0;
                        FireFx.ember(level, feet.add(Math.cos(a) * 0.8, 0.6, Math.sin(a) * 0.8),
                                new Vec3(Math.cos(a) * 0.1, -0.05, Math.sin(a) * 0.1));
                    }
                    FireFx.surfaceBurn(level, feet, up, 0.8f, null);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.9f, 0.8f, false);
                }
                break;
            case IG_SKYDIVE:
                if (t == 4) {
                    Vec3 down = new Vec3(0, -1, 0);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), down, Vec3.ZERO, 0.6f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), down, Vec3.ZERO, 0.6f, null);
                    FireFx.ignition(level, p.position(), down, Vec3.ZERO, 0.6f, null);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.9f, 1f, false);
                }
                break;
            default:
                if (t == 4) {
                    level.playLocalSound(p.getX(), p.getY() + 1.1, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.3f, 1.8f, false);
                }
                // flame growing between the clapped hands
                if (t >= 3 && t < 11) {
                    Vec3 a = handWorld(f, p, fpSelf, false);
                    Vec3 b = handWorld(f, p, fpSelf, true);
                    Vec3 mid = a.lerp(b, 0.5);
                    for (int i = 0; i < 2; i++) {
                        bodyFlame(level, mid.add((r.nextDouble() - 0.5) * 0.12, 0.02, (r.nextDouble() - 0.5) * 0.12),
                                up, 0.6f + 0.08f * (t - 3));
                    }
                    if (r.nextFloat() < 0.35f) {
                        FireFx.ember(level, mid, new Vec3((r.nextDouble() - 0.5) * 0.06, 0.06 + r.nextDouble() * 0.05,
                                (r.nextDouble() - 0.5) * 0.06));
                    }
                }
                if (t == 11) {
                    double yaw = Math.toRadians(p.yBodyRot);
                    Vec3 leftDir = new Vec3(Math.cos(yaw), 0.15, Math.sin(yaw));
                    FireFx.ignition(level, handWorld(f, p, fpSelf, true), leftDir, Vec3.ZERO, 0.8f, null);
                    FireFx.ignition(level, handWorld(f, p, fpSelf, false), leftDir.multiply(-1, 1, -1), Vec3.ZERO,
                            0.8f, null);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 0.9f, 0.7f, false);
                    level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRE_AMBIENT,
                            SoundSource.PLAYERS, 1f, 0.8f, false);
                }
                break;
        }
    }

    /**
     * Called only for plain reverts; variant chooses the effect set, and tick numbers fall inside
     * the 26-tick plain duration.
     */
    private static void revertEffects(ClientLevel level, Form f, Player p, RandomSource r) {
        int t = f.age;
        switch (f.variant) {
            case OFF_HUG:
                if (t == 23) {
                    Vec3 chest = chestWorld(p);
                    for (int i = 0; i < 5; i++) {
                        FireFx.smoke(level, chest.add((r.nextDouble() - 0.5) * 0.3, 0, (r.nextDouble() - 0.5) * 0.3),
                                new Vec3(0, 0.03, 0), 0.7f);
                    }
                    for (int i = 0; i < 4; i++) {
                        FireFx.ember(level, chest, new Vec3((r.nextDouble() - 0.5) * 0.08, 0.06, (r.nextDouble() - 0.5) * 0.08));
                    }
                }
                break;
            case OFF_SHAKE:
                if ((t == 6 || t == 12 || t == 18) && Fx.ready()) {
                    for (int side = 0; side < 2; side++) {
                        // fpSelf is passed as false, so even the local player in first person gets
                        // these embers at the posed or fallback hands.
                        Vec3 h = handWorld(f, p, false, side == 1);
                        for (int i = 0; i < 3; i++) {
                            FireFx.ember(level, h, new Vec3((r.nextDouble() - 0.5) * 0.2, -0.02 + r.nextDouble() * 0.08,
                                    (r.nextDouble() - 0.5) * 0.2));
                        }
                    }
                }
                if (t == 24) {
                    for (int i = 0; i < 3; i++) {
                        FireFx.smoke(level, p.position().add((r.nextDouble() - 0.5) * 0.5, 0.1, (r.nextDouble() - 0.5) * 0.5),
                                new Vec3(0, 0.02, 0), 0.8f);
                    }
                }
                break;
            case OFF_SWEEP:
                if (t == 2) {
                    level.playLocalSound(p.getX(), p.getY() + 1.6, p.getZ(), SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.PLAYERS, 0.3f, 1.2f, false);
                }
                break;
            default:
                break;
        }
    }

    /** Random texel, preferring upward-facing ones. */
    private static int rainTexel(FlameFormSkin s, RandomSource r) {
        // Rerolls up to 12 times for a texel whose normal points at least halfway up; if none is
        // found it returns the last pick anyway, so a valid index always comes back.
        int i = r.nextInt(s.n);
        for (int k = 0; k < 12 && s.ny[i] < 0.5f; k++) i = r.nextInt(s.n);
        return i;
    }

    /** Random texel on the top of the head, or -1. */
    private static int hairTexel(FlameFormSkin s, RandomSource r) {
        // Part 0 with py ≥ 29 is the top three pixels of a head spanning 24 to 32; after 20 misses
        // it returns -1 and the caller skips.
        for (int k = 0; k < 20; k++) {
            int i = r.nextInt(s.n);
            if (s.part[i] == 0 && s.py[i] >= 29f) return i;
        }
        return -1;
    }

    static void bodyFlame(ClientLevel level, Vec3 pos, Vec3 n, float scale) {
        RandomSource r = level.random;
        // The velocity pushes out along the normal at 0.025–0.055, adds a 0.02–0.05 upward drift
        // and ±0.01 sideways jitter. Width is 0.06–0.10 times scale, height 2.6 times the width,
        // and life 8–14 ticks.
        Vec3 v = n.scale(0.025 + r.nextDouble() * 0.03)
                .add((r.nextDouble() - 0.5) * 0.02, 0.02 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.02);
        float s = (0.06f + r.nextFloat() * 0.04f) * scale;
        FxParticle f = Fx.flame(level, pos.x, pos.y, pos.z).velocity(v.x, v.y, v.z).physics(0.86, 0.0).size(s, s * 2.6f)
                .life(8 + r.nextInt(7))
                .color(1f, 1f, 1f, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2])
                .slideCollide(0.08f);
        f.speed = 0.08;
        f.angle = r.nextDouble() * Math.PI * 2.0;
        f.aux = r.nextDouble() * Math.PI * 2.0;
        f.omega = 0.5;
        f.motion(q -> FireFx.flameMotion(level, q, null, false));
        f.spawn();
    }

    public static void vapor(ClientLevel level, Vec3 pos, Vec3 vel) {
        if (!Fx.ready()) return;
        FireFx.steam(level, pos, 1.1f);
        // The second puff sits 0.2 blocks back along the opposite of vel, trailing the impact
        // point.
        FireFx.steam(level, pos.add(vel.normalize().scale(-0.2)), 0.7f);
        FireFx.heat(level, pos, Vec3.ZERO, 0.5f, 0.5f, 4);
        FireFx.smoke(level, pos, vel.scale(0.05), 0.5f);
        for (int i = 0; i < 3; i++) {
            FireFx.ember(level, pos, new Vec3((level.random.nextDouble() - 0.5) * 0.12,
                    0.06 + level.random.nextDouble() * 0.06, (level.random.nextDouble() - 0.5) * 0.12));
        }
    }

    public static void punch(ClientLevel level, Vec3 pos, Vec3 dir) {
        // Near-zero directions are rejected before normalize, so the ignition always gets a unit
        // direction.
        if (!Fx.ready() || dir.lengthSqr() < 1e-6) return;
        FireFx.ignition(level, pos, dir.normalize(), Vec3.ZERO, 0.7f, null);
    }

    public static void smolder(ClientLevel level, Vec3 pos) {
        if (!Fx.ready()) return;
        RandomSource r = level.random;
        // Two puffs within ±0.3 blocks of pos, rising at 0.015 per tick.
        for (int i = 0; i < 2; i++) {
            FireFx.smoke(level, pos.add((r.nextDouble() - 0.5) * 0.6, 0, (r.nextDouble() - 0.5) * 0.6),
                    new Vec3(0, 0.015, 0), 0.55f);
        }
    }

    /** Model-part poses (head, body, right arm, left arm, right leg, left leg) relative to
     *  the player position, captured at render frame {@code frame}. */
    private record Capture(Matrix4f[] parts, long frame) {}

    /**
     * Written by Layer.render, read by texelWorld, armWorld, legWorld and handWorld; those treat a
     * capture more than 4 render frames old as stale and fall back to other positions.
     */
    private static final Map<Integer, Capture> CAPTURES = new HashMap<>();
    /** Render frame counter. */
    private static long frame;

    /** World position and normal of a skin texel, from the captured pose when recent,
     *  otherwise from the standing pose. */
    private static Vec3[] texelWorld(Form f, Player p, int i) {
        // Posed path: the skin point becomes part-local blocks by negating x, turning height into
        // 24 − py, subtracting the part pivot and dividing by 16. The captured matrix then maps it
        // to an offset from the player. A head texel at py 24 with pivot y 0 lands on the head
        // pivot. Without a fresh capture, the standing point is just turned by body yaw.
        FlameFormSkin s = f.skin;
        int part = s.part[i];
        Capture c = CAPTURES.get(p.getId());
        if (c != null && frame - c.frame() <= 4) {
            float[] pv = s.pivot[part];
            Vector3f local = new Vector3f((-s.px[i] - pv[0]) / 16f, (24f - s.py[i] - pv[1]) / 16f,
                    (s.pz[i] - pv[2]) / 16f);
            Vector3f w = c.parts()[part].transformPosition(local, new Vector3f());
            Vector3f n = c.parts()[part].transformDirection(new Vector3f(-s.nx[i], -s.ny[i], s.nz[i]), new Vector3f());
            // Normalizing is skipped for near-zero vectors, which avoids dividing by zero.
            if (n.lengthSquared() > 1e-6f) n.normalize();
            return new Vec3[] { p.position().add(w.x, w.y, w.z), new Vec3(n.x, n.y, n.z) };
        }
        Quaternionf rot = new Quaternionf().rotationY((float) Math.toRadians(180f - p.yBodyRot));
        Vector3f w = rot.transform(new Vector3f(s.px[i] / 16f, s.py[i] / 16f, s.pz[i] / 16f));
        Vector3f n = rot.transform(new Vector3f(s.nx[i], s.ny[i], s.nz[i]));
        return new Vec3[] { p.position().add(w.x, w.y, w.z), new Vec3(n.x, n.y, n.z) };
    }

    /** {shoulder, hand} world positions from the captured pose, or null. */
    @Nullable
    public static Vec3[] armWorld(Player p, boolean left) {
        Capture c = CAPTURES.get(p.getId());
        // Part 3 is the left arm and 2 the right, following the order Layer.render stores them in.
        if (c == null || frame - c.frame() > 4) return null;
        Form f = FORMS.get(p.getId());
        // The hand point is offset one pixel outward, or half a pixel for slim arms.
        float x = (f != null && f.skin != null && f.skin.slimArms ? 0.5f : 1f) / 16f;
        Matrix4f m = c.parts()[left ? 3 : 2];
        Vector3f s = m.transformPosition(0f, 0f, 0f, new Vector3f());
        // 0.65625 blocks is 10.5 model pixels along the part's y axis, near the end of the
        // 12-pixel arm.
        Vector3f w = m.transformPosition(left ? x : -x, 0.65625f, 0f, new Vector3f());
        return new Vec3[] { p.position().add(s.x, s.y, s.z), p.position().add(w.x, w.y, w.z) };
    }

    /** {hip, foot} world positions from the captured pose, or null. */
    @Nullable
    public static Vec3[] legWorld(Player p, boolean left) {
        Capture c = CAPTURES.get(p.getId());
        if (c == null || frame - c.frame() > 4) return null;
        Matrix4f m = c.parts()[left ? 5 : 4];
        Vector3f hip = m.transformPosition(0f, 0f, 0f, new Vector3f());
        // 0.75 blocks is 12 model pixels along the leg's y axis, the full leg length.
        Vector3f foot = m.transformPosition(0f, 0.75f, 0f, new Vector3f());
        return new Vec3[] { p.position().add(hip.x, hip.y, hip.z), p.position().add(foot.x, foot.y, foot.z) };
    }

    private static Vec3 handWorld(Form f, Player p, boolean fpSelf, boolean left) {
        // Uses the first-person fist position for the local player in first person, the captured
        // pose when fresh, and FlameHands' other fist position otherwise.
        if (fpSelf) return FlameHands.fistWorld(p, true, left);
        Capture c = CAPTURES.get(p.getId());
        if (c != null && frame - c.frame() <= 4) {
            float x = (f.skin != null && f.skin.slimArms ? 0.5f : 1f) / 16f;
            Vector3f w = c.parts()[left ? 3 : 2].transformPosition(left ? x : -x, 0.65625f, 0f, new Vector3f());
            return p.position().add(w.x, w.y, w.z);
        }
        return FlameHands.fistWorld(p, false, left);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Adds the layer to every player renderer the event offers, so wide and slim models both
        // capture poses.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new Layer(renderer));
            }
        }
    }

    /** Draws nothing; records the model-part poses of players with a Form. */
    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p, float limbSwing,
                float limbSwingAmount, float pt, float ageInTicks, float netHeadYaw, float headPitch) {
            // Only players with a Form pay for the captures.
            if (!FORMS.containsKey(p.getId())) return;
            PlayerModel<AbstractClientPlayer> m = getParentModel();
            ModelPart[] parts = { m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg };
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 cam = camera.getPosition();
            Vec3 body = p.getPosition(pt);
            Matrix4f[] out = new Matrix4f[6];
            for (int k = 0; k < 6; k++) {
                ps.pushPose();
                // Each part's own transform is applied inside a push/pop, so the parts do not
                // stack on one another.
                parts[k].translateAndRotate(ps);
                // The pose stack is camera-relative here, so prefixing a translation by camera
                // minus interpolated body turns each matrix into part space relative to the
                // player's position, which texelWorld and the others add back.
                out[k] = new Matrix4f()
                        .translation((float) (cam.x - body.x), (float) (cam.y - body.y), (float) (cam.z - body.z))
                        .mul(ps.last().pose());
                ps.popPose();
            }
            // skip passes not drawn at the player's position
            Vector3f o = out[1].transformPosition(new Vector3f());
            // A body origin more than 3 blocks (√9) from the player marks a draw elsewhere, and
            // its matrices are not stored.
            if (o.lengthSquared() > 9f) return;
            CAPTURES.put(p.getId(), new Capture(out, frame));
        }
    }

    /**
     * CPU copies of skin textures keyed by texture location, closed in pruneSkins or clear.
     */
    private static final Map<ResourceLocation, NativeImage> SKINS = new HashMap<>();
    /**
     * Render frame before which a skin download is not tried again.
     */
    private static final Map<ResourceLocation, Long> RETRY = new HashMap<>();
    private static NativeImage flameWide;
    private static NativeImage flameSlim;
    private static NativeImage princessWide;
    private static NativeImage princessSlim;
    /**
     * Set when either prince atlas fails to load; from then on flameImage returns null and compose
     * draws nothing.
     */
    private static boolean flameFailed;

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frame++;
            if ((frame & 0x1FF) == 0) {
                // Every 512 frames, captures older than 400 frames are dropped.
                CAPTURES.values().removeIf(c -> frame - c.frame() > 400);
            }
            if (FORMS.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) return;
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            for (Form f : FORMS.values()) {
                if (level.getEntity(f.id) instanceof AbstractClientPlayer p) {
                    // compose runs each frame for every Form whose entity is a client player,
                    // using game time for the atlas phase and the partial tick for smooth motion.
                    compose(f, p, pt, level.getGameTime());
                }
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && !SCORCH.isEmpty()) {
            // Scorch marks are drawn after entities, and only when any exist.
            drawScorch(event);
        }
    }

    /** Composites the flame atlas frame over the player's skin into the Form's texture. */
    private static void compose(Form f, AbstractClientPlayer p, float pt, long gameTime) {
        // Runs before the checks so a Form that has not ticked yet still gets geometry.
        ensureField(f, p);
        boolean female = Preferences.female(p);
        NativeImage flame = flameImage(f.skin.slimArms, female);
        if (flame == null) return;
        // ACTIVE draws pure flame and needs no skin. Other modes return until the skin has been
        // downloaded and a field exists.
        NativeImage skin = f.mode == ACTIVE ? null : skinImage(p.getSkin().texture());
        if (f.mode != ACTIVE && (skin == null || f.field == null)) return;
        Minecraft mc = Minecraft.getInstance();
        if (f.tex == null) {
            // One 64 × 64 texture per Form, made on first use and kept until release().
            f.tex = new DynamicTexture(64, 64, true);
            f.loc = ResourceLocation.fromNamespaceAndPath("u_", "flame_form/player_" + f.id);
            mc.getTextureManager().register(f.loc, f.tex);
        }
        // The loop is FRAMES × FRAME_TICKS = 48 ticks long. At game time 100 with partial tick
        // 0.5, phase = (4 + 0.5)/3 = 1.5, so anim 1 blends halfway into frame 2.
        float phase = (gameTime % (long) (FRAMES * FRAME_TICKS) + pt) / FRAME_TICKS;
        int anim = Mth.floor(phase) % FRAMES;
        int next = (anim + 1) % FRAMES;
        float blend = phase - Mth.floor(phase);
        boolean blink = f.clock < f.blinkUntil;
        // ACTIVE keys combine frame, blend in 32 steps, blink and female. For anim 1 and blend
        // 0.5: (32 + 16) × 2 + 0 = 96, × 2 + 0 = 192. Other modes use a fixed key one above the
        // reset sentinel, and the skip check below only applies while ACTIVE, so they recompose
        // every frame.
        int key = f.mode == ACTIVE ? ((anim * 32 + Math.round(blend * 31f)) * 2 + (blink ? 1 : 0)) * 2 + (female ? 1 : 0)
                : Integer.MIN_VALUE + 1;
        if (f.uploaded && key == f.lastKey && f.mode == ACTIVE) return;
        f.lastKey = key;
        // If the texture has no pixel buffer, nothing is written; lastKey is already updated.
        NativeImage out = f.tex.getPixels();
        if (out == null) return;
        FlameFormSkin s = f.skin;
        float t = f.age + pt;
        float r = radius(f, t);
        boolean inside = flameInside(f);
        boolean hatShown = p.isModelPartShown(PlayerModelPart.HAT);
        float band = TINT_BAND;
        if (f.mode == IGNITE) {
            // During ignites the tint band is 0 for three ticks and then widens to TINT_BAND by
            // igniteStart. max(1, …) avoids a zero divisor: comet starts at 3, so its band reaches
            // full width at t = 4.
            band = t < 3f ? 0f : TINT_BAND * Mth.clamp((t - 3f) / Math.max(1f, igniteStart(f) - 3f), 0f, 1f);
        }
        int tint = f.mode == REVERT && f.kind != OFF_PLAIN ? ASH : EMBER;
        int yOff = anim * 64;
        int yNext = next * 64;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int idx = x + y * 64;
                // Index of this texel's field value; a negative value means the texel gets
                // transparent black.
                int b = s.baseOf[idx];
                if (b < 0) {
                    out.setPixelRGBA(x, y, 0);
                    continue;
                }
                int fl = flame.getPixelRGBA(x, y + yOff);
                // Frames are blended only where the two pixels differ and both have some alpha, so
                // transparent edges never blend with color.
                if (blend > 0f) {
                    int fn = flame.getPixelRGBA(x, y + yNext);
                    if (fn != fl && fl >>> 24 > 0 && fn >>> 24 > 0) fl = mix(fl, fn, blend);
                }
                // Eyelids are drawn before the ACTIVE shortcut, so blinks show in ACTIVE and on
                // flame texels during transitions.
                if (blink && isEye(x, y, female)) fl = EYELID;
                if (f.mode == ACTIVE) {
                    out.setPixelRGBA(x, y, fl);
                    continue;
                }
                boolean ov = s.overlay[idx];
                int nm = sample(skin, x, y);
                // Base-layer skin texels are forced opaque; overlay texels keep their alpha. When
                // the hat is hidden, the hat area of the 64 × 64 layout (x ≥ 32, y < 16) is
                // cleared.
                if (!ov) {
                    nm |= 0xFF000000;
                } else if (!hatShown && y < 16 && x >= 32) {
                    nm = 0;
                }
                float fv = f.field[b];
                boolean isFlame = inside ? fv < r : fv >= r;
                float d = Math.abs(fv - r);
                int c;
                if (isFlame) {
                    c = fl;
                    // Flame texels within one field unit of the front become the near-white rim,
                    // but only where the flame frame has alpha.
                    if (d < HOT_BAND && fl >>> 24 > 0) c = HOT;
                } else {
                    c = nm;
                    // The tint fades linearly from 80% at the front to none at band distance; d =
                    // 1.1 with band 2.2 gives 0.4. Transparent skin texels are never tinted.
                    if (band > 0f && d < band && nm >>> 24 > 0) c = mix(nm, tint, (1f - d / band) * 0.8f);
                }
                out.setPixelRGBA(x, y, c);
            }
        }
        // One upload per composed frame, after all 4096 texels are written.
        f.tex.upload();
        f.uploaded = true;
    }

    private static boolean isEye(int x, int y, boolean female) {
        // Four texels in one row of the face area of the 64 × 64 layout; the row is one lower for
        // female.
        return y == (female ? 13 : 12) && (x == 9 || x == 10 || x == 13 || x == 14);
    }

    /** Nearest-neighbour sample of a skin of any size in 64×64 coordinates. */
    private static int sample(NativeImage img, int x, int y) {
        // Maps 64-based coordinates onto skins of other sizes: on a 128-wide skin x = 10 reads
        // column 20, and min(w − 1, …) keeps indexes in range.
        int w = img.getWidth();
        int h = img.getHeight();
        int sx = Math.min(w - 1, x * w / 64);
        int sy = Math.min(h - 1, y * h / 64);
        return img.getPixelRGBA(sx, sy);
    }

    @Nullable
    private static NativeImage flameImage(boolean slim, boolean female) {
        // The princess pair is optional: if either is missing, female players get the prince
        // atlases; only a missing prince pair disables rendering.
        if (flameFailed) return null;
        if (flameWide == null) {
            flameWide = load("textures/entity/flame_form/prince_wide.png");
            flameSlim = load("textures/entity/flame_form/prince_slim.png");
            princessWide = load("textures/entity/flame_form/princess_wide.png");
            princessSlim = load("textures/entity/flame_form/princess_slim.png");
            if (flameWide == null || flameSlim == null) {
                flameFailed = true;
                return null;
            }
        }
        if (female && princessWide != null && princessSlim != null) {
            return slim ? princessSlim : princessWide;
        }
        return slim ? flameSlim : flameWide;
    }

    @Nullable
    private static NativeImage load(String path) {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath("u_", path));
        if (res.isEmpty()) return null;
        // Any read failure is swallowed and gives null, which callers treat as a missing image.
        try (InputStream in = res.get().open()) {
            return NativeImage.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** CPU copy of a skin texture, downloaded from the GPU once; retried later while the
     *  texture is not yet loaded. */
    @Nullable
    private static NativeImage skinImage(ResourceLocation loc) {
        // Cached copies are returned at once; within the retry window null is returned without
        // touching GL.
        NativeImage img = SKINS.get(loc);
        if (img != null) return img;
        Long retry = RETRY.get(loc);
        if (retry != null && frame < retry) return null;
        // Binding and downloading are GL calls and need the render thread.
        RenderSystem.assertOnRenderThread();
        AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(loc);
        RenderSystem.bindTexture(t.getId());
        // GL_TEXTURE_2D, level 0, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
        int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
        int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
        // Under 16 pixels means the texture has no real image yet, so the download waits 30 render
        // frames before trying again.
        if (w >= 16 && h >= 16) {
            img = new NativeImage(w, h, false);
            // Reads mip level 0 of the bound texture into the new image, which then stays cached.
            img.downloadTexture(0, false);
            SKINS.put(loc, img);
            return img;
        }
        RETRY.put(loc, frame + 30);
        return null;
    }

    /** Frees cached skins no Form still uses. */
    private static void pruneSkins(ClientLevel level) {
        // Keeps only skins of players whose Form entity is still present; others are closed to
        // free native memory.
        HashSet<ResourceLocation> used = new HashSet<>();
        for (Form f : FORMS.values()) {
            if (level.getEntity(f.id) instanceof AbstractClientPlayer p) {
                used.add(p.getSkin().texture());
            }
        }
        Iterator<Map.Entry<ResourceLocation, NativeImage>> it = SKINS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ResourceLocation, NativeImage> e = it.next();
            if (!used.contains(e.getKey())) {
                e.getValue().close();
                it.remove();
            }
        }
    }

    private static int abgr(int r, int g, int b, int a) {
        // Example abgr(255, 108, 20, 255) puts 255 in the high byte, 20 next, then 108, then 255
        // in the low byte.
        return a << 24 | b << 16 | g << 8 | r;
    }

    /** Blends the colors of two ABGR pixels, keeping the alpha of the first. */
    private static int mix(int c0, int c1, float k) {
        // Each channel is lerped separately: red 255 toward 0 at k = 0.25 gives 191; alpha comes
        // from c0 only.
        k = Mth.clamp(k, 0f, 1f);
        int r = Math.round(Mth.lerp(k, c0 & 0xFF, c1 & 0xFF));
        int g = Math.round(Mth.lerp(k, c0 >> 8 & 0xFF, c1 >> 8 & 0xFF));
        int b = Math.round(Mth.lerp(k, c0 >> 16 & 0xFF, c1 >> 16 & 0xFF));
        return c0 & ~0xFFFFFF | b << 16 | g << 8 | r;
    }

    /** First-person arm drawn with the composite texture. */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // The vanilla arm is replaced only when a composite exists; the event is cancelled before
        // drawing so only this arm appears.
        AbstractClientPlayer p = event.getPlayer();
        ResourceLocation tex = texture(p);
        if (tex == null) return;
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer renderer)) return;
        event.setCanceled(true);
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        boolean left = event.getArm() == HumanoidArm.LEFT;
        ModelPart arm = left ? model.leftArm : model.rightArm;
        ModelPart sleeve = left ? model.leftSleeve : model.rightSleeve;
        // Swing, crouch and swim state are cleared and setupAnim runs with zero inputs, giving a
        // neutral arm that xRot = 0 then straightens.
        model.attackTime = 0f;
        model.crouching = false;
        model.swimAmount = 0f;
        model.setupAnim(p, 0f, 0f, 0f, 0f, 0f);
        arm.visible = true;
        sleeve.visible = true;
        // The arm uses the same boosted block light as the body.
        int light = light(p, event.getPackedLight());
        arm.xRot = 0f;
        // The arm is drawn solid and the sleeve translucent, matching the base-opaque,
        // overlay-alpha split compose writes.
        arm.render(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.entitySolid(tex)), light,
                OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0f;
        sleeve.render(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(tex)),
                light, OverlayTexture.NO_OVERLAY);
    }

    /** A scorched footprint on the ground. */
    private record Scorch(double x, double y, double z, float yaw, long born, int seed, float size) {}

    public static void addScorch(ClientLevel level, double x, double y, double z, float yaw, float size) {
        // Marks from outside callers follow the same cap as footprints: past SCORCH_MAX the oldest
        // mark is dropped.
        SCORCH.addLast(new Scorch(x, y, z, yaw, level.getGameTime(), level.random.nextInt(), size));
        if (SCORCH.size() > SCORCH_MAX) SCORCH.pollFirst();
    }

    private static final ArrayDeque<Scorch> SCORCH = new ArrayDeque<>();
    /**
     * Cap on stored marks; each addition beyond it drops the oldest.
     */
    private static final int SCORCH_MAX = 320;
    /**
     * A mark lives 700 ticks, fades over its last 240, and glows during its first 30.
     */
    private static final long SCORCH_LIFE = 700L;
    private static final long SCORCH_FADE = 240L;
    private static final float SCORCH_GLOW = 30.0f;

    /** Leaves a scorch under each foot that is planted on solid ground. */
    private static void stepScorch(ClientLevel level, Form f, Player p, long now) {
        // No marks while airborne, in water or spectating.
        if (!p.onGround() || p.isInWater() || p.isSpectator()) return;
        float swing = p.walkAnimation.position();
        float amount = Math.min(1f, p.walkAnimation.speed());
        Quaternionf rot = new Quaternionf().rotationY((float) Math.toRadians(180f - p.yBodyRot));
        for (int side = 0; side < 2; side++) {
            // vanilla leg swing: foot height and forward offset
            float xr = Mth.cos(swing * 0.6662f + (side == 0 ? 0f : Mth.PI)) * 1.4f * amount;
            float fy = 12f - 12f * Mth.cos(xr);
            float fz = 12f * Mth.sin(xr);
            if (fy > 0.35f) continue;
            // Each foot sits 1.9 pixels to its side of centre and fz pixels forward, turned by
            // body yaw.
            Vector3f w = rot.transform(new Vector3f((side == 0 ? 1.9f : -1.9f) / 16f, 0f, fz / 16f));
            double fx = p.getX() + w.x;
            double fzw = p.getZ() + w.z;
            BlockPos bp = BlockPos.containing(fx, p.getY() - 0.05, fzw);
            BlockState st = level.getBlockState(bp);
            // Air, fluids and blocks without collision get no mark, and the surface top must lie
            // within 0.08 blocks of the feet.
            if (st.isAir() || !st.getFluidState().isEmpty()) continue;
            VoxelShape shape = st.getCollisionShape(level, bp);
            if (shape.isEmpty()) continue;
            double top = bp.getY() + shape.max(Direction.Axis.Y);
            if (Math.abs(top - p.getY()) > 0.08) continue;
            Vec3 at = new Vec3(fx, top, fzw);
            // 0.0484 is 0.22², so a foot must move at least 0.22 blocks from its last mark before
            // it leaves another.
            if (f.foot[side] != null && f.foot[side].distanceToSqr(at) < 0.0484) continue;
            f.foot[side] = at;
            SCORCH.addLast(new Scorch(fx, top, fzw, p.yBodyRot, now, level.random.nextInt(), 1f));
            if (SCORCH.size() > SCORCH_MAX) SCORCH.pollFirst();
        }
    }

    /** Draws each scorch as a 4×4 grid of dark quads that glow briefly when fresh and fade
     *  out at the end of their life. */
    private static void drawScorch(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = level.getGameTime() + pt;
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.debugQuads());
        int k = 0;
        for (Scorch s : SCORCH) {
            k++;
            // Marks more than 64 blocks (√4096) from the camera are skipped.
            if (cam.distanceToSqr(s.x(), s.y(), s.z()) > 4096.0) continue;
            double age = now - s.born();
            // Full strength until age 460, then linear to 0 at 700; age 580 gives 120/240 = 0.5.
            float fade = (float) Mth.clamp((SCORCH_LIFE - age) / SCORCH_FADE, 0.0, 1.0);
            if (fade <= 0f) continue;
            float glow = (float) Mth.clamp(1.0 - age / SCORCH_GLOW, 0.0, 1.0);
            double yaw = Math.toRadians(s.yaw());
            // f is the mark's forward axis and s its sideways axis, from the yaw stored when it
            // was made.
            float fx = (float) -Math.sin(yaw);
            float fz = (float) Math.cos(yaw);
            float sx = (float) Math.cos(yaw);
            float sz = (float) Math.sin(yaw);
            // small per-mark height offset against z-fighting between overlapping marks
            float y = (float) (s.y() - cam.y) + 0.0016f + k % 7 * 0.00025f;
            float cx = (float) (s.x() - cam.x);
            float cz = (float) (s.z() - cam.z);
            // Cells are size/16 blocks wide; offsets (i − 2) × px place the 4 × 4 grid from −2 to
            // +2 cells around the mark's centre.
            float px = s.size() / 16f;
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                    int h = FlameHands.hash(s.seed(), i, j);
                    boolean corner = (i == 0 || i == 3) && (j == 0 || j == 3);
                    // Each corner cell appears only when its hash has both low bits clear,
                    // rounding the mark's outline per seed.
                    if (corner && (h & 3) != 0) continue;
                    boolean center = (i == 1 || i == 2) && (j == 1 || j == 2);
                    // Alpha runs 0.26–0.40 from eight hash bits, plus 0.08 for the four centre
                    // cells, all scaled by fade.
                    float a = (0.26f + (h >> 3 & 0xFF) / 255f * 0.14f + (center ? 0.08f : 0f)) * fade;
                    float cr = 0.09f;
                    float cg = 0.065f;
                    float cb = 0.05f;
                    // While fresh, cells whose hash bit 11 is clear are lerped toward orange by
                    // glow, with alpha raised to at least 0.75 × glow × fade.
                    if (glow > 0f && (h >> 11 & 1) == 0) {
                        cr = Mth.lerp(glow, cr, 1f);
                        cg = Mth.lerp(glow, cg, 0.42f);
                        cb = Mth.lerp(glow, cb, 0.08f);
                        a = Math.max(a, 0.75f * glow * fade);
                    }
                    float ox = (i - 2) * px;
                    float oz = (j - 2) * px;
                    float x0 = cx + sx * ox + fx * oz;
                    float z0 = cz + sz * ox + fz * oz;
                    float x1 = x0 + sx * px;
                    float z1 = z0 + sz * px;
                    float x2 = x1 + fx * px;
                    float z2 = z1 + fz * px;
                    float x3 = x0 + fx * px;
                    float z3 = z0 + fz * px;
                    vc.addVertex(pose, x0, y, z0).setColor(cr, cg, cb, a);
                    vc.addVertex(pose, x3, y, z3).setColor(cr, cg, cb, a);
                    vc.addVertex(pose, x2, y, z2).setColor(cr, cg, cb, a);
                    vc.addVertex(pose, x1, y, z1).setColor(cr, cg, cb, a);
                }
            }
        }
        // All scorch quads share one batch, ended here so they draw at this stage.
        buffers.endBatch(RenderType.debugQuads());
    }

    /** Flame front progress for ignites: ticks before the spread starts. */
    private static int igniteStart(Form f) {
        // Ticks before the front starts, timed to each variant's one-shot effect, such as slam's
        // at 7 or the clap's at 11. It sets how long radius() returns -1 and how quickly compose's
        // tint band widens.
        return switch (f.variant) {
            case IG_SLAM, IG_HEART -> 8;
            case IG_RAISE -> 9;
            case IG_BURST -> 5;
            case IG_COMET -> 3;
            case IG_ROCKET, IG_PHOENIX -> 7;
            case IG_SKYDIVE -> 4;
            default -> 11;
        };
    }

    /** Ticks the ignite spread takes to cover the body. */
    private static int igniteSpread(Form f) {
        // The front reaches the body's far edge at igniteStart + spread, which stays within the
        // 30-tick ignite; clap ends at 27.
        return switch (f.variant) {
            case IG_SLAM, IG_HEART, IG_RAISE -> 18;
            case IG_BURST -> 12;
            case IG_COMET, IG_SKYDIVE -> 20;
            case IG_ROCKET -> 16;
            case IG_PHOENIX -> 18;
            default -> 16;
        };
    }

    /** Revert length in ticks per kind. */
    private static int duration(Form f) {
        // Shake lasts 8 ticks and hug 50; plain reverts and any other kind last 26, matching
        // formPose's dur.
        return f.kind == OFF_SHAKE ? 8 : f.kind == OFF_HUG ? 50 : 26;
    }

    /** Ease-out with a slight overshoot. */
    private static float backOut(float s) {
        // Gives 0 at s = 0 and 1 at s = 1, with a peak above 1 in between for the overshoot.
        float c1 = 1.1f, c3 = c1 + 1f, x = s - 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

    /** Smoothstep ease on [0,1]. */
    private static float smooth(float s) {
        // Flat at both ends: 0.25 gives 0.15625 and 0.5 gives 0.5; inputs outside [0,1] are
        // clamped by every caller first.
        return s * s * (3f - 2f * s);
    }
}

/*
 * Holds the client-side catalog of idle and emote animation clips for three characters and chooses
 * which clip to play next from the player's gear and surroundings. ctx samples worn accessories,
 * rain, sky access and sun height into a Ctx snapshot; ok tests a clip's req bit mask against that
 * snapshot; pickIdle and pickEmote filter one character's array with ok and draw a random index
 * from what passes. The character number given to idles or emotes selects the array. The returned
 * index is fed back as prev on the next pick, which keeps the same clip from being chosen twice in
 * a row. Clips are built once, in static initializers, from keyframe strings that reuse the shared
 * pose fragments.
 */
package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Idle/emote clip data plus the availability filter over GroundIdle.Clip's
 * {@code req} mask (gear and environment gating).
 */
@net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
final class IdleClips {
    /**
     * Private constructor, because every member of the class is static.
     */
    private IdleClips() {
    }

    /**
     * Snapshot of the gating conditions for one pick: ctx fills it and ok only reads it, so a Ctx
     * reflects gear, weather and time as they were when it was built.
     */
    static final class Ctx {
        /**
         * wraps, band and cape each mean one specific item sits in its slot; anyCape means the
         * cape slot holds anything at all. rain, sun and night describe the player's eye position.
         * All of them start false, and the gear flags stay false if reading the accessories
         * throws.
         */
        boolean wraps, band, cape, anyCape, rain, sun, night;
    }

    /**
     * Builds the snapshot for one player. Gear is read inside a try block, so a RuntimeException
     * while reading gear leaves the gear flags false and the environment checks below still run.
     */
    static Ctx ctx(net.minecraft.world.entity.player.Player pl) {
        Ctx c = new Ctx();
        try {
            var inv = pl.getData(LuminexArmor.ACCESSORIES);
            // wraps and band drive the REQ_WRAPS/REQ_NO_WRAPS and REQ_BAND/REQ_NO_BAND pairs,
            // which choose between sol_wrap and sol_rest and between sol_band and sol_brow.
            c.wraps = inv.get(AccessorySlotType.WRIST).is(SolarionGear.WRAPS.get());
            c.band = inv.get(AccessorySlotType.MASK).is(SolarionGear.HEADBAND.get());
            // cape is true only for the Heliosera cape, and only that flag is tested by REQ_CAPE
            // and REQ_NO_CAPE.
            c.cape = inv.get(AccessorySlotType.CAPE).is(net.mcreator.u.heliosera.HelioseraGear.CAPE.get());
            // Any item in the cape slot, not only the Heliosera cape.
            c.anyCape = !inv.get(AccessorySlotType.CAPE).isEmpty();
        } catch (RuntimeException ignored) {
        }
        // Sky access and positional rain are both sampled at the block that contains the player's
        // eyes, so the two checks agree on one position.
        BlockPos env = BlockPos.containing(pl.getEyePosition());
        boolean sky = pl.level().canSeeSky(env);
        c.rain = pl.level().isRainingAt(env);
        // Partial tick 1 gives the sun direction at the end of the current tick; only the vertical
        // component is used below.
        net.minecraft.world.phys.Vec3 sd = sunDir(pl.level(), 1f);
        // Day needs the sun well above the horizon (y > 0.25) and night needs it below (y < -0.1).
        // In between, for example y = 0 at time of day 0.25, neither sun nor night is set, so
        // REQ_SUN and REQ_NIGHT clips are both unavailable around dawn and dusk.
        boolean day = sd.y > 0.25;
        // sun uses the level-wide isRaining, so rain anywhere in the level suppresses it even
        // where no rain falls at this position, while rain itself is positional.
        c.sun = sky && day && !pl.level().isRaining();
        // Night needs sky access but not clear weather, so night clips can play in rain. Because y
        // cannot be above 0.25 and below -0.1 at once, sun and night never hold together.
        c.night = sky && sd.y < -0.1;
        return c;
    }

    /**
     * Turns the fractional time of day t into a unit vector in the XY plane: ang = t * 2π, and the
     * result is (-sin ang, cos ang, 0). At t = 0 the vector points straight up (y = 1); at t =
     * 0.5, ang = π and y = -1, straight down.
     */
    static net.minecraft.world.phys.Vec3 sunDir(net.minecraft.world.level.Level lvl, float pt) {
        float ang = lvl.getTimeOfDay(pt) * ((float) Math.PI * 2F);
        return new net.minecraft.world.phys.Vec3(-Mth.sin(ang), Mth.cos(ang), 0);
    }

    /**
     * A clip passes only if every bit set in its req mask is met. A mask of 0 always passes and a
     * null clip never does. Each term reads as "bit not set, or condition holds".
     */
    static boolean ok(GroundIdle.Clip c, Ctx x) {
        if (c == null)
            return false;
        int q = c.req;
        // Example: req = REQ_WRAPS | REQ_RAIN = 65 passes only while the wraps are worn and it
        // rains at the eyes. A mask that carries both a flag and its NO_ counterpart can never
        // pass.
        return ((q & REQ_WRAPS) == 0 || x.wraps) && ((q & REQ_NO_WRAPS) == 0 || !x.wraps)
                && ((q & REQ_BAND) == 0 || x.band) && ((q & REQ_NO_BAND) == 0 || !x.band)
                && ((q & REQ_CAPE) == 0 || x.cape) && ((q & REQ_NO_CAPE) == 0 || !x.cape)
                && ((q & REQ_RAIN) == 0 || x.rain) && ((q & REQ_SUN) == 0 || x.sun)
                && ((q & REQ_NIGHT) == 0 || x.night) && ((q & REQ_NO_ANY_CAPE) == 0 || !x.anyCape);
    }

    /**
     * Returns an index into idles(ch). Each clip other than prev that passes ok is added once, and
     * a second time if it is gated on rain, sun or night, so weather and time clips weigh double.
     * Example with SOL_IDLES, no wraps, raining, prev = 0: keep = [1, 3, 4, 4], so sol_rain (index
     * 4) is drawn half the time.
     */
    static int pickIdle(int ch, Ctx x, RandomSource rng, int prev) {
        GroundIdle.Clip[] list = idles(ch);
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            // Skipping prev prevents an immediate repeat of the clip just played; prev = -1 skips
            // nothing.
            if (i == prev)
                continue;
            if (!ok(list[i], x))
                continue;
            keep.add(i);
            // Gear bits earn no boost; only the three environment bits are tested here.
            if ((list[i].req & (REQ_RAIN | REQ_SUN | REQ_NIGHT)) != 0)
                keep.add(i); // env boost
        }
        // When nothing else qualifies, the current clip continues if it is still allowed.
        // Otherwise the pick falls back to index 0, which in all three idle arrays is a clip with
        // no req. This path draws no random number.
        if (keep.isEmpty())
            return (prev >= 0 && ok(list[prev], x)) ? prev : 0;
        // The draw is uniform over the entries of keep, so an index that was added twice has twice
        // the chance.
        return keep.get(rng.nextInt(keep.size()));
    }

    /**
     * Returns an index into emotes(ch), or -1 when no emote can play. Clips other than prev that
     * pass ok go into keep, and those marked show also go into show, so show is always a subset of
     * keep. Unlike pickIdle, this method gives no environment boost.
     */
    static int pickEmote(int ch, Ctx x, RandomSource rng, int prev, boolean posing) {
        GroundIdle.Clip[] list = emotes(ch);
        List<Integer> keep = new ArrayList<>();
        List<Integer> show = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            if (i == prev)
                continue;
            if (!ok(list[i], x))
                continue;
            keep.add(i);
            if (list[i].show)
                show.add(i);
        }
        // While posing, strongly prefer showing emotes (~75%); otherwise any.
        if (posing && !show.isEmpty() && rng.nextFloat() < 0.75f)
            return show.get(rng.nextInt(show.size()));
        // Reached when not posing, when no show emote qualifies, or on the other 25% of posing
        // rolls. The 0.75 roll consumes a random float only when posing is true and show is
        // non-empty. The fallback here is -1, not index 0 as in pickIdle.
        if (keep.isEmpty())
            return (prev >= 0 && ok(list[prev], x)) ? prev : -1;
        return keep.get(rng.nextInt(keep.size()));
    }

    /**
     * Character ids: 1 selects the Sol arrays, 2 the Hel arrays and 3 the Cam arrays; any other
     * value maps to the empty NONE array.
     */
    static net.mcreator.u.fx.client.GroundIdle.Clip[] idles(int ch) {
        return ch == 1 ? SOL_IDLES
                : ch == 2 ? HEL_IDLES : ch == 3 ? CAM_IDLES : NONE;
    }

    /**
     * Uses the same id mapping as idles, so one character number selects the matching idle and
     * emote arrays.
     */
    static net.mcreator.u.fx.client.GroundIdle.Clip[] emotes(int ch) {
        return ch == 1 ? SOL_EMOTES
                : ch == 2 ? HEL_EMOTES : ch == 3 ? CAM_EMOTES : NONE;
    }

    /**
     * Shared zero-length array for unknown character ids; with it, the pick loops find no
     * candidates.
     */
    private static final GroundIdle.Clip[] NONE = new GroundIdle.Clip[0];
    // ---- base fragments ---------------------------------------------------
    // Reusable pose fragments (space-separated key=value channels) shared by the clips below.
    static final String REST = "rax=0 ray=0 raz=0.06 re=0@3.1416 lax=0 lay=0 laz=-0.06 le=0@3.1416";
    /**
     * Sets every leg channel to 0. Together with REST it forms a fully neutral first keyframe, as
     * used by sol_kata, sol_pushup and cam_touch.
     */
    static final String LEGS0 = "rlx=0 rly=0 rlz=0 rkb=0 llx=0 lly=0 llz=0 lkb=0";
    /**
     * Fragments carry no leading or trailing space, so every concatenation with further channels
     * inserts one itself, as in CROSSED + " rlz=...".
     */
    static final String CROSSED = "rax=-0.40 ray=0.13 raz=-0.09 re=1.26@1.82 "
            + "lax=-0.45 lay=0.0 laz=0.09 le=0.90@4.28";
    /**
     * HIP_R sets only right-arm channels and HIP_L only left-arm ones, so sol_band joins them with
     * a space and hel_hip uses HIP_R alone.
     */
    static final String HIP_R = "rax=0.283 ray=-0.205 raz=0.277 re=0.79@2.14";
    static final String HIP_L = "lax=0.312 lay=0.216 laz=-0.260 le=0.80@4.08";
    static final String PALM_R = "rax=-0.413 ray=0.403 raz=-0.109 re=1.10@2.06";
    static final String CHAMBER = "rax=0.8 ray=-0.1 raz=0.25 re=2.15@3.1416 lax=0.8 lay=0.1 laz=-0.25 le=2.15@3.1416";
    static final String HORSE = "rlx=-0.62 rly=0.43 rlz=0.37 rkb=1.04 llx=-0.64 lly=-0.75 llz=-0.34 lkb=1.04 lift=-0.16";
    /**
     * Used at sol_kata tick 148. The next two keyframes raise rax and lax by 0.42, to -0.674 and
     * -0.494, and then restore the REI values -1.094 and -0.914.
     */
    static final String REI = "rax=-1.094 ray=-0.393 raz=0.275 re=0.71@1.84 lax=-0.914 lay=0.235 laz=-0.065 le=0.68@4.38";

    // ---- idle / emote streams ---------------------------------------------
    static final int MAX_IDLES = 8;
    // Availability preconditions for GroundIdle.Clip#req, as bit flags.
    static final int REQ_WRAPS = 1, REQ_NO_WRAPS = 2, REQ_BAND = 4, REQ_NO_BAND = 8, REQ_CAPE = 16, REQ_NO_CAPE = 32,
            REQ_RAIN = 64, REQ_SUN = 128, REQ_NIGHT = 256, REQ_NO_ANY_CAPE = 512;

    // Starts a clip builder: name, length in ticks, looping, mirrored.
    private static GroundIdle.B b(String n, float len, boolean loop, boolean mirror) {
        // Thin wrapper that keeps the tables compact. Each chain adds keyframes with k(time,
        // channels) and numbered ev(time, id) entries, and done() turns the chain into a Clip.
        return new GroundIdle.B(n, len, loop, mirror);
    }

    /**
     * Order matters: pickIdle returns positions in this array and falls back to index 0, so
     * reordering changes which clip a stored prev refers to. sol_wrap and sol_rest are gated on
     * opposite wrap flags, so exactly one of them is a candidate at any moment.
     */
    static final GroundIdle.Clip SOL_IDLES[] = {
            // Crossed-arm idle with a modest shrug.
            b("sol_crossed", 120, true, false)
                    .k(0f,
                            CROSSED + " rlz=0.07 llz=-0.07 rkb=0.05 lkb=0.05 hx=0.12 bx=0")
                    .k(60f, "rax=-0.44 lax=-0.49 hx=0.16 bx=0.025").done(),
            // Relaxed sway with a slow head turn.
            b("sol_relaxed", 160, true, false)
                    .k(0f,
                            "rax=0.04 raz=0.08 re=0.15@3.1416 lax=0.02 laz=-0.07 le=0.12@3.1416 "
                                    + "rlx=-0.08 rlz=0.10 rkb=0.25 llz=-0.03 lkb=0.03 hy=0")
                    .k(70f, "rax=0.04 raz=0.08 lax=0.02 laz=-0.07 hy=0.15")
                    .k(85f, "rax=-0.18 raz=0.16 lax=-0.18 laz=-0.16")
                    .k(100f, "rax=0.22 raz=0.12 lax=0.22 laz=-0.12")
                    .k(115f, "rax=0.04 raz=0.08 lax=0.02 laz=-0.07 hy=0")
                    .k(140f, "hy=-0.12").done(),
            // Wrap idle, only while the wraps are worn.
            b("sol_wrap", 140, true, false).req(REQ_WRAPS)
                    .k(0f,
                            "rax=-0.39 ray=-0.10 raz=0 re=0.99@2.62 "
                                    + "lax=-0.61 lay=0.71 laz=0.40 le=0.21@4.22 hx=0.38 hy=0.08")
                    .k(18f, "lax=-0.34 lay=-0.15 laz=-0.44 le=1.30@4.31")
                    .k(30f, "lax=-0.61 lay=0.71 laz=0.40 le=0.21@4.22")
                    .k(48f, "lax=-0.34 lay=-0.15 laz=-0.44 le=1.30@4.31")
                    .k(60f,
                            "rax=-0.39 ray=-0.10 re=0.99@2.62 lax=-0.61 "
                                    + "lay=0.71 laz=0.40 le=0.21@4.22 hx=0.38")
                    .k(80f, "rax=-0.75 ray=-0.2 re=1.7@3.1416 lax=0.05 lay=0 laz=-0.08 le=0.15@3.1416 hx=0.42")
                    .k(110f, "rax=-0.75 ray=-0.2 re=1.7@3.1416 lax=0.05 lay=0 laz=-0.08 le=0.15@3.1416")
                    .k(125f, "rax=-0.39 ray=-0.10 re=0.99@2.62 lax=-0.61 lay=0.71 laz=0.40 le=0.21@4.22 hx=0.38")
                    .ev(18f, 12).ev(48f, 12).done(),
            // Default idle without wraps.
            b("sol_rest", 120, true, false).req(REQ_NO_WRAPS).around()
                    .k(0f,
                            "rax=0.43 ray=-0.17 raz=-0.12 re=0.72@1.78 lax=0.48 lay=0.29 "
                                    + "laz=0.20 le=0.75@4.41 rlz=0.10 llz=-0.10 hx=-0.05 bx=0")
                    .k(60f, "hx=-0.02 bx=0.02").done(),
            // Weather idle: rain.
            b("sol_rain", 120, true, false).req(REQ_RAIN)
                    .k(0f,
                            "rax=0.12 raz=0.30 re=0.2@3.1416 lax=0.12 laz=-0.30 le=0.2@3.1416 "
                                    + "hx=-0.65 rlz=0.06 llz=-0.06")
                    .k(60f, "hx=-0.72 raz=0.34 laz=-0.34").done(), };

    /**
     * sol_kata, sol_pushup and sol_spark are marked show and form the pool that pickEmote favours
     * while posing. sol_band and sol_brow use opposite headband flags, so exactly one of them is
     * eligible; the other emotes here carry no req.
     */
    static final GroundIdle.Clip SOL_EMOTES[] = {
            b("sol_kata", 175, false, false).show()
                    .k(0f, REST + " " + LEGS0 + " lift=0 by=0 bx=0 hx=0")
                    .k(14f,
                            "rax=0.8 ray=-0.1 raz=0.25 re=2.15@3.1416 lax=0.8 lay=0.1 laz=-0.25 "
                                    + "le=2.15@3.1416 rlx=-0.62 rly=0.43 rlz=0.37 rkb=1.04 llx=-0.64 lly=-0.75 llz=-0.34 lkb=1.04 lift=-0.16 hx=0")
                    .k(32f,
                            "rax=0.8 ray=-0.1 raz=0.25 re=2.15@3.1416 lax=0.8 lay=0.1 laz=-0.25 "
                                    + "le=2.15@3.1416 by=0 hx=0 rlx=-0.62 rly=0.43 rlz=0.37 rkb=1.04 llx=-0.64 lly=-0.75 llz=-0.34 lkb=1.04 lift=-0.16")
                    .k(48f, "rax=-1.55 ray=0.08 raz=0 re=0.04@3.1416 by=-0.2")
                    .k(58f, "rax=-1.55 ray=0.08 raz=0 re=0.04@3.1416 by=-0.2 lax=0.8 lay=0.1 laz=-0.25 le=2.15@3.1416")
                    .k(70f, "rax=0.8 ray=-0.1 raz=0.25 re=2.15@3.1416 lax=-1.55 lay=-0.08 laz=0 le=0.04@3.1416 by=0.2")
                    .k(80f, "lax=-1.55 lay=-0.08 laz=0 le=0.04@3.1416 by=0.2")
                    .k(92f, "lax=0.8 lay=0.1 laz=-0.25 le=2.15@3.1416 by=0 rax=0.8 ray=-0.1 raz=0.25 re=2.15@3.1416")
                    .k(104f, "rax=-1.45 ray=-0.12 raz=0 re=0.1@3.1416 lax=-1.45 lay=0.12 laz=0 le=0.1@3.1416")
                    .k(114f,
                            "rax=-1.45 ray=-0.12 raz=0 lax=-1.45 lay=0.12 laz=0 hx=0 rlx=-0.62 rly=0.43 rlz=0.37 rkb=1.04 llx=-0.64 lly=-0.75 llz=-0.34 lkb=1.04 lift=-0.16")
                    .k(126f,
                            "rax=-2.9 ray=0 raz=0.3 re=0.1@3.1416 lax=-2.9 lay=0 laz=-0.3 le=0.1@3.1416 hx=-0.25 rlx=-0.62 rly=0.43 rlz=0.37 rkb=1.04 llx=-0.64 lly=-0.75 llz=-0.34 lkb=1.04 lift=-0.16")
                    .k(138f,
                            "rax=0 ray=0 raz=0.95 lax=0 lay=0 laz=-0.95 hx=0 rlx=0 rly=0 rlz=0 rkb=0 llx=0 lly=0 llz=0 lkb=0 lift=0")
                    .k(148f, REI + " bx=0 hx=0")
                    .k(156f, "rax=-0.674 lax=-0.494 bx=0.42 hx=0.2")
                    .k(164f, "rax=-1.094 lax=-0.914 bx=0 hx=0")
                    .k(175f, REST + " by=0")
                    .ev(14f, 13).ev(44f, 1).ev(66f, 1).ev(100f, 1).ev(138f, 13).done(),
            b("sol_pushup", 180, false, false).show()
                    .k(0f, REST + " " + LEGS0 + " lift=0 pitch=0 bx=0 hx=0")
                    .k(12f,
                            "lift=-0.33 rlx=-1.2 rkb=1.9 llx=-1.2 lkb=1.9 rlz=0 llz=0 bx=0.35 "
                                    + "rax=-0.75 lax=-0.75 ray=0 lay=0 raz=0.1 laz=-0.1 re=0.2@3.1416 le=0.2@3.1416 pitch=0 hx=0.2")
                    .k(26f,
                            "pitch=60 lift=0 rlx=0 rkb=0 llx=0 lkb=0 rlz=0.12 llz=-0.12 bx=0 rax=-1.07 ray=-0.10 raz=-0.19 re=0.25@3.1416 lax=0.546 lay=0.157 laz=-0.019 le=0.84@4.40 hx=-0.95")
                    .k(40f, "pitch=76 rax=-0.667 ray=1.064 raz=0.066 re=1.82@1.89 hx=-1.15")
                    .k(54f, "pitch=60 rax=-1.07 ray=-0.10 raz=-0.19 re=0.25@3.1416 hx=-0.95")
                    .k(68f, "pitch=76 rax=-0.667 ray=1.064 raz=0.066 re=1.82@1.89 hx=-1.15")
                    .k(82f, "pitch=60 rax=-1.07 ray=-0.10 raz=-0.19 re=0.25@3.1416 hx=-0.95")
                    .k(96f, "pitch=76 rax=-0.667 ray=1.064 raz=0.066 re=1.82@1.89 hx=-1.15")
                    .k(110f,
                            "pitch=60 rax=-1.07 ray=-0.10 raz=-0.19 re=0.25@3.1416 lax=0.546 lay=0.157 laz=-0.019 le=0.84@4.40 hx=-0.95 lift=0 rlx=0 rkb=0 llx=0 lkb=0 rlz=0.12 llz=-0.12 bx=0")
                    .k(126f,
                            "lift=-0.33 rlx=-1.2 rkb=1.9 llx=-1.2 lkb=1.9 rlz=0 llz=0 bx=0.35 "
                                    + "rax=-0.75 lax=-0.75 ray=0 lay=0 raz=0.1 laz=-0.1 re=0.2@3.1416 le=0.2@3.1416 pitch=0 hx=0.2")
                    .k(142f, REST + " " + LEGS0 + " lift=0 bx=0 hx=0")
                    .k(150f, "rax=-0.6 ray=-0.3 raz=0 re=1.2@3.1416 lax=-0.6 lay=0.3 laz=0 le=1.2@3.1416 hx=0.3")
                    .k(156f, "rax=-0.5 lax=-0.7")
                    .k(162f, "rax=-0.7 lax=-0.5")
                    .k(170f, REST + " hx=0")
                    .ev(40f, 4)
                    .ev(68f, 4).ev(96f, 4).done(),
            b("sol_spark", 95, false, true).show()
                    .k(0f, REST + " hx=0 hy=0 prop=0")
                    .k(14f, PALM_R + " lax=0.05 laz=-0.08 hx=0.42 hy=-0.1")
                    .k(19f, "prop=0")
                    .k(22f, "prop=1")
                    .k(40f, "rax=-0.46")
                    .k(58f, "rax=-0.413 re=1.10@2.06")
                    .k(62f, "prop=1")
                    .k(64f, "rax=-0.5 re=1.40@2.06")
                    .k(66f, "prop=0")
                    .k(78f, REST + " hx=0 hy=0")
                    .ev(20f, 5)
                    .ev(64f, 6).done(),
            b("sol_crack", 110, false, false)
                    .k(0f, REST + " hz=0 hx=0")
                    .k(10f, "hz=0.38 hx=0.05").k(20f, "hz=0").k(28f, "hz=-0.38")
                    .k(38f, REST + " hz=0 hx=0")
                    .k(52f, "rax=-1.5 ray=-0.32 raz=0 re=0.05@3.1416 lax=-1.5 lay=0.32 laz=0 le=0.05@3.1416")
                    .k(62f, "rax=-1.5 ray=-0.32 lax=-1.5 lay=0.32")
                    .k(72f, REST)
                    .k(80f, "rax=0.25 lax=0.25")
                    .k(90f, REST)
                    .ev(14f, 2).ev(32f, 2).ev(56f, 3).done(),
            b("sol_band", 90, false, true).req(REQ_BAND)
                    .k(0f, REST + " hx=0 hy=0 hz=0")
                    .k(12f, HIP_R + " " + HIP_L + " hx=0.35 hy=0 hz=0")
                    .k(20f, "hx=0.4")
                    .k(25f, "hx=-0.35 hy=0.35 hz=0.18")
                    .k(32f, "hx=-0.2 hy=0.25 hz=0.08")
                    .k(40f, "hx=-0.05 hy=-0.25 hz=-0.12")
                    .k(48f, "hx=0 hy=0 hz=0")
                    .k(56f, HIP_R + " " + HIP_L)
                    .k(66f, "rax=-0.7 ray=-0.2 raz=0 re=1.8@3.1416")
                    .k(74f, "rax=-0.7 ray=-0.2 re=1.8@3.1416")
                    .k(84f, REST + " hx=0")
                    .ev(25f, 1).ev(66f, 3).done(),
            // Only without the headband.
            b("sol_brow", 70, false, true).req(REQ_NO_BAND)
                    .k(0f, REST + " hx=0")
                    .k(12f, "rax=-2.363 ray=-0.255 raz=0.743 re=0.72@4.51 hx=0.1")
                    .k(24f, "rax=-2.486 ray=-0.001 raz=1.057 re=0.24@4.51")
                    .k(34f, "rax=-0.3 ray=0 raz=0.4 re=0.3@3.1416 hx=0.05")
                    .k(40f, "rax=-0.1 raz=0.25")
                    .k(46f, "rax=-0.3 raz=0.4")
                    .k(56f, REST + " hx=0").done(), };

    // Cam fragments: loose arms and kneel.
    static final String CAM_LOOSE = "rax=0.05 ray=0 raz=0.12 re=0.25@3.1416 lax=0.03 lay=0 laz=-0.1 le=0.2@3.1416";
    /**
     * Kneeling leg pose used at cam_touch tick 16. The tick 70 keyframe repeats the same leg
     * values inline, so the legs do not change between those two keyframes.
     */
    static final String CAM_KNEEL = "rlx=0.15 rly=0 rlz=0.05 rkb=1.4 llx=-1.15 lly=0 llz=-0.1 lkb=1.3 lift=-0.3";
    /**
     * cam_night is the only gated idle here. As a REQ_NIGHT clip it enters pickIdle's pool twice
     * at night; with prev = 0 the pool is [1, 2, 3, 3].
     */
    static final GroundIdle.Clip CAM_IDLES[] = {
            b("cam_palm", 140, true, false)
                    .k(0f, PALM_R + " lax=0.05 laz=-0.1 le=0.2@3.1416 hx=0.4 hy=-0.12 rlz=0.05 llz=-0.06 rkb=0.12")
                    .k(70f, "rax=-0.45 re=1.18@2.06 hx=0.43 hy=-0.08")
                    .ev(10f, 20).ev(50f, 20).ev(95f, 20).done(),
            // Crossed-arm idle.
            b("cam_crossed", 180, true, false)
                    .k(0f,
                            CROSSED + " rlx=-0.06 rlz=0.1 rkb=0.22 llz=-0.05 "
                                    + "lkb=0.03 hx=0.18 hy=0")
                    .k(90f, "rax=-0.43 lax=-0.48 hx=0.22 hy=0.18").k(140f, "hy=-0.15").done(),
            // Loose-arm sway with head motion.
            b("cam_ash", 160, true, false)
                    .k(0f, CAM_LOOSE + " rlz=0.07 llz=-0.07 hx=-0.05 hy=0")
                    .k(80f, "raz=0.16 laz=-0.14 hy=0.25").k(130f, "hy=-0.1")
                    .ev(20f, 21).ev(60f, 21).ev(110f, 21).ev(145f, 21).done(),
            // Night idle: relaxed arms at the sides (like sol_rest) with a head tilt.
            b("cam_night", 140, true, false).req(REQ_NIGHT).around()
                    .k(0f,
                            "rax=0.43 ray=-0.17 raz=-0.12 re=0.72@1.78 lax=0.48 lay=0.29 "
                                    + "laz=0.20 le=0.75@4.41 rlz=0.10 llz=-0.10 hx=-0.55")
                    .k(70f, "hx=-0.62 hy=0.1").done(), };
    /**
     * cam_beast, cam_snap and cam_touch are show clips; cam_stretch is not, so it is drawn only
     * from the keep pool. None of them carries a req, so every clip except prev is a candidate.
     * cam_touch shows that several ev entries may share one tick.
     */
    static final GroundIdle.Clip CAM_EMOTES[] = {
            b("cam_beast", 150, false, false).show()
                    .k(0f, REST + " hx=0 hy=0 by=0")
                    .k(8f, "rax=-2.85 ray=0 raz=0.3 re=0.18@3.1416 hx=-0.2")
                    .k(30f, "rax=-2.9 raz=0.32 hx=-0.25")
                    .k(44f, CROSSED + " hx=0.1")
                    .k(56f, "hy=0.95 by=0.3 hx=-0.1")
                    .k(95f, "hy=0.95 by=0.3")
                    .k(106f, CROSSED + " hy=0 by=0 hx=0.1")
                    .k(120f, "rax=-0.43 lax=-0.48")
                    .k(140f, REST + " hx=0 hy=0 by=0")
                    .ev(8f, 22).ev(10f, 24).done(),
            b("cam_snap", 70, false, true).show()
                    .k(0f, REST + " hx=0 hy=0")
                    .k(10f, "rax=-1.35 ray=-0.35 raz=0 re=1.25@2.4 hx=0.2 hy=-0.2")
                    .k(16f, "rax=-1.4")
                    .k(18f, "rax=-1.28")
                    .k(32f, "rax=-1.3 ray=-0.35 re=1.2@2.4")
                    .k(44f, "rax=-0.4 ray=0.4 raz=0.3 re=0.3@3.1416 hy=0")
                    .k(58f, REST + " hx=0 hy=0")
                    .ev(17f, 23).done(),
            // Arms up, head sway, then back to rest.
            b("cam_stretch", 100, false, false)
                    .k(0f, REST + " hx=0 hz=0")
                    .k(14f, "rax=-2.95 ray=0 raz=-0.25 re=1.1@1.6 lax=-2.95 lay=0 laz=0.25 le=1.1@4.7 hx=-0.35")
                    .k(34f, "rax=-3.0 lax=-3.0 hx=-0.4")
                    .k(46f, REST + " hx=0")
                    .k(56f, "hz=0.35")
                    .k(66f, "hz=-0.35")
                    .k(76f, "hz=0")
                    .k(90f, REST)
                    .ev(30f, 24)
                    .ev(56f, 2).ev(66f, 2).done(),
            // Kneel-and-reach emote.
            b("cam_touch", 120, false, false).show()
                    .k(0f, REST + " " + LEGS0 + " lift=0 bx=0 hx=0")
                    .k(16f, CAM_KNEEL + " bx=0.35 rax=-0.55 ray=0 raz=0.08 re=0.15@3.1416 lax=0.35 laz=-0.2 le=0.4@3.1416 hx=0.45")
                    .k(70f, "rlx=0.15 rly=0 rlz=0.05 rkb=1.4 llx=-1.15 lly=0 llz=-0.1 lkb=1.3 lift=-0.3 bx=0.35 rax=-0.55 raz=0.08 hx=0.4")
                    .k(90f, REST + " " + LEGS0 + " lift=0 bx=0 hx=0")
                    .k(120f, REST)
                    .ev(18f, 25).ev(40f, 25).ev(18f, 13).done(), };
    /**
     * hel_inspect needs REQ_SUN and hel_lantern needs REQ_NIGHT. Because ctx never sets sun and
     * night together, at most one of them is a candidate, and that one weighs double. At dawn or
     * dusk both drop out and the three ungated idles share the pick evenly.
     */
    static final GroundIdle.Clip HEL_IDLES[] = {
            b("hel_hip", 160, true, false)
                    .k(0f, HIP_R + " lax=0.05 lay=0 laz=-0.1 le=0.2@3.1416 rlx=-0.12 rly=-0.1 rlz=0.12 rkb=0.3 llx=0.02 llz=-0.02 lkb=0.02 hz=-0.06 hx=0 hy=0")
                    .k(80f, "lax=0.0 laz=-0.12 hz=-0.03 hy=0.1").done(),
            // Looping palm pose with the prop shown.
            b("hel_twirl", 120, true, false)
                    .k(0f, PALM_R + " lax=0.05 laz=-0.08 le=0.2@3.1416 hx=0.38 hy=-0.12 rlz=0.05 llz=-0.05 prop=1")
                    .k(60f, "rax=-0.44 re=1.15@2.06 hx=0.4 hy=-0.1").done(),
            // Prop held up overhead; sunny weather only.
            b("hel_inspect", 140, true, false).req(REQ_SUN)
                    .k(0f, "rax=-2.55 ray=0 raz=0.1 re=0.25@3.1416 lax=0.312 lay=0.216 laz=-0.260 le=0.80@4.08 hx=-0.55 hy=-0.05 prop=1")
                    .k(70f, "rax=-2.6 ray=0.08 hx=-0.6").done(),
            // Crossed arms with a slow look left and right.
            b("hel_crossed", 200, true, false)
                    .k(0f, CROSSED + " rlz=0.08 llz=-0.08 hy=-0.35 hx=-0.05")
                    .k(100f, "hy=0.35").done(),
            // Night idle: prop held in front.
            b("hel_lantern", 120, true, false).req(REQ_NIGHT)
                    .k(0f, "rax=-0.9 ray=-0.2 raz=0 re=1.2@3.1416 lax=0.05 laz=-0.08 hx=0.25 prop=1")
                    .k(60f, "rax=-0.94").done(), };
    /**
     * hel_flourish and hel_hairflip test only the Heliosera cape flag, so wearing a different cape
     * still allows hel_hairflip. hel_fan, hel_swarm, hel_flourish and hel_salute are show clips;
     * hel_salute also needs REQ_SUN, so it joins the posing pool only in clear daylight under open
     * sky.
     */
    static final GroundIdle.Clip HEL_EMOTES[] = {
            b("hel_fan", 80, false, true).show()
                    .k(0f, REST + " by=0 prop=0")
                    .k(8f, "rax=-1.5 ray=-0.9 raz=0 re=1.6@2.0 by=-0.25")
                    .k(12f, "prop=0")
                    .k(16f, "rax=-1.5 ray=1.3 raz=0 re=0.1@3.1416 by=0.2")
                    .k(20f, "prop=1")
                    .k(40f, "rax=-1.3 ray=1.3")
                    .k(56f, REST + " by=0 prop=1")
                    .k(66f, "prop=0")
                    .ev(14f, 8).ev(58f, 9).done(),
            b("hel_swarm", 120, false, false).show()
                    .k(0f, REST + " hx=0 hy=0 prop=0")
                    .k(10f, "rax=-1.3 ray=-0.2 raz=0.15 re=0.6@3.1416 hx=0.2")
                    .k(12f, "prop=0")
                    .k(18f, "prop=1")
                    .k(22f, "rax=-0.3 ray=0 raz=0.15 re=0.4@3.1416")
                    .k(30f, "hy=0.5")
                    .k(55f, "hy=-0.5")
                    .k(80f, "hy=0.4")
                    .k(96f, "rax=-1.3 ray=-0.2 re=0.6@3.1416 hy=0")
                    .k(100f, "prop=1")
                    .k(110f, "rax=-1.3 ray=-0.2")
                    .k(112f, "prop=0")
                    .k(120f, REST + " hx=0")
                    .ev(14f, 8).ev(108f, 11).done(),
            b("hel_toss", 96, false, true)
                    .k(0f, REST + " hx=0 hy=0 prop=0")
                    .k(7f, "prop=0").k(9f, "prop=1")
                    .k(8f, "rax=-0.75 ray=-0.25 raz=0 re=1.5@3.1416")
                    .k(14f, "rax=-0.3 re=1.0@3.1416")
                    .k(18f, "rax=-2.3 ray=-0.1 raz=0.1 re=0.3@3.1416 hx=-0.5")
                    .k(24f, "rax=0 ray=0 raz=0.06 re=0@3.1416")
                    .k(22f, "lax=0.548 lay=-0.194 laz=0.366 le=0.33@4.20 hy=0.3")
                    .k(28f, "hx=0")
                    .k(50f, "lax=0.548 lay=-0.194 laz=0.366 le=0.33@4.20 hy=0")
                    .k(62f, "lax=-0.75 lay=0.25 laz=0 le=1.5@3.1416 hx=0.35")
                    .k(72f, "lax=-0.75 lay=0.25")
                    .k(74f, "prop=1")
                    .k(80f, "prop=0")
                    .k(90f, REST + " hx=0 hy=0")
                    .ev(8f, 8).ev(18f, 10).ev(34f, 11).ev(76f, 9).done(),
            // Only while the Heliosera cape is worn.
            b("hel_flourish", 70, false, true).show().req(REQ_CAPE)
                    .k(0f, REST + " by=0 hz=0 hx=0")
                    .k(8f, "rax=-1.4 ray=-0.6 raz=0 re=0.5@3.1416 by=-0.15")
                    .k(10f, "hz=0")
                    .k(18f, "rax=-1.4 ray=1.5 raz=0 re=0.3@3.1416 by=0.25")
                    .k(22f, "hz=0.2 hx=-0.15")
                    .k(30f, "rax=-0.2 ray=0.6 raz=0.5 re=0.2@3.1416 by=0.1")
                    .k(32f, "hz=0 hx=0")
                    .k(44f, REST + " by=0")
                    .ev(16f, 7).done(),
            // Only without the Heliosera cape.
            b("hel_hairflip", 60, false, true).req(REQ_NO_CAPE)
                    .k(0f, REST + " hx=0 hz=0")
                    .k(6f, REST)
                    .k(10f, "hx=0.25 hz=-0.15")
                    .k(14f, "rax=-2.504 ray=0.124 raz=1.247 re=1.89@4.50")
                    .k(20f, "hx=-0.3 hz=0.25")
                    .k(24f, "rax=-2.699 ray=0.777 raz=0.962 re=1.25@4.51")
                    .k(30f, "hx=-0.05 hz=0.05")
                    .k(36f, REST)
                    .k(42f, "hx=0 hz=0").done(),
            // Salute with the prop raised overhead; sunny weather only.
            b("hel_salute", 100, false, true).show().req(REQ_SUN)
                    .k(0f, REST + " hx=0 prop=0")
                    .k(12f, "rax=-2.9 ray=0 raz=0.15 re=0.1@3.1416 hx=-0.6")
                    .k(14f, "prop=0").k(20f, "prop=1")
                    // hold the pose until 70, prop off at 80
                    .k(70f, "rax=-2.9 ray=0 raz=0.15 hx=-0.6 prop=1").k(80f, "prop=0")
                    .k(84f, REST + " hx=0").ev(20f, 8)
                    .done(), };
}

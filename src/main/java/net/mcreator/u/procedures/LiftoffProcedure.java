package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.LiftoffClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Passive 2 — "Liftoff": a hold-to-charge launch. Hold passive 2 while the
 * power climbs to full in {@link #FULL_CHARGE} ticks; release (or let the hold
 * lapse for {@link #HOLD_TIMEOUT} ticks) to launch. The feet deal AoE damage and
 * knockback scaling with the charge and how close to the ground the launch was.
 *
 * <p>Variants, picked by the client: {@link #CHARGE_VARIANTS} {@link SkillFx}
 * charge looks × {@link #LAUNCH_VARIANTS} launch looks.
 */
public class LiftoffProcedure {
    /** Ticks of charge until full power. */
    public static final int FULL_CHARGE = 40;
    /** Launch height at zero charge / at full charge (blocks). */
    public static final double HEIGHT_MIN = 10.0, HEIGHT_MAX = 45.0;
    /** SkillFx charge-look variants. */
    public static final int CHARGE_VARIANTS = 3;
    /** SkillFx launch-look variants. */
    public static final int LAUNCH_VARIANTS = 4;

    private static final int HOLD_TIMEOUT = 30; // ticks (1.5s) without a fresh hold packet -> launch
    private static final int LOCKOUT = 10;      // ticks after a launch before re-use
    private static final int MAX_HOLD = 600;    // hard cap: 30s of charging
    /** LuminexSkillMovement hold key. */
    private static final String MOVE_KEY = "redolant_liftoff";

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final Map<UUID, Long> LAST = new HashMap<>();

    static {
        // Registration runs when the class first loads; the tick and stop handlers only fire after
        // that.
        NeoForge.EVENT_BUS.register(LiftoffProcedure.class);
    }

    /** Charge fraction in [0,1] after {@code age} ticks of charging. */
    public static double charge(int age) {
        // Age 20 gives 0.5; anything from 40 up stays at 1.
        return Mth.clamp(age / (double) FULL_CHARGE, 0.0, 1.0);
    }

    /** Launch height at a charge fraction. */
    public static double height(double c) {
        // At 0.5 charge, 0.5^1.2 is about 0.435, so the height is about 25.2 blocks.
        return HEIGHT_MIN + (HEIGHT_MAX - HEIGHT_MIN) * Math.pow(c, 1.2);
    }

    /** Ticks for a launch look: 9..20 depending on the charge. */
    public static int launchTicks(double c) {
        // Math.round rounds 5.5 up, so 0.5 charge gives 15 ticks.
        return 9 + (int) Math.round(11.0 * c);
    }

    /**
     * Map a variant roll to this launch's look: variant 2 falls back to 1 under
     * 40 % charge; bit 4 is kept as rolled.
     */
    public static int launchVariant(int lv, double c) {
        // Only the low two bits pick the base look and bit 4 passes through, so lv 6 at 0.3 charge
        // gives base 2, dropped to 1, plus 4, which is 5.
        int base = lv & 3;
        if (base == 2 && c < 0.4) base = 1;
        return base | (lv & 4);
    }

    private static final class Charge {
        ServerLevel level;
        UUID owner;
        int age;
        long lastHold;
        boolean release;
        boolean flying;
        int cv, lv; // charge/launch look variants
    }

    /** Passive 2 start / re-press: hold to begin charging, re-press to refresh the timeout. */
    public static void togglePassive(Entity entityIn) {
        if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive()) return;
        if (!net.mcreator.u.skill.SkillUse.allow(player, "REDOLANTMAN", "PASSIVE_2")) return;
        if (player.level().isClientSide()) {
            // Predict the charge start on the client so it doesn't wait for the
            // server; everything after is server-side.
            if (FMLEnvironment.dist.isClient())
                net.mcreator.u.fx.client.LiftoffClient.predictStart(
                        player, net.mcreator.u.procedures.InfernoTorrentProcedure.holdKeyIndex(player));
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        Charge existing = CHARGES.get(player.getUUID());
        // A re-press never restarts the charge; age keeps counting.
        if (existing != null) {
            // Re-press mid-charge = a fresh hold packet -> rewinds the timeout.
            existing.lastHold = now;
            return;
        }
        Long last = LAST.get(player.getUUID());
        // LOCKOUT counts from the tick of the last launch.
        if (last != null && now - last < LOCKOUT) return;
        // No charging while diving.
        if (net.mcreator.u.flight.Flight.isDiving(player)) return;
        // Defer to other skills that are mid-charge or mid-combo.
        if (busyOther(player)) return;
        Charge c = new Charge();
        c.level = level;
        c.owner = player.getUUID();
        c.lastHold = now;
        c.flying = net.mcreator.u.flight.Flight.isFlying(player);
        CHARGES.put(player.getUUID(), c);
        // Movement is held only for a ground start; a flying charge leaves movement alone.
        if (!c.flying) LuminexSkillMovement.hold(player, MOVE_KEY, 0.08, true);
        SkillFx.play(level, (byte) -1, player.position(), Vec3.ZERO, chargeCode(c), player.getId());
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.7f, 0.5f);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.7f, 0.6f);
    }

    /** Another skill's charge/mid-combo blocks this charge. */
    private static boolean busyOther(Player player) {
        return DeadlineProcedure.busy(player) || BreakingNewsProcedure.busy(player)
                || GroundPoundProcedure.busy(player) || ObituaryProcedure.busy(player)
                || NewsflashProcedure.busy(player) || ExclusiveProcedure.busy(player);
    }

    /** The client rolled this charge's looks: repaint it. */
    public static void onVariant(Player player, int code) {
        Charge c = CHARGES.get(player.getUUID());
        if (c == null) return;
        // Code splits as cv = code / 8, clamped to 0..2, and lv = code & 7 (0..7). For example, 13
        // gives cv 1 and lv 5. A negative code still lands on cv 0.
        c.cv = Mth.clamp(code / 8, 0, CHARGE_VARIANTS - 1);
        c.lv = code & 7;
        SkillFx.play(c.level, (byte) -1, player.position(), Vec3.ZERO, chargeCode(c), player.getId());
    }

    /** Charging code: +1 = airborne, +2*cv, +10*lv. */
    private static float chargeCode(Charge c) {
        // cv is at most 2, so the flying flag plus 2*cv stays under 10 and the tens digit carries
        // lv alone. Flying with cv 2 and lv 5 gives 1 + 4 + 50 = 55.
        return (c.flying ? 1f : 0f) + 2f * c.cv + 10f * c.lv;
    }

    /** Hold input: a press (reset the timeout) or the release (launch now). */
    public static void onHoldInput(Player player, boolean held) {
        Charge c = CHARGES.get(player.getUUID());
        if (c == null) return;
        if (held) c.lastHold = player.level().getGameTime();
        else c.release = true;
    }

    /** Is {@code player} mid-charge? */
    public static boolean busy(Player player) {
        return CHARGES.containsKey(player.getUUID());
    }

    /** The client HUD's charge fraction for a player, or -1 when not charging. */
    public static double hudCharge(Player player) {
        Charge c = CHARGES.get(player.getUUID());
        return c == null ? -1.0 : charge(c.age);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (CHARGES.isEmpty()) return;
        Iterator<Charge> it = CHARGES.values().iterator();
        while (it.hasNext()) {
            Charge c = it.next();
            // Looked up across all levels, so an owner who changed level still has the hold released.
            Player player = c.level.getServer().getPlayerList().getPlayer(c.owner);
            // A charge whose owner has left, died or changed level is dropped without a launch and
            // without stamping LAST, so no lockout follows.
            if (player == null || !player.isAlive() || player.level() != c.level) {
                if (player != null) LuminexSkillMovement.release(player, MOVE_KEY);
                // Removal goes through the iterator so the map can shrink during the loop.
                it.remove();
                continue;
            }
            // Age rises before the checks, so the first tick sees age 1.
            c.age++;
            long now = c.level.getGameTime();
            boolean cut = false;
            // A release is held back until the second tick, so even a tap launches with age 2,
            // which is 0.05 charge.
            if (c.release && c.age >= 2) cut = true;          // released (after at least 2 ticks)
            else if (now - c.lastHold > HOLD_TIMEOUT) cut = true; // held out -> launch what we've got
            else if (c.age > MAX_HOLD) cut = true;            // sanity cap
            if (cut) {
                LuminexSkillMovement.release(player, MOVE_KEY);
                launch(c, player);
                LAST.put(player.getUUID(), now);
                it.remove();
                continue;
            }
            // Plays once, on the exact tick the charge becomes full.
            if (c.age == FULL_CHARGE) {
                c.level.playSound(null, player.getX(), player.getY() + 0.5, player.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2f, 0.7f);
            }
        }
    }

    private static void launch(Charge c, Player player) {
        ServerLevel level = c.level;
        double ch = charge(c.age);
        boolean flying = c.flying;
        Vec3 feet = player.position();
        int b = launchVariant(c.lv, ch);

        // The launch-look beat: the code packs the charge, +10 when airborne and
        // 100 × the launch variant.
        SkillFx.play(level, (byte) -2, feet, new Vec3(0, 1, 0),
                (float) ch + (flying ? 10f : 0f) + 100f * b, player.getId());
        // The charge-scaled boom: breeze jump, wind burst, and an explosion past
        // half charge.
        float v = (float) (0.8 + 0.8 * ch);
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, v, 0.5f);
        level.playSound(null, feet.x, feet.y, feet.z, net.minecraft.sounds.SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, v, 0.55f);
        if (ch > 0.5) level.playSound(null, feet.x, feet.y, feet.z,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f * v, 0.6f);

        // Probe for ground under the feet (further when flying); "near" falls off
        // with the height above it.
        BlockHitResult hit = level.clip(new ClipContext(
                feet.add(0, 0.3, 0), feet.add(0, flying ? -3.0 : -1.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        boolean ground = hit.getType() == HitResult.Type.BLOCK;
        Vec3 at = ground ? hit.getLocation() : feet;
        // Near is 1 when the feet sit on the hit point and falls to 0 three blocks above it. Feet
        // 1.5 blocks up give 0.5.
        double near = ground ? 1.0 - Mth.clamp((feet.y - at.y) / 3.0, 0.0, 1.0) : 0.0;

        // A launch past 0.35 charge close to the ground stamps a crater.
        if (ground && ch > 0.35) {
            double k = (0.25 + 0.45 * ch) * near;
            // The crater needs enough force: full charge flush on the ground gives k = 0.7, while
            // 0.4 charge at near 0.5 gives 0.215.
            if (k > 0.15) {
                Vec3 up = new Vec3(0, 1, 0);
                Vec3 flat = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
                // Looking straight up or down leaves no horizontal direction, so +Z stands in.
                flat = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : new Vec3(0, 0, 1);
                net.mcreator.u.fx.SkillFx.play(level, (byte) 112, at, up, (float) (HeadlineProcedure.CRATER_LONG * k), player.getId());
                HeadlineProcedure.crater(level, player, at, up, flat, k);
                HeadlineProcedure.sounds(level, at, true, 0.5 + ch);
            }
        }

        // The stamping feet: living non-friends around the impact point are pushed
        // (bosses excepted) and, when launched near the ground, hurt — both scaling
        // with the charge and the distance from the impact.
        double r = 2.5 + 2.5 * ch;
        // The box is a cube around the impact; the distance check below trims it to a sphere of
        // radius r, and the player itself is excluded.
        for (Entity e : level.getEntities(player,
                new AABB(at, at).inflate(r),
                x -> x instanceof LivingEntity && x.isAlive())) {
            LivingEntity le = (LivingEntity) e;
            if (HeadlineProcedure.isFriend(player, le) || net.mcreator.u.procedures.CollarProcedure.isHeld(le)) continue;
            Vec3 d = le.position().subtract(at);
            double dist = d.length();
            if (dist > r) continue;
            // Falloff runs from 1 at the impact to 0 at r. At full charge r is 5, so a target 2.5
            // away takes 8 * 0.5 = 4 damage.
            double f = 1.0 - dist / r;
            Vec3 out = new Vec3(d.x, 0, d.z);
            out = out.lengthSqr() > 1.0E-4 ? out.normalize() : Vec3.ZERO;
            // Damage needs the feet within 2.1 blocks of the hit ground, since near must exceed
            // 0.3.
            if (ground && near > 0.3)
                le.hurt(level.damageSources().playerAttack(player), (float) ((2.0 + 6.0 * ch) * f));
            if (!le.getType().is(Tags.EntityTypes.BOSSES)) {
                Vec3 push = out.scale((0.4 + 0.8 * ch) * f)
                        .add(0, flying && !ground ? -0.4 * f : (0.25 + 0.35 * ch) * f, 0);
                le.setDeltaMovement(le.getDeltaMovement().add(push.scale(LuminexSkillMovement.knockbackScale(le))));
                // This flags the changed velocity so it is sent to the client.
                le.hurtMarked = true;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Pending charges are dropped without launching.
        CHARGES.clear();
        LAST.clear();
    }
}

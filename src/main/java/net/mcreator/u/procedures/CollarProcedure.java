package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.u.UMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Forearm Collar — grab a living entity within reach and carry it with your
// arm. The held body follows the holder's cursor aim; pressing it into walls
// cracks and breaks blocks, grinds the held target along the surface, and a
// fast swing into a wall slams it for extra damage.
public class CollarProcedure {
    static {
        NeoForge.EVENT_BUS.register(CollarProcedure.class);
    }

    public static final int REACH_OUT = 3, REACH_HOLD = 4, REACH_BACK = 5;

    // Grab geometry.
    public static final double GRIP_HEIGHT = 0.82;
    public static final double EMBED = 0.12;

    // Cursor-follow constants.
    private static final double AIM_ASSIST = 0.70;

    // Lockout.
    private static final int LOCKOUT = 6;

    // Block-break bookkeeping: server-only progressive crack map.
    private static final Map<BlockPos, long[]> CRACKS = new HashMap<>();
    // Client-side mirror of held entity ids.
    public static final Set<Integer> CLIENT_HELD = ConcurrentHashMap.newKeySet();
    // Client-side set of struggling entity ids.
    public static final Set<Integer> CLIENT_STRUGGLE = ConcurrentHashMap.newKeySet();
    // Client-side drawing state. -1 = not drawing.
    public static volatile int CLIENT_DRAWING = -1;

    private static final class Reach {
        ServerLevel level; UUID owner; int age; Vec3 lastPos; Vec3 lastEye;
    }

    private static final class Hold {
        ServerLevel level; UUID owner; int holderId, heldId;
        boolean front, hadNoAi, hadNoGravity;
        Vec3 lastPos, vel = Vec3.ZERO;
        int age, contactTicks;
        double pressPrev;
    }

    private static final Map<UUID, Reach> REACHES = new HashMap<>();
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final Map<UUID, Vec3> AIM = new HashMap<>();
    private static final Map<UUID, Long> AIM_TICK = new HashMap<>();

    public static void registerNetworking() {
        UMod.addNetworkMessage(CollarAimMessage.TYPE, CollarAimMessage.STREAM_CODEC, CollarAimMessage::handleData);
    }

    public static void togglePassive(Entity entityIn) {
        if (!(entityIn instanceof Player player) || player.level().isClientSide() || player.isSpectator() || !player.isAlive() || !net.mcreator.u.skill.SkillUse.allow(player, "REDOLANTMAN", "SKILL_2")) return;
        ServerLevel level = (ServerLevel)player.level();
        long now = level.getGameTime();
        Long last = LAST.get(player.getUUID());
        if (last != null && now - last < LOCKOUT) return;
        // The time is stamped before the reach check, so a toggle pressed while already reaching
        // still restarts the 6-tick lockout.
        LAST.put(player.getUUID(), now);

        Hold h = HOLDS.get(player.getUUID());
        if (h != null) {
            release(h, true);
            HOLDS.remove(player.getUUID());
            return;
        }
        if (REACHES.containsKey(player.getUUID())) return;
        Reach r = new Reach();
        r.level = level; r.owner = player.getUUID();
        r.lastPos = player.position(); r.lastEye = player.getEyePosition();
        REACHES.put(player.getUUID(), r);
        net.mcreator.u.fx.SkillFx.play(level, (byte) 115,
                player.getEyePosition(), player.getViewVector(1), 0, player.getId());
        level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.3f);
        level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, net.minecraft.sounds.SoundSource.PLAYERS, 0.35f, 1.6f);
    }

    public static boolean isReaching(Player player) { return REACHES.containsKey(player.getUUID()); }
    public static boolean isHolding(Player player) { return HOLDS.containsKey(player.getUUID()); }

    // Is this entity being held by some collar?
    public static boolean isHeld(Entity e) {
        if (HOLDS.isEmpty()) return false;
        for (Hold h : HOLDS.values()) {
            // Entity ids only mean something within one level, so the level has to match as well.
            if (h.heldId == e.getId() && h.level == e.level()) return true;
        }
        return false;
    }

    // ── Server-side: soft body collide — slide on surfaces, no depenetration

    public static net.minecraft.world.phys.Vec3 resolve(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.LivingEntity held, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 desired) {
        Vec3 move = desired.subtract(start);
        // Splits the move into steps of at most 0.3 blocks, with at most 16 steps. A 2.0-block
        // move takes 7 steps. Past 4.8 blocks the steps grow longer than 0.3. The empty entity
        // list means only blocks can stop the body.
        int n = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.ceil(move.length() / 0.3), 1, 16);
        Vec3 step = move.scale(1.0 / n);
        net.minecraft.world.phys.AABB box = held.getDimensions(held.getPose()).makeBoundingBox(start);
        Vec3 pos = start;
        for (int i = 0; i < n; i++) {
            Vec3 ok = net.minecraft.world.entity.Entity.collideBoundingBox(held, step, box, level, List.of());
            box = box.move(ok);
            pos = pos.add(ok);
        }
        return pos;
    }

    // ── tick: reach detection + hold handoff + contact
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!REACHES.isEmpty()) {
            var it = REACHES.values().iterator();
            while (it.hasNext()) {
                Reach r = it.next();
                Player player = r.level.getPlayerByUUID(r.owner);
                // A reach ends when its owner is gone or dead, or once a grab by any route has
                // made them a holder.
                if (player == null || !player.isAlive() || HOLDS.containsKey(r.owner)) { it.remove(); continue; }
                double speed = player.position().distanceTo(r.lastPos);
                r.lastPos = player.position();
                Vec3 lastEye = r.lastEye;
                r.lastEye = player.getEyePosition();
                r.age++;
                // Age is raised before this check, so the grab window is exactly the first 7 ticks
                // after the toggle.
                if (r.age >= 1 && r.age <= 7) {
                    LivingEntity t = touch(r.level, player, speed, lastEye);
                    if (t != null) {
                        grab(r.level, player, t, false);
                        it.remove();
                        continue;
                    }
                }
                if (r.age > 7) it.remove();
            }
        }

        if (!HOLDS.isEmpty()) {
            var it = HOLDS.values().iterator();
            while (it.hasNext()) {
                Hold h = it.next();
                // release never touches HOLDS, so removing through the iterator is the only change
                // made during the loop.
                if (tickHold(h)) { release(h, false); it.remove(); }
            }
        }
        if (!CRACKS.isEmpty() && event.getServer().getTickCount() % 40 == 0) {
            long now = event.getServer().getTickCount();
            // Every 40 ticks, cracks untouched for more than 380 server ticks are dropped, using
            // the same clock that contact passes in as now.
            CRACKS.values().removeIf(c -> now - c[1] > 380);
        }
    }

    // Did a fist meet this entity? Moving fists lengthen their STRIKE LINE,
    // not their hit box, and a FAST fist is hull-swept between tick samples
    // (a fixed box would miss entities it passes through). A ray alone would
    // whiff every moving strike; inflating the hull alone would forgive a
    // still miss. Picks the NEAREST aligned surface, so a wall between you
    // and the thing always wins — no reaching through walls.
    private static LivingEntity touch(ServerLevel level, Player player, double speed, Vec3 lastEye) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1).normalize();
        // Speed is blocks moved since the last tick. A holder moving at 0.4 reaches 3.4 + 0.6 =
        // 4.0 blocks.
        double reach = 3.4 + speed * 1.5;       // a moving hand covers more range
        Vec3 end = eye.add(look.scale(reach));
        net.minecraft.world.phys.BlockHitResult bh = level.clip(new net.minecraft.world.level.ClipContext(eye, end,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // The block hit distance gets 0.35 added, so an entity pressed flat against the wall still
        // beats the wall. With no block hit, anything within reach can win.
        double best = bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
            ? bh.getLocation().distanceTo(eye) + 0.35 : reach;  // +slop
        // Interpolated fist path: a fast punch can't tunnel through a thin
        // target between two of our 1-tick samples.
        boolean swept = lastEye != null && lastEye.distanceToSqr(eye) > 0.25
            && lastEye.distanceToSqr(eye) < 64;
        var area = new AABB(eye, end);
        if (swept) area = area.minmax(new AABB(lastEye, lastEye));
        LivingEntity target = null;
        // The 2.05 inflation gives room for the near-miss cone below, which can reach past the box
        // spanned by the ray.
        for (Entity e : level.getEntities(player, area.inflate(2.05),
                x -> x instanceof LivingEntity le && le.isAlive())) {
            LivingEntity le = (LivingEntity) e;
            if (!grabbable(le)) continue;
            double d = Double.MAX_VALUE;
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(0.35).clip(eye, end);
            if (hit.isPresent()) {
                d = hit.get().distanceTo(eye);
            } else if (swept && e.getBoundingBox().inflate(1.25).clip(lastEye, eye).isPresent()
                    && level.clip(new net.minecraft.world.level.ClipContext(eye, e.getBoundingBox().getCenter(),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getType()
                        != net.minecraft.world.phys.HitResult.Type.BLOCK) {
                // The fist blurred THROUGH the hull between samples and no wall
                // stood in that track — touched.
                d = 0;
            } else {
                // Lenient forgiveness for near misses, gated by line of sight.
                Vec3 c = e.getBoundingBox().getCenter();
                double along = c.subtract(eye).dot(look);
                // The near-miss radius is 0.70 plus 0.10 per block of distance plus half the
                // width. For a 0.6-wide target 3 blocks out that is 0.7 + 0.3 + 0.3 = 1.3.
                if (along > 0.3 && along < reach + e.getBbWidth() * 0.5
                        && eye.add(look.scale(along)).distanceTo(c) < 0.70 + 0.10 * along + e.getBbWidth() * 0.5
                        && level.clip(new net.minecraft.world.level.ClipContext(eye, c,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getType()
                        != net.minecraft.world.phys.HitResult.Type.BLOCK) d = along;
            }
            if (d < best) { best = d; target = le; }
        }
        return target;
    }

    public static boolean grabbable(net.minecraft.world.entity.LivingEntity e) {
        if (e instanceof Player || e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || e.isPassenger() || e.isVehicle()) return false;
        if (e.getBbHeight() > 3.6 || e.getBbWidth() > 2.6) return false;
        // An entity already held by any collar cannot be taken by a second holder.
        return !isHeld(e);
    }

    private static void grab(ServerLevel level, Player player, net.minecraft.world.entity.LivingEntity t, boolean front) {
        Hold h = new Hold();
        h.level = level; h.owner = player.getUUID(); h.holderId = player.getId(); h.front = front;
        h.heldId = t.getId();
        h.lastPos = player.position();
        if (t instanceof net.minecraft.world.entity.Mob mob) {
            // The previous NoAi and NoGravity flags are saved so release puts them back, instead
            // of clearing flags the entity already had.
            h.hadNoAi = mob.isNoAi();
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.setNoAi(true);
        }
        h.hadNoGravity = t.isNoGravity();
        t.setNoGravity(true);
        t.setDeltaMovement(Vec3.ZERO);
        HOLDS.put(player.getUUID(), h);
        net.mcreator.u.fx.SkillFx.broadcastState(t, (byte) 116, holdCode(h));
        Vec3 at = t.position().add(0, t.getBbHeight() * GRIP_HEIGHT, 0);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK, net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GENERIC.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
    }

    // Entry points for manual grabs and the reach visual; same mechanics as
    // the passive reach grab.

    public static void reachVisual(ServerPlayer player) {
        net.mcreator.u.fx.SkillFx.play(player.serverLevel(), (byte) 115,
            player.getEyePosition(), player.getViewVector(1), 0, player.getId());
        player.serverLevel().playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
            net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    public static boolean grabNow(ServerPlayer player, net.minecraft.world.entity.LivingEntity t, boolean front) {
        if (HOLDS.containsKey(player.getUUID()) || !t.isAlive() || !grabbable(t)) return false;
        REACHES.remove(player.getUUID());
        LAST.put(player.getUUID(), player.serverLevel().getGameTime());
        grab(player.serverLevel(), player, t, front);
        return true;
    }

    private static float holdCode(Hold h) {
        // Packs the holder id and the front flag into one float. Holder 42 carrying in front gives
        // 42.25, and a side carry gives 42.0. Release sends -1 instead.
        return h.holderId + (h.front ? 0.25f : 0f);
    }

    // Client → server: the holder's aim offset for the held entity.
    public record CollarAimMessage(float x, float y, float z) implements CustomPacketPayload {
        public static final Type<CollarAimMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "collar_aim"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CollarAimMessage> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeFloat(msg.x()); buf.writeFloat(msg.y()); buf.writeFloat(msg.z()); },
            buf -> new CollarAimMessage(buf.readFloat(), buf.readFloat(), buf.readFloat()));
        @Override public Type<CollarAimMessage> type() { return TYPE; }

        public static void handleData(final CollarAimMessage m, final IPayloadContext context) {
            if (context.flow() != net.minecraft.network.protocol.PacketFlow.SERVERBOUND) return;
            // The work runs on the server thread because AIM, AIM_TICK and HOLDS are plain
            // HashMaps that the tick handler also changes.
            context.enqueueWork(() -> {
                Player p = context.player();
                Vec3 v = new Vec3(m.x(), m.y(), m.z());
                // Reject non-finite or out-of-range aims, and aims from players not holding.
                if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z)
                        || v.lengthSqr() > 36 || !HOLDS.containsKey(p.getUUID())) return;
                AIM.put(p.getUUID(), v);
                AIM_TICK.put(p.getUUID(), (long) p.getServer().getTickCount());
            });
        }
    }

    private static final double REACH = 3.4, LOOKAHEAD = 1.5, SLOP = 0.35;
    private static final double SWEEP_ARM = 0.90;
    private static final double MAX_HEIGHT = 3.6, MAX_WIDTH = 2.6;

    // Default feet position of the held entity when no fresh cursor aim is known.
    public static Vec3 anchorFeet(Player player, net.minecraft.world.entity.LivingEntity held) {
        float yaw = player.getYHeadRot() * ((float) Math.PI / 180F);
        // fwd is the horizontal facing for Minecraft yaw, and left is at right angles to it. At
        // yaw 0, fwd is +Z and left is +X.
        Vec3 fwd = new Vec3(-net.minecraft.util.Mth.sin(yaw), 0, net.minecraft.util.Mth.cos(yaw));
        Vec3 left = new Vec3(net.minecraft.util.Mth.cos(yaw), 0, net.minecraft.util.Mth.sin(yaw));
        Vec3 look = player.getViewVector(1);
        // Front carry: fist at HAND LENGTH along the view from the shoulder —
        // shoulder expressed as a live body-relative point, not a constant.
        // Slightly inboard so the arm reads from the face side.
        Vec3 shoulder = player.position().add(0, player.getBbHeight() * 0.75, 0).add(left.scale(0.33));
        Vec3 fist = shoulder.add(look.scale(0.75));
        // The body is pushed forward by half its width and lowered so that GRIP_HEIGHT of its
        // height sits at the fist. For a 1.95-tall body it drops about 1.6 blocks.
        return fist.add(fwd.scale(held.getBbWidth() * 0.5)).subtract(0, held.getBbHeight() * GRIP_HEIGHT, 0);
    }

    private static boolean tickHold(Hold h) {
        Player player = h.level.getPlayerByUUID(h.owner);
        Entity e = h.level.getEntity(h.heldId);
        if (player == null || !player.isAlive() || player.level() != h.level
                || !(e instanceof net.minecraft.world.entity.LivingEntity held) || !held.isAlive() || held.isPassenger()) return true;
        h.age++;

        Vec3 pos = player.position();
        h.vel = pos.subtract(h.lastPos);
        // Moving more than 8 blocks in one tick counts as a teleport, so it adds no carry speed
        // and does not fling the body on release.
        if (h.vel.lengthSqr() > 64) h.vel = Vec3.ZERO;
        h.lastPos = pos;

        Vec3 aim = AIM.get(h.owner);
        Long aimTick = AIM_TICK.get(h.owner);
        long now = h.level.getServer().getTickCount();
        // An aim older than 5 server ticks is stale. AIM_TICK must use the same getTickCount clock
        // as this line.
        Vec3 desired = (aim == null || aimTick == null || now - aimTick > 5)
            ? anchorFeet(player, held)                       // stale/unknown cursor → default place
            : pos.add(aim);                                  // aim is FROM the holder

        // The solve starts from the holder's feet, not from where the held body was. Each tick the
        // body is swept out from the holder toward the aim, so a wall in between stops it and
        // cannot be tunnelled through.
        Vec3 feet = resolve(h.level, held, pos, desired);
        held.setDeltaMovement(Vec3.ZERO);
        // The fall distance is reset so height gained while carried does not count as a fall after
        // release.
        held.fallDistance = 0;
        if (held instanceof net.minecraft.world.entity.Mob mob) { mob.setTarget(null); mob.getNavigation().stop(); }
        held.setPos(feet.x, feet.y, feet.z);
        // A front carry turns the held body 180 degrees so it faces the holder.
        float yaw = player.getYHeadRot() + (h.front ? 180F : 0F);
        held.setYRot(yaw); held.setYBodyRot(yaw); held.setYHeadRot(yaw);

        // Press INTO whatever the solver refused. Only horizontal and upward
        // pressure counts; a desired point below the feet is ignored.
        Vec3 press = desired.subtract(feet);
        // Pressing downward is dropped, so an aim point below the floor never counts as wall
        // contact.
        Vec3 into = new Vec3(press.x, Math.max(0, press.y), press.z);
        double p = into.length();
        // Contact starts only after two hold ticks. A body that is still settling at the moment of
        // the grab therefore cannot slam.
        if (p > 0.06 && h.age > 2) contact(h, player, held, feet, into.scale(1.0 / p), p);
        else h.contactTicks = 0;     // free air resets the "hard slam" edge
        // This is saved after contact runs, so next tick's slam test sees this tick's pressure.
        h.pressPrev = p;
        return false;
    }

    private static final double CONTACT = 0.06;
    private static final float GRIND_BASE = 0.8f, GRIND_PER_SPEED = 4.0f, GRIND_MAX = 12f;
    private static final int GRIND_EVERY = 3;

    private static final double SLAM_SPEED = 0.45;

    // Server-side contact: crack intact blocks by material rules, drag a
    // steady material grind, and on a fast first contact slam the held target
    // into the wall with a hit scaled by the holder's speed.
    private static void contact(Hold h, Player player, net.minecraft.world.entity.LivingEntity held,
            Vec3 feet, Vec3 into, double p) {
        ServerLevel level = h.level;
        h.contactTicks++;
        double w = held.getBbWidth(), hh = held.getBbHeight();
        Vec3 head = feet.add(0, hh * 0.85, 0);
        Vec3 face = head.add(into.scale(w * 0.5 + 0.05));
        Vec3 v = h.vel;
        double approach = Math.max(0, v.dot(into));
        Vec3 tan = v.subtract(into.scale(v.dot(into)));
        double slide = tan.length();

        // Solid blocks overlapping the upper body, nudged into the press
        // direction (up to 8).
        net.minecraft.world.phys.AABB box = held.getDimensions(held.getPose()).makeBoundingBox(feet)
            .move(into.scale(0.3));
        // Only the top 60% of the body is checked, so the floor under the feet is not cracked.
        // When the press is mostly upward, the box reaches 0.3 higher to catch the ceiling.
        box = new net.minecraft.world.phys.AABB(box.minX, feet.y + hh * 0.4, box.minZ,
            box.maxX, box.maxY + (into.y > 0.5 ? 0.3 : 0.0), box.maxZ);
        java.util.List<BlockPos> hits = new java.util.ArrayList<>();
        net.minecraft.core.BlockPos.betweenClosedStream(
            net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ),
            net.minecraft.core.BlockPos.containing(
                box.maxX - 1e-4, box.maxY - 1e-4, box.maxZ - 1e-4))
            .forEach(checkPos -> {
                if (hits.size() < 8 && !level.getBlockState(checkPos)
                        .getCollisionShape(level, checkPos).isEmpty()) hits.add(checkPos.immutable());
            });
        // The cap of 8 applies in scan order before this sort. Sorting makes hits.get(0) the
        // overlapping block nearest the contact face.
        hits.sort((a, b) -> Double.compare(net.minecraft.world.phys.Vec3.atCenterOf(a).distanceToSqr(face),
            net.minecraft.world.phys.Vec3.atCenterOf(b).distanceToSqr(face)));
        // With no overlap, the surface is whatever sits at the face and may be air. The effect
        // further down checks for that.
        BlockState surface = hits.isEmpty() ? level.getBlockState(BlockPos.containing(face))
            : level.getBlockState(hits.get(0));

        // A hard slam happens only on the first contact tick: either a fast
        // closing speed, or arriving from free air while moving quickly.
        boolean slam = h.contactTicks == 1 && (approach > SLAM_SPEED
            || (h.pressPrev < CONTACT && v.length() > 0.8));
        // Example: slide 0.2 and approach 0.6 on a slam gives 0.2 + 0.9 + 1.0 = 2.1. That breaks
        // blocks up to hardness 2.0 outright.
        double impact = slide + approach * 1.5 + (slam ? 1.0 : 0.0);
        long now = level.getServer().getTickCount();
        int broken = 0;
        for (BlockPos bp : hits) {
            BlockState st = level.getBlockState(bp);
            if (breakable(level, player, bp, st, impact, now)) {
                level.destroyBlock(bp, level.random.nextFloat() < 0.12f, player);
                // Progress -1 removes the crack decal. It must use the same crackId that breakable
                // used to set it.
                level.destroyBlockProgress(crackId(bp), bp, -1);   // kill the crack decal
                CRACKS.remove(bp);
                broken++;
            }
        }

        if (slam) {
            // Slam impact: invulnerability reset so the hit always lands,
            // effect spike, the wall's own crunch, and player ownership of
            // the damage.
            float power = (float) net.minecraft.util.Mth.clamp(0.5 + v.length() / 1.6, 0.5, 2.0);
            held.invulnerableTime = 0;
            held.hurt(level.damageSources().playerAttack(player), 4.0f + 6.0f * power);
            net.mcreator.u.fx.SkillFx.play(level, (byte) 113, face, into, power, held.getId());
            level.playSound(null, face.x, face.y, face.z, net.minecraft.sounds.SoundEvents.MACE_SMASH_GROUND_HEAVY, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
            level.playSound(null, face.x, face.y, face.z, surface.getSoundType().getBreakSound(), net.minecraft.sounds.SoundSource.BLOCKS, 1.4f, 0.6f);
            level.playSound(null, face.x, face.y, face.z, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
        }
        // Material drag — periodic damage like grinding against the surface.
        if (h.contactTicks % GRIND_EVERY == 0) {
            // Example: slide 0.3 plus approach 0.1 deals 0.8 + 4 * 0.4 = 2.4 every third contact
            // tick. The cap of 12 is reached once slide + approach is 2.8. Near-still contact
            // deals 1.0 only on ticks divisible by 12.
            float dmg = slide > 0.08 ? Math.min(GRIND_MAX, GRIND_BASE + GRIND_PER_SPEED * (float) (slide + approach))
                : (h.contactTicks % 12 == 0 ? 1.0f : 0f);
            // The motion is zeroed after the hit so the knockback from hurt does not push the body
            // off its held position.
            if (dmg > 0) { held.invulnerableTime = 0; held.hurt(level.damageSources().playerAttack(player), dmg); held.setDeltaMovement(Vec3.ZERO); }
        }
        // Cues: scrape on movement, firm press on arrival, slam crunch once.
        if (slide > 0.08 && h.contactTicks % 2 == 0) {
            level.playSound(null, face.x, face.y, face.z, surface.getSoundType().getHitSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                (float) Math.min(1.6, 0.6 + slide), 0.55f + level.random.nextFloat() * 0.2f);
        }
        if (slide > 0.5 && h.contactTicks % 5 == 0) {
            level.playSound(null, face.x, face.y, face.z, net.minecraft.sounds.SoundEvents.GRINDSTONE_USE, net.minecraft.sounds.SoundSource.BLOCKS,
                (float) Math.min(1.0, 0.3 + slide * 0.3), 0.5f);
        }
        if (!slam && h.contactTicks == 1) {
            level.playSound(null, face.x, face.y, face.z, surface.getSoundType().getHitSound(), net.minecraft.sounds.SoundSource.BLOCKS, 1.2f, 0.5f);
        }
        // Surface grind effect: block id and speed packed into one float.
        if (!surface.isAir() && (slide > 0.05 || h.contactTicks == 1 || broken > 0 || h.contactTicks % 4 == 0)) {
            float sp = (float) Math.min(3.75, slide + approach);
            net.mcreator.u.fx.SkillFx.play(level, (byte) 118,
                face, tan.lengthSqr() > 1e-6 ? tan : into,
                net.minecraft.world.level.block.Block.getId(surface) * 16f + Math.round(sp * 4f) / 1f, held.getId());
        }
    }

    // Material rule: soft/fragile breaks outright; harder blocks break on a
    // strong enough impact or crack across contact time. Unbreakable,
    // block-entity and fluid blocks are never touched.
    private static boolean breakable(ServerLevel level, Player player, BlockPos bp,
            BlockState st, double impact, long now) {
        if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty()
                || !level.mayInteract(player, bp)) return false;
        float hard = st.getDestroySpeed(level, bp);
        if (hard < 0) return false;
        boolean fragile = st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS)
            || st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES)
            || st.is(net.minecraft.tags.BlockTags.LEAVES)
            || st.is(net.minecraft.tags.BlockTags.ICE)
            || hard <= 0.3f;
        if (fragile && impact > 0.04) return true;
        // && binds tighter than ||, so each hardness band has its own impact threshold. Impact
        // above 0.5 breaks blocks up to hardness 0.8, above 1.4 up to 2.0, and above 2.4 up to
        // 3.5.
        if (hard <= 0.8f && impact > 0.5 || hard <= 2.0f && impact > 1.4
            || hard <= 3.5f && impact > 2.4) return true;
        // Compression crack: strong impacts add several stages at once, light
        // contact adds one stage every fourth tick. A fully cracked block
        // breaks if its hardness allows.
        long[] c = CRACKS.computeIfAbsent(bp, k -> new long[]{ -1, now });
        int add = impact > 0.1 ? (int) Math.max(1, Math.round(impact * 3.0)) : (now % 4 == 0 ? 1 : 0);
        if (add > 0) {
            // The stored stage stops at 10 while the decal stops at 9, the last crack stage. A
            // block harder than 3.5 can reach 10 but never breaks; it keeps showing stage 9. c[1]
            // records the last touch for the purge in onServerTick.
            c[0] = Math.min(10, c[0] + add); c[1] = now;
            if (c[0] >= 10 && hard <= 3.5f) { CRACKS.remove(bp); return true; }
            level.destroyBlockProgress(crackId(bp), bp, (int) Math.min(9, c[0]));
        }
        return false;
    }

    // Per-block progress id in negative space, derived from the position, so
    // it stays apart from entity-id based break progress.
    private static int crackId(BlockPos bp) {
        // Keeps the low 30 bits of the position hash, which mixes X, Y and Z so nearby blocks
        // differ, and offsets them below -1000, so every id
        // lies between -1000 and -1073742823 and never meets a non-negative entity id. The same
        // position always gives the same id, which is what lets the decal set in breakable be
        // cleared here.
        return -1000 - (bp.hashCode() & 0x3FFFFFFF);
    }

    // The entity the player is holding right now; null if not holding.
    public static net.minecraft.world.entity.LivingEntity heldBy(Player player) {
        Hold h = HOLDS.get(player.getUUID());
        return h != null && h.level.getEntity(h.heldId) instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive() ? le : null;
    }

    // Lets go of the held entity without carrying over the holder's motion.
    public static void releaseForPunch(Player player) {
        Hold h = HOLDS.remove(player.getUUID());
        if (h == null) return;
        h.vel = Vec3.ZERO;
        release(h, false);
    }

    private static void release(Hold h, boolean byPlayer) {
        Entity e = h.level.getEntity(h.heldId);
        if (e instanceof net.minecraft.world.entity.LivingEntity held) {
            if (held instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(h.hadNoAi);
            held.setNoGravity(h.hadNoGravity);
            // The throw speed is capped at 3 blocks per tick, with a small upward lift. hurtMarked
            // makes the server send the new motion to clients.
            Vec3 v = h.vel.lengthSqr() > 9 ? h.vel.normalize().scale(3.0) : h.vel;
            held.setDeltaMovement(v.add(0, 0.05, 0));
            held.hurtMarked = true;
            held.fallDistance = 0;
            net.mcreator.u.fx.SkillFx.broadcastState(held, (byte) 116, -1f);
            if (byPlayer) h.level.playSound(null, held.getX(), held.getY() + 1.0, held.getZ(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.8f);
        } else {
            // Target gone → tell clients the holder's hold has ended.
            Player player = h.level.getPlayerByUUID(h.owner);
            if (player != null) net.mcreator.u.fx.SkillFx.broadcastState(player, (byte) 117, 0f);
        }
    }

    // Mid-hold joins: re-push the existing hold layer to a fresh watcher.
    @SubscribeEvent
    public static void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        for (Hold h : HOLDS.values())
            if (h.heldId == event.getTarget().getId() && h.level == event.getTarget().level())
                net.mcreator.u.fx.SkillFx.stateTo(viewer, event.getTarget(), (byte) 116, holdCode(h));
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        AIM.remove(event.getEntity().getUUID());
        AIM_TICK.remove(event.getEntity().getUUID());
        Hold h = HOLDS.remove(event.getEntity().getUUID());
        if (h != null) release(h, false);
        REACHES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Release every held target so no NoAi/NoGravity entity is saved in
        // its held state.
        for (Hold h : HOLDS.values()) release(h, false);
        HOLDS.clear(); REACHES.clear(); CRACKS.clear(); LAST.clear();
    }

    @SubscribeEvent
    public static void onChangeDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Switching worlds while holding: drop the catch cleanly (restored
        // NoAi/NoGravity, tracker informed) instead of keeping a stale hold.
        Hold h = HOLDS.remove(event.getEntity().getUUID());
        if (h != null) release(h, false);
    }

    // Drain: let go of the held body (NoAi/NoGravity restored) and drop a pending reach.
    public static void interrupt(Player player) {
        Hold h = HOLDS.remove(player.getUUID());
        if (h != null) release(h, false);
        REACHES.remove(player.getUUID());
    }
}

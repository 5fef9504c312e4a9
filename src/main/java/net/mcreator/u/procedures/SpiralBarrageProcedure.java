/*
 * Runs a timed punch barrage on the server tick. togglePassive checks the player, stores a
 * BarrageState under the player's UUID in USES, holds movement through LuminexSkillMovement and
 * sets Solarion move 23. Each server tick raises the state's age and calls tick: ages 1 to 50
 * throw a punch on every even age, the finish lands once at age 55, and the use ends at age 67,
 * when the hold is released and the move reset to 0. Logout or server stop also removes the entry,
 * as does a player who is gone, dead or on another level.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Solarion ultimate 1 (Spiral Barrage): a barrage of punches every 2 ticks that daze and
 * build spirit, then one finishing blow whose damage and blast grow with the spirit spent.
 * Movement is held through LuminexSkillMovement while it runs.
 */
public class SpiralBarrageProcedure {

    public static final String SLOT = "ULTI_1";
    public static final int COOLDOWN = 1000;

    /** Ticks of barrage before the finish. */
    public static final int BARRAGE = 50;

    /** 10 punches/s. */
    public static final int EVERY = 2;

    /**
     * Ticks after the barrage before the finish lands (age 55); RECOVER adds the ticks after that
     * before the use ends (age 67).
     */
    public static final int FINISH_WIND = 5;
    public static final int RECOVER = 12;

    /**
     * REACH and DOT are passed to SolarionCore.inArc to pick punch targets; the finish widens this
     * to REACH + 1.0 with 0.5.
     */
    private static final double REACH = 3.8;
    private static final double DOT = 0.55;
    /**
     * Horizontal speed set on a punch tick while closing on a target more than 2.4 blocks away.
     */
    private static final double CHASE = 0.22;

// ---- damage ----
    private static final float PUNCH_DMG = 2.2F;
    private static final float FINISH_DMG = 16.0F;
    /**
     * Extra finish damage per spirit point spent: 3 spirit gives 16 + 2 * 3 = 22.
     */
    private static final float PER_SPIRIT = 2.0F;

    private static final String MOVE_KEY = "solarion_barrage";

    private static final class BarrageState {

        ServerLevel level;
        int age;
        int count;
        boolean finished;
        /**
         * Landed punches counted per entity id, which drives the daze level.
         */
        final Map<Integer, Integer> stacks = new HashMap<>();
    }

    /**
     * One barrage per player UUID; togglePassive refuses a second while an entry exists.
     */
    private static final Map<UUID, BarrageState> USES;

    static {
        NeoForge.EVENT_BUS.register(SpiralBarrageProcedure.class);
        USES = new HashMap<>();
    }

    public static void togglePassive(Entity entityIn) {
        if (!(entityIn instanceof Player _pl) || _pl.isSpectator() || !_pl.isAlive() || _pl.level().isClientSide())
            return;
        if (USES.containsKey(_pl.getUUID()))
            return;
        if (!SkillUse.allow(_pl, "SOLARION", SLOT))
            return;
        BarrageState b = new BarrageState();
        b.level = (ServerLevel) _pl.level();
        USES.put(_pl.getUUID(), b);
        // Every path that removes the entry while the player can be found releases this hold under
        // the same key.
        LuminexSkillMovement.hold(_pl, MOVE_KEY, 0.35, true);
        SolarionCore.move(_pl, 23, 0);
        b.level.playSound(null, _pl.getX(), _pl.getY() + 1, _pl.getZ(), SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 0.8f, 0.5f);
        b.level.playSound(null, _pl.getX(), _pl.getY() + 1, _pl.getZ(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    public static boolean busy(Player p) {
        return USES.containsKey(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (USES.isEmpty())
            return;
        Iterator<Map.Entry<UUID, BarrageState>> it = USES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BarrageState b = e.getValue();
            // Looked up through the server's player list rather than the level, so a player in
            // another dimension is still found and then ends the use by failing the level check.
            Player _player = b.level.getServer().getPlayerList().getPlayer(e.getKey());
            if (_player != null && _player.isAlive() && _player.level() == b.level) {
                // Age rises before tick, so the first call sees age 1.
                b.age++;
                if (tick(_player, b)) {
                    it.remove();
                    LuminexSkillMovement.release(_player, MOVE_KEY);
                    SolarionCore.move(_player, 0, 0);
                }
            } else {
                // The hold and the pose are released only if the player can still be found on the
                // server.
                it.remove();
                if (_player != null) {
                    LuminexSkillMovement.release(_player, MOVE_KEY);
                    SolarionCore.move(_player, 0, 0);
                }
            }
        }
    }

    private static boolean tick(Player player, BarrageState b) {
        Vec3 look = player.getLookAngle();
        if (b.age <= BARRAGE) {
            if (b.age % EVERY != 0)
                return false;
            b.count++;
            List<LivingEntity> hits = SolarionCore.inArc(player, REACH, DOT);
            boolean any = false;
            // Only the first three entries from inArc are punched.
            for (int i = 0; i < Math.min(3, hits.size()); i++) {
                LivingEntity t = hits.get(i);
                if (SolarionCore.hit(player, t, PUNCH_DMG, look, 0.08, 0, 0.35f)) {
                    any = true;
                    int n = b.stacks.merge(t.getId(), 1, Integer::sum);
                    // Daze strength rises by one for every three landed punches on that entity,
                    // capped at 6; the seventh landed punch gives 7 / 3 = 2.
                    SolarionCore.daze(player, t, 12, Math.min(6, n / 3));
                }
            }
            // Flame blast on every second punch.
            Vec3 eye = player.getEyePosition();
            if (b.count % 2 == 0)
                SolarionCore.blast(player, eye.add(look.scale(1)), look, 4.5, 0.5, 1.1, 0.6f, 4, 0.6);
            SolarionCore.pushCone(player, eye, look, 5.0, 0.18); // bodies in front get pushed
            // Every fourth punch sprays liquid ahead.
            if (b.count % 4 == 0)
                LiquidDisplace.spray(b.level, eye.add(look.scale(3)), look, 0.5);
            if (any) {
                // Spirit is added on every sixth punch only if that punch landed, so at most 4
                // points over 25 punches.
                if (b.count % 6 == 0)
                    SolarionCore.addSpirit(player, 1); // spirit only while punches land
                Vec3 at = player.getEyePosition().add(look.scale(2));
                b.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS,
                        0.6f, 1 + player.getRandom().nextFloat() * 0.4f);
            } else if (b.count % 3 == 0) {
                Vec3 at = player.getEyePosition().add(look.scale(1.5));
                b.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS,
                        0.4f, 1.6f);
            }
            // Step toward the nearest target ahead when it is out of reach.
            List<LivingEntity> near = SolarionCore.inArc(player, 6.3, 0.7);
            // Chases only on the ground, and only when the first entry of a wider arc (6.3, 0.7)
            // is more than 2.4 blocks away; vertical velocity is kept.
            if (!near.isEmpty() && near.get(0).distanceTo(player) > 2.4 && player.onGround()) {
                Vec3 to = near.get(0).position().subtract(player.position());
                Vec3 flat = new Vec3(to.x, 0, to.z).normalize().scale(CHASE);
                player.setDeltaMovement(flat.x, player.getDeltaMovement().y, flat.z);
                player.hurtMarked = true;
            }
            // The last barrage tick switches the move to 24 for the wind-up.
            if (b.age == BARRAGE)
                SolarionCore.move(player, 24, 0);
            return false;
        }
        int since = b.age - BARRAGE;
        // Ages 51 to 54 only wait; finished makes the finish fire once, at age 55, while ticks go
        // on.
        if (since >= FINISH_WIND && !b.finished) {
            b.finished = true;
            // The finish spends all stored spirit.
            int spent = SolarionCore.takeSpirit(player);
            boolean any = false;
            for (LivingEntity t : SolarionCore.inArc(player, REACH + 1.0, 0.5)) {
                if (SolarionCore.hit(player, t, FINISH_DMG + PER_SPIRIT * spent, look, 2.6, 0.5, 2.6f))
                    any = true;
                // Daze reaches every target in the arc, even those the hit call did not land on.
                SolarionCore.daze(player, t, 30, 3);
            }
            // Blast reach grows with spirit and stops short of the nearest wall.
            Vec3 eye = player.getEyePosition();
            Vec3 at = eye.add(look.scale(1.5));
            Vec3 wall = SolarionCore.wallImpact(player, eye, look, 7.0, 1.2 + 0.08 * spent);
            // Blast length is the wall distance minus 0.4 but at least 0.5, so a wall 3.0 blocks
            // away gives 2.6; with no wall found it is 8.0.
            double open = wall != null ? Math.max(0.5, wall.distanceTo(eye) - 0.4) : 8.0;
            SolarionCore.blast(player, eye.add(look.scale(1.0)), look, open, 0.8, 1.8, 1.5f, 40, 1.0);
            SolarionCore.pushCone(player, eye, look, 10.0, 1.1); // the burst shoves
            SolarionCore.hitFx(b.level, player, at.add(0, -0.2, 0), look, -3.0f); // finisher beat, even on a whiff
            b.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS,
                    1.2f, 0.6f);
            b.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    any ? 0.8f : 0.5f, 1.2f);
        }
        // Returns true at since 17 (age 67), and onServerTick then releases the hold and resets
        // the move.
        return since >= FINISH_WIND + RECOVER;
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Releases the hold only if an entry existed; the move is not reset here.
        if (USES.remove(event.getEntity().getUUID()) != null)
            LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every state without releasing holds or resetting moves.
        USES.clear();
    }
}

/*
 * Performs a backflip kick on the server: togglePassive launches the player backward and up,
 * records the flip end time in UNTIL, and schedules the kick plus repeated fall-distance resets
 * through BoltCore.later. The kick hits the nearest valid entity within REACH in a forward cone.
 * It then starts a thunder line that schedules itself every EVERY ticks, one strike per STEP,
 * following the ground height.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Flip backwards, then kick the nearest target in front and send a line of
 * thunder strikes forward from the feet.
 */
public class FlipKickProcedure {
	public static final String SLOT = "SKILL_5";
	public static final int COOLDOWN = 180;
	/**
	 * The busy window lasts 16 ticks from launch, and togglePassive refuses to start again inside
	 * it.
	 */
	public static final int FLIP = 16;
	public static final int KICK_AT = 4;
	/**
	 * Strikes land at 4, 8, 12, 16 and 20 blocks, 15 ticks apart.
	 */
	private static final int EVERY = 15;
	private static final double STEP = 4.0;
	private static final double MAX_DIST = 20.0;
	private static final double REACH = 3.6;
	private static final double PUSH = 2.7;
	private static final double LIFT = 0.75;
	/**
	 * Game time at which each player's flip ends.
	 */
	private static final Map<UUID, Long> UNTIL = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(FlipKickProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator()
				|| busy(p))
			return;
		if (!SkillUse.allow(p, "BOLTBINDER", "SKILL_5"))
			return;
		ServerLevel level = (ServerLevel) p.level();
		// Storm state is captured at launch and used for both kick damage and strikes.
		boolean storm = BoltCore.storm(p);
		Vec3 fwd = BoltCore.forward(p);
		// Pushes 0.38 backward from forward and 0.74 up.
		p.setDeltaMovement(fwd.scale(-0.38).add(0, 0.74, 0));
		p.hurtMarked = true;
		p.resetFallDistance();
		BoltCore.pose(p, KICK_AT, FLIP);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
				1.0F, 0.8F);
		UNTIL.put(p.getUUID(), level.getGameTime() + FLIP);
		BoltCore.later(level, KICK_AT, () -> kick(level, p, storm));
		// Resets fall distance on ticks 1, 3, … 35, covering the flip and 20 ticks after it.
		for (int i = 1; i <= FLIP + 20; i += 2)
			BoltCore.later(level, i, p::resetFallDistance);
	}

	private static void kick(ServerLevel level, Player p, boolean storm) {
		if (!p.isAlive())
			return;
		Vec3 fwd = BoltCore.forward(p);
		Vec3 c = p.position().add(0, 1, 0);
		LivingEntity target = null;
		// Starting at REACH squared keeps only targets closer than 3.6 blocks.
		double best = REACH * REACH;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(REACH),
				e -> BoltCore.valid(p, e))) {
			Vec3 off = BoltCore.chest(e).subtract(c);
			double d = off.lengthSqr();
			// The dot product above 0.2 limits targets to about 78 degrees from forward.
			if (d < best && off.normalize().dot(fwd) > 0.2) {
				best = d;
				target = e;
			}
		}
		if (target != null) {
			target.invulnerableTime = 0;
			target.hurt(level.damageSources().playerAttack(p), storm ? 8.0F : 6.0F);
			BoltCore.knock(target, fwd, PUSH, LIFT);
			level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
					SoundSource.PLAYERS, 1.4F, 0.6F);
			level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
					SoundSource.PLAYERS, 1.2F, 0.7F);
		}
		// thunder line along the kick: 4/8/12/16/20
		Vec3 start = new Vec3(p.getX(), p.getY(), p.getZ());
		line(level, p, start, fwd, storm, 1, start.y);
	}

	private static void line(ServerLevel level, Player p, Vec3 start, Vec3 fwd, boolean storm, int i,
			double lastY) {
		// The 0.001 tolerance lets the 20-block step through; step 6 at 24 stops the chain.
		double d = STEP * i;
		if (d > MAX_DIST + 0.001 || !p.isAlive())
			return;
		Vec3 q = start.add(fwd.scale(d));
		Vec3 g = BoltCore.ground(level, q.x, q.z, lastY);
		// stop when the ground jumps too far from the previous strike
		if (Math.abs(g.y - lastY) > 5)
			return;
		ThunderstrikeProcedure.strikeAt(p, g, null, storm, true, 1.0F, 0.9F, 0.0, null);
		// Each strike schedules the next, with start and fwd fixed at kick time.
		BoltCore.later(level, EVERY, () -> line(level, p, start, fwd, storm, i + 1, g.y));
	}

	public static boolean busy(Player p) {
		Long t = UNTIL.get(p.getUUID());
		return t != null && p.level().getGameTime() < t;
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		UNTIL.clear();
	}
}

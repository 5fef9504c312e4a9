/*
 * Raises a wall of roots ahead of the player or near the aimed point, holds it while the skill
 * input is held, then fires a forward burst. togglePassive places and grounds the wall, then hands
 * CamaraCore a Task whose tick drives the phases. From tick 8 on, guard removes foreign
 * projectiles in the wall's slab and shoves foes forward. Release, or reaching COOLDOWN ticks,
 * switches the wall state, burst hits foes 5 ticks later, and the task ends 19 ticks after
 * release. stop restores hold, pose and wall state when the owner dies.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Tkaná stena (SKILL_2): stena pred hráčom zastavuje projektily a odtláča nepriateľov,
// po uvoľnení zasiahne nepriateľov pred sebou.
public class WovenWallProcedure {
	public static final String SLOT = "SKILL_2";
	/**
	 * Also the longest hold: at t = 160 the wall releases even if still held.
	 */
	public static final int COOLDOWN = 160;

	// ===== LADENIE =====
	public static final double DIST = 2.4; // stred steny vpredu od kuzelnika
	public static final double RANGE = 26.0; // kam maximalne stredom pod kurzorom
	public static final float BURST_DAMAGE = 7.0F;
	public static final double BURST_DEPTH = 5.5; // dosah zasahu pred stenou
	public static final double BURST_KNOCK = 1.6;
	public static final double BURST_LIFT = 0.45;

	public static boolean busy(Player p) {
		return CamaraCore.busy(p, SLOT);
	}

	public static void togglePassive(Entity entity) {
		if (!(entity instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator())
			return;
		if (busy(p) || !SkillUse.allow(p, "CAMARA", SLOT))
			return;
		ServerLevel level = (ServerLevel) p.level();
		Vec3 face = CamaraCore.flat(p);
		// face turned a quarter in the horizontal plane, e.g. face (1,0,0) gives right (0,0,1),
		// used to measure sideways offsets.
		Vec3 right = new Vec3(-face.z, 0, face.x);
		// stred steny vpredu, alebo pri mieste zamierenia; posadeny na teren
		Vec3 c0 = p.position().add(face.scale(DIST));
		BoltCore.Aim aim = BoltCore.aim(p, RANGE, 0.3);
		if (aim != null) {
			// The aim point is pulled back 1.6 toward the player for an entity hit and 0.6
			// otherwise. It replaces the default only when farther than DIST horizontally, e.g. a
			// block hit 10 ahead gives 9.4 and is used.
			Vec3 hp = aim.point().subtract(face.scale(aim.entity() != null ? 1.6 : 0.6));
			if (hp.subtract(p.position()).horizontalDistance() > DIST)
				c0 = hp;
		}
		Vec3 center = BoltCore.ground(level, c0.x, c0.z, c0.y + 1);
		final int id = CamaraCore.grow(level, 2, center, face);
		CamaraCore.startHold(p);
		CamaraCore.pose(p, 2, 999);
		CamaraCore.sound(level, center, SoundEvents.ROOTED_DIRT_BREAK, 1.3F, 0.55F);
		CamaraCore.sound(level, center, SoundEvents.WARDEN_DIG, 0.7F, 1.4F);
		CamaraCore.start(p, SLOT, new CamaraCore.Task() {
			int t = 0;
			int released = -1;

			@Override
			public double charge() {
				// Before release it falls from 1 toward 0, e.g. t = 40 gives 0.75; after release
				// it reports -1.
				return released >= 0 ? -1 : 1.0 - Math.min(1.0, t / (double) COOLDOWN);
			}

			@Override
			public boolean tick() {
				t++;
				if (!CamaraCore.alive(p)) { stop(); return false; }
				if (released < 0) {
					if (t >= 8)
						guard();
					// Even a quick tap keeps the wall guarding until tick 8, the earliest tick
					// release can happen.
					if (t >= 8 && (!CamaraCore.held(p) || t >= COOLDOWN)) {
						released = t;
						CamaraCore.endHold(p);
						CamaraCore.state(level, id, center, face, 1);
						CamaraCore.pose(p, 3, 12);
						CamaraCore.sound(level, center, SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.7F);
					}
					return true;
				}
				// Ticks since release: the burst fires at 5 and the task ends at 19.
				int a = t - released;
				if (a == 5)
					burst();
				if (a >= 19) {
					CamaraCore.state(level, id, center, face, 0);
					return false;
				}
				return true;
			}

			// steny stoja vpredu: vystrelene projektily o ne dopadnu + odpudzuju
			private void guard() {
				// Spans 4.2 to each side horizontally and from 0.5 below center to 4.1 above.
				AABB box = new AABB(center, center).inflate(4.2, 0.0, 4.2).expandTowards(0.0, 4.6, 0.0)
						.move(0.0, -0.5, 0.0);
				for (Projectile pr : level.getEntitiesOfClass(Projectile.class, box)) {
					if (pr.getOwner() == p)
						continue;
					Vec3 rel = pr.position().subtract(center);
					double along = rel.dot(face), side = rel.dot(right);
					// A thin slab about the wall plane: within 1.1 along face, 2.7 sideways, and
					// -0.5 to 3.9 in height; the player's own projectiles pass.
					if (Math.abs(along) < 1.1 && Math.abs(side) < 2.7 && rel.y > -0.5 && rel.y < 3.9) {
						CamaraCore.hitFx(level, pr.position(), pr.getDeltaMovement(), 0.6F);
						CamaraCore.sound(level, pr.position(), SoundEvents.MANGROVE_ROOTS_HIT, 1.0F, 0.8F);
						pr.discard();
					}
				}
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, CamaraCore.foe(p))) {
					Vec3 rel = e.position().subtract(center);
					double along = rel.dot(face), side = rel.dot(right);
					if (along > -0.9 && along < 1.0 && Math.abs(side) < 3.1 && rel.y < 3.6) {
						Vec3 v = e.getDeltaMovement();
						// Foes in the slab are driven forward at 0.55 with at least 0.15 upward;
						// hurtMarked makes the new velocity go to clients.
						e.setDeltaMovement(face.x * 0.55, Math.max(v.y, 0.15), face.z * 0.55);
						e.hurtMarked = true;
					}
				}
			}

			// po uvolneni: zasah nepriatelov pred stenou
			private void burst() {
				CamaraCore.sound(level, center, SoundEvents.EVOKER_FANGS_ATTACK, 1.4F, 0.6F);
				AABB box = new AABB(center, center).inflate(8.5, 0, 8.5).expandTowards(0, 5.1, 0).move(0, -1, 0);
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, CamaraCore.foe(p))) {
					Vec3 rel = e.position().subtract(center);
					double along = rel.dot(face), side = rel.dot(right);
					// The burst reaches from 0.8 behind the wall to BURST_DEPTH ahead and 3.2 to
					// each side.
					if (along > -0.8 && along < BURST_DEPTH && Math.abs(side) < 3.2 && rel.y < 4.6) {
						CamaraCore.hit(p, e, BURST_DAMAGE, face, BURST_KNOCK, BURST_LIFT, 40);
						CamaraCore.hitFx(level, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), face, 1.0F);
					}
				}
			}

			@Override
			public void stop() {
				CamaraCore.endHold(p);
				CamaraCore.state(level, id, center, face, 0);
				CamaraCore.pose(p, 0, 0);
			}
		});
	}
}

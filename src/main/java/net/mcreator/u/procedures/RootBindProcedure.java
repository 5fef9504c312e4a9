/*
 * Grows a ring of roots at an aim point and runs a CamaraCore task each tick that catches foes
 * inside it. Foes are either held in place, or, if the caster was sneaking when casting, dragged
 * horizontally toward the caster, and all caught foes take periodic damage. togglePassive picks
 * the anchor point and face normal and starts the task. onSurface replaces the usual area test
 * when the anchor sits on a face that does not point up.
 */
package net.mcreator.u.procedures;

import java.util.List;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// ── 罗缚 (Root Bind) · CAMARA · SKILL_4 ──────────────────────────────────
//  轻按：在瞄准点（地面或命中的面上）长出一圈根，抓住范围内的敌人并定住，
//  期间周期性造成伤害。
//  潜行（按住）：先同样抓住敌人，之后把他们水平拉向施术者。
public class RootBindProcedure {
	public static final String SLOT = "SKILL_4";
	public static final int COOLDOWN = 200;
	/**
	 * RANGE is the aim distance, R the catch radius, and PULL_SPEED the horizontal speed per tick
	 * while pulling.
	 */
	public static final double RANGE = 30, R = 4.5, PULL_SPEED = 0.62;
	public static final float TICK_DAMAGE = 1.5F;

	/** 贴在非朝上的面上时：按面的法线筛选半径 R 的平面区域内的敌人。 */
	static List<LivingEntity> onSurface(Player p, ServerLevel level, Vec3 at, Vec3 n) {
		java.util.List<LivingEntity> out = new java.util.ArrayList<>();
		// Candidates come from a cube of half-size R+3 around the anchor, filtered by
		// CamaraCore.foe. Each is then split into a distance along the normal and an offset within
		// the face's plane.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new net.minecraft.world.phys.AABB(at, at).inflate(R + 3), CamaraCore.foe(p))) {
			Vec3 rel = e.getBoundingBox().getCenter().subtract(at);
			double along = rel.dot(n); // 沿面法线方向上的距离, -0.6 容许脚底紧贴
			Vec3 inPlane = rel.subtract(n.scale(along));
			// A foe 0.6 wide counts up to 4.5+0.3=4.8 blocks from the anchor within the plane.
			if (along > -0.6 && along < 3.0 + e.getBbHeight() * 0.5
					&& inPlane.length() < R + e.getBbWidth() * 0.5) out.add(e);
		}
		return out;
	}

	public static boolean busy(Player p) {return CamaraCore.busy(p, SLOT);}

	public static void togglePassive(Entity entity) {
		if (entity instanceof Player p && !(p.level().isClientSide()) && p.isAlive() && !p.isSpectator()) {
			if (busy(p) || !SkillUse.allow(p, "CAMARA", SLOT)) return;
			ServerLevel level = (ServerLevel) p.level();
			// Sneaking is read only once, at cast time, and fixes the mode for the whole task.
			boolean pull = p.isShiftKeyDown();
			BoltCore.Aim aim = BoltCore.aim(p, RANGE, 0.5);
			net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
			Vec3 at;
			// A wall or ceiling face is used only when the aim hits a block rather than an entity;
			// otherwise the face stays UP and the anchor comes from CamaraCore.aimPoint.
			if (aim != null && aim.entity() == null && aim.block() != null && aim.block().getDirection() != net.minecraft.core.Direction.UP) {
				face = aim.block().getDirection();
				at = aim.block().getLocation(); // 命中的面上的点
			} else at = CamaraCore.aimPoint(p, RANGE, 0.5, 10, null);
			Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
			boolean surface = face != net.minecraft.core.Direction.UP;
			// A side face encodes into the type, for example NORTH (3D data value 2) gives
			// 4+100*3=304, while ground use stays 4.
			int type = surface ? 4 + 100 * (face.get3DDataValue() + 1) : 4;
			int id = CamaraCore.grow(level, type, at, new Vec3(R, pull ? 1 : 0, 0));
			CamaraCore.pose(p, 5, 20);
			p.swing(InteractionHand.MAIN_HAND, true);
			CamaraCore.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 1.4F, 0.5F);
			CamaraCore.sound(level, at, SoundEvents.WARDEN_DIG, 0.9F, 1.2F);
			int endT = pull ? 50 : 106; // 拉 ~2.5s ; 定 ~5s
			CamaraCore.start(p, SLOT, new CamaraCore.Task() {
				int t;
				final java.util.List<LivingEntity> caught = new java.util.ArrayList<>();
				@Override public boolean tick() {
					t++;
					// Ending resets the root state to 0 before returning false, the same as
					// stop().
					if (t >= endT || !CamaraCore.alive(p)) {CamaraCore.state(level, id, at, Vec3.ZERO, 0); return false;}
					if (t < 6) return true;
					// In pull mode foes are caught only during ticks 6 to 25; from tick 26 on no
					// new foes are added and the caught ones are dragged.
					boolean pulling = pull && t >= 26;
					if (!pulling) for (LivingEntity e : surface ? onSurface(p, level, at, n)
							: CamaraCore.around(p, at, R, 1.5, 3)) {
						// At most 24 foes are caught, and each one's index in the list becomes its
						// link slot.
						if (!caught.contains(e) && caught.size() < 24) {
							caught.add(e);
							CamaraCore.link(level, id, e, caught.size() - 1);
							CamaraCore.sound(level, e.position(), SoundEvents.MANGROVE_ROOTS_PLACE, 1, 0.7F);
						}
					}
					if (pull && t == 26) {
						CamaraCore.state(level, id, p.position(), Vec3.ZERO, 4);
						CamaraCore.pose(p, 6, 24);
						CamaraCore.sound(level, at, SoundEvents.WARDEN_ATTACK_IMPACT, 1, 0.6F);
					}
					caught.removeIf(e -> !e.isAlive() || e.isRemoved());
					for (LivingEntity e : caught) {
						if (pulling) { // 拉：水平朝施术者
							Vec3 to = p.position().subtract(e.position());
							Vec3 h = new Vec3(to.x, 0, to.z);
							// Within 2 blocks horizontally a foe's horizontal motion is zeroed;
							// while being dragged, its vertical speed is kept at 0.05 or more.
							if (h.length() > 2) {
								Vec3 v = h.normalize().scale(PULL_SPEED);
								e.setDeltaMovement(v.x, Math.max(e.getDeltaMovement().y, 0.05), v.z);
							} else e.setDeltaMovement(0, e.getDeltaMovement().y, 0);
							e.hurtMarked = true;
							e.fallDistance = 0;
						} else CamaraCore.root(e);
						// Damage falls where (t-6)%20==10, at t=16, 36, 56 and so on: 5 hits in
						// hold mode (t<106) and 2 in pull mode (t<50).
						if ((t - 6) % 20 == 10) CamaraCore.hit(p, e, TICK_DAMAGE, Vec3.ZERO, 0, 0, 20);
					}
					return true;
				}
				@Override public void stop() {CamaraCore.state(level, id, at, Vec3.ZERO, 0);}
			});
		}
	}
}

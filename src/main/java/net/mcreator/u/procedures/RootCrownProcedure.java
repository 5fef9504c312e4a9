/*
 * Grows a root crown behind the caster and runs a CamaraCore task whose tick counter t drives
 * timed stages. There is an effect at 12, the target lock at 46, slowness on every tick from 47 to
 * 79, a crown state at 76, damage plus strong slowness at 80, and retraction at 100, and the task
 * ends at 128. lock fills targets once, and the strike at 80 reuses that list; charge reports
 * progress until the strike.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// ── 根冠 (Root Crown) · CAMARA · ULTI_1 ──────────────────────────────────
//  在施术者身后长出根冠。约 2.3 秒时锁定视线内最近的至多 12 个敌人并减速，
//  4 秒时对他们一起造成伤害并施加强减速。
public class RootCrownProcedure {
	public static final String SLOT = "ULTI_1";
	public static final int COOLDOWN = 900, MAX_TARGETS = 12;
	public static final double RANGE = 34, BEHIND = 2.6;
	public static final float DAMAGE = 14;

	public static boolean busy(Player p) {return CamaraCore.busy(p, SLOT);}

	public static void togglePassive(Entity entity) {
		if (entity instanceof Player p && !p.level().isClientSide() && p.isAlive() && !p.isSpectator()) {
			if (busy(p) || !SkillUse.allow(p, "CAMARA", SLOT)) return;
			ServerLevel level = (ServerLevel) p.level();
			Vec3 face = CamaraCore.flat(p); // 水平朝向
			// 根冠在施术者身后 2.6 格处，贴地
			Vec3 b0 = p.position().subtract(face.scale(BEHIND));
			// The base height comes from BoltCore.ground at the point behind the caster, given the
			// caster's y plus 1.
			Vec3 base = BoltCore.ground(level, b0.x, b0.z, p.getY() + 1);
			int id = CamaraCore.grow(level, 7, base, face);
			CamaraCore.pose(p, 12, 44);
			CamaraCore.sound(level, base, SoundEvents.WARDEN_EMERGE, 1.6F, 0.8F);
			CamaraCore.sound(level, base, SoundEvents.ROOTED_DIRT_BREAK, 1.5F, 0.5F);
			CamaraCore.start(p, SLOT, new CamaraCore.Task() {
				int t;
				final java.util.List<LivingEntity> targets = new java.util.ArrayList<>();
				// Progress is t/80, so t=40 reports 0.5; from t=80 on it reports -1.
				@Override public double charge() {return t >= 80 ? -1 : t / 80.0;}
				@Override public boolean tick() {
					t++;
					if (t == 12) CamaraCore.hitFx(level, base, new Vec3(0, 1, 0), 2); // ▸1
					if (t == 46) { // ▸2：锁定目标
						lock();
						CamaraCore.state(level, id, base, face, 5);
						CamaraCore.pose(p, 11, 54);
						CamaraCore.sound(level, base, SoundEvents.WARDEN_ROAR, 1.8F, 0.85F);
					}
					// The 5-tick slowness is reapplied every tick, so it lasts until shortly after
					// the strike.
					if (t > 46 && t < 80) for (LivingEntity e : targets)
						if (e.isAlive()) e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 1, false, false, false));
					if (t == 76) { // ▸3 起冠
						CamaraCore.state(level, id, base, face, 6);
						CamaraCore.sound(level, base, SoundEvents.MANGROVE_ROOTS_BREAK, 2, 0.5F);
					}
					if (t == 80)
						for (LivingEntity e : targets) {
							// Targets that are dead, removed, or more than 52 blocks from the base
							// (compared as squared distances) are skipped.
							if (!e.isAlive() || e.isRemoved() || e.distanceToSqr(base) > 52 * 52) continue;
							CamaraCore.hit(p, e, DAMAGE, Vec3.ZERO, 0, -0.3, 60);
							// Strong slowness: 30 ticks at amplifier 4.
							e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 4, false, false, false));
							CamaraCore.hitFx(level, e.position().add(0, e.getBbHeight(), 0), new Vec3(0, -1, 0), 1.4F);
							CamaraCore.sound(level, e.position(), SoundEvents.EVOKER_FANGS_ATTACK, 1.2F, 0.6F);
						}
					if (t == 100) {
						CamaraCore.state(level, id, base, face, 0);
						CamaraCore.sound(level, base, SoundEvents.WARDEN_DIG, 1.4F, 0.8F);
					}
					// Returns false at t=128, which ends the task.
					return t < 128;
				}
				private void lock() {
					Vec3 eye = p.getEyePosition();
					java.util.List<LivingEntity> all = level.getEntitiesOfClass(LivingEntity.class,
							new net.minecraft.world.phys.AABB(eye, eye).inflate(RANGE), CamaraCore.foe(p));
					// Sorting nearest first means the cap of 12 keeps the closest qualifying foes.
					all.sort((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)));
					for (LivingEntity e : all) {
						if (targets.size() >= MAX_TARGETS) break;
						// The query box is a cube, so this distance check trims it to a sphere;
						// foes for which CamaraCore.clear fails from the eye to their box centre
						// are skipped.
						if (e.distanceTo(p) > RANGE || !CamaraCore.clear(p, eye, e.getBoundingBox().getCenter())) continue;
						CamaraCore.link(level, id, e, targets.size());
						targets.add(e);
					}
				}
				// An early stop resets the crown to state 0, as the t=100 step does.
				@Override public void stop() {CamaraCore.state(level, id, base, face, 0);}
			});
		}
	}
}

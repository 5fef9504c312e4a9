/*
 * Registers the character's ten skill keys with SkillUse under one ID. Each entry gives a
 * cooldown, a residual window of 0, the procedure's engaged, blocking and on predicates, and a HUD
 * charge reader. It then gives ULTI_2 stacks and lets SKILL_1 and SKILL_2 follow each other.
 */
package net.mcreator.u.skill;

import net.mcreator.u.procedures.BackdraftProcedure;
import net.mcreator.u.procedures.CinderCometProcedure;
import net.mcreator.u.procedures.DoomsunProcedure;
import net.mcreator.u.procedures.FlameFormProcedure;
import net.mcreator.u.procedures.FlameVortexProcedure;
import net.mcreator.u.procedures.HellfireRingProcedure;
import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.mcreator.u.procedures.KindleProcedure;
import net.mcreator.u.procedures.SearingLanceProcedure;
import net.mcreator.u.procedures.WildfireProcedure;

/**
 * 安娜塔西亚 技能注册（仅注册表，执行逻辑在各自 Procedure）。
 */
public final class AnastasiaSkills {

	/**
	 * Every registration, stack setting and compatibility pair below is filed under this key, so
	 * changing it moves all of them together.
	 */
	public static final String ID = "ANASTASIA";

	private AnastasiaSkills() {}

	public static void register() {
		// Argument order is: key, cooldown in ticks, residual ticks (0, so no lockout after the
		// skill ends), engaged, blocking, on, then the charge reader, where -1.0 means no charge
		// bar. Most keys pass one predicate for all three states.
		SkillUse.register(ID, "SKILL_1", 100, 0, InfernoTorrentProcedure::using, InfernoTorrentProcedure::using,
				InfernoTorrentProcedure::using, p -> -1.0);  // 炼狱之息
		SkillUse.register(ID, "SKILL_2", 60, 0, CinderCometProcedure::using, CinderCometProcedure::using,
				CinderCometProcedure::using, p -> -1.0);   // 余烬流星
		SkillUse.register(ID, "SKILL_3", 300, 0, SearingLanceProcedure::using, SearingLanceProcedure::using,
				SearingLanceProcedure::using, SearingLanceProcedure::hudCharge);   // 焚意贯穿
		SkillUse.register(ID, "SKILL_4", 300, 0, FlameVortexProcedure::using, FlameVortexProcedure::using,
				FlameVortexProcedure::using, FlameVortexProcedure::hudCharge);    // 烈焰涡旋
		SkillUse.register(ID, "SKILL_5", 400, 0, WildfireProcedure::using, WildfireProcedure::using,
				WildfireProcedure::using, p -> -1.0);    // 燎原
		// Engaged and on follow petOut while blocking follows using, so a pet that is out shows
		// the skill as active but only using locks other keys.
		SkillUse.register(ID, "SKILL_6", 400, 0, KindleProcedure::petOut, KindleProcedure::using,
				KindleProcedure::petOut, p -> -1.0);         // 星烬共鸣
		SkillUse.register(ID, "PASSIVE_1", 200, 0, BackdraftProcedure::using, BackdraftProcedure::using,
				BackdraftProcedure::using, p -> -1.0);    // 逆燃构装·回灌
		SkillUse.register(ID, "PASSIVE_2", 300, 0, FlameFormProcedure::using, FlameFormProcedure::transitioning,
				FlameFormProcedure::using, p -> -1.0); // 焚心：过渡期间才算 blocking
		// Like SKILL_3, SKILL_4 and ULTI_2, this key gives a real charge reading to the HUD
		// instead of -1.0.
		SkillUse.register(ID, "ULTI_1", 1200, 0, DoomsunProcedure::using, DoomsunProcedure::using,
				DoomsunProcedure::using, DoomsunProcedure::hudCharge);         // 星坠·末世
		SkillUse.register(ID, "ULTI_2", 900, 0, HellfireRingProcedure::using, HellfireRingProcedure::using,
				HellfireRingProcedure::using, HellfireRingProcedure::hudCharge);
		SkillUse.stacks(ID, "ULTI_2", 3); // 3 层库存，每层按 cooldown 再生
		SkillUse.compatible(ID, "SKILL_1", "SKILL_2"); // 炼狱吐息 ↔ 余烬流星 可切换接续
	}
}

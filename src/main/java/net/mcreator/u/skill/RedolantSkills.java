package net.mcreator.u.skill;

import net.mcreator.u.procedures.BreakingNewsProcedure;
import net.mcreator.u.procedures.CollarProcedure;
import net.mcreator.u.procedures.DeadlineProcedure;
import net.mcreator.u.procedures.ExclusiveProcedure;
import net.mcreator.u.procedures.GroundPoundProcedure;
import net.mcreator.u.procedures.HeadlineProcedure;
import net.mcreator.u.procedures.LiftoffProcedure;
import net.mcreator.u.procedures.NewsflashProcedure;
import net.mcreator.u.procedures.ObituaryProcedure;
import net.mcreator.u.procedures.PressReleaseProcedure;

/**
 * 报章 技能注册（仅注册表，执行逻辑在各自 Procedure）。
 * 是否「禁止其它技能」只在此登记。
 */
public final class RedolantSkills {

	/**
	 * Must equal the player's ActiveCharacter string, since SkillUse looks DEFS up by that value.
	 */
	public static final String ID = "REDOLANTMAN";

	private RedolantSkills() {}

	/**
	 * recover > 0 keeps other keys blocked after engaged ends, and the cooldown counts from the
	 * end of recovery. SKILL_1 ending at tick T blocks until T+15 and is ready at T+75.
	 */
	public static void register() {
		// SKILL_1 话题：busy 期间禁他键，结束后 15t 残留窗口仍禁
		SkillUse.register(ID, "SKILL_1", 60, 15, HeadlineProcedure::busy, HeadlineProcedure::busy,
				HeadlineProcedure::busy, p -> -1.0);

		// SKILL_2 铁颈：项圈甩出或手持时算 engaged；甩出时禁他键，手持时显示生效
		SkillUse.register(ID, "SKILL_2", 80, p -> CollarProcedure.isReaching(p) || CollarProcedure.isHolding(p),
				CollarProcedure::isReaching, CollarProcedure::isHolding, p -> -1);

		// SKILL_3 快讯：busy 期间禁他键，结束后 12t 残留（BreakingNewsProcedure.busy）
		SkillUse.register(ID, "SKILL_3", 240, 12, BreakingNewsProcedure::busy, BreakingNewsProcedure::busy,
				BreakingNewsProcedure::busy, p -> -1.0);

		// SKILL_4 截稿：busy 期间禁他键，结束后 8t 残留（DeadlineProcedure.busy）
		SkillUse.register(ID, "SKILL_4", 200, 8, DeadlineProcedure::busy, DeadlineProcedure::busy,
				DeadlineProcedure::busy, p -> -1.0);

		// SKILL_5 地击：busy 期间禁他键，结束后 10t 残留（GroundPoundProcedure.busy）
		SkillUse.register(ID, "SKILL_5", 300, 10, GroundPoundProcedure::busy, GroundPoundProcedure::busy,
				GroundPoundProcedure::busy, p -> -1.0);

		// SKILL_6 定调：busy 期间禁他键，结束后 12t 残留（PressReleaseProcedure.busy）
		SkillUse.register(ID, "SKILL_6", 200, 12, PressReleaseProcedure::busy, PressReleaseProcedure::busy,
				PressReleaseProcedure::busy, p -> -1.0);

		// PASSIVE_1 简报：busy 期间禁他键，结束后 6t 残留
		SkillUse.register(ID, "PASSIVE_1", 60, 6, NewsflashProcedure::busy, NewsflashProcedure::busy,
				NewsflashProcedure::busy, p -> -1.0);

		// PASSIVE_2 离地：busy 期间禁他键，hudCharge 提供蓄力读数
		SkillUse.register(ID, "PASSIVE_2", 100, 20, LiftoffProcedure::busy, LiftoffProcedure::busy,
				LiftoffProcedure::busy, LiftoffProcedure::hudCharge);

		// ULTI_1 讣告：busy 或窗口打开期间算 engaged/生效，仅 busy 期间禁他键
		SkillUse.register(ID, "ULTI_1", 900, 10, p -> ObituaryProcedure.busy(p) || ObituaryProcedure.windowOpen(p),
				ObituaryProcedure::busy, p -> ObituaryProcedure.busy(p) || ObituaryProcedure.windowOpen(p), p -> -1.0);

		// ULTI_2 专栏：busy 或锁链窗口打开期间算 engaged/生效，仅 busy 期间禁他键
		SkillUse.register(ID, "ULTI_2", 1200, 8, p -> ExclusiveProcedure.busy(p) || ExclusiveProcedure.chainOpen(p),
				ExclusiveProcedure::busy, p -> ExclusiveProcedure.busy(p) || ExclusiveProcedure.chainOpen(p), p -> -1.0);
	}
}

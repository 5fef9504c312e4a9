/*
 * Declares Boltbinder's nine skill slots with SkillUse under the BOLTBINDER key, each with a
 * cooldown in ticks, no recovery window, and predicates read from the matching procedure. Eight
 * slots use one busy or active check as engaged, blocking and on, so any of them that is running
 * locks out every other Boltbinder skill. Live Wire is the exception, and three slots also feed a
 * HUD charge bar.
 */
package net.mcreator.u.skill;

import net.mcreator.u.procedures.FlipKickProcedure;
import net.mcreator.u.procedures.LiveWireProcedure;
import net.mcreator.u.procedures.OverchargeProcedure;
import net.mcreator.u.procedures.RedirectProcedure;
import net.mcreator.u.procedures.SkyfallProcedure;
import net.mcreator.u.procedures.SparkJabProcedure;
import net.mcreator.u.procedures.StormFieldProcedure;
import net.mcreator.u.procedures.StormSpinProcedure;
import net.mcreator.u.procedures.ThunderclapProcedure;
import net.mcreator.u.procedures.ThunderstrikeProcedure;

/** Registers Boltbinder's engage-gates. */
public final class BoltbinderSkills {
    public static final String ID = "BOLTBINDER";
    private BoltbinderSkills() {}

    /**
     * This must run before the tick can gate or stream these slots. DEFS keeps a LinkedHashMap per
     * character, so the registration order here fixes the order in which entries are iterated and
     * sent to the client.
     */
    public static void register() {
        /* Skills without a HUD charge report -1. */
        SkillUse.register(ID, "SKILL_1", 0, 0, p -> ThunderstrikeProcedure.active(p), p -> ThunderstrikeProcedure.active(p), p -> ThunderstrikeProcedure.active(p), p -> -1.0); // Thunderstrike (no cooldown)
        SkillUse.register(ID, "SKILL_2", 160, 0, p -> StormFieldProcedure.busy(p), p -> StormFieldProcedure.busy(p), p -> StormFieldProcedure.busy(p), p -> -1.0); // Storm Field
        SkillUse.register(ID, "SKILL_3", 180, 0, p -> RedirectProcedure.busy(p), p -> RedirectProcedure.busy(p), p -> RedirectProcedure.busy(p), p -> -1.0); // Redirect
        // hudCharge is read only while the skill is engaged, capped at 1 and sent as a percentage,
        // so 0.42 is shown as 42.
        SkillUse.register(ID, "SKILL_4", 160, 0, p -> StormSpinProcedure.busy(p), p -> StormSpinProcedure.busy(p), p -> StormSpinProcedure.busy(p), p -> StormSpinProcedure.hudCharge(p)); // Storm Spin (charge bar)
        SkillUse.register(ID, "SKILL_5", 180, 0, p -> FlipKickProcedure.busy(p), p -> FlipKickProcedure.busy(p), p -> FlipKickProcedure.busy(p), p -> -1.0); // Flip Kick
        SkillUse.register(ID, "SKILL_6", 260, 0, p -> ThunderclapProcedure.busy(p), p -> ThunderclapProcedure.busy(p), p -> ThunderclapProcedure.busy(p), p -> ThunderclapProcedure.hudCharge(p)); // Thunderclap (charge bar)
        // The cooldown starts on the tick the skill goes from engaged to disengaged. For example,
        // a player whose Overcharge ends at tick 5000 can use it again at tick 6200.
        SkillUse.register(ID, "ULTI_1", 1200, 0, p -> OverchargeProcedure.busy(p), p -> OverchargeProcedure.busy(p), p -> OverchargeProcedure.busy(p), p -> -1.0); // Overcharge

        /* Passives. */
        SkillUse.register(ID, "PASSIVE_1", 20, 0, p -> LiveWireProcedure.isOn(p), p -> false, p -> LiveWireProcedure.isOn(p), p -> -1.0); // Live Wire (never blocks)
        SkillUse.register(ID, "PASSIVE_2", 100, 0, p -> SparkJabProcedure.busy(p), p -> SparkJabProcedure.busy(p), p -> SparkJabProcedure.busy(p), p -> -1.0); // Spark Jab

        SkillUse.register(ID, "ULTI_2", 1300, 0, p -> SkyfallProcedure.busy(p), p -> SkyfallProcedure.busy(p), p -> SkyfallProcedure.busy(p), p -> SkyfallProcedure.hudCharge(p)); // Skyfall (charge bar)
    }
}

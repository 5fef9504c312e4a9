/*
 * Sets up Camara's shared core and the Cinder Wings event handlers, then declares ten skill slots
 * with SkillUse under the CAMARA key. No slot has a recovery window. Most slots use one busy check
 * as engaged, blocking and on, so any of them that is running locks out the others, while Cinder
 * Wings keeps engagement apart from its toggle state. The charge bars for Woven Wall,
 * Splinter-Rain and both ultimates come from CamaraCore.charge, keyed by slot id.
 */
package net.mcreator.u.skill;

import net.mcreator.u.procedures.AshForestProcedure;
import net.mcreator.u.procedures.BranchArmsProcedure;
import net.mcreator.u.procedures.CamaraCore;
import net.mcreator.u.procedures.CinderWingsProcedure;
import net.mcreator.u.procedures.RootBindProcedure;
import net.mcreator.u.procedures.RootCrownProcedure;
import net.mcreator.u.procedures.RootHookProcedure;
import net.mcreator.u.procedures.RootJavelinProcedure;
import net.mcreator.u.procedures.RootSpearProcedure;
import net.mcreator.u.procedures.SplinterRainProcedure;
import net.mcreator.u.procedures.WovenWallProcedure;
import net.neoforged.neoforge.common.NeoForge;

/** Registers Camara's engage-gates. PASSIVE_1 (Cinder Wings) is engaged and blocking while it is changing state,
 *  and reports its toggle state through {@code on}. */
public final class CamaraSkills {
    public static final String ID = "CAMARA";
    private CamaraSkills() {}

    public static void register() {
        CamaraCore.init();
        // Registering the class rather than an instance subscribes its static event handlers.
        NeoForge.EVENT_BUS.register(CinderWingsProcedure.class);
        // The 12-tick cooldown means Root-Hook is ready again 12 ticks after its busy check turns
        // false.
        SkillUse.register(ID, "PASSIVE_2", 12, p -> RootHookProcedure.busy(p),           // Root-Hook
            p -> RootHookProcedure.busy(p), p -> RootHookProcedure.busy(p), p -> -1.0);
        /* Cinder-wings: engaged/blocking while changing, ON state from the toggle itself. */
        SkillUse.register(ID, "PASSIVE_1", 40, p -> CinderWingsProcedure.changing(p),
            p -> CinderWingsProcedure.changing(p), p -> CinderWingsProcedure.on(p), p -> -1.0);
        // This short form gives the slot DEFAULT_COOLDOWN (100 ticks), uses the busy check as
        // engaged, blocking and on, and sets charge to -1, so no bar is shown.
        SkillUse.register(ID, "SKILL_1", p -> RootSpearProcedure.busy(p));               // Root-Spear
        // The slot string passed to CamaraCore.charge must match the registered id. The value is
        // read only while the skill is engaged and is shown as a percentage capped at 100.
        SkillUse.register(ID, "SKILL_2", 160, p -> WovenWallProcedure.busy(p),           // Woven Wall (charge bar)
            p -> WovenWallProcedure.busy(p), p -> WovenWallProcedure.busy(p), p -> CamaraCore.charge(p, "SKILL_2"));
        SkillUse.register(ID, "SKILL_3", 140, p -> RootJavelinProcedure.busy(p),         // Root-Javelin
            p -> RootJavelinProcedure.busy(p), p -> RootJavelinProcedure.busy(p), p -> -1.0);
        SkillUse.register(ID, "SKILL_4", 200, p -> RootBindProcedure.busy(p),            // Root-Bind
            p -> RootBindProcedure.busy(p), p -> RootBindProcedure.busy(p), p -> -1.0);
        SkillUse.register(ID, "SKILL_5", 160, p -> SplinterRainProcedure.busy(p),        // Splinter-Rain (charge bar)
            p -> SplinterRainProcedure.busy(p), p -> SplinterRainProcedure.busy(p), p -> CamaraCore.charge(p, "SKILL_5"));
        SkillUse.register(ID, "SKILL_6", 70, p -> BranchArmsProcedure.busy(p),           // Branch-Arms
            p -> BranchArmsProcedure.busy(p), p -> BranchArmsProcedure.busy(p), p -> -1.0);
        SkillUse.register(ID, "ULTI_1", 900, p -> RootCrownProcedure.busy(p),            // Root-Crown (charge bar)
            p -> RootCrownProcedure.busy(p), p -> RootCrownProcedure.busy(p), p -> CamaraCore.charge(p, "ULTI_1"));
        SkillUse.register(ID, "ULTI_2", 1000, p -> AshForestProcedure.busy(p),           // Ash-Forest (charge bar)
            p -> AshForestProcedure.busy(p), p -> AshForestProcedure.busy(p), p -> CamaraCore.charge(p, "ULTI_2"));
    }
}

/*
 * Reads the entity's currently triggered slot name and calls togglePassive on the matching Camara
 * skill procedure. The slot string is compared exactly against ten names in order: SKILL_1 to
 * SKILL_6, then PASSIVE_1 and PASSIVE_2, then ULTI_1 and ULTI_2. The first match wins, and any
 * other value triggers nothing.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

/**
 * <p>The Camara's manager: routes the triggered slot to its skill.</p>
 * <ul>
 * <li>SKILL_1 — ROOT SPEAR;</li>
 * <li>SKILL_2 — WOVEN WALL;</li>
 * <li>SKILL_3 — ROOT JAVELIN;</li>
 * <li>SKILL_4 — ROOT BIND;</li>
 * <li>SKILL_5 — SPLINTER RAIN;</li>
 * <li>SKILL_6 — BRANCH ARMS;</li>
 * <li>PASSIVE_1 / PASSIVE_2 — CINDER WINGS / ROOT HOOK;</li>
 * <li>ULTI_1 / ULTI_2 — ROOT CROWN / ASH FOREST.</li>
 * </ul>
 */
public class CamaraSkillManagerProcedure {

    public static void execute(Entity entity) {
        // A null entity is ignored before any variable is read.
        if (entity == null)
            return;
        // The variable is read again for each comparison, so a SKILL_6 trigger makes six reads and
        // six equals checks before it is dispatched.
        if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_1")) {
            RootSpearProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_2")) {
            WovenWallProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_3")) {
            RootJavelinProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_4")) {
            RootBindProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_5")) {
            SplinterRainProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("SKILL_6")) {
            BranchArmsProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("PASSIVE_1")) {
            // Passive slots go through the same togglePassive entry point as active skills.
            CinderWingsProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("PASSIVE_2")) {
            RootHookProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("ULTI_1")) {
            // Ultimate slots are checked last, only after every skill and passive name has failed
            // to match.
            RootCrownProcedure.togglePassive(entity);
        } else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill).equals("ULTI_2")) {
            AshForestProcedure.togglePassive(entity);
        }
    }
}

/*
 * Declares Heliosera's ten skill slots with SkillUse under the HELIOSERA key; none has a recovery
 * window, and only Prism Volley has a charge bar. Several slots give engaged and blocking
 * different checks. Such a skill can stay active while other skills still fire, and it locks them
 * out only during its busy or throwing phase. Its cooldown still starts only when active ends.
 */
package net.mcreator.u.skill;

import net.mcreator.u.procedures.PrismBladesProcedure;
import net.mcreator.u.procedures.PrismHornetProcedure;
import net.mcreator.u.procedures.PrismOrbProcedure;
import net.mcreator.u.procedures.PrismRainProcedure;
import net.mcreator.u.procedures.PrismScatterProcedure;
import net.mcreator.u.procedures.PrismShardProcedure;
import net.mcreator.u.procedures.PrismSwarmProcedure;
import net.mcreator.u.procedures.PrismVolleyProcedure;
import net.mcreator.u.procedures.PrismWebProcedure;
import net.mcreator.u.procedures.ZenithShardProcedure;

/** Registers Heliosera's engage-gates via SkillUse. PASSIVE_2 is a toggle that never blocks other skills. */
public final class HelioseraSkills {
    public static final String ID = "HELIOSERA";
    private HelioseraSkills() {}

    public static void register() {
        SkillUse.register(ID, "SKILL_1", 320, PrismShardProcedure::using, PrismShardProcedure::using, PrismShardProcedure::using, p -> -1);  // Prism-Shard
        // This marks SKILL_1 as gated with a maximum of 3 charges, so SkillUse neither spends
        // charges nor starts the 320-tick cooldown when the skill is released. allow refuses the
        // skill while stacks reports 0 or less, unless Shift is held, and the streamed cooldown
        // counts down to nextReady.
        SkillUse.gate(ID, "SKILL_1", 3, PrismShardProcedure::stacks, PrismShardProcedure::nextReady);                                        // …3 charges, availability computed by the procedure
        SkillUse.register(ID, "SKILL_2", 200, PrismVolleyProcedure::busy, PrismVolleyProcedure::busy, PrismVolleyProcedure::busy, PrismVolleyProcedure::hudCharge); // Prism Volley (charge bar)
        SkillUse.register(ID, "SKILL_3", 160, PrismScatterProcedure::busy, PrismScatterProcedure::busy, PrismScatterProcedure::busy, p -> -1);  // Prism-Scatter
        PrismOrbProcedure.init();
        // The orb locks out other skills only while it is being thrown, although the slot counts
        // as engaged for as long as active holds.
        SkillUse.register(ID, "SKILL_4", 200, PrismOrbProcedure::active, PrismOrbProcedure::throwing, PrismOrbProcedure::active, p -> -1);   // Prism-Orb
        SkillUse.register(ID, "SKILL_5", 300, PrismRainProcedure::busy, PrismRainProcedure::busy, PrismRainProcedure::busy, p -> -1);       // Prism-Rain
        SkillUse.register(ID, "ULTI_1", 900, ZenithShardProcedure::active, ZenithShardProcedure::busy, ZenithShardProcedure::active, p -> -1); // Zenith Shard
        SkillUse.register(ID, "PASSIVE_1", 40, PrismBladesProcedure::active, PrismBladesProcedure::busy, PrismBladesProcedure::active, p -> -1); // Prism-Blades
        SkillUse.register(ID, "ULTI_2", 1100, PrismSwarmProcedure::active, PrismSwarmProcedure::busy, PrismSwarmProcedure::active, p -> -1);   // Prism Swarm
        SkillUse.register(ID, "SKILL_6", 240, PrismHornetProcedure::active, PrismHornetProcedure::throwing, PrismHornetProcedure::active, p -> -1); // Prism-Hornet
        /* PASSIVE_2 is a toggle: engaged and ON while the web is up, never blocking. */
        SkillUse.register(ID, "PASSIVE_2", 20, PrismWebProcedure::isOn, p -> false, PrismWebProcedure::isOn, p -> -1);
    }
}

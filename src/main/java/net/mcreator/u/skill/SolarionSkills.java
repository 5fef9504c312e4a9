package net.mcreator.u.skill;

import net.mcreator.u.procedures.CounterStanceProcedure;
import net.mcreator.u.procedures.CycloneKickProcedure;
import net.mcreator.u.procedures.FocusProcedure;
import net.mcreator.u.procedures.MeteorDropProcedure;
import net.mcreator.u.procedures.RisingSpiralProcedure;
import net.mcreator.u.procedures.RushdownProcedure;
import net.mcreator.u.procedures.SolarCoreProcedure;
import net.mcreator.u.procedures.SpiralBarrageProcedure;
import net.mcreator.u.procedures.SpiralFistProcedure;
import net.mcreator.u.procedures.SpiritHandsProcedure;

/**
 * Central registration of every Solarion ability's {@link SkillUse}
 * metadata. Pure declaration, no logic.
 */
public final class SolarionSkills {
    /** Character key under which Solarion's skills are registered. */
    public static final String ID = "SOLARION";

    /**
     * Static registration holder; never instantiated.
     */
    private SolarionSkills() {
    }

    /**
     * Registers Solarion's abilities. Ids:
     * {@code PASSIVE_1}/{@code PASSIVE_2}, {@code SKILL_1}..{@code SKILL_6}, {@code ULTI_1}/{@code ULTI_2}.
     */
    public static void register() {
        // Passives — Spirit Hands and Focus.
        SkillUse.register(ID, "PASSIVE_1", 60, 0, SpiritHandsProcedure::engaged, SpiritHandsProcedure::busy, SpiritHandsProcedure::engaged, p -> -1.0);
        // Only PASSIVE_1 and ULTI_2 pass a different second predicate from the first and third.
        // The constant p -> -1.0 is used by every skill except SKILL_1 and ULTI_2, which supply
        // their own last-argument functions.
        SkillUse.register(ID, "PASSIVE_2", 300, 0, FocusProcedure::active, FocusProcedure::active, FocusProcedure::active, p -> -1.0);
        // Skill 1 — Spiral Fist.
        SkillUse.register(ID, "SKILL_1", 140, 0, SpiralFistProcedure::busy, SpiralFistProcedure::busy, SpiralFistProcedure::busy, p -> SpiralFistProcedure.hudCharge(p));
        // Skill 2 — Cyclone Kick.
        SkillUse.register(ID, "SKILL_2", 120, 0, CycloneKickProcedure::busy, CycloneKickProcedure::busy, CycloneKickProcedure::busy, p -> -1.0);
        // Skill 3 — Rushdown.
        SkillUse.register(ID, "SKILL_3", 200, 0, RushdownProcedure::busy, RushdownProcedure::busy, RushdownProcedure::busy, p -> -1.0);
        // Skill 4 — Counter Stance.
        SkillUse.register(ID, "SKILL_4", 160, 0, CounterStanceProcedure::busy, CounterStanceProcedure::busy, CounterStanceProcedure::busy, p -> -1.0);
        // Skill 5 — Rising Spiral.
        SkillUse.register(ID, "SKILL_5", 200, 0, RisingSpiralProcedure::busy, RisingSpiralProcedure::busy, RisingSpiralProcedure::busy, p -> -1.0);
        // Skill 6 — Meteor Drop.
        SkillUse.register(ID, "SKILL_6", 400, 0, MeteorDropProcedure::busy, MeteorDropProcedure::busy, MeteorDropProcedure::busy, p -> -1.0);
        // Ultimate 1 — Spiral Barrage.
        SkillUse.register(ID, "ULTI_1", 1000, 0, SpiralBarrageProcedure::busy, SpiralBarrageProcedure::busy, SpiralBarrageProcedure::busy, p -> -1.0);
        // Ultimate 2 — Solar Core.
        SkillUse.register(ID, "ULTI_2", 900, 0, SolarCoreProcedure::active, SolarCoreProcedure::busy, SolarCoreProcedure::active, SolarCoreProcedure::hud);
    }
}

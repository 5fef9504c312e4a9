package net.mcreator.u.solarion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.anastasia.SkillBench;
import net.mcreator.u.procedures.SolarionCore;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Solarion's ten skills, each pressed from its key on its own patch of floor, Focus first (it fills the gauge). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SolarionSkillsTest {
    static SkillBench b;
    static final String AURA = "vertices of u_spirit_aura_glow";

    @BeforeAll
    static void start() {
        b = new SkillBench("CrimsonSoul");
    }

    @BeforeEach
    void settle() {
        b.run("tick 40");
    }

    private static int spirit() {
        return SolarionCore.spirit(b.host.player);
    }

    @Test
    @Order(1)
    void focusHeldGathersSpirit() {
        b.at(0.5, 0.5, 0);
        b.bind("PASSIVE_2", 'C');
        b.run("tp 0.5 70 0.5");
        b.run("hold C");
        b.run("tick 30");
        assertTrue(b.state().contains("PASSIVE_2 running") && b.host.player.getY() > 69.5, "y " + b.host.player.getY());
        assertTrue(b.frame().contains(AURA));
        b.run("hold C off");
        b.run("tick 2");
        assertTrue(spirit() >= 3 && !b.host.player.isNoGravity(), "spirit " + spirit());
        assertTrue(b.state().contains("PASSIVE_2 cooldown"));
    }

    /** Held for the full wind-up (the client's hold beats keep it charging), let go: the full-power punch. */
    @Test
    @Order(2)
    void spiralFistChargedWhileHeld() {
        b.at(-18.5, -18.5, 0);
        Creeper c = b.creeper(-18.5, -15.5);
        b.bind("SKILL_1", 'X');
        b.run("hold X");
        b.run("tick 26");
        assertTrue(b.frame().contains(AURA));
        b.run("hold X off");
        b.run("tick 2");
        assertTrue(c.getHealth() < 5 && c.getDeltaMovement().z > 1, "health " + c.getHealth() + " motion " + c.getDeltaMovement());
        b.run("tick 12");
        assertTrue(b.state().contains("SKILL_1 cooldown"));
    }

    @Test
    @Order(3)
    void cycloneKickLiftsAndFlingsTheMob() {
        b.at(-6.5, -18.5, 0);
        Creeper c = b.creeper(-6.5, -17);
        b.bind("SKILL_2", 'C');
        int before = spirit();
        b.run("key C");
        b.run("tick 5");
        assertTrue(b.frame().contains(AURA));
        b.run("tick 7");
        assertTrue(c.getHealth() < 10 && c.getY() > 66, "health " + c.getHealth() + " y " + c.getY());
        assertTrue(spirit() > before || before == SolarionCore.MAX_SPIRIT);
        b.run("tick 10");
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    @Test
    @Order(4)
    void rushdownDashesToTheMobAndStrikes() {
        b.at(6.5, -18.5, 0);
        Creeper c = b.creeper(6.5, -11.5);
        b.bind("SKILL_3", 'V');
        b.run("key V");
        b.run("tick 6");
        assertTrue(b.host.player.getZ() > -15 && b.frame().contains(AURA), "z " + b.host.player.getZ());
        b.run("tick 24");
        assertTrue(c.getHealth() < 8 && c.getZ() > -9, "health " + c.getHealth() + " z " + c.getZ());
        b.run("tick 10");
        assertTrue(b.state().contains("SKILL_3 cooldown"));
    }

    /** The creeper's blow lands in the stance: cancelled, and the creeper is countered, thrown and dazed. */
    @Test
    @Order(5)
    void counterStanceTurnsTheBlowBack() {
        b.at(18.5, -18.5, 0);
        Creeper c = b.creeper(18.5, -17);
        b.bind("SKILL_4", 'G');
        float health = b.host.player.getHealth(); // less than full after Focus ended in the air
        b.run("key G");
        b.run("hitby " + c.getId());
        assertTrue(b.host.player.getHealth() == health);
        b.run("tick 2");
        assertTrue(c.getHealth() < 20 && c.getDeltaMovement().z > 0.5 && c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "health " + c.getHealth() + " motion " + c.getDeltaMovement());
        assertTrue(b.frame().contains(AURA));
        b.run("tick 14");
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    /** The uppercut throws the mob up; the second press leaps after it and the knee sends it away. */
    @Test
    @Order(6)
    void risingSpiralLaunchesThenLeapsAfter() {
        b.at(-18.5, -4.5, 0);
        Creeper c = b.creeper(-18.5, -2.5);
        b.bind("SKILL_5", 'Y');
        b.run("key Y");
        b.run("tick 5");
        assertTrue(c.getHealth() < 20 && c.getDeltaMovement().y > 0.5, "motion " + c.getDeltaMovement());
        b.run("key Y");
        b.run("tick 4");
        assertTrue(b.host.player.getY() > 67 && b.frame().contains(AURA), "y " + b.host.player.getY());
        assertTrue(c.getHealth() < 10 && c.getDeltaMovement().z > 1, "health " + c.getHealth() + " motion " + c.getDeltaMovement());
        b.run("tick 30");
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    /** The mob is grabbed and carried up (gravity off), then driven into the floor: it takes the slam, the floor craters. */
    @Test
    @Order(7)
    void meteorDropCarriesTheMobUpAndSlamsIt() {
        b.at(-6.5, -4.5, 0);
        Creeper c = b.creeper(-6.5, -2.5);
        b.bind("SKILL_6", 'R');
        b.run("key R");
        b.run("tick 20");
        assertTrue(c.isNoGravity() && c.getY() > 72 && b.host.player.getY() > 72, "y " + c.getY());
        assertTrue(b.frame().contains(AURA));
        b.run("tick 25");
        assertTrue(c.getHealth() < 20 && c.getY() < 65 && !c.isNoGravity(), "health " + c.getHealth() + " y " + c.getY());
        assertTrue(b.host.level.getBlockState(BlockPos.containing(c.getX(), 63, c.getZ())).isAir());
        b.run("tick 15");
        assertTrue(b.state().contains("SKILL_6 cooldown"));
    }

    /** Lit hands swallow the attack clicks into the combo: a jab, then the heavier cross. */
    @Test
    @Order(8)
    void spiritHandsTurnClicksIntoTheCombo() {
        b.at(6.5, -4.5, 0);
        Creeper c = b.creeper(6.5, -2.5);
        b.bind("PASSIVE_1", 'X');
        b.run("key X");
        b.run("tick 10");
        assertTrue(b.run("attack").contains("left-click cancelled"));
        b.run("tick 7");
        float one = c.getHealth();
        b.run("attack");
        b.run("tick 8");
        assertTrue(one < 20 && c.getHealth() < one - 5, "health " + one + " then " + c.getHealth());
        assertTrue(b.state().contains("PASSIVE_1 running on") && b.frame().contains(AURA));
        b.run("key X");
        b.run("tick 8");
        assertTrue(b.state().contains("PASSIVE_1 cooldown"));
    }

    /** Punches every other tick daze the mob; the finisher spends the whole gauge. */
    @Test
    @Order(9)
    void spiralBarrageDazesThenSpendsTheGauge() {
        b.at(18.5, -4.5, 0);
        Creeper c = b.creeper(18.5, -2.5);
        b.bind("ULTI_1", 'V');
        b.run("key V");
        b.run("tick 12");
        assertTrue(c.getHealth() < 20 && c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "health " + c.getHealth());
        assertTrue(b.frame().contains(AURA));
        b.run("tick 50");
        assertTrue(spirit() == 0 && c.getHealth() <= 0, "spirit " + spirit() + " health " + c.getHealth());
        b.run("tick 10");
        assertTrue(b.state().contains("ULTI_1 cooldown"));
    }

    /** Ignited: the buffs hold and the gauge reads full; a second press leaps at the mob ahead. */
    @Test
    @Order(10)
    void solarCoreIgnitesThenLeaps() {
        b.at(-18.5, 8.5, 0);
        b.creeper(-18.5, 18.5);
        b.bind("ULTI_2", 'G');
        b.run("key G");
        b.run("key w 10");
        assertEquals(8.5, b.host.player.getZ(), 0.01); // held in place while it ignites
        b.run("tick 4");
        assertTrue(b.host.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue() > 0.1 && spirit() == SolarionCore.MAX_SPIRIT);
        assertTrue(b.frame().contains(AURA) && b.state().contains("ULTI_2 running"));
        b.run("key G");
        b.run("tick 8");
        assertTrue(b.host.player.getZ() > 15, "z " + b.host.player.getZ());
        b.run("tick 400");
        assertFalse(b.host.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue() > 0.1);
        assertTrue(b.state().contains("ULTI_2 cooldown"));
    }

    /** Holding the right strafe key during the dash (hold codes 73/74 to the server) bends it to the right (-x). */
    @Test
    @Order(11)
    void rushdownSteersWithTheStrafeKeys() {
        b.at(18.5, 8.5, 0);
        b.bind("SKILL_3", 'V');
        b.run("tick 200");
        b.run("hold d");
        b.run("key V");
        b.run("tick 10");
        b.run("hold d off");
        assertTrue(b.host.player.getX() < 16, "x " + b.host.player.getX());
    }

    /** Cast in the air the kick hovers, dives and slams: the mob under the landing is hit and dazed. */
    @Test
    @Order(12)
    void cycloneKickInTheAirDivesAndSlams() {
        b.at(6.5, 8.5, 0);
        Creeper c = b.creeper(6.5, 10);
        b.bind("SKILL_2", 'C');
        b.run("key space");
        b.run("key C");
        b.run("tick 20");
        assertTrue(c.getHealth() < 20 && c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "health " + c.getHealth());
    }

    /** A blow ends the focus at once (gravity back, cooldown); the gauge it gathered then fades a pip 200 ticks on. */
    @Test
    @Order(13)
    void focusBrokenByABlowThenTheGaugeFades() {
        b.at(-6.5, 8.5, 0);
        Creeper c = b.creeper(-6.5, 10);
        b.bind("PASSIVE_2", 'C');
        b.run("hold C");
        b.run("tick 17");
        int gathered = spirit();
        b.run("hitby " + c.getId());
        b.run("tick 1");
        assertTrue(gathered >= 2 && !b.host.player.isNoGravity() && b.state().contains("PASSIVE_2 cooldown"));
        b.run("hold C off");
        b.run("tick 205");
        assertTrue(spirit() == gathered - 1, gathered + " then " + spirit());
    }

    /** Past the stance's half-second window a blow is no longer countered. */
    @Test
    @Order(14)
    void counterStanceWindowCloses() {
        b.at(-18.5, 20.5, 0);
        Creeper c = b.creeper(-18.5, 22);
        b.bind("SKILL_4", 'G');
        b.run("key G");
        b.run("tick 11");
        float health = b.host.player.getHealth();
        b.run("hitby " + c.getId());
        assertTrue(b.host.player.getHealth() < health && c.getHealth() == 20, "health " + b.host.player.getHealth());
    }

    /** Struck down mid-barrage: the respawned player (same entity id) is not left in the barrage pose. */
    @Test
    @Order(30)
    void barrageCutByDeathLeavesNoPose() {
        b.at(6.5, 20.5, 0);
        b.bind("ULTI_1", 'V');
        b.run("command /u13 cooldown false");
        b.run("key V");
        b.run("command /u13 cooldown true");
        b.run("tick 5");
        assertTrue(b.state().contains("effects running: Solarion"));
        b.host.player.hurt(b.host.level.damageSources().genericKill(), 1000f);
        b.run("tick 3");
        b.run("respawn");
        b.run("tick 20");
        assertFalse(b.state().contains("effects running: Solarion"), b.state());
    }
}

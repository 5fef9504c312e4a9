/*
 * Exercises each Redolant Man skill on one SkillBench shared by the class, so the world, cooldowns
 * and player carry over from test to test. Each test moves the player to its own floor coordinates
 * with at, spawns a creeper there, binds one skill id to a key, presses it and advances ticks. It
 * then asserts on the mob, the player and the bench's state and frame text. Tests without @Order
 * take the orderer's default position and run first. The drain test follows at DEFAULT+1, Liftoff
 * at DEFAULT+2, and last the new-world test, which replaces b with a fresh bench.
 */
package net.mcreator.u.redolant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.anastasia.SkillBench;
import net.mcreator.u.procedures.CollarProcedure;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Redolant Man's ten skills, each pressed from its key on its own patch of floor. The drain, then Liftoff, run last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedolantSkillsTest {
    /**
     * Static so every test uses the same bench; the last test reassigns it, and nothing runs on
     * the old one after that.
     */
    static SkillBench b;

    @BeforeAll
    static void start() {
        b = new SkillBench("AbsoluteFlight");
    }

    @BeforeEach
    void settle() {
        // Runs 40 ticks before every test, so the previous test's skill keeps running for that
        // long before the next press.
        b.run("tick 40");
    }

    @Test
    void headlinePunchFlingsTheMob() {
        b.at(-18.5, -18.5, 0);
        Creeper c = b.creeper(-18.5, -16.5);
        b.bind("SKILL_1", 'X');
        b.run("key X");
        b.run("tick 20");
        // The creeper spawns at z -16.5, so a z past -12 means the punch carried it more than 4.5
        // blocks along +Z.
        assertTrue(c.getHealth() < 20 && c.getZ() > -12, "creeper " + c);
        // state() and frame() return text dumps of the skill state and the rendered frame, so
        // these checks are substring matches.
        assertTrue(b.state().contains("SKILL_1 running"));
        assertTrue(b.frame().contains("particle_sheet"));
    }

    @Test
    void collarCarriesTheMobAlongTheAim() {
        b.at(-6.5, -18.5, 0);
        Creeper c = b.spawn(-6.5, -16.5);
        b.bind("SKILL_2", 'C');
        b.run("key C");
        b.run("tick 10");
        // Holding turns the mob's AI and gravity off; the second press of C below must turn both
        // back on and start the cooldown.
        assertTrue(CollarProcedure.isHolding(b.host.player) && c.isNoAi() && c.isNoGravity());
        double x = c.getX();
        b.run("look 60 0");
        // a frame places the body at the fist; the client sends that aim with each tick
        b.frame();
        b.run("tick 10");
        // yaw 60 faces toward -X: the held body follows the aim sent from the client
        assertTrue(c.getX() < x - 0.5, "x " + x + " -> " + c.getX());
        b.run("key C");
        b.run("tick 10");
        assertFalse(CollarProcedure.isHolding(b.host.player) || c.isNoAi() || c.isNoGravity());
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    @Test
    void breakingNewsShockwaveHitsAndDrills() {
        b.at(6.5, -18.5, 0);
        Creeper c = b.creeper(6.5, -14.5);
        b.bind("SKILL_3", 'V');
        b.run("key V");
        b.run("tick 30");
        // The mob stands 4 blocks ahead, and the cooldown check right after the 30 ticks needs the
        // skill to have finished within them.
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_3 cooldown"));
    }

    @Test
    void deadlineRushLaunchesTheMob() {
        b.at(18.5, -18.5, 0);
        Creeper c = b.creeper(18.5, -16.5);
        b.bind("SKILL_4", 'G');
        b.run("key G");
        b.run("tick 40");
        // Below 10 means the rush took more than half of the creeper's 20 health.
        assertTrue(c.getHealth() < 10, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    @Test
    void groundPoundPinsAndHammers() {
        b.at(-18.5, -4.5, 0);
        Creeper c = b.creeper(-18.5, -0.5);
        b.bind("SKILL_5", 'Y');
        b.run("key Y");
        b.run("tick 30");
        // The cooldown is checked only after a further 30 ticks, while the damage is already
        // counted at the first 30.
        assertTrue(c.getHealth() < 5, "health " + c.getHealth());
        b.run("tick 30");
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    @Test
    void pressReleaseLaunchesUpward() {
        b.at(-6.5, -4.5, 0);
        Creeper c = b.creeper(-6.5, -2.5);
        b.bind("SKILL_6", 'R');
        b.run("key R");
        b.run("tick 8");
        // Within 8 ticks the mob must be hurt and rising at more than 0.3 blocks per tick.
        assertTrue(c.getHealth() < 20 && c.getDeltaMovement().y > 0.3, "creeper " + c);
        b.run("tick 30");
        assertTrue(b.state().contains("SKILL_6 cooldown"));
    }

    @Test
    void newsflashDashesIntoTheMob() {
        b.at(6.5, -4.5, 0);
        Creeper c = b.creeper(6.5, 1.5);
        b.bind("PASSIVE_1", 'X');
        b.run("key X");
        b.run("tick 20");
        // The player starts at z -4.5 and the mob stands at 1.5, so a z past -2 shows the dash
        // carried the player at least 2.5 blocks toward it.
        assertTrue(b.host.player.getZ() > -2, "z " + b.host.player.getZ());
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("PASSIVE_1 cooldown"));
    }

    @Test
    void obituaryPunchThenChopKills() {
        b.at(18.5, -4.5, 0);
        Creeper c = b.creeper(18.5, -1.5);
        b.bind("ULTI_1", 'V');
        b.run("key V");
        b.run("tick 12");
        // The first press must leave the mob at 12 health or less. The second press of the same
        // key then has to finish it within 15 ticks.
        assertTrue(c.getHealth() <= 12, "health " + c.getHealth());
        b.run("key V");
        b.run("tick 15");
        assertFalse(c.isAlive());
    }

    @Test
    void exclusiveImpalesAndFlicks() {
        b.at(-18.5, 10.5, 0);
        Creeper c = b.creeper(-18.5, 14.5);
        b.bind("ULTI_2", 'G');
        b.run("key G");
        b.run("tick 25");
        // The impaled mob hangs with gravity off while hurt, then must die within 30 more ticks.
        assertTrue(c.getHealth() < 20 && c.isNoGravity(), "creeper " + c);
        b.run("tick 30");
        assertFalse(c.isAlive());
    }

    @Test
    @Order(Order.DEFAULT + 2)
    void liftoffLaunchesIntoFlight() {
        b.at(-6.5, 10.5, 0);
        // out of the nullwater of the drain test, the power comes back after 600 ticks
        b.run("tick 620");
        b.bind("PASSIVE_2", 'C');
        b.run("key C 30");
        b.run("tick 20");
        assertTrue(b.host.player.getY() > 80, "y " + b.host.player.getY());
        // The flight line names the style, so the check covers both that the server holds the
        // player as flying and which style it uses.
        assertTrue(b.state().contains("server flying, style redolant"));
    }

    /** A drained body holds nothing: the collared mob is let go at once, its AI and gravity back. */
    @Test
    @Order(Order.DEFAULT + 1)
    void nullwaterDrainDropsTheCollaredMob() {
        b.at(18.5, 10.5, 0);
        // The nullwater is placed and hemmed in by stone on both X sides and the -Z side. The
        // 170-tick wait comes before the collar is taken, so that the drain reported in the next
        // 30 ticks falls while the mob is held.
        b.run("tick 100");
        b.bind("SKILL_2", 'C');
        b.run("place u_:nullwater 18 64 10");
        for (String wall : new String[] {"17 64 10", "19 64 10", "18 64 9"})
            b.run("place minecraft:stone " + wall);
        b.run("tick 170");
        Creeper c = b.spawn(18.5, 12.5);
        b.run("look 0 30");
        b.run("key C");
        b.run("tick 10");
        assertTrue(CollarProcedure.heldBy(b.host.player) == c && c.isNoAi() && c.isNoGravity(), b.state());
        // This run returns the tick's output as a string, which is searched for the drain report.
        String drained = b.run("tick 30");
        assertTrue(drained.contains("drained"), b.state());
        assertFalse(CollarProcedure.isHeld(c) || c.isNoAi() || c.isNoGravity());
        // Besides the server-side checks, CLIENT_HELD must end with no entries, so nothing held
        // lingers there after the drain.
        assertEquals(0, CollarProcedure.CLIENT_HELD.size());
    }

    /** A newly opened world's clock starts again from 0: the lockouts stamped in the world left refuse no press. */
    @Test
    @Order(Order.DEFAULT + 3)
    void pressReleaseAndNewsflashInANewWorld() {
        // The old bench has run at least 600 ticks on top of every earlier test before both skills
        // are pressed. Any lockout stamped there therefore lies far ahead of the new world's
        // clock.
        b.run("tick 600");
        b.at(-6.5, -4.5, 0);
        b.bind("SKILL_6", 'R');
        b.bind("PASSIVE_1", 'X');
        b.run("key R");
        b.run("tick 30");
        b.run("key X");
        b.run("tick 20");
        b = new SkillBench("AbsoluteFlight");
        b.at(-6.5, -4.5, 0);
        Creeper c = b.creeper(-6.5, -2.5);
        b.bind("SKILL_6", 'R');
        b.bind("PASSIVE_1", 'X');
        b.run("key R");
        b.run("tick 8");
        assertTrue(c.getHealth() < 20, "creeper " + c);
        b.run("tick 30");
        // The dash is measured from wherever the player stands after Press Release, and must add
        // more than 2 blocks of +Z travel.
        double z = b.host.player.getZ();
        b.run("key X");
        b.run("tick 20");
        assertTrue(b.host.player.getZ() > z + 2, "z " + z + " -> " + b.host.player.getZ());
    }
}

/*
 * Runs Heliosera's ten skills in a fixed order against one shared SkillBench set up for
 * LightRefraction. Each test moves the player to its own spot, spawns creepers nearby, binds a
 * skill name to a key, then presses, holds or scrolls through bench commands. It checks creeper
 * health, the glass vertex count in the frame, the bench's state text or the player's persistent
 * data. The bench and its world carry over from test to test, so the Order values matter; glass
 * counts are measured against the count taken before the skill.
 */
package net.mcreator.u.heliosera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.u.anastasia.SkillBench;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Heliosera's ten skills in her key order, each pressed from its key on its own patch of floor. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HelioseraSkillsTest {
    /**
     * Static and built once, so the world, bindings and lodged shards carry over between tests.
     */
    static SkillBench b;

    @BeforeAll
    static void start() {
        b = new SkillBench("LightRefraction");
    }

    @BeforeEach
    void settle() {
        // Runs 40 ticks before each test so that what the previous test left settles before
        // anything is measured.
        b.run("tick 40");
    }

    /** Crystal glass faces drawn in one frame (48 vertices per shard). */
    private static int glass(String frame) {
        // Takes only the first match and returns 0 when there is none; one shard adds 48, so three
        // shards add 144.
        Matcher m = Pattern.compile("(\\d+) vertices of u_prism_glass").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Three throws lodge; Shift recalls them even with no charge left, tugging the mob for 2 more. */
    @Test
    @Order(1)
    void prismShardLodgesAndShiftRecallsEveryShard() {
        b.at(-18.5, -18.5, 0);
        Creeper c = b.creeper(-18.5, -12.5);
        b.bind("SKILL_1", 'X');
        int before = glass(b.frame());
        b.run("key X");
        b.run("tick 3");
        // A creeper's 20 health minus 6 from one throw leaves 14.
        assertEquals(14, c.getHealth());
        assertEquals(before + 48, glass(b.frame()));
        assertTrue(b.state().contains("SKILL_1 running on cooldown"), b.state());
        // Throws are spaced 8 ticks apart; after the third the state reads charges 0.
        b.run("tick 8");
        b.run("key X");
        b.run("tick 8");
        b.run("key X");
        b.run("tick 25");
        // All three shards are still lodged: before + 3 × 48 = before + 144.
        assertEquals(before + 3 * 48, glass(b.frame()));
        assertTrue(b.state().contains("charges 0"));
        float health = c.getHealth();
        // Holding Shift around the press turns it into the recall, which still works at 0 charges.
        b.run("hold shift");
        b.run("key X");
        b.run("hold shift off");
        b.run("tick 3");
        // The recall's tug takes exactly 2 more health.
        assertEquals(health - 2, c.getHealth());
        b.run("tick 20");
        // Twenty ticks later the recalled shards are gone and the count is back to where it
        // started.
        assertEquals(before, glass(b.frame()));
    }

    @Test
    @Order(2)
    void prismVolleySplitsWhileHeldAndFiresOnRelease() {
        b.at(-6.5, -18.5, 0);
        Creeper c = b.creeper(-6.5, -12.5);
        b.bind("SKILL_2", 'C');
        int before = glass(b.frame());
        // Held for 45 ticks, the palm shows three pieces of 48 vertices each.
        b.run("hold C");
        b.run("tick 45");
        assertEquals(before + 3 * 48, glass(b.frame()), "three pieces on the palm");
        b.run("hold C off");
        b.run("tick 15");
        // Health below 20 − 9.6 = 10.4 means more than two 4.8 hits' worth of damage landed.
        assertTrue(c.getHealth() < 20 - 2 * 4.8f, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    @Test
    @Order(3)
    void prismScatterSweepsFiveShards() {
        b.at(6.5, -18.5, 0);
        // Two creepers 4 blocks apart; a hit on either one passes, since the test does not fix
        // where the sweep lands.
        Creeper l = b.creeper(4.5, -11.5), r = b.creeper(8.5, -11.5);
        b.bind("SKILL_3", 'V');
        int before = glass(b.frame());
        b.run("key V");
        b.run("tick 4");
        assertTrue(glass(b.frame()) > before, "shards in flight");
        b.run("tick 10");
        assertTrue(l.getHealth() < 20 || r.getHealth() < 20, "health " + l.getHealth() + " " + r.getHealth());
        assertTrue(b.state().contains("SKILL_3 cooldown"));
    }

    /** Shift opens the mode wheel; the wheel turned to Impact and let go sets the mode, and the orb bursts on its first hit. */
    @Test
    @Order(4)
    void prismOrbModeWheelAndBurst() {
        b.at(18.5, -18.5, 0);
        b.bind("SKILL_4", 'G');
        // Shift held with G opens the wheel, one scroll step turns it to Impact, and releasing G
        // before Shift sets the mode.
        b.run("hold shift");
        b.run("hold G");
        b.run("scroll 1");
        assertTrue(b.frame().contains("Bursts on the first hit"));
        b.run("hold G off");
        b.run("hold shift off");
        b.run("tick 2");
        // Impact is stored as 1 under u13_prism_orb_mode.
        assertEquals(1, b.host.player.getPersistentData().getInt("u13_prism_orb_mode"));
        Creeper c = b.creeper(18.5, -13.5);
        b.run("key G");
        b.run("tick 20");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    @Test
    @Order(5)
    void prismRainLodgesThirtyShards() {
        b.at(-18.5, -2.5, 20);
        Creeper c = b.creeper(-18.5, 2.5);
        b.bind("SKILL_5", 'Y');
        int before = glass(b.frame());
        b.run("key Y");
        b.run("tick 25");
        // Thirty lodged shards add 30 × 48 = 1440 vertices.
        assertEquals(before + 30 * 48, glass(b.frame()));
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        // The player started at z −2.5, so z below −4 means a hop back of more than 1.5 blocks.
        assertTrue(b.host.player.getZ() < -4, "the back-hop");
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    /** The web links two shards lodged in the floor; the mob standing on that edge is cut and slowed. */
    @Test
    @Order(6)
    void prismWebCutsAndSlowsOnItsEdges() {
        b.at(-6.5, -2.5, 0);
        b.bind("SKILL_1", 'X');
        b.bind("PASSIVE_2", 'R');
        // Two throws aimed to either side at yaw ±18.4 and pitch 14.4 lodge two shards in the
        // floor for the web to link.
        b.run("look 18.4 14.4");
        b.run("key X");
        b.run("tick 8");
        b.run("look -18.4 14.4");
        b.run("key X");
        b.run("tick 8");
        // The creeper is spawned at z 3, after both shards have lodged, where the edge between
        // them runs.
        Creeper c = b.creeper(-6.5, 3);
        b.run("key R");
        b.run("tick 10");
        assertTrue(c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("PASSIVE_2 running on"));
        // A second press of R ends the web, which clears the u13_prism_web flag.
        b.run("key R");
        assertFalse(b.host.player.getPersistentData().getBoolean("u13_prism_web"));
    }

    @Test
    @Order(7)
    void prismHornetHuntsTheMob() {
        b.at(6.5, -2.5, 0);
        Creeper c = b.creeper(8.5, 5.5);
        // R is rebound from PASSIVE_2 to SKILL_6.
        b.bind("SKILL_6", 'R');
        b.run("key R");
        b.run("tick 40");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_6"));
    }

    @Test
    @Order(8)
    void prismBladesSwingOnAttack() {
        b.at(18.5, -2.5, 0);
        Creeper c = b.creeper(18.5, -0.5);
        b.bind("PASSIVE_1", 'X');
        int before = glass(b.frame());
        b.run("key X");
        b.run("tick 15");
        assertTrue(glass(b.frame()) > before, "blades drawn");
        b.run("attack");
        b.run("tick 6");
        // One blade swing takes 6 of the creeper's 20 health.
        assertEquals(14, c.getHealth());
        assertTrue(b.state().contains("PASSIVE_1 running on"));
        b.run("key X");
    }

    @Test
    @Order(9)
    void prismSwarmStrikesAndEndsInAFinale() {
        b.at(-12.5, 10.5, 0);
        Creeper l = b.creeper(-14.5, 16.5), r = b.creeper(-10.5, 16.5);
        b.bind("ULTI_2", 'V');
        int before = glass(b.frame());
        b.run("key V");
        b.run("tick 40");
        assertTrue(glass(b.frame()) > before, "the swarm drawn");
        // A second press of V during the swarm starts the finale; the 80 ticks let it strike.
        b.run("key V");
        b.run("tick 80");
        assertTrue(l.getHealth() < 20 || r.getHealth() < 20, "health " + l.getHealth() + " " + r.getHealth());
        assertTrue(b.state().contains("ULTI_2 cooldown"));
    }

    @Test
    @Order(10)
    void zenithShardFallsOnTheMarkAndCraters() {
        b.at(12.5, 4.5, 0);
        Creeper c = b.creeper(12.5, 18.5);
        b.bind("ULTI_1", 'G');
        b.run("key G");
        b.run("tick 30");
        assertTrue(b.frame().contains("u_prism_light"), "the mass forming");
        b.run("tick 60");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        // The block at 12 63 18, under where the creeper stood, is now air.
        assertEquals(Blocks.AIR, b.host.level.getBlockState(new BlockPos(12, 63, 18)).getBlock(), "the crater");
        assertTrue(b.state().contains("ULTI_1 cooldown"));
    }
}

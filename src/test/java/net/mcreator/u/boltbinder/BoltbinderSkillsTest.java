/*
 * Presses each of one power's ten skills through a single SkillBench, built once for the class
 * with power "LightningDominion" at level 100, so every test shares one host, player and world.
 * Each test stands the player on its own floor patch, places a still creeper a few blocks ahead on
 * +Z, binds the skill to a key through the menu, and presses or holds it. It then advances ticks
 * and checks the creeper's health, the player's position, the state text for the skill's cooldown,
 * or the bolt vertices counted in the frame output.
 */
package net.mcreator.u.boltbinder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.u.anastasia.SkillBench;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boltbinder's ten skills, each pressed from its key on its own patch of floor; the arcs show in the frame. */
class BoltbinderSkillsTest {
    /**
     * Static and created once in start, so world changes and cooldowns carry from test to test;
     * that is why each test works on a separate patch of floor.
     */
    static SkillBench b;

    @BeforeAll
    static void start() {
        b = new SkillBench("LightningDominion");
    }

    @BeforeEach
    void settle() {
        // Lets 40 ticks pass on the shared host before every test, so what the previous test
        // started has time to play out.
        b.run("tick 40");
    }

    /** Vertices the frame drew of the bolt render type (0 when none). */
    static int bolt(String frame) {
        // Only the first match counts: a frame line such as "96 vertices of u_bolt_fabulous" gives
        // 96, and a frame with no such line gives 0.
        Matcher m = Pattern.compile("(\\d+) vertices of u_bolt_fabulous").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The call pose winds up first: no bolt; then the leader grows down and the bolt lands on the mob. */
    @Test
    void thunderstrikeLeaderThenBolt() {
        b.at(-18.5, -18.5, 10);
        Creeper c = b.creeper(-18.5, -12.5);
        b.bind("SKILL_1", 'X');
        b.run("key X");
        b.run("tick 3");
        // Three ticks after the press the wind-up is still running: nothing of the bolt render
        // type is drawn and the creeper keeps its full 20 health.
        assertTrue(bolt(b.frame()) == 0 && c.getHealth() == 20);
        b.run("tick 2");
        // The frame is sampled at tick 5 and again at tick 6; the strike frame must draw more bolt
        // vertices than the leader frame before it.
        int leader = bolt(b.frame());
        b.run("tick 1");
        int strike = bolt(b.frame());
        assertTrue(leader > 0 && strike > leader, leader + " then " + strike);
        // Fire ticks above zero show that the bolt set the creeper alight as well as hurting it.
        assertTrue(c.getHealth() < 20 && c.getRemainingFireTicks() > 0, "creeper " + c);
    }

    @Test
    void stormFieldRainsBoltsOnTheMob() {
        b.at(-6.5, -18.5, 10);
        Creeper c = b.creeper(-6.5, -14.5);
        b.bind("SKILL_2", 'C');
        b.run("key C");
        b.run("tick 10");
        assertTrue(bolt(b.frame()) > 0);
        b.run("tick 30");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    @Test
    void redirectChannelsABeamWhileHeld() {
        b.at(6.5, -18.5, 0);
        Creeper c = b.creeper(6.5, -14.5);
        b.bind("SKILL_3", 'V');
        // The trailing number goes with the press for the channelled skill, and the damage is
        // checked right after it, before any extra ticks pass.
        b.run("key V 30");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(bolt(b.frame()) > 0);
        b.run("tick 20");
        assertTrue(b.state().contains("SKILL_3 cooldown"));
    }

    @Test
    void stormSpinDashesThroughTheMob() {
        b.at(18.5, -18.5, 0);
        Creeper c = b.creeper(18.5, -13.5);
        b.bind("SKILL_4", 'G');
        b.run("key G 20");
        b.run("tick 15");
        // The player started at z -18.5, so a z above -16 means the dash carried at least 2.5
        // blocks toward the creeper at -13.5.
        assertTrue(b.host.player.getZ() > -16, "z " + b.host.player.getZ());
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    @Test
    void flipKickSendsALineOfStrikes() {
        b.at(-18.5, -4.5, 0);
        Creeper c = b.creeper(-18.5, -1.5);
        b.bind("SKILL_5", 'Y');
        b.run("key Y");
        b.run("tick 40");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    @Test
    void thunderclapClosesOnTheMobAfterTheHold() {
        b.at(-6.5, -4.5, 0);
        Creeper c = b.creeper(-6.5, 1.5);
        b.bind("SKILL_6", 'R');
        b.run("key R 20");
        b.run("tick 25");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_6 cooldown"));
    }

    @Test
    void liveWireTogglesOnAndOff() {
        b.at(6.5, -4.5, 0);
        b.bind("PASSIVE_1", 'X');
        b.run("key X");
        b.run("tick 5");
        assertTrue(b.state().contains("PASSIVE_1 running on"));
        // The toggle is checked twice: in the state text and in the player's persistent data flag,
        // which the second press must clear again.
        assertTrue(b.host.player.getPersistentData().getBoolean("u13_bolt_livewire"));
        b.run("key X");
        b.run("tick 5");
        assertFalse(b.host.player.getPersistentData().getBoolean("u13_bolt_livewire"));
    }

    @Test
    void sparkJabDashesAndHits() {
        b.at(18.5, -4.5, 0);
        Creeper c = b.creeper(18.5, 0.5);
        b.bind("PASSIVE_2", 'C');
        b.run("key C");
        b.run("tick 30");
        // From a start at z -4.5, a z above -2 means the jab dashed more than 2.5 blocks forward.
        assertTrue(b.host.player.getZ() > -2, "z " + b.host.player.getZ());
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("PASSIVE_2 cooldown"));
    }

    @Test
    void overchargeReleasesOnTheMob() {
        b.at(-18.5, 10.5, 0);
        Creeper c = b.creeper(-18.5, 16.5);
        b.bind("ULTI_1", 'V');
        b.run("key V 40");
        b.run("tick 40");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
    }

    @Test
    void skyfallDropsOnTheMob() {
        b.at(6.5, 10.5, 0);
        Creeper c = b.creeper(6.5, 18.5);
        b.bind("ULTI_2", 'G');
        b.run("key G 30");
        b.run("tick 40");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
    }

    /** Skyfall still held at AUTO (120 ticks) dashes on its own: the held charge does not keep the player slowed. */
    @Test
    void skyfallHeldPastAutoDashes() {
        b.at(18.5, 10.5, 0);
        b.bind("ULTI_2", 'G');
        // Cooldowns are off only for the moment the hold begins, so the press goes through even if
        // ULTI_2 is still cooling down on the shared host.
        b.run("command /u13 cooldown false");
        b.run("hold G");
        b.run("command /u13 cooldown true");
        // 126 ticks run past the 120-tick AUTO point, leaving six ticks for the automatic dash to
        // move the player.
        b.run("tick 126");
        // Z is read while G is still held, so the distance measured comes from the automatic dash
        // and not from a release; from 10.5 it must pass 13.5.
        double z = b.host.player.getZ();
        // Lets go of G so no later test starts with the key held.
        b.run("hold G off");
        assertTrue(z > 13.5, "z " + z);
    }
}

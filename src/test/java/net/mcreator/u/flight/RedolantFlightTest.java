/*
 * Exercises AbsoluteFlight through input commands and checks the state on the server, in the
 * client's visual and in the world. One test takes off with a double tap, climbs, then dives down
 * onto a villager whose AI is off, so any movement of the villager comes from the slam. Another
 * starts flight from a held sneak and a single jump. The third compares fall damage with and
 * without the power, and checks that the powered drop pushes the villager.
 */
package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** AbsoluteFlight: a double tap of jump takes off in the "redolant" style, and a dive slams a nearby mob away;
 *  sneak + jump on the ground is the coiled takeoff. */
class RedolantFlightTest {
    @Test
    void fliesWithTheRedolantStyleAndTheDiveSlamKnocksBack() {
        Host host = Host.start();
        host.run("command /u13 genesis set AbsoluteFlight");
        host.run("tick 20");
        host.run("spawn minecraft:villager 2.5 64 0.5");
        // The box is searched around the spawn point, and get(0) throws if no villager spawned
        // there.
        Villager villager = host.level.getEntitiesOfClass(Villager.class, new AABB(-8, 60, -8, 8, 70, 8)).get(0);
        villager.setNoAi(true); // a still target: only the landing may move it
        // The last press is longer than in the plain takeoff (8 against 6), so the player gains
        // more height before the checks.
        for (String line : new String[] {"key space 1", "tick 1", "key space 1", "key space 8"})
            host.run(line);
        assertTrue(Flight.isFlying(host.player));
        assertEquals("redolant", Flight.styleOf(host.player));
        assertTrue(FlightClient.localFlying());
        FlightClient.Visual v = FlightClient.visual(host.player.getId());
        assertEquals("redolant", v.style);
        // A positive vertical motion above 0.1 in the client's visual shows that the synced state
        // is climbing, not only flagged as flying.
        assertTrue(v.flying && v.motion.y > 0.1, "climbing visual: " + v.motion);
        assertTrue(host.player.getY() > 66, "y " + host.player.getY());

        // A pitch of 90 looks straight down, so holding sneak afterwards is a dive, not a soft
        // descent.
        host.run("look 0 90");
        host.run("key shift 20");
        assertFalse(Flight.isFlying(host.player));
        assertFalse(FlightClient.localFlying());
        // The villager, spawned at x 2.5, must end past x 4.0, so it was moved more than 1.5
        // blocks.
        assertTrue(villager.getX() > 4.0, "villager pushed from x 2.5 to " + villager.getX());
    }

    @Test
    void coiledTakeoffLeavesTheGround() {
        Host host = Host.start();
        // Sneak is held for 10 ticks before a single jump with no second tap, so any flight must
        // come from the coiled takeoff.
        for (String line : new String[] {"command /u13 genesis set AbsoluteFlight", "tick 20", "hold shift", "tick 10",
                "key space 1", "hold shift off", "tick 20"})
            host.run(line);
        assertTrue(Flight.isFlying(host.player));
        assertTrue(host.player.getY() > 66, "y " + host.player.getY());
    }

    /** A fall of 10 blocks hurts a powerless player (7); Redolant Man's drop from 15 hurts not and blasts the mob. */
    @Test
    void highDropLandsUnhurtWithTheBlast() {
        Host host = Host.start();
        // From y 74 to the ground at 64 is a 10-block fall, which takes 10 - 3 = 7 health in
        // vanilla fall damage, leaving 20 - 7 = 13.
        for (String line : new String[] {"tp 0.5 74 0.5", "tick 40"})
            host.run(line);
        assertEquals(13.0, host.player.getHealth(), 0.01);
        // The drop from y 79 is 15 blocks. Health staying at 13 shows the powered landing took no
        // damage.
        for (String line : new String[] {"command /u13 genesis set AbsoluteFlight", "tick 20",
                "spawn minecraft:villager 2.5 64 0.5", "tp 0.5 79 0.5", "tick 40"})
            host.run(line);
        // The box is wider than in the other tests because the blast may throw the villager
        // farther.
        Villager villager = host.level.getEntitiesOfClass(Villager.class, new AABB(-20, 60, -20, 20, 70, 20)).get(0);
        assertEquals(13.0, host.player.getHealth(), 0.01);
        assertTrue(villager.getX() > 4.0, "villager pushed from x 2.5 to " + villager.getX());
    }
}

package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Sinking to the ground without a dive is a soft landing: flight ends without the blast. */
class FlightLandingTest {
    @Test
    void softLandingHasNoBlast() {
        Host host = Host.start();
        host.run("command /u13 genesis set AbsoluteFlight");
        host.run("tick 20");
        host.run("spawn minecraft:villager 2.5 64 0.5");
        Villager villager = host.level.getEntitiesOfClass(Villager.class, new AABB(-8, 60, -8, 8, 70, 8)).get(0);
        villager.setNoAi(true); // a still target: only the landing may move it
        for (String line : new String[] {"key space 1", "tick 1", "key space 1", "key space 6", "key shift 40"})
            host.run(line);
        assertFalse(Flight.isFlying(host.player));
        assertFalse(FlightClient.localFlying());
        assertEquals(2.5, villager.getX(), 0.05);
    }
}

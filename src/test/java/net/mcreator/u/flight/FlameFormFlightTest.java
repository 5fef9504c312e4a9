package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import org.junit.jupiter.api.Test;

/** Anastasia's Flame Form (PASSIVE_2 on the Y slot) authorizes the "anastasia" style, and she flies with it. */
class FlameFormFlightTest {
    @Test
    void flameFormGivesTheAnastasiaStyle() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "tick 2",
                "key U", "button 193 104.5", "button 236.5 161", "key U", "key Y", "tick 40"})
            host.run(line);
        assertEquals("anastasia", Flight.styleOf(host.player));
        // Two of the ignition variants fling her up and straight into flight; otherwise she takes off.
        if (!Flight.isFlying(host.player))
            for (String line : new String[] {"key space 1", "tick 1", "key space 1", "key space 6"})
                host.run(line);
        assertTrue(Flight.isFlying(host.player));
        FlightClient.Visual v = FlightClient.visual(host.player.getId());
        assertEquals("anastasia", v.style);
        assertTrue(v.flying && FlightClient.localFlying());
    }
}

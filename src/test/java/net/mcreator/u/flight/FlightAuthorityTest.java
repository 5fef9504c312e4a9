/*
 * Checks that flight depends on the player's power on both the server and the client. The same
 * double-tap takeoff is tried first with no power and then with AbsoluteFlight. The power is then
 * switched to one without flight, and the test checks that the server and the client both end the
 * flight.
 */
package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import org.junit.jupiter.api.Test;

/** Flight needs the power: without it the taps do nothing, and losing it mid-flight ends the flight on both sides. */
class FlightAuthorityTest {
    /**
     * Plays the double tap: a short jump press, one tick, another short press, then a longer
     * press. It is reused so both attempts use the same input.
     */
    private static void takeOff(Host host) {
        for (String line : new String[] {"key space 1", "tick 1", "key space 1", "key space 6"})
            host.run(line);
    }

    @Test
    void noPowerNoFlightAndARevokeGrounds() {
        Host host = Host.start();
        host.run("tick 20");
        takeOff(host);
        // With no power set, the player has no flight style at all, so the taps cannot start
        // flight.
        assertNull(Flight.styleOf(host.player));
        assertFalse(Flight.isFlying(host.player));
        assertFalse(FlightClient.localFlying());

        host.run("command /u13 genesis set AbsoluteFlight");
        host.run("tick 20");
        takeOff(host);
        assertTrue(Flight.isFlying(host.player) && FlightClient.localFlying());
        host.run("command /u13 genesis set LightRefraction");
        // The 20 ticks give the server time to react to the power change and the client time to
        // receive the grounding.
        host.run("tick 20");
        assertNull(Flight.styleOf(host.player));
        assertFalse(Flight.isFlying(host.player));
        assertFalse(FlightClient.localFlying());
        // The visual may already be removed, so it is checked for null before its flying flag is
        // read.
        assertFalse(FlightClient.visual(host.player.getId()) != null && FlightClient.visual(host.player.getId()).flying);
    }
}

/*
 * Runs one client and server host through two solar flares and checks the player's power before
 * and after each. The first flare, scheduled five ahead, must show a countdown in a drawn frame
 * and then replace the starting "BOS" power and print its action-bar line. The second flare,
 * scheduled one ahead, must leave that new power alone and print nothing. The host's ticks add up,
 * so the test depends on the order of its commands.
 */
package net.mcreator.u.flare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.network.UModVariables;
import org.junit.jupiter.api.Test;

/** The flare counts down on the client, gives a player without a power a power at the burst, and leaves a power in place. */
class SolarFlareTest {
    @Test
    void flareGivesAPowerOnlyToThePowerless() {
        Host host = Host.start();
        host.run("command /u13 flare in 5");
        host.run("tick 40");
        // After 40 ticks (2 s at 20 ticks a second) of a five-second countdown, the frame's text
        // line reads "0:03".
        assertTrue(host.run("frame").stream().anyMatch(l -> l.startsWith("  text \"0:03\"")), "the client's countdown");
        host.run("tick 159");
        // The data is fetched once and read again after the burst, so the test relies on the
        // client's attached data changing in place.
        UModVariables.PlayerVariables v = host.localPlayer.getData(UModVariables.PLAYER_VARIABLES);
        assertEquals("BOS", v.ActiveCharacter);
        // The power is still "BOS" after 40 + 159 = 199 ticks and has changed after 201, so the
        // burst lands on tick 200 or 201 after the command.
        List<String> out = host.run("tick 2");
        String power = v.ActiveCharacter;
        assertNotEquals("BOS", power);
        assertTrue(out.contains("action bar: The solar flare washes over you"), out.toString());

        host.run("command /u13 flare in 1");
        out = host.run("tick 130");
        // The 130 ticks are more than the one-second countdown, so the flare has burst and has
        // left the existing power as it was.
        assertEquals(power, v.ActiveCharacter);
        assertFalse(out.contains("action bar: The solar flare washes over you"), out.toString());
    }
}

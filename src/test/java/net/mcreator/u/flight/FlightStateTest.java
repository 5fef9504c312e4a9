package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import org.junit.jupiter.api.Test;

/** The client unpacks STATE as the server packs it: low nibble flags, high nibble the dive variant (the byte may be negative). */
class FlightStateTest {
    @Test
    void stateByteUnpacksFlagsAndHighDiveVariants() {
        Host host = Host.start();
        int id = host.player.getId();
        // flying | dive | variant 11 << 4 = 0xB5, which arrives as a negative byte
        FlightClient.onMessage(FlightMessage.STATE, id, (byte) 0xB5, "redolant");
        FlightClient.Visual v = FlightClient.visual(id);
        assertTrue(v.flying && v.dive);
        assertFalse(v.sprint || v.burn);
        assertEquals(11, v.diveVariant);
        FlightClient.onMessage(FlightMessage.STATE, id, (byte) 0x0B, "redolant");
        assertTrue(v.sprint && v.burn && !v.dive);
        assertEquals(0, v.diveVariant);
    }
}

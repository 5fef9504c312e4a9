package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;

import net.mcreator.u.example.Host;
import net.mcreator.u.flight.client.FlightClient;
import org.junit.jupiter.api.Test;

/** Flight starts on a double tap of jump; the respawned player's tick count starts again at 0. */
class FlightTapTest {
    @Test
    void oneJumpAfterRespawnIsNoDoubleTap() {
        Host host = Host.start();
        host.run("command /u13 genesis set AbsoluteFlight");
        host.run("tick 100");
        host.run("key space 1");
        host.player.hurt(host.level.damageSources().genericKill(), 1000f);
        host.run("respawn");
        host.run("tick 20");
        host.run("key space 1");
        host.run("tick 1");
        assertFalse(FlightClient.localFlying(), "one jump started flight");
    }
}

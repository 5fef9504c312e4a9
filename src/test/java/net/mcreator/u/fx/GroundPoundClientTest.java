package net.mcreator.u.fx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.anastasia.SkillBench;
import net.mcreator.u.flight.client.FlightClient;
import org.junit.jupiter.api.Test;

/** Redolant Man's Ground Pound on the client: the hop off the pinned mob, and the flight it holds. */
class GroundPoundClientTest {
    @Test
    void standsUpWithAHopForward() {
        SkillBench b = new SkillBench("AbsoluteFlight");
        b.bind("SKILL_5", 'Y');
        b.at(0.5, 0.5, 0);
        b.creeper(0.5, 4.5);
        b.run("key Y");
        b.run("tick 60");
        // facing +Z, the pound ends by the mob at z 4.5; the hop goes on along +Z
        assertTrue(b.host.localPlayer.getZ() > 6, "z " + b.host.localPlayer.getZ());
    }

    @Test
    void flightComesBackAfterDyingInTheLeap() {
        SkillBench b = new SkillBench("AbsoluteFlight");
        b.bind("SKILL_5", 'Y');
        b.at(0.5, 0.5, 60);
        b.run("tick 20");
        for (String line : new String[] {"key space 1", "tick 1", "key space 1", "tick 10", "key Y", "tick 1"})
            b.run(line);
        b.host.player.hurt(b.host.level.damageSources().genericKill(), 1000f);
        b.run("tick 40");
        b.run("respawn");
        b.run("tick 20");
        for (String line : new String[] {"key space 1", "tick 1", "key space 1", "tick 3"})
            b.run(line);
        assertTrue(FlightClient.localFlying(), "flight still held by the pound");
    }
}

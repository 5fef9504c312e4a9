/*
 * Follows a held flame skill from the server to the client and checks what it leaves behind. Each
 * test uses the same setup: Pyrokinesis at level 100, a screen setup, and a villager in front of
 * the player. It then reads the server's burning state, the frame's particle count and effect
 * list, the client's flame stream and the light blocks in the client world. One test holds and
 * releases the key. The other freezes the client's tick rate and then stops the host, to check
 * that the stream holds while frozen and is cleared when the host stops.
 */
package net.mcreator.u.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.fx.client.FlameStreamClient;
import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Inferno Torrent held on X near a villager: the server's effect messages reach the client, which spawns particles,
 * runs its stream client and lights the flames; the held key's heartbeats keep the server's stream past its timeout
 * until the release.
 */
class SkillFxPathTest {
    /**
     * The villager stands 3 blocks along +Z from the player, and a pitch of 10 angles the view
     * slightly down toward it.
     */
    private static Host start() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "key U",
                "button 182.5 92", "button 173 161.5", "key U", "spawn minecraft:villager 0.5 64 3.5", "look 0 10"})
            host.run(line);
        return host;
    }

    private static int particles(List<String> frame) {
        // Pulls the number before " live particles" from the first frame line. If the line does
        // not match, replaceAll returns it unchanged and parseInt throws.
        return Integer.parseInt(frame.get(0).replaceAll(".*, (\\d+) live particles.*", "$1"));
    }

    private static int lights(Host host) {
        int n = 0;
        // Counts LIGHT blocks in a box of 17 by 11 by 21 blocks in the client level, which reaches
        // farther along +Z, the direction of the villager.
        for (BlockPos p : BlockPos.betweenClosed(-8, 60, -8, 8, 70, 12))
            if (host.clientLevel.getBlockState(p).is(Blocks.LIGHT))
                n++;
        return n;
    }

    @Test
    void heldSkillKeyRunsTheEffectsUntilItIsLetGo() {
        Host host = start();
        host.run("hold x");
        // 40 ticks is longer than the server's 30-tick timeout, so only the heartbeats of the held
        // key can keep the stream burning.
        host.run("tick 40");
        assertTrue(InfernoTorrentProcedure.isBurning(host.player), "the hold heartbeats outlast the 30-tick timeout");
        List<String> frame = host.run("frame");
        assertTrue(particles(frame) > 50, frame.get(0));
        assertTrue(frame.contains("  effects running: FlameStream"), frame.toString());
        assertTrue(lights(host) > 0, "the flames light the client's world");

        host.run("hold x off");
        host.run("tick 40");
        assertFalse(InfernoTorrentProcedure.isBurning(host.player));
        assertNull(FlameStreamClient.get(host.player.getId()));
        // After the release, every light block in the box has been removed from the client world.
        assertEquals(0, lights(host), "the light blocks are taken back");
    }

    @Test
    void frozenTicksHoldTheEffectsAndLeavingTheWorldClearsThem() {
        Host host = start();
        host.run("hold x");
        host.run("tick 10");
        // The stream object is kept, so its output can still be read after the client drops it
        // from its map.
        FlameStreamClient.Stream s = FlameStreamClient.get(host.player.getId());
        float output = s.output(1f);
        host.clientLevel.tickRateManager().setFrozen(true);
        // The key is released while ticks are frozen, so any drop in output would come from the
        // release, not from ticking.
        host.run("hold x off");
        host.run("tick 5");
        assertEquals(output, s.output(1f), "frozen: the jet stays as it was");
        host.clientLevel.tickRateManager().setFrozen(false);
        host.run("tick 3");
        // Three unfrozen ticks are enough for the output to drop below its frozen value.
        assertTrue(s.output(1f) < output, "the released jet fades");

        assertNotNull(FlameStreamClient.get(host.player.getId()));
        // Stopping the host clears the client's streams even though a stream was still present
        // just before.
        host.stop();
        assertNull(FlameStreamClient.get(host.player.getId()));
    }
}

package net.mcreator.u.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * XP: the login notice of a player without a power (at the first login only); a kill gives XP only to a player with a power (5 for a
 * 20-health hostile); a level-up announces the skills it unlocks.
 */
class ProgressTest {
    private static List<String> play(Host host, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines)
            out.addAll(host.run(line));
        return out;
    }

    /**
     * Spawns a creeper in front of the player and kills it with three hammer blows, following it as it is knocked back;
     * without AI, so that it does not stroll off between the blows.
     */
    private static List<String> killCreeper(Host host) {
        List<String> out = play(host, "tp 0.5 64 0.5", "spawn minecraft:creeper 0.5 64 2.5");
        host.level.getEntitiesOfClass(Creeper.class, new AABB(0.5, 64, 2.5, 0.5, 64, 2.5).inflate(0.5)).forEach(c -> c.setNoAi(true));
        out.addAll(play(host, "look 0 10", "attack", "tick 11", "tp 0.5 64 3.5", "attack", "tick 11", "tp 0.5 64 6", "attack", "tick 1"));
        return out;
    }

    @Test
    void killsAndXpRaiseTheLevel() {
        Host host = Host.start();
        assertTrue(play(host, "give u_:null_hammer", "tick 1").contains("chat: You have no power yet. The next solar flare bursts in 5:00."));
        assertFalse(play(host, "relog", "tick 1").toString().contains("no power yet"));
        UModVariables.PlayerVariables v = host.localPlayer.getData(UModVariables.PLAYER_VARIABLES);
        assertTrue(killCreeper(host).contains("it died"));
        assertEquals(0, v.U13XP);

        play(host, "command /u13 genesis set Pyrokinesis");
        assertTrue(killCreeper(host).contains("it died"));
        assertEquals(5, v.U13XP);

        List<String> out = play(host, "command /u13 xp add 70", "tick 1");
        assertEquals(5, v.U13Level);
        assertEquals(5, v.U13XP);
        assertTrue(out.contains("action bar: Level 5!"), out.toString());
        assertTrue(out.contains("chat: Unlocked Inferno Torrent: assign it in the character menu (U)"), out.toString());
    }
}

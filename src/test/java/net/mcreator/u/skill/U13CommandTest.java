/*
 * Runs /u13 subcommands on one Host and checks the chat replies, the server and client player
 * variables, the cooldown switch and the solar flare timer. play joins the output lines of each
 * command in a batch, so all replies can be searched at once. client is the local player's
 * variable object, fetched once and read again after later commands, so those checks see updates
 * only if that same object is changed in place.
 */
package net.mcreator.u.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.flare.SolarFlare;
import net.mcreator.u.network.UModVariables;
import org.junit.jupiter.api.Test;

/** /u13: a power runs its select procedure (character set, slots reset, client told); the parser refuses bad arguments; op level 2 only. */
class U13CommandTest {
    private static List<String> play(Host host, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines)
            out.addAll(host.run(line));
        return out;
    }

    @Test
    void genesisLevelXpCooldownAndFlare() {
        Host host = Host.start();
        play(host, "command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "key U", "button 182.5 92", "button 173 161.5",
                "key U", "tick 1");
        UModVariables.PlayerVariables client = host.localPlayer.getData(UModVariables.PLAYER_VARIABLES);
        assertEquals("SKILL_1", client.Slot_X);
        // Switching the power sets ActiveCharacter and resets Slot_X from the SKILL_1 assigned
        // above to BOS.
        assertTrue(play(host, "command /u13 genesis set CinderRoot", "tick 1").contains("chat: Granted Cinder Root to 1 player(s)"));
        assertEquals("CAMARA", client.ActiveCharacter);
        assertEquals("BOS", client.Slot_X);

        // All three commands are refused by the parser's range and argument checks, leaving the
        // level at the 100 set earlier.
        assertTrue(play(host, "command /u13 level set 200").contains("chat: Integer must not be more than 100, found 200"));
        assertTrue(play(host, "command /u13 genesis set Nobody").contains("chat: Incorrect argument for command"));
        assertTrue(play(host, "command /u13 xp add 0").contains("chat: Integer must not be less than 1, found 0"));
        assertEquals(100, host.player.getData(UModVariables.PLAYER_VARIABLES).U13Level);

        // Starting from level 0, adding 25 XP ends at level 2 with 3 XP left, so 22 XP went into
        // the two level-ups.
        play(host, "command /u13 level set 0", "command /u13 xp add 25", "tick 1");
        assertEquals(2, client.U13Level);
        assertEquals(3, client.U13XP);

        assertTrue(play(host, "command /u13 cooldown false").contains("chat: Skill cooldowns are off"));
        assertFalse(SkillUse.cooldownsEnabled());
        // 90 seconds is reported as 1:30.
        assertTrue(play(host, "command /u13 flare in 90").contains("chat: Next solar flare in 1:30"));
        play(host, "command /u13 flare now");
        // After "flare now" the countdown restarts at 600 ticks.
        assertEquals(600, SolarFlare.ticksUntilBurst(host.server));

        // Once deopped, the player's level command has no effect, and the level stays at 2 from
        // before.
        host.server.getPlayerList().deop(host.player.getGameProfile());
        play(host, "command /u13 level set 50");
        assertEquals(2, host.player.getData(UModVariables.PLAYER_VARIABLES).U13Level);
    }
}

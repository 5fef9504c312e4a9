/*
 * Checks that one set of player variables survives sync, respawn, relog and a dimension change,
 * comparing the same five fields on the server player and the client's local player. The setup
 * sets the power, level 40 and 7 XP, then assigns slots through the character screen. assertKept
 * holds the expected values, so any step that loses or resets a field fails there.
 */
package net.mcreator.u.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.mcreator.u.example.Host;
import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The player variables reach the client, pass to the new player at respawn, are saved and loaded with the player at relog, and are resent on a dimension change. */
class PlayerVariablesTest {
    private static void assertKept(Player p) {
        UModVariables.PlayerVariables v = p.getData(UModVariables.PLAYER_VARIABLES);
        assertEquals("ANASTASIA", v.ActiveCharacter);
        assertEquals("SKILL_1", v.Slot_X);
        assertEquals("BOS", v.Slot_C);
        assertEquals(40, v.U13Level);
        assertEquals(7, v.U13XP);
    }

    @Test
    void variablesAreSyncedSavedAndKept() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 40", "command /u13 xp add 7",
                "key U", "button 182.5 92", "button 173 161.5", "key U", "tick 1"})
            host.run(line);
        assertKept(host.player);
        assertKept(host.localPlayer);

        // Generic kill damage of 1000 kills the player, which the respawn step that follows needs.
        host.player.hurt(host.level.damageSources().genericKill(), 1000f);
        // Both players are checked after every step: respawn, its tick, relog and its tick. A
        // failure therefore points at the step just run.
        for (String line : new String[] {"respawn", "tick 1", "relog", "tick 1"}) {
            host.run(line);
            assertKept(host.player);
            assertKept(host.localPlayer);
        }

        // The client copy is altered by hand first. Only a resend prompted by the posted
        // dimension-change event can restore it, and that event names overworld to nether without
        // moving the player.
        host.localPlayer.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter = "BOS";
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(host.player, Level.OVERWORLD, Level.NETHER));
        host.run("tick 1");
        assertKept(host.localPlayer);
    }
}

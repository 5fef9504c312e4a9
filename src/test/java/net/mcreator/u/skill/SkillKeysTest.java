package net.mcreator.u.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.mcreator.u.procedures.SearingLanceProcedure;
import org.junit.jupiter.api.Test;

/**
 * The X key runs the skill in slot X through the router and the gate: a blocking skill locks it out, then it starts,
 * its cooldown reaches the client and the HUD, a press during the cooldown is refused, and with cooldowns off it runs again.
 */
class SkillKeysTest {
    private static SkillUseClientState.Slot client(String id) {
        return SkillUseClientState.slots().get(id);
    }

    @Test
    void keyRunsTheSlotSkillThroughTheGate() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "key U",
                "button 182.5 92", "button 173 161.5", "button 204.5 92", "button 189 161.5", "key U", "key C", "tick 5", "key X"})
            host.run(line);
        assertTrue(SearingLanceProcedure.using(host.player));
        assertFalse(InfernoTorrentProcedure.using(host.player), "locked out by the lance");

        host.run("tick 170");
        host.run("key X");
        assertTrue(InfernoTorrentProcedure.using(host.player));
        assertTrue(client("SKILL_1").engaged);

        host.run("tick 40");
        assertEquals(100, client("SKILL_1").cdTotal);
        assertTrue(client("SKILL_1").cdEnd > SkillUseClientState.clock());
        assertTrue(host.run("frame").contains("  text \"4\" at 410,46"), "the HUD shows the seconds left");
        host.run("key X");
        assertFalse(InfernoTorrentProcedure.using(host.player), "refused while cooling down");

        host.run("command /u13 cooldown false");
        host.run("key X");
        assertTrue(InfernoTorrentProcedure.using(host.player));
    }
}

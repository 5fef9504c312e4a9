/*
 * Checks the ground idle effect by reading the host's "state" lines after stretches of standing
 * still. With a character that has idle clips, the test checks the effect is absent before 10 s,
 * present after 15 s, and gone after one step. With a character that has none, it checks the
 * effect never shows.
 */
package net.mcreator.u.fx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** Standing still for 10-15 s starts a ground idle clip for the characters that have them; a step ends it. */
class GroundIdleTest {
    private static boolean idling(Host host) {
        // Idling means a running-effects line that names "idle" followed by a word.
        return host.run("state").stream().anyMatch(l -> l.matches("effects running: .*idle \\w+.*"));
    }

    @Test
    void standingStillStartsAnIdleClipAndAStepEndsIt() {
        Host host = Host.start();
        host.run("command /u13 genesis set CinderRoot");
        // 190 ticks is 9.5 s, just under the 10 s lower bound.
        host.run("tick 190");
        assertFalse(idling(host), "not before 10 s");
        // 190 + 120 = 310 ticks is 15.5 s, past the 15 s upper bound, so the clip must have
        // started.
        host.run("tick 120");
        assertTrue(idling(host));
        host.run("key w 5");
        assertFalse(idling(host));
    }

    @Test
    void aCharacterWithoutIdleClipsNeverIdles() {
        Host host = Host.start();
        host.run("command /u13 genesis set Pyrokinesis");
        // 320 ticks is 16 s, past the upper bound, and still no idle clip.
        host.run("tick 320");
        assertFalse(idling(host));
    }
}

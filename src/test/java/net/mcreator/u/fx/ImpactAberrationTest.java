/*
 * Checks that the clap's impact aberration shows up as a post effect in a drawn frame and then
 * goes away. The test sets AbsoluteFlight at level 100 and clicks through the screen opened with
 * U. It then compares frames from before the X press, 12 ticks after it, and 10 ticks later.
 */
package net.mcreator.u.fx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** Redolant Man's clap (Breaking News) warps the caster's view: the impact aberration runs among the frame's post effects, then fades. */
class ImpactAberrationTest {
    /**
     * Looks for the aberration's post-effect line with an Intensity value; the line appears only
     * while the effect is active.
     */
    private static boolean aberration(List<String> frame) {
        return frame.stream().anyMatch(l -> l.startsWith("  post effect u_:shaders/post/impact_aberration.json {Intensity="));
    }

    @Test
    void theClapRunsTheAberrationInTheFrameUntilItFades() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set AbsoluteFlight", "command /u13 level set 100", "key U",
                "button 204.5 92", "button 173 161.5", "key U"})
            host.run(line);
        // This frame is checked before key X is pressed, so a later match can only come from the
        // clap.
        assertFalse(aberration(host.run("frame")));
        host.run("key X");
        host.run("tick 12");
        List<String> frame = host.run("frame");
        assertTrue(aberration(frame), frame.toString());
        host.run("tick 10");
        // At 22 ticks after the press, the intensity has dropped below the threshold at which the
        // effect is still listed.
        assertFalse(aberration(host.run("frame")), "faded below the threshold");
    }
}

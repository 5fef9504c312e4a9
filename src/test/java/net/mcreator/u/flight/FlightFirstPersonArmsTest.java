/*
 * Measures how much of the player's own skin is drawn in first person while flying. The test takes
 * off with AbsoluteFlight, then compares the vertex counts of two frames drawn one after the
 * other.
 */
package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** Flying in first person, the player's own body fades in under the camera. */
class FlightFirstPersonArmsTest {
    /**
     * Adds up the leading number of each frame line drawn with the translucent entity type on the
     * player skin texture.
     */
    private static int bodyVertices(List<String> frame) {
        return frame.stream().filter(l -> l.contains("vertices of entity_translucent[minecraft:textures/entity/player"))
                .mapToInt(l -> Integer.parseInt(l.trim().split(" ")[0])).sum();
    }

    @Test
    void ownBodyIsDrawnWhileFlying() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set AbsoluteFlight", "tick 20", "key space 1", "tick 1",
                "key space 1", "key space 8"})
            host.run(line);
        // The first frame after takeoff is expected to hold only the hands, and the next one the
        // faded-in body, which must add more than 100 vertices.
        int hands = bodyVertices(host.run("frame"));
        int body = bodyVertices(host.run("frame"));
        assertTrue(body > hands + 100, "hands only " + hands + ", with the body " + body);
    }
}

/*
 * Hatches a pet in front of the player and inspects the text dump that the Host's frame command
 * returns. The first frame must name both the body and face texture paths. After one more tick,
 * the dump's line starting with "frame" must not report zero live particles.
 */
package net.mcreator.u.pet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** The pet draws its body and face, and the flames rise from the emitters its renderer records. */
class KozRenderTest {
    @Test
    void bodyFaceAndFlames() {
        Host host = Host.start();
        for (String line : new String[] {"give u_:koz_spawn_egg", "useon 0 63 2", "look 0 40", "tick 2"})
            host.run(line);
        List<String> first = host.run("frame");
        assertTrue(first.stream().anyMatch(l -> l.contains("u_:textures/entity/koz/body_")), first.toString());
        assertTrue(first.stream().anyMatch(l -> l.contains("u_:textures/entity/koz/face_")), first.toString());
        // The extra tick falls between the two frames, so the particle count is read from a later
        // frame than the one that first drew the pet.
        host.run("tick 1");
        String second = host.run("frame").stream().filter(l -> l.startsWith("frame")).findFirst().orElseThrow();
        assertTrue(!second.contains(" 0 live particles"), second);
    }
}

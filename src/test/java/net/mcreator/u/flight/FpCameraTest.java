/*
 * Reads the first-person camera roll from drawn frames while the player banks in flight. It checks
 * the roll before and after the camera-follow preference is turned off on the preferences page. It
 * also checks that the setting is written to a properties file in the game's config directory. The
 * file is removed before and after the test, so no earlier or later run sees its value.
 */
package net.mcreator.u.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.mcreator.u.example.Host;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The first-person camera rolls with the flight's bank; switched off on the preferences page (saved to the file), it stays level. */
class FpCameraTest {
    /**
     * Takes the first frame line with "camera yaw" and parses the float after "roll ". It throws
     * if the frame has no such line.
     */
    private static float roll(List<String> frame) {
        String line = frame.stream().filter(l -> l.contains("camera yaw")).findFirst().orElseThrow();
        return Float.parseFloat(line.substring(line.indexOf("roll ") + 5));
    }

    /**
     * A forward press followed by a strafe press gives a turn, which makes the flight bank.
     */
    private static void turn(Host host) {
        host.run("key w 8");
        host.run("key a 4");
    }

    @Test
    void cameraFollowsTheBankUntilThePreferenceIsOff() throws Exception {
        Path prefs = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("u13-camera.properties");
        // An earlier run's saved "cameraFollow=false" would start the camera level and fail the
        // first roll check.
        Files.deleteIfExists(prefs);
        try {
            Host host = Host.start();
            for (String line : new String[] {"command /u13 genesis set AbsoluteFlight", "tick 20", "key space 1", "tick 1",
                    "key space 1", "key space 8"})
                host.run(line);
            turn(host);
            assertTrue(Math.abs(roll(host.run("frame"))) > 1f);

            // preferences tab, then the "camera follow" row
            for (String line : new String[] {"key U", "button 125.5 101.5", "button 193 137.25", "key U"})
                host.run(line);
            // The toggle is saved at once, not only when the game exits.
            assertTrue(Files.readString(prefs).contains("cameraFollow=false"));
            turn(host);
            // With the preference off, the same turn gives a roll of exactly zero.
            assertEquals(0f, roll(host.run("frame")));
        } finally {
            Files.deleteIfExists(prefs);
            // The config directory is removed only when the file was the last thing in it. The
            // try-with-resources closes the directory stream that Files.list keeps open.
            if (Files.isDirectory(prefs.getParent()))
                try (var left = Files.list(prefs.getParent())) {
                    if (left.findAny().isEmpty())
                        Files.delete(prefs.getParent());
                }
        }
    }
}

/*
 * Keeps three client-side first-person camera flags in static fields, read lazily from a
 * properties file in the game directory's config folder and rewritten after each toggle. Every
 * getter and toggle calls load() first, so the file is read at most once per session. get and
 * toggle map index 0 to fullBody, 1 to cameraFollow and any other value to headgear.
 */
package net.mcreator.u.client.ui;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.u.UMod;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Birinci sahis kamera tercihlerini istemci tarafinda saklar; game dir config klasorunde
 * {@code u13-camera.properties}. Ilk erisimde bir kez okunur, her degisiklikte yazilir.
 */
@OnlyIn(Dist.CLIENT)
public final class FpPrefs {

    private FpPrefs() {
    }

    /**
     * Guards load(); it is never reset, so editing the file by hand during a session has no effect
     * until restart.
     */
    private static boolean loaded = false;
    private static boolean fullBody = true;
    private static boolean cameraFollow = true;
    private static boolean headgear = false;

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("u13-camera.properties");
    }

    private static void load() {
        if (loaded) return;
        // Set before the file is read, so a missing or unreadable file is not retried and the
        // field defaults stay in force.
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
            // Missing keys fall back to the same values as the field initialisers; any text other
            // than "true" (ignoring case) parses to false.
            fullBody = Boolean.parseBoolean(p.getProperty("fullBody", "true"));
            cameraFollow = Boolean.parseBoolean(p.getProperty("cameraFollow", "true"));
            headgear = Boolean.parseBoolean(p.getProperty("headgear", "false"));
        } catch (Exception e) {
            // All three assignments come after p.load, so if reading fails no flag is changed and
            // only a warning is logged.
            UMod.LOGGER.warn("u13-camera.properties okunamadi: {}", e.toString());
        }
    }

    private static void save() {
        Properties p = new Properties();
        p.setProperty("fullBody", Boolean.toString(fullBody));
        p.setProperty("cameraFollow", Boolean.toString(cameraFollow));
        p.setProperty("headgear", Boolean.toString(headgear));
        try {
            Path f = file();
            // Creates the config folder first so a fresh game directory does not make the write
            // fail.
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f)) {
                p.store(w, "Universe-13 birinci sahis kamera tercihleri");
            }
        } catch (Exception e) {
            // A failed write is only logged; the flipped value still holds in memory for this
            // session.
            UMod.LOGGER.warn("u13-camera.properties yazilamadi: {}", e.toString());
        }
    }

    public static boolean fullBody() { load(); return fullBody; }
    public static boolean cameraFollow() { load(); return cameraFollow; }
    public static boolean headgear() { load(); return headgear; }
    /** index 0 = FULLBODY, 1 = CAMERAFOLLOW, digerleri = HEADGEAR. */
    public static boolean get(int i) { return i == 0 ? fullBody() : i == 1 ? cameraFollow() : headgear(); }

    public static void toggle(int i) {
        // Loads before flipping; without it, a toggle as the first access would save the defaults
        // and overwrite flags already in the file.
        load();
        if (i == 0) fullBody = !fullBody;
        else if (i == 1) cameraFollow = !cameraFollow;
        else headgear = !headgear;
        // Writes all three keys each time, not just the changed one.
        save();
    }
}

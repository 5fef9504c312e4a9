package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.tailor.PatternCategory;
import net.mcreator.u.tailor.SuitPatterns;
import org.junit.jupiter.api.Test;

/** The two creative tabs: the wearables in U13, the rest with a scroll per category and every pattern piece in U13 Gear. */
class CreativeTabsTest {
    private static String tab(Host host, String id) {
        List<String> out = host.run("tab " + id);
        return out.stream().filter(l -> l.startsWith("tab ")).findFirst().orElseThrow(() -> new AssertionError(out.toString()));
    }

    @Test
    void tabsListTheirItems() {
        Host host = Host.start();
        String main = tab(host, "u_:u13_main");
        assertTrue(main.startsWith("tab u_:u13_main \"U13\": 23 items [1 u_:redolant_cape,"), main);
        assertTrue(main.endsWith("1 u_:solarion_headband, 1 u_:solarion_sash]"), main);
        String gear = tab(host, "u_:u13_gear");
        assertTrue(gear.startsWith("tab u_:u13_gear \"U13 Gear\": " + (15 + PatternCategory.values().length + SuitPatterns.all().size())
                + " items [1 u_:nullwater_bucket,"), gear);
        // the game's spawn-eggs tab gets the pet's egg, and none of the mod's gear
        assertEquals("tab minecraft:spawn_eggs \"itemGroup.spawnEggs\": 1 items [1 u_:koz_spawn_egg]", tab(host, "minecraft:spawn_eggs"));
    }
}

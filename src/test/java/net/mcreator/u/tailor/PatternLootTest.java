package net.mcreator.u.tailor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** Pattern scrolls come only from the loot tables the u_:pattern_scrolls modifier lists. */
class PatternLootTest {
    private static int scrolls(Host host, String table, int rolls) {
        int n = 0;
        for (int i = 0; i < rolls; i++)
            if (host.run("loot " + table).get(0).contains("u_:pattern_scroll_"))
                n++;
        return n;
    }

    @Test
    void listedTablesGiveScrollsOthersNone() {
        Host host = Host.start();
        int found = scrolls(host, "minecraft:chests/simple_dungeon", 40);
        // the modifier's chance is 0.3: some rolls give a scroll, not all
        assertTrue(found > 0 && found < 40, "scrolls in 40 rolls: " + found);
        // and they reach the player
        int held = 0;
        for (int i = 0; i < host.player.getInventory().getContainerSize(); i++)
            if (host.player.getInventory().getItem(i).getItem() instanceof PatternScrollItem)
                held++;
        assertEquals(found, held);
        assertEquals(0, scrolls(host, "minecraft:chests/village/village_butcher", 40));
    }
}

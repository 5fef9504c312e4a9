package net.mcreator.u.tailor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The cutting table: a revealed scroll and its materials, a stitch started from the table's screen; three uses per scroll. */
class CuttingTableTest {
    private static final BlockPos TABLE = new BlockPos(4, 64, 8);

    private static CuttingTableBlockEntity table(Host host) {
        return (CuttingTableBlockEntity) host.level.getBlockEntity(TABLE);
    }

    private static int headbands(Host host) {
        int n = 0;
        for (ItemStack s : host.player.getInventory().items)
            if (s.is(SolarionGear.HEADBAND.get()))
                n++;
        return n;
    }

    /** Loads the table with a headband's materials (2 blue wool, a string), stitches it through the screen's button and
     *  takes the piece with a click on it in the drawn table. */
    private static void stitch(Host host, int hotbarKey) {
        for (String line : new String[] {"key " + hotbarKey, "give minecraft:blue_wool 2", "useon 4 64 8", "useon 4 64 8", "give minecraft:string",
                "useon 4 64 8", "useon 4 64 8", "button 290 215", "tick 210", "frame", "button 213 23", "key E"})
            host.run(line);
    }

    @Test
    void stitchesThreeTimesThenTheScrollIsGone() {
        Host host = Host.start();
        // a head scroll (one piece: the solarion headband), read ready, laid on the table
        host.run("give u_:pattern_scroll_head");
        PatternScrollItem.setProgress(host.player.getMainHandItem(), 1f);
        for (String line : new String[] {"tp 6.5 64 3.5", "place u_:cutting_table 4 64 8", "useon 4 64 8"})
            host.run(line);
        assertEquals("solarion_headband", PatternScrollItem.piece(table(host).scroll).id());
        // each round's materials and piece take the next free hotbar slot
        stitch(host, 1);
        assertEquals(1, headbands(host));
        // the inventory opened while the table's lean lasts draws in its place: the hidden body leaves no pose pushed
        host.run("key E");
        assertTrue(String.join("\n", host.run("screen")).contains("text \"container.crafting\" at 222,43"));
        host.run("key E");
        assertEquals(2, PatternScrollItem.uses(table(host).scroll));
        stitch(host, 2);
        stitch(host, 3);
        assertEquals(3, headbands(host));
        assertTrue(table(host).scroll.isEmpty());
        // with no scroll left, the stitch button makes nothing
        for (String line : new String[] {"key 4", "give minecraft:blue_wool 2", "useon 4 64 8", "button 290 215", "tick 210"})
            host.run(line);
        assertEquals(0, table(host).craftTicks);
        assertTrue(table(host).output.isEmpty());
        assertEquals(3, headbands(host));
    }

    @Test
    void unreadScrollStaysInHandAndItsFirstReadOpensIt() {
        Host host = Host.start();
        for (String line : new String[] {"give u_:pattern_scroll_head", "tp 6.5 64 3.5", "place u_:cutting_table 4 64 8",
                "useon 4 64 8"})
            host.run(line);
        assertTrue(table(host).scroll.isEmpty());
        assertTrue(host.player.getMainHandItem().getItem() instanceof PatternScrollItem);
        // the server writes the piece while the scroll is read; the client's read goes on with the re-sent stack
        host.run("look -90 0");
        host.run("use 8");
        String frame = String.join("\n", host.run("frame"));
        assertTrue(frame.contains("tailor/sheet.png"), frame);
    }
}

/*
 * Places nullwater through Host commands and checks two of its rules in the world: a glass bottle
 * fills only from a source block, and nullwater next to lava is removed while nullwater farther
 * away stays. Each test starts a fresh Host.
 */
package net.mcreator.u.nullwater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The nullwater fluid in the world: a glass bottle fills from a source, and lava next to it takes it away. */
class NullwaterTest {
    @Test
    void glassBottleFillsFromSource() {
        Host host = Host.start();
        // Yaw −90 faces +x, and pitch 45 tilts the view down toward the source at 2 64 0.
        for (String line : new String[] {"place u_:nullwater 2 64 0", "give minecraft:glass_bottle 2", "look -90 45", "use"})
            host.run(line);
        // One of the two bottles was filled: one empty bottle stays in the hand and the filled one
        // goes to the inventory.
        assertEquals(Items.GLASS_BOTTLE, host.player.getMainHandItem().getItem());
        assertEquals(1, host.player.getMainHandItem().getCount());
        assertTrue(host.player.getInventory().contains(new ItemStack(Nullwater.BOTTLE.get())));
        // flowing nullwater is not a source: nothing to fill from
        host.level.setBlock(new BlockPos(2, 64, 0), Nullwater.BLOCK.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, 3), 3);
        // The same use on level-3 flow leaves the one empty bottle in hand.
        host.run("use");
        assertEquals(1, host.player.getMainHandItem().getCount());
    }

    @Test
    void lavaTakesNullwaterAway() {
        Host host = Host.start();
        host.run("place minecraft:lava 3 64 0");
        host.run("place u_:nullwater 2 64 0");
        host.run("place u_:nullwater 2 64 3");
        // The source placed next to the lava at 3 64 0 is gone; the one at 2 64 3, three blocks
        // away, stays.
        assertTrue(host.level.getBlockState(new BlockPos(2, 64, 0)).isAir());
        assertEquals(Nullwater.BLOCK.get(), host.level.getBlockState(new BlockPos(2, 64, 3)).getBlock());
    }
}

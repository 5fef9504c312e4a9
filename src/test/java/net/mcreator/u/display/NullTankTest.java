/*
 * Checks the Null Tank, a 3x3x3 block placed as one from a crafted item, whose block entity at
 * BASE holds the fluid tank and the chosen pose. Each test starts a new host; placed crafts the
 * tank, runs any extra lines, then places it from in front at pitch 22. Tests cover filling
 * through a sealed pipe on the lid from a forged cauldron, posing and breaking it into drops and
 * sources, the lid inlet opening only under a pipe, and placement blocked by a block in the way
 * and undone from a corner shell.
 */
package net.mcreator.u.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

/** The Null Tank: filled from a sealed pipe on its lid, posed through its screen, broken; its lid inlet and its shell. */
class NullTankTest {
    private static final BlockPos BASE = new BlockPos(8, 64, 4);
    /**
     * The grid has glass panes on both sides of the mannequin; the wrong grid in MannequinTest
     * differs in one of them.
     */
    private static final String TANK = "craft minecraft:copper_block minecraft:netherite_ingot minecraft:gold_block "
            + "minecraft:glass_pane u_:suit_mannequin minecraft:glass_pane minecraft:copper_block minecraft:glowstone minecraft:gold_block";

    /** A crafted tank placed at BASE (its 3x3x3 around the column), the player in front of it. */
    private static Host placed(String... between) {
        Host host = Host.start();
        host.run("tp 8.5 64 0.5");
        host.run(TANK);
        // Extra lines run after the tank is crafted and before it is placed, so any further crafts
        // land in other slots.
        for (String line : between)
            host.run(line);
        host.run("look 0 22");
        host.run("use");
        return host;
    }

    private static NullTankBlockEntity tank(Host host) {
        // Casts whatever block entity is at BASE; this assumes the tank was placed there.
        return (NullTankBlockEntity) host.level.getBlockEntity(BASE);
    }

    private static List<String> drops(Host host) {
        // Item drops within three blocks of BASE as sorted registry ids.
        return host.level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(3)).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()).sorted().toList();
    }

    @Test
    void filledFromSealedPipePosedAndBroken() {
        // the crafted pipes wait in the second hotbar slot while the tank goes down
        Host host = placed("craft minecraft:copper_block minecraft:copper_block minecraft:copper_block minecraft:copper_block "
                + "minecraft:glass_pane minecraft:copper_block minecraft:copper_block minecraft:copper_block minecraft:copper_block");
        assertEquals(2, host.player.getInventory().getItem(1).getCount());
        // The sealed pipe sits on the lid at y 67, BASE.above(3), and the cauldron beside it is
        // forged with an ingot, then worked on with the pickaxe before six buckets are poured in.
        for (String line : new String[] {"place u_:sealed_pipe 8 67 4", "place minecraft:cauldron 8 67 3",
                "give minecraft:netherite_ingot", "useon 8 67 3", "tick 30", "give minecraft:netherite_pickaxe",
                "tp 8.5 64 9.5", "useon 8 67 3", "give u_:redolant_suit_chest", "give u_:nullwater_bucket 6", "key 4"})
            host.run(line);
        for (int i = 0; i < 6; i++)
            host.run("useon 8 67 3");
        // 1500 ticks give the cauldron time to empty through the pipe until the tank reports it is
        // full.
        host.run("tick 1500");
        assertEquals(NullTankBlockEntity.CAPACITY, tank(host).tank.getFluidAmount());
        for (String line : new String[] {"key 3", "use", "tp 8.5 64 0.5", "look 0 10", "use", "button 0", "button 6"})
            host.run(line);
        // After the suit is worn and the screen opened, buttons 0 and 6 leave the pose key at
        // redolant_hover, which the screen text also shows.
        assertEquals("redolant_hover", tank(host).poseKey);
        assertTrue(host.run("screen").toString().contains("Redolant Hover"));
        host.run("key E");
        host.run("click 8 64 4");
        // Clicking BASE breaks the tank, and the top of its three-high column at BASE.above(2) is
        // air afterwards.
        assertTrue(host.level.getBlockState(BASE.above(2)).isAir());
        assertEquals(List.of("u_:null_tank", "u_:redolant_suit_chest"), drops(host));
        // 2000 mB leave two sources
        assertTrue(host.level.getBlockState(BASE).is(Nullwater.BLOCK.get()));
        assertTrue(host.level.getBlockState(BASE.north()).is(Nullwater.BLOCK.get()));
    }

    @Test
    void lidOpensOnlyUnderASealedPipe() {
        Host host = placed();
        FluidStack nullwater = new FluidStack(Nullwater.SOURCE.get(), 100);
        // With nothing above it the lid refuses nullwater from UP.
        assertFalse(tank(host).accepts(nullwater, Direction.UP));
        host.run("place u_:sealed_pipe 8 67 4");
        // Placing the pipe sets its DOWN side on the block right above the three-high tank.
        assertTrue(host.level.getBlockState(BASE.above(3)).getValue(SealedPipeBlock.side(Direction.DOWN)));
        assertTrue(tank(host).accepts(nullwater, Direction.UP));
        // Only the UP face takes fluid; a side face such as NORTH still refuses.
        assertFalse(tank(host).accepts(nullwater, Direction.NORTH));
        host.run("click 8 67 4");
        // Breaking the pipe closes the lid again.
        assertFalse(tank(host).accepts(nullwater, Direction.UP));
    }

    @Test
    void placedOnlyIntoFreeSpaceAndBrokenWholeFromItsShell() {
        Host host = Host.start();
        // Stone at 9 66 5 sits in a corner of the 3x3x3 the tank needs (x 7 to 9, y 64 to 66, z 3
        // to 5), so the first placement must fail.
        host.run("place minecraft:stone 9 66 5");
        for (String line : new String[] {"tp 8.5 64 0.5", TANK, "look 0 22", "use"})
            host.run(line);
        assertTrue(host.level.getBlockState(BASE).isAir());
        // Breaking the stone frees the space; the second use then places the tank.
        host.run("click 9 66 5");
        host.run("use");
        assertTrue(host.level.getBlockState(BASE.above(2)).getBlock() instanceof NullTankBlock);
        // The corner that held the stone now holds a tank shell block.
        assertEquals(DisplayRegistry.TANK_SHELL.get(), host.level.getBlockState(new BlockPos(9, 66, 5)).getBlock());
        // a hit on a corner shell takes the whole tank down and drops it
        host.run("click 9 66 5");
        // Every one of the 27 positions must be air after the single hit on the shell.
        for (BlockPos p : BlockPos.betweenClosed(BASE.offset(-1, 0, -1), BASE.offset(1, 2, 1)))
            assertTrue(host.level.getBlockState(p).isAir(), p.toShortString());
        assertNotEquals(List.of(), drops(host));
        assertTrue(drops(host).contains("u_:null_tank"));
    }
}

package net.mcreator.u.nullforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The Null Forge through its screen: nullwater piped from a netherite cauldron into the inlet at its back, water and
 * lava buckets put in its slots, the grid knocked out to the blade's shape and cast.
 */
class NullForgeTest {
    /** The forge at 0 64 2 facing the player, fed by a cauldron of 6000 mB nullwater through a glass pipe behind it. */
    private static Host forgeWithNullwater() {
        Host host = Host.start();
        for (String line : new String[] {"place u_:null_forge 0 64 2", "place u_:netherite_cauldron 0 64 4",
                "give minecraft:netherite_pickaxe", "useon 0 64 4", "place u_:glass_pipe 0 64 3"})
            host.run(line);
        for (int k = 2; k <= 7; k++) {
            host.run("give u_:nullwater_bucket");
            host.run("key " + k);
            host.run("useon 0 64 4");
        }
        host.run("tick 300");
        return host;
    }

    /** Opens the forge's screen, moves the hotbar's last two items into the water and lava slots, knocks out the blade. */
    private static void bladeOnTheGrid(Host host) {
        host.run("key 1");
        host.run("useon 0 64 2");
        for (String line : new String[] {"button 267 215", "button 146 118", "button 285 215", "button 192 118", "tick 2"})
            host.run(line);
        for (int i : new int[] {0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 19, 20, 21, 23, 24})
            host.run("button " + (144 + i % 5 * 15) + " " + (34 + i / 5 * 15));
    }

    private static NullForgeBlockEntity forge(Host host) {
        return (NullForgeBlockEntity) host.level.getBlockEntity(new BlockPos(0, 64, 2));
    }

    @Test
    void castMakesTheBlade() {
        Host host = forgeWithNullwater();
        int piped = forge(host).nullTank.getFluidAmount();
        assertTrue(piped >= NullShapes.BLADE.nullCost(), "piped " + piped);
        host.run("give minecraft:water_bucket");
        host.run("give minecraft:lava_bucket");
        bladeOnTheGrid(host);
        assertTrue(host.run("hover 241 92").toString().contains("Ready to cast"));
        host.run("button 241 92");
        host.run("tick 60");
        ItemStack out = forge(host).items.getStackInSlot(NullForgeBlockEntity.SLOT_OUT);
        assertEquals(NullForgeRegistry.NULL_BLADE.get(), out.getItem());
        assertEquals(750, forge(host).water);
        assertEquals(750, forge(host).lava);
        assertEquals(0, forge(host).broken);
        assertTrue(host.run("screen").contains("slot 2: 1 u_:null_blade"));
        // broken, the forge drops what its slots hold
        host.run("key E");
        host.run("click 0 64 2");
        assertTrue(host.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(-2, 62, 0, 2, 67, 4))
                .stream().anyMatch(e -> e.getItem().is(NullForgeRegistry.NULL_BLADE.get())));
    }

    @Test
    void withoutLavaNothingIsCast() {
        Host host = forgeWithNullwater();
        host.run("give minecraft:water_bucket");
        host.run("give minecraft:bucket");
        bladeOnTheGrid(host);
        assertTrue(host.run("hover 241 92").toString().contains("Needs 250 mB of lava"));
        host.run("button 241 92");
        host.run("tick 60");
        assertTrue(forge(host).items.getStackInSlot(NullForgeBlockEntity.SLOT_OUT).isEmpty());
        assertEquals(1000, forge(host).water);
        // the server refuses a cast the screen would not send
        host.player.containerMenu.clickMenuButton(host.player, NullForgeBlockEntity.BTN_CRAFT);
        host.run("tick 60");
        assertTrue(forge(host).items.getStackInSlot(NullForgeBlockEntity.SLOT_OUT).isEmpty());
        assertEquals(1000, forge(host).water);
    }
}

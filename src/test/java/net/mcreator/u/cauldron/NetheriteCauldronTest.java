package net.mcreator.u.cauldron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The netherite cauldron: forged from a cauldron, buckets in and out, an opened side pouring into glass pipes. */
class NetheriteCauldronTest {
    private static final BlockPos POS = new BlockPos(0, 64, 3);

    /** A cauldron forged at POS with a pickaxe in the first hotbar slot and the given nullwater buckets in hand. */
    private static Host forged(int buckets) {
        Host host = Host.start();
        for (String line : new String[] {"give minecraft:netherite_pickaxe", "give minecraft:netherite_ingot", "key 2",
                "place minecraft:cauldron 0 64 3", "useon 0 64 3", "tick 30", "give u_:nullwater_bucket " + buckets})
            host.run(line);
        for (int i = 0; i < buckets; i++)
            host.run("useon 0 64 3");
        return host;
    }

    private static NetheriteCauldronBlockEntity cauldron(Host host) {
        return (NetheriteCauldronBlockEntity) host.level.getBlockEntity(POS);
    }

    @Test
    void forgedFilledAndPouringIntoGlassPipes() {
        Host host = forged(5);
        assertFalse(host.level.getBlockState(POS).getValue(NetheriteCauldronBlock.FORGING));
        assertEquals(5000, cauldron(host).tank.getFluidAmount());
        // the empty bucket in hand takes one back out
        host.run("useon 0 64 3");
        assertEquals(4000, cauldron(host).tank.getFluidAmount());
        assertTrue(host.player.getMainHandItem().is(Nullwater.BUCKET.get()));
        for (String line : new String[] {"place u_:glass_pipe 1 64 3", "place u_:glass_pipe 2 64 3", "tp 6.5 64 3.5", "key 1",
                "useon 0 64 3", "tick 100"})
            host.run(line);
        assertTrue(host.level.getBlockState(POS).getValue(NetheriteCauldronBlock.EAST));
        assertTrue(cauldron(host).tank.getFluidAmount() < 4000);
        // the far pipe's open east end spills what came through the first one
        GlassPipeBlockEntity far = (GlassPipeBlockEntity) host.level.getBlockEntity(POS.east(2));
        assertTrue(far.spilled[1] > 0);
        // an ingot closes the side again
        host.run("give minecraft:netherite_ingot");
        host.run("key 4");
        host.run("useon 0 64 3");
        assertFalse(host.level.getBlockState(POS).getValue(NetheriteCauldronBlock.EAST));
    }

    @Test
    void forgingThrowsItsRingOnTheClient() {
        Host host = Host.start();
        for (String line : new String[] {"give minecraft:netherite_ingot", "place minecraft:cauldron 0 64 3", "useon 0 64 3", "tick 12"})
            host.run(line);
        String frame = host.run("frame").get(0);
        assertFalse(frame.contains(" 0 live particles"), frame);
    }

    @Test
    void keepsItsLast2000mB() {
        Host host = forged(3);
        for (String line : new String[] {"tp 6.5 64 3.5", "key 1", "useon 0 64 3", "tick 6000"})
            host.run(line);
        assertEquals(2000, cauldron(host).tank.getFluidAmount());
        // the 1000 mB that left it spilled on the ground as a source
        assertTrue(host.level.getBlockState(POS.east()).is(Nullwater.BLOCK.get()));
        // the pour held back at 2000 mB owes nothing: a bucket poured in afterwards leaves at the tap's rate
        for (String line : new String[] {"tick 2000", "give u_:nullwater_bucket", "key 4", "useon 0 64 3", "tick 1"})
            host.run(line);
        assertTrue(cauldron(host).tank.getFluidAmount() >= 2990, "" + cauldron(host).tank.getFluidAmount());
    }
}

package net.mcreator.u.tailor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The vapor grate: a scroll laid on it over a nullwater cauldron is revealed by the steam; it comes back to an empty hand. */
class VaporGrateTest {
    private static final BlockPos GRATE = new BlockPos(0, 65, 3);

    /** A netherite cauldron under a grate, filled with one bucket of the given fluid, and a head scroll laid on the grate. */
    private static Host grate(String bucket) {
        Host host = Host.start();
        for (String line : new String[] {"give minecraft:netherite_ingot", "place minecraft:cauldron 0 64 3", "useon 0 64 3",
                "tick 30", "give " + bucket, "useon 0 64 3", "place u_:vapor_grate 0 65 3", "give u_:pattern_scroll_head",
                "key 2", "useon 0 65 3"})
            host.run(line);
        return host;
    }

    private static VaporGrateBlockEntity be(Host host) {
        return (VaporGrateBlockEntity) host.level.getBlockEntity(GRATE);
    }

    @Test
    void revealedOverNullwaterAndTakenBack() {
        Host host = grate("u_:nullwater_bucket");
        assertTrue(host.player.getMainHandItem().isEmpty());
        host.run("tick 100");
        assertFalse(PatternScrollItem.revealed(be(host).scroll));
        host.run("tick 101");
        assertTrue(PatternScrollItem.revealed(be(host).scroll));
        host.run("useon 0 65 3");
        assertTrue(PatternScrollItem.revealed(host.player.getMainHandItem()));
        assertTrue(be(host).scroll.isEmpty());
    }

    @Test
    void noSteamOverWaterAndBreakingDropsTheScroll() {
        Host host = grate("minecraft:water_bucket");
        assertEquals(1000, ((net.mcreator.u.cauldron.NetheriteCauldronBlockEntity) host.level.getBlockEntity(GRATE.below()))
                .tank.getFluidAmount());
        host.run("tick 300");
        assertEquals(0f, PatternScrollItem.progress(be(host).scroll));
        host.run("click 0 65 3");
        assertTrue(host.level.getEntitiesOfClass(ItemEntity.class, new AABB(GRATE).inflate(2)).stream()
                .anyMatch(e -> e.getItem().getItem() instanceof PatternScrollItem));
    }
}

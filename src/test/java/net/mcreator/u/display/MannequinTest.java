/*
 * Checks the suit mannequin through the host's commands: a 3x3 grid crafted with an armor stand in
 * the middle, the mannequin placed, a chest piece moved onto it through its screen, then two quick
 * hits breaking it into drops. A second test crafts two wrong grids and expects nothing to come of
 * them.
 */
package net.mcreator.u.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.redolant.RedolantGear;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The suit mannequin: crafted, placed, dressed through its screen, broken by two hits; a wrong grid crafts nothing. */
class MannequinTest {
    /**
     * Nine ids in grid order with %s in the centre slot; only that centre item changes between the
     * good and the wrong grid.
     */
    private static final String GRID = "minecraft:oak_planks minecraft:oak_planks minecraft:oak_planks minecraft:oak_planks %s "
            + "minecraft:oak_planks minecraft:oak_slab minecraft:oak_slab minecraft:oak_slab";

    private static List<MannequinEntity> mannequins(Host host) {
        // Counts mannequins within eight blocks of the player's block.
        return host.level.getEntitiesOfClass(MannequinEntity.class, new AABB(host.player.blockPosition()).inflate(8));
    }

    @Test
    void craftedPlacedDressedAndBroken() {
        Host host = Host.start();
        // Looking down places the mannequin; using the chest piece puts it on the player; looking
        // at the mannequin and using opens its screen.
        for (String line : new String[] {"craft " + GRID.formatted("minecraft:armor_stand"), "look 0 45", "use",
                "give u_:redolant_suit_chest", "use", "look 0 20", "use"})
            host.run(line);
        assertEquals(1, mannequins(host).size());
        MannequinEntity m = mannequins(host).get(0);
        assertTrue(host.run("screen").toString().contains("Swap"));
        host.run("button 0");
        assertTrue(m.getSuit(1).is(RedolantGear.SUIT_CHEST.get()));
        // Armor index 2 is the chest slot, so the Swap button moved the piece off the player onto
        // the mannequin's suit slot 1.
        assertTrue(host.player.getInventory().armor.get(2).isEmpty());
        host.run("key E");
        // one hit only wobbles it, the second within 5 ticks breaks it
        host.run("attack");
        assertTrue(m.isAlive());
        host.run("attack");
        assertTrue(m.isRemoved());
        // Drops near the mannequin are turned into registry ids and sorted, so the comparison does
        // not depend on the order they spawned in.
        List<String> drops = host.level.getEntitiesOfClass(ItemEntity.class, new AABB(m.blockPosition()).inflate(2)).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()).sorted().toList();
        assertEquals(List.of("u_:redolant_suit_chest", "u_:suit_mannequin"), drops);
    }

    @Test
    void wrongGridCraftsNothing() {
        Host host = Host.start();
        assertTrue(host.run("craft " + GRID.formatted("minecraft:stick")).contains("no recipe matches"));
        // a tank grid whose two panes differ
        assertTrue(host.run("craft minecraft:copper_block minecraft:netherite_ingot minecraft:gold_block minecraft:glass_pane "
                + "u_:suit_mannequin minecraft:glass minecraft:copper_block minecraft:glowstone minecraft:gold_block")
                .contains("no recipe matches"));
        // An empty inventory shows that neither failed craft put anything in it.
        assertTrue(host.player.getInventory().isEmpty());
    }
}

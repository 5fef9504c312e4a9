/*
 * Exercises cape wear: wetness from water, burn damage from lava, the burn percent in the tooltip,
 * and anvil repair with wool. Each test equips a cape and drives it through water and lava placed
 * near the origin. It then reads the worn cape's values with the event helpers for that cape type.
 * The anvil tests check both what repair changes and what it leaves. Two tests cover a relog after
 * the cape was soaked and the texture kept by a swapped cape after the old cape's cloth is cleaned
 * up.
 */
package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.example.Host;
import net.mcreator.u.heliosera.HelioseraCapeEvents;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.CapeWearEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A worn cape soaks in water and burns in lava, shows it in its tooltip, and wool in an anvil repairs it. */
class CapeWearTest {
    /**
     * Reads the cape worn on the server player, so each call sees the current stack after any
     * update.
     */
    private static ItemStack cape(Host host) {
        return host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE);
    }

    private static void soakAndBurn(Host host) {
        // The player stands 20 ticks in water at x 3, then 30 ticks in lava at x 5, then goes back
        // to the origin for one tick.
        for (String line : new String[] {"place minecraft:water 3 64 0", "tp 3.5 64 0.5", "tick 20", "place minecraft:lava 5 64 0",
                "tp 5.5 64 0.5", "tick 30", "tp 0.5 64 0.5", "tick 1"})
            host.run(line);
    }

    @Test
    void redolantCapeWearsAndIsRepairedWithWool() {
        Host host = Host.start();
        host.run("give u_:redolant_cape");
        host.run("use");
        host.run("place minecraft:water 3 64 0");
        host.run("tp 3.5 64 0.5");
        host.run("tick 20");
        // 20 ticks in water bring wetness to its full value of 100.
        assertEquals(100, CapeWearEvents.wetness(cape(host)));
        soakAndBurn(host);
        int burn = CapeWearEvents.damage(cape(host)).burn();
        assertTrue(burn > 100, "burned " + burn);
        // the tooltip on the cape slot, then the cape into the first inventory slot
        for (String line : new String[] {"key E", "button 0"})
            host.run(line);
        List<String> tip = host.run("hover 110 53");
        // The tooltip shows burn / 8 rounded, so a burn of 400 reads "Burned: 50%" and 800 would
        // be 100%.
        assertTrue(tip.get(0).contains("\"Burned: " + Math.round(burn / 8f) + "%\""), tip.toString());
        // The cape is moved out of its accessory slot into the inventory. An anvil and three wool
        // are then placed and given, and the clicks load the anvil and take the result.
        for (String line : new String[] {"button 110 53", "button 137 125", "key E", "place minecraft:anvil 2 65 0",
                "give minecraft:white_wool 3", "look -90 30", "useon 2 65 0", "button 137 125", "button 156 88", "button 137 183",
                "button 205 88", "button 263 88", "button 137 183"})
            host.run(line);
        // The repaired cape ends up in the main hand.
        ItemStack repaired = host.player.getMainHandItem();
        assertTrue(CapeWearEvents.damage(repaired).isNone());
        assertTrue(CapeWearEvents.wetness(repaired) > 0, "repair keeps the wetness");
        // Slot 1 of the anvil menu goes from 3 wool to 2, so one repair uses one wool.
        assertEquals(2, host.player.containerMenu.getSlot(1).getItem().getCount(), "one wool used");
    }

    /** The anvil makes nothing of an undamaged cape with wool, nor of a damaged one with anything but wool. */
    @Test
    void anvilNeedsDamageAndWool() {
        Host host = Host.start();
        host.run("give u_:redolant_cape");
        host.run("use");
        soakAndBurn(host);
        for (String line : new String[] {"key E", "button 0", "button 110 53", "button 137 125", "key E", "give u_:redolant_cape",
                "give minecraft:white_wool", "give minecraft:coal", "place minecraft:anvil 2 65 0", "look -90 30", "useon 2 65 0",
                "button 137 183", "button 156 88", "button 155 183", "button 205 88"})
            host.run(line);
        // The fresh cape in slot 0 has no damage, so the anvil has nothing to repair.
        assertTrue(CapeWearEvents.damage(host.player.containerMenu.getSlot(0).getItem()).isNone());
        assertTrue(host.player.containerMenu.getSlot(2).getItem().isEmpty(), "undamaged cape");
        // The fresh cape is swapped for the damaged one, and the wool is swapped for coal.
        for (String line : new String[] {"button 156 88", "button 137 183", "button 205 88", "button 155 183", "button 137 125",
                "button 156 88", "button 173 183", "button 205 88"})
            host.run(line);
        assertTrue(host.player.containerMenu.getSlot(1).getItem().is(Items.COAL));
        assertTrue(host.player.containerMenu.getSlot(2).getItem().isEmpty(), "coal is no wool");
    }

    @Test
    void helioseraCapeWearsToo() {
        Host host = Host.start();
        host.run("give u_:heliosera_cape");
        host.run("use");
        soakAndBurn(host);
        assertTrue(HelioseraCapeEvents.damage(cape(host)).burn() > 100);
        // Lava lowers wetness below the 100 reached in water.
        assertTrue(HelioseraCapeEvents.wetness(cape(host)) < 100, "lava dries it");
    }

    /** Soaked long ago, then a relog (the new player's tick count starts again): heat burns the cape at the full rate. */
    @Test
    void oldWetnessDoesNotDampTheBurnAfterARelog() {
        // Each cape type gets a new host, so the first run leaves nothing behind for the second.
        for (String id : new String[] {"redolant_cape", "heliosera_cape"}) {
            Host host = Host.start();
            // After soaking, the player spends 700 ticks (35 s) on dry ground, then relogs. The
            // lava at x 1 is next to the player at x 0.5 for 100 ticks.
            for (String line : new String[] {"give u_:" + id, "use", "place minecraft:water 3 64 0", "tp 3.5 64 0.5", "tick 20",
                    "tp 0.5 64 0.5", "tick 700", "relog", "place minecraft:lava 1 64 0", "tick 100"})
                host.run(line);
            int burn = id.startsWith("redolant") ? CapeWearEvents.damage(cape(host)).burn()
                    : HelioseraCapeEvents.damage(cape(host)).burn();
            // A burn above 60 in those 100 ticks shows that the old wetness did not slow the
            // burning after the relog.
            assertTrue(burn > 60, id + " burned " + burn);
        }
    }

    /** A worn Redolant cape swapped for a Heliosera one: the Redolant cloth's cleanup leaves the Heliosera texture. */
    @Test
    void swappedCapeKeepsItsTextureAfterTheOldClothsCleanup() throws Exception {
        Host host = Host.start();
        for (String line : new String[] {"give u_:redolant_cape", "use", "place minecraft:water 3 64 0", "tp 3.5 64 0.5",
                "key f5", "frame", "tick 20", "frame", "give u_:heliosera_cape", "use", "frame", "tick 20"})
            host.run(line);
        // Takes the first dynamic texture drawn in the frame and parses its location between the
        // square brackets.
        String drawn = host.run("frame").stream().filter(l -> l.contains("u_:dynamic/")).findFirst().orElseThrow();
        ResourceLocation tex = ResourceLocation.parse(drawn.substring(drawn.indexOf('[') + 1, drawn.indexOf(']')));
        // The cleanup method is private and static, so it is reached by reflection and called with
        // a null receiver.
        Method cleanup = CapeCloth.class.getDeclaredMethod("cleanup", long.class);
        cleanup.setAccessible(true);
        cleanup.invoke(null, System.nanoTime() + 11_000_000_000L); // the Redolant cloth, unseen for over 10 s
        // After the cleanup, the drawn texture is still registered, so the cleanup of the old
        // cloth did not release it.
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(tex), tex + " released");
    }
}

/*
 * Checks that suits and accessories go on by right-click and that their layers appear in a
 * third-person frame. wearAndDraw gives and uses each item in turn, ticks once, presses F5 and
 * returns the frame's lines; draws then looks for a vertex line that names a texture under
 * u_:textures/entity/. Worn pieces are read from the server player's equipment and accessory data,
 * and once from the client player.
 */
package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.RedolantGear;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Suits and accessories go on by right-click and their layers draw on the player in third person. */
class SuitLayersTest {
    /**
     * Relies on each worn item leaving the selected slot empty, so that the next give lands in the
     * hand; a swap that returns an item to the hand would break this, as the swap test shows with
     * key 2.
     */
    private static List<String> wearAndDraw(Host host, String... items) {
        for (String item : items) {
            host.run("give " + item);
            host.run("use");
        }
        host.run("tick 1");
        host.run("key f5");
        return host.run("frame");
    }

    /**
     * A texture counts only on a line that reports vertices, so a bare mention elsewhere in the
     * frame does not pass.
     */
    private static boolean draws(List<String> frame, String texture) {
        return frame.stream().anyMatch(l -> l.contains("vertices of") && l.contains("u_:textures/entity/" + texture));
    }

    @Test
    void redolantSuitAndAccessoriesDraw() {
        Host host = Host.start();
        // Pieces from two suits at once: the Solarion headband's atlas must draw next to the
        // Redolant layers.
        List<String> frame = wearAndDraw(host, "u_:redolant_suit_chest", "u_:redolant_bracers", "u_:redolant_cape", "u_:solarion_headband");
        assertTrue(host.player.getItemBySlot(EquipmentSlot.CHEST).is(RedolantGear.SUIT_CHEST.get()));
        // Read from localPlayer, the client copy, unlike the server-side chest check above.
        assertTrue(host.localPlayer.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE).is(RedolantGear.CAPE.get()),
                "the accessories reach the client");
        // Each texture is asserted separately, so a failure names the missing one and prints the
        // whole frame.
        for (String texture : new String[] {"redolant/suit_slim.png", "redolant/gear_atlas.png", "redolant/cape.png",
                "redolant/cape_mantle.png", "solarion/gear_atlas.png"})
            assertTrue(draws(frame, texture), texture + " in " + frame);
    }

    /** Heliosera, Boltbinder and Solarion pieces worn together: each suit's layer draws its own. */
    @Test
    void everySuitLayerDraws() {
        Host host = Host.start();
        // Five pieces from three different suits, worn together so that each layer has to pick out
        // its own suit.
        List<String> frame = wearAndDraw(host, "u_:heliosera_suit_chest", "u_:heliosera_gloves", "u_:boltbinder_suit_legs",
                "u_:boltbinder_belt", "u_:solarion_tabi");
        // Only the feet slot is checked directly; the other pieces are proved by their textures.
        assertTrue(host.player.getItemBySlot(EquipmentSlot.FEET).is(SolarionGear.TABI.get()));
        for (String texture : new String[] {"heliosera/suit_slim.png", "heliosera/gloves.png", "boltbinder/suit.png", "boltbinder/belt.png",
                "solarion/suit_slim.png", "solarion/gear_atlas.png"})
            assertTrue(draws(frame, texture), texture + " in " + frame);
    }

    /** A second accessory for the same slot swaps the worn one into the hand; the same item again is refused. */
    @Test
    void rightClickSwapsTheWornAccessory() {
        Host host = Host.start();
        host.run("give u_:redolant_bracers");
        host.run("use");
        host.run("give u_:solarion_wraps");
        host.run("use");
        // The wraps now fill the wrist slot, and the bracers they replaced come back into the
        // hand.
        assertTrue(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WRIST).is(SolarionGear.WRAPS.get()));
        assertTrue(host.player.getMainHandItem().is(RedolantGear.BRACERS.get()));
        // The bracers occupy the selected slot, so the new wraps land in the next hotbar slot and
        // key 2 selects them.
        host.run("give u_:solarion_wraps");
        host.run("key 2");
        // The same item is already worn, so the use reports FAIL and the stack stays in the hand.
        assertTrue(host.run("use").contains("used 1 u_:solarion_wraps: FAIL"));
        assertTrue(host.player.getMainHandItem().is(SolarionGear.WRAPS.get()));
    }
}

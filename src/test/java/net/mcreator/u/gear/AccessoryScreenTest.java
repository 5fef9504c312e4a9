/*
 * Opens the accessory screen from the inventory and checks that the menu and the screen share the
 * same contents. The first test equips a cape and a belt. It then reads the screen's slot listing,
 * a tooltip on an empty slot, and what happens when the cape is clicked out. The second test
 * checks that a stack held on the cursor moves into the accessory menu instead of being duplicated
 * or lost.
 */
package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessoryMenu;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.luminex.armor.client.LuminexAccessoryScreen;
import net.mcreator.u.redolant.RedolantGear;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The inventory's paperdoll button opens the accessory menu and screen on the worn accessories. */
class AccessoryScreenTest {
    @Test
    void inventoryButtonOpensTheAccessoryScreen() {
        Host host = Host.start();
        // Using each given item equips it. E opens the inventory, and button 0 is the paperdoll
        // button.
        for (String line : new String[] {"give u_:redolant_cape", "use", "give u_:redolant_belt", "use", "key E", "button 0"})
            host.run(line);
        assertInstanceOf(AccessoryMenu.class, host.player.containerMenu);
        LuminexAccessoryScreen screen = assertInstanceOf(LuminexAccessoryScreen.class, host.minecraft.screen);
        List<String> shown = host.run("screen");
        // In the screen's listing, the cape is at menu slot 4 and the belt at slot 6.
        assertTrue(shown.contains("slot 4: 1 u_:redolant_cape"), shown.toString());
        assertTrue(shown.contains("slot 6: 1 u_:redolant_belt"), shown.toString());
        assertTrue(screen.getMenu().getSlot(AccessoryMenu.CAPE).isActive());
        // An empty slot's tooltip names the slot's type, here "Wrist".
        assertTrue(host.run("hover 110 71").contains("tooltip at 110,71: \"Wrist\""), "an empty slot names its type");

        // the cape taken out of its slot leaves the player's accessories
        host.run("button 110 53");
        assertTrue(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE).isEmpty());
        // Picking the cape up moves it from the worn accessories onto the menu's cursor, so it is
        // not in both places.
        assertTrue(host.player.containerMenu.getCarried().is(RedolantGear.CAPE.get()));
    }

    /** The stack on the cursor in the inventory is carried over into the accessory menu. */
    @Test
    void cursorStackCarriesOver() {
        Host host = Host.start();
        // The click picks the coal stack onto the cursor before the paperdoll button switches
        // menus.
        for (String line : new String[] {"give minecraft:coal 5", "key E", "button 137 183", "button 0"})
            host.run(line);
        assertInstanceOf(AccessoryMenu.class, host.player.containerMenu);
        assertTrue(host.player.containerMenu.getCarried().is(Items.COAL));
        // The stack has moved to the accessory menu's cursor and is not also left on the inventory
        // menu's cursor, so it is not duplicated.
        assertFalse(host.player.inventoryMenu.getCarried().is(Items.COAL));
    }
}

/*
 * Drives the accessory screen through Host's text commands to check the hood button on the cape
 * slot. Each test starts its own Host, gives a cape and uses it to wear it, opens the screen, then
 * hovers and clicks at 119,50. The hood state is read from the server player's worn cape through
 * HelioseraHoodMessage.hoodUp, while the tooltips and the frame show what the client sees.
 */
package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.heliosera.HelioseraHoodMessage;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import org.junit.jupiter.api.Test;

/** The hood button on the cape slot of the accessory screen raises and lowers the Heliosera hood, which then draws. */
class HoodToggleTest {
    /**
     * Reads the flag off the cape stack in the server player's accessory data, not off the client
     * copy.
     */
    private static boolean hoodUp(Host host) {
        return HelioseraHoodMessage.hoodUp(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE));
    }

    @Test
    void hoodButtonTogglesTheHood() {
        Host host = Host.start();
        // Wears the cape by right-click, then key E and button 0 bring up the screen where the
        // hood button sits at 119,50.
        for (String line : new String[] {"give u_:heliosera_cape", "use", "key E", "button 0"})
            host.run(line);
        assertTrue(host.run("hover 119 50").contains("tooltip at 119,50: \"Raise hood\""));
        host.run("button 119 50");
        assertTrue(hoodUp(host));
        assertTrue(host.run("hover 119 50").contains("tooltip at 119,50: \"Lower hood\""), "the client sees it");
        host.run("key E");
        // F5 switches the camera to third person, so the frame draws the player model where the
        // hood texture can appear.
        host.run("key f5");
        assertTrue(host.run("frame").stream().anyMatch(l -> l.contains("heliosera/hood_up.png")));
        // Two more F5 presses cycle the camera back to first person; the screen is reopened and
        // the same button clicked again to lower the hood.
        for (String line : new String[] {"key f5", "key f5", "key E", "button 0", "button 119 50"})
            host.run(line);
        assertFalse(hoodUp(host));
    }

    /** Only the Heliosera cape has the button: on another cape the click takes the cape. */
    @Test
    void noButtonOnOtherCapes() {
        Host host = Host.start();
        for (String line : new String[] {"give u_:redolant_cape", "use", "key E", "button 0"})
            host.run(line);
        // With no hood button here, hovering the slot shows the cape's own item tooltip.
        assertTrue(host.run("hover 119 50").get(0).contains("Redolant-Man's Cape"));
        host.run("button 119 50");
        // The click lifted the cape out of its slot, leaving the slot empty.
        assertTrue(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE).isEmpty());
    }
}

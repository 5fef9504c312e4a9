// Stand-in for Minecraft's MenuScreens (not served here): only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        /** Makes the menu's screen and opens it for the player. */
        default void fromPacket(Component title, T menu, Minecraft mc) {
            U screen = create(menu, mc.player.getInventory(), title);
            mc.player.containerMenu = screen.getMenu();
            mc.setScreen(screen);
        }
    }
}

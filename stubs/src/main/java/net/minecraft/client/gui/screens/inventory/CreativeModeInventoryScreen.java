// Stand-in for Minecraft's CreativeModeInventoryScreen (not served here): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The creative inventory over the player's inventory menu; the inventory tab is the one open until another is chosen. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private boolean inventoryOpen = true;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        this.imageWidth = 195;
        this.imageHeight = 136;
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    public void selectInventoryTab(boolean inventory) {
        inventoryOpen = inventory;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    }
}

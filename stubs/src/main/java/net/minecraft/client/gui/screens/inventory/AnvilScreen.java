// Stand-in for Minecraft's AnvilScreen (not served here): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

/** The anvil's screen: its background, the title and, while there is a result, its cost. */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private static final ResourceLocation ANVIL_LOCATION = ResourceLocation.withDefaultNamespace("textures/gui/container/anvil.png");

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.titleLabelX = 60;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.blit(ANVIL_LOCATION, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        // Cost sits at the left with no box; Minecraft right-aligns it and, from 40 outside
        // creative, shows a red too-expensive notice.
        if (menu.getCost() > 0 && menu.getSlot(2).hasItem())
            g.drawString(font, Component.translatable("container.repair.cost", menu.getCost()), 8, 69, 0x80FF20, true);
    }
}

package net.mcreator.u.display.client;

import net.mcreator.u.display.SuitStandMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The suit stand: the player's armor and accessories on the left, the holder's on the right, the
 * inventory below. Buttons send the menu's ids: 0/1 pose (tank), 2 swap, 3 body and 4 joints
 * (tank), 5 thickness, 6 hood.
 */
public class SuitStandScreen extends AbstractContainerScreen<SuitStandMenu> {
    private static final int ROW_Y = 98;

    public SuitStandScreen(SuitStandMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = SuitStandMenu.W;
        imageHeight = SuitStandMenu.H;
        titleLabelX = 8;
        titleLabelY = 8;
        inventoryLabelX = SuitStandMenu.INV_X;
        inventoryLabelY = SuitStandMenu.INV_Y - 11;
    }

    private void button(String key, int id, int x, int y, int w) {
        addRenderableWidget(Button.builder(Component.translatable("gui.u_.suit_stand." + key), b -> {
            if (minecraft != null && minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }).bounds(leftPos + x, topPos + y, w, 20).build());
    }

    @Override
    protected void init() {
        super.init();
        // The swap sits between the two columns of slots.
        button("swap", SuitStandMenu.BTN_SWAP, 112, SuitStandMenu.SLOT_Y + 27, 32);
        button("thick", SuitStandMenu.BTN_THICK, 8, ROW_Y, 32);
        button("hood", SuitStandMenu.BTN_HOOD, 42, ROW_Y, 32);
        // Pose, body and joints only apply to a tank.
        if (menu.tank != null) {
            button("body", SuitStandMenu.BTN_BODY, 76, ROW_Y, 32);
            button("joint", SuitStandMenu.BTN_JOINT, 110, ROW_Y, 32);
            button("prev", 0, SuitStandMenu.S_ARMOR_X, ROW_Y, 14);
            button("next", 1, SuitStandMenu.W - 22, ROW_Y, 14);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        // A dark frame under every slot.
        for (Slot s : menu.slots)
            g.fill(leftPos + s.x - 1, topPos + s.y - 1, leftPos + s.x + 17, topPos + s.y + 17, 0xFF8B8B8B);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
        // The current pose between the arrows.
        if (menu.tank != null)
            g.drawCenteredString(font, menu.tank.currentPose().title(), (SuitStandMenu.S_ARMOR_X + 14 + SuitStandMenu.W - 22) / 2, ROW_Y + 6, 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }
}

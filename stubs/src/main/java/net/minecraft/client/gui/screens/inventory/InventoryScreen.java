// Stand-in for Minecraft's InventoryScreen (not served here): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    public RecipeBookComponent getRecipeBookComponent() {
        return recipeBookComponent;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.blit(INVENTORY_LOCATION, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        renderEntityInInventoryFollowsMouse(g, leftPos + 26, topPos + 8, leftPos + 75, topPos + 78, 30, 0.0625f, mouseX,
                mouseY, minecraft.player);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    /** Draws the entity standing in the box, turned toward the mouse. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        if (entity == null) return;
        float cx = (x1 + x2) / 2.0f;
        float cy = (y1 + y2) / 2.0f;
        float yaw = (float) Math.atan((cx - mouseX) / 40.0f);
        float pitch = (float) Math.atan((cy - mouseY) / 40.0f);
        float bodyRot = entity.yBodyRot, yRot = entity.getYRot(), xRot = entity.getXRot();
        float headRotO = entity.yHeadRotO, headRot = entity.yHeadRot;
        entity.yBodyRot = 180.0f + yaw * 20.0f;
        entity.setYRot(180.0f + yaw * 40.0f);
        entity.setXRot(-pitch * 20.0f);
        entity.yHeadRot = entity.getYRot();
        entity.yHeadRotO = entity.getYRot();
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, cy + entity.getBbHeight() * yOffset * scale, 50.0);
        ps.scale(scale, scale, -scale);
        // Minecraft clips the entity to the box with a scissor and sets up inventory lighting
        // first; this stub does neither.
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, 0.0f, 1.0f, ps, g.bufferSource(),
                LightTexture.FULL_BRIGHT);
        g.flush();
        ps.popPose();
        entity.yBodyRot = bodyRot;
        entity.setYRot(yRot);
        entity.setXRot(xRot);
        entity.yHeadRotO = headRotO;
        entity.yHeadRot = headRot;
    }
}

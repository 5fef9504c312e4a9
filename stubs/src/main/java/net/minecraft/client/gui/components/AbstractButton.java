// Stand-in for Minecraft's AbstractButton (not served here): only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        onPress();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Flat fill and centred text here; Minecraft's button draws its sprite and scrolls text
        // that is too wide.
        g.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        Minecraft mc = Minecraft.getInstance();
        if (getMessage() != null) {
            g.drawCenteredString(mc.font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}

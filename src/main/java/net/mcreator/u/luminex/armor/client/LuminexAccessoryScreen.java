/*
 * Draws the accessory menu as the vanilla inventory background with a 30x68 panel hanging off its
 * left edge, and a player model in the middle that follows the mouse. The hood toggle from
 * HelioseraHoodButton, placed on the cape slot, gets the first chance at both hover tooltips and
 * mouse clicks before the normal slot handling. Clicks on the side panel are kept from counting as
 * clicks outside the GUI, and a back button from LuminexAccessoryButton returns to the inventory.
 */
package net.mcreator.u.luminex.armor.client;

import net.mcreator.u.heliosera.client.HelioseraHoodButton;
import net.mcreator.u.luminex.armor.accessory.AccessoryMenu;
import net.mcreator.u.luminex.armor.accessory.AccessorySlot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Mask | cape panel on the left, the shared player-preview art in the middle.
 */
public class LuminexAccessoryScreen extends AbstractContainerScreen<AccessoryMenu> {
	private static final ResourceLocation PANEL = ResourceLocation
			.fromNamespaceAndPath("u_", "textures/gui/luminex_accessory_panel.png");

	/**
	 * Panel bounds relative to leftPos/topPos: x runs from -27 to +3, so it overlaps the
	 * inventory's left edge by 3 pixels; y runs from 4 to 72.
	 */
	static final int PANEL_X = -27;
	static final int PANEL_Y = 4;
	static final int PANEL_W = 30;
	static final int PANEL_H = 68;

	public LuminexAccessoryScreen(AccessoryMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		titleLabelX = 97; // title left edge
	}

	@Override
	protected void init() {
		super.init();
		addRenderableWidget(LuminexAccessoryButton.forAccessoryScreen(this));
	}

	@Override
	protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
		// The panel is drawn first so that its 3-pixel overlap is covered by the inventory texture
		// drawn after it.
		g.blit(PANEL, leftPos + PANEL_X, topPos + PANEL_Y, 0.0F, 0.0F, PANEL_W, PANEL_H, PANEL_W, PANEL_H);
		g.blit(INVENTORY_LOCATION, leftPos, topPos, 0, 0, imageWidth, imageHeight);
		// The model fills the box from (26, 8) to (75, 78) relative to the origin, at scale 30
		// with a 0.0625 vertical offset, and turns toward the mouse.
		InventoryScreen.renderEntityInInventoryFollowsMouse(g,
				leftPos + 26, topPos + 8, leftPos + 75, topPos + 78,
				30, 0.0625F, mouseX, mouseY, minecraft.player);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
		// Only the title is drawn, in gray 0x404040 without shadow; the player-inventory label is
		// not drawn.
		g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.render(g, mouseX, mouseY, partialTick);

		// The hood toggle on the cape slot shows its own tooltip while hovered.
		Slot cape = menu.getSlot(AccessoryMenu.CAPE);
		// When the hood button reports the hover as handled, it has drawn its own tooltip, so the
		// method stops before a slot tooltip is drawn over it; slots are already drawn by
		// super.render.
		if (HelioseraHoodButton.render(g, leftPos + cape.x, topPos + cape.y, mouseX, mouseY, cape.getItem()))
			return;
		// Empty accessory slot with nothing carried: show the slot type's name instead
		// of the regular tooltip.
		if (hoveredSlot instanceof AccessorySlot acc && !acc.hasItem() && menu.getCarried().isEmpty()) {
			g.renderTooltip(font, acc.type.displayName(), mouseX, mouseY);
		} else {
			renderTooltip(g, mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		Slot cape = menu.getSlot(AccessoryMenu.CAPE);
		// The hood toggle is checked first; when it takes the click, the slot underneath never
		// receives it.
		return HelioseraHoodButton.click(leftPos + cape.x, topPos + cape.y, mouseX, mouseY, cape.getItem())
				|| super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
		// Clicks on the accessory panel left of the inventory count as inside.
		boolean insideAccPanel = mouseX >= guiLeft + PANEL_X
				&& mouseX < guiLeft
				&& mouseY >= guiTop + PANEL_Y
				&& mouseY < guiTop + PANEL_Y + PANEL_H;
		// Example: with guiLeft 100 and topPos 50, a click at (80, 60) is in x 73–99 and y 54–121,
		// so it counts as inside and no item is dropped; x from guiLeft on is left to the parent
		// check.
		return !insideAccPanel && super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
}

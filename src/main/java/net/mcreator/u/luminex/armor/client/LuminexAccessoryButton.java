/*
 * Builds the small square button that switches between the player inventory and the accessory
 * screen, and holds both navigation actions. From an inventory screen, openAccessories closes the
 * recipe book if it is open, empties the client cursor and sends the cursor stack to the server in
 * an AccessoryOpenMessage. From the accessory screen, backToInventory closes the container and
 * shows a plain InventoryScreen. Each button stores offsets from its parent screen's origin and
 * re-applies them on every frame, so it stays attached to the panel when the screen's edges move.
 */
package net.mcreator.u.luminex.armor.client;

import net.mcreator.u.luminex.armor.accessory.AccessoryOpenMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The paperdoll button (inventory + creative) plus its open/close logic shared
 * with
 * {@link LuminexAccessoryScreen}.
 */
public class LuminexAccessoryButton extends ImageButton {
	/**
	 * Normal and hovered sprites for the 10-pixel button; SMALL below is the 8-pixel pair used on
	 * the creative screen.
	 */
	private static final WidgetSprites BIG = new WidgetSprites(sprite("luminex_accessory_button"),
			sprite("luminex_accessory_button_highlighted"));
	private static final WidgetSprites SMALL = new WidgetSprites(sprite("luminex_accessory_button_small"),
			sprite("luminex_accessory_button_small_highlighted"));

	private static final Tooltip TOOLTIP = Tooltip.create(
			Component.translatableWithFallback("gui.u_.luminex_accessories", "Accessories (Mask / Cape)"));

	private static ResourceLocation sprite(String name) {
		return ResourceLocation.fromNamespaceAndPath("u_", name);
	}

	private final AbstractContainerScreen<?> parent;
	private final int offsetX, offsetY;

	/**
	 * The position is the parent's origin plus the offsets, and size is used for both width and
	 * height, so every button is square.
	 */
	private LuminexAccessoryButton(AbstractContainerScreen<?> parent, int offsetX, int offsetY,
			int size, WidgetSprites sprites, Button.OnPress onPress) {
		super(parent.getGuiLeft() + offsetX, parent.getGuiTop() + offsetY, size, size, sprites, onPress);
		this.parent = parent;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		setTooltip(TOOLTIP);
	}

	/** Survival inventory and creative tabs. */
	public static LuminexAccessoryButton forInventory(AbstractContainerScreen<?> screen) {
		// Creative gets the 8-pixel SMALL sprites at offset (96, 7); the survival inventory gets
		// the 10-pixel BIG sprites at (64, 9); both open the accessory screen.
		boolean isCreative = screen instanceof CreativeModeInventoryScreen;
		return isCreative
				? new LuminexAccessoryButton(screen, 96, 7, 8, SMALL, b -> openAccessories(screen))
				: new LuminexAccessoryButton(screen, 64, 9, 10, BIG, b -> openAccessories(screen));
	}

	/** The accessory screen's back-to-inventory button. */
	public static LuminexAccessoryButton forAccessoryScreen(AbstractContainerScreen<?> screen) {
		// Uses the same offset and sprites as the survival inventory button but navigates back
		// instead of forward.
		return new LuminexAccessoryButton(screen, 64, 9, 10, BIG, b -> backToInventory());
	}

	public static void openAccessories(AbstractContainerScreen<?> from) {
		var mc = Minecraft.getInstance();
		// Without a player there is no menu to read the cursor stack from, so no request is sent.
		if (mc.player == null)
			return;
		// Hide the recipe book before navigating.
		if (from instanceof InventoryScreen inv && inv.getRecipeBookComponent().isVisible())
			inv.getRecipeBookComponent().toggleVisibility();

		// Strip the cursor item before swapping menus; it is sent along with the open
		// request.
		ItemStack carried = mc.player.containerMenu.getCarried();
		// The stack read above travels in the message; clearing the local cursor keeps the client
		// from still showing it while the server handles the request.
		mc.player.containerMenu.setCarried(ItemStack.EMPTY);

		PacketDistributor.sendToServer(new AccessoryOpenMessage(carried));
	}

	public static void backToInventory() {
		var mc = Minecraft.getInstance();
		if (mc.player == null)
			return;
		// The accessory menu is closed before the inventory screen replaces it.
		mc.player.closeContainer();
		mc.setScreen(new InventoryScreen(mc.player));
	}

	@Override
	public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Recomputed every frame because the parent's left and top edges can change after the
		// button is built, for example when the recipe book is toggled.
		setX(parent.getGuiLeft() + offsetX);
		setY(parent.getGuiTop() + offsetY);
		if (parent instanceof CreativeModeInventoryScreen creative) {
			// On the creative screen the button is inactive, has no tooltip and is not drawn
			// unless the inventory tab is selected; this state is updated only here, at draw time.
			active = creative.isInventoryOpen(); // inventory tab only
			setTooltip(active ? TOOLTIP : null);
			if (!active)
				return;
		}
		super.renderWidget(g, mouseX, mouseY, partialTick);
	}
}

package net.mcreator.u.heliosera.client;

import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.heliosera.HelioseraHoodMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI toggle for raising / lowering the cape's hood, drawn at the top-right
 * corner of a slot while a Heliosera cape is in it.
 */
public final class HelioseraHoodButton {
	private HelioseraHoodButton() {
	}

	private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("u_",
			"textures/gui/heliosera_hood_button.png");
	private static final int SIZE = 6;

	private static boolean active(ItemStack cape) {
		return cape.is(HelioseraGear.CAPE.get());
	}

	/** Whether the mouse is inside the button whose top-left corner is (bx, by). */
	private static boolean over(int bx, int by, double mx, double my) {
		return mx >= bx && mx < bx + SIZE && my >= by && my < by + SIZE;
	}

	/** @return true when the button is being hovered (a tooltip was drawn). */
	public static boolean render(GuiGraphics g, int slotX, int slotY, int mouseX, int mouseY, ItemStack cape) {
		if (!active(cape))
			return false;
		// The button is 6 px square and sits 11 px right of the slot's left edge and 1 px above
		// its top. For example, a slot at (100, 50) gives x 111 to 116 and y 49 to 54, so it pokes
		// 1 px past the slot's corner.
		int bx = slotX + 16 - SIZE + 1;
		int by = slotY - 1;
		boolean hover = over(bx, by, mouseX, mouseY);
		boolean up = HelioseraHoodMessage.hoodUp(cape);
		g.pose().pushPose();
		// Raised 300 in z so the button draws over the item already rendered in the slot.
		g.pose().translate(0, 0, 300);
		// The sheet is 12x12: the u column picks hood up or down, and the v row picks the plain or
		// hovered look.
		g.blit(TEX, bx, by, up ? SIZE : 0, hover ? SIZE : 0, SIZE, SIZE, SIZE * 2, SIZE * 2);
		g.pose().popPose();
		if (hover)
			g.renderTooltip(Minecraft.getInstance().font,
					Component.translatableWithFallback(up ? "gui.u_.heliosera_hood_down" : "gui.u_.heliosera_hood_up",
							up ? "Lower hood" : "Raise hood"),
					mouseX, mouseY);
		return hover;
	}

	/**
	 * Same rectangle as render and click; the three must change together.
	 */
	public static boolean hit(int slotX, int slotY, double mouseX, double mouseY, ItemStack cape) {
		return active(cape) && over(slotX + 16 - SIZE + 1, slotY - 1, mouseX, mouseY);
	}

	/** @return true when the click landed on the button. */
	public static boolean click(int slotX, int slotY, double mouseX, double mouseY, ItemStack cape) {
		if (active(cape) && over(slotX + 16 - SIZE + 1, slotY - 1, mouseX, mouseY)) {
			// The message is built with no arguments, so the click carries no hood state of its
			// own.
			PacketDistributor.sendToServer(new HelioseraHoodMessage());
			Minecraft.getInstance().getSoundManager()
					.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
			return true;
		}
		return false;
	}
}
